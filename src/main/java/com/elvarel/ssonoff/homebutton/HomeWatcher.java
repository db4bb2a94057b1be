/*
 * Wraps one receiver for ACTION_CLOSE_SYSTEM_DIALOGS. startWatch registers it, each broadcast's
 * reason extra is matched against two fixed strings, and stopWatch removes it. The listener may be
 * set before or after startWatch; broadcasts that arrive while it is null are dropped.
 */
package com.elvarel.ssonoff.homebutton;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells its listener of home presses and long presses, read from the reason the system gives
 * when it closes its dialogs.
 */
public class HomeWatcher {

    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    private static final String SYSTEM_DIALOG_REASON_LONG_PRESS = "recentapps";

    /**
     * The receiver is registered with this context and removed from it.
     */
    private Context mContext;
    private IntentFilter mFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    private OnHomePressedListener mListener;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
            if (mListener == null || reason == null) {
                return;
            }
            // Any other reason is ignored, so dialogs closed for other causes never reach the
            // listener.
            if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                mListener.onHomePressed();
            } else if (reason.equals(SYSTEM_DIALOG_REASON_LONG_PRESS)) {
                mListener.onHomeLongPressed();
            }
        }
    };

    public HomeWatcher(Context context) {
        mContext = context;
    }

    public void setOnHomePressedListener(OnHomePressedListener listener) {
        mListener = listener;
    }

    public void startWatch() {
        mContext.registerReceiver(mReceiver, mFilter);
    }

    /**
     * Call only after startWatch, because unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    public void stopWatch() {
        mContext.unregisterReceiver(mReceiver);
    }

    public interface OnHomePressedListener {
        void onHomePressed();

        void onHomeLongPressed();
    }
}
