/*
 * Turns a PushMessage into a system notification. The message's title and body become the
 * notification's title and text, the app's drawable named logo is the small icon, and the
 * notification goes away once tapped. From API 26 a channel named after the app's label is made
 * first.
 */
package com.lormebex.sdk.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lormebex.sdk.bean.PushMessage;

/**
 * Builds the notification that shows a push message; tapping it opens the game.
 */
public class NotificationBuilder {
    private static final String CHANNEL_ID = "gump_push";

    public Notification build(Context context, PushMessage message) {
        Notification.Builder builder;
        // From API 26 a notification must name a channel. Creating it again with the same id
        // leaves a single channel, so this runs on every build.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // An app with no launcher activity gets no content intent, so tapping does nothing. The
        // message id is the request code, so messages with different ids keep separate pending
        // intents.
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, message.id, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.setSmallIcon(ResourceUtils.getDrawableId(context, "logo"))
                .setContentTitle(message.title)
                .setContentText(message.body)
                .setAutoCancel(true)
                .build();
    }
}
