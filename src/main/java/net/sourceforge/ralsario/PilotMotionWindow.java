/*
 * Keeps up to 64 timestamped angular speeds in a circular buffer and reports their
 * root-mean-square over the last 350 ms before the caller's clock. add stores only positive,
 * finite, strictly increasing timestamps, so a late or repeated sample is dropped. estimate
 * decides whether enough recent data backs the value.
 */
package net.sourceforge.ralsario;

/**
 * Timestamped ring of angular speeds, used to estimate recent motion.  All access is synchronized.
 */
public final class PilotMotionWindow {
	public static final class Estimate {
		public final double radiansPerSecond;
		public final boolean fresh;

		Estimate(double radiansPerSecond, boolean fresh) {
			this.radiansPerSecond = radiansPerSecond;
			this.fresh = fresh;
		}
	}

	private static final long MAX_AGE_NS = 350_000_000L;
	private static final long MAX_GAP_NS = 200_000_000L;
	private static final int MIN_SAMPLES = 4;
	private static final long MIN_SPAN_NS = 120_000_000L;
	private final long[] times = new long[64];
	private final double[] speeds = new double[64];
	private int count;
	private int next;

	public synchronized void clear() {
		count = 0;
		next = 0;
	}

	public synchronized void add(long elapsedRealtimeNs, double x, double y, double z) {
		double speed = Math.sqrt(x * x + y * y + z * z);
		if( elapsedRealtimeNs <= 0L || Double.isNaN(speed) || Double.isInfinite(speed) )
			return;
		if( count > 0 ) {
			// This is the slot written last; adding the length first keeps the index non-negative
			// when next is 0.
			int lastIndex = (next + times.length - 1) % times.length;
			if( elapsedRealtimeNs <= times[lastIndex] )
				return;
		}
		times[next] = elapsedRealtimeNs;
		speeds[next] = speed;
		next = (next + 1) % times.length;
		// With 64 samples stored, count stays at 64 and each add overwrites the oldest slot.
		count = Math.min(count + 1, times.length);
	}

	public synchronized Estimate estimate(long nowElapsedRealtimeNs) {
		double sumSquares = 0.0;
		int used = 0;
		long first = Long.MAX_VALUE;
		long last = 0L;
		// Slot order is irrelevant because only ages and the min/max times are used.
		for(int i = 0; i < count; i++) {
			long t = times[i];
			long age = nowElapsedRealtimeNs - t;
			if( age < 0L || age > MAX_AGE_NS )
				continue;
			sumSquares += speeds[i] * speeds[i];
			used++;
			first = Math.min(first, t);
			last = Math.max(last, t);
		}
		// For example, samples at now minus 300, 200, 100 and 50 ms are fresh: 4 samples spanning
		// 250 ms, the newest 50 ms old.
		boolean fresh = used >= MIN_SAMPLES &&
				(last - first) >= MIN_SPAN_NS &&
				nowElapsedRealtimeNs - last <= MAX_GAP_NS;
		// Yields 0 when no sample lies within the age window.
		return new Estimate(used == 0 ? 0.0 : Math.sqrt(sumSquares / used), fresh);
	}
}
