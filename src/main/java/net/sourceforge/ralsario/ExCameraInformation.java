/*
 * Shows help, about, privacy and license texts in dialogs built in code. show picks an HTML asset
 * and a title by topic, read loads that asset as UTF-8 text, and showText puts the text in a
 * selectable, scrolling TextView inside an AlertDialog. The first dialog gets extra buttons that
 * call showText again, for the privacy policy string resource and for a list of license assets, so
 * new dialogs open on top of the first one. These nested calls pass false for the license buttons,
 * so nesting stops after one level.
 */
package net.sourceforge.ralsario;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class ExCameraInformation {
    private ExCameraInformation() {
    }

    public static void show(Context context, String topic) {
        // Any topic other than "help", including an unknown one, falls back to the about page and
        // its title.
        String file = topic.equals("help") ? "excamera-help.html" : "excamera-about.html";
        String title = topic.equals("help") ? "Kort veiledning" : "Om ExCamera";
        showText(context, title, read(context, file), true, true);
    }

    private static String read(Context context, String name) {
        // Try-with-resources closes both streams on every path, including the failure return
        // below.
        try (InputStream stream = context.getAssets().open(name); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            // Copies in 4096-byte chunks until read returns -1 at end of stream, writing only the
            // bytes actually read in each pass.
            while ((read = stream.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            // Any failure, such as a missing asset, returns this fixed message instead of
            // throwing, so the dialog still opens and shows it.
            return "Informasjonen kunne ikke åpnes. Kontakt post@company.example.";
        }
    }

    private static void showText(Context context, String title, String text, boolean html, boolean addLicenseButtons) {
        TextView view = new TextView(context);
        // Converts 20 dp to pixels; for example, density 2.0 gives 40 px of padding on each side.
        int padding = Math.round(20 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setTextSize(16);
        view.setTextIsSelectable(true);
        // The plain-text branch is used for license files, so their characters are shown literally
        // and not parsed as HTML.
        view.setText(html ? Html.fromHtml(text) : text);
        if (html) {
            // Needed so links inside the HTML respond to taps; plain text gets no movement method.
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
        ScrollView scroll = new ScrollView(context);
        // The ScrollView lets texts longer than the dialog scroll.
        scroll.addView(view);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(scroll)
                .setPositiveButton("Lukk", null);
        // Only the first-level dialog passes true; the privacy and license dialogs pass false, so
        // they have no buttons of their own.
        if (addLicenseButtons) {
            builder.setNeutralButton("Personvern", (dialog, which) -> showText(context, "Personvern",
                    context.getString(R.string.preference_privacy_policy_text), true, false))
                    .setNegativeButton("Lisenser", (dialog, which) ->
                            new AlertDialog.Builder(context).setTitle("Åpne lisenser").setItems(new String[]{
                                    "Open Camera - GPL v3",
                                    "AndroidX - Apache 2.0",
                                    "Material-ikoner - Apache 2.0",
                                    "ZXing QR-leser - Apache 2.0",
                                    "ZXing - merknader"
                            }, (licenseDialog, index) -> {
                                // Must stay in the same order as the item labels, because the
                                // tapped index picks the file at the same position; for example,
                                // index 3 opens zxing-LICENSE.txt.
                                String[] licenseFiles = new String[]{
                                        "gpl-3.0.txt",
                                        "androidx_LICENSE-2.0.txt",
                                        "google_material_design_icons_LICENSE-2.0.txt",
                                        "zxing-LICENSE.txt",
                                        "zxing-NOTICE.txt"
                                };
                                showText(context, "Lisenstekst", read(context, licenseFiles[index]), false, false);
                            }).show());
        }
        builder.show();
    }
}
