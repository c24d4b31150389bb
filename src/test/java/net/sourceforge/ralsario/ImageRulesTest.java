/*
 * Runs the saver's image helpers on small synthetic bitmaps under Robolectric: HDRProcessor's
 * running average, PilotBurstProcessor's merge decisions, and PilotCaptureLog's hand-over of a
 * pending shot id. Each result is checked by an exact pixel value or decision string.
 */
package net.sourceforge.ralsario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import net.sourceforge.ralsario.standin.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

/** The saver's image work: the running average, the burst decisions and the shot hand-over. */
@RunWith(RobolectricTestRunner.class)
public class ImageRulesTest {
    /**
     * Multiplying by 0x010101 copies the grey value into red, green and blue; pixel (0, 0) gets
     * its own value so that one spot can differ between frames.
     */
    private static Bitmap grey(int value, int odd) {
        int[] pixels = new int[16 * 16];
        Arrays.fill(pixels, 0xff000000 | value * 0x010101);
        pixels[0] = 0xff000000 | odd * 0x010101;
        return Bitmap.createBitmap(pixels, 16, 16, Bitmap.Config.ARGB_8888);
    }

    private static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, output);
        return output.toByteArray();
    }

    @Test
    public void averageWeighsEachFrameByItsPositionAndLeavesMovedPixels() throws HDRProcessorException {
        HDRProcessor processor = new HDRProcessor();
        assertEquals(2, processor.getAvgSampleSize(4, 8000));
        HDRProcessor.AvgData avg = processor.processAvg(grey(100, 100), grey(110, 110), 1f, 3, 16, 1f);
        processor.updateAvg(avg, 16, 16, grey(120, 255), 2, 3, 16, 1f);
        Bitmap result = processor.avgBrighten(avg, 16, 16, 3, 16);
        // (100 + 110) / 2 = 105, then 105 + (120 - 105) / 3 = 110, brightened by the cap of 2.
        assertEquals(220, result.getPixel(5, 5) & 0xff);
        // At (0, 0) the third frame holds 255, yet the result is 210, the doubled 105 from the
        // first two frames, so that outlier was left out of the average.
        assertEquals(210, result.getPixel(0, 0) & 0xff);
    }

    @Test
    public void burstProcessorDecisions() {
        byte[] first = jpeg(StandIn.render(640, 480, 1, 1.0));
        byte[] second = jpeg(StandIn.render(640, 480, 2, 1.0));
        PilotBurstProcessor processor = new PilotBurstProcessor();
        assertEquals("single_frame", processor.process(List.of(first), 5000, true).decision);
        // The false third argument alone blocks the merge of the same two frames that are accepted
        // next.
        assertEquals("shot_metadata_unconfirmed", processor.process(List.of(first, second), 5000, false).decision);
        PilotBurstProcessor.Result merged = processor.process(List.of(first, second), 5000, true);
        assertEquals("merged_two_frames", merged.decision);
        assertEquals(640, merged.mergedBitmap.getWidth());
        // Upscaling a uniform grey bitmap of 120 gives a frame with no texture, so two of them
        // yield no winner and no merged bitmap.
        byte[] flat = jpeg(Bitmap.createScaledBitmap(grey(120, 120), 640, 480, false));
        PilotBurstProcessor.Result plain = processor.process(List.of(flat, flat), 5000, true);
        assertEquals("low_texture_no_confident_winner", plain.decision);
        assertNull(plain.mergedBitmap);
    }

    @Test
    public void pendingShotGoesToOneCaptureOnly() {
        String shot = PilotCaptureLog.beginShot(null, "auto");
        assertEquals(shot, PilotCaptureLog.currentShotId());
        // The first consume returns the shot begun above; a second consume with nothing pending
        // creates a new id and makes it current, so one shot never links to two captures.
        assertEquals(shot, PilotCaptureLog.consumePendingShot(null));
        String unlinked = PilotCaptureLog.consumePendingShot(null);
        assertNotEquals(shot, unlinked);
        assertEquals(unlinked, PilotCaptureLog.currentShotId());
    }
}
