/*
 * The camera screen. It builds the preview and the activity's own controls, and on the two pilot
 * devices the pilot interface over them, applies a launcher shortcut's camera, and runs the QR
 * scanner and the gyroscope tracker while resumed. Pro and devices without the pilot interface use
 * the activity's controls: settings, photo/video, the flash popup, exposure compensation and the
 * AE/AWB locks.
 */
package net.sourceforge.ralsario;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import net.sourceforge.ralsario.cameracontroller.CameraController;
import net.sourceforge.ralsario.ui.MainUI;

/**
 * Holds every long-lived piece of the camera screen in fields set once in onCreate. The pilot
 * controls and the QR scanner stay null where they are not available, so each use of them checks
 * for null first.
 */
public class MainActivity extends Activity {
    private static final int REQUEST_CAMERA = 0;
    private static final int REQUEST_AUDIO = 1;
    private static final String SETTINGS_TAG = "settings";

    /**
     * Created before the Preview, because Preview's constructor reads the stored camera id through
     * getApplicationInterface and would find this field still null otherwise.
     */
    private MyApplicationInterface applicationInterface;
    private Preview preview;
    private MainUI mainUI;
    /**
     * Stays null unless PilotDeviceProfile accepts this device's manufacturer and model; refresh,
     * configurePilotCapture, clickedTakePhoto and the Back handling all branch on that null.
     */
    private PilotControls pilotControls;
    /**
     * Only built on SDK 26 and later, and only when the pilot controls exist; otherwise it stays
     * null and onResume, onPause and onDestroy skip it.
     */
    private ExCameraQrScanner qrScanner;
    private PilotMotionTracker motionTracker;
    /**
     * Starts true because the activity is not yet resumed. onResume clears it, and onPause sets it
     * before anything is torn down, so a check during teardown already sees the paused state.
     */
    private boolean appPaused = true;
    /**
     * Set through setPilotAdvancedBackEnabled. Back uses it only after the settings screen and the
     * popup have been closed.
     */
    private boolean pilotAdvancedBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must come before the Preview line below (see the field comment above).
        applicationInterface = new MyApplicationInterface(this);
        preview = new Preview(this, findViewById(R.id.preview));
        mainUI = new MainUI(this);
        String action = getIntent().getAction();
        // The pilot controls are initialised and built only on the supported devices.
        if( PilotDeviceProfile.supportsPilotCapture(Build.MANUFACTURER, Build.MODEL) ) {
            PilotControls.initialise(this);
            pilotControls = new PilotControls(this, action);
        }
        // Maps the launcher shortcut's intent action to a facing. Any other action, including a
        // null one, gives null, and the loop below then does nothing.
        CameraController.Facing shortcutFacing = "net.sourceforge.ralsario.SHORTCUT_SELFIE".equals(action) ? CameraController.Facing.FACING_FRONT :
                "net.sourceforge.ralsario.SHORTCUT_CAMERA".equals(action) ? CameraController.Facing.FACING_BACK : null;
        // Stores the index of the first camera with the wanted facing. Preview's constructor has
        // already read the old stored id, but openCamera reads it again, so the shortcut's camera
        // is the one that opens. When no camera matches, the stored id stays as it was.
        for(int i = 0; shortcutFacing != null && i < preview.getCameraControllerManager().getNumberOfCameras(); i++) {
            if( preview.getCameraControllerManager().getFacing(i) == shortcutFacing ) {
                applicationInterface.setCameraIdPref(i);
                break;
            }
        }
        // The scanner is created only from SDK 26 (O) and only alongside the pilot controls.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && pilotControls != null )
            qrScanner = new ExCameraQrScanner(this);
        // The tracker's callback passes its current estimate to the open controller. While no
        // camera is open, the callback does nothing.
        motionTracker = new PilotMotionTracker(this, () -> {
            if( preview.getCameraController() != null )
                preview.getCameraController().setMotionEstimate(motionTracker.estimate());
        });

        findViewById(R.id.take_photo).setOnClickListener(view -> clickedTakePhoto());
        findViewById(R.id.settings).setOnClickListener(this::clickedSettings);
        findViewById(R.id.switch_video).setOnClickListener(this::clickedSwitchVideo);
        findViewById(R.id.popup).setOnClickListener(view -> clickedPopup());
        findViewById(R.id.exposure).setOnClickListener(view -> clickedExposure());
        // Each tap reads the controller's current lock state and sets the opposite. With no camera
        // open, the tap is ignored.
        findViewById(R.id.exposure_lock).setOnClickListener(view -> {
            CameraController controller = preview.getCameraController();
            if( controller != null )
                controller.setAutoExposureLock(!controller.getAutoExposureLock());
        });
        findViewById(R.id.white_balance_lock).setOnClickListener(view -> {
            CameraController controller = preview.getCameraController();
            if( controller != null )
                controller.setAutoWhiteBalanceLock(!controller.getAutoWhiteBalanceLock());
        });
        ((SeekBar)findViewById(R.id.exposure_seekbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress runs from 0 to max, with zero compensation at the middle. For example,
                // max 12 and progress 9 give +3, and progress 0 gives −6.
                int value = progress - seekBar.getMax() / 2;
                // Stored as a string because Preview.openCamera reads "preference_exposure" back
                // through parseInt. Changes not made by the user, such as those from setMax and
                // setProgress in clickedExposure, are stored too.
                PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
                        .putString("preference_exposure", Integer.toString(value)).apply();
                if( preview.getCameraController() != null )
                    preview.getCameraController().setExposureCompensation(value);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        mainUI.showGUI();
        // Photos and videos are files under DCIM: up to SDK 29 (with legacy storage) that needs the storage permission.
        boolean needsStorage = Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q &&
                checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        // The camera permission is asked for whenever it is missing, and storage is added only on
        // SDK 29 and below. Both go under REQUEST_CAMERA, so onRequestPermissionsResult handles
        // them in one place.
        if( !hasCameraPermission() || needsStorage )
            requestPermissions(needsStorage ? new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE } :
                    new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA);
    }

    @Override
    protected void onResume() {
        super.onResume();
        appPaused = false;
        // Marks the preview resumed and opens the camera if the surface texture already exists.
        // Otherwise onSurfaceTextureAvailable opens it later.
        preview.onResume();
        motionTracker.start();
        if( qrScanner != null )
            qrScanner.onResume();
        // refresh runs after the open attempt, so the controls match whether or not a camera
        // opened.
        refresh();
    }

    @Override
    protected void onPause() {
        appPaused = true;
        if( qrScanner != null ) {
            qrScanner.onPause();
            // The scanner's diagnostics are logged after it has paused.
            PilotCaptureLog.event(this, "qr_scanner_diagnostics", "diagnostics", qrScanner.diagnostics());
        }
        motionTracker.stop();
        // Stops a running recording and closes the camera before super.onPause.
        preview.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The scanner is closed only here; onPause only pauses it, so onResume can restart it.
        if( qrScanner != null )
            qrScanner.close();
        super.onDestroy();
    }

    public MyApplicationInterface getApplicationInterface() {
        return applicationInterface;
    }

    public Preview getPreview() {
        return preview;
    }

    public MainUI getMainUI() {
        return mainUI;
    }

    public ExCameraQrScanner getQrScanner() {
        return qrScanner;
    }

    public PilotControls getPilotControls() {
        return pilotControls;
    }

    public boolean isAppPaused() {
        return appPaused;
    }

    /** True while the settings screen covers the preview. */
    public boolean isCameraInBackground() {
        // The fragment exists exactly between clickedSettings, which adds it under SETTINGS_TAG,
        // and closeSettings, which removes it.
        return getFragmentManager().findFragmentByTag(SETTINGS_TAG) != null;
    }

    boolean hasCameraPermission() {
        return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /** The camera is open and its preview has not yet settled its metering, for at most the gate deadline. */
    public boolean isPilotWarmingUp() {
        // False whenever no camera is open.
        return preview.getCameraController() != null && preview.getCameraController().isWarmingUp();
    }

    /** The pilot interface, or without it the shutter icon, follows the camera's state. */
    void refresh() {
        // With pilot controls, their visibility takes over the shutter icon; without them, only
        // the icon is updated.
        if( pilotControls != null )
            pilotControls.applyVisibility();
        else
            mainUI.setTakePhotoIcon();
    }

    /** Guided capture for the simple photo modes; automatic frame count in Auto and 16:9; one plain frame otherwise. */
    public void configurePilotCapture() {
        // Does nothing with no camera open. openCamera calls this right after it stores a new
        // controller, so every opened camera gets the current pilot mode.
        CameraController controller = preview.getCameraController();
        if( controller != null )
            controller.setPilotCapture(pilotControls != null && pilotControls.isSimplePhoto(),
                    pilotControls != null && pilotControls.isAutoPhoto());
    }

    /**
     * In video mode the button toggles recording. It stops a recording in progress; otherwise it
     * starts one, but first asks for the audio permission when audio is wanted and not granted. In
     * that case onRequestPermissionsResult starts the recording instead.
     */
    void clickedTakePhoto() {
        if( preview.isVideo() ) {
            if( preview.isVideoRecording() )
                preview.stopVideo(false);
            else if( applicationInterface.getRecordAudioPref() && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED )
                requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, REQUEST_AUDIO);
            else
                preview.startVideo(applicationInterface.getRecordAudioPref());
            return;
        }
        // A photo is refused while the saver already holds MAX_QUEUED_IMAGES images or the camera
        // is still capturing. A refused tap opens no shot in the capture log.
        if( !applicationInterface.canTakeNewPhoto() || preview.isTakingPhotoOrOnTimer() )
            return;
        // The shot's log entry opens before the capture. Without pilot controls the mode is logged
        // as "standard".
        PilotCaptureLog.beginShot(this, pilotControls != null ? pilotControls.getMode() : "standard");
        // The scanner is paused for the capture so it does not run during the shot.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && qrScanner != null )
            qrScanner.pauseForCapture();
        preview.takePicture();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The volume keys act as the shutter when the preference is "volume_take_photo", which is
        // also its default. Any other value leaves the keys to the system.
        if( (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) &&
                "volume_take_photo".equals(PreferenceManager.getDefaultSharedPreferences(this).getString("preference_volume_keys", "volume_take_photo")) ) {
            // Only the first event of a held key shoots, and not while settings cover the preview.
            // The key is still consumed, so the volume does not change either way.
            if( event.getRepeatCount() == 0 && !isCameraInBackground() )
                clickedTakePhoto();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result, as from a cancelled request, counts as not granted.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if( requestCode == REQUEST_CAMERA ) {
            // The camera request may hold two permissions, so the camera permission is checked
            // directly rather than through granted. reopenCamera then opens it once the surface
            // exists and the activity is resumed.
            if( hasCameraPermission() )
                preview.reopenCamera();
            else
                Toast.makeText(this, "ExCamera trenger tilgang til kameraet", Toast.LENGTH_LONG).show();
        }
        else if( requestCode == REQUEST_AUDIO ) {
            if( pilotControls != null )
                pilotControls.onAudioPermissionResult(granted);
            // The recording starts whatever the answer: with sound only when granted and still
            // wanted, silent otherwise.
            preview.startVideo(granted && applicationInterface.getRecordAudioPref());
        }
    }

    /** The settings screen over the preview; it holds the camera's settings until it closes. */
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The screen's entries come from R.xml.preferences and are stored in the default
            // shared preferences that Preview reads.
            addPreferencesFromResource(R.xml.preferences);
        }
    }

    public void clickedSettings(View view) {
        // A second tap while settings are open does nothing.
        if( isCameraInBackground() )
            return;
        closePopup();
        findViewById(R.id.prefs_container).setVisibility(View.VISIBLE);
        // commitNow adds the fragment synchronously, so isCameraInBackground is already true when
        // refresh runs on the next line.
        getFragmentManager().beginTransaction().add(R.id.prefs_container, new SettingsFragment(), SETTINGS_TAG).commitNow();
        refresh();
    }

    private void closeSettings() {
        getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentByTag(SETTINGS_TAG)).commitNow();
        findViewById(R.id.prefs_container).setVisibility(View.GONE);
        // Reopens the camera so that settings changed on the screen take effect. The empty message
        // shows no toast.
        updateForSettings(true, "", false, false);
    }

    void setPilotAdvancedBackEnabled(boolean enabled) {
        pilotAdvancedBack = enabled;
    }

    @Override
    public void onBackPressed() {
        // Back closes the innermost layer first: settings, then the popup, then the pilot advanced
        // mode, and only then the activity's default.
        if( isCameraInBackground() )
            closeSettings();
        else if( popupIsOpen() )
            closePopup();
        else if( pilotAdvancedBack && pilotControls != null )
            pilotControls.leaveAdvanced();
        else
            super.onBackPressed();
    }

    /** Reopens the camera with the stored settings, shows the toast if any, and closes the popup and exposure slider unless kept. */
    void updateForSettings(boolean updateCamera, String toastMessage, boolean keepPopup, boolean keepExposureUI) {
        // Each step is skipped when the matching keep flag or updateCamera asks for it; showGUI
        // and refresh always run last.
        if( !keepPopup )
            closePopup();
        if( !keepExposureUI )
            mainUI.closeExposureUI();
        if( updateCamera )
            preview.reopenCamera();
        // A null or empty message shows no toast.
        if( toastMessage != null && !toastMessage.isEmpty() )
            Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show();
        mainUI.showGUI();
        refresh();
    }

    public void clickedSwitchVideo(View view) {
        closePopup();
        mainUI.closeExposureUI();
        // switchVideo stores the new mode and reopens the camera; the GUI and controls are
        // refreshed after.
        preview.switchVideo();
        mainUI.showGUI();
        refresh();
    }

    /** Stores the camera and reopens it. */
    void userSwitchToCamera(int cameraId, String physicalCameraId) {
        applicationInterface.setCameraIdPref(cameraId);
        preview.reopenCamera();
        mainUI.showGUI();
    }

    public boolean popupIsOpen() {
        return findViewById(R.id.popup_container).getVisibility() == View.VISIBLE;
    }

    public void closePopup() {
        ViewGroup popup = findViewById(R.id.popup_container);
        // The views are removed so that the next open builds the buttons from the current flash
        // values.
        popup.removeAllViews();
        popup.setVisibility(View.GONE);
    }

    /** The popup lists the supported flash values; a tap applies one. */
    private void clickedPopup() {
        if( popupIsOpen() ) {
            closePopup();
            return;
        }
        List<String> values = preview.getSupportedFlashValues();
        // Null when no camera is open or the camera has no flash; the popup then stays closed.
        if( values == null )
            return;
        ViewGroup popup = findViewById(R.id.popup_container);
        for(String value : values) {
            Button button = new Button(this);
            // The current value gets a leading bullet. Any value other than flash_off and flash_on
            // is shown with the torch label.
            button.setText((value.equals(preview.getCurrentFlashValue()) ? "● " : "") +
                    (value.equals("flash_off") ? "Blits av" : value.equals("flash_on") ? "Blits på" : "Lommelykt"));
            // A tap stores and applies the value for the current camera, then closes the popup.
            button.setOnClickListener(view -> {
                preview.updateFlash(value);
                closePopup();
            });
            popup.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        popup.setVisibility(View.VISIBLE);
    }

    /** Opens or closes the exposure compensation slider over the camera's range. */
    private void clickedExposure() {
        SeekBar seekBar = findViewById(R.id.exposure_seekbar);
        // A tap closes the slider when it is open or when no camera is open.
        if( mainUI.isExposureUIOpen() || preview.getCameraController() == null ) {
            mainUI.closeExposureUI();
            return;
        }
        android.util.Range<Integer> range = preview.getCameraController().getCharacteristics()
                .get(android.hardware.camera2.CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        // Only the upper bound is used, so the slider is symmetric. An upper bound of 12 gives max
        // 24, and a stored +3 then sets progress 15. A missing range gives 0, leaving only
        // progress 0.
        int limit = range == null ? 0 : range.getUpper();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Read before the range changes: setMax reports progress to the listener, which stores it.
        int exposure = Integer.parseInt(prefs.getString("preference_exposure", "0"));
        seekBar.setMax(2 * limit);
        // With a symmetric range, limit plus the stored value puts zero compensation at the
        // middle.
        seekBar.setProgress(limit + exposure);
        seekBar.setVisibility(View.VISIBLE);
    }

    /** After a photo or video is saved: the gallery thumbnail, its animation and a refresh. */
    void onMediaSaved(File image) {
        // Null after a video, which then gets the feedback without a new thumbnail.
        if( image != null ) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at one eighth of each dimension; if decoding fails, the old thumbnail stays.
            options.inSampleSize = 8;
            Bitmap thumbnail = BitmapFactory.decodeFile(image.getPath(), options);
            if( thumbnail != null )
                ((ImageButton)findViewById(R.id.gallery)).setImageBitmap(thumbnail);
        }
        // The pilot controls are told after the thumbnail is set, and refresh runs in both cases.
        if( pilotControls != null )
            pilotControls.onThumbnailSaved();
        refresh();
    }
}
