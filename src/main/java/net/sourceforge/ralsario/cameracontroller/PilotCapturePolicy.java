/*
 * Decides, from per-frame camera state passed in by the caller, when a still capture may proceed,
 * how many frames to take and what exposure to use. All members are static and hold no state, so
 * each call depends only on its arguments. Readiness and the focus helpers compare Camera2
 * autofocus, auto-exposure and white-balance states plus a frame age against fixed limits. The
 * exposure code shortens the driver's auto exposure to a cap chosen from gyro energy and restores
 * brightness through ISO and post-RAW boost, within a noise budget.
 */
package net.sourceforge.ralsario.cameracontroller;

import android.hardware.camera2.CameraMetadata;

public final class PilotCapturePolicy {
    /**
     * Frame age limit of 300 ms used by the readiness, focus and metering checks; negative ages
     * are rejected alongside it.
     */
    public static final long MAX_FRAME_AGE_NS = 300_000_000L;
    public static final long FOCUS_WAIT_NS = 800_000_000L;
    public static final long GATE_DEADLINE_NS = 1_300_000_000L;
    public static final long RETRY_AFTER_NS = 300_000_000L;
    /**
     * Gyro energy thresholds: at or below STEADY_RAD_SEC counts as steady, at or above
     * MOVING_RAD_SEC as moving, and values in between are neither.
     */
    public static final double STEADY_RAD_SEC = 0.015;
    public static final double MOVING_RAD_SEC = 0.08;

    private PilotCapturePolicy() {}

    /**
     * Passes zero AE history hits, so a searching AE is never accepted through this overload.
     */
    public static String readiness(long ageNs, int afState, int lensState, int aeState, int awbState,
                            int sentinelHits) {
        return readiness(ageNs, afState, lensState, aeState, awbState, sentinelHits, 0);
    }

    /**
     * Returns the reason for the first failed check, or null when all pass; the order sets which
     * reason is reported, so a stale frame is reported before any focus problem.
     */
    public static String readiness(long ageNs, int afState, int lensState, int aeState, int awbState,
                            int sentinelHits, int aeHistoryHits) {
        if (ageNs < 0 || ageNs > MAX_FRAME_AGE_NS) return "stale_preview";
        if (afState != CameraMetadata.CONTROL_AF_STATE_PASSIVE_FOCUSED &&
            afState != CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED) {
            return "focus_not_confirmed";
        }
        // Only a stationary lens passes, here and in the focus helpers below.
        if (lensState != CameraMetadata.LENS_STATE_STATIONARY) return "lens_not_stationary";
        boolean exposureConverged = aeState == CameraMetadata.CONTROL_AE_STATE_CONVERGED ||
            aeState == CameraMetadata.CONTROL_AE_STATE_LOCKED;
        // a still-searching AE is accepted once it has been seen often enough
        if (!exposureConverged &&
            (aeState != CameraMetadata.CONTROL_AE_STATE_SEARCHING || aeHistoryHits < 3)) {
            return "exposure_not_settled";
        }
        if (awbState != CameraMetadata.CONTROL_AWB_STATE_LOCKED &&
            awbState != CameraMetadata.CONTROL_AWB_STATE_CONVERGED) {
            return "white_balance_not_settled";
        }
        // At least one sentinel hit is still required after every 3A state has settled.
        if (sentinelHits < 1) return "await_focused_frame";
        return null;
    }

    /**
     * Invalid inputs and strong shake (energy at least 0.2) give 1 frame. Example: 33 ms at ISO
     * 800, boost 100 is low light because 800 >= 600, so energy 0.05 gives 4 frames and energy 0.1
     * gives 3.
     */
    public static int automaticFrameCount(long exposureNs, int iso, int postRawBoost,
                                   double energy, boolean sensorPresent) {
        if (exposureNs <= 0 || iso <= 0 || postRawBoost <= 0) return 1;
        boolean gyroReady = sensorPresent && !Double.isNaN(energy) && !Double.isInfinite(energy) &&
            energy >= 0;
        if (gyroReady && energy >= 0.2) return 1;
        if (lowLight(exposureNs, iso, postRawBoost)) return gyroReady && energy >= MOVING_RAD_SEC ? 3 : 4;
        // Example: 30 ms at ISO 200, boost 100 is not low light, but 200 >= 160 gives 3 frames.
        if (exposureNs >= 25_000_000L && iso * (postRawBoost / 100.0) >= 160) return 3;
        return 1;
    }

    /**
     * Both the ISO × exposure × boost product and the exposure alone must be within 5% of the
     * reference. Example: 20 ms at ISO 400 against 21 ms at ISO 380 gives products of 8000 and
     * 7980 (in ms × ISO), and an exposure gap of exactly 1 ms, so the result is true.
     */
    public static boolean similarExposure(long referenceExposureNs, int referenceIso, int referencePostRawBoost,
                                   long candidateExposureNs, int candidateIso, int candidatePostRawBoost) {
        if (referenceExposureNs <= 0 || candidateExposureNs <= 0 || referenceIso <= 0 ||
            candidateIso <= 0 || referencePostRawBoost <= 0 || candidatePostRawBoost <= 0) {
            return false;
        }
        double referenceProduct = (double) referenceIso * referenceExposureNs * referencePostRawBoost;
        double candidateProduct = (double) candidateIso * candidateExposureNs * candidatePostRawBoost;
        return Math.abs(candidateProduct - referenceProduct) <= referenceProduct * 0.05 &&
            Math.abs(candidateExposureNs - referenceExposureNs) <= referenceExposureNs * 0.05;
    }

    /**
     * Result of the exposure decision; manual is true only on the path that computed new values,
     * and reason names the branch taken.
     */
    public static final class Exposure {
        public final boolean manual;
        public final long exposureNs;
        public final int sensorIso;
        public final int postRawBoost;
        public final boolean motionBudgetMet;
        public final String reason;

        private Exposure(boolean manual, long exposureNs, int sensorIso, int postRawBoost,
                         boolean motionBudgetMet, String reason) {
            this.manual = manual;
            this.exposureNs = exposureNs;
            this.sensorIso = sensorIso;
            this.postRawBoost = postRawBoost;
            this.motionBudgetMet = motionBudgetMet;
            this.reason = reason;
        }
    }

    public static Exposure automaticExposure(long ae, int iso, int boost) {
        return new Exposure(false, ae, iso, boost, false, "driver_ae_open_camera");
    }

    public static Exposure exposure(long ae, int iso, int boost, long minNs, long maxNs, int minIso,
                             int maxIso, int minBoost, int maxBoost, boolean manualSupported,
                             double energy, boolean sensorPresent) {
        // Any missing value, inverted range or lack of manual support returns the driver values
        // unchanged.
        if (ae <= 0 || iso <= 0 || boost <= 0 || minNs <= 0 || maxNs < minNs || minIso <= 0 ||
            maxIso < minIso || minBoost <= 0 || maxBoost < minBoost || !manualSupported) {
            return new Exposure(false, ae, iso, boost, false, "manual_controls_unavailable");
        }
        boolean gyroReady = sensorPresent && !Double.isNaN(energy) && !Double.isInfinite(energy) &&
            energy >= 0;
        boolean steady = gyroReady && energy <= STEADY_RAD_SEC;
        if (steady && ae <= 83_000_000L) {
            return new Exposure(false, ae, iso, boost, true, "steady_keep_driver_ae");
        }
        // Motion cap: 83 ms when steady, 20 ms when moving, and 30 ms otherwise, including when
        // the gyro is unavailable.
        long motionCap = steady ? 83_000_000L : gyroReady && energy >= MOVING_RAD_SEC ? 20_000_000L : 30_000_000L;
        if (ae <= motionCap) {
            return new Exposure(false, ae, iso, boost, true, "driver_exposure_already_short");
        }

        // total brightness to preserve, in ISO * ns units
        double sensitivity = ((double) iso * ae) * boost / 100.0;
        // The cap is clamped into the device's exposure range.
        long cappedExposure = Math.max(minNs, Math.min(maxNs, motionCap));
        // shortest exposure that keeps the effective gain within the noise budget
        long noiseFloor = (long)Math.ceil(sensitivity / Math.min(gyroReady && energy >= MOVING_RAD_SEC ? 3_200 : 1_600, maxIso * (maxBoost / 100.0)));
        // The chosen exposure is the longer of the cap and the noise floor. The floor divides the
        // brightness by a gain limit of 3200 when moving or 1600 otherwise, each limited to maxIso
        // × maxBoost / 100.
        long chosen = Math.max(cappedExposure, noiseFloor);
        // round up to the next 10 ms step
        if (chosen > motionCap) chosen = (chosen + 9_999_999L) / 10_000_000L * 10_000_000L;
        // Gives up when the result would not be shorter than the driver exposure or is outside the
        // device range.
        if (chosen >= ae || chosen > maxNs) {
            return new Exposure(false, ae, iso, boost, false, "noise_budget_keep_driver_ae");
        }

        int newBoost = Math.max(minBoost, Math.min(maxBoost, boost));
        // Example: ae 100 ms, ISO 400, boost 100, energy 0.1 gives cap 20 ms and brightness 4e10.
        // The floor is 12.5 ms, so 20 ms is chosen and ISO becomes ceil(4e10 × 100 / (2e7 × 100))
        // = 2000 with boost 100.
        int newIso = Math.max(minIso, Math.min(maxIso, (int)Math.ceil(sensitivity * 100.0 /
            ((double)chosen * newBoost))));
        double targetBoost = sensitivity * 100.0 / ((double)newIso * chosen);
        // When ISO was clamped and the needed boost exceeds maxBoost, ISO is recomputed at
        // maxBoost and the boost is derived again from it. The final clamp can leave the result
        // darker than the driver exposure.
        if (targetBoost > maxBoost) {
            newIso = Math.max(minIso, Math.min(maxIso, (int)Math.ceil(sensitivity * 100.0 /
                ((double)chosen * maxBoost))));
            targetBoost = sensitivity * 100.0 / ((double)chosen * newIso);
        }
        newBoost = Math.max(minBoost, Math.min(maxBoost, (int)Math.round(targetBoost)));
        // motionBudgetMet is false only when the noise floor forced an exposure longer than the
        // cap.
        return new Exposure(true, chosen, newIso, newBoost, chosen <= motionCap,
            chosen > motionCap ? "noise_limited_shorter_exposure" :
            gyroReady ? "motion_shorter_exposure" :
            "unknown_motion_shorter_exposure");
    }

    public static boolean canStartFocus(long frameAgeNs, int width, int height) {
        return frameAgeNs >= 0 && frameAgeNs <= MAX_FRAME_AGE_NS && width > 0 && height > 0;
    }

    /**
     * A stale frame always returns false. Otherwise capture proceeds after 800 ms, or earlier once
     * a retry has run and AF reports an unfocused state with the lens at rest.
     */
    public static boolean captureWithoutFocus(long elapsedNanos, long frameAgeNs, int afState,
                                       int lensState, boolean retriedFocus) {
        if (frameAgeNs < 0 || frameAgeNs > MAX_FRAME_AGE_NS) return false;
        return elapsedNanos >= FOCUS_WAIT_NS ||
            (retriedFocus && (afState == CameraMetadata.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED ||
                afState == CameraMetadata.CONTROL_AF_STATE_PASSIVE_UNFOCUSED) &&
                lensState == CameraMetadata.LENS_STATE_STATIONARY);
    }

    public static boolean canLockPassiveFocus(long frameAgeNs, int afState, int lensState, int aeState,
                                       int awbState) {
        return meteringReady(frameAgeNs, aeState, awbState) &&
            (afState == CameraMetadata.CONTROL_AF_STATE_PASSIVE_FOCUSED ||
             afState == CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED) &&
            lensState == CameraMetadata.LENS_STATE_STATIONARY;
    }

    /**
     * Unlike the freshness checks, frameAgeNs must be at least RETRY_AFTER_NS here. meteringReady
     * gets 0 as its age, so only its AE and AWB conditions apply.
     */
    public static boolean retryFocus(long frameAgeNs, int afState, int lensState, int aeState,
                              int awbState) {
        return frameAgeNs >= RETRY_AFTER_NS &&
            (afState == CameraMetadata.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED ||
                afState == CameraMetadata.CONTROL_AF_STATE_PASSIVE_UNFOCUSED) &&
            lensState == CameraMetadata.LENS_STATE_STATIONARY && meteringReady(0, aeState, awbState);
    }

    /**
     * A searching AE is never accepted here, unlike in readiness with enough history hits.
     */
    public static boolean meteringReady(long frameAgeNs, int aeState, int awbState) {
        return frameAgeNs >= 0 && frameAgeNs <= MAX_FRAME_AGE_NS &&
            (aeState == CameraMetadata.CONTROL_AE_STATE_CONVERGED ||
             aeState == CameraMetadata.CONTROL_AE_STATE_LOCKED) &&
            (awbState == CameraMetadata.CONTROL_AWB_STATE_LOCKED ||
             awbState == CameraMetadata.CONTROL_AWB_STATE_CONVERGED);
    }

    public static boolean lowLight(long ae, int iso, int boost) {
        // Low light means at least 20 ms and ISO × boost / 100 of at least 600; for example, ISO
        // 400 with boost 150 reaches exactly 600.
        return ae >= 20_000_000L && iso > 0 && boost > 0 && iso * (boost / 100.0) >= 600.0;
    }
}
