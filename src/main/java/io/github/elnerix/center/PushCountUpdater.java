package io.github.elnerix.center;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import io.github.elnerix.NotifyVisitorsImpl;
import io.github.elnerix.interfaces.NotificationCenterInterface;
import io.github.elnerix.internal.Logger;
import io.github.elnerix.push2.NotificationApi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Counts the notification-center entries sent after the center was last read
 * (nv_ReadPushResetTime) and hands the count to NotifyVisitorsImpl.notificationCountCallback on
 * the main thread. When new pushes have arrived since the last fetch (hitNotificationsApi), the
 * list is fetched again first.
 */
public class PushCountUpdater {

    private Context context;

    public PushCountUpdater(Context context) {
        this.context = context;
    }

    public void updateCount(ArrayList<NotificationsListDetails> notificationsList) {
        SharedPreferences prefs = context.getSharedPreferences("NotifyVisitors", Context.MODE_PRIVATE);
        if (prefs.getBoolean("hitNotificationsApi", true)) {
            prefs.edit().putBoolean("hitNotificationsApi", false).apply();
            NotificationCenterLoader.listener = new NotificationCenterInterface() {
                @Override
                public void showNotifications(ArrayList<NotificationsListDetails> arrayList) {
                    // The fetched list, or the one kept when the fetch failed.
                    postCount(NotifyVisitorsImpl.notificationsList);
                }
            };
            new NotificationApi(NotifyVisitorsImpl.getAppContext(), prefs.getInt("bid", 0), prefs.getString("bid_e", null),
                    prefs.getString("GCM_Registration_ID", ""), prefs.getString("ANDROID_ID", ""), prefs.getString("userID", "")).activate();
        } else {
            postCount(notificationsList);
        }
    }

    @SuppressLint("SimpleDateFormat")
    private void postCount(ArrayList<NotificationsListDetails> notificationsList) {
        int count = 0;
        if (notificationsList != null) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String resetTime = context.getSharedPreferences("NotifyVisitors", Context.MODE_PRIVATE).getString("nv_ReadPushResetTime", null);
            for (int i = 0; i < notificationsList.size(); i++) {
                try {
                    if (resetTime == null || df.parse(notificationsList.get(i).sendTime).after(df.parse(resetTime))) {
                        count++;
                    }
                } catch (Exception e) {
                    Logger.log(context, Logger.LogLevel.ERROR, "NV-PCU", "Error1 = " + e, 0);
                }
            }
        }
        final int unreadCount = count;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (NotifyVisitorsImpl.notificationCountCallback != null) {
                    NotifyVisitorsImpl.notificationCountCallback.getCount(unreadCount);
                }
            }
        });
    }
}
