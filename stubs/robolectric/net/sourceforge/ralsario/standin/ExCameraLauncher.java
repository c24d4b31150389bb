/*
 * The host's part of starting ExCamera under Robolectric, as a launcher would: it sets the
 * device, installs the stand-ins, grants the camera permission, starts MainActivity (with a
 * shortcut action if asked), lets it settle, runs the steps a user asks for, writes a PNG
 * screenshot and prints what the screen shows. Options are system properties (README). This is
 * not part of the app.
 */
package net.sourceforge.ralsario.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import net.sourceforge.ralsario.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = ExCameraLauncher.SCREEN)
public class ExCameraLauncher {
    public static final String SCREEN = "w360dp-h640dp-port-hdpi";

    /** Installs the stand-ins for the device, grants the camera and starts MainActivity. */
    public static MainActivity start(String manufacturer, String model, String action) {
        Application app = RuntimeEnvironment.getApplication();
        StandIn.install(app, manufacturer, model);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Intent intent = new Intent(app, MainActivity.class).setAction(action != null ? action : Intent.ACTION_MAIN);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().windowFocusChanged(true).get();
        StandIn.settle(1500);
        return activity;
    }

    @Test
    public void launch() throws Exception {
        if( Boolean.getBoolean("excamera.turned") )
            turn();
        MainActivity activity = start(System.getProperty("excamera.manufacturer", "i.safe MOBILE"),
                System.getProperty("excamera.model", "IS540"), System.getProperty("excamera.action"));
        StandIn.light = System.getProperty("excamera.light", "bright");
        StandIn.qrText = System.getProperty("excamera.qr");
        StandIn.shake = Double.parseDouble(System.getProperty("excamera.shake", "0.005"));
        String steps = System.getProperty("excamera.steps", "");
        StandIn.settle(1500);
        for(String step : steps.split(";")) {
            if( step.isEmpty() )
                continue;
            System.out.println("> " + step);
            perform(activity, step.trim());
        }
        File screenshot = new File(System.getProperty("excamera.screenshot", "target/excamera.png"));
        screenshot(activity, screenshot);
        System.out.println(describe(activity));
        System.out.println("Screenshot: " + screenshot.getAbsolutePath());
    }

    /** One user step: click:TEXT, long:TEXT, menu:TITLE, dialog:BUTTON, item:N, shutter (a tap through the window), volume, back, swipe:left|right, wait:MS, answer-audio:grant|deny. */
    public static void perform(MainActivity activity, String step) {
        String name = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String value = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        switch( name ) {
            case "click":
                touch(find(activity, value), 0, 0);
                break;
            case "long":
                touch(find(activity, value), 0, ViewConfiguration.getLongPressTimeout() + 100);
                break;
            case "menu":
                PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
                for(int i = 0; i < menu.getMenu().size(); i++) {
                    MenuItem item = menu.getMenu().getItem(i);
                    if( value.contentEquals(item.getTitle()) )
                        ((com.android.internal.view.menu.MenuItemImpl)item).invoke();
                }
                menu.dismiss();
                break;
            case "dialog":
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                for(int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL })
                    if( dialog.getButton(which) != null && value.contentEquals(dialog.getButton(which).getText()) )
                        dialog.getButton(which).performClick();
                break;
            case "item":
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Integer.parseInt(value));
                break;
            case "shutter":
                touch(activity.findViewById(net.sourceforge.ralsario.R.id.take_photo), 0, 0);
                break;
            case "volume":
                // Only onKeyDown is called, directly on the activity, with no matching ACTION_UP.
                // Android instead delivers a volume press through the window's key dispatch as a
                // down event followed by an up event, so any handling in onKeyUp or
                // dispatchKeyEvent is not reached here.
                activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
                break;
            case "back":
                activity.onBackPressed();
                break;
            case "swipe":
                swipe(activity.getPreview().getView(), value.equals("left") ? -0.6f : 0.6f);
                break;
            case "answer-audio":
                boolean granted = value.equals("grant");
                if( granted )
                    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
                // The request code is fixed at 1 here, whereas Android hands back whatever code
                // the app passed to requestPermissions. A grant is also recorded with the shadow
                // beforehand, so later permission checks agree with the reported result.
                activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.RECORD_AUDIO },
                        new int[] { granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
                break;
            case "wait":
                StandIn.settle(Long.parseLong(value));
                // The saver works in real time on its own thread.
                StandIn.settleUntil(() -> activity.getApplicationInterface().getImageSaver().getNImagesToSave() == 0, 30_000);
                StandIn.settle(300);
                return;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
        StandIn.settle(300);
    }

    /** A horizontal drag across the view by the given share of its width. */
    public static void swipe(View view, float share) {
        touch(view, share, 0);
    }

    /**
     * A finger on the screen where the view shows, as the phone delivers it: through the window,
     * so that whatever lies on top there gets it. It is held for holdMs, then moves by the given
     * share of the view's width and lifts.
     */
    private static void touch(View view, float share, long holdMs) {
        int[] place = new int[2];
        view.getLocationInWindow(place);
        float y = place[1] + view.getHeight() / 2f;
        float startX = place[0] + view.getWidth() / 2f - share * view.getWidth() / 2;
        float endX = startX + share * view.getWidth();
        View window = view.getRootView();
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, startX, y, 0));
        if( holdMs > 0 )
            StandIn.settle(holdMs);
        long now = SystemClock.uptimeMillis();
        for(int i = 1; share != 0 && i <= 4; i++)
            window.dispatchTouchEvent(MotionEvent.obtain(down, now + i * 10, MotionEvent.ACTION_MOVE, startX + (endX - startX) * i / 4, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(down, now + 50, MotionEvent.ACTION_UP, endX, y, 0));
    }

    /** The phone turned on its side: landscape, the display rotated by 90 degrees. */
    public static void turn() {
        RuntimeEnvironment.setQualifiers("+land");
        shadowOf(((WindowManager)RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay())
                .setRotation(Surface.ROTATION_90);
    }

    /** The first shown view whose text or description starts with the given one. */
    public static View find(MainActivity activity, String label) {
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        for(View view : views)
            if( label(view).toString().startsWith(label) )
                return view;
        throw new IllegalArgumentException("nothing shows \"" + label + "\"");
    }

    private static void collect(View view, List<View> views) {
        if( !view.isShown() )
            return;
        views.add(view);
        if( view instanceof ViewGroup )
            for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
                collect(((ViewGroup)view).getChildAt(i), views);
    }

    private static CharSequence label(View view) {
        if( view instanceof TextView && ((TextView)view).getText().length() > 0 )
            return ((TextView)view).getText();
        return view.getContentDescription() != null ? view.getContentDescription() : "";
    }

    /** The diagnostics lines the app has written, once its log writer has caught up. */
    public static List<org.json.JSONObject> diagnostics(Context context) throws IOException, org.json.JSONException {
        try {
            Thread.sleep(400);
        }
        catch(InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        List<org.json.JSONObject> events = new ArrayList<>();
        File[] files = new File(context.getExternalFilesDir(null), "pilot-logs").listFiles();
        for(File file : files != null ? files : new File[0])
            for(String line : java.nio.file.Files.readAllLines(file.toPath()))
                events.add(new org.json.JSONObject(line));
        return events;
    }

    public static void screenshot(MainActivity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Robolectric runs no drawable animations (a checkbox's tick, say); a phone has ended them by now.
        root.jumpDrawablesToCurrentState();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File parent = file.getAbsoluteFile().getParentFile();
        //noinspection ResultOfMethodCallIgnored
        parent.mkdirs();
        try(FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }

    /** What a user sees and what the app did: controls, status, dialogs, toasts, files, the camera's state. */
    public static String describe(MainActivity activity) throws IOException, org.json.JSONException {
        StringBuilder text = new StringBuilder("Screen:\n");
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        for(View view : views) {
            CharSequence label = label(view);
            if( label.length() > 0 )
                text.append("  [").append(view instanceof Button || view.isClickable() ? (view.isEnabled() ? "button" : "button, off") : "text")
                        .append(view.isSelected() ? ", selected" : "").append("] ").append(label).append('\n');
        }
        if( ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() ) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            text.append("Dialog: ").append(dialog != null ? shadowOf(dialog).getTitle() : "").append('\n');
            List<View> dialogViews = new ArrayList<>();
            collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), dialogViews);
            for(View view : dialogViews)
                if( view instanceof TextView && ((TextView)view).getText().length() > 0 )
                    text.append("  ").append(((TextView)view).getText().toString().replace('\n', ' ')).append('\n');
        }
        if( ShadowToast.getLatestToast() != null )
            text.append("Last toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        Intent started = shadowOf(activity.getApplication()).peekNextStartedActivity();
        if( started != null && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(started.getAction()) )
            text.append("Started: ").append(started).append('\n');
        ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if( clipboard.hasPrimaryClip() )
            text.append("Clipboard: ").append(clipboard.getPrimaryClip().getItemAt(0).getText()).append('\n');
        if( activity.getPilotControls() != null )
            text.append("Pilot mode: ").append(activity.getPilotControls().getMode()).append('\n');
        if( activity.getPreview().getCameraController() != null )
            text.append("Camera: ").append(activity.getPreview().getCameraId())
                    .append(activity.getPreview().isVideo() ? ", video" : ", photo")
                    .append(activity.getPreview().isVideoRecording() ? ", recording" : "")
                    .append(", flash ").append(activity.getPreview().getCurrentFlashValue())
                    .append(", picture ").append(activity.getPreview().getCameraController().getPictureSize().width).append('x')
                    .append(activity.getPreview().getCameraController().getPictureSize().height).append('\n');
        if( StandInCaptureSession.lastResult != null )
            text.append("Preview result: ").append(StandInCaptureSession.lastResult.get(android.hardware.camera2.CaptureResult.CONTROL_SCENE_MODE) == android.hardware.camera2.CameraMetadata.CONTROL_SCENE_MODE_HDR ? "HDR scene" : "auto scene")
                    .append(", AF mode ").append(StandInCaptureSession.lastResult.get(android.hardware.camera2.CaptureResult.CONTROL_AF_MODE))
                    .append(", torch ").append(StandInCaptureSession.lastResult.get(android.hardware.camera2.CaptureResult.FLASH_MODE) == android.hardware.camera2.CameraMetadata.FLASH_MODE_TORCH).append('\n');
        File[] folders = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).listFiles();
        for(File folder : folders != null ? folders : new File[0])
            for(File file : folder.listFiles())
                text.append("Saved: DCIM/").append(folder.getName()).append('/').append(file.getName()).append(" (").append(file.length())
                        .append(file.getName().endsWith(".jpg") ? " bytes, EXIF orientation " + new android.media.ExifInterface(file.getPath())
                                .getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION, 0) : " bytes").append(")\n");
        for(org.json.JSONObject event : diagnostics(activity)) {
            text.append("Diagnostics: ").append(event.optString("event"));
            for(String key : new String[] { "user_mode", "mode", "reason", "frames", "exposure_reason", "decision", "value" })
                if( event.has(key) )
                    text.append(' ').append(key).append('=').append(event.opt(key));
            text.append('\n');
        }
        return text.toString();
    }
}
