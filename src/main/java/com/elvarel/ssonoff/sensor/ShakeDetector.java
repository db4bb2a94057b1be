/*
 * Keeps all state in static fields, so the app has one detector. create replaces any earlier
 * listener, stop clears it, and updateConfig changes the limits that every later reading is
 * checked against. Each strong reading posts the listener's run on a main-looper handler, which
 * pushes the shake's end back by the interval.
 */
package com.elvarel.ssonoff.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Listens to the accelerometer. A reading whose acceleration passes the threshold starts a shake,
 * and the listener hears of it once; the shake stops when no reading has passed the threshold
 * for the interval. At most one listener is registered at a time.
 */
public class ShakeDetector {

    /**
     * Defaults used until updateConfig is called; gravity alone reads about 9.8 m/s², below this
     * limit.
     */
    private static float threshold = 20.0F;
    private static long interval = 1500;
    private static SensorManager sensorManager;
    private static ShakeSensorListener sensorListener;
    private static Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Returns false when the device has no accelerometer.
     */
    public static boolean create(Context context, ShakeListener shakeListener) {
        // Stopping first means the old listener is gone even when this call then finds no
        // accelerometer and returns false.
        stop();
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer == null) {
            return false;
        }
        sensorManager = manager;
        sensorListener = new ShakeSensorListener(shakeListener);
        sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        return true;
    }

    /**
     * threshold in m/s², interval in ms.
     */
    public static void updateConfig(float threshold, int interval) {
        ShakeDetector.threshold = threshold;
        ShakeDetector.interval = interval;
    }

    public static void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
            // Removing a pending run keeps onShakeStopped from firing after stop.
            handler.removeCallbacks(sensorListener);
        }
        sensorManager = null;
        sensorListener = null;
    }

    public interface ShakeListener {
        void onShakeDetected();

        void onShakeStopped();
    }

    /**
     * Runs as the end of a shake, posted anew by each reading past the threshold.
     */
    private static class ShakeSensorListener implements SensorEventListener, Runnable {

        private ShakeListener shakeListener;
        private boolean shaking;

        ShakeSensorListener(ShakeListener shakeListener) {
            this.shakeListener = shakeListener;
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            // The magnitude includes gravity: (25, 0, 0) gives 25 and passes 20, while (0, 0, 9.8)
            // gives 9.8 and does not.
            if (Math.sqrt(x * x + y * y + z * z) > threshold) {
                // Dropping the pending run before posting it again moves the end to interval ms
                // after this reading, so readings closer together than that form one shake.
                handler.removeCallbacks(this);
                handler.postDelayed(this, interval);
                // shaking belongs to one listener, so each create starts with no shake in
                // progress.
                if (!shaking) {
                    shaking = true;
                    shakeListener.onShakeDetected();
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void run() {
            shaking = false;
            shakeListener.onShakeStopped();
        }
    }
}
