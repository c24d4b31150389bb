/*
 * Decodes every frame at one sample size, starts a running average from the first two, folds in
 * each later frame with its position, then brightens the average into the returned bitmap. Each
 * local bitmap reference is cleared once that frame has been handed to the average, so the finally
 * block recycles only frames not yet added. It always destroys the average data. It rejects fewer
 * than 2 or more than 8 frames, or any frame that fails to decode, with IllegalArgumentException.
 */
package net.sourceforge.ralsario;

import android.graphics.Bitmap;

import java.util.List;

/** Averages 2 to 8 encoded frames into a single noise-reduced bitmap. */
final class PilotNoiseReduction {
	private PilotNoiseReduction() {
	}

	static Bitmap process(HDRProcessor hdrProcessor, List<byte[]> frames,
			int nImages, long targetWidth, float strength)
			throws HDRProcessorException {
		if( frames.size() < 2 || frames.size() > 8 )
			throw new IllegalArgumentException("NR input count");
		Bitmap prevInput = null;
		Bitmap result = null;
		Bitmap newBitmap = null;
		HDRProcessor.AvgData avg = null;
		int sampleSize = hdrProcessor.getAvgSampleSize(nImages, targetWidth);

		try {
			int width;
			int height;

			prevInput = ImageUtils.loadBitmap(frames.get(0), false, sampleSize);
			newBitmap = ImageUtils.loadBitmap(frames.get(1), false, sampleSize);
			if( prevInput == null || newBitmap == null )
				throw new IllegalArgumentException("NR decode failed");
			// Taken from the first frame and reused for every later update and for brightening.
			width = prevInput.getWidth();
			height = prevInput.getHeight();

			avg = hdrProcessor.processAvg(prevInput, newBitmap, 1.0f,
					nImages, targetWidth, strength);
			// once averaging has started, only a frame that fails to be added is recycled here
			prevInput = null;
			newBitmap = null;
			for(int i = 2; i < frames.size(); i++) {
				newBitmap = ImageUtils.loadBitmap(frames.get(i), false, sampleSize);
				// i is the frame's zero-based position, passed to updateAvg.
				if( newBitmap != null )
					hdrProcessor.updateAvg(avg, width, height, newBitmap, i,
							nImages, targetWidth, strength);
				else
					throw new IllegalArgumentException("NR decode failed");
				// Cleared after a successful update, so only a frame whose update threw is
				// recycled below.
				newBitmap = null;
			}
			result = hdrProcessor.avgBrighten(avg, width, height,
					nImages, targetWidth);
		}
		finally {
			// The average is destroyed on both success and failure, after the result has been
			// produced.
			if( avg != null )
				avg.destroy();
			if( prevInput != null && !prevInput.isRecycled() )
				prevInput.recycle();
			if( newBitmap != null && !newBitmap.isRecycled() )
				newBitmap.recycle();
		}
		return result;
	}
}
