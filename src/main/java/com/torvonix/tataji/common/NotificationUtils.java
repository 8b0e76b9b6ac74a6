/*
 * Removes every notification this app has posted by calling cancelAll on the system
 * NotificationManager. If the service is unavailable, nothing happens.
 */
package com.torvonix.tataji.common;

import android.app.NotificationManager;
import android.content.Context;

public class NotificationUtils {

    public static void clearNotifications(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
        }
    }
}
