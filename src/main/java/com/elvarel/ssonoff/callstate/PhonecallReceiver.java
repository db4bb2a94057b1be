/*
 * Turns each phone-state broadcast into a static flag for the rest of the app to read.
 */
package com.elvarel.ssonoff.callstate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Follows the phone state. isOnGoing is true while a call rings or is off the hook, so the screen
 * is neither locked nor woken during a call.
 */
public class PhonecallReceiver extends BroadcastReceiver {

    public static boolean isOnGoing = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        // A broadcast without a state leaves the flag as it was; RINGING and OFFHOOK both set it
        // true, and only IDLE clears it.
        if (state != null) {
            isOnGoing = !TelephonyManager.EXTRA_STATE_IDLE.equals(state);
        }
    }
}
