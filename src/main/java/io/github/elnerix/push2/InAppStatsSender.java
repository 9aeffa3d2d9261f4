/*
 * Reports an in-app notification event to a stats endpoint over HTTPS, off the main thread. The
 * constructor copies the notification tag, activity name and template from an InAppManager and
 * NotificationDetails, and reads the campaign cookie header once. send() starts an InAppStatsTask,
 * whose doInBackground calls sendStats. sendStats gathers identifiers from shared preferences, the
 * time zone, app and device helpers, and builds one query URL. It then logs the server's
 * Authentication result. The prefs field is shared by the outer instance and the task, and it is
 * set only inside sendStats.
 */
package io.github.elnerix.push2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

import io.github.elnerix.internal.GcmRegistry;
import io.github.elnerix.NotifyVisitorsImpl;
import io.github.elnerix.events.JourneyStore;
import io.github.elnerix.inapp.InAppManager;
import io.github.elnerix.inapp.NotificationDetails;
import io.github.elnerix.internal.CampaignSessionManager;
import io.github.elnerix.internal.DeviceInfoProvider;
import io.github.elnerix.internal.HttpRequest;
import io.github.elnerix.internal.Logger;
import io.github.elnerix.internal.ManifestConfig;
import io.github.elnerix.internal.PrefsStore;
import io.github.elnerix.referrer.UtmParser;
import io.github.elnerix.util.AppHelper;

public class InAppStatsSender {

    /**
     * Holds the manager's notificationTag, which is sent as the action query parameter.
     */
    String action;
    /**
     * Holds the manager's activityName, which is sent as pageUrl.
     */
    String pageUrl;
    Context context;
    NotificationDetails details;
    PrefsStore prefs;
    String template;
    /**
     * Holds the cookie header captured when the sender is built, not when the request runs, so a
     * later session change is not reflected in this report.
     */
    String cookieData;

    public InAppStatsSender(InAppManager manager, NotificationDetails details) {
        this.context = manager.context;
        this.details = details;
        this.action = manager.notificationTag;
        this.pageUrl = manager.activityName;
        this.template = details.template;
        // When this header is null or empty, the cookieData parameter is left out of the URL.
        this.cookieData = new CampaignSessionManager(context).getCookieHeader();
    }

    @SuppressLint("ObsoleteSdkInt")
    public void send() {
        // From Honeycomb on, a plain execute() runs tasks one at a time. Using the thread-pool
        // executor lets this report run alongside other AsyncTasks instead of queuing behind them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new InAppStatsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new InAppStatsTask().execute();
        }
    }

    /**
     * As an inner class, the task keeps a reference to the outer sender and reads its context,
     * details and fields from the worker thread.
     */
    @SuppressLint("StaticFieldLeak")
    public class InAppStatsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Runs wholly on the background thread and returns null. There is no onPostExecute, so
         * every result is reported only through logging.
         */
        protected Void sendStats(Void... unused) {
            ManifestConfig config = new ManifestConfig(context);
            int bid = config.getBid();
            String bidE = config.getBidExtra();

            prefs = new PrefsStore(context);
            String mode = prefs.getPrefs().getString("mode", "");
            String userID = prefs.getPrefs().getString("userID", "");
            String deviceID = prefs.getPrefs().getString("ANDROID_ID", "");
            String language = Locale.getDefault().getDisplayLanguage();

            JourneyStore journeyStore = new JourneyStore(context);
            String registrationId = GcmRegistry.getRegistrationId(context);
            // Falls back to the stored GCM_Registration_ID preference when the registry returns
            // null or an empty string, so subscriptionId may still be empty.
            if (registrationId == null || registrationId.isEmpty()) {
                registrationId = prefs.getPrefs().getString("GCM_Registration_ID", "");
            }
            String clickId = prefs.getPrefs().getString("nv_anal_id", "");
            boolean clickIdChecked = prefs.getPrefs().getBoolean("ClickIdCheck", false);
            // The poll runs only when no click ID is stored and the check flag is still false. It
            // rereads ClickIdCheck every 500 ms, and the loop ends only once the flag reads true.
            // An interrupt is logged and polling continues.
            if (clickId.equals("") && clickIdChecked == false) {
                // Wait until the click ID check has completed
                while (!clickIdChecked) {
                    clickIdChecked = prefs.getPrefs().getBoolean("ClickIdCheck", false);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-NSA",
                                "Error3 = " + e, 0);
                    }
                }
                // Rereads the click ID after the check finishes, since that check may have stored
                // it.
                clickId = prefs.getPrefs().getString("nv_anal_id", "");
            }

            int gmOffset = 0;
            try {
                TimeZone utcZone = TimeZone.getTimeZone("UTC");
                int utcOffset = utcZone.getRawOffset();
                TimeZone localZone = TimeZone.getDefault();
                int localOffset = localZone.getRawOffset();
                // The UTC raw offset is 0, so the result is minus the local raw offset in minutes,
                // ignoring daylight saving. For example, a zone at +5:30 gives (0 - 19800000) /
                // 60000 = -330.
                gmOffset = (utcOffset - localOffset) / (60 * 1000);
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, "NV-NSA",
                        "Error4 = " + e, 0);
            }

            AppHelper nvUtils = AppHelper.getInstance(context);
            int appVersion = 0;
            double osVersion = 0;
            String mobileAppId = "";
            // If any helper call throws, later fields keep their defaults of 0 or "". For example,
            // a failure in getOsVersion leaves mobileAppId empty, so mobile_app_id is omitted.
            try {
                appVersion = nvUtils.getVersionCode();
                osVersion = nvUtils.getOsVersion();
                mobileAppId = nvUtils.getPackageName();
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, "NV-NSA",
                        "Error5 = " + e, 0);
            }

            JSONObject deviceInfo = null;
            try {
                DeviceInfoProvider nvDetails = DeviceInfoProvider.create(context);
                deviceInfo = nvDetails.getDeviceInfo();
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, "NV-NSA",
                        "Error6 = " + e, 0);
            }

            // Without a nonzero bid and a non-null bid extra, no request is made and the method
            // simply returns.
            if (bid != 0 && bidE != null) {
                try {

                    // Uri.Builder percent-encodes each appended value, so JSON strings such as
                    // device_info can be passed as query parameters.
                    Uri.Builder builder = new Uri.Builder()
                            .scheme("https")
                            .authority("stats.service.example")
                            .path("mobile/api/stats")
                            .appendQueryParameter("bid", String.valueOf(bid))
                            .appendQueryParameter("bid_e", bidE);
                    builder
                            .appendQueryParameter("notificationID", details.notificationId)
                            .appendQueryParameter("action", action)
                            .appendQueryParameter("pageUrl", pageUrl)
                            .appendQueryParameter("template", template)
                            .appendQueryParameter("mode", mode)
                            .appendQueryParameter("userID", userID)
                            .appendQueryParameter("sdk_version", "5.0.12")
                            .appendQueryParameter("device", "1")
                            .appendQueryParameter("deviceID", deviceID)
                            .appendQueryParameter("language", language)
                            .appendQueryParameter("clickID", clickId)
                            .appendQueryParameter("gmOffset", String.valueOf(gmOffset))
                            .appendQueryParameter("app_version", String.valueOf(appVersion))
                            .appendQueryParameter("os_version", String.valueOf(osVersion))
                            .appendQueryParameter("subscriptionId", registrationId);

                    // The optional parameters below are added only when their values are present
                    // and non-empty. This keeps empty keys out of the query.
                    if (cookieData != null && !cookieData.isEmpty()) {
                        builder.appendQueryParameter("cookieData", cookieData);
                    }

                    if (NotifyVisitorsImpl.sessionToken != null &&
                            !NotifyVisitorsImpl.sessionToken.isEmpty()) {
                        builder.appendQueryParameter("push", NotifyVisitorsImpl.sessionToken);
                    }

                    StringBuilder journeyIds = journeyStore.getJourneyIds();
                    if (journeyIds != null) {
                        try {
                            builder.appendQueryParameter("journey", String.valueOf(journeyIds));
                        } catch (Exception e) {
                            Logger.log(Logger.LogLevel.ERROR, "NV-NSA",
                                    "Error7 = " + e, 0);
                        }
                    }

                    if (mobileAppId != null && !mobileAppId.isEmpty()) {
                        builder.appendQueryParameter("mobile_app_id", mobileAppId);
                    }

                    // JSONObject.length() counts keys, so an object with no keys is skipped.
                    if (deviceInfo != null && !(deviceInfo.length() <= 0)) {
                        builder.appendQueryParameter("device_info", deviceInfo.toString());
                    }

                    if (UtmParser.lastParamsJson != null && UtmParser.lastParamsJson.length() > 0) {
                        builder.appendQueryParameter("utm_params", String.valueOf(UtmParser.lastParamsJson));
                    }

                    URL url = new URL(builder.build().toString());

                    // Only the host and path are logged, so the query string with its user and
                    // device identifiers stays out of the log.
                    Log.i("NV-NSA", "URL = " + url.getHost() + url.getPath());
                    HttpRequest request = new HttpRequest(context, url, 10000, 15000);
                    String responseString = request.fetchString();
                    // A null or empty body is logged as a failure. A non-empty body that is not
                    // valid JSON throws and is caught by the generic handler below.
                    if (responseString != null && !responseString.isEmpty()) {
                        JSONObject serverResponse = new JSONObject(responseString);
                        // A response without an Authentication key produces no log at all. Any
                        // value other than "success" is logged at info level.
                        if (serverResponse.has("Authentication")) {
                            String authentication = serverResponse.getString("Authentication");
                            if (authentication.equals("success")) {
                                Logger.log(Logger.LogLevel.INFO, "NV-NSA",
                                        "Authentication >> " + authentication + ", " +
                                                "InApp Stats successfully sended!!", 1);
                            } else {
                                Logger.log(Logger.LogLevel.INFO, "NV-NSA",
                                        "Authentication >> " + authentication + " for InApp Stats.", 0);
                            }
                        }
                    } else {
                        Logger.log(Logger.LogLevel.INFO, "NV-NSA",
                                "Something went wrong while processing with InApp-Stats response.", 0);
                    }

                } catch (IOException e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-NSA",
                            "Error1 = " + e, 1);
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-NSA",
                            "Error2 = " + e, 1);
                }
            }
            return null;
        }

        @Override
        protected Void doInBackground(Void... unused) {
            // AsyncTask calls this on its worker thread, and all of the work is delegated to
            // sendStats.
            return sendStats(unused);
        }
    }
}
