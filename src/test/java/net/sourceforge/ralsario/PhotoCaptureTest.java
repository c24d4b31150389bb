/*
 * Drives the whole activity under Robolectric: each test starts MainActivity through
 * ExCameraLauncher, sets StandIn's light or shake, presses the shutter, and then reads the
 * diagnostic events and the files in DCIM/ExCamera. Assertions follow one shot through events such
 * as shutter, capture_gate, capture_plan, capture_started and image_saved, and check the saved
 * file's orientation, size and failure handling. The helpers require exactly one matching event
 * and exactly one saved file, so a test that shoots twice must delete the first photo in between.
 */
package net.sourceforge.ralsario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.BitmapFactory;
import android.hardware.camera2.CameraMetadata;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.TextureView;

import net.sourceforge.ralsario.standin.ExCameraLauncher;
import net.sourceforge.ralsario.standin.StandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Photos from the shutter to the saved file, with the diagnostics they leave. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = ExCameraLauncher.SCREEN)
public class PhotoCaptureTest {
    /**
     * Lets 1000 pass after setting the light before the shutter is pressed, then waits 2000 so
     * that saving can finish before the events are read.
     */
    private static List<JSONObject> shoot(MainActivity activity, String light) throws Exception {
        StandIn.light = light;
        StandIn.settle(1000);
        ExCameraLauncher.perform(activity, "shutter");
        ExCameraLauncher.perform(activity, "wait:2000");
        return ExCameraLauncher.diagnostics(activity);
    }

    /**
     * Fails, with the event name as the message, unless exactly one event of that name exists, so
     * a duplicate fails just as an absence does.
     */
    private static JSONObject only(List<JSONObject> events, String name) {
        List<JSONObject> found = new ArrayList<>();
        for(JSONObject event : events)
            if( name.equals(event.optString("event")) )
                found.add(event);
        assertEquals(name, 1, found.size());
        return found.get(0);
    }

    private static int count(List<JSONObject> events, String name) {
        int count = 0;
        for(JSONObject event : events)
            count += name.equals(event.optString("event")) ? 1 : 0;
        return count;
    }

    /**
     * Each caller expects exactly one photo in the folder; a second shot passes only once the
     * first file has been deleted.
     */
    private static File saved() {
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "ExCamera").listFiles();
        assertNotNull(files);
        assertEquals(1, files.length);
        return files[0];
    }

    @Test
    public void autoPhotoInDimLightMergesTwoOfThreeFrames() throws Exception {
        MainActivity activity = ExCameraLauncher.start("i.safe MOBILE", "IS540", null);
        List<JSONObject> events = shoot(activity, "dim");
        // The shutter's shot id must reappear on the feedback and saved events, which ties all
        // three to one press.
        String shot = only(events, "shutter").getString("shot_id");
        assertEquals("auto", only(events, "shutter").getString("user_mode"));
        assertEquals(JSONObject.NULL, only(events, "capture_gate").get("reason"));
        // Three frames are planned, started and received, and the saved decision merges two of
        // them.
        assertEquals(3, only(events, "capture_plan").getInt("frames"));
        assertEquals(3, count(events, "capture_started"));
        assertEquals(3, count(events, "jpeg_received"));
        assertEquals(shot, only(events, "photo_feedback_started").getString("shot_id"));
        JSONObject saved = only(events, "image_saved");
        assertEquals(shot, saved.getString("shot_id"));
        assertEquals("merged_two_frames", saved.getString("decision"));
        assertEquals(1, count(events, "gallery_feedback_started"));
        File file = saved();
        assertEquals(saved.getString("file"), file.getName());
        // In the default orientation the saved photo carries a 90 degree rotation tag, while the
        // turned phone in the next test gets NORMAL.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        // The shutter is free again once saving ends.
        assertTrue(activity.getApplicationInterface().canTakeNewPhoto());
    }

    @Test
    public void phoneTurnedOnItsSideSavesUprightPhotosAndTurnsThePreviewBack() throws Exception {
        // Turning before start makes the activity come up sideways.
        ExCameraLauncher.turn();
        MainActivity activity = ExCameraLauncher.start("i.safe MOBILE", "IS540", null);
        // Mapping the top-left corner through the preview transform puts it at the view's full
        // height, within one pixel, so the preview is rotated rather than shown as is.
        float[] corner = { 0, 0 };
        ((TextureView)activity.getPreview().getView()).getTransform(null).mapPoints(corner);
        assertEquals(activity.getPreview().getView().getHeight(), corner[1], 1);
        shoot(activity, "bright");
        assertEquals(ExifInterface.ORIENTATION_NORMAL, new ExifInterface(saved().getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        // The front camera's sensor turns the other way.
        //noinspection ResultOfMethodCallIgnored
        saved().delete();
        // The front camera is chosen by its button label before the second shot.
        ExCameraLauncher.perform(activity, "click:Bytt til frontkamera");
        shoot(activity, "bright");
        assertEquals(ExifInterface.ORIENTATION_NORMAL, new ExifInterface(saved().getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
    }

    @Test
    public void storageIsAskedForWithTheCameraUpToSdk29() {
        // SDK_INT is forced to 29 before start, so the single permission request must ask for
        // storage after the camera, in that order.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        MainActivity activity = ExCameraLauncher.start("i.safe MOBILE", "IS540", null);
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void lowLightPhotoAveragesFourFrames() throws Exception {
        MainActivity activity = ExCameraLauncher.start("i.safe MOBILE", "IS540", null);
        List<JSONObject> events = shoot(activity, "dark");
        // Dark light plans four frames and saves the noise-reduction result; decoding only the
        // bounds reads the width, 1024, without loading any pixels.
        assertEquals(4, only(events, "capture_plan").getInt("frames"));
        assertEquals("noise_reduction_4_frames", only(events, "image_saved").getString("decision"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved().getPath(), bounds);
        assertEquals(1024, bounds.outWidth);
    }

    @Test
    public void shakingCameraShortensTheBurstExposure() throws Exception {
        MainActivity activity = ExCameraLauncher.start("i.safe MOBILE", "IS540", null);
        // Shake 0.1 in dim light gives the 20_000_000 motion cut that the policy test shows, here
        // at gain 300.
        StandIn.shake = 0.1;
        JSONObject plan = only(shoot(activity, "dim"), "capture_plan");
        assertEquals("motion_shorter_exposure", plan.getString("exposure_reason"));
        assertEquals(20_000_000L, plan.getLong("exposure_ns"));
        assertEquals(300, plan.getInt("iso"));
    }

    @Test
    public void flashInTheDarkWithAShakyHandFiresOnOneFrame() throws Exception {
        MainActivity activity = ExCameraLauncher.start("i.safe MOBILE", "IS540", null);
        // The flash button is clicked by its label; with shake 0.05 in the dark, the plan drops to
        // one frame, and that frame's request asks for always-on flash AE.
        ExCameraLauncher.perform(activity, "click:Blits, av");
        StandIn.shake = 0.05;
        List<JSONObject> events = shoot(activity, "dark");
        assertEquals(1, only(events, "capture_plan").getInt("frames"));
        assertEquals(CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH,
                only(events, "capture_started").getJSONObject("requested").getInt("ae_mode"));
        saved();
    }

    @Test
    public void failedSaveIsToldAndNotShownAsSaved() throws Exception {
        MainActivity activity = ExCameraLauncher.start("i.safe MOBILE", "IS540", null);
        // A plain file where the photo folder should be.
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // mkdirs returns false when DCIM already exists, and isDirectory accepts that case; the
        // plain ExCamera file then blocks the photo folder.
        assertTrue(dcim.mkdirs() || dcim.isDirectory());
        assertTrue(new File(dcim, "ExCamera").createNewFile());
        List<JSONObject> events = shoot(activity, "bright");
        assertEquals("save_failed", only(events, "image_saved").getString("decision"));
        assertEquals(0, count(events, "gallery_feedback_started"));
        // The user sees the failure toast, no gallery feedback starts, and the shutter becomes
        // free again.
        assertEquals("Bildet kunne ikke lagres", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getApplicationInterface().canTakeNewPhoto());
    }

    @Test
    public void proPhotoIsOnePlainFrameWithoutGate() throws Exception {
        MainActivity activity = ExCameraLauncher.start("i.safe MOBILE", "IS540", null);
        // Pro is selected directly on the pilot controls and the scene is settled again; even in
        // the dark it takes one frame and logs no capture_gate event.
        activity.getPilotControls().selectMode("pro");
        StandIn.settle(1000);
        List<JSONObject> events = shoot(activity, "dark");
        assertEquals("pro", only(events, "shutter").getString("user_mode"));
        assertEquals(0, count(events, "capture_gate"));
        assertEquals(1, only(events, "capture_plan").getInt("frames"));
        assertEquals("single_frame", only(events, "image_saved").getString("decision"));
        saved();
    }

    @Test
    public void volumeKeyTakesOnePlainFrameOnOtherDevices() throws Exception {
        // These launcher arguments lead to the standard mode, and the volume key is consumed and
        // acts as the shutter.
        MainActivity activity = ExCameraLauncher.start("Google", "Pixel 8", null);
        StandIn.light = "dark";
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        ExCameraLauncher.perform(activity, "wait:2000");
        List<JSONObject> events = ExCameraLauncher.diagnostics(activity);
        assertEquals("standard", only(events, "shutter").getString("user_mode"));
        assertEquals(1, only(events, "capture_plan").getInt("frames"));
        saved();
        // After the wait, the preview reports no photo or timer in progress.
        assertFalse(activity.getPreview().isTakingPhotoOrOnTimer());
    }
}
