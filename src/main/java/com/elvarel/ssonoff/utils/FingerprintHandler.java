package com.elvarel.ssonoff.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.elvarel.ssonoff.GeneralPreferenceFragment;
import com.elvarel.ssonoff.R;

import javax.crypto.Cipher;

/**
 * Authentication callback. A match toggles the screen when the fingerprint preference is on, and
 * each success, time-out or cancel starts a new session so the sensor keeps listening.
 */
@RequiresApi(api = Build.VERSION_CODES.M)
public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {

    private Context context;

    public FingerprintHandler(Context mContext) {
        context = mContext;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public void startAuth(FingerprintManager fingerprintManager, FingerprintManager.CryptoObject cryptoObject) {
        // Without the permission this returns quietly and nothing listens.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        fingerprintManager.authenticate(cryptoObject, null, 0, this, null);
    }

    private void reEnableFinger() {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
            FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            Cipher cipher = GeneralPreferenceFragment.cipherInit();
            FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);
            fingerprintManager.authenticate(cryptoObject, null, 0, this, null);
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        this.update("Fingerprint Authentication error\n" + errString, false);
        // An error ends the current session. A time-out or cancel starts a new one here; other
        // errors, such as a lockout or missing hardware, come back at once, so the sensor stays idle
        // until startAuth runs again.
        if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_TIMEOUT
                || errMsgId == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
            reEnableFinger();
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        this.update("Fingerprint Authentication help\n" + helpString, false);
    }

    @Override
    public void onAuthenticationFailed() {
        this.update("Fingerprint Authentication failed.", false);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        this.update("Fingerprint Authentication succeeded.", true);
    }

    /**
     * datamatches is true only for a successful match. Help and failure messages are only logged.
     */
    private void update(String s, Boolean datamatches) {
        Log.i("TAG", "update: " + s + " &" + datamatches);
        boolean fingerprint = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getResources().getString(R.string.key_fingerprint_enable), false);
        if (fingerprint && datamatches) {
            // The sensor is re-armed before toggling so the next touch can toggle back.
            reEnableFinger();
            // A lit screen is locked and a dark one is woken.
            if (KeyguardManager.checkScreenOn(context)) {
                KeyguardManager.turnScreenOff(context);
            } else {
                KeyguardManager.turnScreenOn(context);
            }
        }
    }

}
