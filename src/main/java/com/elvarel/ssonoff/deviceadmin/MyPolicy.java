/*
 * Wraps the device policy service around one admin component, the nested PolicyAdmin receiver, so
 * callers can ask whether the app holds device admin rights, request them, drop them and check the
 * password state. Instance methods reuse the service and component captured at construction. The
 * static helpers rebuild both from any context, for callers that have no instance. When admin
 * rights are disabled, PolicyAdmin wipes the app's private preference file.
 */
package com.elvarel.ssonoff.deviceadmin;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.elvarel.ssonoff.SettingsActivity;

public class MyPolicy {
    /**
     * Name of the private preferences file that onDisabled clears.
     */
    private static final String APP_PREF = "APP_PREF";
    public static final String TAG = MyPolicy.class.getSimpleName();
    public static final int REQUEST_ADD_DEVICE_ADMIN = 1;

    private DevicePolicyManager mDPM;
    private ComponentName mPolicyAdmin;
    private Context mContext;

    public MyPolicy(Context context) {
        super();
        mContext = context;
        mDPM = (DevicePolicyManager) (context.getSystemService(Context.DEVICE_POLICY_SERVICE));
        // The component names the nested receiver class, which the system registers as the admin;
        // every active check and removal goes through it.
        mPolicyAdmin = new ComponentName(context, PolicyAdmin.class);
    }

    public void initAdmin() {
        // The context must be a SettingsActivity, or the cast throws. The system's answer comes
        // back to that activity's onActivityResult with REQUEST_ADD_DEVICE_ADMIN.
        if (!isAdminActive()) {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mPolicyAdmin);
            // Text shown on the system consent screen to say why admin rights are requested.
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Enable permission to control screen on and off feature of this application.");
            ((SettingsActivity) mContext).startActivityForResult(intent, REQUEST_ADD_DEVICE_ADMIN);
        }
    }

    public ComponentName getPolicyAdmin() {
        return mPolicyAdmin;
    }

    public boolean isAdminActive() {
        return mDPM.isAdminActive(mPolicyAdmin);
    }

    public static boolean isAdminActive(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) (context.getSystemService(Context.DEVICE_POLICY_SERVICE));
        ComponentName mPolicyAdmin = new ComponentName(context, PolicyAdmin.class);
        return dpm.isAdminActive(mPolicyAdmin);
    }

    public static void removeFromDeviceAdmin(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) (context.getSystemService(Context.DEVICE_POLICY_SERVICE));
        ComponentName mPolicyAdmin = new ComponentName(context, PolicyAdmin.class);
        dpm.removeActiveAdmin(mPolicyAdmin);
    }

    public boolean isActivePasswordSufficient() {
        return mDPM.isActivePasswordSufficient();
    }

    /**
     * False whenever admin rights are missing, so the password query below only runs while this
     * app is an active admin; otherwise true only if the current password meets the policy.
     */
    public boolean isDeviceSecured() {
        if (!this.isAdminActive())
            return false;
        return this.isActivePasswordSufficient();
    }

    public static class PolicyAdmin extends DeviceAdminReceiver {
        @Override
        public void onEnabled(Context context, Intent intent) {
            super.onEnabled(context, intent);
            Log.i(TAG, "onEnabled");
        }

        @Override
        public void onDisabled(Context context, Intent intent) {
            super.onDisabled(context, intent);
            SharedPreferences prefs = context.getSharedPreferences(APP_PREF, Context.MODE_PRIVATE);
            // commit writes synchronously, so the cleared state is on disk before the receiver
            // returns.
            prefs.edit().clear().commit();
        }
    }
}
