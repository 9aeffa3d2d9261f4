/*
 * Handles a tap on a push notification, delivered as a start of this service. onStartCommand
 * resets the badge count and passes the intent extras to handleExtras. handleExtras copies them
 * into fields, saves journey info and reports click stats. It then runs a fixed chain: cancel the
 * shown notification, close system dialogs, submit any rating, drop the entry from the stored
 * list, and run the target action. Those steps share the fields that handleExtras filled. Failures
 * are logged, and failures while reading the intent stop the service.
 */
package io.github.elnerix.internal;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import io.github.elnerix.NotifyVisitorsImpl;
import io.github.elnerix.events.JourneyStore;
import io.github.elnerix.inapp.PopupInfo;
import io.github.elnerix.push.GifPushBuilder;
import io.github.elnerix.push2.PushStats;
import io.github.elnerix.push2.RatingTask;
import io.github.elnerix.util.AppHelper;

import java.util.ArrayList;

public class OpenUrlService extends Service {

    /**
     * Filled from the current start's extras and read by the later steps; null means the extra was
     * absent.
     */
    private String url, target, notificationId, sessionId, tag, ratingApi, askReview;
    private ActionHandler actionHandler;
    /**
     * Holds the list saved back by removeStoredNotification; the main-thread count callback reads
     * its size.
     */
    private ArrayList<PopupInfo> storedNotifications;
    String statsUrl;
    /**
     * Value of the "rating" extra, 0 when absent; it is appended as text to ratingApi.
     */
    private int rating;

    private void handleExtras(Bundle bundle) {
        try {
            // A new handler bound to this service is made for each start.
            actionHandler = new ActionHandler(this);
            // Each start is its own tap: nothing carries over from an earlier start of this service.
            url = target = notificationId = sessionId = tag = ratingApi = askReview = statsUrl = null;
            rating = 0;

            if (bundle.containsKey("type")) {
                String typStr = bundle.getString("type");
                if (typStr != null && !typStr.isEmpty()) {
                    // parsed only; the value is not used further
                    Integer.parseInt(typStr);
                }
            }
            try {
                if (bundle.containsKey("stats_url")) {
                    String tempUrl = bundle.getString("stats_url");
                    // The literal text "null" counts as no stats URL, so the constructor without a
                    // URL is used below.
                    if (tempUrl != null && !tempUrl.isEmpty() && !tempUrl.equals("null")) {
                        statsUrl = tempUrl;
                    }
                }
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, "NV-OUS", "Error5 = " + e, 0);
            }
            try {
                if (bundle.containsKey("target")) {
                    target = bundle.getString("target");
                }
                if (bundle.containsKey("url")) {
                    url = bundle.getString("url");
                } if (bundle.containsKey("nid")) {
                    notificationId = bundle.getString("nid");
                    // Also kept in NotifyVisitorsImpl's static sessionToken; the log marks it as
                    // stored for later events.
                    NotifyVisitorsImpl.sessionToken = notificationId;
                    Logger.log(this, Logger.LogLevel.INFO, "NV-OUS", "NID-Stored-ForEvent = " + notificationId, 2);
                }
                if (bundle.containsKey("sid")) {
                    sessionId = bundle.getString("sid");
                }
                if (bundle.containsKey("tag")) {
                    tag = bundle.getString("tag");
                }
                if (bundle.containsKey("rating")) {
                    rating = bundle.getInt("rating", 0);
                }
                if (bundle.containsKey("askReview")) {
                    askReview = bundle.getString("askReview");
                }
                if (bundle.containsKey("ratingApi")) {
                    ratingApi = bundle.getString("ratingApi");
                }
                if (bundle.containsKey("journeyInfo")) {
                    String journeyInfo = bundle.getString("journeyInfo");
                    if (journeyInfo != null && !journeyInfo.isEmpty()) {
                        new JourneyStore(this).saveJourneyInfo(journeyInfo);
                    }
                }

                // clickType and actionType are checked separately, so one tap can send two
                // "clicks" stats.
                if (bundle.containsKey("clickType")) {
                    String clickType = bundle.getString("clickType");
                    if (clickType != null && !clickType.isEmpty()) {
                        if (statsUrl != null && !statsUrl.isEmpty()) {
                            // The custom stats URL goes to PushStats only when one was supplied;
                            // otherwise the six-argument constructor is used.
                            new PushStats(this, notificationId, sessionId, "clicks", "clickType", clickType, statsUrl).send();
                        } else {
                            new PushStats(this, notificationId, sessionId, "clicks", "clickType", clickType).send();
                        }
                    }
                }
                if (bundle.containsKey("actionType")) {
                    String actionType = bundle.getString("actionType");
                    if (actionType != null && !actionType.isEmpty()) {
                        if (statsUrl != null && !statsUrl.isEmpty()) {
                            new PushStats(this, notificationId, sessionId, "clicks", "actionType", actionType, statsUrl).send();
                        } else {
                            new PushStats(this, notificationId, sessionId, "clicks", "actionType", actionType).send();
                        }
                    }
                }

                // Each step below catches its own exceptions, so a failing step does not skip the
                // ones after it. Even when submitRating calls stopSelf, the later steps still run
                // in this call.
                cancelPushNotification();
                AppHelper.closeSystemDialogs(this);
                submitRating();
                removeStoredNotification();
                runTargetAction();
            } catch (Exception e) {
                Logger.log(this, Logger.LogLevel.ERROR, "NV-OUS", "Error4 = " + e, 0);
                stopSelf();
            }
        }
        catch (Exception e) {
            Logger.log(this, Logger.LogLevel.ERROR, "NV-OUS", "Error4 = " + e, 0);
            stopSelf();
        }
    }

    private void submitRating() {
        try {
            if (ratingApi != null && !ratingApi.isEmpty()) {
                // The rating is appended as text: with rating 4 the string gains a trailing "4",
                // and with no rating extra it gains "0". Each start sets ratingApi again from the
                // extras, so the suffix does not pile up.
                ratingApi += rating;
                Logger.log(Logger.LogLevel.INFO, "NV-OUS", "ratingApi = " + ratingApi, 2);
                // An askReview of exactly "0" sends the rating URL in the background on the serial
                // executor. Any other value, including null, opens it through the action handler
                // and stops the service.
                if(askReview != null && askReview.equals("0")){
                    new RatingTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, ratingApi);
                }
                else {
                    actionHandler.openUrl(ratingApi);
                    stopSelf();
                }
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-OUS", "Error10 = " + e, 0);
        }
    }

    private void cancelPushNotification() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) {
                if (tag != null && !tag.isEmpty()) {
                    // The nid must parse as an int. A null or non-numeric nid throws here and is
                    // logged, and the GIF block below still runs because it has its own try.
                    nm.cancel(tag, Integer.parseInt(notificationId));
                } else {
                    nm.cancel(Integer.parseInt(notificationId));
                }
            }
        } catch (Exception e) {
            Logger.log(this, Logger.LogLevel.ERROR, "NV-OUS", "Error6 = " + e, 0);
        }

        try {
            // This clears GifPushBuilder's static playing flag and cancels whichever notification
            // it last recorded, whatever nid was tapped.
            if (GifPushBuilder.isPlaying != null && GifPushBuilder.isPlaying) {
                GifPushBuilder.isPlaying = false;
            }
            if (GifPushBuilder.notificationManager != null) {
                if (GifPushBuilder.notificationTag != null && !GifPushBuilder.notificationTag.isEmpty()) {
                    GifPushBuilder.notificationManager.cancel(GifPushBuilder.notificationTag, GifPushBuilder.notificationId);
                } else {
                    GifPushBuilder.notificationManager.cancel(GifPushBuilder.notificationId);
                }
            }
        } catch (Exception e) {
            Logger.log(this, Logger.LogLevel.ERROR, "NV-OUS", "Error7 = " + e, 0);
        }
    }

    private void removeStoredNotification() {
        String nid = null;
        try {
            ListDataManager listDataManager = new ListDataManager(this);
            storedNotifications = new ArrayList<PopupInfo>();
            // The notification id takes precedence and the session id is the fallback. With
            // neither, the stored list is not loaded or changed.
            if (notificationId != null) {
                nid = notificationId;
            } else if (sessionId != null) {
                nid = sessionId;
            }

            if (nid != null) {
                storedNotifications = listDataManager.loadList();
                for (int n = 0; n < storedNotifications.size(); n++) {
                    PopupInfo storedListDetails = storedNotifications.get(n);
                    // Only the first entry whose label matches is removed; the break stops the
                    // loop right after the removal shifts the list.
                    if (storedListDetails.label.equals(nid)) {
                        storedNotifications.remove(n);
                        break;
                    }
                }
                // The list is saved under this key even when no entry matched.
                listDataManager.saveList(storedNotifications, "PushNotificationLists");
                // The count is posted to the main looper, so the callback always runs on the main
                // thread. It reads the list size when it runs.
                Handler handler = new Handler(this.getMainLooper());
                Runnable runnable = new Runnable() {
                    public void run() {
                        if (NotifyVisitorsImpl.notificationCountCallback != null) {
                            NotifyVisitorsImpl.notificationCountCallback.getCount(storedNotifications.size());
                        }
                    }
                };
                handler.post(runnable);
            }
        } catch (Exception e) {
            Logger.log(this, Logger.LogLevel.ERROR, "NV-OUS", "Error8 = " + e, 0);
        }
    }

    private void runTargetAction() {
        try {
            // Without a url no target action runs, whatever target holds.
            if (url != null && !url.isEmpty()) {
                // Target "1" opens the url and stops the service. Targets "2" to "4" launch an
                // app, share text or dial a number, with true passed. Any other value does
                // nothing.
                switch (target) {
                    case "1":
                        actionHandler.openUrl(url);
                        stopSelf();
                        break;
                    case "2":
                        actionHandler.launchApp(url, true);
                        break;
                    case "3":
                        actionHandler.shareText(url, true);
                        break;
                    case "4":
                        actionHandler.dialNumber(url, true);
                        break;
                }
            }
        } catch (Exception e) {
            Logger.log(this, Logger.LogLevel.ERROR, "NV-OUS", "Error9 = " + e, 0);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The badge is reset on every start, before the intent is checked, so a null or empty
        // intent still clears it.
        AppIdentity.resetBadgeCount(this);
        try {
            if (intent != null && intent.getExtras() != null) {
                Bundle extras = intent.getExtras();
                // An empty extras bundle is treated like a missing intent: it is logged and the
                // service stops.
                if (extras != null && !extras.isEmpty()) {
                    handleExtras(extras);
                } else {
                    Logger.log(this, Logger.LogLevel.ERROR, "NV-OUS", "Error1 => No data found in Intent.", 0);
                    stopSelf();
                }
            } else {
                Logger.log(this, Logger.LogLevel.ERROR, "NV-OUS", "Error2 => Intent found NULL.", 0);
                stopSelf();
            }
        } catch (Exception e) {
            Logger.log(this, Logger.LogLevel.ERROR, "NV-OUS", "Error3 = " + e, 0);
            stopSelf();
        }
        // The return value comes from the base Service, whatever path ran above.
        return super.onStartCommand(intent, flags, startId);
    }

}
