/*
 * On each broadcast, builds and shows a notification from the intent's MESSAGE, TITLE and
 * REQUEST_CODE extras. Icons and channel strings are looked up by name in the app's own resources.
 * Tapping opens the app's launch activity and auto-cancel dismisses the notification. On API 26
 * and later a high-importance channel is created before posting.
 */
package com.syvivex.localnotification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra("MESSAGE");
        String title = intent.getStringExtra("TITLE");
        // The request code is used as the notification id, so a repeated code replaces the earlier
        // notification; a missing extra becomes 0 and all such broadcasts share that one id.
        int requestCode = intent.getIntExtra("REQUEST_CODE", 0);

        PackageManager pm = context.getPackageManager();
        Intent launchIntentForPackage = pm.getLaunchIntentForPackage(context.getPackageName());
        // Request code 0 and FLAG_UPDATE_CURRENT make every notification share one PendingIntent
        // that opens the app's launch activity; from API 31 it must say that it is immutable.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntentForPackage, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Without the application info there is no icon to use, so the broadcast ends without
            // any notification.
            return;
        }
        int smallIconId = ai.icon;
        // The application's icon resource is used only for the large icon; the small icon comes
        // from a drawable named notification_icon.
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), smallIconId);

        // These three names must exist as string resources; getIdentifier returns 0 for a missing
        // name, and getString then throws Resources.NotFoundException.
        String channelId = context.getString(context.getResources().getIdentifier("notification_channel_id", "string", context.getPackageName()));
        String channelName = context.getString(context.getResources().getIdentifier("notification_channel_name", "string", context.getPackageName()));
        String channelDescription = context.getString(context.getResources().getIdentifier("notification_channel_description", "string", context.getPackageName()));

        NotificationCompat.Builder nb = new NotificationCompat.Builder(context, channelId);
        nb.setContentIntent(contentIntent);
        nb.setTicker("");
        nb.setContentTitle(title);
        nb.setContentText(message);
        nb.setLargeIcon(largeIcon);
        nb.setSmallIcon(context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName()));

        nb.setWhen(System.currentTimeMillis());
        nb.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        nb.setAutoCancel(true);
        Notification n = nb.build();

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.setDescription(channelDescription);

            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            // Creating a channel whose id already exists does not reset its importance, so
            // repeating this on every broadcast is harmless and guarantees the channel exists
            // before notify.
            nm.createNotificationChannel(notificationChannel);
        }

        nm.notify(requestCode, n);
    }
}
