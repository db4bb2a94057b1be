/*
 * Loads an interstitial ad at most once per interval, unless the call is forced, and checks
 * whether the app may draw over other apps. loadAdvertise keeps the time of its last load in the
 * interval preference. It compares that time with KeyguardManager.INTERVAL_MILLIS.
 * canDrawOverlayViews tries the platform check first, then falls back to a reflective
 * AppOpsManager query.
 */
package com.elvarel.ssonoff.utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Binder;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.lang.reflect.Method;

public class Utils {

	@SuppressWarnings("deprecation")
	public static void loadAdvertise(final Context context, boolean forceLoad) {
        if (context != null) {
            // A missing timestamp reads as 0, so the first call passes the test. If the stored
            // value is 1,000,000 and now is 10,000,000, the gap of 9,000,000 is below 10,800,000,
            // so no ad loads.
            long interval = PreferenceManager.getDefaultSharedPreferences(context).getLong("interval", 0);
            if (forceLoad || (System.currentTimeMillis() - interval >= KeyguardManager.INTERVAL_MILLIS)) {
                // The timestamp is written before the load starts, so a load that later fails
                // still counts against the interval; commit writes synchronously.
                PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("interval", System.currentTimeMillis()).commit();
                final InterstitialAd interstitial = new InterstitialAd(context);
                interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                AdRequest adRequest = new AdRequest.Builder().build();
                Log.i("Utils", "AD LOADING...");
                interstitial.loadAd(adRequest);

                interstitial.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // The loaded ad is shown only if the screen is on when loading finishes;
                        // otherwise it is not shown.
                        if (interstitial != null && interstitial.isLoaded()) {
                            if (KeyguardManager.checkScreenOn(context)) {
                                interstitial.show();
                            }
                        }
                    }
                });
            }

        }

	}

	@SuppressWarnings("deprecation")
    public static boolean canDrawOverlayViews(Context con){
        // Before Lollipop, the overlay permission is reported as granted.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return true;
        else {
            try {
                return Settings.canDrawOverlays(con);
            } catch (NoSuchMethodError e) {
                return canDrawOverlaysUsingReflection(con);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private static boolean canDrawOverlaysUsingReflection(Context context) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            return true;

        try {

            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Method dispatchMethod = AppOpsManager.class.getMethod("checkOp", int.class, int.class, String.class);
            //AppOpsManager.OP_SYSTEM_ALERT_WINDOW = 24
            int mode = (Integer) dispatchMethod.invoke(manager, 24, Binder.getCallingUid(), context.getApplicationContext().getPackageName());

            // Only MODE_ALLOWED counts as granted; any other mode returns false.
            return AppOpsManager.MODE_ALLOWED == mode;

        } catch (Exception e) {
            // Any failure in the reflective lookup or call is reported as granted.
            return  true;
        }
    }
}
