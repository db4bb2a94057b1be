/*
 * Runs SmartScreenLockService under Robolectric against scripted sensor readings, broadcasts and
 * touch events, with a clock that moves only when the main looper is idled. Each test writes its
 * switches into the default shared preferences and starts the service the way the settings screen
 * does. It then checks the outcome through shadows: isKeyguardLocked for a lock, a wake lock
 * tagged MyWakeLock for a wake, and toasts, notifications and log counts for the rest. Time is
 * driven by idle, so every expected delay is an exact number of milliseconds.
 */
package com.elvarel.ssonoff.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.elvarel.ssonoff.R;
import com.elvarel.ssonoff.SettingsActivity;
import com.elvarel.ssonoff.deviceadmin.MyPolicy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmartScreenLockServiceTest {

    /**
     * The proximity values the tests send: 0 for covered, 5 for uncovered.
     */
    private static final float NEAR = 0;
    private static final float FAR = 5;
    /**
     * Written to key_sound_file; the sound test expects the media player to use this URI as its
     * data source.
     */
    private static final String SOUND = "content://settings/system/notification_sound";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final PowerManager powerManager = app.getSystemService(PowerManager.class);
    private final KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
    private final SensorManager sensorManager = app.getSystemService(SensorManager.class);
    private final Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private ServiceController<SmartScreenLockService> service;

    @Before
    public void setUp() {
        // Admin is active in every test unless the test removes it.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, MyPolicy.PolicyAdmin.class));
        shadowOf(sensorManager).addSensor(proximity);
        // key_proximity_gesture defaults to on; it is turned off here so each test picks its own
        // proximity modes.
        prefs.edit().putBoolean(app.getString(R.string.key_proximity_gesture), false).commit();
    }

    /** Turns key_enable and the given switches on and starts the service as the settings do. */
    private SmartScreenLockService start(int... keys) {
        // Only key_enable is forced on. Switches set by an earlier call in the same test stay on,
        // which is why one test clears key_double_tap_off by hand.
        SharedPreferences.Editor editor = prefs.edit().putBoolean(app.getString(R.string.key_enable), true);
        for (int key : keys) {
            editor.putBoolean(app.getString(key), true);
        }
        editor.commit();
        // One controller per test, so repeated calls replay onStartCommand into the same running
        // service, as a settings change would.
        if (service == null) {
            service = Robolectric.buildService(SmartScreenLockService.class).create();
        }
        return service.startCommand(0, 1).get();
    }

    private void sense(Sensor sensor, float... values) {
        shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void screenOff() {
        shadowOf(powerManager).setIsInteractive(false);
        // Clearing old wake locks makes woken() report only the wakes that happen after this
        // point.
        ShadowPowerManager.clearWakeLocks();
    }

    private boolean woken() {
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // The tag picks out the service's own wake lock from any other.
        return wakeLock != null && shadowOf(wakeLock).getTag().equals("MyWakeLock");
    }

    private void unlock() {
        shadowOf(keyguard).setKeyguardLocked(false);
    }

    @Test
    public void notificationListsTheLocksOpensSettingsAndTakesTheIconInBothServices() {
        // With no lock switch on, the text asks for one; with several on, it names each enabled
        // lock.
        SmartScreenLockService lockService = start();
        Notification notification = shadowOf(lockService).getLastForegroundNotification();
        assertEquals("Please choose your lock...", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());

        start(R.string.key_proximity_enable, R.string.key_proximity_gesture, R.string.key_pocket_lock, R.string.key_status_double_enable);
        notification = shadowOf(lockService).getLastForegroundNotification();
        assertEquals(" Swipe Lock  Pocket Lock  Status Bar Lock  enabled", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SettingsActivity.class.getName(), tap.getComponent().getClassName());

        FloatingLockBubbleService bubble = Robolectric.buildService(FloatingLockBubbleService.class).create().startCommand(0, 1).get();
        assertEquals(R.drawable.ic_launcher, shadowOf(bubble).getLastForegroundNotification().getSmallIcon().getResId());
        // The icon switch is read when ACTION_NOTI arrives, and idle(0) delivers that broadcast;
        // both services must then show ic_black.
        prefs.edit().putBoolean(app.getString(R.string.key_notification_icon), true).commit();
        app.sendBroadcast(new Intent(SmartScreenLockService.MyEventReceiver.ACTION_NOTI));
        idle(0);
        assertEquals(R.drawable.ic_black, shadowOf(lockService).getLastForegroundNotification().getSmallIcon().getResId());
        assertEquals(R.drawable.ic_black, shadowOf(bubble).getLastForegroundNotification().getSmallIcon().getResId());
    }

    @Test
    public void proximityWaveTogglesTheScreen() {
        start(R.string.key_proximity_enable, R.string.key_proximity_gesture);
        // Covering alone, held for 500 ms, does not lock. After far, near and far at 100 ms steps,
        // the screen is locked once 400 ms have passed.
        sense(proximity, NEAR);
        idle(500);
        assertFalse(keyguard.isKeyguardLocked());
        sense(proximity, FAR);
        idle(100);
        sense(proximity, NEAR);
        idle(100);
        sense(proximity, FAR);
        idle(400);
        assertTrue(keyguard.isKeyguardLocked());

        // With the screen off, the same wave wakes it instead of locking.
        screenOff();
        wave();
        assertTrue(woken());
    }

    @Test
    public void flipCoverLocksWhenNearAndWakesWhenFar() {
        start(R.string.key_proximity_enable, R.string.key_proximity_flip);
        // The lock comes exactly 700 ms after covering: it has not happened at 699 ms and has
        // happened one millisecond later.
        sense(proximity, NEAR);
        idle(699);
        assertFalse(keyguard.isKeyguardLocked());
        idle(1);
        assertTrue(keyguard.isKeyguardLocked());
        screenOff();
        // Uncovering with the screen off wakes it once 700 ms have passed.
        sense(proximity, FAR);
        idle(700);
        assertTrue(woken());
    }

    @Test
    public void pocketLockAloneLocksAfterBeingCoveredFor1500Ms() {
        start(R.string.key_proximity_enable, R.string.key_pocket_lock);
        // Uncovering after 1000 ms cancels the pending lock, so the next cover must last the full
        // 1500 ms.
        sense(proximity, NEAR);
        idle(1000);
        sense(proximity, FAR);
        idle(1000);
        assertFalse(keyguard.isKeyguardLocked());
        sense(proximity, NEAR);
        idle(1500);
        assertTrue(keyguard.isKeyguardLocked());
    }

    @Test
    public void oneShakeTogglesTheScreenOnceAndNoAccelerometerShowsAToast() {
        // Without an accelerometer the service shows this toast.
        start(R.string.key_shake_enable);
        assertEquals("No sensor detected", ShadowToast.getTextOfLatestToast());

        shadowOf(sensorManager).addSensor(accelerometer);
        start();
        // Starting twice must leave one accelerometer listener, because ShakeDetector.create stops
        // the previous one.
        start();
        assertEquals(1, shadowOf(sensorManager).getListeners().size());
        // A device at rest reads 9.8 m/s², below the threshold; 25 on one axis passes it and
        // locks.
        sense(accelerometer, 0, 0, 9.8f);
        assertFalse(keyguard.isKeyguardLocked());
        sense(accelerometer, 25, 0, 0);
        assertTrue(keyguard.isKeyguardLocked());
        unlock();
        idle(1000);
        // Readings 1000 ms apart stay inside the 1500 ms interval, so they extend the first shake
        // and cause no second toggle; the screen, unlocked by hand, stays unlocked.
        sense(accelerometer, 0, 25, 0);
        idle(1000);
        sense(accelerometer, -25, 0, 0);
        assertFalse(keyguard.isKeyguardLocked());

        // After 1500 ms without a strong reading the shake ends, so the next one counts as new and
        // wakes the screen.
        idle(1500);
        screenOff();
        sense(accelerometer, 25, 0, 0);
        assertTrue(woken());
        // Destroying the service must unregister the accelerometer listener.
        service.destroy();
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
    }

    private View overlay(int gravity) {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        for (View view : windows.getViews()) {
            // The two status-bar overlays differ only by gravity: TOP | LEFT or TOP | RIGHT.
            if (((WindowManager.LayoutParams) view.getLayoutParams()).gravity == (Gravity.TOP | gravity)) {
                return view;
            }
        }
        return null;
    }

    /** One tap (down, then up 80 ms later) at each offset (ms) from now. */
    private void tap(View view, long... offsets) {
        for (long offset : offsets) {
            long time = SystemClock.uptimeMillis() + offset;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, 1, 0));
            // The up event is stamped 80 ms after the down; the main looper is not advanced
            // between taps.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 80, MotionEvent.ACTION_UP, 1, 1, 0));
        }
    }

    @Test
    public void statusBarDoubleTapLocksUnlessTheKeyguardShowsOrTheRightCornerWasTapped() {
        start(R.string.key_status_double_enable);
        View left = overlay(Gravity.LEFT);
        View right = overlay(Gravity.RIGHT);

        // Each case begins with 1000 ms of idle time, which keeps its taps apart in time from
        // those of the case before.
        idle(1000);
        // A double tap on the right overlay before the left one leaves the left double tap without
        // effect.
        tap(right, 0, 150);
        tap(left, 0, 150);
        idle(15);
        assertFalse(keyguard.isKeyguardLocked());

        idle(1000);
        // Restricted input mode, which the keyguard reports while it shows, blocks the lock.
        shadowOf(keyguard).setinRestrictedInputMode(true);
        tap(left, 0, 150);
        idle(15);
        assertFalse(keyguard.isKeyguardLocked());

        idle(1000);
        shadowOf(keyguard).setinRestrictedInputMode(false);
        // A single tap on the left is not enough.
        tap(left, 0);
        idle(15);
        assertFalse(keyguard.isKeyguardLocked());

        idle(1000);
        // A single tap on the right does not block the next left double tap, which locks 15 ms
        // later and not before.
        tap(right, 0);
        tap(left, 0, 150);
        idle(14);
        assertFalse(keyguard.isKeyguardLocked());
        idle(1);
        assertTrue(keyguard.isKeyguardLocked());
    }

    private void longPressHome() {
        // HomeWatcher reports the reason extra "recentapps" as a long press; idle(0) delivers the
        // broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        idle(0);
    }

    @Test
    public void longPressOnHomeLocksWhileItsSwitchIsOn() {
        start(R.string.key_double_tap_off);
        longPressHome();
        assertTrue(keyguard.isKeyguardLocked());

        unlock();
        // The switch must be cleared by hand because start() leaves earlier switches on; the
        // restart then drops the long-press lock.
        prefs.edit().putBoolean(app.getString(R.string.key_double_tap_off), false).commit();
        start();
        longPressHome();
        assertFalse(keyguard.isKeyguardLocked());

        start(R.string.key_double_tap_off);
        longPressHome();
        assertTrue(keyguard.isKeyguardLocked());
    }

    private void wave() {
        sense(proximity, NEAR);
        // Near and then far with no pause, followed by 500 ms for the service to act.
        sense(proximity, FAR);
        idle(500);
    }

    @Test
    public void lockAndWakeVibrateAndPlayTheSoundEachWhenSwitchedOn() {
        List<ShadowMediaPlayer> sounds = new ArrayList<>();
        // Every media source is given a 1000 ms duration so players can prepare, and the shadow of
        // each created player is collected to count sounds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        prefs.edit().putString(app.getString(R.string.key_sound_file), SOUND).commit();
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        start(R.string.key_proximity_enable, R.string.key_proximity_gesture);
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        wave();
        // One wave locks, vibrating for 70 ms and starting a player on the chosen sound.
        assertEquals(70, shadowOf(vibrator).getMilliseconds());
        assertEquals(ShadowMediaPlayer.State.STARTED, sounds.get(0).getState());
        assertEquals(DataSource.toDataSource(app, Uri.parse(SOUND)), sounds.get(0).getDataSource());

        prefs.edit().putBoolean(app.getString(R.string.key_vibrate), false).putBoolean(app.getString(R.string.key_sound), false).commit();
        ShadowVibrator.reset();
        screenOff();
        wave();
        assertTrue(woken());
        // With both switches off, the wake neither vibrates nor creates a second player.
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
        assertEquals(1, sounds.size());
    }

    private void callState(String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        idle(0);
    }

    @Test
    public void nothingLocksOrWakesDuringACall() {
        start(R.string.key_proximity_enable, R.string.key_proximity_gesture);
        // Ringing blocks the lock, off-hook blocks the wake, and idle lets the wave lock again.
        // The screen is made interactive first so that the wave locks rather than wakes.
        callState(TelephonyManager.EXTRA_STATE_RINGING);
        wave();
        assertFalse(keyguard.isKeyguardLocked());
        callState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        screenOff();
        wave();
        assertFalse(woken());
        callState(TelephonyManager.EXTRA_STATE_IDLE);
        shadowOf(powerManager).setIsInteractive(true);
        wave();
        assertTrue(keyguard.isKeyguardLocked());
    }

    @Test
    public void withoutDeviceAdminNothingLocksAndAToastAsksForIt() {
        // Admin is removed before the start, so the wave locks nothing and only shows the toast.
        MyPolicy.removeFromDeviceAdmin(app);
        start(R.string.key_proximity_enable, R.string.key_proximity_gesture);
        wave();
        assertFalse(keyguard.isKeyguardLocked());
        assertEquals("Please enable device administrator.", ShadowToast.getTextOfLatestToast());
    }

    private int logs(String tag) {
        // Counts every line logged under the tag; the ad test reads request and show events from
        // these counts.
        return ShadowLog.getLogsForTag(tag).size();
    }

    @Test
    public void wakingRequestsAnAdAtMostEveryThreeHoursAndShowsItWhileTheScreenIsOn() {
        shadowOf(sensorManager).addSensor(accelerometer);
        start(R.string.key_shake_enable);
        screenOff();
        // The first wake logs once under Utils. Once the screen is on and 1500 ms have passed, one
        // line is logged under InterstitialAd.
        sense(accelerometer, 25, 0, 0);
        assertEquals(1, logs("Utils"));
        shadowOf(powerManager).setIsInteractive(true);
        idle(1500);
        assertEquals(1, logs("InterstitialAd"));

        screenOff();
        // A second wake within three hours wakes the screen but logs nothing new under Utils.
        sense(accelerometer, 25, 0, 0);
        idle(1500);
        assertTrue(woken());
        assertEquals(1, logs("Utils"));

        // System.currentTimeMillis is the machine's clock here: the last request is moved back.
        prefs.edit().putLong("interval", prefs.getLong("interval", 0) - 3 * 60 * 60 * 1000).commit();
        screenOff();
        sense(accelerometer, 25, 0, 0);
        idle(1500);
        // With the stored time three hours earlier, the next wake logs under Utils again; the
        // screen stays off, so nothing new is logged under InterstitialAd.
        assertEquals(2, logs("Utils"));
        assertEquals(1, logs("InterstitialAd"));
    }
}
