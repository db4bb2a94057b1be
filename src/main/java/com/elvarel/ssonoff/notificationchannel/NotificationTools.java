/*
 * Registers the app's default notification channel, which the floating bubble's foreground
 * notification is posted to. On releases before Oreo nothing happens, because channels don't exist
 * there. The channel is quiet: no lights, no sound and no vibration.
 */
package com.elvarel.ssonoff.notificationchannel;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

public class NotificationTools {

    public static String NOTIFICATION_CHANNEL_DEFAULT_ID = "default_channel";

    public static void createNotificationChannel(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            CharSequence channelName = "Default";
            String channelDescription = "";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_DEFAULT_ID, channelName, importance);
            mChannel.setDescription(channelDescription);
            mChannel.enableLights(false);
            // A null sound with null attributes removes the channel's default sound.
            mChannel.setSound(null, null);
            mChannel.setLightColor(Color.WHITE);
            mChannel.enableVibration(false);
            // Creating a channel whose id already exists makes no duplicate, so calling this on
            // every start is harmless.
            if (mNotificationManager != null)
                mNotificationManager.createNotificationChannel(mChannel);
        }
    }

}
