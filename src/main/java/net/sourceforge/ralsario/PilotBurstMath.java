/*
 * Scores burst frames for sharpness, picks one frame from those scores, checks whether a second
 * frame lines up with a reference at some integer shift, and blends packed ARGB pixels. Everything
 * is static and keeps no state between calls. Gray is a plain luminance grid. Both sharpness and
 * align first pass their input through the same 3×3 smoothing. align also calls sharpness on its
 * reference as one of its acceptance checks. select turns a list of scores into a frame index.
 * luma and blendPixel work directly on packed ARGB ints.
 */
package net.sourceforge.ralsario;

import java.util.Arrays;

/** Mode-independent image procedures used by Pilot Burst.
 *  Every public operation is deterministic and does not depend on Android
 *  camera APIs. */
public final class PilotBurstMath {
    private PilotBurstMath() {
    }

    /**
     * Row-major grid: pixel (x, y) is at y*width+x. sharpness indexes a 256-entry histogram with
     * |pixel − smoothed|, so it relies on values staying in 0..255. The constructor does not check
     * this.
     */
    public static final class Gray {
        public final int width, height;
        public final int[] pixels;

        public Gray(int width, int height, int[] pixels) {
            // At least 16 per side leaves room for the two-pixel margins and the minimum 8-pixel
            // regions used by sharpness. The array is stored as given, not copied, so later writes
            // by the caller show through.
            if( width < 16 || height < 16 || pixels.length != width * height )
                throw new IllegalArgumentException("Invalid assessment image");
            this.width = width;
            this.height = height;
            this.pixels = pixels;
        }
    }

    /**
     * Binomial blur with weights 1-2-1 / 2-4-2 / 1-2-1, which sum to 16. (value+8)>>4 divides by
     * 16 with rounding. Every output reads unsmoothed neighbours, and the border rows and columns
     * keep their cloned values. Example: a lone 160 among zeros becomes (640+8)>>4 = 40.
     */
    private static int[] smooth(Gray gray) {
        int width = gray.width;
        int height = gray.height;
        int[] output = gray.pixels.clone();
        for(int y=1; y<height-1; y++) {
            for(int x=1; x<width-1; x++) {
                int i = y * width + x;
                int value =
                        gray.pixels[i - width - 1] +
                        2 * gray.pixels[i - width] +
                        gray.pixels[i - width + 1] +
                        2 * gray.pixels[i - 1] +
                        4 * gray.pixels[i] +
                        2 * gray.pixels[i + 1] +
                        gray.pixels[i + width - 1] +
                        2 * gray.pixels[i + width] +
                        gray.pixels[i + width + 1];
                output[i] = (value + 8) >> 4;
            }
        }
        return output;
    }

    public static double sharpness(Gray source) {
        int width = source.width;
        int height = source.height;
        int[] image = smooth(source);
        int[] histogram = new int[256];
        int samples = 0;
        // Noise pass: on every second pixel, a smoothed gradient below 8 marks a flat spot. Its
        // raw-minus-smoothed difference there is taken as noise.
        for(int y=2; y<height-2; y+=2) {
            for(int x=2; x<width-2; x+=2) {
                int i = y * width + x;
                int gradient = Math.abs(image[i + 1] - image[i - 1]) +
                        Math.abs(image[i + width] - image[i - width]);
                if( gradient < 8 ) {
                    histogram[Math.abs(source.pixels[i] - image[i])]++;
                    samples++;
                }
            }
        }
        // Finds the lowest bin where the running count reaches samples/2. With zero samples,
        // samples/2 is 0, so bin 0 already qualifies and the median is 0.
        int median = 255;
        for(int value=0, accumulated=0; value<255; value++) {
            accumulated += histogram[value];
            if( accumulated >= samples / 2 ) {
                median = value;
                break;
            }
        }
        // Subtracted from every gradient below. Example: a noise median of 2 gives 2*3.7+4 = 11.4,
        // so a gradient of 20 contributes 8.6.
        double noiseFloor = median * 3.7 + 4.0;
        // A single focused subject region must not make an otherwise soft frame
        // look sharp. Five representative regions provide the selection score.
        double[] regionCenters = {
                0.50, 0.50,
                0.28, 0.28,
                0.72, 0.28,
                0.28, 0.72,
                0.72, 0.72
        };
        double[] scores = new double[5];
        // Each region is a fifth of the image per side, at least 8 pixels. For a 100×80 image the
        // centre region is 20×16, spanning x 40..60 and y 32..48.
        int regionWidth = Math.max(8, width / 5);
        int regionHeight = Math.max(8, height / 5);
        for(int region = 0; region < scores.length; region++) {
            int centerX = (int) (width * regionCenters[region * 2]);
            int centerY = (int) (height * regionCenters[region * 2 + 1]);
            // Clamping to 2..size−2 keeps the ±1 and ±width reads inside the array.
            int startX = Math.max(2, centerX - regionWidth / 2);
            int endX = Math.min(width - 2, centerX + regionWidth / 2);
            int startY = Math.max(2, centerY - regionHeight / 2);
            int endY = Math.min(height - 2, centerY + regionHeight / 2);
            double energy = 0;
            int regionSamples = 0;
            for(int y=startY; y<endY; y++) {
                for(int x=startX; x<endX; x++) {
                    int i = y * width + x;
                    // Near-black and near-white smoothed pixels are skipped, so clipped areas add
                    // neither energy nor samples.
                    if( image[i] < 8 || image[i] > 247 )
                        continue;
                    double gradient = Math.abs(image[i + 1] - image[i - 1]) +
                            Math.abs(image[i + width] - image[i - width]) -
                            noiseFloor;
                    // Each contribution is clamped to 0..64, so one strong edge adds at most 64
                    // and every region mean lies in 0..64.
                    energy += Math.min(64.0, Math.max(0, gradient));
                    regionSamples++;
                }
            }
            // A region with every pixel clipped scores 0.
            scores[region] = regionSamples == 0 ? 0 : energy / regionSamples;
        }
        // The sort is ascending, so index 5/2 = 2 is the third of five.
        Arrays.sort(scores);
        // The median region is used, not the absolute maximum, so one isolated
        // sharp region does not decide the score.
        return scores[scores.length / 2];
    }

    /**
     * Returns the index of the chosen frame. Negative, NaN and infinite scores are ignored. Each
     * challenger must beat the current best by more than 0.05. Example {0.3, 0.32, 0.5}: start at
     * index 1; 0.3 is not above 0.37, 0.5 is, so the result is 2. If no score is valid, the result
     * is 0.
     */
    public static int select(double[] scores) {
        if( scores.length == 0 )
            throw new IllegalArgumentException("No frames");
        // Start from the centre frame; another frame replaces it only if it
        // scores clearly higher.
        int best = scores.length / 2;
        // With an invalid centre, starting at 0 lets the loop's validity test hand the lead to the
        // first valid score.
        if( !validScore(scores[best]) )
            best = 0;
        for(int i=0; i<scores.length; i++) {
            if( !validScore(scores[i]) )
                continue;
            if( !validScore(scores[best]) || scores[i] > scores[best] + 0.05 )
                best = i;
        }
        // If even the best score is very low, fall back to the centre frame.
        if( scores[best] < 0.1 && validScore(scores[scores.length / 2]) )
            best = scores.length / 2;
        return best;
    }

    /**
     * Zero counts as valid; negative, NaN and infinite values do not.
     */
    private static boolean validScore(double score) {
        return score >= 0 && !Double.isNaN(score) && !Double.isInfinite(score);
    }

    /**
     * Result of align. (dx, dy) is the shift applied to the moving image. error is the mean
     * absolute difference on the fine grid, and brightnessDifference is the mean of moving minus
     * reference. badFraction is the share of differences above 12, and worstBlock is the highest
     * mean in a 4×4 grid. accepted combines all of the checks.
     */
    public static final class Alignment {
        public final int dx, dy;
        public final double error, brightnessDifference, badFraction, worstBlock;
        public final boolean accepted;

        Alignment(int dx, int dy, double error, double brightnessDifference,
                  double badFraction, double worstBlock, boolean accepted) {
            this.dx = dx;
            this.dy = dy;
            this.error = error;
            this.brightnessDifference = brightnessDifference;
            this.badFraction = badFraction;
            this.worstBlock = worstBlock;
            this.accepted = accepted;
        }
    }

    /**
     * Tries every integer shift within ±radius on smoothed images, sampling every third pixel. It
     * then re-measures at the winning shift on every second pixel and accepts only if all
     * thresholds pass. border = radius+3 keeps (y+dy)*width+x+dx inside the array.
     */
    public static Alignment align(Gray reference, Gray moving, int radius) {
        if( reference.width != moving.width || reference.height != moving.height ||
                radius < 0 || radius > 8 )
            throw new IllegalArgumentException("Alignment shape/radius");
        int width = reference.width;
        int height = reference.height;
        int border = radius + 3;
        int[] referenceSmooth = smooth(reference);
        int[] movingSmooth = smooth(moving);

        // Coarse pass, sampling every third pixel, for every candidate displacement.
        int startX = Math.max(border, width / 12);
        int endX = Math.min(width - border, width - width / 12);
        int startY = Math.max(border, height / 12);
        int endY = Math.min(height - border, height - height / 12);
        // Grid of (2r+1)² cells at index (dy+r)*(2r+1)+dx+r. For r = 2 that is 25 cells, and dx =
        // dy = −2 sits at 0.
        double[] errors = new double[(radius * 2 + 1) * (radius * 2 + 1)];
        double best = Double.POSITIVE_INFINITY;
        int bestDx = 0, bestDy = 0;
        for(int dy=-radius; dy<=radius; dy++) {
            for(int dx=-radius; dx<=radius; dx++) {
                long error = 0;
                int samples = 0;
                for(int y=startY; y<endY; y+=3) {
                    for(int x=startX; x<endX; x+=3) {
                        // Each difference is capped at 32, so a few very large mismatches weigh no
                        // more than 32 apiece.
                        error += Math.min(32, Math.abs(
                                referenceSmooth[y * width + x] -
                                movingSmooth[(y + dy) * width + x + dx]));
                        samples++;
                    }
                }
                // An empty window gives infinity. Example: width 16 with radius 8 gives startX 11
                // and endX 5.
                double normalizedError = samples == 0 ? Double.POSITIVE_INFINITY : (double) error / samples;
                errors[(dy + radius) * (radius * 2 + 1) + dx + radius] = normalizedError;
                // On a tie, prefer the smallest displacement.
                if( normalizedError < best - 1e-9 ||
                        Math.abs(normalizedError - best) < 1e-9 &&
                        dx * dx + dy * dy < bestDx * bestDx + bestDy * bestDy ) {
                    best = normalizedError;
                    bestDx = dx;
                    bestDy = dy;
                }
            }
        }

        // The second-best score is taken from displacements more than one cell
        // away from the chosen minimum, so an ambiguous minimum is rejected.
        double secondBest = Double.POSITIVE_INFINITY;
        for(int dy=-radius; dy<=radius; dy++) {
            for(int dx=-radius; dx<=radius; dx++) {
                // Chebyshev distance above 1 excludes the minimum and its eight neighbours. With
                // radius 0, or radius 1 and a centred minimum, every cell is excluded. secondBest
                // then stays infinite and the margin check passes.
                if( Math.max(Math.abs(dx - bestDx), Math.abs(dy - bestDy)) > 1 )
                    secondBest = Math.min(secondBest,
                            errors[(dy + radius) * (radius * 2 + 1) + dx + radius]);
            }
        }

        // Finer validation at the chosen displacement. Four-by-four block
        // accounting keeps a local mismatch from disappearing in the global mean.
        long sum = 0, signed = 0;
        long[] blockSums = new long[16];
        int[] blockCounts = new int[16];
        int samples = 0, outliers = 0;
        for(int y=startY; y<endY; y+=2) {
            for(int x=startX; x<endX; x+=2) {
                // Moving minus reference, so a positive brightnessDifference means the moving
                // frame is brighter.
                int difference = movingSmooth[(y + bestDy) * width + x + bestDx] -
                        referenceSmooth[y * width + x];
                int absolute = Math.abs(difference);
                // Scales the offset inside the window to a band 0..3 for the row and for the
                // column. Math.max(1, …) avoids dividing by zero, and Math.min(3, …) caps the last
                // band. Example: offset 60 in a 100-wide window gives band 240/100 = 2.
                int block = Math.min(3, ((y - startY) * 4) / Math.max(1, endY - startY)) * 4 +
                        Math.min(3, ((x - startX) * 4) / Math.max(1, endX - startX));
                sum += absolute;
                signed += difference;
                samples++;
                if( absolute > 12 )
                    outliers++;
                blockSums[block] += absolute;
                blockCounts[block]++;
            }
        }
        // These fallbacks fail the mean, brightness and bad-fraction thresholds, so an empty
        // window is never accepted.
        double meanError = samples == 0 ? 255 : (double) sum / samples;
        double brightnessDifference = samples == 0 ? 255 : (double) signed / samples;
        double badFraction = samples == 0 ? 1 : (double) outliers / samples;
        double worstBlock = 0;
        for(int i=0; i<blockSums.length; i++) {
            if( blockCounts[i] > 0 )
                worstBlock = Math.max(worstBlock, (double) blockSums[i] / blockCounts[i]);
        }
        // All checks must hold together. sharpness(reference) smooths the reference again here.
        // The last clause rejects a shift on the edge of the range, where the real minimum may lie
        // outside the search.
        boolean accepted =
                meanError <= 4.0 &&
                Math.abs(brightnessDifference) <= 2.5 &&
                badFraction <= 0.020 &&
                worstBlock <= 8.0 &&
                sharpness(reference) >= 0.10 &&
                secondBest - best >= 0.12 &&
                (radius == 0 || Math.abs(bestDx) < radius && Math.abs(bestDy) < radius);
        return new Alignment(bestDx, bestDy, meanError, brightnessDifference,
                badFraction, worstBlock, accepted);
    }

    /** Blend an already-aligned overlay. Pixels above the threshold, clipped
     *  pixels and strongly disagreeing pixels keep the base value. */
    public static int blendPixel(int base, int overlay, int threshold) {
        // Any threshold above 18 returns base untouched. Otherwise every base channel must lie in
        // 8..247 and each overlay channel must be within 16 of it. The blended result is forced
        // opaque, while base keeps its own alpha.
        if( threshold <= 18 ) {
            int br = (base >>> 16) & 255, bg = (base >>> 8) & 255, bb = base & 255;
            int or = (overlay >>> 16) & 255, og = (overlay >>> 8) & 255, ob = overlay & 255;
            if( br >= 8 && bg >= 8 && bb >= 8 && br <= 247 && bg <= 247 && bb <= 247 &&
                    Math.abs(br - or) <= 16 && Math.abs(bg - og) <= 16 && Math.abs(bb - ob) <= 16 ) {
                // A 3:1 blend toward base with rounding: base 100 and overlay 112 give
                // (300+112+2)/4 = 103.
                int r = (br * 3 + or + 2) / 4;
                int g = (bg * 3 + og + 2) / 4;
                int b = (bb * 3 + ob + 2) / 4;
                return 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return base;
    }

    /**
     * Integer weights 77/150/29 approximate BT.601 and sum to 256, so >>8 divides them out and
     * +128 rounds. Alpha is ignored. White gives (65280+128)>>8 = 255.
     */
    public static int luma(int argb) {
        return (((argb >>> 16) & 255) * 77 + ((argb >>> 8) & 255) * 150 +
                (argb & 255) * 29 + 128) >> 8;
    }
}
