/*
 * Shows a notice only once blocking with pending work has lasted DELAY_MS without a break.
 */
package net.sourceforge.ralsario.ui;

final class ProcessingNotice {

	private static final long DELAY_MS = 800L;

	/**
	 * A value of -1 means no blocked period is being timed.
	 */
	private long blockedSince = -1L;

	boolean shouldShow(boolean blocking, int pendingCount, long nowMs) {
		if( !blocking || pendingCount <= 0 ) {
			reset();
			return false;
		}
		if( blockedSince < 0 ) {
			blockedSince = nowMs;
		}
		// For example, blocked since 1000 gives true at 1800 and false at 1799.
		return nowMs - blockedSince >= DELAY_MS;
	}

	void reset() {
		blockedSince = -1L;
	}
}
