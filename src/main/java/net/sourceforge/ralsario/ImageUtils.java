/*
 * Small bitmap helpers shared by the saver and the noise reduction.
 */
package net.sourceforge.ralsario;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class ImageUtils {
    private ImageUtils() {
    }

    /** Decodes a JPEG at the given sample size as ARGB_8888; null when it cannot be decoded. */
    public static Bitmap loadBitmap(byte[] jpeg, boolean mutable, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = mutable;
        options.inSampleSize = Math.max(1, sampleSize);
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
    }
}
