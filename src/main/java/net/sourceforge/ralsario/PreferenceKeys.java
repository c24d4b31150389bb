/*
 * Names of the per-camera preference keys. PilotControls writes them and Preview reads the same
 * names back when it opens a camera.
 */
package net.sourceforge.ralsario;

public final class PreferenceKeys {
    private PreferenceKeys() {
    }

    public static String getFocusPreferenceKey(int cameraId, boolean isVideo) {
        return "focus_value_" + cameraId + "_" + isVideo;
    }

    public static String getFlashPreferenceKey(int cameraId) {
        return "flash_value_" + cameraId;
    }

    /** The physical camera id may be null; it is added only when given. */
    public static String getResolutionPreferenceKey(int cameraId, String cameraIdSPhysical) {
        return "camera_resolution_" + cameraId + physical(cameraIdSPhysical);
    }

    public static String getVideoQualityPreferenceKey(int cameraId, String cameraIdSPhysical, boolean highSpeed) {
        return "video_quality_" + cameraId + physical(cameraIdSPhysical) + (highSpeed ? "_highspeed" : "");
    }

    public static String getVideoFPSPreferenceKey(int cameraId, String cameraIdSPhysical) {
        return "video_fps_" + cameraId + physical(cameraIdSPhysical);
    }

    public static String getVideoCaptureRatePreferenceKey(int cameraId, String cameraIdSPhysical) {
        return "video_capture_rate_" + cameraId + physical(cameraIdSPhysical);
    }

    private static String physical(String cameraIdSPhysical) {
        return cameraIdSPhysical == null ? "" : "_" + cameraIdSPhysical;
    }
}
