/*
 * Picks one frame of a one-to-three-frame JPEG burst as the reference and, when every check
 * passes, returns a full-resolution bitmap in which a second frame has been blended into it.
 * process() scores downsampled grayscale proxies for sharpness and coarse-aligns candidate frames.
 * refine() then confirms the shift on native-resolution tiles, and blend() merges the two full
 * decodes strip by strip. Every stage polls one shared deadline through budget(). Any rejection or
 * failure returns the chosen reference JPEG unchanged, with a decision string naming the reason.
 */
package net.sourceforge.ralsario;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Chooses the sharpest frame of a short JPEG burst as the reference and, when a matching support frame
 * aligns with it, blends the support frame into the reference at native resolution, tile by tile.
 *
 * <p>Grayscale proxies of downsampled frames are used to rank sharpness and to find a coarse shift,
 * which is then refined on native-resolution regions before blending.
 */
public final class PilotBurstProcessor {
    /**
     * Suggested value for the budgetMs argument of process(), in milliseconds.
     */
    public static final long DEFAULT_BUDGET_MS = 600L;
    /**
     * Reference frames larger than this pixel count are not merged; they end with decision
     * "pixel_limit".
     */
    private static final long MAX_PIXELS = 12_500_000L;
    /**
     * Height of the row strips that blend() reads, mixes and writes back in one pass.
     */
    private static final int TILE_ROWS = 32;
    /**
     * Upper bound on the longer side of the downsampled proxy used for scoring and coarse
     * alignment.
     */
    private static final int ASSESSMENT_MAX = 512;

    /**
     * Immutable outcome of process(); shift and blendedPixels hold real values only when
     * mergedBitmap is non-null.
     */
    public static final class Result {
        public final int selectedIndex;
        public final int supportIndex;
        public final byte[] referenceJpeg;
        public final Bitmap mergedBitmap; // null means use referenceJpeg unchanged.
        public final double[] scores;
        public final String decision;
        public final long elapsedMs;
        public final int shiftX;
        public final int shiftY;
        public final long blendedPixels;

        Result(List<byte[]> jpegs,
               int selectedIndex,
               int supportIndex,
               Bitmap mergedBitmap,
               double[] scores,
               String decision,
               long startNanos,
               int shiftX,
               int shiftY,
               long blendedPixels) {
            this.selectedIndex = selectedIndex;
            this.supportIndex = supportIndex;
            // The reference bytes are taken from the caller's list by index, so selectedIndex must
            // be valid for that list.
            this.referenceJpeg = jpegs.get(selectedIndex);
            this.mergedBitmap = mergedBitmap;
            this.scores = scores.clone();
            this.decision = decision;
            // Elapsed time is measured when the Result is built, so it includes all work up to the
            // return.
            this.elapsedMs = (System.nanoTime() - startNanos) / 1_000_000L;
            this.shiftX = shiftX;
            this.shiftY = shiftY;
            this.blendedPixels = blendedPixels;
        }
    }

    /**
     * Unchecked exception that budget() throws to leave nested loops at once; process() turns it
     * into decision "processing_budget".
     */
    private static final class BudgetExceeded extends RuntimeException {
    }

    /**
     * Throws as soon as the deadline has been reached. A zero budget therefore fails on the first
     * check.
     */
    private static void budget(long deadlineNanos) {
        if (System.nanoTime() >= deadlineNanos)
            throw new BudgetExceeded();
    }

    /**
     * Result.mergedBitmap is non-null only on decision "merged_two_frames", and the caller then
     * owns that bitmap. fixedGeometryAndExposure must be true for any merge to be tried.
     */
    public Result process(List<byte[]> jpegs,
                          long budgetMs,
                          boolean fixedGeometryAndExposure) {
        if (jpegs == null || jpegs.isEmpty() || jpegs.size() > 3)
            throw new IllegalArgumentException("Expected 1–3 JPEGs");
        long startNanos = System.nanoTime();
        // The budget is clamped to 0–5000 ms before conversion to nanoseconds, so 600 gives a
        // deadline 600_000_000 ns after start and -5 gives an immediate deadline.
        long deadlineNanos = startNanos + Math.max(0L, Math.min(5_000L, budgetMs)) * 1_000_000L;
        // The middle frame is the fallback reference if scoring never reaches selection: index 1
        // of 3, or 0 of 1.
        int selectedIndex = jpegs.size() / 2;
        int supportIndex = -1;
        int count = jpegs.size();
        double[] sharpness = new double[count];
        // A score of -1 marks a frame that was empty, under 32 pixels on a side or undecodable;
        // its gray proxy stays null.
        Arrays.fill(sharpness, -1.0);
        Bitmap merged = null;
        Bitmap support = null;
        String decision = "decode_or_processing_failed";
        int bestDx = 0;
        int bestDy = 0;
        long blendedPixels = 0;

        try {
            PilotBurstMath.Gray[] grays = new PilotBurstMath.Gray[count];
            int[] fullWidth = new int[count];
            int[] fullHeight = new int[count];
            int[] sampleSize = new int[count];
            int[] orientation = new int[count];

            for (int i = 0; i < count; i++) {
                budget(deadlineNanos);
                byte[] jpeg = jpegs.get(i);
                if (jpeg == null || jpeg.length == 0)
                    continue;
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
                fullWidth[i] = bounds.outWidth;
                fullHeight[i] = bounds.outHeight;
                if (fullWidth[i] < 32 || fullHeight[i] < 32)
                    continue;
                int sample = 1;
                // The sample size doubles until the longer side fits ASSESSMENT_MAX. For
                // 4000x3000: 4000, 2000, 1000, then 500 at sample 8.
                while (Math.max(fullWidth[i], fullHeight[i]) / sample > ASSESSMENT_MAX)
                    sample <<= 1;
                sampleSize[i] = sample;
                Bitmap bitmap = null;
                try {
                    bitmap = decode(jpeg, sample, false);
                    if (bitmap == null)
                        continue;
                    grays[i] = gray(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());
                    sharpness[i] = PilotBurstMath.sharpness(grays[i]);
                    // The orientation is kept per frame so a support frame must carry the same
                    // value as the reference.
                    orientation[i] = new ExifInterface(new ByteArrayInputStream(jpeg))
                            .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                } finally {
                    // The proxy bitmap is freed right after its pixels are copied into the gray
                    // array, even when a step throws.
                    if (bitmap != null)
                        bitmap.recycle();
                }
            }

            // Frames marked -1 never win over a scored frame here.
            selectedIndex = PilotBurstMath.select(sharpness);
            budget(deadlineNanos);
            // The checks run in order, and the first one that fails sets the decision and skips
            // merging. Mirrored or transposed EXIF orientations are not handled.
            if (sharpness[selectedIndex] < 0.10)
                decision = "low_texture_no_confident_winner";
            else if (orientation[selectedIndex] != ExifInterface.ORIENTATION_UNDEFINED &&
                    orientation[selectedIndex] != ExifInterface.ORIENTATION_NORMAL &&
                    orientation[selectedIndex] != ExifInterface.ORIENTATION_ROTATE_90 &&
                    orientation[selectedIndex] != ExifInterface.ORIENTATION_ROTATE_180 &&
                    orientation[selectedIndex] != ExifInterface.ORIENTATION_ROTATE_270)
                decision = "unsupported_exif_orientation";
            else if (!fixedGeometryAndExposure)
                decision = "shot_metadata_unconfirmed";
            else if (jpegs.size() < 2)
                decision = "single_frame";
            else if ((long) fullWidth[selectedIndex] * fullHeight[selectedIndex] > MAX_PIXELS)
                decision = "pixel_limit";
            else {
                double best = Double.POSITIVE_INFINITY;
                PilotBurstMath.Alignment bestAlignment = null;
                // Every other frame with a proxy is a candidate support; the reference itself and
                // unscored frames are skipped.
                for (int i = 0; i < jpegs.size(); i++) {
                    if (i == selectedIndex || grays[i] == null)
                        continue;
                    budget(deadlineNanos);
                    // A support must match the reference in full size, orientation and sample
                    // size, and reach 85% of its sharpness. With a reference score of 0.40, it
                    // needs at least 0.34.
                    if (fullWidth[i] != fullWidth[selectedIndex] ||
                            fullHeight[i] != fullHeight[selectedIndex] ||
                            orientation[i] != orientation[selectedIndex] ||
                            sampleSize[i] != sampleSize[selectedIndex] ||
                            sharpness[i] < sharpness[selectedIndex] * 0.85)
                        continue;
                    PilotBurstMath.Alignment alignment = PilotBurstMath.align(
                            grays[selectedIndex], grays[i], 6);
                    // Among accepted coarse alignments, the one with the lowest error wins.
                    if (alignment.accepted && alignment.error < best) {
                        best = alignment.error;
                        bestAlignment = alignment;
                        supportIndex = i;
                    }
                }
                budget(deadlineNanos);
                if (supportIndex < 0) {
                    decision = "no_matching_support";
                } else {
                    long px = (long) fullWidth[selectedIndex] * fullHeight[selectedIndex];
                    Runtime runtime = Runtime.getRuntime();
                    // Free heap is estimated as max minus used. It must cover 8 bytes per pixel
                    // for the two ARGB_8888 full decodes plus 40 MiB; a 12 MP frame needs about
                    // 136 MiB.
                    long estimated = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
                    if (estimated < px * 8L + 40L * 1024L * 1024L) {
                        decision = "memory_headroom";
                    } else {
                        // The coarse shift is in proxy pixels, so it is scaled up: dx 3 at sample
                        // 8 becomes a 24-pixel guess for refine().
                        int[] refined = refine(jpegs.get(selectedIndex), jpegs.get(supportIndex),
                                fullWidth[selectedIndex], fullHeight[selectedIndex],
                                bestAlignment.dx * sampleSize[selectedIndex],
                                bestAlignment.dy * sampleSize[selectedIndex],
                                sampleSize[selectedIndex], deadlineNanos);
                        if (refined == null) {
                            decision = "native_alignment_rejected";
                        } else if (deadlineNanos - System.nanoTime() < 250_000_000L) {
                            decision = "insufficient_merge_time";
                        } else {
                            // The reference is decoded mutable because blend() writes the merged
                            // pixels back into it.
                            merged = decode(jpegs.get(selectedIndex), 1, true);
                            budget(deadlineNanos);
                            support = decode(jpegs.get(supportIndex), 1, false);
                            budget(deadlineNanos);
                            if (merged == null || support == null) {
                                decision = "full_decode_failed";
                            } else {
                                bestDx = refined[0];
                                bestDy = refined[1];
                                blendedPixels = blend(merged, support, bestDx, bestDy, deadlineNanos);
                                budget(deadlineNanos);
                                if (blendedPixels < 0) {
                                    decision = "full_resolution_motion_rejected";
                                } else if (blendedPixels < px / 10L) {
                                    decision = "insufficient_safe_pixels";
                                } else {
                                    // The support bitmap is no longer needed once blending is done
                                    // and is freed before returning.
                                    support.recycle();
                                    support = null;
                                    decision = "merged_two_frames";
                                    Result result = new Result(jpegs, selectedIndex, supportIndex, merged,
                                            sharpness, decision, startNanos, bestDx, bestDy, blendedPixels);
                                    // The merged bitmap is handed to the caller and must not be recycled here.
                                    merged = null;
                                    return result;
                                }
                            }
                        }
                    }
                }
            }
        } catch (BudgetExceeded e) {
            // BudgetExceeded is caught before the RuntimeException clause so a timeout keeps its
            // own decision.
            decision = "processing_budget";
        } catch (OutOfMemoryError e) {
            decision = "allocation_failed";
        } catch (IOException | RuntimeException e) {
            decision = "decode_or_processing_failed";
        } finally {
            // On every path that does not return a merge, both full decodes are freed here. This
            // includes a blend that wrote into the reference and was then rejected.
            if (merged != null)
                merged.recycle();
            if (support != null)
                support.recycle();
        }

        // If any frame was scored, the reference is chosen again from the scores. Otherwise
        // selectedIndex keeps its earlier value.
        for (int i = 0; i < sharpness.length; i++) {
            if (sharpness[i] >= 0) {
                selectedIndex = PilotBurstMath.select(sharpness);
                break;
            }
        }
        // Fallback result: no bitmap and zero blended pixels, while any shift found before the
        // failure is still reported.
        return new Result(jpegs, selectedIndex, supportIndex, null, sharpness, decision, startNanos,
                bestDx, bestDy, 0);
    }

    /**
     * inScaled is off so the decode keeps the JPEG's own pixel size, scaled only by the sample
     * size.
     */
    private static Bitmap decode(byte[] jpeg, int sample, boolean mutable) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        options.inScaled = false;
        options.inMutable = mutable;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
    }

    /**
     * Copies a rectangle of the bitmap and replaces each ARGB value in place with its luma from
     * PilotBurstMath.luma.
     */
    private static PilotBurstMath.Gray gray(Bitmap bitmap,
                                            int x,
                                            int y,
                                            int width,
                                            int height) {
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, x, y, width, height);
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = PilotBurstMath.luma(pixels[i]);
        return new PilotBurstMath.Gray(width, height, pixels);
    }

    private static int[] refine(byte[] referenceJpeg,
                                byte[] supportJpeg,
                                int width,
                                int height,
                                int globalDx,
                                int globalDy,
                                int sampleSize,
                                long deadlineNanos) throws IOException {
        final int tile = 112;
        // The search radius per tile is the sample size clamped to 2–8. One proxy pixel covers
        // that many native pixels, so sample 4 gives 4 and sample 1 gives 2.
        final int maxShift = Math.min(8, Math.max(2, sampleSize));
        // Each 112-pixel tile needs room for the search radius on both sides; with maxShift 8,
        // both dimensions must be at least 128.
        if (width < tile + maxShift * 2 || height < tile + maxShift * 2)
            return null;
        BitmapRegionDecoder referenceDecoder = null;
        BitmapRegionDecoder supportDecoder = null;
        try {
            referenceDecoder = BitmapRegionDecoder.newInstance(referenceJpeg, 0, referenceJpeg.length, false);
            budget(deadlineNanos);
            supportDecoder = BitmapRegionDecoder.newInstance(supportJpeg, 0, supportJpeg.length, false);
            budget(deadlineNanos);
            if (referenceDecoder == null || supportDecoder == null)
                return null;
            double[][] anchors = {
                    {0.50, 0.50},
                    {0.28, 0.28}, {0.72, 0.28},
                    {0.28, 0.72}, {0.72, 0.72}
            };
            // Five slots hold one result per anchor.
            int[] residualXs = new int[5];
            int[] residualYs = new int[5];
            int votes = 0;
            for (double[] anchor : anchors) {
                budget(deadlineNanos);
                // Tiles are centred on fixed fractions of the frame. On a 4000-wide frame, the
                // centre anchor gives cx 2000 and lx 1944. The support tile is read at the same
                // place moved by the global shift.
                int cx = (int) (width * anchor[0]);
                int lx = cx - tile / 2;
                int cy = (int) (height * anchor[1]);
                int ty = cy - tile / 2;
                int sx = lx + globalDx;
                int sy = ty + globalDy;
                // A shifted support tile outside the frame rejects the whole refinement.
                if (sx < 0 || sy < 0 || sx + tile > width || sy + tile > height)
                    return null;
                Bitmap referenceRegion = null;
                Bitmap supportRegion = null;
                try {
                    referenceRegion = referenceDecoder.decodeRegion(
                            new Rect(lx, ty, lx + tile, ty + tile), null);
                    budget(deadlineNanos);
                    if (referenceRegion == null)
                        return null;
                    PilotBurstMath.Gray referenceGray = gray(referenceRegion, 0, 0, tile, tile);
                    // A flat reference tile cannot be aligned reliably, so it casts no vote and
                    // does not end the refinement.
                    if (PilotBurstMath.sharpness(referenceGray) < 0.10)
                        continue;
                    supportRegion = supportDecoder.decodeRegion(
                            new Rect(sx, sy, sx + tile, sy + tile), null);
                    budget(deadlineNanos);
                    if (supportRegion == null)
                        return null;
                    PilotBurstMath.Alignment alignment = PilotBurstMath.align(referenceGray,
                            gray(supportRegion, 0, 0, tile, tile), maxShift);
                    // A single tile that fails to align rejects the whole native alignment.
                    if (!alignment.accepted)
                        return null;
                    residualXs[votes] = globalDx + alignment.dx;
                    residualYs[votes] = globalDy + alignment.dy;
                    votes++;
                } finally {
                    if (referenceRegion != null)
                        referenceRegion.recycle();
                    if (supportRegion != null)
                        supportRegion.recycle();
                }
            }
            // At least two textured tiles must agree, or the shift is treated as unconfirmed.
            if (votes < 2)
                return null;
            Arrays.sort(residualXs, 0, votes);
            Arrays.sort(residualYs, 0, votes);
            // After sorting, a smallest value different from the largest means the tiles disagree.
            // The returned median is therefore the one shift all votes share, for example 26 from
            // votes {26, 26, 26}.
            if (residualXs[0] != residualXs[votes - 1] ||
                    residualYs[0] != residualYs[votes - 1])
                return null;
            return new int[]{residualXs[votes / 2], residualYs[votes / 2]};
        } finally {
            // The region decoders are released on every exit, including early returns and budget
            // timeouts.
            if (referenceDecoder != null)
                referenceDecoder.recycle();
            if (supportDecoder != null)
                supportDecoder.recycle();
        }
    }

    /**
     * Blends the support, offset by (dx, dy), into the reference in place. It returns the
     * usable-pixel count, or -1 when there is no overlap or too many pixels conflict.
     */
    private static long blend(Bitmap reference,
                              Bitmap support,
                              int dx,
                              int dy,
                              long deadlineNanos) {
        int width = reference.getWidth();
        int height = reference.getHeight();
        // The range keeps x+dx inside the support and leaves one border pixel for neighbour
        // lookups. With width 4000 and dx 24, x runs from 1 to 3975; with dx -24, from 24 to 3998.
        int xStart = Math.max(1, -dx);
        int xEnd = Math.min(width - 1, width - dx);
        int yStart = Math.max(1, -dy);
        int yEnd = Math.min(height - 1, height - dy);
        if (xEnd <= xStart || yEnd <= yStart)
            return -1;
        int regionWidth = xEnd - xStart;
        // The reference strip keeps full rows plus one extra row above and below for the vertical
        // gradient. The support and output buffers hold only the overlap width.
        int[] referenceStrip = new int[width * (TILE_ROWS + 2)];
        int[] supportStrip = new int[regionWidth * TILE_ROWS];
        int[] output = new int[regionWidth * TILE_ROWS];
        long usable = 0;
        long conflict = 0;
        long total = 0;
        for (int y = yStart; y < yEnd; y += TILE_ROWS) {
            budget(deadlineNanos);
            int rows = Math.min(TILE_ROWS, yEnd - y);
            // The row above the strip is read after the previous strip was written back, so it
            // already holds blended values.
            reference.getPixels(referenceStrip, 0, width, 0, y - 1, width, rows + 2);
            support.getPixels(supportStrip, 0, regionWidth, xStart + dx, y + dy, regionWidth, rows);
            for (int row = 0; row < rows; row++) {
                for (int cx = 0; cx < regionWidth; cx++) {
                    int offset = row * regionWidth + cx;
                    // The index skips the top halo row and moves to column xStart+cx within the
                    // full-width row.
                    int center = (row + 1) * width + xStart + cx;
                    int referencePixel = referenceStrip[center];
                    int supportPixel = supportStrip[offset];
                    // The gradient is the larger of the horizontal and vertical central luma
                    // differences around the reference pixel. It is passed to blendPixel and gates
                    // usability.
                    int gradient = Math.max(
                            Math.abs(PilotBurstMath.luma(referenceStrip[center - 1]) -
                                    PilotBurstMath.luma(referenceStrip[center + 1])),
                            Math.abs(PilotBurstMath.luma(referenceStrip[center - width]) -
                                    PilotBurstMath.luma(referenceStrip[center + width])));
                    int lumaDiff = Math.abs(PilotBurstMath.luma(referencePixel) -
                            PilotBurstMath.luma(supportPixel));
                    total++;
                    // A luma difference above 24 counts as a conflict whether or not the pixel is
                    // usable.
                    if (lumaDiff > 24)
                        conflict++;
                    output[offset] = PilotBurstMath.blendPixel(referencePixel, supportPixel, gradient);
                    // A pixel is usable only where the reference is locally flat, the two frames
                    // agree within 16 per channel, and the reference channels avoid the 0–7 and
                    // 248–255 extremes.
                    if (gradient <= 18) {
                        int r0 = referencePixel >>> 16 & 0xff;
                        int r1 = supportPixel >>> 16 & 0xff;
                        int g0 = referencePixel >>> 8 & 0xff;
                        int g1 = supportPixel >>> 8 & 0xff;
                        int b0 = referencePixel & 0xff;
                        int b1 = supportPixel & 0xff;
                        if (Math.abs(r0 - r1) <= 16 && Math.abs(g0 - g1) <= 16 &&
                                Math.abs(b0 - b1) <= 16 && r0 >= 8 && r0 <= 247 &&
                                g0 >= 8 && g0 <= 247 && b0 >= 8 && b0 <= 247)
                            usable++;
                    }
                }
            }
            // Only the overlap columns of the processed rows are overwritten; the border columns
            // and rows keep the reference pixels.
            reference.setPixels(output, 0, regionWidth, xStart, y, regionWidth, rows);
        }
        // More than 4% conflicts rejects the blend: with 10,000,000 pixels compared, 400,001
        // conflicts give -1.
        return conflict > total * 0.04 ? -1 : usable;
    }
}
