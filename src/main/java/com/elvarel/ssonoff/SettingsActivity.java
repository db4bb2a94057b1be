/*
 * Hosts GeneralPreferenceFragment as the whole content view and prepares what it relies on: the
 * notification channel, the phone-state permission and the handling of a refused device-admin
 * request.
 */
package com.elvarel.ssonoff;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.TwoStatePreference;
import android.support.v4.app.ActivityCompat;

import com.elvarel.ssonoff.deviceadmin.MyPolicy;
import com.elvarel.ssonoff.notificationchannel.NotificationTools;

/**
 * The launcher activity: shows the settings and takes the answer to the device-admin request.
 */
public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any switch can start a service, so their notifications have a channel;
        // the tests find it right after setup.
        NotificationTools.createNotificationChannel(this);
        // On recreation the fragment manager restores the fragment itself, and adding another
        // would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new GeneralPreferenceFragment())
                .commit();
        }
        // PhonecallReceiver hears of calls only with this permission.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Device admin refused: the master switch goes back off, which stops the service.
        if (requestCode == MyPolicy.REQUEST_ADD_DEVICE_ADMIN && resultCode != RESULT_OK) {
            // setChecked(false) also writes the preference, so the fragment's listener sees it,
            // drops admin and restarts the service.
            GeneralPreferenceFragment fragment = (GeneralPreferenceFragment) getFragmentManager().findFragmentById(android.R.id.content);
            ((TwoStatePreference) fragment.findPreference(getString(R.string.key_enable))).setChecked(false);
        }
    }
}
