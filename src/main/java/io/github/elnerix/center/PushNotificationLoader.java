package io.github.elnerix.center;

import android.content.Context;

import io.github.elnerix.internal.Logger;
import io.github.elnerix.util.AppHelper;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Restores the notification-center list kept from the last fetch (file nv_push_notifications.txt,
 * removed whenever a push arrives).
 */
public class PushNotificationLoader {

    static final String CACHE_FILE = "nv_push_notifications.txt";
    private Context context;

    public PushNotificationLoader(Context context) {
        this.context = context;
    }

    public void loadNotifications(ArrayList<NotificationsListDetails> notificationsList) {
        try {
            // Checked first: reading a missing file would wait a second on this thread.
            if (context.getFileStreamPath(CACHE_FILE).exists()) {
                JSONArray cached = AppHelper.getInstance(context).readJsonArrayFile(context, CACHE_FILE, 0);
                if (cached != null) {
                    new NotificationDetailsParser(context).parseNotifications(cached, notificationsList);
                }
            }
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-PNL", "Error1 = " + e, 0);
        }
    }
}
