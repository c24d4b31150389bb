/*
 * One camera2 device: its preview session with the stored settings, still captures and video
 * recording. Every callback runs on the main thread. A guided capture first settles focus
 * (canStartFocus, canLockPassiveFocus, retryFocus, captureWithoutFocus), then waits on every
 * preview result until PilotCapturePolicy.readiness gives no reason or GATE_DEADLINE_NS has passed
 * since the shutter, then takes its frames as one burst. A plain capture takes one frame at once.
 */
package net.sourceforge.ralsario.cameracontroller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.Range;
import android.view.Surface;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sourceforge.ralsario.PilotCaptureLog;
import net.sourceforge.ralsario.PilotMotionWindow;

/**
 * Every camera, session and reader callback is delivered on the main-looper handler, so all fields
 * here are read and written on that one thread and nothing is synchronised. open() needs a picture
 * size from setSettings() first, because onOpened sizes the JPEG reader from pictureSize.
 */
public class CameraController {
    private static final String TAG = "CameraController";

    public enum Facing { FACING_BACK, FACING_FRONT, FACING_EXTERNAL }

    public static class Size {
        public final int width;
        public final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /** What the preview hears from the camera; called on the main thread. */
    public interface Listener {
        void onPreviewStarted();
        void onCameraError();
        /** Busy, warm-up or video state changed. */
        void onStateChanged();
        void onPhotoCaptureStarted();
        void onPictureTaken(List<byte[]> jpegs, boolean fixedGeometryAndExposure);
    }

    /**
     * Counts the controllers made in this process, so each gets a distinct log tag: camera id "0"
     * on the third controller gives "0#3".
     */
    private static int instances;

    private final Context context;
    private final Listener listener;
    private final CameraManager manager;
    private final String cameraIdString;
    private final CameraCharacteristics characteristics;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String instance;
    private CameraDevice device;
    private CameraCaptureSession session;
    private CaptureRequest.Builder previewBuilder;
    private Surface previewSurface;
    private ImageReader imageReader;
    private MediaRecorder recorder;
    /**
     * Set by close() and never cleared; open and session callbacks that arrive later see it and
     * close what they were handed instead of keeping it.
     */
    private boolean closed;

    private String sceneMode = "auto";
    private String focusMode;
    private String flashValue = "flash_off";
    private Size pictureSize;
    private Size previewSize;
    private int exposureCompensation;
    private boolean aeLock;
    private boolean awbLock;
    private int jpegQuality = 95;
    private int jpegOrientation;
    private boolean guided;
    private boolean automaticFrames;
    private int videoFps = 30;
    private boolean videoStabilisation;

    /**
     * True only from the end of onConfigured's setup until the next createSession() or close();
     * takePicture() refuses while it is false.
     */
    private boolean previewStarted;
    private long previewStartNs;
    private boolean meteringSeen;
    /**
     * Newest repeating-preview result, null until the first one arrives; value() substitutes
     * fallbacks while it is null.
     */
    private CaptureResult lastResult;
    /**
     * Run length of consecutive preview results whose AE state is SEARCHING; any other state
     * resets it to 0.
     */
    private int aeSearchingHits;
    private PilotMotionWindow.Estimate motion;
    /**
     * Non-null from the shutter press until its last JPEG and result are in, or until a failure
     * clears it; isCapturing() and takePicture() rely on this.
     */
    private Shot shot;

    /** One shutter press, from its focus step to the last JPEG. */
    private static final class Shot {
        final String id;
        final long startNs = SystemClock.elapsedRealtimeNanos();
        /**
         * False during the focus step, true once advanceShot() has moved on to the readiness gate.
         */
        boolean gate;
        long gateStartNs;
        /**
         * Negative until the first autofocus trigger is sent.
         */
        long focusTriggerNs = -1;
        boolean retriedFocus;
        int sentinelHits;
        /**
         * Burst size; it stays 0 until captureFrames() runs, and while it is 0 the preview
         * callback keeps calling advanceShot() and finishShot() does nothing.
         */
        int frames;
        /**
         * Counts onCaptureStarted callbacks, so only the first frame of a burst fires
         * onPhotoCaptureStarted.
         */
        int started;
        final List<byte[]> jpegs = new ArrayList<>();
        final List<CaptureResult> results = new ArrayList<>();

        Shot(String id) {
            this.id = id;
        }
    }

    /**
     * cameraId is a position in getCameraIdList(), not a camera2 id string; an index outside the
     * list throws ArrayIndexOutOfBoundsException.
     */
    public CameraController(Context context, int cameraId, Listener listener) throws CameraAccessException {
        this.context = context;
        this.listener = listener;
        manager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
        cameraIdString = manager.getCameraIdList()[cameraId];
        characteristics = manager.getCameraCharacteristics(cameraIdString);
        instance = cameraIdString + "#" + (++instances);
    }

    public CameraCharacteristics getCharacteristics() {
        return characteristics;
    }

    public Facing getFacing() {
        return facing(characteristics);
    }

    /** Back and front by LENS_FACING; anything else counts as external. */
    static Facing facing(CameraCharacteristics info) {
        Integer facing = info.get(CameraCharacteristics.LENS_FACING);
        // A missing LENS_FACING value also counts as external.
        return facing == null ? Facing.FACING_EXTERNAL : facing == CameraCharacteristics.LENS_FACING_BACK ? Facing.FACING_BACK :
                facing == CameraCharacteristics.LENS_FACING_FRONT ? Facing.FACING_FRONT : Facing.FACING_EXTERNAL;
    }

    public Size getPictureSize() {
        return pictureSize;
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    /** Settings read when the session starts; scene "hdr" or "auto", flash_off/on/torch. */
    public void setSettings(String sceneMode, String focusMode, String flashValue, Size pictureSize,
                            int exposureCompensation, int jpegQuality, int jpegOrientation) {
        this.sceneMode = sceneMode;
        this.focusMode = focusMode;
        this.flashValue = flashValue;
        this.pictureSize = pictureSize;
        this.exposureCompensation = exposureCompensation;
        this.jpegQuality = jpegQuality;
        this.jpegOrientation = jpegOrientation;
    }

    public void setVideoSettings(int fps, boolean stabilisation) {
        videoFps = fps;
        videoStabilisation = stabilisation;
    }

    /** guided: focus and readiness gate before the frames; automaticFrames: frame count by light and motion. */
    public void setPilotCapture(boolean guided, boolean automaticFrames) {
        this.guided = guided;
        this.automaticFrames = automaticFrames;
    }

    /**
     * Read only when a guided or plain shot sizes its burst; null gives NaN motion energy and no
     * sensor.
     */
    public void setMotionEstimate(PilotMotionWindow.Estimate estimate) {
        motion = estimate;
    }

    public String getFlashValue() {
        return flashValue;
    }

    /**
     * This setter and the three below push the change into the running repeating request at once;
     * before a session exists updatePreview() returns early and onConfigured applies the stored
     * value later.
     */
    public void setFlashValue(String value) {
        flashValue = value;
        updatePreview();
    }

    public void setExposureCompensation(int value) {
        exposureCompensation = value;
        updatePreview();
    }

    public void setAutoExposureLock(boolean enabled) {
        aeLock = enabled;
        updatePreview();
    }

    public boolean getAutoExposureLock() {
        return aeLock;
    }

    public void setAutoWhiteBalanceLock(boolean enabled) {
        awbLock = enabled;
        updatePreview();
    }

    public boolean getAutoWhiteBalanceLock() {
        return awbLock;
    }

    @SuppressLint("MissingPermission")
    public void open(SurfaceTexture texture, Size previewSize) throws CameraAccessException {
        this.previewSize = previewSize;
        manager.openCamera(cameraIdString, new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice camera) {
                // close() may run while the open is pending; the late device is closed here so
                // that nothing holds it.
                if( closed ) {
                    camera.close();
                    return;
                }
                device = camera;
                texture.setDefaultBufferSize(previewSize.width, previewSize.height);
                previewSurface = new Surface(texture);
                // Holds up to 8 JPEG images; onImageAvailable() copies and closes each one at once
                // so its buffer goes back to the reader.
                imageReader = ImageReader.newInstance(pictureSize.width, pictureSize.height, ImageFormat.JPEG, 8);
                imageReader.setOnImageAvailableListener(reader -> onImageAvailable(), handler);
                // A null recorder surface makes this a still session that pairs the preview with
                // the JPEG reader.
                createSession(null);
            }

            @Override
            public void onDisconnected(CameraDevice camera) {
                camera.close();
                fail();
            }

            @Override
            public void onError(CameraDevice camera, int error) {
                camera.close();
                fail();
            }
        }, handler);
    }

    /**
     * Clearing device turns later createSession() calls into no-ops; the listener hears nothing
     * when close() itself caused the failure.
     */
    private void fail() {
        device = null;
        if( !closed )
            listener.onCameraError();
    }

    public void close() {
        // Set first, so open and session callbacks still in flight release their objects instead
        // of storing them.
        closed = true;
        // Clearing shot before teardown makes any still callback or image that arrives later
        // return early.
        shot = null;
        if( recorder != null ) {
            recorder.release();
            recorder = null;
        }
        if( session != null )
            session.close();
        if( device != null )
            device.close();
        if( imageReader != null )
            imageReader.close();
        if( previewSurface != null )
            previewSurface.release();
        session = null;
        device = null;
        previewStarted = false;
    }

    public boolean isPreviewStarted() {
        return previewStarted;
    }

    public boolean isCapturing() {
        return shot != null;
    }

    public boolean isRecording() {
        return recorder != null;
    }

    /** True after the preview started until its metering first settled, for at most GATE_DEADLINE_NS. */
    public boolean isWarmingUp() {
        // If metering never settles, this turns false once GATE_DEADLINE_NS has passed since the
        // preview started; the delayed onStateChanged() posted in createSession() lets the
        // listener check again at that moment.
        return previewStarted && !meteringSeen &&
                SystemClock.elapsedRealtimeNanos() - previewStartNs < PilotCapturePolicy.GATE_DEADLINE_NS;
    }

    /** Starts a session for the preview, and the recorder's surface when one is given. */
    private void createSession(Surface recorderSurface) {
        // After fail() or close() cleared device there is nothing to configure.
        if( device == null )
            return;
        // Cleared during reconfiguration, so takePicture() refuses until onConfigured has
        // finished.
        previewStarted = false;
        // The second output is either the recorder's surface or the JPEG reader's, never both, so
        // a recording session has no still output.
        List<Surface> surfaces = new ArrayList<>(Arrays.asList(previewSurface,
                recorderSurface != null ? recorderSurface : imageReader.getSurface()));
        try {
            device.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession configured) {
                    if( closed ) {
                        configured.close();
                        return;
                    }
                    session = configured;
                    try {
                        // TEMPLATE_RECORD when recording, so the same builder feeds both the
                        // preview and the encoder.
                        previewBuilder = device.createCaptureRequest(recorderSurface != null ?
                                CameraDevice.TEMPLATE_RECORD : CameraDevice.TEMPLATE_PREVIEW);
                        previewBuilder.addTarget(previewSurface);
                        if( recorderSurface != null )
                            previewBuilder.addTarget(recorderSurface);
                        // Applies the stored settings and starts the repeating request with
                        // previewCallback; the recorder is started only after the request that
                        // feeds its surface is running.
                        updatePreview();
                        if( recorderSurface != null )
                            recorder.start();
                    }
                    catch(CameraAccessException | RuntimeException e) {
                        // A RuntimeException from recorder.start() also ends up here and is
                        // reported as a camera error.
                        Log.e(TAG, "preview failed", e);
                        fail();
                        return;
                    }
                    previewStarted = true;
                    previewStartNs = SystemClock.elapsedRealtimeNanos();
                    meteringSeen = false;
                    // The pilot refreshes once warm-up has ended, even if metering never settles.
                    handler.postDelayed(listener::onStateChanged, PilotCapturePolicy.GATE_DEADLINE_NS / 1_000_000L + 1);
                    listener.onPreviewStarted();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession failed) {
                    fail();
                }
            }, handler);
        }
        catch(CameraAccessException | RuntimeException e) {
            Log.e(TAG, "session failed", e);
            fail();
        }
    }

    /** Whether the camera lists the value under the key. */
    public boolean supports(CameraCharacteristics.Key<int[]> key, int value) {
        // A key the camera does not report counts as unsupported.
        int[] values = characteristics.get(key);
        if( values != null )
            for(int candidate : values)
                if( candidate == value )
                    return true;
        return false;
    }

    private int afMode() {
        // Any other or null focus mode, including manual ones, maps to AF off; only the AUTO
        // result makes advanceShot() send a focus trigger.
        if( "focus_mode_continuous_picture".equals(focusMode) )
            return CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
        if( "focus_mode_continuous_video".equals(focusMode) )
            return CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
        if( "focus_mode_auto".equals(focusMode) )
            return CameraMetadata.CONTROL_AF_MODE_AUTO;
        return CameraMetadata.CONTROL_AF_MODE_OFF;
    }

    /** Scene, focus, flash, exposure and locks, the same for preview and still requests. */
    private void applySettings(CaptureRequest.Builder builder, boolean still) {
        // HDR is used only when the camera lists the HDR scene: "hdr" on a camera without it gives
        // CONTROL_MODE_AUTO with scene disabled.
        boolean hdr = "hdr".equals(sceneMode) && supports(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES, CameraMetadata.CONTROL_SCENE_MODE_HDR);
        builder.set(CaptureRequest.CONTROL_MODE, hdr ? CameraMetadata.CONTROL_MODE_USE_SCENE_MODE : CameraMetadata.CONTROL_MODE_AUTO);
        builder.set(CaptureRequest.CONTROL_SCENE_MODE, hdr ? CameraMetadata.CONTROL_SCENE_MODE_HDR : CameraMetadata.CONTROL_SCENE_MODE_DISABLED);
        builder.set(CaptureRequest.CONTROL_AF_MODE, afMode());
        builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposureCompensation);
        builder.set(CaptureRequest.CONTROL_AE_LOCK, aeLock);
        builder.set(CaptureRequest.CONTROL_AWB_LOCK, awbLock);
        // flash_on fires only on still requests; the preview keeps plain AE so it never flashes,
        // while torch applies to both.
        boolean flashOn = "flash_on".equals(flashValue) && still;
        builder.set(CaptureRequest.CONTROL_AE_MODE, flashOn ? CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH : CameraMetadata.CONTROL_AE_MODE_ON);
        builder.set(CaptureRequest.FLASH_MODE, "flash_torch".equals(flashValue) ? CameraMetadata.FLASH_MODE_TORCH : CameraMetadata.FLASH_MODE_OFF);
        // The fixed frame rate and stabilisation apply only while recording: videoFps 30 gives the
        // range [30, 30].
        if( recorder != null ) {
            builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<>(videoFps, videoFps));
            builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, videoStabilisation ?
                    CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON : CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
        }
    }

    private void updatePreview() {
        // Before the first session, or between sessions, the new values wait until the next
        // onConfigured.
        if( session == null || previewBuilder == null )
            return;
        applySettings(previewBuilder, false);
        try {
            session.setRepeatingRequest(previewBuilder.build(), previewCallback, handler);
        }
        catch(CameraAccessException | RuntimeException e) {
            // Failures are only logged; the old repeating request, if any, keeps running.
            Log.e(TAG, "repeating request failed", e);
        }
    }

    /**
     * Receives every repeating preview frame and the one-off focus trigger capture, so the
     * readiness state tracks the newest frame whichever request produced it.
     */
    private final CameraCaptureSession.CaptureCallback previewCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession s, CaptureRequest request, TotalCaptureResult result) {
            lastResult = result;
            int ae = value(result, CaptureResult.CONTROL_AE_STATE, CameraMetadata.CONTROL_AE_STATE_INACTIVE);
            // For AE states SEARCHING, SEARCHING, CONVERGED the count goes 1, 2, 0.
            aeSearchingHits = ae == CameraMetadata.CONTROL_AE_STATE_SEARCHING ? aeSearchingHits + 1 : 0;
            if( !meteringSeen && PilotCapturePolicy.meteringReady(0, ae,
                    value(result, CaptureResult.CONTROL_AWB_STATE, CameraMetadata.CONTROL_AWB_STATE_INACTIVE)) ) {
                // Set once per session, so the listener is told only on the first settled result.
                meteringSeen = true;
                listener.onStateChanged();
            }
            // A plain shot sets frames to 1 before any preview result arrives, so only a guided
            // shot still in its focus or gate step is advanced here.
            if( shot != null && shot.frames == 0 )
                advanceShot();
        }
    };

    private static <T> T value(CaptureResult result, CaptureResult.Key<T> key, T fallback) {
        // Gives the fallback both when no result exists yet and when the device omits the key.
        T value = result == null ? null : result.get(key);
        return value != null ? value : fallback;
    }

    private long frameAge(long now) {
        // With no timestamp yet, the fallback makes the age about 2^62 ns, which reads as very
        // stale; halving Long.MIN_VALUE keeps the subtraction from overflowing.
        return now - value(lastResult, CaptureResult.SENSOR_TIMESTAMP, Long.MIN_VALUE / 2);
    }

    /** Starts a shot; false when the camera cannot take one now. */
    public boolean takePicture() {
        // Refuses during another shot, before the session is configured and while recording.
        if( shot != null || session == null || !previewStarted || recorder != null )
            return false;
        shot = new Shot(PilotCaptureLog.consumePendingShot(context));
        listener.onStateChanged();
        // A plain shot takes one frame straight away with auto exposure from the latest preview
        // values, using zeros when no result has arrived yet.
        if( !guided )
            captureFrames(1, PilotCapturePolicy.automaticExposure(
                    value(lastResult, CaptureResult.SENSOR_EXPOSURE_TIME, 0L),
                    value(lastResult, CaptureResult.SENSOR_SENSITIVITY, 0),
                    value(lastResult, CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST, 100)));
        else
            advanceShot();
        // False when captureFrames() failed at once and cleared the shot.
        return shot != null;
    }

    /** Moves a guided shot on by the newest preview result: focus, then the readiness gate, then the burst. */
    private void advanceShot() {
        // Called first from takePicture() and then on each preview result, so every step either
        // returns to wait for the next frame or moves on.
        long now = SystemClock.elapsedRealtimeNanos();
        long age = frameAge(now);
        int af = value(lastResult, CaptureResult.CONTROL_AF_STATE, CameraMetadata.CONTROL_AF_STATE_INACTIVE);
        int lens = value(lastResult, CaptureResult.LENS_STATE, CameraMetadata.LENS_STATE_STATIONARY);
        int ae = value(lastResult, CaptureResult.CONTROL_AE_STATE, CameraMetadata.CONTROL_AE_STATE_INACTIVE);
        int awb = value(lastResult, CaptureResult.CONTROL_AWB_STATE, CameraMetadata.CONTROL_AWB_STATE_INACTIVE);
        if( !shot.gate ) {
            // A trigger is sent only in AUTO focus mode; continuous modes rely on passive focus
            // alone.
            boolean trigger = afMode() == CameraMetadata.CONTROL_AF_MODE_AUTO;
            if( trigger && shot.focusTriggerNs < 0 ) {
                // The first trigger waits until the policy accepts the frame age and preview size;
                // otherwise the next result tries again.
                if( PilotCapturePolicy.canStartFocus(age, previewSize.width, previewSize.height) )
                    triggerFocus(now);
            }
            else if( trigger && !shot.retriedFocus && PilotCapturePolicy.retryFocus(now - shot.focusTriggerNs, af, lens, ae, awb) ) {
                shot.retriedFocus = true;
                triggerFocus(now);
            }
            boolean focused = PilotCapturePolicy.canLockPassiveFocus(age, af, lens, ae, awb);
            // The focus step ends when focus is locked, when the policy allows going on unfocused,
            // or when GATE_DEADLINE_NS has passed since the shutter, so time spent focusing comes
            // out of the gate's own budget below.
            if( !focused && !PilotCapturePolicy.captureWithoutFocus(now - shot.startNs, age, af, lens, shot.retriedFocus) &&
                    now - shot.startNs < PilotCapturePolicy.GATE_DEADLINE_NS )
                return;
            shot.gate = true;
            shot.gateStartNs = now;
            PilotCaptureLog.eventForShot(context, shot.id, "focus_done", "focused", focused,
                    "retried", shot.retriedFocus, "waited_ms", (now - shot.startNs) / 1_000_000L);
        }
        // Only a frame exposed after focus was settled counts as a sentinel.
        if( value(lastResult, CaptureResult.SENSOR_TIMESTAMP, 0L) > shot.gateStartNs )
            shot.sentinelHits++;
        // A null reason means ready; otherwise the shot waits for the next result unless the
        // deadline from the shutter has passed.
        String reason = PilotCapturePolicy.readiness(age, af, lens, ae, awb, shot.sentinelHits, aeSearchingHits);
        boolean expired = now - shot.startNs >= PilotCapturePolicy.GATE_DEADLINE_NS;
        if( reason != null && !expired )
            return;
        PilotCaptureLog.eventForShot(context, shot.id, "capture_gate", "ready", reason == null, "reason", reason,
                "waited_ms", (now - shot.startNs) / 1_000_000L);
        long exposure = value(lastResult, CaptureResult.SENSOR_EXPOSURE_TIME, 0L);
        int iso = value(lastResult, CaptureResult.SENSOR_SENSITIVITY, 0);
        int boost = value(lastResult, CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST, 100);
        // Without an estimate, energy is NaN and sensorPresent is false for the frame-count and
        // exposure policies.
        double energy = motion != null ? motion.radiansPerSecond : Double.NaN;
        boolean sensorPresent = motion != null && motion.fresh;
        // The flash lights one frame: a burst's manual exposure would switch it off.
        int frames = automaticFrames && !"flash_on".equals(flashValue) ?
                PilotCapturePolicy.automaticFrameCount(exposure, iso, boost, energy, sensorPresent) : 1;
        if( frames > 1 ) {
            // A range the camera does not report is passed as 0 to 0.
            Range<Long> exposures = characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
            Range<Integer> isos = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
            Range<Integer> boosts = characteristics.get(CameraCharacteristics.CONTROL_POST_RAW_SENSITIVITY_BOOST_RANGE);
            captureFrames(frames, PilotCapturePolicy.exposure(exposure, iso, boost,
                    exposures == null ? 0 : exposures.getLower(), exposures == null ? 0 : exposures.getUpper(),
                    isos == null ? 0 : isos.getLower(), isos == null ? 0 : isos.getUpper(),
                    boosts == null ? 0 : boosts.getLower(), boosts == null ? 0 : boosts.getUpper(),
                    supports(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR),
                    energy, sensorPresent));
        }
        else
            captureFrames(1, PilotCapturePolicy.automaticExposure(exposure, iso, boost));
    }

    private void triggerFocus(long now) {
        // Recorded before the capture, so a failed trigger still counts as sent and is not resent
        // on the next frame.
        shot.focusTriggerNs = now;
        try {
            previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            session.capture(previewBuilder.build(), previewCallback, handler);
        }
        catch(CameraAccessException | RuntimeException e) {
            Log.e(TAG, "focus trigger failed", e);
        }
        // Reset to IDLE after the one-off capture, so later repeating requests built from
        // previewBuilder do not restart the focus scan.
        previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
    }

    private void captureFrames(int frames, PilotCapturePolicy.Exposure exposure) {
        // Set before the burst is queued, so finishShot() knows how many JPEGs and results to wait
        // for.
        shot.frames = frames;
        PilotCaptureLog.eventForShot(context, shot.id, "capture_plan", "frames", frames, "manual", exposure.manual,
                "exposure_ns", exposure.exposureNs, "iso", exposure.sensorIso, "boost", exposure.postRawBoost,
                "exposure_reason", exposure.reason);
        try {
            CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(imageReader.getSurface());
            applySettings(builder, true);
            // Stored as a byte; quality values 0 to 100 fit.
            builder.set(CaptureRequest.JPEG_QUALITY, (byte)jpegQuality);
            builder.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation);
            if( exposure.manual ) {
                // Overrides the AE mode applySettings() chose, so manual exposure also turns any
                // always-flash mode off.
                builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_OFF);
                builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, exposure.exposureNs);
                builder.set(CaptureRequest.SENSOR_SENSITIVITY, exposure.sensorIso);
                builder.set(CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST, exposure.postRawBoost);
            }
            List<CaptureRequest> requests = new ArrayList<>();
            for(int i = 0; i < frames; i++)
                requests.add(builder.build());
            session.captureBurst(requests, stillCallback, handler);
        }
        catch(CameraAccessException | RuntimeException e) {
            Log.e(TAG, "capture failed", e);
            // Clearing the shot lets the user press again; the listener is told the busy state
            // changed.
            shot = null;
            listener.onStateChanged();
        }
    }

    private final CameraCaptureSession.CaptureCallback stillCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureStarted(CameraCaptureSession s, CaptureRequest request, long timestamp, long frameNumber) {
            // Frames from a shot that was cancelled or failed are ignored.
            if( shot == null )
                return;
            PilotCaptureLog.captureStarted(context, instance, shot.id, request, timestamp, frameNumber);
            if( shot.started++ == 0 )
                listener.onPhotoCaptureStarted();
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession s, CaptureRequest request, TotalCaptureResult result) {
            if( shot == null )
                return;
            PilotCaptureLog.captureResult(context, instance, shot.id, request, result, result.getSequenceId());
            // Results and JPEGs arrive independently and in any order; both paths call
            // finishShot(), which completes on whichever arrives last.
            shot.results.add(result);
            finishShot();
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession s, CaptureRequest request, android.hardware.camera2.CaptureFailure failure) {
            Log.e(TAG, "capture failed: " + failure.getReason());
            // One failed frame drops the whole shot; its remaining images and results are then
            // ignored because shot is null.
            shot = null;
            listener.onStateChanged();
        }
    };

    private void onImageAvailable() {
        Image image = imageReader.acquireNextImage();
        if( image == null )
            return;
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        // The bytes are copied and the image closed before checking for a shot, so reader buffers
        // are freed even when the image is discarded.
        byte[] jpeg = new byte[buffer.remaining()];
        buffer.get(jpeg);
        long timestamp = image.getTimestamp();
        image.close();
        if( shot == null )
            return;
        PilotCaptureLog.jpegReceived(context, instance, timestamp, imageReader.getWidth(), imageReader.getHeight(), jpeg);
        shot.jpegs.add(jpeg);
        finishShot();
    }

    /** Hands the frames on once every JPEG and every result of the burst is in. */
    private void finishShot() {
        // Waits until both counts reach the burst size; a burst of 3 completes on the sixth
        // callback, in any order.
        if( shot.frames == 0 || shot.jpegs.size() < shot.frames || shot.results.size() < shot.frames )
            return;
        CaptureResult first = shot.results.get(0);
        boolean fixed = true;
        // Fixed is true only when every frame's exposure, ISO and boost are similar to the first
        // frame's; a single frame is compared only with itself.
        for(CaptureResult result : shot.results)
            fixed = fixed && PilotCapturePolicy.similarExposure(
                    value(first, CaptureResult.SENSOR_EXPOSURE_TIME, 0L), value(first, CaptureResult.SENSOR_SENSITIVITY, 0),
                    value(first, CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST, 100),
                    value(result, CaptureResult.SENSOR_EXPOSURE_TIME, 0L), value(result, CaptureResult.SENSOR_SENSITIVITY, 0),
                    value(result, CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST, 100));
        List<byte[]> jpegs = shot.jpegs;
        // Cleared before the listener runs, so the listener can start another shot from
        // onPictureTaken.
        shot = null;
        listener.onPictureTaken(jpegs, fixed);
        listener.onStateChanged();
    }

    /** Prepares a recorder, then restarts the session with its surface and starts recording. */
    public void startVideo(File file, boolean audio, Size videoSize) throws java.io.IOException {
        // The setters run in the order MediaRecorder needs: sources, output format, file,
        // encoders, then size, rate and bit rate, before prepare().
        MediaRecorder mediaRecorder = new MediaRecorder();
        if( audio )
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(file.getPath());
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        if( audio )
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setVideoSize(videoSize.width, videoSize.height);
        mediaRecorder.setVideoFrameRate(videoFps);
        // Six bits per pixel per second: 1920 by 1080 gives 12,441,600 bit/s.
        mediaRecorder.setVideoEncodingBitRate(videoSize.width * videoSize.height * 6);
        mediaRecorder.setOrientationHint(jpegOrientation);
        mediaRecorder.prepare();
        // The recorder field is set only after prepare() succeeds, so a failed prepare leaves the
        // running session and isRecording() unchanged.
        recorder = mediaRecorder;
        session.close();
        session = null;
        // recorder.start() runs later, in onConfigured, once the repeating record request feeds
        // its surface.
        createSession(recorder.getSurface());
    }

    /** Stops the recorder and goes back to the plain preview session; false when the recording holds no valid data. */
    public boolean stopVideo() {
        if( recorder == null )
            return false;
        boolean saved = true;
        try {
            // MediaRecorder.stop() throws a RuntimeException when no valid data was recorded; the
            // recorder is still released below.
            recorder.stop();
        }
        catch(RuntimeException e) {
            Log.e(TAG, "recorder stop failed", e);
            saved = false;
        }
        recorder.release();
        recorder = null;
        if( session != null )
            session.close();
        session = null;
        // A null surface brings back the preview and JPEG reader session, so stills work again
        // once it is configured.
        createSession(null);
        return saved;
    }
}
