/*
 * activate does all its work on a new thread. It builds the notification_center GET request from
 * the constructor's ids plus the session cookie, then passes the response through the file, the
 * parser and the shared list. Callback delivery happens after the try block whether or not the
 * fetch worked, so a waiting screen or loader always gets an answer.
 */
package io.github.elnerix.push2;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import io.github.elnerix.NotifyVisitorsImpl;
import io.github.elnerix.center.NotificationCenterLoader;
import io.github.elnerix.center.NotificationDetailsParser;
import io.github.elnerix.center.NotificationsListActivity;
import io.github.elnerix.center.NotificationsListDetails;
import io.github.elnerix.interfaces.NotificationCenterInterface;
import io.github.elnerix.internal.CampaignSessionManager;
import io.github.elnerix.internal.HttpRequest;
import io.github.elnerix.internal.Logger;
import io.github.elnerix.util.AppHelper;

/**
 * Fetches this device's notification-center list from the push server. The "notifications"
 * array of the response is stored in file nv_push_notifications.txt, parsed into
 * NotifyVisitorsImpl.notificationsList, and handed on the main thread to the callback that the
 * notification-center screen or NotificationCenterLoader set before calling activate(). Each
 * callback is used once; a failed fetch hands it an empty list and keeps the stored list.
 */
public class NotificationApi {

    private static final String TAG = "NV-NCA";

    private Context context;
    /**
     * 0 means the brand is unknown. With that, or with a null bidEncrypted, no request is made and
     * the callbacks get an empty list.
     */
    private int bid;
    private String bidEncrypted, registrationId, deviceId, userId;

    public NotificationApi(Context context, int bid, String bidEncrypted, String registrationId, String deviceId, String userId) {
        this.context = context;
        this.bid = bid;
        this.bidEncrypted = bidEncrypted;
        this.registrationId = registrationId;
        this.deviceId = deviceId;
        this.userId = userId;
    }

    public void activate() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<NotificationsListDetails> detailsList = new ArrayList<>();
                try {
                    if (bid != 0 && bidEncrypted != null) {
                        String cookieData = null;
                        try {
                            // A cookie failure is logged, and the request is still sent, only
                            // without cookieData.
                            cookieData = new CampaignSessionManager(context).getCookieHeader();
                        } catch (Exception e) {
                            Logger.log(Logger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
                        }
                        Uri.Builder builder = new Uri.Builder()
                                .scheme("https")
                                .authority("push.pushvendor.example")
                                .path("mobile/api/notification_center")
                                .appendQueryParameter("bid", String.valueOf(bid))
                                .appendQueryParameter("bid_e", bidEncrypted)
                                .appendQueryParameter("deviceID", deviceId)
                                .appendQueryParameter("device", "1")
                                .appendQueryParameter("subscriptionId", registrationId)
                                .appendQueryParameter("userID", userId)
                                .appendQueryParameter("sdk_version", "5.0.12");
                        // An empty cookie header is left out rather than sent as an empty
                        // parameter.
                        if (cookieData != null && !cookieData.isEmpty()) {
                            builder.appendQueryParameter("cookieData", cookieData);
                        }
                        URL url = new URL(builder.build().toString());
                        String jsonResponse = new HttpRequest(context, url, 10000, 15000).fetchString();

                        if (jsonResponse != null && !jsonResponse.isEmpty()) {
                            JSONObject jsonObject = new JSONObject(jsonResponse);
                            if (jsonObject.has("notifications")) {
                                JSONArray notifications = jsonObject.getJSONArray("notifications");
                                // The raw array is written before it is parsed. A parser exception
                                // therefore leaves the new file in place while notificationsList
                                // keeps its earlier value.
                                AppHelper.getInstance(context).writeFile("nv_push_notifications.txt", notifications.toString());
                                // The parser fills detailsList in place; that same list becomes
                                // the shared list and is handed to the callbacks below.
                                new NotificationDetailsParser(context).parseNotifications(notifications, detailsList);
                                NotifyVisitorsImpl.notificationsList = detailsList;
                            } else {
                                // A response without the key leaves both the file and the shared
                                // list untouched.
                                Logger.log(Logger.LogLevel.INFO, TAG, "No notifications in response: " + jsonResponse, 0);
                            }
                        } else {
                            Logger.log(Logger.LogLevel.INFO, TAG, "Something went wrong while fetching the Notification-Center list.", 0);
                        }
                    } else {
                        Logger.log(Logger.LogLevel.ERROR, TAG, "Found BrandID or encrypted BrandID missing.", 0);
                    }
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
                }

                // detailsList is still empty in every path that did not reach the parser.
                final ArrayList<NotificationsListDetails> result = detailsList;
                final NotificationCenterInterface screenCallback = NotificationsListActivity.notificationCenterInterface;
                final NotificationCenterInterface loaderCallback = NotificationCenterLoader.listener;
                // Both callbacks are read and cleared on this thread before posting, so each is
                // used at most once. A callback set during the post waits for the next activate.
                NotificationsListActivity.notificationCenterInterface = null;
                NotificationCenterLoader.listener = null;
                // Callbacks run on the main thread, after the fetch thread has finished its work.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (screenCallback != null) {
                            // The screen gets its own copy. The loader gets the list object that a
                            // successful fetch also made NotifyVisitorsImpl.notificationsList, so
                            // changes the loader makes reach the shared list.
                            screenCallback.showNotifications(new ArrayList<>(result));
                        }
                        if (loaderCallback != null) {
                            loaderCallback.showNotifications(result);
                        }
                    }
                });
            }
        }).start();
    }
}
