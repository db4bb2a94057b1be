/*
 * Turns proximity sensor readings into screen on/off actions chosen by user preferences. The
 * context must be the owning SmartScreenLockService, since it is registered as the sensor listener
 * and forwards each reading to onSensorChanged. Each reading is stored in distance and compared
 * with the threshold MIN, then delayed runnables are posted on the handler. They read distance
 * when they run, so a later reading can change their outcome. Pocket lock, flip and gesture each
 * have their own preference, and flip takes precedence over gesture.
 */
package com.elvarel.ssonoff.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.elvarel.ssonoff.R;
import com.elvarel.ssonoff.service.SmartScreenLockService;
import com.elvarel.ssonoff.utils.KeyguardManager;

public class ProximitySensor {
    private static final String TAG = ProximitySensor.class.getSimpleName();
    private Context context;
    private Handler handler;
    /**
     * Readings at or below this count as covered. The constructor sets it from the sensor's range,
     * and because it is static every instance shares the last value set.
     */
    private static float MIN = 3;
    /**
     * Last reading; it starts as uncovered, since 5 is above MIN whether MIN is 3 or 0.
     */
    private float distance = 5.0f;

    public ProximitySensor( Context context) {
        super();
        this.context = context;
        // Bound to the constructing thread's looper; the runnables below run there.
        handler = new Handler();
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        if (hasSensor()) {
            float sensorMAX = mSensor.getMaximumRange();
            Log.i(TAG, "Sensor MAX :" + sensorMAX);
            // With a range above 50, anything within 3 counts as near. Otherwise only 0 or below
            // does, so a sensor with a maximum of 5 that reports 5 is far, and one that reports 0
            // is near.
            if (sensorMAX > 50) {
                MIN = 3f;
            } else {
                MIN = 0f;
            }

        }
    }

    public void onResume() {
        if (hasSensor()) {
            mSensorManager.registerListener((SmartScreenLockService) context, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void onPause() {
        if (hasSensor()) {
            mSensorManager.unregisterListener((SmartScreenLockService) context);
        }
    }

    public void onSensorChanged(SensorEvent event) {
        if (hasSensor()) {
            Log.i(TAG, "sensor:" + event.values[0]);
            // If the main switch has been turned off, the listener unregisters itself instead of
            // acting.
            if (!enabled()) {
                onPause();
            } else makeOperation(event.values[0]);
        }
    }

    private Runnable rGesture = new Runnable() {
        public void run() {
            // Acts only if the sensor is uncovered again when this runs, toggling the screen. A
            // wave (near, then far within 500 ms) toggles, while keeping the sensor covered does
            // nothing.
            if (distance > MIN) {
                Log.i(TAG, "Screen on/off event");
                if (KeyguardManager.checkScreenOn(context)) {
                    KeyguardManager.turnScreenOff(context);
                } else {
                    KeyguardManager.turnScreenOn(context);
                }
            }
        }
    };
    /**
     * Flip Event
     */
    private Runnable rFlip = new Runnable() {
        public void run() {
            // Uses the latest distance after 700 ms without new readings: uncovered turns the
            // screen on, covered turns it off.
            if (distance > MIN) {
                Log.i(TAG, "Screen Flip ON event");
                KeyguardManager.turnScreenOn(context);

            } else {
                Log.i(TAG, "Screen Flip OFF event");
                KeyguardManager.turnScreenOff(context);
            }

        }
    };

    /**
     * Pocket lock event
     */
    private Runnable rPocketLock = new Runnable() {
        public void run() {

            // Fires only if the sensor is still covered 1.5 s after the last covered reading.
            if (distance <= MIN) {
                Log.i(TAG, "Screen OFF pocket lock event");
                KeyguardManager.turnScreenOff(context);
            }
        }
    };


    private synchronized void makeOperation(float distance) {
        this.distance = distance;
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.key_pocket_lock), false)) {
            // Every reading cancels a pending pocket lock, so a far reading within 1500 ms aborts
            // it and a new near reading restarts the wait.
            handler.removeCallbacks(rPocketLock);
            if (distance <= MIN) {
                handler.postDelayed(rPocketLock, 1500);
            }
        }
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.key_proximity_flip), false)) {
            handler.removeCallbacks(rFlip);
            // Rescheduled on every reading, so only the last reading of a burst takes effect, 700
            // ms later.
            handler.postDelayed(rFlip, 700);
            // Returning here means gesture mode is ignored whenever flip is on.
            return;
        } else if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.key_proximity_gesture), false)) {

            if (distance <= MIN) {
                // A near reading schedules the toggle check; a far reading posts nothing and only
                // updates distance for a check already pending.
                handler.postDelayed(rGesture, 500);
            }
        }

    }


    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    private SensorManager mSensorManager;
    private Sensor mSensor;


    private boolean hasSensor() {
        return mSensor != null;

    }

    public boolean enabled() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.key_enable), false);
    }
}
