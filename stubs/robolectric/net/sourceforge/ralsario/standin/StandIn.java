/*
 * Stand-in for the phone around the app under Robolectric: the device name, two camera devices,
 * a gyroscope and the scene the cameras look at. Rear camera "0" has 4:3 and 16:9 JPEG sizes,
 * an HDR scene mode, a flash, AE/AWB locks, manual sensor control and AF modes; front camera "1"
 * has 4:3 only, without HDR or flash. The scene is drawn with Canvas: coloured tiles, and a QR
 * code rendered with ZXing when one is set; its brightness sets the exposure and ISO that the
 * cameras report. This is not part of the app.
 */
package net.sourceforge.ralsario.standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.SystemClock;
import android.util.Range;
import android.util.Size;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.util.Random;

public final class StandIn {
    private static final int BLOB = 0x21;
    private static final int SURFACE_TEXTURE = 0x22;
    /** Interval of the stand-in's preview frames. */
    public static final long FRAME_MS = 33;

    /** "bright", "dim" or "dark". */
    public static volatile String light = "bright";
    /** Text of a QR code shown in the middle of the scene, or null. */
    public static volatile String qrText;
    /** Angular speed the gyroscope reports, rad/s; above about 0.08 the frames also shift. */
    public static volatile double shake = 0.005;
    private static Sensor gyroscope;
    private static long lastGyroNs;

    private StandIn() {
    }

    /** Sets the device, adds the cameras and the gyroscope. */
    public static void install(Context context, String manufacturer, String model) {
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setModel(model);
        light = "bright";
        qrText = null;
        shake = 0.005;
        CameraManager cameras = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
        try {
            if( cameras.getCameraIdList().length == 0 ) {
                shadowOf(cameras).addCamera("0", characteristics(true));
                shadowOf(cameras).addCamera("1", characteristics(false));
            }
        }
        catch(android.hardware.camera2.CameraAccessException e) {
            throw new IllegalStateException(e);
        }
        SensorManager sensors = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensors).addSensor(gyroscope);
        lastGyroNs = 0;
    }

    private static CameraCharacteristics characteristics(boolean rear) {
        CameraCharacteristics info = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(info);
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(BLOB, new Size(1024, 768)).addOutputSize(BLOB, new Size(640, 480))
                .addOutputSize(SURFACE_TEXTURE, new Size(1024, 768)).addOutputSize(SURFACE_TEXTURE, new Size(640, 480));
        if( rear )
            map.addOutputSize(BLOB, new Size(1024, 576)).addOutputSize(SURFACE_TEXTURE, new Size(1024, 576));
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        shadow.set(CameraCharacteristics.LENS_FACING, rear ? CameraMetadata.LENS_FACING_BACK : CameraMetadata.LENS_FACING_FRONT);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, rear ? 90 : 270);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, rear);
        shadow.set(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES, rear ?
                new int[] { CameraMetadata.CONTROL_SCENE_MODE_DISABLED, CameraMetadata.CONTROL_SCENE_MODE_HDR } :
                new int[] { CameraMetadata.CONTROL_SCENE_MODE_DISABLED });
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] { CameraMetadata.CONTROL_AF_MODE_OFF,
                CameraMetadata.CONTROL_AF_MODE_AUTO, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO });
        shadow.set(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE, rear);
        shadow.set(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE, rear);
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-6, 6));
        if( rear ) {
            shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] {
                    CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE, CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR });
            shadow.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(100_000L, 200_000_000L));
            shadow.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(50, 3200));
            shadow.set(CameraCharacteristics.CONTROL_POST_RAW_SENSITIVITY_BOOST_RANGE, new Range<>(100, 400));
        }
        return info;
    }

    /** Exposure time the auto exposure settles on for the scene's light. */
    static long autoExposureNs() {
        return "dark".equals(light) ? 50_000_000L : "dim".equals(light) ? 30_000_000L : 10_000_000L;
    }

    static int autoIso() {
        return "dark".equals(light) ? 800 : "dim".equals(light) ? 200 : 100;
    }

    /**
     * The scene as a w×h frame. Frame index and brightness factor vary the noise and level; a
     * shaking camera shifts each frame a little.
     */
    public static Bitmap render(int width, int height, int frame, double brightness) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int shift = shake >= 0.08 ? frame % 3 : 0;
        canvas.translate(shift * width / 400f, shift * height / 600f);
        double level = ("dark".equals(light) ? 0.45 : "dim".equals(light) ? 0.7 : 1.0) * brightness;
        Paint paint = new Paint();
        int tile = Math.max(4, width / 10);
        Random colours = new Random(7);
        for(int y = -tile; y < height + tile; y += tile) {
            for(int x = -tile; x < width + tile; x += tile) {
                paint.setColor(Color.rgb(scale(60 + colours.nextInt(140), level), scale(60 + colours.nextInt(140), level),
                        scale(60 + colours.nextInt(140), level)));
                canvas.drawRect(x, y, x + tile, y + tile, paint);
                // A smaller square in each tile gives corners, so that frames align both ways.
                paint.setColor(Color.rgb(scale(80 + colours.nextInt(120), level), scale(80 + colours.nextInt(120), level),
                        scale(80 + colours.nextInt(120), level)));
                canvas.drawRect(x + tile / 5f, y + tile / 3f, x + tile / 2f, y + tile * 3 / 4f, paint);
            }
        }
        if( qrText != null )
            drawQr(canvas, width, height);
        if( frame > 0 ) {
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            Random noise = new Random(frame);
            for(int i = 0; i < pixels.length; i++) {
                int n = noise.nextInt(7) - 3;
                int p = pixels[i];
                pixels[i] = Color.rgb(clamp(Color.red(p) + n), clamp(Color.green(p) + n), clamp(Color.blue(p) + n));
            }
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        }
        return bitmap;
    }

    private static void drawQr(Canvas canvas, int width, int height) {
        try {
            // One matrix cell a module (with its quiet zone), drawn as a scaled square.
            BitMatrix matrix = new QRCodeWriter().encode(qrText, BarcodeFormat.QR_CODE, 0, 0);
            float module = (float)(Math.min(width, height) * 3 / 5) / matrix.getWidth();
            float left = (width - module * matrix.getWidth()) / 2;
            float top = (height - module * matrix.getHeight()) / 2;
            Paint paint = new Paint();
            for(int y = 0; y < matrix.getHeight(); y++)
                for(int x = 0; x < matrix.getWidth(); x++) {
                    paint.setColor(matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                    canvas.drawRect(left + x * module, top + y * module, left + (x + 1) * module, top + (y + 1) * module, paint);
                }
        }
        catch(WriterException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int scale(int value, double level) {
        return clamp((int)Math.round(value * level));
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /** Feeds the gyroscope up to now, 50 readings a second at the current shake. */
    static void feedGyroscope() {
        if( gyroscope == null )
            return;
        SensorManager sensors = (SensorManager)org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        long now = SystemClock.elapsedRealtimeNanos();
        if( now - lastGyroNs > 500_000_000L )
            lastGyroNs = now - 500_000_000L;
        for(long t = lastGyroNs + 20_000_000L; t <= now; t += 20_000_000L) {
            float speed = (float)(shake * (t / 20_000_000L % 2 == 0 ? 1 : 0.8));
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope)
                    .setTimestamp(t).setValues(new float[] { speed, 0f, 0f }).build());
            lastGyroNs = t;
        }
    }

    /**
     * Lets time pass as on the phone: the main looper steps one frame at a time, no faster than
     * real time, so that work on other threads (the saver, the QR decoder) keeps pace; the
     * gyroscope is fed on the way.
     */
    public static void settle(long millis) {
        long start = System.nanoTime();
        for(long passed = 0; passed < millis; passed += FRAME_MS) {
            feedGyroscope();
            ShadowLooper.idleMainLooper(FRAME_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
            long ahead = passed + FRAME_MS - (System.nanoTime() - start) / 1_000_000L;
            try {
                Thread.sleep(Math.max(0, ahead));
            }
            catch(InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Lets time pass until the condition holds; false after timeoutMs. */
    public static boolean settleUntil(java.util.function.BooleanSupplier condition, long timeoutMs) {
        for(long passed = 0; !condition.getAsBoolean(); passed += FRAME_MS) {
            if( passed > timeoutMs )
                return false;
            settle(FRAME_MS);
        }
        return true;
    }
}
