/*
 * Records video from the shutter after a start with the video shortcut. The microphone request is
 * answered through perform, which calls onRequestPermissionsResult, and the tests then check the
 * preview state, the labels and what the MediaRecorder shadow captured.
 */
package net.sourceforge.ralsario;

import static net.sourceforge.ralsario.standin.ExCameraLauncher.perform;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.preference.PreferenceManager;

import net.sourceforge.ralsario.standin.ExCameraLauncher;
import net.sourceforge.ralsario.standin.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Video from the shutter, with and without sound. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = ExCameraLauncher.SCREEN)
public class VideoTest {
    /**
     * Reads the controller's private field named recorder by reflection and wraps it in its
     * Robolectric shadow, so a rename of that field breaks this helper.
     */
    private static ShadowMediaRecorder recorder(MainActivity activity) {
        return shadowOf((MediaRecorder)ReflectionHelpers.getField(activity.getPreview().getCameraController(), "recorder"));
    }

    @Test
    public void shutterStartsTimesAndStopsARecordingWithSound() {
        MainActivity activity = ExCameraLauncher.start("i.safe MOBILE", "IS540", "net.sourceforge.ralsario.SHORTCUT_VIDEO");
        // The first shutter tap leads to the microphone request. After the grant, recording
        // starts, and 2.5 s later the timer reads 00:02.
        perform(activity, "shutter");
        perform(activity, "answer-audio:grant");
        StandIn.settle(2500);
        assertTrue(activity.getPreview().isVideoRecording());
        assertTrue(ExCameraLauncher.find(activity, "● 00:02").isShown());
        assertTrue(ExCameraLauncher.find(activity, "Stopp videoopptak").isEnabled());
        ShadowMediaRecorder recorder = recorder(activity);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        // With sound, the CAMCORDER source is used, and the file is MPEG-4 with H.264 at 30 fps
        // under DCIM/ExCamera.
        assertEquals(MediaRecorder.AudioSource.CAMCORDER, recorder.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, recorder.getOutputFormat());
        assertEquals(MediaRecorder.VideoEncoder.H264, recorder.getVideoEncoder());
        assertEquals(30, recorder.getVideoFrameRate());
        assertTrue(recorder.getOutputPath().contains("/DCIM/ExCamera/VID_"));
        // A second tap stops the recording, and the preview keeps running with the start button
        // enabled again.
        perform(activity, "shutter");
        StandIn.settle(500);
        assertFalse(activity.getPreview().isVideoRecording());
        assertTrue(activity.getPreview().isPreviewStarted());
        assertTrue(ExCameraLauncher.find(activity, "Start videoopptak").isEnabled());
    }

    @Test
    public void deniedMicrophoneRecordsWithoutSound() {
        MainActivity activity = ExCameraLauncher.start("i.safe MOBILE", "IS540", "net.sourceforge.ralsario.SHORTCUT_VIDEO");
        perform(activity, "shutter");
        // A denial shows a toast, turns preference_record_audio off and still records, with audio
        // source 0 in the shadow.
        perform(activity, "answer-audio:deny");
        assertEquals("Video tas opp uten lyd", ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("preference_record_audio", true));
        assertTrue(activity.getPreview().isVideoRecording());
        assertEquals(0, recorder(activity).getAudioSource());
        perform(activity, "shutter");
        // After the stop, the mode label says that video is recorded without sound.
        assertTrue(ExCameraLauncher.find(activity, "Video · uten lyd").isShown());
    }
}
