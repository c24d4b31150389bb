/*
 * Builds a simplified capture interface over the camera preview: a strip of four mode labels, a
 * status line, a menu/back button, a front/rear toggle, a quick flash toggle and a black flash
 * drawn over the preview. A mode change can come from a tapped label, a swipe on the strip or a
 * swipe on the preview. Each one writes a batch of camera preferences into the default
 * SharedPreferences and then asks the activity to reconfigure or switch between photo and video.
 * The current mode is held both in the mode field and under MODE_KEY. The "pro" mode hides this
 * interface and remembers the last simple mode so it can return to it. applyVisibility is the
 * single refresh point: layout listeners, permission and busy callbacks, flash toggles and a
 * half-second recording tick all lead into it, and it rebuilds positions, enabled states and
 * status text from the preview's current state.
 */
package net.sourceforge.ralsario;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Typeface;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Size;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sourceforge.ralsario.cameracontroller.CameraController;
import net.sourceforge.ralsario.cameracontroller.CameraControllerManager;

public final class PilotControls {
    /**
     * Order of the swipeable modes, left to right; it sets both the swipe step and the slide
     * direction. "pro" is not in the list, so indexOf gives -1 for it and both stepMode and the
     * strip slide do nothing when pro is involved.
     */
    private static final String[] MODES = { "auto", "hdr", "wide", "video" };
    private static final String MODE_KEY = "is540_pilot_mode";
    private static final String LAST_SIMPLE_KEY = "is540_pilot_last_simple_mode";
    /**
     * Remembers whether the user turned the photo flash on; cameraPreferences reads it back, and
     * only for the rear camera.
     */
    private static final String FLASH_KEY = "is540_pilot_photo_flash";

    private final MainActivity activity;
    private final LinearLayout panel;
    private final ModeStrip row;
    private final Button auto;
    private final Button hdr;
    private final Button wide;
    private final Button video;
    private final TextView status;
    private final ImageButton more;
    private final ImageButton switchFacing;
    private final LinearLayout quickControls;
    private final ImageButton flash;
    private final View captureFlash;
    /**
     * Camera indices as counted by CameraControllerManager, or -1 when no camera faces that way;
     * the facing toggle is shown only when both are 0 or more.
     */
    private final int frontCameraId;
    private final int rearCameraId;
    /**
     * Lazily filled by info(), keyed by the same camera index as the preference keys, so
     * characteristics are queried at most once per camera.
     */
    private final Map<Integer, CameraCharacteristics> cameraInfo = new HashMap<>();
    private static final float INACTIVE_SP = 14f;
    private static final float ACTIVE_SP = 20f;
    private static final int INACTIVE_TEXT = 0xffa8afb8;
    private static final int ACTIVE_TEXT = 0xffffffff;
    private static final long MODE_ANIMATION_MS = 180;
    /**
     * Last selected state painted for each label, keyed by Button identity. A missing entry means
     * the label has not been painted yet, and paint then sets the style at once instead of
     * animating.
     */
    private final Map<Button, Boolean> labelSelection = new IdentityHashMap<>();

    /**
     * Running text-size/colour animation per label, replaced by the next change and cancelled when
     * the panel leaves the window.
     */
    private final Map<Button, ValueAnimator> labelAnimations = new IdentityHashMap<>();

    private final ArgbEvaluator labelColors = new ArgbEvaluator();
    /**
     * True while a 500 ms recording refresh is queued, so repeated applyVisibility calls never
     * stack more than one tick.
     */
    private boolean videoTickPosted;
    private String mode;
    private String lastSimpleMode;
    /**
     * Shot id that has already had its black flash, so several start callbacks for one shot flash
     * only once.
     */
    private String lastFeedbackShot;
    /**
     * Set when leaving pro was asked for while the camera could not switch; applyVisibility
     * retries the exit once canSwitchMode turns true.
     */
    private boolean pendingAdvancedExit;
    private boolean previewTracking;
    private boolean previewDragging;
    private float previewDownX;
    private float previewDownY;
    /**
     * Signature of root size, shutter position and simplified flag. Layout params are rebuilt only
     * when it changes, so frequent refreshes do not request new layout passes.
     */
    private String layoutKey = "";

    /**
     * Resolves the cameras, applies a mode from a launch shortcut action, builds the views into
     * the preview's parent and registers listeners. The video shortcut maps to "video" and both
     * camera shortcuts map to "auto". The preferences are written for the camera that
     * getCameraIdPref returns, not for a camera picked by the shortcut.
     */
    PilotControls(MainActivity activity, String entryAction) {
        this.activity = activity;
        frontCameraId = findCamera(CameraController.Facing.FACING_FRONT);
        rearCameraId = findCamera(CameraController.Facing.FACING_BACK);
        String entryMode = null;
        if( "net.sourceforge.ralsario.SHORTCUT_VIDEO".equals(entryAction) )
            entryMode = "video";
        else if( "net.sourceforge.ralsario.SHORTCUT_CAMERA".equals(entryAction) ||
                 "net.sourceforge.ralsario.SHORTCUT_SELFIE".equals(entryAction) )
            entryMode = "auto";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String storedMode = prefs.getString(MODE_KEY, "auto");
        // One-time reapplication of the stored simple mode on devices using continuous autofocus.
        final boolean continuousAutoFocus = PilotDeviceProfile.continuousAutoFocus(Build.MANUFACTURER, Build.MODEL);
        // With no shortcut mode, devices reported by PilotDeviceProfile get their stored simple
        // mode rewritten once. Pro is skipped because cameraPreferences would replace its manual
        // settings with automatic ones.
        if( entryMode == null && continuousAutoFocus && !storedMode.equals("pro") && !prefs.getBoolean("is940_pilot_profile_v1", false) )
            entryMode = storedMode;
        if( entryMode != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            // cameraPreferences also stores MODE_KEY through automaticPreferences, so the entry
            // mode becomes the stored mode.
            cameraPreferences(editor, entryMode, activity.getApplicationInterface().getCameraIdPref());
            // The flag goes into the same editor as the preferences, so the one-time rewrite and
            // its marker are applied together.
            if( continuousAutoFocus )
                editor.putBoolean("is940_pilot_profile_v1", true);
            editor.apply();
        }

        // SharedPreferences.apply updates the in-memory values at once, so this read already sees
        // an entry mode written above.
        mode = PreferenceManager.getDefaultSharedPreferences(activity).getString(MODE_KEY, "auto");
        lastSimpleMode = PreferenceManager.getDefaultSharedPreferences(activity).getString(LAST_SIMPLE_KEY, "auto");

        panel = new LinearLayout(activity);
        panel.setId(View.generateViewId());
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(4), dp(2), dp(4), dp(2));
        panel.setClipChildren(false);
        panel.setClipToPadding(false);

        // Labels are added in the same order as MODES, so the swipe direction matches what is on
        // screen.
        row = new ModeStrip();
        row.setOrientation(LinearLayout.HORIZONTAL);
        auto = button("Auto", "auto", row);
        hdr = button("HDR", "hdr", row);
        wide = button("16:9", "wide", row);
        video = button("Video", "video", row);
        status = new TextView(activity);
        status.setTextColor(0xffffffff);
        status.setTextSize(12);
        status.setShadowLayer(dp(2), 0, dp(1), 0xe6000000);
        status.setGravity(Gravity.CENTER);
        status.setMaxLines(2);
        status.setPadding(dp(4), 0, dp(4), dp(3));
        // The status line is added before the strip and so sits above the labels.
        panel.addView(status);
        panel.addView(row);
        panel.setContentDescription("Opptaksvalg – sveip mot høyre eller venstre");
        // The preview's parent receives the panel and buttons with RelativeLayout params, which
        // the rules set in applyVisibility depend on.
        ViewGroup preview = activity.findViewById(R.id.preview);
        ViewGroup parent = (ViewGroup)preview.getParent();
        parent.addView(panel, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        panel.setElevation(0f);
        // On detach, animations are stopped and labelSelection is cleared, so the first paint
        // after a reattach sets label styles directly instead of animating from stale values.
        panel.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                for( ValueAnimator animator : labelAnimations.values() )
                    animator.cancel();
                labelAnimations.clear();
                labelSelection.clear();
                row.animate().cancel();
                row.setTranslationX(0);
            }
        });
        more = new ImageButton(activity);
        more.setImageResource(R.drawable.pilot_chevron_down);
        more.setPadding(dp(15), dp(15), dp(15), dp(15));
        more.setBackground(null);
        more.setElevation(0f);
        more.setContentDescription(activity.getString(R.string.pilot_more_settings));
        parent.addView(more, new RelativeLayout.LayoutParams(dp(56), dp(56)));
        // In pro mode this button acts as "back"; otherwise it opens a menu for settings, pro
        // mode, and the "help" and "about" information pages.
        more.setOnClickListener(view -> {
            if( mode.equals("pro") ) {
                leaveAdvanced();
                return;
            }
            PopupMenu menu = new PopupMenu(activity, more);
            menu.getMenu().add("Kamerainnstillinger").setOnMenuItemClickListener(item -> {
                activity.clickedSettings(more);
                return true;
            });
            menu.getMenu().add("Avanserte kontroller").setOnMenuItemClickListener(item -> {
                // Goes through selectMode, so entering pro is refused like any mode change while
                // the camera is busy.
                selectMode("pro");
                return true;
            });
            menu.getMenu().add("Kort veiledning").setOnMenuItemClickListener(item -> {
                ExCameraInformation.show(activity, "help");
                return true;
            });
            menu.getMenu().add("Om ExCamera").setOnMenuItemClickListener(item -> {
                ExCameraInformation.show(activity, "about");
                return true;
            });
            menu.show();
        });

        switchFacing = new ImageButton(activity);
        switchFacing.setTag("pilot_switch_facing");
        switchFacing.setImageResource(R.drawable.pilot_switch_camera);
        switchFacing.setPadding(dp(14), dp(14), dp(14), dp(14));
        switchFacing.setBackground(null);
        parent.addView(switchFacing, new RelativeLayout.LayoutParams(dp(56), dp(56)));
        switchFacing.setOnClickListener(view -> flipFacing());

        quickControls = new LinearLayout(activity);
        quickControls.setOrientation(LinearLayout.HORIZONTAL);
        quickControls.setGravity(Gravity.CENTER_VERTICAL);
        parent.addView(quickControls, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(56)));
        flash = new ImageButton(activity);
        flash.setPadding(dp(15), dp(15), dp(15), dp(15));
        flash.setScaleType(ImageView.ScaleType.FIT_CENTER);
        flash.setBackground(null);
        quickControls.addView(flash, new LinearLayout.LayoutParams(dp(56), dp(56)));
        flash.setOnClickListener(view -> toggleFlash());
        // Runs only on a real size change. The refresh is posted so it runs after the current
        // layout pass, when widths and positions already hold their new values.
        parent.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if( right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop )
                panel.post(this::applyVisibility);
        });
        // Re-apply the Pilot layout whenever the shutter or the gallery button moves.
        activity.findViewById(R.id.take_photo).addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            // Any edge move of the shutter changes the panel anchor and the gallery offset, both
            // of which are computed in applyVisibility.
            if( left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom )
                panel.post(this::applyVisibility);
        });
        activity.findViewById(R.id.gallery).addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            if( left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom )
                panel.post(this::applyVisibility);
        });
        // Black view drawn in the preview's overlay. Overlay views are not laid out by their
        // parent, so it is sized by hand here and on every preview layout change. At rest it is
        // fully transparent and does not take clicks.
        captureFlash = new View(activity);
        captureFlash.setTag("pilot_capture_flash");
        captureFlash.setBackgroundColor(Color.BLACK);
        captureFlash.setAlpha(0f);
        captureFlash.setClickable(false);
        // If the preview detaches mid-animation, the flash and gallery are reset so they are not
        // left dimmed or shrunk.
        preview.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                captureFlash.animate().cancel();
                captureFlash.setAlpha(0f);
                View gallery = activity.findViewById(R.id.gallery);
                gallery.animate().cancel();
                gallery.setAlpha(1f);
                gallery.setScaleX(1f);
                gallery.setScaleY(1f);
            }
        });
        captureFlash.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        preview.getOverlay().add(captureFlash);
        // The preview may still be 0×0 at this point; the layout listener below gives the overlay
        // its real size later.
        captureFlash.layout(0, 0, preview.getWidth(), preview.getHeight());
        preview.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                captureFlash.layout(0, 0, right - left, bottom - top));

        applyVisibility();
    }

    /**
     * Run against the default preferences. The obsolete fast-capture key is removed every time. On
     * an initialised install whose defaults version is below 5, the automatic profile is rewritten
     * for the stored mode unless it is pro, and the version becomes 5. A fresh install gets
     * baseline interface settings plus the "auto" profile.
     */
    static void initialise(MainActivity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefs.edit().remove("is540_pilot_fast_capture").apply();
        if( prefs.getBoolean("is540_pilot_initialised", false) ) {
            // A missing version key reads as 1, so installs initialised before the version key
            // existed also get the upgrade.
            if( prefs.getInt("is540_pilot_defaults_version", 1) < 5 ) {
                // Existing installations get the current automatic defaults; Pro settings are kept.
                SharedPreferences.Editor editor = prefs.edit();
                String mode = prefs.getString(MODE_KEY, "auto");
                if( !mode.equals("pro") )
                    automaticPreferences(editor, mode);
                editor.putInt("is540_pilot_defaults_version", 5).apply();
            }
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("is540_pilot_initialised", true)
                .putInt("is540_pilot_defaults_version", 5)
                .putBoolean("done_first_time", true)
                .putBoolean("preference_show_whats_new", false)
                .putString("preference_camera_api", "preference_camera_api_camera2")
                .putString("preference_save_location", "ExCamera")
                .putString("preference_volume_keys", "volume_take_photo")
                .putString("preference_ui_placement", "ui_top")
                .putBoolean("preference_show_zoom_slider_controls", false)
                .putBoolean("preference_show_time", false)
                .putBoolean("preference_free_memory", false)
                .putBoolean("preference_show_iso", false)
                .putBoolean("preference_show_zoom", false)
                .putBoolean("preference_show_angle", false)
                .putBoolean("preference_show_battery", false);
        automaticPreferences(editor, "auto");
        editor.apply();
    }

    /**
     * Uses camera 0 for the per-camera keys; cameraPreferences is the variant for a chosen camera.
     */
    private static void automaticPreferences(SharedPreferences.Editor editor, String newMode) {
        automaticPreferences(editor, newMode, 0);
    }

    /**
     * Writes the full automatic profile for a mode. Only a few values depend on it: is_video is
     * true only for "video", the scene is "hdr" only for "hdr", and the photo focus is continuous
     * for "hdr" or on devices from PilotDeviceProfile, otherwise auto. Example: "wide" on another
     * device gives is_video false, scene "auto", focus "focus_mode_auto" and resolution "3840
     * 2160". The fixed resolution strings are later replaced by cameraPreferences with a measured
     * size.
     */
    private static void automaticPreferences(SharedPreferences.Editor editor, String newMode, int cameraId) {
        editor.putString(MODE_KEY, newMode)
                .putBoolean("is_video", newMode.equals("video"))
                .putString("preference_photo_mode", "preference_photo_mode_std")
                .putString("preference_scene_mode", newMode.equals("hdr") ? "hdr" : "auto")
                .putString("preference_iso", "auto")
                .putString("preference_white_balance", "auto")
                .putString("preference_color_effect", "none")
                .putString("preference_raw", "preference_raw_no")
                .putString("preference_image_format", "preference_image_format_jpeg")
                .putString("preference_quality", "95")
                .putString("preference_exposure", "0")
                .putString("preference_timer", "0")
                .putString("preference_burst_mode", "1")
                .putBoolean("preference_pause_preview", false)
                .putBoolean("preference_show_take_photo", true)
                .putString("preference_photo_optimise_focus", "preference_photo_optimise_focus_latency")
                .putBoolean("preference_auto_stabilise", false)
                .putString("preference_stamp", "preference_stamp_no")
                .putString("preference_textstamp", "")
                .putString("preference_front_camera_mirror", "preference_front_camera_mirror_no")
                .putBoolean("preference_face_detection", false)
                .putString(PreferenceKeys.getFocusPreferenceKey(cameraId, false),
                        newMode.equals("hdr") || PilotDeviceProfile.continuousAutoFocus(Build.MANUFACTURER, Build.MODEL) ? "focus_mode_continuous_picture" : "focus_mode_auto")
                .putString(PreferenceKeys.getFlashPreferenceKey(cameraId), "flash_off")
                .putString(PreferenceKeys.getResolutionPreferenceKey(cameraId, null), newMode.equals("wide") ? "3840 2160" : "4000 3000")
                .remove("preference_noise_reduction_mode")
                .remove("preference_edge_mode");
        // Video also removes the stored video quality so its default applies, and fixes 30 fps
        // with capture rate 1.0 and stabilisation on.
        if( newMode.equals("video") ) {
            editor.putString(PreferenceKeys.getFocusPreferenceKey(cameraId, true), "focus_mode_continuous_video")
                    .remove(PreferenceKeys.getVideoQualityPreferenceKey(cameraId, null, false))
                    .putString(PreferenceKeys.getVideoFPSPreferenceKey(cameraId, null), "30")
                    .putFloat(PreferenceKeys.getVideoCaptureRatePreferenceKey(cameraId, null), 1.0f)
                    .putString("preference_video_output_format", "preference_video_output_format_mpeg4_h264")
                    .putString("preference_video_bitrate", "default")
                    .putString("preference_video_log", "off")
                    .putString("preference_video_max_duration", "0")
                    .putBoolean("preference_video_stabilization", true);
        }
    }

    /**
     * Runs only in auto, 16:9 and HDR. A null shot id from PilotCaptureLog gives no flash.
     */
    public void onPhotoCaptureStarted() {
        // Brief black flash over the preview, once per shot.
        if( !isSimplePhoto() )
            return;
        String shotId = PilotCaptureLog.currentShotId();
        if( shotId == null || shotId.equals(lastFeedbackShot) )
            return;
        lastFeedbackShot = shotId;
        // Cancelling first stops an unfinished fade from the previous shot from fighting the new
        // one.
        captureFlash.animate().cancel();
        captureFlash.setAlpha(1f);
        captureFlash.animate().alpha(0f).setDuration(120).setInterpolator(new DecelerateInterpolator()).start();
        PilotCaptureLog.eventForShot(activity, shotId, "photo_feedback_started", "duration_ms", 120, "color", "black");
    }

    /**
     * Shrinks and dims the gallery thumbnail, then restores it over 180 ms. This happens in every
     * non-pro mode, video included.
     */
    public void onThumbnailSaved() {
        if( mode.equals("pro") )
            return;
        View gallery = activity.findViewById(R.id.gallery);
        gallery.animate().cancel();
        gallery.setScaleX(0.92f);
        gallery.setScaleY(0.92f);
        gallery.setAlpha(0.55f);
        gallery.animate().scaleX(1f)
                .scaleY(1f)
                .alpha(1f)
                .setDuration(180)
                .setInterpolator(new DecelerateInterpolator())
                .start();
        PilotCaptureLog.event(activity, "gallery_feedback_started", "duration_ms", 180);
    }

    /**
     * Rounds the pixel size; for example, at density 2.75, dp(56) = round(154.0) = 154 px and
     * dp(12) = 33.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * The label text and the selected mode key can differ: "16:9" selects "wide". Width 0 with
     * weight 1 makes the four labels share the row equally.
     */
    private Button button(String text, String selected, LinearLayout row) {
        Button button = new Button(activity);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(INACTIVE_SP);
        button.setTextColor(INACTIVE_TEXT);
        button.setBackground(null);
        button.setStateListAnimator(null);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(dp(2), 0, dp(2), 0);
        button.setGravity(Gravity.CENTER);
        button.setIncludeFontPadding(false);
        button.setShadowLayer(dp(2), 0, dp(1), 0xe6000000);
        button.setContentDescription("Velg " + text);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(56), 1f);
        params.setMargins(dp(2), 0, dp(2), 0);
        row.addView(button, params);
        button.setOnClickListener(view -> selectMode(selected));
        return button;
    }

    public String getMode() {
        return mode;
    }

    public int getQrAnchorId() {
        return panel.getId();
    }

    /**
     * "wide" counts as an auto photo; HDR is added only in isSimplePhoto, and "video" and "pro"
     * are neither.
     */
    public boolean isAutoPhoto() {
        return mode.equals("auto") || mode.equals("wide");
    }

    public boolean isSimplePhoto() {
        return isAutoPhoto() || mode.equals("hdr");
    }

    private void toggleFlash() {
        // The quick flash toggle is unavailable in HDR and advanced mode.
        if( !canSwitchMode() || mode.equals("hdr") || mode.equals("pro") )
            return;
        // Video toggles the torch and photo modes toggle flash_on; if the needed value is
        // unsupported the tap does nothing.
        String flashValue = mode.equals("video") ? "flash_torch" : "flash_on";
        List<String> flashValues = activity.getPreview().getSupportedFlashValues();
        if( flashValues == null || !flashValues.contains(flashValue) )
            return;
        // Toggles by comparing with the current value. Example: in a photo mode with "flash_off"
        // current, enable is true, so "flash_on" is applied and FLASH_KEY is stored as true.
        boolean enable = !flashValue.equals(activity.getPreview().getCurrentFlashValue());
        activity.getPreview().updateFlash(enable ? flashValue : "flash_off");
        // Only the photo flash choice is remembered; the video torch is not.
        if( !mode.equals("video") )
            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                    .putBoolean(FLASH_KEY, enable)
                    .apply();
        activity.configurePilotCapture();
        PilotCaptureLog.event(activity, "quick_flash_selected", "value", activity.getPreview().getCurrentFlashValue());
        applyVisibility();
    }

    /**
     * Shared gate for mode, flash, facing and pro-exit changes: a controller with a fully started
     * preview, no photo, timer, recording or video transition in progress, and no images waiting
     * to be saved.
     */
    private boolean canSwitchMode() {
        return activity.getPreview().getCameraController() != null &&
                activity.getPreview().isPreviewStarted() &&
                !activity.getPreview().isPreviewStarting() &&
                !activity.getPreview().isTakingPhotoOrOnTimer() &&
                !activity.getPreview().isVideoRecording() &&
                !activity.getPreview().isPilotVideoTransitioning() &&
                activity.getApplicationInterface().getImageSaver().getNImagesToSave() == 0;
    }

    /**
     * Returns the first index with that facing, or -1 when there is none.
     */
    private int findCamera(CameraController.Facing facing) {
        CameraControllerManager manager = activity.getPreview().getCameraControllerManager();
        for(int i=0;i<manager.getNumberOfCameras();i++) {
            if( manager.getFacing(i) == facing )
                return i;
        }
        return -1;
    }

    /**
     * Maps the index to the camera2 id at the same position in getCameraIdList, then caches the
     * result for that index.
     */
    private CameraCharacteristics info(int cameraId) throws CameraAccessException {
        CameraCharacteristics info = cameraInfo.get(cameraId);
        if( info == null ) {
            CameraManager manager = (CameraManager)activity.getSystemService(Context.CAMERA_SERVICE);
            info = manager.getCameraCharacteristics(manager.getCameraIdList()[cameraId]);
            cameraInfo.put(cameraId, info);
        }
        return info;
    }

    /**
     * True only if HDR is among the camera2 scene modes; a missing key or any lookup failure
     * counts as unsupported.
     */
    private boolean supportsHdr(int cameraId) {
        try {
            int[] modes = info(cameraId).get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES);
            if( modes != null ) {
                for(int modeValue : modes) {
                    if( modeValue == CameraMetadata.CONTROL_SCENE_MODE_HDR )
                        return true;
                }
            }
        }
        catch(IllegalArgumentException |CameraAccessException |SecurityException ignored) {
        }
        return false;
    }

    /**
     * Scans JPEG sizes for the largest overall and the largest within 0.01 of the wanted ratio,
     * comparing areas as long values. It returns "width height", falls back to the largest size
     * only for 4:3, and returns null when 16:9 is missing, which is what marks 16:9 as
     * unavailable. Example: with 4000×3000, 3840×2160 and 1920×1080 it gives "3840 2160" for wide
     * and "4000 3000" otherwise.
     */
    private String photoResolution(int cameraId, boolean wideRatio) {
        try {
            StreamConfigurationMap map = info(cameraId).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size largest = null;
            Size largestWithRatio = null;
            if( map != null && map.getOutputSizes(ImageFormat.JPEG) != null ) {
                for(Size size : map.getOutputSizes(ImageFormat.JPEG)) {
                    if( largest == null || (long)size.getWidth()*size.getHeight() > (long)largest.getWidth()*largest.getHeight() )
                        largest = size;
                    double currentRatio = (double)size.getWidth() / size.getHeight();
                    // The tolerance is tight: 1920/1088 ≈ 1.7647 differs from 16/9 ≈ 1.7778 by
                    // about 0.013, so that size is rejected.
                    if( Math.abs(currentRatio - (wideRatio ? 16.0 / 9.0 : 4.0 / 3.0)) < 0.01 &&
                            (largestWithRatio == null || (long)size.getWidth()*size.getHeight() > (long)largestWithRatio.getWidth()*largestWithRatio.getHeight()) )
                        largestWithRatio = size;
                }
            }
            Size result = largestWithRatio != null ? largestWithRatio : (wideRatio ? null : largest);
            return result != null ? result.getWidth() + " " + result.getHeight() : null;
        }
        catch(IllegalArgumentException |CameraAccessException |SecurityException ignored) {
            return null;
        }
    }

    /**
     * Layers per-camera values over the automatic profile. A measured resolution replaces the
     * fixed string; when there is none, the key is removed so the default size applies.
     */
    private void cameraPreferences(SharedPreferences.Editor editor, String newMode, int cameraId) {
        automaticPreferences(editor, newMode, cameraId);
        String resolution = photoResolution(cameraId, newMode.equals("wide"));
        if( resolution != null )
            editor.putString(PreferenceKeys.getResolutionPreferenceKey(cameraId, null), resolution);
        else
            editor.remove(PreferenceKeys.getResolutionPreferenceKey(cameraId, null));
        // Cameras other than the rear one fall back to their default focus modes.
        if( cameraId != rearCameraId )
            editor.remove(PreferenceKeys.getFocusPreferenceKey(cameraId, false))
                    .remove(PreferenceKeys.getFocusPreferenceKey(cameraId, true));
        // Flash starts on only for the rear camera with FLASH_KEY set and a mode other than HDR or
        // video. Example: the front camera always gets "flash_off".
        boolean flash = cameraId == rearCameraId && PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(FLASH_KEY, false);
        editor.putString(PreferenceKeys.getFlashPreferenceKey(cameraId),
                flash && !newMode.equals("hdr") && !newMode.equals("video") ? "flash_on" : "flash_off");
    }

    /**
     * The QR scanner is paused before the guards, so it is paused even when the flip is then
     * refused.
     */
    public void flipFacing() {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity.getQrScanner() != null )
            activity.getQrScanner().pauseForCapture();
        if( mode.equals("pro") || !canSwitchMode() )
            return;
        int current = activity.getPreview().getCameraId();
        // Any camera other than the front one switches to the front; the front switches to the
        // rear.
        int target = current == frontCameraId ? rearCameraId : frontCameraId;
        if( target < 0 )
            return;
        String newMode = mode;
        // A mode the target camera cannot provide falls back to "auto" rather than blocking the
        // flip.
        if( newMode.equals("hdr") && !supportsHdr(target) ||
                newMode.equals("wide") && photoResolution(target, true) == null )
            newMode = "auto";
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        // MODE_KEY is rewritten through cameraPreferences, so the stored mode stays in step with
        // the field set next.
        cameraPreferences(editor, newMode, target);
        editor.apply();
        mode = newMode;
        activity.closePopup();
        activity.getMainUI().closeExposureUI();
        activity.userSwitchToCamera(target, null);
        applyVisibility();
        PilotCaptureLog.event(activity, "facing_selected", "camera_id", target, "mode", newMode);
    }

    /**
     * Stops any recording, then marks the exit as pending. If the camera cannot switch yet,
     * applyVisibility finishes the exit later.
     */
    public void leaveAdvanced() {
        if( !mode.equals("pro") )
            return;
        if( activity.getPreview().isVideoRecording() )
            activity.getPreview().stopVideo(false);
        pendingAdvancedExit = true;
        if( !canSwitchMode() )
            return;
        pendingAdvancedExit = false;
        String restore = lastSimpleMode;
        int selectedCamera = activity.getPreview().getCameraId();
        // The remembered mode is checked against the current camera and falls back to "auto" if it
        // has no HDR or 16:9.
        if( restore.equals("hdr") && !supportsHdr(selectedCamera) ||
                restore.equals("wide") && photoResolution(selectedCamera, true) == null )
            restore = "auto";
        selectMode(restore);
    }

    /**
     * Ignores unknown modes and busy cameras. 16:9 is checked through the measured JPEG sizes and
     * HDR through the preview's scene modes, each with a toast when missing. Entering pro keeps
     * the current photo/video state, so only a video/photo difference calls clickedSwitchVideo;
     * other changes only reload settings.
     */
    public void selectMode(String newMode) {
        if( !(newMode.equals("auto") || newMode.equals("hdr") || newMode.equals("wide") ||
                newMode.equals("video") || newMode.equals("pro")) || !canSwitchMode() )
            return;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity.getQrScanner() != null )
            activity.getQrScanner().pauseForCapture();
        int cameraId = activity.getPreview().getCameraId();
        String wideResolution = newMode.equals("wide") ? photoResolution(cameraId, true) : null;
        if( newMode.equals("wide") && wideResolution == null ) {
            Toast.makeText(activity, "16:9 er ikke tilgjengelig på dette kameraet", Toast.LENGTH_LONG).show();
            return;
        }
        if( newMode.equals("hdr") ) {
            List<String> scenes = activity.getPreview().getSupportedSceneModes();
            if( scenes == null || !scenes.contains("hdr") ) {
                Toast.makeText(activity, "HDR er ikke tilgjengelig på dette kameraet", Toast.LENGTH_LONG).show();
                return;
            }
        }
        boolean currentVideo = activity.getPreview().isVideo();
        boolean newVideo = newMode.equals("video") || newMode.equals("pro") && currentVideo;
        pendingAdvancedExit = false;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        if( newMode.equals("pro") ) {
            // Only a simple mode is saved as the return target, so selecting pro while already in
            // pro keeps the earlier one.
            if( !mode.equals("pro") )
                editor.putString(LAST_SIMPLE_KEY, lastSimpleMode = mode);
            // Pro writes only the mode and an automatic scene, leaving the other camera settings
            // as they were for manual changes.
            editor.putString(MODE_KEY, newMode)
                    .putString("preference_scene_mode", "auto");
        }
        else {
            CameraController controller = activity.getPreview().getCameraController();
            // The controller is not null here because canSwitchMode already required it.
            if( activity.getPreview().supportsExposureLock() )
                controller.setAutoExposureLock(false);
            if( activity.getPreview().supportsWhiteBalanceLock() )
                controller.setAutoWhiteBalanceLock(false);
            cameraPreferences(editor, newMode, cameraId);
        }
        // Both indices are taken before mode is overwritten. A pro side gives -1 and no slide.
        int oldIndex = Arrays.asList(MODES).indexOf(mode);
        int newIndex = Arrays.asList(MODES).indexOf(newMode);
        editor.apply();
        mode = newMode;
        if( oldIndex >= 0 && newIndex >= 0 && oldIndex != newIndex && row.isLaidOut() ) {
            row.animate().cancel();
            // The strip starts 8 dp toward the direction of travel and slides back. Example: auto
            // (0) to video (3) gives signum 1, so it starts at +8 dp.
            row.setTranslationX(dp(8) * Integer.signum(newIndex - oldIndex));
            row.animate().translationX(0f).setDuration(MODE_ANIMATION_MS).setInterpolator(new DecelerateInterpolator()).start();
        }
        activity.configurePilotCapture();
        PilotCaptureLog.event(activity, "mode_selected", "mode", mode);
        activity.closePopup();
        activity.getMainUI().closeExposureUI();
        if( currentVideo != newVideo )
            activity.clickedSwitchVideo(null);
        else
            activity.updateForSettings(true, "", false, false);
        activity.getMainUI().showGUI();
        applyVisibility();
    }


    /**
     * A negative value (a leftward drag) moves to the next mode on the right, and a positive one
     * to the left. There is no wraparound and nothing happens in pro. Example: "hdr" (1) with -120
     * becomes "wide" (2).
     */
    private void stepMode(float velocity) {
        int index = Arrays.asList(MODES).indexOf(mode);
        if( index < 0 )
            return;
        int nextIndex = index + (velocity < 0 ? 1 : -1);
        if( nextIndex >= 0 && nextIndex < MODES.length )
            selectMode(MODES[nextIndex]);
    }

    /**
     * Returns true only once a swipe has been recognised, so the start of every gesture and all
     * taps pass through to the preview. A gesture with more than one pointer resets tracking and
     * is passed on.
     */
    public boolean handlePreviewTouch(MotionEvent event) {
        if( mode.equals("pro") )
            return false;
        if( event.getPointerCount() != 1 ) {
            previewTracking = false;
            previewDragging = false;
            return false;
        }
        if( event.getActionMasked() == MotionEvent.ACTION_DOWN ) {
            previewDownX = event.getX();
            previewDownY = event.getY();
            previewTracking = true;
            previewDragging = false;
            return false;
        }
        if( !previewTracking )
            return false;
        float deltaX = event.getX() - previewDownX;
        float deltaY = event.getY() - previewDownY;
        // Needs more than 56 dp horizontally and 1.5 times the vertical travel. Example: at
        // density 3, dp(56) is 168; deltaX -200 with deltaY 60 passes because 200 > 168 and 200 >
        // 90.
        if( event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(deltaX) > dp(56) &&
                Math.abs(deltaX) > Math.abs(deltaY) * 1.5f )
            previewDragging = true;
        // Both UP and CANCEL end tracking and report whether a swipe was under way, but only UP
        // that still meets the thresholds changes the mode.
        if( event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL ) {
            boolean consume = previewDragging;
            previewTracking = false;
            previewDragging = false;
            if( consume && event.getActionMasked() == MotionEvent.ACTION_UP &&
                    Math.abs(deltaX) > dp(56) && Math.abs(deltaX) > Math.abs(deltaY) * 1.5f )
                stepMode(deltaX);
            return consume;
        }
        return previewDragging;
    }

    /**
     * Matters only in video. A denial stores audio as off, which also makes the status line show
     * the silent-video state.
     */
    public void onAudioPermissionResult(boolean granted) {
        if( !mode.equals("video") )
            return;
        if( !granted ) {
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("preference_record_audio", false).apply();
            Toast.makeText(activity, "Video tas opp uten lyd", Toast.LENGTH_LONG).show();
        }
        applyVisibility();
    }

    /**
     * Refreshes whatever the flag says; applyVisibility reads the busy state from the preview
     * itself.
     */
    public void onCameraBusy(boolean busy) {
        applyVisibility();
    }

    public void applyVisibility() {
        if( activity.getPreview() == null )
            return;
        // A deferred pro exit is retried before anything else; leaveAdvanced ends in selectMode,
        // which refreshes again.
        if( pendingAdvancedExit && canSwitchMode() ) {
            leaveAdvanced();
            return;
        }
        activity.setPilotAdvancedBackEnabled(mode.equals("pro"));
        boolean advanced = mode.equals("pro");
        boolean simplified = !advanced;
        // In simple modes the activity's own controls are hidden on every refresh, because other
        // code may have made them visible again.
        if( !advanced ) {
            int[] advancedOnly = new int[] {
                    R.id.settings,
                    R.id.switch_camera,
                    R.id.switch_multi_camera,
                    R.id.switch_video,
                    R.id.exposure,
                    R.id.popup,
                    R.id.zoom_seekbar,
                    R.id.focus_seekbar,
                    R.id.focus_bracketing_target_seekbar,
                    R.id.exposure_lock,
                    R.id.white_balance_lock,
                    R.id.cycle_raw,
                    R.id.store_location,
                    R.id.text_stamp,
                    R.id.stamp,
                    R.id.focus_peaking,
                    R.id.auto_level,
                    R.id.cycle_flash,
                    R.id.face_detection,
                    R.id.audio_control,
                    R.id.cycle_lock_orientation,
                    R.id.preview_shots,
                    R.id.pause_video,
                    R.id.take_photo_when_video_recording
            };
            for(int id : advancedOnly)
                activity.findViewById(id).setVisibility(View.GONE);
        }
        panel.setVisibility(simplified ? View.VISIBLE : View.GONE);
        quickControls.setVisibility(simplified ? View.VISIBLE : View.GONE);
        // The facing toggle appears only when both a front and a rear camera were found.
        switchFacing.setVisibility(simplified && frontCameraId >= 0 && rearCameraId >= 0 ? View.VISIBLE : View.GONE);
        View root = (View)panel.getParent();
        View shutter = activity.findViewById(R.id.take_photo);
        boolean landscape = root.getWidth() > root.getHeight();
        int shutterCenter = shutter.getLeft() + shutter.getWidth() / 2;
        int screenCenter = root.getWidth() / 2;
        String layout = root.getWidth() + ":" + root.getHeight() + ":" + shutter.getLeft() + ":" +
                shutter.getTop() + ":" + simplified;
        if( !layout.equals(layoutKey) ) {
            layoutKey = layout;
            // Panel width is the root width minus 24 dp, kept between 280 and 432 dp. Example: at
            // density 2.75 on a 1080 px root, min(1188, max(770, 1014)) gives 1014 px.
            int panelWidth = Math.min(dp(432), Math.max(dp(280), root.getWidth() - dp(24)));
            RelativeLayout.LayoutParams panelLayout = new RelativeLayout.LayoutParams(panelWidth,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            // In landscape the panel sits at the bottom edge; in portrait it sits just above the
            // shutter.
            if( landscape ) {
                panelLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                panelLayout.bottomMargin = dp(12);
            }
            else {
                panelLayout.addRule(RelativeLayout.ABOVE, R.id.take_photo);
                panelLayout.bottomMargin = dp(10);
            }
            panelLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
            panel.setLayoutParams(panelLayout);

            RelativeLayout.LayoutParams moreLayout = new RelativeLayout.LayoutParams(dp(56), dp(56));
            moreLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // In pro the button moves 72 dp down instead of 12 dp.
            moreLayout.topMargin = dp(simplified ? 12 : 72);
            moreLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            moreLayout.rightMargin = dp(12);
            more.setLayoutParams(moreLayout);

            RelativeLayout.LayoutParams quickLayout = new RelativeLayout.LayoutParams(dp(56), dp(56));
            quickLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            quickLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            quickLayout.topMargin = dp(12);
            quickLayout.leftMargin = dp(12);
            quickControls.setLayoutParams(quickLayout);

            RelativeLayout.LayoutParams facingLayout = new RelativeLayout.LayoutParams(dp(56), dp(56));
            facingLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            facingLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            facingLayout.leftMargin = dp(12);
            facingLayout.bottomMargin = dp(12);
            switchFacing.setLayoutParams(facingLayout);
        }
        View gallery = activity.findViewById(R.id.gallery);
        if( simplified ) {
            // Move the gallery thumbnail into the bottom-right corner.
            gallery.setTranslationX(root.getWidth() - dp(12) - gallery.getWidth() - gallery.getLeft());
            gallery.setTranslationY(root.getHeight() - dp(12) - gallery.getHeight() - gallery.getTop());
        }
        else {
            gallery.setTranslationX(0f);
            gallery.setTranslationY(0f);
        }
        boolean saving = activity.getApplicationInterface().getImageSaver().getNImagesToSave() > 0;
        boolean recording = activity.getPreview().isVideoRecording();
        boolean transitioning = activity.getPreview().isPilotVideoTransitioning();
        boolean busy = activity.getPreview().isTakingPhotoOrOnTimer();
        boolean ready = activity.getPreview().getCameraController() != null && !busy &&
                !activity.getPreview().isPreviewStarting() && activity.getPreview().isPreviewStarted();
        Button[] buttons = new Button[] { auto, hdr, wide, video };
        // All labels share one readiness condition; HDR and 16:9 then also need camera support.
        for(Button candidate : buttons)
            candidate.setEnabled(ready && !saving && !recording && !transitioning);
        more.setImageResource(advanced ? R.drawable.pilot_chevron_back : R.drawable.pilot_chevron_down);
        more.setContentDescription(activity.getString(advanced ? R.string.pilot_back_to_auto : R.string.pilot_more_settings));
        more.setEnabled(ready && !saving && !recording && !transitioning);
        // Reads the enabled state set just above, so these lines must stay after the loop.
        hdr.setEnabled(hdr.isEnabled() && supportsHdr(activity.getPreview().getCameraId()));
        wide.setEnabled(wide.isEnabled() && photoResolution(activity.getPreview().getCameraId(), true) != null);
        switchFacing.setEnabled(ready && !saving && !recording && !transitioning);
        switchFacing.setAlpha(switchFacing.isEnabled() ? 1f : 0.40f);
        switchFacing.setContentDescription(activity.getPreview().getCameraId() == frontCameraId ?
                "Bytt til bakkamera" : "Bytt til frontkamera");
        more.setAlpha(more.isEnabled() ? 1f : 0.40f);
        List<String> flashValues = activity.getPreview().getSupportedFlashValues();
        String flashValue = mode.equals("video") ? "flash_torch" : "flash_on";
        boolean flashSupported = flashValues != null && flashValues.contains(flashValue);
        // In HDR the flash icon always shows as off, whatever the preview's flash value.
        boolean flashOn = flashValue.equals(activity.getPreview().getCurrentFlashValue()) && !mode.equals("hdr");
        flash.setVisibility(flashSupported ? View.VISIBLE : View.GONE);
        flash.setEnabled(ready && !saving && !recording && !transitioning && !mode.equals("hdr"));
        flash.setAlpha(flash.isEnabled() ? 1f : 0.40f);
        flash.setImageResource(flashOn ? R.drawable.flash_on : R.drawable.flash_off);
        flash.setColorFilter(flashOn ? 0xffffd76b : 0xffffffff);
        flash.setSelected(flashOn);
        flash.setContentDescription(mode.equals("hdr") ? "Blits er ikke tilgjengelig i HDR" :
                (mode.equals("video") ? "Kameralys" : "Blits") + ", " + (flashOn ? "på" : "av") +
                ". Trykk for å " + (flashOn ? "slå av" : "slå på"));
        boolean warming = isSimplePhoto() && activity.isPilotWarmingUp();
        // While recording, the shutter stays enabled so that recording can be stopped;
        // during a video start/stop transition it is disabled.
        boolean takePhotoEnabled = !transitioning && (recording || ready && !warming &&
                (mode.equals("video") || activity.getApplicationInterface().canTakeNewPhoto()));
        activity.getMainUI().setTakePhotoIcon();
        if( simplified ) {
            shutter.setEnabled(takePhotoEnabled);
            shutter.setAlpha(takePhotoEnabled ? 1f : 0.55f);
            shutter.setContentDescription(mode.equals("video") ? (recording ? "Stopp videoopptak" : "Start videoopptak") : "Ta bilde");
        }
        else {
            // Advanced mode returns the shutter to its ordinary state.
            shutter.setEnabled(true);
            shutter.setAlpha(1f);
        }
        paint(auto, mode.equals("auto"));
        paint(hdr, mode.equals("hdr"));
        paint(wide, mode.equals("wide"));
        paint(video, mode.equals("video"));
        CameraController controller = activity.getPreview().getCameraController();
        // Megapixels rounded to a whole number, for photos only. Example: 4000×3000 gives "12 MP ·
        // " and 3840×2160 (8.29) gives "8 MP · ".
        String resolution = controller != null && controller.getPictureSize() != null &&
                !activity.getPreview().isVideo() ? (Math.round((double)controller.getPictureSize().width *
                controller.getPictureSize().height / 1_000_000) + " MP · ") : "";
        String text;
        // Priority order: a video transition, then the recording timer, then focusing or
        // capturing, saving, warm-up, video and photo hints.
        if( transitioning )
            text = activity.getPreview().getPilotVideoTransitionPhase().equals("start") ?
                    "Starter video…" : "Avslutter video…";
        else if( recording ) {
            long seconds = activity.getPreview().getVideoTime(false) / 1000;
            // Minutes are not capped at 59; for example, 3725 s shows as "62:05".
            text = "● " + String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
        }
        else {
            text = busy ? "Fokuserer / tar bilde" : saving ? (takePhotoEnabled ? "Lagrer · klar for nytt bilde" : "Behandler bilder") : warming ? "Klargjør kamera" : mode.equals("video") ?
                    "Video · " + (activity.getApplicationInterface().getRecordAudioPref() ? "med lyd" : "uten lyd") :
                    resolution + (mode.equals("hdr") ? "HDR · hold rolig" : mode.equals("wide") ? "16:9 · sikt mot midten" : "Auto · sikt mot midten");
        }
        status.setText(text);
        status.setTextColor(recording ? 0xffff625a : 0xffffffff);
        // The status line is only shown while busy, or when video records without sound.
        status.setVisibility(transitioning || recording || busy || saving || warming ||
                (mode.equals("video") && !activity.getApplicationInterface().getRecordAudioPref()) ?
                View.VISIBLE : View.GONE);
        // Queues one refresh 500 ms ahead, and that refresh queues the next while recording lasts.
        // The ticks stop once recording ends or the activity is finishing.
        if( recording && !videoTickPosted ) {
            videoTickPosted = true;
            panel.postDelayed(() -> {
                videoTickPosted = false;
                if( !activity.isFinishing() )
                    applyVisibility();
            }, 500);
        }
    }

    /**
     * Dims only labels that are disabled and not selected. After the first paint, an unchanged
     * selection returns early, so repeated refreshes do not restart animations.
     */
    private void paint(Button button, boolean selected) {
        button.setAlpha(!button.isEnabled() && !selected ? 0.5f : 1f);
        // put returns the previous value, which is null for a label that has never been painted.
        Boolean previous = labelSelection.put(button, selected);
        if( previous != null && previous == selected )
            return;
        ValueAnimator previousAnimation = labelAnimations.remove(button);
        if( previousAnimation != null )
            previousAnimation.cancel();
        button.setSelected(selected);
        button.setTypeface(Typeface.create(selected ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        float targetSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, selected ? ACTIVE_SP : INACTIVE_SP,
                activity.getResources().getDisplayMetrics());
        int targetColor = selected ? ACTIVE_TEXT : INACTIVE_TEXT;
        // The first paint, a label not yet laid out, or a hidden panel gets the final style
        // immediately, because no change would be seen.
        if( previous == null || !button.isLaidOut() || !panel.isShown() ) {
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetSize);
            button.setTextColor(targetColor);
            return;
        }
        // Starts from the current size and colour, so a selection reversed mid-animation continues
        // from where it is rather than jumping.
        float startSize = button.getTextSize();
        int startColor = button.getCurrentTextColor();
        ValueAnimator animation = ValueAnimator.ofFloat(0f, 1f);
        animation.setDuration(MODE_ANIMATION_MS);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.addUpdateListener(valueAnimator -> {
            float fraction = (Float)valueAnimator.getAnimatedValue();
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, startSize + (targetSize - startSize) * fraction);
            button.setTextColor((Integer)labelColors.evaluate(fraction, startColor, targetColor));
        });
        labelAnimations.put(button, animation);
        animation.start();
    }


    /**
     * Hosts the labels and takes over horizontal drags that start on them, so a swipe across a
     * label is not also a click on it.
     */
    private final class ModeStrip extends LinearLayout {
        private float downX;
        private float downY;
        private boolean dragging;
        private boolean multiTouch;

        ModeStrip() {
            super(activity);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            if( event.getActionMasked() == MotionEvent.ACTION_DOWN ) {
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                multiTouch = false;
                return false;
            }
            if( event.getPointerCount() > 1 ) {
                // A multi-pointer gesture is never treated as a mode swipe.
                multiTouch = true;
                dragging = false;
                // Taking the gesture stops a label from receiving the rest of a pinch;
                // onTouchEvent then swallows it.
                return true;
            }
            if( event.getActionMasked() == MotionEvent.ACTION_MOVE && !multiTouch ) {
                float x = event.getX() - downX;
                float y = event.getY() - downY;
                if( Math.abs(x) > ViewConfiguration.get(activity).getScaledTouchSlop() && Math.abs(x) > Math.abs(y) * 1.5f ) {
                    dragging = true;
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // After an interception this method never sees the ACTION_DOWN, so it reuses the
            // origin recorded in onInterceptTouchEvent. It records its own origin only for touches
            // that land between labels.
            if( event.getActionMasked() == MotionEvent.ACTION_DOWN ) {
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                multiTouch = false;
            }
            // A mostly horizontal single-pointer drag beyond 48 dp counts as a mode swipe.
            if( event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !multiTouch ) {
                float x = event.getX() - downX;
                float y = event.getY() - downY;
                if( Math.abs(x) > dp(48) && Math.abs(x) > Math.abs(y) * 1.5f )
                    dragging = true;
            }
            if( event.getPointerCount() > 1 ) {
                multiTouch = true;
                dragging = false;
                return true;
            }
            // The release position is checked again. Example: at density 3 (dp(48) = 144), a drag
            // that reached 150 px but is released at 100 px changes nothing.
            if( event.getActionMasked() == MotionEvent.ACTION_UP && dragging ) {
                float x = event.getX() - downX;
                float y = event.getY() - downY;
                if( Math.abs(x) > dp(48) && Math.abs(x) > Math.abs(y) * 1.5f )
                    stepMode(x);
                dragging = false;
            }
            else if( event.getActionMasked() == MotionEvent.ACTION_UP )
                performClick();
            if( event.getActionMasked() == MotionEvent.ACTION_CANCEL )
                dragging = false;
            // Always claims the event, so the strip keeps receiving the rest of any gesture that
            // reaches it.
            return true;
        }
    }
}
