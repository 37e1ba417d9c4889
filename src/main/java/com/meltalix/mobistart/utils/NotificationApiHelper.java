/*
 * Static wrappers that create a NotificationChannel and ask an activity whether to show a
 * permission rationale; callers must check the API level, since NotificationChannel exists only
 * from API 26. noOp does nothing.
 */
package com.meltalix.mobistart.utils;

import android.app.NotificationChannel;

import com.meltalix.mobistart.ui.MobiStartActivity;

public final class NotificationApiHelper {
    private NotificationApiHelper() {}

    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static boolean shouldShowRationale(MobiStartActivity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void noOp() {}
}
