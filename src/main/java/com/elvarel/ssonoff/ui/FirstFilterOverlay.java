/*
 * Places a thin window in the top-left corner above other apps, 2 pixels wide and as tall as the
 * status bar, and turns touches into single and double tap reports with overlayFirst set to true.
 * Because the window watches outside touches, a touch elsewhere on the screen also arrives as
 * ACTION_OUTSIDE and is timed like a tap on the strip. The constructor builds the window
 * parameters and view once; addOverlayView attaches them to the WindowManager and removeOverlay
 * detaches them, with mIsAdded guarding against a second add.
 */
package com.elvarel.ssonoff.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.elvarel.ssonoff.R;

public class FirstFilterOverlay {

    private LayoutInflater inflater;
    private View mInnerView;
    private View mRootView;
    /**
     * Built once in the constructor and reused by every add.
     */
    private WindowManager.LayoutParams mParams;
    private WindowManager mWindowManager;
    private boolean mIsAdded;
    private Context mContext;
    /**
     * Any two taps whose event times differ by at most 200 ms count as a double tap. Example: downs
     * at 1000 ms and 1150 ms differ by 150, so the second reports onDoubleTap.
     */
    private int mDoubleTapTimeout = 200;
    /**
     * Event time, in uptime milliseconds, of the last tap counted as single; starts at 0.
     */
    private long lastEventTime;
    private SecondFilterOverlay.OnDoubleTapListener mOnDoubleTapListener;
    private int statusHeight = 0;


    /**
     * statusHeight is read before buildLayout because it sets the strip's height.
     */
    public FirstFilterOverlay(Context context, SecondFilterOverlay.OnDoubleTapListener onDoubleTapListener) {
        mContext = context;
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mOnDoubleTapListener = onDoubleTapListener;
        statusHeight = getStatusBarHeight();
        mParams = buildLayoutParams();
        buildLayout();
    }

    private WindowManager.LayoutParams buildLayoutParams() {
        // TYPE_SYSTEM_ERROR draws over other apps; NOT_FOCUSABLE leaves key input to the window
        // below, NOT_TOUCH_MODAL passes touches outside the strip to windows behind,
        // WATCH_OUTSIDE_TOUCH still delivers those as ACTION_OUTSIDE, and LAYOUT_IN_SCREEN
        // positions against the whole screen, status bar included.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                        PixelFormat.TRANSLUCENT);
        params.x = 0;
        params.y = 0;
        // With x and y at 0 this pins the window to the top-left corner.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        return params;
    }

    @SuppressLint("InflateParams")
    private View buildLayout() {
        // The view is inflated once; later calls only reapply its size and replace the touch
        // listener.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.easy_overlay, null, false);
            mInnerView = mRootView.findViewById(R.id.view_overlay);
        }
        // A value of -1 switches to the app's own default dimension; the cast truncates its float
        // value.
        if (statusHeight == -1) {
            statusHeight = (int) mContext.getResources().getDimension(R.dimen.status_bar_default_height);
        }
        // Sizes are in pixels: a 63 px status bar gives a 2 by 63 strip.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        2, statusHeight);
        mInnerView.setLayoutParams(layoutParams);
        mRootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A tap counts once, at its down on the strip or as the one ACTION_OUTSIDE of a touch
                // elsewhere; the up and moves of the same touch are not taps.
                if (event.getActionMasked() != MotionEvent.ACTION_DOWN
                        && event.getActionMasked() != MotionEvent.ACTION_OUTSIDE) {
                    return false;
                }
                long eventTime = event.getEventTime();
                // lastEventTime is only updated on a single tap. Every tap within 200 ms of that
                // tap reports another double tap.
                if (eventTime - lastEventTime <= mDoubleTapTimeout) {
                    if (mOnDoubleTapListener != null) {
                        mOnDoubleTapListener.onDoubleTap(true);
                    }
                } else {
                    lastEventTime = eventTime;
                    if (mOnDoubleTapListener != null) {
                        mOnDoubleTapListener.onSingleTap(true);
                    }
                }
                // Never consumes the event, so the view and the windows behind keep their normal
                // handling.
                return false;
            }
        });
        return mRootView;
    }

    public void addOverlayView() {
        // mIsAdded keeps the same view from being added to WindowManager twice.
        if (!mIsAdded) {
            buildLayout();
            // A hardware layer is set before every add.
            mRootView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            try {
                mWindowManager.addView(mRootView, mParams);
                mIsAdded = true;
                mRootView.invalidate();
            } catch (IllegalStateException e) {
                // Only IllegalStateException is caught; any other exception from addView reaches
                // the caller.
                mIsAdded = false;
            }

        }
    }

    public void removeOverlay() {
        if (mRootView != null) {
            try {
                // Exceptions are swallowed; if removal throws, mIsAdded keeps its old value.
                mWindowManager.removeView(mRootView);
                mIsAdded = false;
            } catch (Exception ignore) {
            }

        }
    }

    private int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform status_bar_height dimension by name; when it is not found the
        // result stays 0.
        int resourceId = mContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = mContext.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    protected int getDisplayWidth() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        // Width in pixels of the default display at the time of the call.
        mWindowManager.getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.widthPixels;
    }
}
