/*
 * Builds and posts notifications on a single channel, "channel_default". Every builder comes from
 * getNotificationBuilder, which registers that channel first on API 26 and above. notify posts
 * under Id.DEFAULT, so each call replaces the notification shown before. getForegroundNotification
 * returns a built notification without posting it. cancel removes one by id.
 */
package com.meltalix.mobistart.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.meltalix.mobistart.R;

public class NotificationUtils {

    /**
     * Ids for Notification.
     */
    public class Id {
        /**
         * notify posts only under this id, so a new notification replaces the one already shown.
         */
        public static final int DEFAULT = 0;
        /**
         * Can be passed to cancel. notify here never posts under it.
         */
        public static final int UPDATE = 1;
    }

    /**
     * The builder and the channel creation share this id. On API 26 and above, a notification is
     * shown only if its channel has been created.
     */
    private static final String DEFAULT_CHANNEL_ID = "channel_default";

    /**
     * 发送通知
     *
     * @param ctx        Context
     * @param notifTitle 通知的标题
     * @param notifText  通知的内容
     * @param pIntent    通知的点击时跳转的Activity
     */

    public static void notify(Context ctx, String notifTitle, String notifText,
                              PendingIntent pIntent) {
        NotificationCompat.Builder builder = getNotificationBuilder(ctx);

        // setAutoCancel(true) removes the notification when the user taps it and pIntent fires.
        builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(notifTitle)
                .setContentText(notifText)
                .setContentIntent(pIntent)
                .setAutoCancel(true);

        Notification notif = builder.build();

        NotificationManagerCompat.from(ctx).notify(Id.DEFAULT, notif);
    }

    /**
     * 为前台Service生成一个用于显示的Notification
     *
     * @param ctx        Context
     * @param notifTitle 通知的标题
     * @param notifText  通知的内容
     * @return 生成的Notification
     */

    public static Notification getForegroundNotification(Context ctx, String notifTitle, String notifText) {
        NotificationCompat.Builder builder = getNotificationBuilder(ctx);

        // The notification is not posted here. The caller decides how to show it.
        return builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(notifTitle)
                .setContentText(notifText)
                .setAutoCancel(true).build();
    }


    public static void cancel(Context ctx, int id) {
        NotificationManagerCompat.from(ctx).cancel(id);
    }

    /**
     * Returns a builder on the default channel, creating that channel first
     * on API level >= 26.
     *
     * @param ctx Context
     */
    private static NotificationCompat.Builder getNotificationBuilder(Context ctx) {
        // NotificationChannel exists only from API 26. Creating a channel that already exists does
        // not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createDefaultNotificationChannel(ctx);
        }
        return new NotificationCompat.Builder(ctx, DEFAULT_CHANNEL_ID);
    }

    /**
     * Registers the default high-importance notification channel.
     *
     * @param ctx Context
     */
    private static void createDefaultNotificationChannel(Context ctx) {
        NotificationChannel channel = new NotificationChannel(DEFAULT_CHANNEL_ID, ctx.getString(R.string.channel_default), NotificationManager.IMPORTANCE_HIGH);
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService can return null. The builder is then still returned without the channel
        // being created.
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }
}
