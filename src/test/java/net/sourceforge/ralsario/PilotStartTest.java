/*
 * Drives MainActivity through ExCameraLauncher as a user would on the pilot device, then checks
 * the pilot controls, the stored preferences and the latest capture result. Each test builds a
 * fresh activity with start, which installs StandIn for the given maker and model, grants the
 * camera and settles for 1500 ms. User steps go through perform, which settles a further 300 ms
 * after most steps. Mode changes reopen the camera, so the tests call StandIn.settle(1000) before
 * they read the preview or StandInCaptureSession.lastResult, the most recent result, which scene()
 * reads.
 */
package net.sourceforge.ralsario;

import static net.sourceforge.ralsario.standin.ExCameraLauncher.perform;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureResult;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;

import net.sourceforge.ralsario.standin.ExCameraLauncher;
import net.sourceforge.ralsario.standin.StandIn;
import net.sourceforge.ralsario.standin.StandInCaptureSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Start, shortcuts, modes, quick flash, facing, the menu and Pro, run as a user runs them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = ExCameraLauncher.SCREEN)
public class PilotStartTest {
    /**
     * The default shared preferences of the Robolectric application. The app's pilot keys are
     * asserted here, so tests can seed this store before a start and read it back afterwards.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Starts the pilot model with an optional intent action; a null action becomes ACTION_MAIN in
     * ExCameraLauncher.start.
     */
    private static MainActivity start(String action) {
        return ExCameraLauncher.start("i.safe MOBILE", "IS540", action);
    }

    /**
     * Scene mode from the latest capture result. Unboxing throws a NullPointerException if that
     * result carries no scene mode, so a preview must already have produced a result.
     */
    private static int scene() {
        return StandInCaptureSession.lastResult.get(CaptureResult.CONTROL_SCENE_MODE);
    }

    @Test
    public void pilotDeviceStartsWithDefaultsOverRunningPreview() {
        // A first start with empty preferences marks the pilot as initialised, maps the volume
        // keys to taking a photo, and keeps the settings button gone while the preview runs.
        MainActivity activity = start(null);
        assertEquals("auto", activity.getPilotControls().getMode());
        assertTrue(prefs().getBoolean("is540_pilot_initialised", false));
        assertEquals("volume_take_photo", prefs().getString("preference_volume_keys", null));
        assertTrue(activity.getPreview().isPreviewStarted());
        assertTrue(ExCameraLauncher.find(activity, "HDR").isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.settings).getVisibility());
        // This is the picture height of the Auto profile on the rear camera; Wide gives 576 in a
        // later test.
        assertEquals(768, activity.getPreview().getCameraController().getPictureSize().height);
    }

    @Test
    public void otherDeviceShowsTheActivityControls() {
        // A device outside the pilot gets neither pilot controls nor a QR scanner, so both getters
        // return null and the ordinary settings and exposure lock buttons show.
        MainActivity activity = ExCameraLauncher.start("Google", "Pixel 8", null);
        assertNull(activity.getPilotControls());
        assertNull(activity.getQrScanner());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settings).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.exposure_lock).getVisibility());
        assertTrue(activity.getPreview().isPreviewStarted());
    }

    @Test
    public void is940RewritesTheStoredModeOnce() {
        // Seeds preferences as though the first pilot model had already run at defaults version 5
        // with HDR stored. The start on the second model must keep HDR, while it still sets its
        // own profile flag and continuous-picture focus for camera 0.
        prefs().edit().putBoolean("is540_pilot_initialised", true).putInt("is540_pilot_defaults_version", 5)
                .putString("is540_pilot_mode", "hdr").apply();
        MainActivity activity = ExCameraLauncher.start("i.safe MOBILE", "IS940", null);
        assertEquals("hdr", activity.getPilotControls().getMode());
        assertTrue(prefs().getBoolean("is940_pilot_profile_v1", false));
        assertEquals("focus_mode_continuous_picture", prefs().getString(PreferenceKeys.getFocusPreferenceKey(0, false), null));
        assertEquals(CameraMetadata.CONTROL_SCENE_MODE_HDR, scene());
    }

    @Test
    public void initialiseUpgradesOldDefaultsButKeepsPro() {
        // The activity is started first, so that initialise can be called again by hand after the
        // stored defaults version is set back to 3, below the 5 it writes.
        MainActivity activity = start(null);
        prefs().edit().putInt("is540_pilot_defaults_version", 3).putString("is540_pilot_mode", "wide")
                .putString("preference_quality", "50").putBoolean("is540_pilot_fast_capture", true).apply();
        // From version 3 with Wide stored, the upgrade writes version 5, sets quality to 95 and
        // the camera 0 resolution to 3840 2160, and removes the fast-capture key.
        PilotControls.initialise(activity);
        assertEquals(5, prefs().getInt("is540_pilot_defaults_version", 0));
        assertEquals("95", prefs().getString("preference_quality", null));
        assertEquals("3840 2160", prefs().getString(PreferenceKeys.getResolutionPreferenceKey(0, null), null));
        assertFalse(prefs().contains("is540_pilot_fast_capture"));

        // Same old version but with Pro stored: the user's quality of 50 is kept, yet the version
        // still moves to 5.
        prefs().edit().putInt("is540_pilot_defaults_version", 3).putString("is540_pilot_mode", "pro")
                .putString("preference_quality", "50").apply();
        PilotControls.initialise(activity);
        assertEquals("50", prefs().getString("preference_quality", null));
        assertEquals(5, prefs().getInt("is540_pilot_defaults_version", 0));
    }

    @Test
    public void shortcutsChooseModeAndCamera() {
        // Each shortcut action gets its own start, and the earlier activity is finished before the
        // next one is built. SELFIE opens camera 1 in Auto, CAMERA opens camera 0, and VIDEO
        // selects the video mode with the preview in video.
        MainActivity selfie = start("net.sourceforge.ralsario.SHORTCUT_SELFIE");
        assertEquals(1, selfie.getPreview().getCameraId());
        assertEquals("auto", selfie.getPilotControls().getMode());
        selfie.finish();

        MainActivity camera = start("net.sourceforge.ralsario.SHORTCUT_CAMERA");
        assertEquals(0, camera.getPreview().getCameraId());
        camera.finish();

        MainActivity video = start("net.sourceforge.ralsario.SHORTCUT_VIDEO");
        assertEquals("video", video.getPilotControls().getMode());
        assertTrue(video.getPreview().isVideo());
    }

    @Test
    public void modeChangesReopenTheCameraWithTheirProfile() {
        MainActivity activity = start(null);
        // perform taps the view labelled HDR through the window and settles for 300 ms. The extra
        // second lets the camera reopen, so that lastResult comes from the HDR profile with
        // continuous-picture AF.
        perform(activity, "click:HDR");
        StandIn.settle(1000);
        assertEquals("hdr", activity.getPilotControls().getMode());
        assertEquals(CameraMetadata.CONTROL_SCENE_MODE_HDR, scene());
        assertEquals(CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE, (int)StandInCaptureSession.lastResult.get(CaptureResult.CONTROL_AF_MODE));

        // A share of -0.8 puts the finger down 0.4 widths right of the centre of the Opptaksvalg
        // view and lifts it 0.4 widths left of the centre. This leftward drag steps from HDR to
        // Wide, which has a picture height of 576.
        ExCameraLauncher.swipe(ExCameraLauncher.find(activity, "Opptaksvalg"), -0.8f);
        StandIn.settle(1000);
        assertEquals("wide", activity.getPilotControls().getMode());
        assertEquals(576, activity.getPreview().getCameraController().getPictureSize().height);

        // Swipes on the preview step through the modes. Left from Wide reaches Video, a second
        // left swipe stays on Video, and a right swipe returns to Wide with the preview back in
        // photo.
        perform(activity, "swipe:left");
        StandIn.settle(1000);
        assertTrue(activity.getPreview().isVideo());
        perform(activity, "swipe:left");
        assertEquals("video", activity.getPilotControls().getMode());
        perform(activity, "swipe:right");
        StandIn.settle(1000);
        assertEquals("wide", activity.getPilotControls().getMode());
        assertFalse(activity.getPreview().isVideo());
    }

    @Test
    public void frontCameraRefusesHdrAndWideAndBusyCameraRefusesAll() {
        // On the front camera, HDR and Wide are refused, each with its own toast, and the mode
        // stays Auto.
        MainActivity activity = start("net.sourceforge.ralsario.SHORTCUT_SELFIE");
        activity.getPilotControls().selectMode("hdr");
        assertEquals("HDR er ikke tilgjengelig på dette kameraet", ShadowToast.getTextOfLatestToast());
        activity.getPilotControls().selectMode("wide");
        assertEquals("16:9 er ikke tilgjengelig på dette kameraet", ShadowToast.getTextOfLatestToast());
        assertEquals("auto", activity.getPilotControls().getMode());

        // Back on the rear camera, the shutter is clicked directly so that a photo is under way,
        // and selectMode("video") during that photo leaves the mode at Auto.
        perform(activity, "click:Bytt til bakkamera");
        StandIn.settle(1000);
        activity.findViewById(R.id.take_photo).performClick();
        assertTrue(activity.getPreview().isTakingPhotoOrOnTimer());
        activity.getPilotControls().selectMode("video");
        assertEquals("auto", activity.getPilotControls().getMode());
    }

    @Test
    public void quickFlashIsRememberedForPhotosAndIsTheTorchInVideo() {
        MainActivity activity = start(null);
        // The quick flash button is found by its description while it is off. One click turns the
        // flash on and stores is540_pilot_photo_flash, and the flash stays on after the change to
        // 16:9.
        perform(activity, "click:Blits, av");
        assertEquals("flash_on", activity.getPreview().getCurrentFlashValue());
        assertTrue(prefs().getBoolean("is540_pilot_photo_flash", false));
        perform(activity, "click:16:9");
        StandIn.settle(1000);
        assertEquals("flash_on", activity.getPreview().getCurrentFlashValue());

        // Video does not take over the photo flash. Its own button drives the torch, which shows
        // as FLASH_MODE_TORCH in the latest result, while the stored photo flag stays true.
        perform(activity, "click:Video");
        StandIn.settle(1000);
        assertEquals("flash_off", activity.getPreview().getCurrentFlashValue());
        perform(activity, "click:Kameralys, av");
        assertEquals(CameraMetadata.FLASH_MODE_TORCH, (int)StandInCaptureSession.lastResult.get(CaptureResult.FLASH_MODE));
        assertTrue(prefs().getBoolean("is540_pilot_photo_flash", false));
    }

    @Test
    public void flipFallsBackToAutoWhereTheOtherCameraLacksTheMode() {
        MainActivity activity = start(null);
        // Wide is chosen on the rear camera before the flip. The front camera refuses Wide, so the
        // flip lands on camera 1 in Auto with the preview running.
        perform(activity, "click:16:9");
        StandIn.settle(1000);
        perform(activity, "click:Bytt til frontkamera");
        StandIn.settle(1000);
        assertEquals(1, activity.getPreview().getCameraId());
        assertEquals("auto", activity.getPilotControls().getMode());
        assertTrue(activity.getPreview().isPreviewStarted());
    }

    @Test
    public void moreMenuOpensSettingsGuideAboutPrivacyAndLicences() throws Exception {
        MainActivity activity = start(null);
        perform(activity, "click:Flere valg");
        // Opening Kamerainnstillinger puts the camera in the background behind the settings
        // screen.
        perform(activity, "menu:Kamerainnstillinger");
        assertTrue(activity.isCameraInBackground());
        // Taps land where the rows show, and the pilot's controls under the screen get none.
        perform(activity, "click:Ta opp lyd i video");
        perform(activity, "click:HDR");
        // The audio row turned audio recording off, and HDR was not selected, which shows that
        // both taps reached the settings screen.
        assertFalse(prefs().getBoolean("preference_record_audio", true));
        assertEquals("auto", activity.getPilotControls().getMode());
        // Back closes the settings, and after a second the camera is in the foreground again with
        // its preview running.
        perform(activity, "back");
        StandIn.settle(1000);
        assertFalse(activity.isCameraInBackground());
        assertTrue(activity.getPreview().isPreviewStarted());

        perform(activity, "click:Flere valg");
        perform(activity, "menu:Kort veiledning");
        assertEquals("Kort veiledning", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        perform(activity, "click:Flere valg");
        perform(activity, "menu:Om ExCamera");
        // dialog: clicks the About dialog button whose text is Personvern, and the newest dialog
        // then carries that title.
        perform(activity, "dialog:Personvern");
        assertEquals("Personvern", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        perform(activity, "click:Flere valg");
        perform(activity, "menu:Om ExCamera");
        perform(activity, "dialog:Lisenser");
        // item:3 clicks the list entry at index 3, and describe gathers the text of the shown
        // dialog, which must contain the Apache licence name.
        perform(activity, "item:3");
        String licence = ExCameraLauncher.describe(activity);
        assertTrue(licence, licence.contains("Apache License, versjon 2.0"));
    }

    @Test
    public void proShowsTheActivityControlsAndBackReturnsWhenTheCameraIsFree() {
        MainActivity activity = start(null);
        perform(activity, "click:HDR");
        StandIn.settle(1000);
        perform(activity, "click:Flere valg");
        // Avanserte kontroller switches to Pro, which brings back the activity's own controls,
        // such as the white balance lock.
        perform(activity, "menu:Avanserte kontroller");
        assertEquals("pro", activity.getPilotControls().getMode());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.white_balance_lock).getVisibility());
        // The exposure preference is written before ±EV is clicked, so the seek bar opens at its
        // midpoint plus 2; a max of 24, for example, would give progress 14. The stored value
        // stays 2.
        prefs().edit().putString("preference_exposure", "2").apply();
        perform(activity, "click:±EV");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.exposure_seekbar).getVisibility());
        SeekBar exposure = activity.findViewById(R.id.exposure_seekbar);
        assertEquals(exposure.getMax() / 2 + 2, exposure.getProgress());
        assertEquals("2", prefs().getString("preference_exposure", null));
        // Blits opens the flash choices, and Lommelykt then selects the torch.
        perform(activity, "click:Blits");
        perform(activity, "click:Lommelykt");
        assertEquals("flash_torch", activity.getPreview().getCurrentFlashValue());

        // Back is pressed while a photo is under way, so Pro stays for now. settleUntil then waits
        // up to 20 s for the return to HDR, the mode before Pro, with the settings button gone
        // again.
        activity.findViewById(R.id.take_photo).performClick();
        activity.onBackPressed();
        assertEquals("pro", activity.getPilotControls().getMode());
        assertTrue(StandIn.settleUntil(() -> "hdr".equals(activity.getPilotControls().getMode()), 20_000));
        assertEquals(View.GONE, activity.findViewById(R.id.settings).getVisibility());
        assertNotNull(ExCameraLauncher.find(activity, "HDR"));
    }
}
