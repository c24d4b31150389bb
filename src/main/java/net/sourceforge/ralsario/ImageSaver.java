/*
 * Saves the frames of each shot on one background thread, in the order they came. One frame is
 * written as it came; two or three go through PilotBurstProcessor and four to eight through
 * PilotNoiseReduction. A re-encoded image uses the JPEG quality setting and keeps the reference
 * frame's EXIF orientation. After each save the gallery thumbnail updates on the main thread, or a
 * toast tells that the save failed, and the saver's decision is logged under the shot's id.
 */
package net.sourceforge.ralsario;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ImageSaver {
    private static final String TAG = "ImageSaver";
    /** The saver takes no new shot while this many images wait. */
    static final int MAX_QUEUED_IMAGES = 4;

    private final MainActivity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "ImageSaver"));
    private final AtomicInteger waiting = new AtomicInteger();

    ImageSaver(MainActivity activity) {
        this.activity = activity;
    }

    /** Images handed over and not yet saved. */
    public int getNImagesToSave() {
        return waiting.get();
    }

    void saveImages(List<byte[]> jpegs, boolean fixedGeometryAndExposure) {
        // The shot is looked up now, while the arrays are still linked to their capture.
        String shot = PilotCaptureLog.jpegShotId(jpegs.get(0));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        File file = new File(Preview.saveFolder(prefs), Preview.fileName("IMG_", ".jpg"));
        int quality = Preview.parseInt(prefs.getString("preference_quality", "95"), 95);
        waiting.addAndGet(jpegs.size());
        executor.execute(() -> {
            long start = SystemClock.elapsedRealtime();
            String decision;
            try {
                decision = save(jpegs, fixedGeometryAndExposure, file, quality);
            }
            catch(IOException | RuntimeException e) {
                Log.e(TAG, "failed to save " + file, e);
                decision = "save_failed";
            }
            waiting.addAndGet(-jpegs.size());
            String result = decision;
            long elapsed = SystemClock.elapsedRealtime() - start;
            main.post(() -> {
                PilotCaptureLog.eventForShot(activity, shot, "image_saved", "decision", result, "frames", jpegs.size(),
                        "file", file.getName(), "elapsed_ms", elapsed);
                // A failed save gets no saved feedback.
                if( result.equals("save_failed") ) {
                    Toast.makeText(activity, "Bildet kunne ikke lagres", Toast.LENGTH_LONG).show();
                    activity.refresh();
                }
                else
                    activity.onMediaSaved(file);
            });
        });
    }

    /** A finished recording gets the same feedback as a saved photo, without a thumbnail. */
    void onVideoSaved() {
        main.post(() -> activity.onMediaSaved(null));
    }

    private String save(List<byte[]> jpegs, boolean fixedGeometryAndExposure, File file, int quality) throws IOException {
        if( jpegs.size() == 1 ) {
            write(file, jpegs.get(0));
            return "single_frame";
        }
        if( jpegs.size() <= 3 ) {
            PilotBurstProcessor.Result result = new PilotBurstProcessor().process(jpegs, PilotBurstProcessor.DEFAULT_BUDGET_MS, fixedGeometryAndExposure);
            if( result.mergedBitmap != null )
                encode(file, result.mergedBitmap, quality, result.referenceJpeg);
            else
                write(file, result.referenceJpeg);
            return result.decision;
        }
        byte[] reference = jpegs.get(jpegs.size() / 2);
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(reference, 0, reference.length, bounds);
            Bitmap averaged = PilotNoiseReduction.process(new HDRProcessor(), jpegs, jpegs.size(), bounds.outWidth, 1.0f);
            encode(file, averaged, quality, reference);
            return "noise_reduction_" + jpegs.size() + "_frames";
        }
        catch(HDRProcessorException | IllegalArgumentException | OutOfMemoryError e) {
            Log.e(TAG, "noise reduction failed", e);
            write(file, reference);
            return "noise_reduction_failed";
        }
    }

    private static void write(File file, byte[] jpeg) throws IOException {
        try(FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(jpeg);
        }
    }

    /** Compresses the bitmap, then copies the reference frame's EXIF orientation into the file. */
    private static void encode(File file, Bitmap bitmap, int quality, byte[] reference) throws IOException {
        try(FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }
        finally {
            bitmap.recycle();
        }
        int orientation = new ExifInterface(new ByteArrayInputStream(reference))
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        if( orientation != ExifInterface.ORIENTATION_UNDEFINED ) {
            android.media.ExifInterface exif = new android.media.ExifInterface(file.getPath());
            exif.setAttribute(android.media.ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
            exif.saveAttributes();
        }
    }
}
