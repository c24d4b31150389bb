/*
 * Pins the decision rules of guided capture to fixed inputs: PilotCapturePolicy's readiness, frame
 * count, exposure and focus answers, PilotMotionWindow's motion estimate, and PilotBurstMath's
 * frame choice, pixel blending and alignment. Each test builds its inputs inline and calls the
 * helpers or a fresh object directly. Boundary pairs such as 299_999_999 and 300_000_000 fix where
 * a rule flips, so moving a threshold in the policy shows up here.
 */
package net.sourceforge.ralsario;

import static android.hardware.camera2.CameraMetadata.CONTROL_AE_STATE_CONVERGED;
import static android.hardware.camera2.CameraMetadata.CONTROL_AE_STATE_SEARCHING;
import static android.hardware.camera2.CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED;
import static android.hardware.camera2.CameraMetadata.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED;
import static android.hardware.camera2.CameraMetadata.CONTROL_AF_STATE_PASSIVE_SCAN;
import static android.hardware.camera2.CameraMetadata.CONTROL_AWB_STATE_CONVERGED;
import static android.hardware.camera2.CameraMetadata.CONTROL_AWB_STATE_SEARCHING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import net.sourceforge.ralsario.cameracontroller.PilotCapturePolicy;

import org.junit.Test;

/** The rules that guided capture rests on: readiness, frame counts, exposure, focus, motion and burst maths. */
public class CaptureRulesTest {
    /**
     * FOCUSED is the AF state that clears the focus checks below, while PASSIVE_SCAN and
     * NOT_FOCUSED_LOCKED act as the unconfirmed states.
     */
    private static final int FOCUSED = CONTROL_AF_STATE_FOCUSED_LOCKED;

    @Test
    public void readinessReportsTheFirstFailedCheck() {
        // A first argument of -1 is stale even with every other input zero, so a negative value
        // never passes; the last assertion shows the upper bound is inclusive: 300_000_000 is
        // ready and 300_000_001 is stale.
        assertEquals("stale_preview", PilotCapturePolicy.readiness(-1, 0, 1, 0, 0, 0));
        assertEquals("stale_preview", PilotCapturePolicy.readiness(300_000_001L, FOCUSED, 0, CONTROL_AE_STATE_CONVERGED, CONTROL_AWB_STATE_CONVERGED, 1));
        assertEquals("focus_not_confirmed", PilotCapturePolicy.readiness(0, CONTROL_AF_STATE_PASSIVE_SCAN, 1, 0, 0, 0));
        // FOCUSED clears the focus check, but a third argument of 1 then fails on the lens; the
        // remaining cases keep it at 0.
        assertEquals("lens_not_stationary", PilotCapturePolicy.readiness(0, FOCUSED, 1, 0, 0, 0));
        // In the seven-argument form, a last argument of 2 reports the searching AE state, while 3
        // in the next case lets the same searching AE state through and reports the searching
        // white balance instead.
        assertEquals("exposure_not_settled", PilotCapturePolicy.readiness(0, FOCUSED, 0, CONTROL_AE_STATE_SEARCHING, 0, 0, 2));
        assertEquals("white_balance_not_settled", PilotCapturePolicy.readiness(0, FOCUSED, 0, CONTROL_AE_STATE_SEARCHING, CONTROL_AWB_STATE_SEARCHING, 0, 3));
        // All three states are settled, but a last argument of 0 still waits; changing it to 1
        // gives null, which means ready.
        assertEquals("await_focused_frame", PilotCapturePolicy.readiness(0, FOCUSED, 0, CONTROL_AE_STATE_CONVERGED, CONTROL_AWB_STATE_CONVERGED, 0));
        assertNull(PilotCapturePolicy.readiness(300_000_000L, FOCUSED, 0, CONTROL_AE_STATE_CONVERGED, CONTROL_AWB_STATE_CONVERGED, 1));
    }

    @Test
    public void frameCountFollowsLightAndMotion() {
        // A zero first argument gives one frame however small the shake; at 33_000_000 and 800 the
        // count goes from 4 at shake 0.05 to 3 at 0.1 and 1 at 0.2, so more shake means fewer
        // frames.
        assertEquals(1, PilotCapturePolicy.automaticFrameCount(0, 800, 100, 0.05, true));
        assertEquals(1, PilotCapturePolicy.automaticFrameCount(33_000_000L, 800, 100, 0.2, true));
        assertEquals(4, PilotCapturePolicy.automaticFrameCount(33_000_000L, 800, 100, 0.05, true));
        assertEquals(3, PilotCapturePolicy.automaticFrameCount(33_000_000L, 800, 100, 0.1, true));
        // Without a gyroscope the shake is unknown, so low light keeps four frames.
        assertEquals(4, PilotCapturePolicy.automaticFrameCount(33_000_000L, 800, 100, 0.5, false));
        // With no shake, 30_000_000 at 200 still plans 3 frames, while 10_000_000 at 100 plans 1.
        assertEquals(3, PilotCapturePolicy.automaticFrameCount(30_000_000L, 200, 100, 0.0, true));
        assertEquals(1, PilotCapturePolicy.automaticFrameCount(10_000_000L, 100, 100, 0.0, true));
        // lowLight is true at exactly 20_000_000 and false one below, even with 800 as the second
        // argument, so the first argument alone can rule it out.
        assertTrue(PilotCapturePolicy.lowLight(20_000_000L, 400, 150));
        assertFalse(PilotCapturePolicy.lowLight(19_999_999L, 800, 100));
    }

    @Test
    public void exposureBranches() {
        // These cases change the shared baseline (100_000_000 at 400, shake 0.1, gyroscope
        // present) in one or two places: the manual flag is off, the shake is a steady 0.01 at
        // 60_000_000, or the first argument is already 20_000_000.
        assertEquals("manual_controls_unavailable", PilotCapturePolicy.exposure(100_000_000L, 400, 100, 1, 200_000_000L, 50, 3200, 100, 400, false, 0.1, true).reason);
        assertEquals("steady_keep_driver_ae", PilotCapturePolicy.exposure(60_000_000L, 400, 100, 1, 200_000_000L, 50, 3200, 100, 400, true, 0.01, true).reason);
        assertEquals("driver_exposure_already_short", PilotCapturePolicy.exposure(20_000_000L, 400, 100, 1, 200_000_000L, 50, 3200, 100, 400, true, 0.1, true).reason);
        // With motion, exposure drops to 20_000_000 and gain rises to keep the product: 100 × 400
        // = 20 × 2000.
        PilotCapturePolicy.Exposure moving = PilotCapturePolicy.exposure(100_000_000L, 400, 100, 1, 200_000_000L, 50, 3200, 100, 400, true, 0.1, true);
        assertTrue(moving.manual);
        assertEquals("motion_shorter_exposure", moving.reason);
        assertEquals(20_000_000L, moving.exposureNs);
        assertEquals(2000, moving.sensorIso);
        assertEquals(100, moving.postRawBoost);
        // Without a gyroscope and with NaN shake, the cut stops at 30_000_000 instead of
        // 20_000_000.
        PilotCapturePolicy.Exposure unknown = PilotCapturePolicy.exposure(100_000_000L, 400, 100, 1, 200_000_000L, 50, 3200, 100, 400, true, Double.NaN, false);
        assertEquals("unknown_motion_shorter_exposure", unknown.reason);
        assertEquals(30_000_000L, unknown.exposureNs);
        // 100 ms at ISO 800 would need gain 2667 at the 30 ms cap; the budget of 1600 keeps 50 ms.
        PilotCapturePolicy.Exposure noisy = PilotCapturePolicy.exposure(100_000_000L, 800, 100, 1, 200_000_000L, 50, 3200, 100, 400, true, 0.05, true);
        assertEquals("noise_limited_shorter_exposure", noisy.reason);
        // motionBudgetMet is false because the 50_000_000 that is kept is longer than the
        // 30_000_000 that the motion called for.
        assertFalse(noisy.motionBudgetMet);
        assertEquals(50_000_000L, noisy.exposureNs);
        // When the second argument already equals the 3200 passed seventh, the noise limit leaves
        // the driver's exposure unchanged.
        assertEquals("noise_budget_keep_driver_ae", PilotCapturePolicy.exposure(100_000_000L, 3200, 400, 1, 200_000_000L, 50, 3200, 100, 400, true, 0.05, true).reason);
        // Both pairs multiply to about 8000 (20 × 400 with 21 × 380, and 20 × 400 with 10 × 800),
        // yet only the first is similar, so the check does not rest on the product alone.
        assertTrue(PilotCapturePolicy.similarExposure(20_000_000L, 400, 100, 21_000_000L, 380, 100));
        assertFalse(PilotCapturePolicy.similarExposure(20_000_000L, 400, 100, 10_000_000L, 800, 100));
    }

    @Test
    public void focusHelpers() {
        // canStartFocus refuses with the inputs 0, 0 and 480.
        assertFalse(PilotCapturePolicy.canStartFocus(0, 0, 480));
        assertTrue(PilotCapturePolicy.canLockPassiveFocus(0, FOCUSED, 0, CONTROL_AE_STATE_CONVERGED, CONTROL_AWB_STATE_CONVERGED));
        assertFalse(PilotCapturePolicy.canLockPassiveFocus(0, FOCUSED, 0, CONTROL_AE_STATE_SEARCHING, CONTROL_AWB_STATE_CONVERGED));
        // retryFocus flips at exactly 300_000_000, inclusive, after NOT_FOCUSED_LOCKED with AE and
        // AWB converged.
        assertFalse(PilotCapturePolicy.retryFocus(299_999_999L, CONTROL_AF_STATE_NOT_FOCUSED_LOCKED, 0, CONTROL_AE_STATE_CONVERGED, CONTROL_AWB_STATE_CONVERGED));
        assertTrue(PilotCapturePolicy.retryFocus(300_000_000L, CONTROL_AF_STATE_NOT_FOCUSED_LOCKED, 0, CONTROL_AE_STATE_CONVERGED, CONTROL_AWB_STATE_CONVERGED));
        // 900_000_000 with 400_000_000 as the second argument is refused, and 800_000_000 with 0
        // during a passive scan is allowed; after NOT_FOCUSED_LOCKED, only the final flag decides.
        assertFalse(PilotCapturePolicy.captureWithoutFocus(900_000_000L, 400_000_000L, 0, 0, false));
        assertTrue(PilotCapturePolicy.captureWithoutFocus(800_000_000L, 0, CONTROL_AF_STATE_PASSIVE_SCAN, 1, false));
        assertTrue(PilotCapturePolicy.captureWithoutFocus(0, 0, CONTROL_AF_STATE_NOT_FOCUSED_LOCKED, 0, true));
        assertFalse(PilotCapturePolicy.captureWithoutFocus(0, 0, CONTROL_AF_STATE_NOT_FOCUSED_LOCKED, 0, false));
    }

    @Test
    public void motionWindowNeedsRecentSpreadSamples() {
        PilotMotionWindow window = new PilotMotionWindow();
        long now = 1_000_000_000L;
        // Four samples, 300, 200, 100 and 50 ms old, each with components 0.3, 0.4 and 0, give a
        // magnitude of exactly 0.5 (a 3-4-5 triangle).
        for(long age : new long[] { 300, 200, 100, 50 })
            window.add(now - age * 1_000_000L, 0.3, 0.4, 0);
        PilotMotionWindow.Estimate fresh = window.estimate(now);
        assertTrue(fresh.fresh);
        assertEquals(0.5, fresh.radiansPerSecond, 1e-9);
        // An older sample arriving late is dropped.
        window.add(now - 10_000_000L, 0, 0, 0);
        // This sample is older than the one just added, so it must be dropped; if it were kept, 10
        // on each axis would give about 17.3 rather than the 0.0 asserted next.
        window.add(now - 20_000_000L, 10, 10, 10);
        assertEquals(0.0, window.estimate(now + 400_000_000L).radiansPerSecond, 0);
        // At now + 260 ms the newest sample is 270 ms old, and the estimate is no longer fresh.
        assertFalse(window.estimate(now + 260_000_000L).fresh);
    }

    @Test
    public void burstMathSelectsBlendsAndAligns() {
        // The pick is neither always the largest nor always the smallest score: 0.5 wins in the
        // first array and 0.3 in the second, while -1 and NaN never beat the valid 0.2.
        assertEquals(2, PilotBurstMath.select(new double[] { 0.3, 0.32, 0.5 }));
        assertEquals(1, PilotBurstMath.select(new double[] { 0.34, 0.3, 0.33 }));
        assertEquals(0, PilotBurstMath.select(new double[] { 0.2, -1, Double.NaN }));
        assertEquals(1, PilotBurstMath.select(new double[] { 0.05, 0.02, 0.09 }));
        // Weight 18 moves each channel from 0x64 (100) to 0x67 (103) toward 0x70 (112); weight 0
        // returns the first pixel as is, and a first pixel with alpha 0x80 comes back unchanged at
        // weight 19.
        assertEquals(0xFF676767, PilotBurstMath.blendPixel(0xFF646464, 0xFF707070, 18));
        assertEquals(0x80646464, PilotBurstMath.blendPixel(0x80646464, 0xFF707070, 19));
        assertEquals(0xFF646464, PilotBurstMath.blendPixel(0xFF646464, 0xFF808080, 0));
        assertEquals(255, PilotBurstMath.luma(0xFFFFFFFF));

        int width = 96, height = 80;
        // Four spare rows let moved be cut two rows further down the same pattern, so its content
        // sits two rows higher than in reference, and align must answer dy -2, dx 0.
        int[] base = new int[width * (height + 4)];
        // Bands stepping every 9 columns and every 7 rows, plus stripes every 5 columns, give
        // texture in both directions, so a vertical shift can be measured.
        for(int y = 0; y < height + 4; y++)
            for(int x = 0; x < width; x++)
                base[y * width + x] = 60 + ((x / 9 + y / 7) % 3) * 40 + ((x / 5) % 2) * 20;
        int[] reference = new int[width * height];
        int[] moved = new int[width * height];
        System.arraycopy(base, 0, reference, 0, reference.length);
        System.arraycopy(base, 2 * width, moved, 0, moved.length);
        PilotBurstMath.Alignment alignment = PilotBurstMath.align(new PilotBurstMath.Gray(width, height, reference), new PilotBurstMath.Gray(width, height, moved), 4);
        assertTrue(alignment.accepted);
        assertEquals(-2, alignment.dy);
        assertEquals(0, alignment.dx);
        // A flat image of 120 has nothing to match, so alignment is rejected even though the two
        // frames are identical.
        int[] flat = new int[width * height];
        java.util.Arrays.fill(flat, 120);
        assertFalse(PilotBurstMath.align(new PilotBurstMath.Gray(width, height, flat), new PilotBurstMath.Gray(width, height, flat.clone()), 4).accepted);
    }
}
