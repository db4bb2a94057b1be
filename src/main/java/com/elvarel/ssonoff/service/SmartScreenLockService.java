/*
 * Runs as a foreground service that switches lock gestures on or off from the app's default shared
 * preferences: a proximity sensor, a shake detector, two thin tap strips in the top corners of the
 * screen, and a long press on home. Every reconfiguring start command rereads the preferences and
 * starts or stops each feature in place, reusing an existing sensor object, overlays and home
 * watcher, then rebuilds the ongoing notification to list what is on. Taps from the two strips
 * meet in the shared outsideTapped flag and one Handler, which together decide whether a double
 * tap turns the screen off. A registered receiver lets a broadcast refresh the notification, and
 * onDestroy stops every feature and removes the notification.
 */
package com.elvarel.ssonoff.service;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.elvarel.ssonoff.R;
import com.elvarel.ssonoff.SettingsActivity;
import com.elvarel.ssonoff.homebutton.HomeWatcher;
import com.elvarel.ssonoff.notificationchannel.NotificationTools;
import com.elvarel.ssonoff.sensor.ProximitySensor;
import com.elvarel.ssonoff.sensor.ShakeDetector;
import com.elvarel.ssonoff.ui.FirstFilterOverlay;
import com.elvarel.ssonoff.ui.SecondFilterOverlay;

public class SmartScreenLockService extends Service implements SensorEventListener {

    private static final String TAG = ProximitySensor.class.getSimpleName();

    /**
     * One ID for the foreground notification, so each showNotification call replaces it rather
     * than adding another, and hideNotification cancels that same one.
     */
    private static final int NOTIFICATION_ID = 1;
    private ProximitySensor proximitySensor;
    private FirstFilterOverlay firstFilterOverlay;
    private SecondFilterOverlay secondFilterOverlay;
    /**
     * Set when the top-right strip reports a double tap and cleared 20 ms later by resetRunnable;
     * while it is set, doubleTapRunnable does nothing.
     */
    private boolean outsideTapped;
    /**
     * Created in onCreate, so its runnables run on the main looper, the same thread that delivers
     * the overlay touch callbacks.
     */
    private Handler handler;
    private HomeWatcher mHomeWatcher;
    private MyEventReceiver myEventReceiver;
    /**
     * Shared by both overlays. A double tap on the top-left strip schedules the screen-off 15 ms
     * later; one from the top-right strip raises outsideTapped for 20 ms. Example: the left strip
     * reports at t, so screen-off is due at t+15; if the right strip reports at t+5, the flag
     * holds until t+25 and the run at t+15 does nothing.
     */
    private SecondFilterOverlay.OnDoubleTapListener onDoubleTapListener = new SecondFilterOverlay.OnDoubleTapListener() {
        @Override
        public void onDoubleTap(boolean overlayFirst) {
            Log.i(TAG, "onDoubleTap: " + overlayFirst);
            if (overlayFirst) {
                // Removing before posting keeps at most one pending run, so a burst of double taps
                // yields a single screen-off attempt.
                handler.removeCallbacks(doubleTapRunnable);
                handler.postDelayed(doubleTapRunnable, 15);
            } else {
                outsideTapped = true;
                // Each new report restarts the 20 ms window instead of stacking resets.
                handler.removeCallbacks(resetRunnable);
                handler.postDelayed(resetRunnable, 20);
            }
        }

        // Single taps are ignored; only double taps act.
        @Override
        public void onSingleTap(boolean overlayFirst) {

        }
    };

    /**
     * Turns the screen off unless the suppression flag is set or the keyguard is showing, in which
     * case it only logs.
     */
    private Runnable doubleTapRunnable = new Runnable() {
        @Override
        public void run() {
            if (!outsideTapped) {
                // The platform KeyguardManager, distinct from the app's utils.KeyguardManager
                // called below.
                KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                boolean isPhoneLocked = myKM.inKeyguardRestrictedInputMode();
                if (isPhoneLocked) {
                    Log.i(TAG, "run: Device locked");
                } else {
                    com.elvarel.ssonoff.utils.KeyguardManager.turnScreenOff(SmartScreenLockService.this);
                }
            }
        }
    };

    /**
     * Ends the suppression window opened by a top-right double tap.
     */
    private Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            outsideTapped = false;
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, not bound; returning null refuses binding.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Proximity service running...");
        // Goes foreground before any feature starts; the notification is rebuilt again at the end
        // of each reconfiguring start command.
        showNotification();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MyEventReceiver.ACTION_NOTI);
        myEventReceiver = new MyEventReceiver(this);
        // Stays registered for the service's life and is unregistered in onDestroy.
        registerReceiver(myEventReceiver, intentFilter);
        // A no-argument Handler binds to the calling thread's looper, here the main thread.
        handler = new Handler();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Proximity service stopped...");
        // Each teardown is called unconditionally; proximity and overlays check for their own
        // missing objects, and the shake detector is stopped through its static call.
        removeProximity();
        removeShakeSensor();
        removeStatusBarTap();
        if (mHomeWatcher != null) {
            mHomeWatcher.stopWatch();
        }
        hideNotification();
        if (myEventReceiver != null) {
            unregisterReceiver(myEventReceiver);
            myEventReceiver = null;

        }
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; such a restart
        // arrives with a null intent and so takes the full reconfigure branch below.
        int serviceStatus = START_STICKY;
        Log.i(TAG, "onStartCommand:");
        // With the master switch off the service stops itself and asks not to be restarted.
        if (!checkServiceEnable()) {
            stopSelf();
            serviceStatus = START_NOT_STICKY;
        } else if (intent != null && intent.getBooleanExtra("notification", false)) {
            // A start carrying the boolean extra "notification" only rebuilds the notification and
            // leaves every feature as it is.
            showNotification();
        } else {
            //Start Proximity Sensor
            if (checkProximityEnable()) {
                // initProximity always resumes the sensor. The branch below pauses it again when
                // neither flip cover, swipe nor pocket lock is enabled, so the object is kept but
                // idle.
                initProximity();
                if (checkFlipCoverEnable() || checkSwipeGestureEnable() || checkPocketLockEnable()) {
                    proximitySensor.onResume();
                } else {
                    proximitySensor.onPause();
                }
            } else {
                removeProximity();
            }

            //Start Shake Sensor
            if (checkShakeEnable()) {
                // Runs on every reconfigure while shake is enabled, and shows a toast each time
                // ShakeDetector.create reports failure.
                initShakeSensor();
                updateShakeSensitivity();
            } else {
                removeShakeSensor();
            }
            //Start StatusBar Tap
            if (checkStatusTapEnable()) {
                // Adds the two strips only the first time; later calls leave existing windows in
                // place.
                initStatusBarTap();
            } else {
                removeStatusBarTap();
            }
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The double-tap-off preference, off by default, switches the home long-press watcher.
            if (sharedPrefs.getBoolean(getString(R.string.key_double_tap_off), false)) {
                homeButtonEvent(true);
            } else {
                homeButtonEvent(false);
            }
            // Rebuilt last so its text matches the features just configured.
            showNotification();
        }
        return serviceStatus;
    }

    private void initProximity() {
        // The sensor object is created once and reused across start commands; removeProximity only
        // pauses it.
        if (proximitySensor == null) {
            proximitySensor = new ProximitySensor(this);
        }
        proximitySensor.onResume();
    }

    private void removeProximity() {
        if (proximitySensor != null) {
            proximitySensor.onPause();
        }
    }

    //Proximity Sensor Events
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Forwards to the object created by initProximity.
        proximitySensor.onSensorChanged(sensorEvent);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        proximitySensor.onAccuracyChanged(sensor, accuracy);
    }

    private void initShakeSensor() {
        // Each detected shake toggles the screen: off when it is on, on when it is off.
        boolean shakeDetectorSuccess = ShakeDetector.create(this, new ShakeDetector.ShakeListener() {
            @Override
            public void onShakeDetected() {
                Log.i(TAG, "onShakeDetected: ");
                if (com.elvarel.ssonoff.utils.KeyguardManager.checkScreenOn(SmartScreenLockService.this)) {
                    com.elvarel.ssonoff.utils.KeyguardManager.turnScreenOff(SmartScreenLockService.this);
                } else {
                    com.elvarel.ssonoff.utils.KeyguardManager.turnScreenOn(SmartScreenLockService.this);
                }
            }

            @Override
            public void onShakeStopped() {
                Log.i(TAG, "onShakeStopped: ");
            }
        });
        if (!shakeDetectorSuccess) {
            Toast.makeText(this, "No sensor detected", Toast.LENGTH_LONG).show();
        }
    }

    private void updateShakeSensitivity() {
        // Fixed values passed to ShakeDetector on every reconfigure; no preference changes them.
        ShakeDetector.updateConfig(20.0F, 1500);
    }

    private void removeShakeSensor() {
        // Also called when no detector was created, such as from onDestroy or when shake is
        // disabled.
        ShakeDetector.stop();
        Log.i(TAG, "removeShakeSensor: REMOVED");
    }

    private void initStatusBarTap() {
        // The top-right strip is built and added before the top-left one; both report to the same
        // onDoubleTapListener.
        if (secondFilterOverlay == null) {
            secondFilterOverlay = new SecondFilterOverlay(this, onDoubleTapListener);
            secondFilterOverlay.addOverlayView();
        }
        if (firstFilterOverlay == null) {
            firstFilterOverlay = new FirstFilterOverlay(this, onDoubleTapListener);
            firstFilterOverlay.addOverlayView();
        }
    }

    private void removeStatusBarTap() {
        if (firstFilterOverlay != null) {
            firstFilterOverlay.removeOverlay();
        }
        // Fields are nulled whether or not removal succeeded, so the next initStatusBarTap builds
        // new overlays.
        firstFilterOverlay = null;
        if (secondFilterOverlay != null) {
            secondFilterOverlay.removeOverlay();
        }
        secondFilterOverlay = null;
    }

    private void homeButtonEvent(boolean enable) {
        if (enable) {
            // Only one watcher is created; enabling again while one exists does nothing.
            if (mHomeWatcher == null) {
                mHomeWatcher = new HomeWatcher(this);
                // set the callback
                mHomeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
                    @Override
                    public void onHomePressed() {
                    }

                    @Override
                    public void onHomeLongPressed() {
                        Log.i(TAG, "Long press home");
                        // A long press turns the screen off only when it is on; a short press does
                        // nothing.
                        if (com.elvarel.ssonoff.utils.KeyguardManager.checkScreenOn(SmartScreenLockService.this)) {
                            com.elvarel.ssonoff.utils.KeyguardManager.turnScreenOff(SmartScreenLockService.this);
                        }
                    }
                });
                mHomeWatcher.startWatch();
            }
        } else {
            if (mHomeWatcher != null) {
                mHomeWatcher.stopWatch();
                // Nulled so a later enable builds and starts a fresh watcher.
                mHomeWatcher = null;
            }
        }
    }

    /**
     * Show or update the notification
     */
    public void showNotification() {
        Intent notificationIntent = new Intent(this, SettingsActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on every rebuild,
        // updating it in place.
        PendingIntent pendingIntent =
            PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NotificationTools.NOTIFICATION_CHANNEL_DEFAULT_ID)
            .setContentTitle(getString(R.string.app_name));

        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The notification-icon preference picks the black small icon over the launcher icon.
        if (myPrefs.getBoolean(getString(R.string.key_notification_icon), false)) {
            builder.setSmallIcon(R.drawable.ic_black);
        } else {
            builder.setSmallIcon(R.drawable.ic_launcher);
        }

        // setPriority is applied only on JELLY_BEAN and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        String text = "";
        // Proximity-based modes are listed only when proximity itself is on. Example: proximity
        // on, swipe left at its true default, shake on and the rest off gives " Swipe Lock  Shake
        // Lock  enabled".
        text += checkProximityEnable() && checkSwipeGestureEnable() ? " Swipe Lock " : "";
        text += checkProximityEnable() && checkFlipCoverEnable() ? " Flip Cover " : "";
        text += checkProximityEnable() && checkPocketLockEnable() ? " Pocket Lock " : "";
        text += checkShakeEnable() ? " Shake Lock " : "";
        text += checkStatusTapEnable() ? " Status Bar Lock " : "";
        // An empty string means no mode is on, so the prompt replaces it; otherwise the suffix is
        // appended.
        text = text.length() == 0 ? "Please choose your lock..." : text + " enabled";

        builder.setContentText(text)
            .setContentIntent(pendingIntent)
            .setAutoCancel(false)
            .setOngoing(true);
        // Calling startForeground again with the same ID updates the shown notification;
        // setOngoing keeps it from being swiped away.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    private boolean checkServiceEnable() {
        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Master switch, off by default; this and every check below reads the preferences fresh on
        // each call.
        return myPrefs.getBoolean(getString(R.string.key_enable), false);
    }

    private boolean checkProximityEnable() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPrefs.getBoolean(getString(R.string.key_proximity_enable), false);
    }

    private boolean checkPocketLockEnable() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPrefs.getBoolean(getString(R.string.key_pocket_lock), false);
    }

    private boolean checkSwipeGestureEnable() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Unlike the other switches this one defaults to true, so swipe lock counts as on until
        // the user stores false.
        return sharedPrefs.getBoolean(getString(R.string.key_proximity_gesture), true);
    }

    private boolean checkFlipCoverEnable() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPrefs.getBoolean(getString(R.string.key_proximity_flip), false);
    }

    private boolean checkShakeEnable() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPrefs.getBoolean(getString(R.string.key_shake_enable), false);
    }

    private boolean checkStatusTapEnable() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPrefs.getBoolean(getString(R.string.key_status_double_enable), false);
    }

    public void hideNotification() {
        // Leaves foreground state and removes its notification; the cancel of the same ID follows
        // as a second removal.
        stopForeground(true);
        NotificationManager mNotificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            mNotificationManager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Static so either service can register it. It casts the service handed to it to dispatch, so it
     * acts only when registered by one of those two services.
     */
    public static class MyEventReceiver extends BroadcastReceiver {

        /**
         * Broadcast action that makes the registering service rebuild its notification.
         */
        public static String ACTION_NOTI = "com.elvarel.ssonoff.ACTION_NOTI";

        private Context service;

        /**
         * The registering service, as some hosts hand onReceive the service's base context.
         */
        MyEventReceiver(Context service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            context = service;
            String action = intent.getAction();
            // Calling equals on the constant also tolerates an intent with a null action.
            if (ACTION_NOTI.equals(action)) {
                if (context instanceof SmartScreenLockService) {
                    ((SmartScreenLockService) context).showNotification();
                } else if (context instanceof FloatingLockBubbleService) {
                    ((FloatingLockBubbleService) context).showNotification();
                }
            }
        }
    }
}
