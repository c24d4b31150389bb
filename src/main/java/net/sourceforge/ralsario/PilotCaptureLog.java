/*
 * Writes diagnostic events as one JSON object per line into files under the app's external files
 * directory, and only when the app is debuggable. Shot IDs come from a session prefix and a
 * counter. beginShot leaves a pending ID that consumePendingShot hands on. Capture calls then link
 * a token (camera instance plus sensor timestamp) to that shot. jpegReceived links the JPEG array
 * to its token, so jpegShotId can walk from array to token to shot. Events are built on the
 * calling thread and written by a single background thread. Events rejected by its full queue are
 * counted, and the count is stamped on later events.
 */
package net.sourceforge.ralsario;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.BitmapFactory;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/** Local diagnostics for shots, capture requests, capture results and received
 *  JPEGs, written as JSON lines to app-specific storage in debuggable builds. */
public final class PilotCaptureLog {
    private static final String TAG = "PilotCaptureLog";
    /**
     * Fixed for the life of the process; it prefixes every shot ID and log file name.
     */
    private static final String SESSION = Long.toString(System.currentTimeMillis()) + "-" + SystemClock.elapsedRealtimeNanos();
    private static final long MAX_FILE_BYTES = 2L * 1024 * 1024;
    private static final int MAX_FILES = 8;
    /**
     * Core size 0 and at most one thread: a worker starts when a task arrives and ends after 15 s
     * idle, so writes run one at a time. When the 256-slot queue is full, the rejection handler
     * only increments dropped, and the caller never blocks.
     */
    private static final ThreadPoolExecutor writer = new ThreadPoolExecutor(0, 1, 15L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(256), runnable -> {
        Thread thread = new Thread(runnable, "PilotLogWriter");
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    }, (runnable, executor) -> PilotCaptureLog.dropped.incrementAndGet());
    /**
     * Only writeLine reads or advances this. The single writer thread keeps those accesses in
     * order.
     */
    private static int part;
    private static final AtomicLong nextShot = new AtomicLong();
    private static final AtomicLong dropped = new AtomicLong();
    /**
     * Arrays use identity equals and hashCode, so only the same array object matches. An entry
     * goes once that array is no longer otherwise reachable.
     */
    private static final Map<byte[], String> jpegTokens = new WeakHashMap<>();
    /**
     * Insertion-ordered and capped at the 128 most recently added tokens. Putting an existing key
     * again does not move it.
     */
    private static final Map<String, String> captureShots = new LinkedHashMap<String, String>() {
        @Override protected boolean removeEldestEntry(Map.Entry<String, String> eldest) { return size() > 128; }
    };
    /**
     * Read and written only inside synchronized methods. currentShot is volatile so currentShotId
     * can read it without the lock.
     */
    private static String pendingShot;
    private static volatile String currentShot;

    private PilotCaptureLog() {}

    /** Starts a new shot and records its shutter event. */
    public static synchronized String beginShot(Context context, String mode) {
        // Overwrites any pending shot that was not consumed.
        currentShot = SESSION + "-shot-" + nextShot.incrementAndGet();
        pendingShot = currentShot;
        eventForShot(context, currentShot, "shutter", "user_mode", mode);
        return currentShot;
    }
    public static String currentShotId() { return currentShot; }
    /**
     * The pending shot goes to one caller only. A second call before the next beginShot makes a
     * fresh ID and logs capture_without_ui_shutter.
     */
    public static synchronized String consumePendingShot(Context context) {
        String shot = pendingShot;
        pendingShot = null;
        if( shot == null ) {
            shot = SESSION + "-shot-" + nextShot.incrementAndGet();
            currentShot = shot;
            eventForShot(context, shot, "capture_without_ui_shutter");
        }
        return shot;
    }
    public static void eventForShot(Context context, String shot, String event, Object... fields) {
        JSONObject payload = new JSONObject();
        // Set before the fields, so a caller field named shot_id would replace it.
        put(payload, "shot_id", shot);
        enqueue(context, event, payload, fields);
    }

    public static void event(Context context, String event, Object... fields) {
        enqueue(context, event, new JSONObject(), fields);
    }

    public static synchronized String jpegToken(byte[] jpeg) {
        return jpegTokens.get(jpeg);
    }
    public static synchronized String jpegShotId(byte[] jpeg) {
        // Two lookups, array to token and then token to shot; null if either has no entry.
        return captureShots.get(jpegTokens.get(jpeg));
    }
    private static synchronized void registerCapture(String instance, long timestamp, String shot) {
        captureShots.put(captureToken(instance, timestamp), shot);
    }

    public static String captureToken(String instance, long timestamp) {
        // Example: instance "0" and timestamp 123 give "0:123".
        return instance + ":" + timestamp;
    }

    public static void jpegReceived(Context context, String instance, long timestamp,
            int readerWidth, int readerHeight, byte[] jpeg) {
        String token = captureToken(instance, timestamp);
        // Registered under the class lock because WeakHashMap is not synchronized.
        synchronized(PilotCaptureLog.class) { jpegTokens.put(jpeg, token); }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the header dimensions without allocating a bitmap. On a failed decode,
        // outWidth and outHeight are −1.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        event(context, "jpeg_received", "camera_instance", instance, "capture_token", token,
                "sensor_timestamp_ns", timestamp, "reader_width", readerWidth, "reader_height", readerHeight,
                "jpeg_width", options.outWidth, "jpeg_height", options.outHeight, "payload_bytes", jpeg.length);
    }

    /** Records the requested settings from the exact CaptureRequest. */
    public static void captureStarted(Context context, String instance, String shot, CaptureRequest request,
            long sensorTimestamp, long frameNumber) {
        // Lets a later jpegReceived with the same instance and timestamp resolve to this shot.
        registerCapture(instance, sensorTimestamp, shot);
        eventForShot(context, shot, "capture_started", "camera_instance", instance,
                "capture_token", captureToken(instance, sensorTimestamp),
                "sensor_timestamp_ns", sensorTimestamp, "frame_number", frameNumber,
                "requested", requestSettings(request));
    }

    public static void captureResult(Context context, String instance, String shot, CaptureRequest pilotRequest,
            CaptureResult result, int sequenceId) {
        Long sensorTimestamp = result.get(CaptureResult.SENSOR_TIMESTAMP);
        // A result with no timestamp is still logged, with a null token, but links nothing.
        if( sensorTimestamp != null ) registerCapture(instance, sensorTimestamp, shot);
        JSONObject actual = new JSONObject();
        put(actual, "control_mode", result.get(CaptureResult.CONTROL_MODE));
        put(actual, "scene_mode", result.get(CaptureResult.CONTROL_SCENE_MODE));
        put(actual, "af_mode", result.get(CaptureResult.CONTROL_AF_MODE));
        put(actual, "af_state", result.get(CaptureResult.CONTROL_AF_STATE));
        put(actual, "ae_mode", result.get(CaptureResult.CONTROL_AE_MODE));
        put(actual, "ae_state", result.get(CaptureResult.CONTROL_AE_STATE));
        put(actual, "awb_mode", result.get(CaptureResult.CONTROL_AWB_MODE));
        put(actual, "awb_state", result.get(CaptureResult.CONTROL_AWB_STATE));
        put(actual, "ae_lock", result.get(CaptureResult.CONTROL_AE_LOCK));
        put(actual, "awb_lock", result.get(CaptureResult.CONTROL_AWB_LOCK));
        put(actual, "exposure_time_ns", result.get(CaptureResult.SENSOR_EXPOSURE_TIME));
        put(actual, "sensor_iso", result.get(CaptureResult.SENSOR_SENSITIVITY));
        put(actual, "focus_distance_diopters", result.get(CaptureResult.LENS_FOCUS_DISTANCE));
        put(actual, "lens_state", result.get(CaptureResult.LENS_STATE));
        put(actual, "noise_reduction_mode", result.get(CaptureResult.NOISE_REDUCTION_MODE));
        put(actual, "edge_mode", result.get(CaptureResult.EDGE_MODE));
        // This key exists from API 24, so it is read only on N and later.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N )
            put(actual, "post_raw_sensitivity_boost", result.get(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST));
        eventForShot(context, shot, "capture_result", "camera_instance", instance,
                "capture_token", sensorTimestamp == null ? null : captureToken(instance, sensorTimestamp),
                "sensor_timestamp_ns", sensorTimestamp, "frame_number", result.getFrameNumber(),
                "sequence_id", sequenceId, "requested", requestSettings(pilotRequest), "actual", actual);
    }

    public static JSONObject requestSettings(CaptureRequest request) {
        JSONObject data = new JSONObject();
        put(data, "control_mode", request.get(CaptureRequest.CONTROL_MODE));
        put(data, "scene_mode", request.get(CaptureRequest.CONTROL_SCENE_MODE));
        put(data, "af_mode", request.get(CaptureRequest.CONTROL_AF_MODE));
        put(data, "ae_mode", request.get(CaptureRequest.CONTROL_AE_MODE));
        put(data, "awb_mode", request.get(CaptureRequest.CONTROL_AWB_MODE));
        put(data, "ae_lock", request.get(CaptureRequest.CONTROL_AE_LOCK));
        put(data, "awb_lock", request.get(CaptureRequest.CONTROL_AWB_LOCK));
        put(data, "exposure_time_ns", request.get(CaptureRequest.SENSOR_EXPOSURE_TIME));
        put(data, "sensor_iso", request.get(CaptureRequest.SENSOR_SENSITIVITY));
        put(data, "focus_distance_diopters", request.get(CaptureRequest.LENS_FOCUS_DISTANCE));
        put(data, "noise_reduction_mode", request.get(CaptureRequest.NOISE_REDUCTION_MODE));
        put(data, "edge_mode", request.get(CaptureRequest.EDGE_MODE));
        // This key exists from API 26.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
            put(data, "enable_zsl", request.get(CaptureRequest.CONTROL_ENABLE_ZSL));
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N )
            put(data, "post_raw_sensitivity_boost", request.get(CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST));
        return data;
    }

    private static void put(JSONObject data, String name, Object value) {
        // JSONObject.put with null removes the key, so NULL keeps it as an explicit JSON null. A
        // JSONException, such as for a NaN double, drops just that field.
        try { data.put(name, value == null ? JSONObject.NULL : value); } catch(JSONException ignored) {}
    }

    private static void enqueue(Context context, String event, JSONObject payload, Object... fields) {
        // Checked on every event; non-debuggable builds return before any work.
        if( context == null || (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0 )
            return;
        put(payload, "schema_version", 1);
        put(payload, "pilot_version", "0.16");
        put(payload, "session_id", SESSION);
        put(payload, "event", event);
        put(payload, "elapsed_realtime_ns", SystemClock.elapsedRealtimeNanos());
        put(payload, "wall_time_ms", System.currentTimeMillis());
        // Fields are key/value pairs. A trailing unpaired element is skipped, so {"a", 1, "b"}
        // writes only a.
        for(int i=0; i<fields.length - 1; i+=2) put(payload, String.valueOf(fields[i]), fields[i + 1]);
        // dropped is never reset, so this is a running total for the process.
        long missing = dropped.get();
        if( missing > 0 ) put(payload, "dropped_log_events_total", missing);
        // Serialised here so the queued task carries only bytes.
        byte[] line = (payload.toString() + "\n").getBytes(StandardCharsets.UTF_8);
        // The task keeps the application context rather than the caller's context.
        Context app = context.getApplicationContext();
        writer.execute(() -> writeLine(app, line));
    }

    private static void writeLine(Context context, byte[] line) {
        try {
            File root = context.getExternalFilesDir(null);
            if( root == null )
                return;
            File directory = new File(root, "pilot-logs");
            if( !directory.isDirectory() && !directory.mkdirs() )
                return;
            // Rotate by byte size and keep only the newest files.
            File file = new File(directory, "pilot-" + SESSION + "-" + part + ".jsonl");
            // Moves to the next part when appending would pass 2 MiB. A single line larger than
            // that still goes whole into the new file.
            if( file.length() + line.length > MAX_FILE_BYTES )
                file = new File(directory, "pilot-" + SESSION + "-" + (++part) + ".jsonl");
            // True only for a newly created file, which is the only time pruning runs.
            boolean rotated = !file.exists();
            try(FileOutputStream stream = new FileOutputStream(file, true)) {
                stream.write(line);
            }
            if( rotated ) {
                File[] files = directory.listFiles((ignored, name) ->
                        name.startsWith("pilot-") && name.endsWith(".jsonl"));
                if( files != null && files.length > MAX_FILES ) {
                    // Oldest first by modification time. The filter matches files from any
                    // session, and the file just written is never deleted.
                    Arrays.sort(files, (left, right) -> Long.compare(left.lastModified(), right.lastModified()));
                    for(int i=0; i<files.length-MAX_FILES; i++)
                        if( !files[i].equals(file) )
                            //noinspection ResultOfMethodCallIgnored
                            files[i].delete();
                }
            }
        }
        catch(Exception e) {
            // On failure only a warning is logged, and the line is lost.
            Log.w(TAG, "Could not write local pilot diagnostics", e);
        }
    }
}
