/*
 * Requires a QR payload to be decoded twice within 2500 ms before it is shown, then keeps it shown
 * while it is re-seen within 3500 ms. Time comes only from the caller, so the class holds no clock
 * or threads.
 */
package net.sourceforge.ralsario;

/** Pure state machine for requiring repeated identical QR decodes before display. */
public final class ExCameraQrStability {
  public static final long CONFIRM_WINDOW_MS = 2500, VISIBLE_HOLD_MS = 3500;

  private String candidate, visible;
  private long candidateTime, lastSeen;

  /** Returns true when the payload is already shown or has now been seen twice within the confirm window. */
  public boolean observe(String text, long now) {
    if( text == null )
      return false;
    if( text.equals(visible) ) {
      lastSeen = now;
      return true;
    }
    // For example, a sighting at 1000 and again at 3400 confirms, but a second sighting at 3600
    // only restarts the candidate.
    if( text.equals(candidate) && now-candidateTime <= CONFIRM_WINDOW_MS ) {
      visible = text;
      lastSeen = now;
      candidate = null;
      return true;
    }
    candidate = text;
    candidateTime = now;
    return false;
  }

  public boolean isVisible(long now) { return visible != null && now-lastSeen <= VISIBLE_HOLD_MS; }
  /**
   * Drops a stale candidate and returns true only when a shown payload has just lapsed.
   */
  public boolean expire(long now) {
    if( candidate != null && now-candidateTime > CONFIRM_WINDOW_MS )
      candidate = null;
    if( visible != null && !isVisible(now) ) {
      visible = null;
      return true;
    }
    return false;
  }
  public boolean isConfirming() { return candidate != null; }

  public void clear() { candidate = null; visible = null; }
}
