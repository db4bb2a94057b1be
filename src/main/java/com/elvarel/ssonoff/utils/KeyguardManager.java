/*
 * Turns the screen off by locking the device through its device-administrator component, turns it
 * on with a short wake lock, and reports whether the screen is on. Both turn methods first ask
 * checkScreenOn, so each acts only on a state change. Both also stand down for a null context or
 * while PhonecallReceiver.isOnGoing is true. After acting, each gives feedback by vibration and
 * ringtone as the shared preferences direct. Turning on may also request an interstitial ad
 * through Utils.loadAdvertise, which reads INTERVAL_MILLIS from this class.
 */
package com.elvarel.ssonoff.utils;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.elvarel.ssonoff.R;
import com.elvarel.ssonoff.callstate.PhonecallReceiver;
import com.elvarel.ssonoff.deviceadmin.MyPolicy;

public class KeyguardManager {

    private static final String TAG = KeyguardManager.class.getSimpleName();
    /**
     * Vibration length in milliseconds, used for both the on and the off feedback.
     */
    private static final int VIBRATION_UNIT = 70;

    public static void turnScreenOff(Context context) {
        // Skips when the screen is already off or a call is ongoing, so the device is never locked
        // in the middle of a call.
        if (context != null && checkScreenOn(context) && !PhonecallReceiver.isOnGoing) {
            DevicePolicyManager deviceManagerObject = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName compName = new ComponentName(context, MyPolicy.PolicyAdmin.class);
            // lockNow needs the MyPolicy.PolicyAdmin component to be an active admin; without it
            // the user only gets a toast asking to enable it.
            boolean admin = deviceManagerObject.isAdminActive(compName);
            if (admin) {
                Log.i(TAG, "Going to sleep now.");
                deviceManagerObject.lockNow();
                // The vibrate and sound preferences default to true, so feedback is on until the
                // user turns it off.
                boolean vibrate = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.key_vibrate), true);
                if (vibrate) {
                    Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(VIBRATION_UNIT);
                }
                boolean sound = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.key_sound), true);
                if (sound) {
                    String ringtonestring = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.key_sound_file), "");
                    // Replaces a null stored value, so Uri.parse never receives null.
                    if (ringtonestring == null) {
                        ringtonestring = "";
                    }
                    Ringtone r = RingtoneManager.getRingtone(context, Uri.parse(ringtonestring));
                    // getRingtone can return null when the URI cannot be resolved; in that case
                    // nothing plays.
                    if (r != null) {
                        r.play();
                    }
                }
            } else {
                Log.i(TAG, "Not an admin");
                Toast.makeText(context, "Please enable device administrator.", Toast.LENGTH_LONG).show();
            }
        }
    }

    public static void turnScreenOn(Context context) {
        if (context != null && !checkScreenOn(context) && !PhonecallReceiver.isOnGoing) {
            // Only users without the purchase_done flag get an ad request, and the call is not
            // forced, so loadAdvertise still applies its interval limit.
            if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("purchase_done", false)) {
                Utils.loadAdvertise(context, false);
            }
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP makes acquire switch the screen on, and ON_AFTER_RELEASE keeps
            // it lit for the normal timeout after the immediate release, so no lock stays held.
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyWakeLock");
            wl.acquire();
            wl.release();
            boolean vibrate = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.key_vibrate), true);
            if (vibrate) {
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(VIBRATION_UNIT);
            }
            boolean sound = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.key_sound), true);
            if (sound) {
                String ringtonestring = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.key_sound_file), "");
                if (ringtonestring == null) {
                    ringtonestring = "";
                }
                Ringtone r = RingtoneManager.getRingtone(context, Uri.parse(ringtonestring));
                if (r != null) {
                    r.play();
                }
            }
        }
    }

    /**
     * A null context reports the screen as off. isInteractive is used from API 20 (KITKAT_WATCH),
     * and isScreenOn before that.
     */
    public static boolean checkScreenOn(Context context) {
        boolean screenOn;
        if (context == null) {
            screenOn = false;
        } else {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
                screenOn = pm.isInteractive();
            else
                screenOn = pm.isScreenOn();
        }
        return screenOn;
    }

    public static boolean isAdDisplayed = false;
    /**
     * Three hours in milliseconds: 1000 * 60 * 60 * 3 = 10,800,000. This is the minimum gap
     * between non-forced ad loads in Utils.loadAdvertise.
     */
    public static final long INTERVAL_MILLIS = 1000 * 60 * 60 * 3;
}
