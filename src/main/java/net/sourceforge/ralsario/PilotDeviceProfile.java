/*
 * Decides from brand and model strings whether the guided pilot flow is offered and whether
 * continuous autofocus is used. The brand check drops dots and spaces and ignores case; the model
 * must match exactly, ignoring case.
 */
package net.sourceforge.ralsario;

/** Device checks for the pilot capture flow. */
public final class PilotDeviceProfile {
    private PilotDeviceProfile() {}

    private static boolean matches(String brand, String model, String expectedModel) {
        return brand != null && model != null &&
                brand.replace(".", "").replace(" ", "").equalsIgnoreCase("isafemobile") &&
                model.equalsIgnoreCase(expectedModel);
    }

    /** Whether continuous autofocus is used on this device. */
    public static boolean continuousAutoFocus(String brand, String model) {
        return matches(brand, model, "IS940");
    }

    /** Limits the guided flow to the two supported devices. */
    public static boolean supportsPilotCapture(String brand, String model) {
        // Two models qualify; only one of them also uses continuous autofocus.
        return matches(brand, model, "IS540") || continuousAutoFocus(brand, model);
    }
}
