/*
 * Foreground service that shows a draggable, translucent overlay bubble whose taps turn the screen
 * off. onCreate attaches the bubble to the window manager and routes each touch to a
 * GestureDetector for taps and to drag code that moves the overlay and then snaps it to the nearer
 * side edge. It also registers a receiver for the notification action. onStartCommand posts the
 * ongoing notification that keeps the service in the foreground, and onDestroy detaches the
 * bubble, drops the notification and unregisters the receiver. The layout params in myParams carry
 * the bubble's position between the touch handling and the snap animation.
 */
package com.elvarel.ssonoff.service;

import android.animation.ValueAnimator;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.Toast;

import com.elvarel.ssonoff.R;
import com.elvarel.ssonoff.SettingsActivity;
import com.elvarel.ssonoff.notificationchannel.NotificationTools;
import com.elvarel.ssonoff.utils.KeyguardManager;

public class FloatingLockBubbleService extends Service {

    private static final int NOTIFICATION_ID = 2;
    private ImageView floatingFaceBubble;
    private WindowManager.LayoutParams myParams;
    private WindowManager windowManager;
    private static final String TAG = "FloatingFaceBubbleServi";
    private GestureDetector gestureDetector;
    /**
     * Screen width in pixels, read once in onCreate and used as the right-hand snap target.
     */
    private int displayWidth;
    private SmartScreenLockService.MyEventReceiver myEventReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate: Floating Widget...");
        displayWidth = getDisplayWidth();
        floatingFaceBubble = new ImageView(this);
        floatingFaceBubble.setAlpha(0.6f);
        floatingFaceBubble.setImageResource(R.drawable.ic_launcher);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // If the system refuses this overlay window type, addView below throws, and the catch
        // stops the service.
        myParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        // Top-left gravity makes x and y offsets from the screen's top-left corner, so the bubble
        // starts on the left edge, 200 px down.
        myParams.gravity = Gravity.TOP | Gravity.LEFT;
        myParams.x = 0;
        myParams.y = 200;

        try {
            windowManager.addView(floatingFaceBubble, myParams);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Floating Bubble will no longer available in OREO", Toast.LENGTH_SHORT).show();
            // The bubble was never attached, so onDestroy must not try to remove it
            floatingFaceBubble = null;
            stopSelf();
            return;
        }
        try {

            gestureDetector = new GestureDetector(FloatingLockBubbleService.this, simpleOnGestureListener);
            floatingFaceBubble.setOnTouchListener(new View.OnTouchListener() {
                private int initialX;
                private int initialY;
                private float initialTouchX;
                private float initialTouchY;
                private long touchStartTime = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Each event goes to the detector first, so taps and double taps are
                    // recognized alongside dragging.
                    gestureDetector.onTouchEvent(event);

                    switch (event.getAction()) {

                        case MotionEvent.ACTION_DOWN:

                            touchStartTime = System.currentTimeMillis();
                            // Records where the window and the finger started; later moves are
                            // applied as offsets from these values.
                            initialX = myParams.x;
                            initialY = myParams.y;
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();

                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            // The release x is computed as in ACTION_MOVE, so the snap starts
                            // where the drag left the bubble, and y stays where it was dropped.
                            animateToBoundary(v, initialX + (int) (event.getRawX() - initialTouchX));

                            break;


                        case MotionEvent.ACTION_MOVE:

                            // Example: window at x=0, finger down at raw x 100 and moved to 250,
                            // gives x=150.
                            myParams.x = initialX + (int) (event.getRawX() - initialTouchX);
                            myParams.y = initialY + (int) (event.getRawY() - initialTouchY);
                            windowManager.updateViewLayout(v, myParams);

                            break;


                    }
                    // The event is not consumed; the detector and the drag code above have already
                    // handled it.
                    return false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only when the bubble was attached; after the early return it stays null, which
        // the null check in onDestroy covers.
        myEventReceiver = new SmartScreenLockService.MyEventReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SmartScreenLockService.MyEventReceiver.ACTION_NOTI);
        registerReceiver(myEventReceiver, intentFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showNotification();
        // START_STICKY asks the system to recreate the service after it is killed, and the
        // notification is reposted on each start command.
        return START_STICKY;
    }

    private GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            // A single tap locks only when double-tap lock is off, and with it on onDoubleTap
            // locks instead, so just one of the two gestures turns the screen off.
            if (!PreferenceManager.getDefaultSharedPreferences(FloatingLockBubbleService.this).getBoolean(getResources().getString(R.string.key_status_double_tap_lock), false)) {
                KeyguardManager.turnScreenOff(FloatingLockBubbleService.this);
            }
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (PreferenceManager.getDefaultSharedPreferences(FloatingLockBubbleService.this).getBoolean(getResources().getString(R.string.key_status_double_tap_lock), false)) {
                KeyguardManager.turnScreenOff(FloatingLockBubbleService.this);
            }

            return super.onDoubleTap(e);
        }

    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (floatingFaceBubble != null)

            windowManager.removeView(floatingFaceBubble);
        hideNotification();
        // Unregistering a receiver that was never registered throws, so the field is checked and
        // then cleared.
        if (myEventReceiver != null) {
            unregisterReceiver(myEventReceiver);
            myEventReceiver = null;
        }
    }

    private void animateToBoundary(final View v, int destination) {
        ValueAnimator valueAnimator;
        // Destinations past the midpoint snap to the right edge, otherwise the bubble slides
        // back to x = 0. With a width of 1080, 600 goes right and 500 goes left.
        if (destination > displayWidth / 2)
            valueAnimator = ValueAnimator.ofInt(destination, displayWidth);
        else
            valueAnimator = ValueAnimator.ofInt(destination, 0);
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Writes each animated x into the shared params and reapplies them, moving the
                // overlay frame by frame.
                myParams.x = (Integer) valueAnimator.getAnimatedValue();
                windowManager.updateViewLayout(v, myParams);
            }
        });
        valueAnimator.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private int getDisplayWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        // Without the service, metrics keeps its default width of 0, so any drop at a positive x
        // snaps right.
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(metrics);
        }
        return metrics.widthPixels;
    }


    // --------- notification


    public void hideNotification() {
        // stopForeground(true) leaves the foreground state and removes its notification; the
        // cancel clears the same id if it is still shown.
        stopForeground(true);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null)
            mNotificationManager.cancel(NOTIFICATION_ID);
    }

    public void showNotification() {
        // Tapping the notification opens the settings screen; FLAG_UPDATE_CURRENT reuses an
        // existing pending intent with request code 0 and replaces its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                new Intent(this, SettingsActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        // Set the info for the views that show in the notification panel.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this,
                        NotificationTools.NOTIFICATION_CHANNEL_DEFAULT_ID)
                        .setContentTitle(getString(R.string.app_name));
        // Uses ic_black when this preference is on, otherwise the launcher icon.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.key_notification_icon), false)) {

            mBuilder.setSmallIcon(R.drawable.ic_black);
        } else {
            mBuilder.setSmallIcon(R.drawable.ic_launcher);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // priority was introduced in API level 16
            mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }
        String contentText = "Floating lock enabled";
        mBuilder.setContentText(contentText)
                .setContentIntent(pendingIntent)
                .setAutoCancel(false)
                .setOngoing(true);
        // startForeground ties the notification to the service, and setOngoing keeps the user from
        // swiping it away while the bubble runs.
        startForeground(NOTIFICATION_ID, mBuilder.build());
    }

}
