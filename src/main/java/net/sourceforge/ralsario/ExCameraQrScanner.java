/*
 * Repeatedly copies the on-screen camera preview, looks for a QR code in it, and shows a confirmed
 * result as a button with a corner marker over the preview. A main-thread tick, every 900 ms or
 * every 350 ms while a candidate awaits confirmation, checks many activity and camera conditions
 * before asking PixelCopy for a frame. Each copy is downscaled so its longer edge is at most 800
 * px. The frame is converted to 8-bit luma and decoded on a low-priority worker thread, then
 * posted back to the main thread, where the stability tracker must see the same text twice before
 * anything is shown. A generation counter marks outstanding frames stale; it is bumped on pause,
 * capture, enable changes and camera or size changes, so late results are thrown away.
 */
package net.sourceforge.ralsario;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import net.sourceforge.ralsario.cameracontroller.CameraController;

import org.json.JSONException;
import org.json.JSONObject;

/** Scans copies of the camera preview for QR codes and shows the confirmed result above the controls. */
public final class ExCameraQrScanner {
  /**
   * Caps the longer edge of the copied frame; for example, a 1080x2400 preview scales by 800/2400
   * to 360x800.
   */
  private static final int MAX_EDGE = 800;
  /**
   * Tick period when idle, tick period while a candidate awaits its second sighting, and the pause
   * after a capture.
   */
  private static final long INTERVAL_MS = 900, CONFIRM_INTERVAL_MS = 350, CAPTURE_COOLDOWN_MS = 1500L;

  private final MainActivity activity;
  private final ViewGroup root;
  private final Handler ui = new Handler(Looper.getMainLooper());
  private final HandlerThread thread = new HandlerThread("ExCameraQR", Process.THREAD_PRIORITY_LOWEST);
  private final Handler worker;
  private final ExCameraQrDecoder decoder = new ExCameraQrDecoder();
  private final ExCameraQrStability stability = new ExCameraQrStability();
  private final Marker marker;
  private final Button resultButton;
  private final KeyguardManager keyguard;
  private final Runnable tick = this::tick;
  /**
   * Volatile because current() reads these on the worker thread.
   */
  private volatile boolean enabled = true, resumed;
  private volatile boolean closed;
  /**
   * notBefore is an elapsedRealtime deadline: ticks skip work and in-flight results are discarded
   * until it passes. The decode timings are written on the worker thread.
   */
  private volatile long notBefore, lastDecodeNs, totalDecodeNs, maxDecodeNs;
  /**
   * Each request records this value, and a mismatch later means its result is stale.
   */
  private volatile int generation;
  /**
   * Used only on the main thread; it keeps at most one PixelCopy outstanding.
   */
  private boolean inFlight;
  /**
   * Bitmap returned by the last copy, reused by the next request if the size still matches.
   */
  private Bitmap idleBitmap;
  /**
   * Reused across frames and touched only on the worker thread.
   */
  private int[] pixels;
  private byte[] luminance;
  /**
   * Content currently shown on the button; read by click handlers and getVisibleContent().
   */
  private volatile ExCameraQrContent visible;
  /**
   * Last camera, controller and preview size, compared on each tick to detect changes that move
   * the box.
   */
  private int lastCamera = -1, lastWidth, lastHeight;
  private Object lastController;
  private long copyRequests, copyFailures, decodedFrames, discardedFrames, capturePauses;
  private long lastSubmitNs, totalSubmitNs, maxSubmitNs;

  ExCameraQrScanner(MainActivity activity) {
    this.activity = activity;
    keyguard = (KeyguardManager)activity.getSystemService(Context.KEYGUARD_SERVICE);
    // The marker overlay and result button live in the preview's parent, so box coordinates are
    // relative to it.
    root = (ViewGroup)activity.findViewById(R.id.preview).getParent();
    marker = new Marker();
    root.getOverlay().add(marker);
    // Keeps the marker covering the whole root and resizes the button on every relayout.
    root.addOnLayoutChangeListener((view, l, t, r, b, ol, ot, or, ob) -> {
      marker.layout(0, 0, r-l, b-t);
      updateButtonLayout();
    });
    // The listener only fires on later layouts, so the current size is applied now.
    marker.layout(0, 0, root.getWidth(), root.getHeight());

    resultButton = new Button(activity);
    resultButton.setTag("excamera_qr_result");
    resultButton.setAllCaps(false);
    resultButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    resultButton.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    resultButton.setTextColor(Color.WHITE);
    resultButton.setSingleLine(true);
    resultButton.setEllipsize(TextUtils.TruncateAt.MIDDLE);
    resultButton.setMinHeight(0);
    resultButton.setMinimumHeight(0);
    resultButton.setMinWidth(0);
    resultButton.setMinimumWidth(0);
    resultButton.setPadding(dp(18), 0, dp(18), 0);
    resultButton.setStateListAnimator(null);
    GradientDrawable background = new GradientDrawable();
    background.setColor(0xed14212a);
    background.setCornerRadius(dp(24));
    background.setStroke(dp(1), 0x99ffffff);
    resultButton.setBackground(background);
    resultButton.setVisibility(View.GONE);
    // These params are replaced at once by updateButtonLayout().
    root.addView(resultButton, new RelativeLayout.LayoutParams(dp(280), dp(48)));
    resultButton.setOnClickListener(view -> activateResult());
    resultButton.setOnLongClickListener(view -> {
      // A long press always shows the raw text, even for web links.
      if( visible != null )
        showContent(visible);
      return true;
    });
    updateButtonLayout();

    // The thread must be started before its looper exists for the worker handler.
    thread.start();
    worker = new Handler(thread.getLooper());
  }

  /**
   * Converts dp to pixels; for example, at density 2.75, 18 dp gives 49.5, which rounds to 50 px.
   */
  private int dp(int value) {
    return Math.round(value*activity.getResources().getDisplayMetrics().density);
  }

  private void updateButtonLayout() {
    if( resultButton == null )
      return;
    // Root width minus 152 dp, clamped to 180–320 dp; for example, a 400 dp root gives 248 dp.
    int width = Math.min(dp(320), Math.max(dp(180), root.getWidth()-dp(152)));
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, dp(48));
    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
    params.addRule(RelativeLayout.ABOVE, activity.getPilotControls().getQrAnchorId());
    params.bottomMargin = dp(12);
    resultButton.setLayoutParams(params);
  }

  public void onResume() {
    if( closed )
      return;
    resumed = true;
    // The first tick and the first scan both wait 700 ms after resume.
    notBefore = SystemClock.elapsedRealtime() + 700;
    // Removing the tick first keeps a repeated onResume from starting a second loop.
    ui.removeCallbacks(tick);
    ui.postDelayed(tick, 700);
  }

  public void onPause() {
    resumed = false;
    // Invalidates any copy still in flight.
    generation++;
    ui.removeCallbacks(tick);
    clearResult();
  }

  public void close() {
    onPause();
    closed = true;
    if( idleBitmap != null ) {
      idleBitmap.recycle();
      idleBitmap = null;
    }
    // If a copy is outstanding, its posted result quits the thread instead, so the worker is not
    // stopped before the callback arrives.
    if( !inFlight )
      thread.quitSafely();
  }

  /**
   * May be called off the main thread. generation and notBefore are volatile, but the counter and
   * views are touched only on the main thread, so that part is posted there.
   */
  public void pauseForCapture() {
    notBefore = SystemClock.elapsedRealtime() + CAPTURE_COOLDOWN_MS;
    generation++;
    if( Looper.myLooper() == Looper.getMainLooper() ) {
      capturePauses++;
      clearResult();
    }
    else
      ui.post(() -> {
        capturePauses++;
        clearResult();
      });
  }

  public void setEnabled(boolean active) {
    enabled = active;
    generation++;
    clearResult();
  }

  private boolean eligible() {
    // Scans only in "auto" pilot mode with the back camera, a started and settled still preview,
    // focus, no popup, an unlocked keyguard and no images waiting to be saved.
    return enabled && resumed && !closed && !activity.isFinishing() && !activity.isAppPaused() && !activity.isCameraInBackground() && !activity.popupIsOpen() && activity.hasWindowFocus() && (keyguard == null || !keyguard.isKeyguardLocked()) && activity.getPilotControls() != null && "auto".equals(activity.getPilotControls().getMode()) && activity.getPreview().getCameraController() != null && activity.getPreview().getCameraController().getFacing() == CameraController.Facing.FACING_BACK && activity.getPreview().isPreviewStarted() && !activity.getPreview().isPreviewStarting() && !activity.getPreview().isTakingPhotoOrOnTimer() && !activity.getPreview().isVideo() && !activity.getPreview().isPilotVideoTransitioning() && !activity.isPilotWarmingUp() && activity.getApplicationInterface().getImageSaver().getNImagesToSave() == 0;
  }

  private void tick() {
    // Once paused or closed, the loop stops rescheduling itself; onResume restarts it.
    if( !resumed || closed )
      return;
    long now = SystemClock.elapsedRealtime();
    // expire() returns true when the shown payload was not re-seen in time.
    if( stability.expire(now) )
      hideResult();

    // While scanning is not allowed, any shown result or pending candidate is dropped, but polling
    // continues.
    if( !eligible() || now < notBefore ) {
      if( visible != null || stability.isConfirming() ) {
        generation++;
        clearResult();
      }
      ui.postDelayed(tick, stability.isConfirming() ? CONFIRM_INTERVAL_MS : INTERVAL_MS);
      return;
    }
    View preview = activity.getPreview().getView();
    int camera = activity.getPreview().getCameraId();
    CameraController controller = activity.getPreview().getCameraController();
    // A new camera, a new controller or a resized preview makes old boxes and pending frames
    // meaningless.
    if( camera != lastCamera || controller != lastController || preview.getWidth() != lastWidth || preview.getHeight() != lastHeight ) {
      generation++;
      clearResult();
      lastCamera = camera;
      lastController = controller;
      lastWidth = preview.getWidth();
      lastHeight = preview.getHeight();
    }
    // Hides the button once the tracker no longer treats the payload as current.
    if( !stability.isVisible(now) && visible != null )
      hideResult();
    // Skips zero-size previews and never overlaps requests.
    if( !inFlight && preview.getWidth() > 0 && preview.getHeight() > 0 )
      requestFrame(preview);
    ui.postDelayed(tick, stability.isConfirming() ? CONFIRM_INTERVAL_MS : INTERVAL_MS);
  }

  private void requestFrame(View preview) {
    int[] previewLocation = new int[2];
    preview.getLocationInWindow(previewLocation);
    // PixelCopy from a window takes window coordinates.
    Rect previewRect = new Rect(previewLocation[0], previewLocation[1], previewLocation[0]+preview.getWidth(), previewLocation[1]+preview.getHeight());
    int[] rootLocation = new int[2];
    root.getLocationInWindow(rootLocation);
    RectF box = new RectF(previewRect);
    // The same rectangle in root coordinates, used later to place the marker.
    box.offset(-rootLocation[0], -rootLocation[1]);
    // Limited to 1 so that small previews are never upscaled.
    float scale = Math.min(1, (float)MAX_EDGE/Math.max(previewRect.width(), previewRect.height()));
    int width = Math.max(1, Math.round(previewRect.width()*scale));
    int height = Math.max(1, Math.round(previewRect.height()*scale));
    long captureStartNs = SystemClock.elapsedRealtimeNanos();
    Bitmap reused = idleBitmap;
    idleBitmap = null;
    try {
      // A reused bitmap of the wrong size is freed and a new one is allocated.
      if( reused != null && (reused.getWidth() != width || reused.getHeight() != height) ) {
        reused.recycle();
        reused = null;
      }
      if( reused == null )
        reused = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      final int requestGeneration = generation;
      final Bitmap bitmap = reused;
      inFlight = true;
      copyRequests++;
      // The callback runs on the worker handler, not the main thread.
      PixelCopy.request(activity.getWindow(), previewRect, bitmap, result -> decodeFrame(bitmap, box, result, requestGeneration), worker);
    }
    catch(IllegalArgumentException | IllegalStateException | OutOfMemoryError e) {
      inFlight = false;
      copyFailures++;
      if( reused != null )
        reused.recycle();
      notBefore = SystemClock.elapsedRealtime() + 5000;
    }
    lastSubmitNs = SystemClock.elapsedRealtimeNanos()-captureStartNs;
    totalSubmitNs += lastSubmitNs;
    maxSubmitNs = Math.max(maxSubmitNs, lastSubmitNs);
    // A submit that takes over 12 ms also triggers a 5 s back-off.
    if( lastSubmitNs > 12_000_000 )
      notBefore = SystemClock.elapsedRealtime() + 5000;
  }

  private boolean current(int requestGeneration) {
    // Called on both threads; it reads only volatile fields apart from the clock.
    return requestGeneration == generation && resumed && enabled && !closed && SystemClock.elapsedRealtime() >= notBefore;
  }

  private void decodeFrame(Bitmap bitmap, RectF box, int copyResult, int requestGeneration) {
    long start = SystemClock.elapsedRealtimeNanos();
    ExCameraQrDecoder.Detection detection = null;
    boolean decoded = false;
    // A failed copy is not decoded, but the bitmap is still handed back below.
    if( copyResult == PixelCopy.SUCCESS ) {
      try {
        if( current(requestGeneration) ) {
        int bitmapWidth = bitmap.getWidth(), bitmapHeight = bitmap.getHeight(), count = bitmapWidth*bitmapHeight;
        // The buffers are reallocated only when the pixel count changes.
        if( pixels == null || pixels.length != count ) {
          pixels = new int[count];
          luminance = new byte[count];
        }
        bitmap.getPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
        // Approximate luma as (R + 2G + B) / 4, stopping early if the request went stale.
        for(int y = 0; y < bitmapHeight && current(requestGeneration); y++)
          for(int i = y*bitmapWidth, stop = i+bitmapWidth; i < stop; i++) {
            int argb = pixels[i];
            // For example, white gives 1020>>2 = 255, and pure red gives 255>>2 = 63.
            luminance[i] = (byte)((((argb >> 16) & 0xff) + 2*((argb >> 8) & 0xff) + (argb & 0xff)) >> 2);
          }
        // Checked again so that a conversion loop which stopped early is not decoded.
        if( current(requestGeneration) ) {
          decoded = true;
          detection = decoder.decode(luminance, bitmapWidth, bitmapHeight);
        }
        }
      }
      catch(RuntimeException | OutOfMemoryError ignored) {
      }
    }
    // Time is counted even for skipped frames, and the diagnostics average it per copy request.
    lastDecodeNs = SystemClock.elapsedRealtimeNanos()-start;
    totalDecodeNs += lastDecodeNs;
    maxDecodeNs = Math.max(maxDecodeNs, lastDecodeNs);
    final boolean decodedFrameResult = decoded;
    final ExCameraQrDecoder.Detection decodedDetection = detection;
    ui.post(() -> {
      // Cleared first so the next tick may request a frame.
      inFlight = false;
      // close() left the thread running because a copy was outstanding, so cleanup finishes here.
      if( closed ) {
        bitmap.recycle();
        thread.quitSafely();
        return;
      }
      idleBitmap = bitmap;
      if( copyResult != PixelCopy.SUCCESS )
        copyFailures++;
      if( decodedFrameResult )
        decodedFrames++;
      // State may have changed during decoding, so the checks are repeated.
      if( !current(requestGeneration) || !eligible() ) {
        discardedFrames++;
        return;
      }
      // The result is shown only when the tracker confirms the text.
      if( decodedDetection != null && stability.observe(decodedDetection.content.text, SystemClock.elapsedRealtime()) )
        showResult(decodedDetection, box);
      // A decode slower than 120 ms pauses scanning for 2 s.
      if( lastDecodeNs > 120_000_000 )
        notBefore = SystemClock.elapsedRealtime() + 2000;
    });
  }

  private void showResult(ExCameraQrDecoder.Detection detection, RectF box) {
    visible = detection.content;
    // Text is set only on change, which avoids needless relayouts.
    if( !TextUtils.equals(resultButton.getText(), visible.label()) )
      resultButton.setText(visible.label());
    resultButton.setContentDescription("QR-kode. " + visible.label() + ". Hold inne for å vise innholdet.");
    resultButton.setVisibility(View.VISIBLE);
    // Detection edges are fractions of the frame mapped into the box; for example, left 0.25 in a
    // box starting at 0 and 1080 wide gives 270.
    marker.setBox(new RectF(box.left + detection.left * box.width(), box.top + detection.top * box.height(), box.left + detection.right * box.width(), box.top + detection.bottom * box.height()));
  }

  private void hideResult() {
    visible = null;
    resultButton.setVisibility(View.GONE);
    marker.setBox(null);
  }

  private void clearResult() {
    // Resetting the tracker means the next display again needs two sightings.
    stability.clear();
    hideResult();
  }

  private void activateResult() {
    ExCameraQrContent content = visible;
    if( content == null )
      return;
    // Content without a web URL opens the text dialog instead.
    if( content.webUrl == null ) {
      showContent(content);
      return;
    }
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(content.webUrl));
      intent.addCategory(Intent.CATEGORY_BROWSABLE);
      activity.startActivity(intent);
    }
    catch(ActivityNotFoundException | SecurityException e) {
      showContent(content);
    }
  }

  private void showContent(ExCameraQrContent content) {
    TextView text = new TextView(activity);
    text.setText(content.text);
    text.setTextIsSelectable(true);
    text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    text.setPadding(dp(20), dp(12), dp(20), dp(12));
    ScrollView scroll = new ScrollView(activity);
    scroll.addView(text);
    new AlertDialog.Builder(activity)
      .setTitle("QR-innhold")
      .setView(scroll)
      .setPositiveButton("Kopier", (dialog, which) -> {
        ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("QR-innhold", content.text));
        // Android 13 and later show their own clipboard confirmation, so the toast is only for
        // older versions.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU )
          Toast.makeText(activity, "Kopiert", Toast.LENGTH_SHORT).show();
      })
      .setNegativeButton("Lukk", null)
      .show();
  }

  public JSONObject diagnostics() {
    JSONObject json = new JSONObject();
    try {
      // Means divide by copyRequests, and zero requests yields 0.0.
      json.put("copy_requests", copyRequests).put("copy_failures", copyFailures).put("decoded_frames", decodedFrames).put("discarded_frames", discardedFrames).put("capture_pauses", capturePauses).put("in_flight", inFlight)
        .put("max_submit_ms", maxSubmitNs/1_000_000.0).put("last_submit_ms", lastSubmitNs/1_000_000.0)
        .put("max_decode_ms", maxDecodeNs/1_000_000.0).put("last_decode_ms", lastDecodeNs/1_000_000.0)
        .put("mean_submit_ms", copyRequests == 0 ? 0.0 : totalSubmitNs/1_000_000.0/copyRequests).put("mean_worker_ms_per_copy", copyRequests == 0 ? 0.0 : totalDecodeNs/1_000_000.0/copyRequests)
        .put("max_frame_edge", MAX_EDGE);
    }
    catch(JSONException ignored) {
    }
    return json;
  }

  public ExCameraQrContent getVisibleContent() {
    return visible;
  }

  /**
   * Overlay drawing four L-shaped corner brackets around the detected code.
   */
  private final class Marker extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF box;
    /**
     * 8 line segments of 4 coordinates each, two segments per corner.
     */
    private final float[] corners = new float[32];

    Marker() {
      super(activity);
      setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      paint.setColor(0xfff6b185); paint.setStrokeWidth(dp(2)); paint.setStyle(Paint.Style.STROKE);
    }

    void setBox(RectF value) {
      box = value;
      if( value != null )
        updateCorners();
      invalidate();
    }

    private void updateCorners() {
      if( box == null )
        return;
      // Bracket arm length is 18 dp, or a quarter of the shorter side of the box if that is
      // smaller.
      float length = Math.min(dp(18), Math.min(box.width(), box.height())/4f);
      float left = box.left, top = box.top, right = box.right, bottom = box.bottom;
      System.arraycopy(new float[]{left, top+length, left, top, left, top, left+length, top, right-length, top, right, top, right, top, right, top+length, left, bottom-length, left, bottom, left, bottom, left+length, bottom, right-length, bottom, right, bottom, right, bottom-length, right, bottom}, 0, corners, 0, corners.length);
    }

    @Override protected void onDraw(Canvas canvas) {
      if( box != null )
        canvas.drawLines(corners, paint);
    }
  }
}
