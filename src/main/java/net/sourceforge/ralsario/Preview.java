/*
 * The camera preview: a TextureView in R.id.preview, the open CameraController and the stored
 * settings of the current camera. The camera opens once the surface exists and the activity is
 * resumed, and reopens whenever the settings change. Every state change is reported to the pilot
 * interface, when there is one.
 */
package net.sourceforge.ralsario;

import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.sourceforge.ralsario.cameracontroller.CameraController;
import net.sourceforge.ralsario.cameracontroller.CameraControllerManager;

/**
 * Serves as both the TextureView's surface listener and the controller's listener, and keeps the
 * open controller and the recording state in its fields.
 */
public class Preview implements TextureView.SurfaceTextureListener, CameraController.Listener {
    private static final String TAG = "Preview";

    private final MainActivity activity;
    private final TextureView textureView;
    private final CameraControllerManager cameraControllerManager;
    /**
     * Non-null between onSurfaceTextureAvailable and onSurfaceTextureDestroyed; openCamera needs
     * it.
     */
    private SurfaceTexture surfaceTexture;
    /**
     * Null whenever no camera is open. It is set only after openCamera has applied the settings,
     * and cleared by closeCamera or a failed open.
     */
    private CameraController cameraController;
    /**
     * A copy that openCamera refreshes from the stored preference each time it runs.
     */
    private int cameraId;
    private boolean resumed;
    /**
     * True from just before controller.open until onPreviewStarted, a failed open or closeCamera.
     */
    private boolean previewStarting;
    private boolean video;
    private boolean videoRecording;
    /**
     * "start" from startVideo until onPreviewStarted, "stop" from stopVideo until the next
     * onPreviewStarted or closeCamera, and null otherwise.
     */
    private String videoTransitionPhase;
    /**
     * Taken from elapsedRealtime, so changes to the wall clock do not affect getVideoTime.
     */
    private long videoStartTime;
    private File videoFile;

    Preview(MainActivity activity, ViewGroup parent) {
        this.activity = activity;
        cameraControllerManager = new CameraControllerManager(activity);
        // Read once here; openCamera reads the stored id again each time it opens a camera.
        cameraId = activity.getApplicationInterface().getCameraIdPref();
        textureView = new TextureView(activity);
        textureView.setSurfaceTextureListener(this);
        // Touches go to the pilot controls when they exist. Without them the listener returns
        // false and the view handles the touch itself.
        textureView.setOnTouchListener((view, event) -> activity.getPilotControls() != null &&
                activity.getPilotControls().handlePreviewTouch(event));
        // Takes the start of every touch, so that the rest of a swipe reaches the listener.
        textureView.setClickable(true);
        parent.addView(textureView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public View getView() {
        return textureView;
    }

    public CameraController getCameraController() {
        return cameraController;
    }

    public CameraControllerManager getCameraControllerManager() {
        return cameraControllerManager;
    }

    public int getCameraId() {
        return cameraId;
    }

    public boolean isPreviewStarted() {
        return cameraController != null && cameraController.isPreviewStarted();
    }

    public boolean isPreviewStarting() {
        return previewStarting;
    }

    public boolean isTakingPhotoOrOnTimer() {
        return cameraController != null && cameraController.isCapturing();
    }

    public boolean isVideo() {
        return video;
    }

    public boolean isVideoRecording() {
        return videoRecording;
    }

    public boolean isPilotVideoTransitioning() {
        return videoTransitionPhase != null;
    }

    /** "start" or "stop" while a recording starts or ends. */
    public String getPilotVideoTransitionPhase() {
        return videoTransitionPhase;
    }

    /** Milliseconds since the recording started. */
    public long getVideoTime(boolean thisFileOnly) {
        // 0 when not recording; the parameter does not change the result.
        return videoRecording ? SystemClock.elapsedRealtime() - videoStartTime : 0;
    }

    void onResume() {
        resumed = true;
        openCamera();
    }

    void onPause() {
        resumed = false;
        // A running recording is stopped before its camera is closed.
        if( videoRecording )
            stopVideo(false);
        closeCamera();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        surfaceTexture = surface;
        // This and onResume may arrive in either order; openCamera proceeds only once both the
        // surface and the resumed state are present.
        openCamera();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The camera is closed before the surface goes away. Returning true lets the TextureView
        // release the texture itself.
        closeCamera();
        surfaceTexture = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /**
     * The flags are reset even when no controller was open, so no starting or recording state
     * outlives the camera.
     */
    private void closeCamera() {
        if( cameraController != null )
            cameraController.close();
        cameraController = null;
        previewStarting = false;
        videoRecording = false;
        videoTransitionPhase = null;
        activity.refresh();
    }

    /** Closes any open camera and opens the stored one with the stored settings. */
    void reopenCamera() {
        // Closing first clears cameraController, which openCamera's guard needs before it will
        // open again.
        closeCamera();
        openCamera();
    }

    private void openCamera() {
        // Returns silently when a camera is already open, no surface exists, the activity is
        // paused or the camera permission is missing. A later call from onResume,
        // onSurfaceTextureAvailable or reopenCamera opens it.
        if( cameraController != null || surfaceTexture == null || !resumed || !activity.hasCameraPermission() )
            return;
        SharedPreferences prefs = prefs();
        // The stored id is read again here, so a camera chosen since construction is the one that
        // opens.
        cameraId = activity.getApplicationInterface().getCameraIdPref();
        // The photo or video mode comes from the stored "is_video", which switchVideo flips.
        video = prefs.getBoolean("is_video", false);
        try {
            CameraController controller = new CameraController(activity, cameraId, this);
            CameraCharacteristics info = controller.getCharacteristics();
            StreamConfigurationMap map = info.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // The resolution key is built with a null physical id, giving "camera_resolution_"
            // followed by the camera index.
            CameraController.Size picture = pictureSize(prefs.getString(PreferenceKeys.getResolutionPreferenceKey(cameraId, null), ""),
                    map.getOutputSizes(android.graphics.ImageFormat.JPEG));
            // The preview size follows the picture's aspect ratio (see previewSize).
            CameraController.Size previewSize = previewSize(map.getOutputSizes(SurfaceTexture.class), picture);
            String flash = prefs.getString(PreferenceKeys.getFlashPreferenceKey(cameraId), "flash_off");
            List<String> flashValues = getSupportedFlashValues(info);
            // The flash falls back to flash_off when the camera has no flash or the stored value
            // is not among the supported ones.
            controller.setSettings(prefs.getString("preference_scene_mode", "auto"), focusMode(prefs, controller),
                    flashValues != null && flashValues.contains(flash) ? flash : "flash_off", picture,
                    parseInt(prefs.getString("preference_exposure", "0"), 0),
                    parseInt(prefs.getString("preference_quality", "95"), 95), jpegOrientation(controller));
            controller.setVideoSettings(parseInt(prefs.getString(PreferenceKeys.getVideoFPSPreferenceKey(cameraId, null), "30"), 30),
                    prefs.getBoolean("preference_video_stabilization", false));
            // The controller is stored before configurePilotCapture, which reads it back through
            // getCameraController.
            cameraController = controller;
            activity.configurePilotCapture();
            // Set before open, so that onPreviewStarted can clear it once the frames flow.
            previewStarting = true;
            // Uses the view's current size and the display rotation.
            turnPreview();
            controller.open(surfaceTexture, previewSize);
        }
        catch(CameraAccessException | RuntimeException e) {
            // On failure no controller is kept and a toast tells that the camera could not open.
            Log.e(TAG, "failed to open camera " + cameraId, e);
            cameraController = null;
            previewStarting = false;
            Toast.makeText(activity, "Kameraet kunne ikke åpnes", Toast.LENGTH_LONG).show();
        }
        // Runs after both success and failure, so the controls match the outcome.
        activity.refresh();
    }

    /**
     * An empty or non-numeric stored string gives the fallback instead of throwing.
     */
    static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        }
        catch(NumberFormatException e) {
            return fallback;
        }
    }

    /** The stored "w h" when the camera has that JPEG size, else the largest one. */
    private static CameraController.Size pictureSize(String stored, android.util.Size[] sizes) {
        // The stored string must be "width height" with one space, for example "4000 3000". The
        // first exact match returns at once. Otherwise the largest area wins, and the long
        // products keep that comparison from overflowing.
        android.util.Size largest = sizes[0];
        for(android.util.Size size : sizes) {
            if( (size.getWidth() + " " + size.getHeight()).equals(stored) )
                return new CameraController.Size(size.getWidth(), size.getHeight());
            if( (long)size.getWidth() * size.getHeight() > (long)largest.getWidth() * largest.getHeight() )
                largest = size;
        }
        return new CameraController.Size(largest.getWidth(), largest.getHeight());
    }

    /** The largest preview size with the picture's aspect ratio, up to 1920 wide; else the first. */
    private static CameraController.Size previewSize(android.util.Size[] sizes, CameraController.Size picture) {
        android.util.Size best = null;
        for(android.util.Size size : sizes) {
            // Ratios within 0.01 count as the same. A 4000x3000 picture (1.333) matches 1440x1080
            // and 640x480, and the wider one wins as long as it is at most 1920 wide. If none
            // match, the first listed size is used.
            boolean sameRatio = Math.abs((double)size.getWidth() / size.getHeight() - (double)picture.width / picture.height) < 0.01;
            if( sameRatio && size.getWidth() <= 1920 && (best == null || size.getWidth() > best.getWidth()) )
                best = size;
        }
        if( best == null )
            best = sizes[0];
        return new CameraController.Size(best.getWidth(), best.getHeight());
    }

    /** The stored focus for photo or video, else continuous focus where the camera has it. */
    private String focusMode(SharedPreferences prefs, CameraController controller) {
        // A stored choice is kept per camera and per photo or video mode, and is used without
        // checking support.
        String stored = prefs.getString(PreferenceKeys.getFocusPreferenceKey(cameraId, video), null);
        if( stored != null )
            return stored;
        if( controller.supports(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES,
                video ? CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO : CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE) )
            return video ? "focus_mode_continuous_video" : "focus_mode_continuous_picture";
        return "focus_mode_fixed";
    }

    /** The display's rotation in degrees. */
    private int displayRotation() {
        // getRotation gives a value from 0 to 3, so this yields 0, 90, 180 or 270.
        return 90 * activity.getWindowManager().getDefaultDisplay().getRotation();
    }

    /** The sensor's orientation with the display's rotation taken off; the front camera counts the other way. */
    private int jpegOrientation(CameraController controller) {
        Integer orientation = controller.getCharacteristics().get(CameraCharacteristics.SENSOR_ORIENTATION);
        boolean front = controller.getFacing() == CameraController.Facing.FACING_FRONT;
        // For a rear sensor at 90 with the display at 90: (90 + 270) % 360 = 0. With the display
        // at 0: (90 + 360) % 360 = 90. For a front sensor at 270 with the display at 90: (270 +
        // 90) % 360 = 0.
        return ((orientation == null ? 0 : orientation) + (front ? displayRotation() : 360 - displayRotation())) % 360;
    }

    /** Turns the camera's frames, which come upright for the phone held naturally, back against the display's rotation. */
    private void turnPreview() {
        float width = textureView.getWidth();
        float height = textureView.getHeight();
        int rotation = displayRotation();
        Matrix matrix = new Matrix();
        // At 90 or 270 degrees the width and height trade places, so x is scaled by height/width
        // and y by width/height about the centre before rotating. A view not yet laid out, with
        // zero size, skips the scaling.
        if( rotation % 180 != 0 && width > 0 && height > 0 )
            matrix.setScale(height / width, width / height, width / 2, height / 2);
        // The rotation is about the view's centre and is opposite to the display's rotation.
        matrix.postRotate(-rotation, width / 2, height / 2);
        textureView.setTransform(matrix);
    }

    private static List<String> getSupportedFlashValues(CameraCharacteristics info) {
        Boolean available = info.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        // All three values when the camera reports a flash, and null when it reports none or the
        // key is missing.
        return available != null && available ? Arrays.asList("flash_off", "flash_on", "flash_torch") : null;
    }

    public List<String> getSupportedFlashValues() {
        return cameraController == null ? null : getSupportedFlashValues(cameraController.getCharacteristics());
    }

    public String getCurrentFlashValue() {
        return cameraController == null ? null : cameraController.getFlashValue();
    }

    /** Stores the flash value for this camera and applies it. */
    public void updateFlash(String value) {
        // Stored per camera even with no camera open; openCamera restores it on the next open.
        prefs().edit().putString(PreferenceKeys.getFlashPreferenceKey(cameraId), value).apply();
        if( cameraController != null )
            cameraController.setFlashValue(value);
    }

    public List<String> getSupportedSceneModes() {
        if( cameraController == null )
            return null;
        List<String> modes = new ArrayList<>();
        modes.add("auto");
        // "hdr" is offered only when the camera lists the HDR scene mode; "auto" always is.
        if( cameraController.supports(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES, CameraMetadata.CONTROL_SCENE_MODE_HDR) )
            modes.add("hdr");
        return modes;
    }

    public boolean supportsExposureLock() {
        // Boolean.TRUE.equals treats a missing key as no support.
        return cameraController != null && Boolean.TRUE.equals(cameraController.getCharacteristics().get(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE));
    }

    public boolean supportsWhiteBalanceLock() {
        return cameraController != null && Boolean.TRUE.equals(cameraController.getCharacteristics().get(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE));
    }

    /** Turns to the other of photo and video, stores it and reopens the camera. */
    void switchVideo() {
        // Only the stored flag is flipped here; openCamera reads it back into video on the reopen.
        prefs().edit().putBoolean("is_video", !video).apply();
        reopenCamera();
    }

    void takePicture() {
        // The controls refresh only when the controller accepted the capture.
        if( cameraController != null && cameraController.takePicture() )
            activity.refresh();
    }

    static File saveFolder(SharedPreferences prefs) {
        // The folder name comes from the preference, by default "ExCamera", under the public DCIM
        // directory. mkdirs' result is ignored, so an existing folder is used as it is.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                prefs.getString("preference_save_location", "ExCamera"));
        //noinspection ResultOfMethodCallIgnored
        folder.mkdirs();
        return folder;
    }

    static String fileName(String prefix, String suffix) {
        // The timestamp has millisecond precision and uses Locale.ROOT, so its digits do not
        // depend on the device's locale. Two calls in the same millisecond give the same name.
        return prefix + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.ROOT).format(new Date()) + suffix;
    }

    /** Starts recording, with sound when asked for. */
    void startVideo(boolean audio) {
        // Ignored unless a camera is open, video mode is on, and no recording or transition is
        // already under way.
        if( cameraController == null || !video || videoRecording || videoTransitionPhase != null )
            return;
        // The "start" phase lasts until onPreviewStarted marks the recording as running.
        videoTransitionPhase = "start";
        activity.refresh();
        videoFile = new File(saveFolder(prefs()), fileName("VID_", ".mp4"));
        // The video is recorded at the preview size.
        CameraController.Size size = cameraController.getPreviewSize();
        try {
            cameraController.startVideo(videoFile, audio, size);
        }
        catch(java.io.IOException | RuntimeException e) {
            Log.e(TAG, "video failed to start", e);
            videoTransitionPhase = null;
            Toast.makeText(activity, "Videoopptaket kunne ikke starte", Toast.LENGTH_LONG).show();
            // On failure the phase is cleared and the camera reopened.
            reopenCamera();
        }
    }

    public void stopVideo(boolean fromRestart) {
        if( !videoRecording || cameraController == null )
            return;
        // The flag is cleared before the controller stops, so the controls already show no
        // recording while it finishes.
        videoRecording = false;
        videoTransitionPhase = "stop";
        activity.refresh();
        // True gets the same saved feedback as a photo; false deletes the file.
        if( cameraController.stopVideo() )
            activity.getApplicationInterface().getImageSaver().onVideoSaved();
        else {
            // A recording stopped before it held any data leaves no playable file.
            //noinspection ResultOfMethodCallIgnored
            videoFile.delete();
            Toast.makeText(activity, "Videoen kunne ikke lagres", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPreviewStarted() {
        previewStarting = false;
        // The first preview start after a "start" phase means the recording has begun, so its
        // clock starts here. Any other phase is simply cleared.
        if( "start".equals(videoTransitionPhase) ) {
            videoRecording = true;
            videoStartTime = SystemClock.elapsedRealtime();
        }
        videoTransitionPhase = null;
        activity.getMainUI().showGUI();
        activity.refresh();
    }

    @Override
    public void onCameraError() {
        Toast.makeText(activity, "Kamerafeil", Toast.LENGTH_LONG).show();
        // Closing also clears the preview and recording flags, so the controls show no camera.
        closeCamera();
    }

    @Override
    public void onStateChanged() {
        activity.refresh();
    }

    @Override
    public void onPhotoCaptureStarted() {
        if( activity.getPilotControls() != null )
            activity.getPilotControls().onPhotoCaptureStarted();
    }

    @Override
    public void onPictureTaken(List<byte[]> jpegs, boolean fixedGeometryAndExposure) {
        // The saver writes on its own thread; refresh then shows the queued state straight away.
        activity.getApplicationInterface().getImageSaver().saveImages(jpegs, fixedGeometryAndExposure);
        activity.refresh();
    }
}
