/*
 * Stand-in for the camera device behind a capture session (Robolectric's own session does
 * nothing with requests). The repeating request yields a preview result every frame, whose auto
 * exposure, white balance and focus settle over the first frames as on a phone; an AF trigger
 * starts an active scan that locks. Still captures honour the request (manual exposure, burst)
 * and hand a JPEG of the stand-in's scene to the ImageReader that the request targets. This is
 * not part of the app.
 */
package net.sourceforge.ralsario.standin;

import android.graphics.Bitmap;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
public class StandInCaptureSession extends ShadowCameraCaptureSessionImpl {
    /** Still frames taken by all sessions; each gets its own noise. */
    private static int stills;
    /** The newest result of any session, for the launcher's report. */
    public static volatile CaptureResult lastResult;

    @RealObject
    private CameraCaptureSession session;
    private CaptureRequest repeating;
    private CameraCaptureSession.CaptureCallback repeatingCallback;
    private Handler repeatingHandler;
    private boolean closed;
    private int frames;
    private int focusFrames = -1;
    private int sequence;
    private long frameNumber;
    private final Runnable tick = this::previewFrame;

    @Implementation
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        // A null handler throws NullPointerException in this stub, unlike the platform session,
        // which falls back to a handler on the calling thread's looper.
        if( repeating == null )
            handler.postDelayed(tick, StandIn.FRAME_MS);
        repeating = request;
        repeatingCallback = callback;
        repeatingHandler = handler;
        return ++sequence;
    }

    @Implementation
    protected void stopRepeating() {
        repeating = null;
        if( repeatingHandler != null )
            repeatingHandler.removeCallbacks(tick);
    }

    /**
     * abortCaptures does nothing in this stub, so captures already posted are still delivered,
     * whereas the platform session discards pending and in-flight captures as fast as it can.
     */
    @Implementation
    protected void abortCaptures() {
    }

    @Implementation
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        Integer trigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
        if( trigger != null && trigger == CameraMetadata.CONTROL_AF_TRIGGER_START )
            focusFrames = 0;
        int id = ++sequence;
        handler.post(() -> deliver(request, callback, id, false));
        return id;
    }

    @Implementation
    protected int captureBurst(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        int id = ++sequence;
        long delay = StandIn.FRAME_MS;
        for(CaptureRequest request : requests) {
            handler.postDelayed(() -> deliver(request, callback, id, true), delay);
            delay += StandIn.FRAME_MS + exposure(request) / 1_000_000L;
        }
        return id;
    }

    @Implementation
    protected void close() {
        closed = true;
        stopRepeating();
        super.close();
    }

    private void previewFrame() {
        if( closed || repeating == null )
            return;
        frames++;
        if( focusFrames >= 0 )
            focusFrames++;
        deliver(repeating, repeatingCallback, sequence, false);
        StandInTextureView.frameAvailable();
        repeatingHandler.postDelayed(tick, StandIn.FRAME_MS);
    }

    private static long exposure(CaptureRequest request) {
        Integer ae = request.get(CaptureRequest.CONTROL_AE_MODE);
        Long manual = request.get(CaptureRequest.SENSOR_EXPOSURE_TIME);
        return ae != null && ae == CameraMetadata.CONTROL_AE_MODE_OFF && manual != null ? manual : StandIn.autoExposureNs();
    }

    private static <T> T get(CaptureRequest request, CaptureRequest.Key<T> key, T fallback) {
        T value = request.get(key);
        return value != null ? value : fallback;
    }

    private void deliver(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, int id, boolean still) {
        if( closed )
            return;
        long timestamp = SystemClock.elapsedRealtimeNanos();
        long number = ++frameNumber;
        callback.onCaptureStarted(session, request, timestamp, number);
        boolean manual = get(request, CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON) == CameraMetadata.CONTROL_AE_MODE_OFF;
        long exposure = exposure(request);
        int iso = manual ? get(request, CaptureRequest.SENSOR_SENSITIVITY, StandIn.autoIso()) : StandIn.autoIso();
        int boost = get(request, CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST, 100);
        boolean aeLock = get(request, CaptureRequest.CONTROL_AE_LOCK, false);
        boolean awbLock = get(request, CaptureRequest.CONTROL_AWB_LOCK, false);
        int aeState = manual ? CameraMetadata.CONTROL_AE_STATE_INACTIVE : aeLock ? CameraMetadata.CONTROL_AE_STATE_LOCKED :
                frames < ("dark".equals(StandIn.light) ? 10 : 5) ? CameraMetadata.CONTROL_AE_STATE_SEARCHING : CameraMetadata.CONTROL_AE_STATE_CONVERGED;
        int awbState = awbLock ? CameraMetadata.CONTROL_AWB_STATE_LOCKED :
                frames < 4 ? CameraMetadata.CONTROL_AWB_STATE_SEARCHING : CameraMetadata.CONTROL_AWB_STATE_CONVERGED;
        int afMode = get(request, CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
        int afState;
        if( afMode == CameraMetadata.CONTROL_AF_MODE_AUTO )
            afState = focusFrames < 0 ? CameraMetadata.CONTROL_AF_STATE_INACTIVE :
                    focusFrames < 5 ? CameraMetadata.CONTROL_AF_STATE_ACTIVE_SCAN : CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED;
        else if( afMode == CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE || afMode == CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO )
            afState = frames < 8 ? CameraMetadata.CONTROL_AF_STATE_PASSIVE_SCAN : CameraMetadata.CONTROL_AF_STATE_PASSIVE_FOCUSED;
        else
            afState = CameraMetadata.CONTROL_AF_STATE_INACTIVE;
        boolean moving = afState == CameraMetadata.CONTROL_AF_STATE_ACTIVE_SCAN || afState == CameraMetadata.CONTROL_AF_STATE_PASSIVE_SCAN;
        TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.SENSOR_TIMESTAMP, timestamp)
                .set(CaptureResult.CONTROL_MODE, get(request, CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO))
                .set(CaptureResult.CONTROL_SCENE_MODE, get(request, CaptureRequest.CONTROL_SCENE_MODE, CameraMetadata.CONTROL_SCENE_MODE_DISABLED))
                .set(CaptureResult.CONTROL_AF_MODE, afMode)
                .set(CaptureResult.CONTROL_AF_STATE, afState)
                .set(CaptureResult.CONTROL_AE_MODE, get(request, CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON))
                .set(CaptureResult.CONTROL_AE_STATE, aeState)
                .set(CaptureResult.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_AUTO)
                .set(CaptureResult.CONTROL_AWB_STATE, awbState)
                .set(CaptureResult.CONTROL_AE_LOCK, aeLock)
                .set(CaptureResult.CONTROL_AWB_LOCK, awbLock)
                .set(CaptureResult.FLASH_MODE, get(request, CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF))
                .set(CaptureResult.SENSOR_EXPOSURE_TIME, exposure)
                .set(CaptureResult.SENSOR_SENSITIVITY, iso)
                .set(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST, boost)
                .set(CaptureResult.LENS_STATE, moving ? CameraMetadata.LENS_STATE_MOVING : CameraMetadata.LENS_STATE_STATIONARY)
                .set(CaptureResult.LENS_FOCUS_DISTANCE, 0.5f)
                .setSequenceId(id)
                .build();
        if( still ) {
            double brightness = (double)exposure * iso * boost / (StandIn.autoExposureNs() * StandIn.autoIso() * 100.0);
            for(Surface surface : request.getTargets()) {
                int[] size = StandInImageReader.size(surface);
                if( size != null )
                    StandInImageReader.deliver(surface, jpeg(size[0], size[1], ++stills, brightness,
                            get(request, CaptureRequest.JPEG_QUALITY, (byte)95), get(request, CaptureRequest.JPEG_ORIENTATION, 0)), timestamp);
            }
        }
        else
            lastResult = result;
        // Only onCaptureStarted and onCaptureCompleted reach the callback here; the platform
        // session also calls onCaptureSequenceCompleted when a sequence ends.
        callback.onCaptureCompleted(session, request, result);
    }

    /** A JPEG of the scene, with the EXIF orientation that the request asked for. */
    private static byte[] jpeg(int width, int height, int frame, double brightness, byte quality, int orientation) {
        Bitmap bitmap = StandIn.render(width, height, frame, brightness);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
        bitmap.recycle();
        try {
            File file = File.createTempFile("standin", ".jpg");
            Files.write(file.toPath(), output.toByteArray());
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation == 90 ? ExifInterface.ORIENTATION_ROTATE_90 :
                    orientation == 180 ? ExifInterface.ORIENTATION_ROTATE_180 : orientation == 270 ? ExifInterface.ORIENTATION_ROTATE_270 :
                    ExifInterface.ORIENTATION_NORMAL));
            exif.saveAttributes();
            byte[] bytes = Files.readAllBytes(file.toPath());
            //noinspection ResultOfMethodCallIgnored
            file.delete();
            return bytes;
        }
        catch(IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
