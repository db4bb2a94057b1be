/*
 * Drives the settings screen under Robolectric the way a user would. Rows are clicked in the
 * fragment's ListView, and the test follows the intents, services, device-admin state, window
 * overlays and fingerprint callbacks that the clicks set off. Started services are not run
 * automatically: each test pops the started intents in order and builds the service from them.
 * Robolectric's shadows record the system calls, so a lock shows as isKeyguardLocked and a wake as
 * a recorded wake lock.
 */
package com.elvarel.ssonoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.elvarel.ssonoff.deviceadmin.MyPolicy;
import com.elvarel.ssonoff.notificationchannel.NotificationTools;
import com.elvarel.ssonoff.service.FloatingLockBubbleService;
import com.elvarel.ssonoff.service.SmartScreenLockService;
import com.elvarel.ssonoff.utils.FingerprintHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
    private final ComponentName admin = new ComponentName(app, MyPolicy.PolicyAdmin.class);
    private final KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
    private SettingsActivity activity;
    private GeneralPreferenceFragment fragment;

    @Before
    public void setUp() {
        // Granted before the activity starts, so SettingsActivity skips its phone-state request
        // and the fingerprint service can be used.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.USE_FINGERPRINT);
        // setup() runs create, start and resume, so the fragment's list view exists for click.
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        fragment = (GeneralPreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Clicks a preference's row, as a user does. */
    private void click(int key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        Preference preference = fragment.findPreference(app.getString(key));
        // Rows are matched to the preference by identity; a key with no row makes click do
        // nothing.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                // performItemClick goes through the preference's own click handling, so a switch
                // flips, stores its value and fires the fragment's listener.
                list.performItemClick(null, i, i);
            }
        }
    }

    private boolean checked(int key) {
        return ((TwoStatePreference) fragment.findPreference(app.getString(key))).isChecked();
    }

    @Test
    public void settingsScreenShowsEverySwitchWithItsDefaultAndCreatesTheChannel() {
        // These are the switches the XML defaults to off; the three checked below default to on.
        int[] off = {R.string.key_enable, R.string.key_proximity_enable, R.string.key_proximity_flip,
            R.string.key_pocket_lock, R.string.key_shake_enable, R.string.key_status_double_enable,
            R.string.key_double_tap_off, R.string.key_floating_lock, R.string.key_status_double_tap_lock,
            R.string.key_fingerprint_enable, R.string.key_notification_icon};
        for (int key : off) {
            assertFalse(checked(key));
        }
        assertTrue(checked(R.string.key_proximity_gesture));
        assertTrue(checked(R.string.key_vibrate));
        assertTrue(checked(R.string.key_sound));
        assertNotNull(fragment.findPreference(app.getString(R.string.key_sound_file)));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel(NotificationTools.NOTIFICATION_CHANNEL_DEFAULT_ID));
    }

    @Test
    public void masterSwitchAsksForAdminRunsTheServiceAndRevokesAdmin() {
        // Turning the switch on starts two things: the admin request for a result and
        // SmartScreenLockService.
        click(R.string.key_enable);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
        assertEquals(MyPolicy.REQUEST_ADD_DEVICE_ADMIN, request.requestCode);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SmartScreenLockService.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) passes flags 0 and start id 1; with the master switch on, the service
        // goes to the foreground instead of stopping.
        ServiceController<SmartScreenLockService> service =
            Robolectric.buildService(SmartScreenLockService.class, started).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        // Admin is made active by hand because nothing answers the request here; turning the
        // switch off must then remove it.
        shadowOf(dpm).setActiveAdmin(admin);
        click(R.string.key_enable);
        assertFalse(dpm.isAdminActive(admin));
        // The restart sent by the listener is replayed into the same service, which now stops
        // itself because the master switch is off.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void refusedAdminTurnsTheMasterSwitchBackOff() {
        click(R.string.key_enable);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The cancelled result reaches onActivityResult; reading the stored value with true as the
        // default shows that false was actually written.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertFalse(checked(R.string.key_enable));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.key_enable), true));
    }

    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** One tap at each offset (ms) from now, then the gesture detector's timeouts pass. */
    private void tap(View view, long... offsets) {
        for (long offset : offsets) {
            // Down and up share one event time, so each tap has no length; the offsets set the gap
            // between taps.
            long time = SystemClock.uptimeMillis() + offset;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 210, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 10, 210, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void floatingBubbleLocksOnTapFollowsTheFingerAndSnapsRight() {
        shadowOf(dpm).setActiveAdmin(admin);
        // The click opens the overlay permission screen, since overlays are not yet allowed, and
        // starts two services in order.
        click(R.string.key_floating_lock);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        // The first started service is SmartScreenLockService, restarted for every change; the
        // second is the bubble.
        shadowOf(app).getNextStartedService();
        Intent started = shadowOf(app).getNextStartedService();
        FloatingLockBubbleService service =
            Robolectric.buildService(FloatingLockBubbleService.class, started).create().startCommand(0, 1).get();
        assertEquals("Floating lock enabled",
            shadowOf(service).getLastForegroundNotification().extras.getString("android.text"));
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        View bubble = null;
        // The bubble is the only ImageView among the views added to the window manager.
        for (View view : windows.getViews()) {
            if (view instanceof ImageView) {
                bubble = view;
            }
        }
        // With admin active, a single tap on the bubble locks.
        tap(bubble, 0);
        assertTrue(keyguard.isKeyguardLocked());

        shadowOf(keyguard).setKeyguardLocked(false);
        // With this switch on, the bubble needs a double tap: one tap leaves the screen unlocked,
        // and two taps 100 ms apart lock it.
        click(R.string.key_status_double_tap_lock);
        tap(bubble, 0);
        assertFalse(keyguard.isKeyguardLocked());
        tap(bubble, 0, 100);
        assertTrue(keyguard.isKeyguardLocked());

        int width = app.getResources().getDisplayMetrics().widthPixels;
        // The drag from (10, 210) to (width / 2 + 40, 250) moves the bubble by the finger's
        // travel; the test expects x = width / 2 + 30 and y = 240.
        touch(bubble, MotionEvent.ACTION_DOWN, 10, 210);
        touch(bubble, MotionEvent.ACTION_MOVE, width / 2 + 40, 250);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) bubble.getLayoutParams();
        assertEquals(width / 2 + 30, params.x);
        assertEquals(240, params.y);
        touch(bubble, MotionEvent.ACTION_UP, width / 2 + 40, 250);
        // Released past the middle of the screen, the bubble is expected to reach x = width within
        // two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(width, ((WindowManager.LayoutParams) bubble.getLayoutParams()).x);
    }

    @Test
    public void fingerprintTogglesTheScreenAndKeepsListening() {
        shadowOf(dpm).setActiveAdmin(admin);
        click(R.string.key_fingerprint_enable);
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        // The first success, with the screen on, locks. The next, with the screen off, wakes it,
        // which also shows that the handler listens again after a success.
        sensor.authenticationSucceeds();
        assertTrue(keyguard.isKeyguardLocked());
        PowerManager powerManager = app.getSystemService(PowerManager.class);
        shadowOf(powerManager).setIsInteractive(false);
        sensor.authenticationSucceeds();
        assertNotNull(ShadowPowerManager.getLatestWakeLock());

        FingerprintHandler handler = new FingerprintHandler(app);
        // reset clears the shadow's pending authentication, so authenticationSucceeds runs without
        // throwing only if the handler starts listening again.
        ShadowFingerprintManager.reset();
        // After a lockout the handler does not listen again, so a success has nothing to answer
        // and throws IllegalStateException; after a timeout it listens again.
        handler.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts.");
        assertThrows(IllegalStateException.class, sensor::authenticationSucceeds);
        handler.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_TIMEOUT, "Timed out.");
        sensor.authenticationSucceeds();
    }
}
