/*
 * Turns each settings change into action. Every change first restarts SmartScreenLockService, and
 * then the changed key may start a side task of its own. The master switch asks for or drops
 * device admin. The floating-lock switch runs or stops the bubble service after the overlay
 * permission is asked for. The icon switch broadcasts ACTION_NOTI, and the fingerprint switch
 * starts listening with a keystore-backed cipher. The listener lives from onCreate to onDestroy,
 * so the value SettingsActivity writes after a refused admin request reaches it too.
 */
package com.elvarel.ssonoff;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.elvarel.ssonoff.deviceadmin.MyPolicy;
import com.elvarel.ssonoff.service.FloatingLockBubbleService;
import com.elvarel.ssonoff.service.SmartScreenLockService;
import com.elvarel.ssonoff.utils.FingerprintHandler;
import com.elvarel.ssonoff.utils.Utils;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * The settings screen. Every change restarts SmartScreenLockService, which re-reads all the
 * preferences; some switches also set their own part going.
 */
public class GeneralPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Tag for the log line written when cipherInit fails.
     */
    private static final String TAG = GeneralPreferenceFragment.class.getSimpleName();
    /**
     * Alias of the AES key in the Android keystore; cipherInit makes it once and reuses it on
     * every later call.
     */
    private static final String KEY_NAME = "ssonoff_fingerprint";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_general);
        // Registered after the defaults are written, so they start nothing. Kept until onDestroy,
        // so the answer to the admin request is heard too.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, so a destroyed fragment stops reacting to
        // changes.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // The service is started for every key, matched or not, before any side task, so it
        // re-reads the whole set; a change to an unmatched key does only this.
        Activity activity = getActivity();
        activity.startService(new Intent(activity, SmartScreenLockService.class));
        // Keys come from string resources, so the match follows the keys the XML preferences use.
        // Turning on asks for admin (the tests see a result request with
        // REQUEST_ADD_DEVICE_ADMIN). A refusal comes back through SettingsActivity, which sets the
        // switch off and so lands in the else branch here.
        if (key.equals(getString(R.string.key_enable))) {
            if (prefs.getBoolean(key, false)) {
                new MyPolicy(activity).initAdmin();
            } else {
                MyPolicy.removeFromDeviceAdmin(activity);
            }
        } else if (key.equals(getString(R.string.key_floating_lock))) {
            Intent bubble = new Intent(activity, FloatingLockBubbleService.class);
            if (prefs.getBoolean(key, false)) {
                // The permission screen opens only when overlays are not yet allowed, and the
                // bubble service is started at once without waiting for the answer.
                askOverlayPermission();
                activity.startService(bubble);
            } else {
                activity.stopService(bubble);
            }
        } else if (key.equals(getString(R.string.key_status_double_enable))) {
            if (prefs.getBoolean(key, false)) {
                askOverlayPermission();
            }
        } else if (key.equals(getString(R.string.key_notification_icon))) {
            // The new value is not read here; the receiver in SmartScreenLockService reads it, and
            // the tests show both services then swap their notification icon.
            activity.sendBroadcast(new Intent(SmartScreenLockService.MyEventReceiver.ACTION_NOTI));
        } else if (key.equals(getString(R.string.key_fingerprint_enable))) {
            // FingerprintManager exists from API 23 (M) on, which cipherInit also requires;
            // turning the switch off does nothing beyond the service restart.
            if (prefs.getBoolean(key, false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                FingerprintManager fingerprintManager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
                new FingerprintHandler(activity.getApplicationContext())
                    .startAuth(fingerprintManager, new FingerprintManager.CryptoObject(cipherInit()));
            }
        }
    }

    /**
     * Shared by the floating-lock and status-bar switches; the package: URI opens the overlay
     * setting for this app alone.
     */
    private void askOverlayPermission() {
        if (!Utils.canDrawOverlayViews(getActivity())) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getActivity().getPackageName())));
        }
    }

    /**
     * The cipher for the fingerprint CryptoObject, from a key kept in the Android keystore and
     * made on first use. Null where there is no keystore.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static Cipher cipherInit() {
        try {
            // load(null) opens the Android keystore without a stream or password, as this provider
            // expects.
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // The key is made only when the alias is missing. It requires user authentication,
            // which the fingerprint CryptoObject supplies when a finger is accepted.
            if (!keyStore.containsAlias(KEY_NAME)) {
                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
                keyGenerator.generateKey();
            }
            // The transformation must match the key's CBC block mode and PKCS7 padding, or init
            // fails.
            Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            cipher.init(Cipher.ENCRYPT_MODE, (SecretKey) keyStore.getKey(KEY_NAME, null));
            return cipher;
        } catch (Exception e) {
            // Any failure in the steps above is logged and gives null instead of an exception.
            Log.e(TAG, "cipherInit: " + e);
            return null;
        }
    }
}
