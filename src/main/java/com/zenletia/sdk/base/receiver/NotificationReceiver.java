/*
 * Turns a broadcast into a posted notification. It reads the title, desc and id extras and builds
 * the notification with the app's own icon and default sound, vibration and lights. On Android O
 * and later it adds a high-importance channel. A tap opens the app's launch activity and removes
 * the notification.
 */
package com.zenletia.sdk.base.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String title = intent.getStringExtra("title");
        // Falls back to id 1 when the extra is missing.
        int id = intent.getIntExtra("id", 1);
        String content = intent.getStringExtra("desc");
        // Without a title nothing is posted; a missing desc only leaves the body text empty.
        if (TextUtils.isEmpty(title)) return;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = context.getApplicationInfo();
            Notification.Builder builder = new Notification.Builder(context)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setSmallIcon(info.icon)
                    .setDefaults(Notification.DEFAULT_ALL);
            // The channel is created on every broadcast; creating a channel whose id already
            // exists does not make a second one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "zenletia_sdk_notification";
                NotificationChannel channel = new NotificationChannel(channelId, "SdkNotification", NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
                builder.setChannelId(channel.getId());
            }
            Intent launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());
            if (launchIntent != null) {
                // Request code 0 with FLAG_UPDATE_CURRENT makes every notification from this
                // receiver share one PendingIntent, updated to the latest launch intent.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                if (pendingIntent != null) builder.setContentIntent(pendingIntent);
            }
            Notification notification = builder.build();
            // Auto-cancel removes the notification once the user taps it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // The millisecond timestamp in the tag gives each post its own tag and id pair, so a
            // new notification normally does not replace an earlier one with the same id.
            notificationManager.notify("ZenletiaSdk_" + System.currentTimeMillis(), id, notification);
        }
    }
}
