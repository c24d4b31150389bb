/*
 * Keeps a running average of decoded frames for noise reduction. processAvg starts the average
 * from two frames, updateAvg folds in each later frame, weighted by how many frames the average
 * already holds, and avgBrighten turns the average into a bitmap, lifting dark results. A pixel
 * that differs strongly from the average (something moved) keeps the average's value. The input
 * bitmaps are recycled once they have been added.
 */
package net.sourceforge.ralsario;

import android.graphics.Bitmap;

public class HDRProcessor {
    /** Channel difference above which a new frame's pixel is treated as motion and left out. */
    private static final float GHOST_LIMIT = 48f;
    /** Longer edge up to which frames are averaged at full size. */
    private static final long MAX_AVG_WIDTH = 4096;

    /** The running average, three floats per pixel. */
    public static final class AvgData {
        float[] rgb;

        public void destroy() {
            rgb = null;
        }
    }

    /** Halves the frames until the target width fits MAX_AVG_WIDTH. */
    public int getAvgSampleSize(int nImages, long targetWidth) {
        int sampleSize = 1;
        while( targetWidth / sampleSize > MAX_AVG_WIDTH )
            sampleSize *= 2;
        return sampleSize;
    }

    public AvgData processAvg(Bitmap bitmap0, Bitmap bitmap1, float avgFactor, int nImages, long targetWidth,
                              float strength) throws HDRProcessorException {
        int width = bitmap0.getWidth();
        int height = bitmap0.getHeight();
        AvgData avg = new AvgData();
        avg.rgb = new float[width * height * 3];
        int[] row = new int[width];
        for(int y = 0; y < height; y++) {
            bitmap0.getPixels(row, 0, width, 0, y, width, 1);
            for(int x = 0, i = y * width * 3; x < width; x++, i += 3) {
                avg.rgb[i] = (row[x] >> 16) & 0xff;
                avg.rgb[i + 1] = (row[x] >> 8) & 0xff;
                avg.rgb[i + 2] = row[x] & 0xff;
            }
        }
        bitmap0.recycle();
        updateAvg(avg, width, height, bitmap1, avgFactor, nImages, targetWidth, strength);
        return avg;
    }

    /** Adds a frame to an average that already holds avgFactor frames. */
    public void updateAvg(AvgData avg, int width, int height, Bitmap bitmap, float avgFactor, int nImages,
                          long targetWidth, float strength) throws HDRProcessorException {
        if( bitmap.getWidth() != width || bitmap.getHeight() != height )
            throw new HDRProcessorException("frame size differs from the average");
        float weight = strength / (avgFactor + 1f);
        int[] row = new int[width];
        for(int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for(int x = 0, i = y * width * 3; x < width; x++, i += 3) {
                float r = ((row[x] >> 16) & 0xff) - avg.rgb[i];
                float g = ((row[x] >> 8) & 0xff) - avg.rgb[i + 1];
                float b = (row[x] & 0xff) - avg.rgb[i + 2];
                if( Math.abs(r) > GHOST_LIMIT || Math.abs(g) > GHOST_LIMIT || Math.abs(b) > GHOST_LIMIT )
                    continue;
                avg.rgb[i] += r * weight;
                avg.rgb[i + 1] += g * weight;
                avg.rgb[i + 2] += b * weight;
            }
        }
        bitmap.recycle();
    }

    /**
     * Scales the average so that its 99th-percentile luma reaches 240, by at most a factor of 2,
     * and never darkens it.
     */
    public Bitmap avgBrighten(AvgData avg, int width, int height, int nImages, long targetWidth) {
        int[] histogram = new int[256];
        for(int i = 0; i < avg.rgb.length; i += 3)
            histogram[Math.min(255, Math.round(0.299f * avg.rgb[i] + 0.587f * avg.rgb[i + 1] + 0.114f * avg.rgb[i + 2]))]++;
        int limit = width * height / 100;
        int high = 255;
        for(int count = 0; high > 0 && count + histogram[high] <= limit; high--)
            count += histogram[high];
        float gain = Math.max(1f, Math.min(2f, 240f / Math.max(1, high)));
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int[] row = new int[width];
        for(int y = 0; y < height; y++) {
            for(int x = 0, i = y * width * 3; x < width; x++, i += 3)
                row[x] = 0xff000000 | channel(avg.rgb[i], gain) << 16 | channel(avg.rgb[i + 1], gain) << 8 | channel(avg.rgb[i + 2], gain);
            result.setPixels(row, 0, width, 0, y, width, 1);
        }
        return result;
    }

    private static int channel(float value, float gain) {
        return Math.max(0, Math.min(255, Math.round(value * gain)));
    }
}
