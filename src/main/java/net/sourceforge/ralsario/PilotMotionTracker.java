/*
 * Feeds gyroscope readings into a PilotMotionWindow and runs a callback, rate-limited, as readings
 * arrive. start clears the window and registers for a 20 ms period. stop unregisters and clears
 * the window. estimate asks the window at the current elapsed-realtime clock. start and stop are
 * meant to pair, and the registered flag makes repeated calls harmless.
 */
package net.sourceforge.ralsario;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

final class PilotMotionTracker implements SensorEventListener {
    private final SensorManager manager;
    private final Sensor gyro;
    private final PilotMotionWindow window = new PilotMotionWindow();
    private final Runnable onEstimateChanged;
    private boolean registered;
    private long lastNotification;

    PilotMotionTracker(Context context, Runnable onEstimateChanged) {
        manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Without a sensor manager or gyroscope, gyro stays null. start then never registers, and
        // the window receives no readings.
        gyro = manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        this.onEstimateChanged = onEstimateChanged;
    }

    void start() {
        if( registered )
            return;
        window.clear();
        lastNotification = 0;
        if( gyro != null ) {
            // 20 ms sampling period (50 Hz).
            registered = manager.registerListener(this, gyro, 20_000);
        }
    }

    void stop() {
        if( registered )
            manager.unregisterListener(this);
        registered = false;
        window.clear();
    }

    PilotMotionWindow.Estimate estimate() {
        return window.estimate(SystemClock.elapsedRealtimeNanos());
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // On Android, gyroscope values 0..2 are angular speed around x, y and z in rad/s.
        window.add(event.timestamp, event.values[0], event.values[1], event.values[2]);
        // Notify at most ten times per second.
        if( event.timestamp - lastNotification >= 100_000_000L ) {
            lastNotification = event.timestamp;
            onEstimateChanged.run();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
