/*
 * Builds, but does not post, a notification that uses the app icon as both small and large image
 * and dismisses itself when tapped. The caller must pass the builder to a notification manager to
 * show it.
 */
package com.app.my.aniconnex.utilities;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.app.my.aniconnex.R;

public class Notification {
    public static NotificationCompat.Builder Notify(Activity activity, String notificationTitle, String notificationMessage){
        return (new NotificationCompat.Builder(activity))
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(notificationTitle)
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon))
                .setContentText(notificationMessage);
    }
}
