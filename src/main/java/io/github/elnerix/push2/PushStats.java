/*
 * Reports one push-notification event, such as a click or an action, to a stats endpoint on a
 * background thread. The constructors only store the notification, session and event values.
 * send() starts a thread that collects the cookie header, brand ID and key, user and device IDs,
 * registration token, click ID, time-zone offset, app and device details, journey IDs and UTM
 * data. It then builds one query URL, fetches the reply through HttpRequest and only logs it.
 * Nothing is sent unless the brand ID is nonzero and the key is non-null, and every error is
 * logged and swallowed.
 */
package io.github.elnerix.push2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

import io.github.elnerix.internal.GcmRegistry;
import io.github.elnerix.NotifyVisitorsImpl;
import io.github.elnerix.events.JourneyStore;
import io.github.elnerix.internal.CampaignSessionManager;
import io.github.elnerix.internal.DeviceInfoProvider;
import io.github.elnerix.internal.HttpRequest;
import io.github.elnerix.internal.Logger;
import io.github.elnerix.internal.ManifestConfig;
import io.github.elnerix.internal.PrefsStore;
import io.github.elnerix.referrer.UtmParser;
import io.github.elnerix.util.AppHelper;

public class PushStats {

    /**
     * Stored as given; eventType decides whether eventValue goes out as clickType, actionType or
     * not at all.
     */
    String notificationId, sessionId, type, eventType, eventValue;

    /**
     * Assigned inside the worker thread of send(), not by either constructor.
     */
    PrefsStore prefs;

    /**
     * Optional base URL; when null or empty, send() uses the built-in https stats path instead.
     * send() may append "?" to this field, so its value can change after the first call.
     */
    private String customStatsUrl;

    @SuppressLint("StaticFieldLeak")
    Context context;

    /**
     * Set by the worker thread from the campaign session cookie header; stays null if that lookup
     * throws, and then no cookieData parameter is sent.
     */
    private String cookieData;
    public PushStats(Context context, String notificationId, String sessionId, String type, String eventType, String eventValue) {

        this.context = context;
        this.notificationId = notificationId;
        this.sessionId = sessionId;
        this.type = type;
        this.eventType = eventType;
        this.eventValue = eventValue;
    }

    /**
     * Same as the other constructor, plus a custom stats URL that replaces the default endpoint.
     */
    public PushStats(Context context, String notificationId, String sessionId, String type, String eventType, String eventValue, String statsUrl) {

        this.context = context;
        this.notificationId = notificationId;
        this.sessionId = sessionId;
        this.type = type;
        this.eventType = eventType;
        this.eventValue = eventValue;
        customStatsUrl = statsUrl;
    }

    public void send(){

        // The rest runs on a new thread, so send() returns at once; repeated calls start separate
        // threads that share this object's fields.
        new Thread() {
            @Override
            public void run() {
                // A failure here is only logged; the request still goes out, just without cookie
                // data.
                try{
                    // Get Cookie Data from Manager...
                    cookieData = new CampaignSessionManager(context).getCookieHeader();
                } catch (Exception e){
                    Logger.log(Logger.LogLevel.ERROR, "NV-SSC","Error3 = "+e,0);
                }

                ManifestConfig config = new ManifestConfig(context);
                // bid and bid_e gate the whole request at the check before the URL is built.
                int bid = config.getBid();
                String bid_e = config.getBidExtra();

                // Getting Preference Data
                prefs = new PrefsStore(context);
                String userID = prefs.getPrefs().getString("userID", "");
                String deviceID = prefs.getPrefs().getString("ANDROID_ID", "");

                String language = Locale.getDefault().getDisplayLanguage();

                JourneyStore nvJourney = new JourneyStore(context);

                // Get the registration token
                String token = GcmRegistry.getRegistrationId(context);

                // Fall back to the stored registration ID
                if(token == null || token.isEmpty()){
                    token =  prefs.getPrefs().getString("GCM_Registration_ID", "");
                }

                // Get Click-ID and ClickId Flag from Shared Preference
                String clickId = prefs.getPrefs().getString("nv_anal_id", "");
                boolean clickIdChecked = prefs.getPrefs().getBoolean("ClickIdCheck", false);

                // Wait until the Click-ID check has finished
                if (clickId.equals("") && !clickIdChecked) {
                    // Polls the ClickIdCheck flag every 500 ms with no time limit, so this thread
                    // blocks until other code sets the flag; the click ID is then read again. No
                    // wait happens when a click ID is already stored or the check already ran.
                    do {
                        clickIdChecked = prefs.getPrefs().getBoolean("ClickIdCheck", false);
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            // Interruption is only logged; polling continues.
                            Logger.log(Logger.LogLevel.ERROR, "NV-SSC", "Error5 = " + e, 0);
                        }
                    } while (!clickIdChecked);
                    clickId = prefs.getPrefs().getString("nv_anal_id", "");
                }

                int offset = 0;
                try {

                    TimeZone utcZone = TimeZone.getTimeZone("UTC");
                    int utcOffset = utcZone.getRawOffset();

                    TimeZone localZone = TimeZone.getDefault();
                    int localOffset = localZone.getRawOffset();

                    // Raw offsets ignore daylight saving, and UTC's is 0, so this is minus the
                    // local offset in minutes: for UTC+05:30 (19800000 ms), (0 - 19800000) / 60000
                    // = -330. It stays 0 if anything throws.
                    offset = (utcOffset - localOffset) / 60000;
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-SSC", "Error6 = " + e, 0);
                }

                // Mobile App & Device Details...
                AppHelper nvUtils = AppHelper.getInstance(context);
                // These defaults are sent if AppHelper throws; values read before the exception
                // are kept.
                int versionCode = 0;
                double osVersion = 0.0;
                String packageName = "";
                try {
                    versionCode = nvUtils.getVersionCode();
                    osVersion = nvUtils.getOsVersion();
                    packageName = nvUtils.getPackageName();
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-SSC", "Error7 = " + e, 0);
                }

                // Stays null when device info can't be read, and device_info is then omitted.
                JSONObject deviceJsonObj = null;

                // ------------------- Get Device Information Starts ----------------------
                try {
                    DeviceInfoProvider nvDetails = DeviceInfoProvider.create(context);
                    deviceJsonObj = nvDetails.getDeviceInfo();
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-SSC", "Error8 = " + e, 0);
                }
                // ------------------- Get Device Information Ends --------------------------

                // Send push stats
                if (bid != 0 && bid_e != null) {


                    try {
                        Uri.Builder builder;

                        // A custom URL without "?" gets one appended before parsing; the
                        // parameters below are added after any query it already carries.
                        if (customStatsUrl != null && !customStatsUrl.isEmpty()) {

                            // If Custom Stats URL ..
                            if (!customStatsUrl.contains("?")){
                                customStatsUrl = customStatsUrl + "?";
                            }
                            builder = Uri.parse(customStatsUrl).buildUpon();

                        }else {
                            // Default endpoint, used when no custom URL was given.
                            builder =
                                    new Uri.Builder()
                                            .scheme("https")
                                            .authority("push.notifyvisitors.com")
                                            .path("mobile/api/stats");
                        }

                        // Parameters sent on every request; Uri.Builder encodes each value, and
                        // IDs missing from preferences go out as empty strings.
                        builder.appendQueryParameter("bid", String.valueOf(bid))
                                .appendQueryParameter("bid_e", bid_e)
                                .appendQueryParameter("device", "1")
                                .appendQueryParameter("type", type)
                                .appendQueryParameter("notificationID", notificationId)
                                .appendQueryParameter("subscriptionId", token)
                                .appendQueryParameter("userID", userID)
                                .appendQueryParameter("sdk_version", "5.0.12")
                                .appendQueryParameter("deviceID", deviceID)
                                .appendQueryParameter("language", language)
                                .appendQueryParameter("clickID", clickId)
                                .appendQueryParameter("gmOffset", String.valueOf(offset))
                                .appendQueryParameter("app_version", String.valueOf(versionCode))
                                .appendQueryParameter("os_version", String.valueOf(osVersion));

                        // The remaining parameters are each added only when their source value is
                        // present.
                        if (sessionId != null) {
                            builder.appendQueryParameter("sid", sessionId);
                        }

                        // Any eventType other than these two adds no event parameter.
                        if (eventType.equals("clickType")) {

                            builder.appendQueryParameter("clickType", eventValue);
                        }
                        if (eventType.equals("actionType")) {

                            builder.appendQueryParameter("actionType", eventValue);
                        }
                        if (cookieData != null && !cookieData.isEmpty()) {

                            builder.appendQueryParameter("cookieData", cookieData);
                        }
                        // A static session token is sent as "push" whenever it is set.
                        if (NotifyVisitorsImpl.sessionToken != null && !NotifyVisitorsImpl.sessionToken.isEmpty()) {

                            builder.appendQueryParameter("push", NotifyVisitorsImpl.sessionToken);
                        }
                        //adding the journey IDs to the Push Stats
                        StringBuilder journeyIds = nvJourney.getJourneyIds();
                        if (null != journeyIds) {
                            // A failure appending the journey IDs is logged on its own and does
                            // not stop the request.
                            try {
                                builder.appendQueryParameter("journey", String.valueOf(journeyIds));

                            } catch (Exception e) {
                                Logger.log(Logger.LogLevel.ERROR, "NV-SSC", "Error4 = " + e, 0);
                            }
                        }

                        // Send Mobile App ID and Device Info
                        if (null != packageName && !packageName.isEmpty())
                            builder.appendQueryParameter("mobile_app_id", packageName);

                        if (null != deviceJsonObj && deviceJsonObj.length() > 0)
                            builder.appendQueryParameter("device_info", deviceJsonObj.toString());

                        // The last UTM parameters held statically by UtmParser are sent as their
                        // JSON text.
                        if (null != UtmParser.lastParamsJson && UtmParser.lastParamsJson.length() > 0)
                            builder.appendQueryParameter("utm_params", String.valueOf(UtmParser.lastParamsJson));

                        URL url = new URL(builder.build().toString());

                        // The URL and the two timeout values are handed to HttpRequest, and the
                        // reply is read as one string.
                        HttpRequest httpRequest = new HttpRequest(context, url, 10000, 15000);
                        String jsonResponse = httpRequest.fetchString();

                        if (null != jsonResponse && !jsonResponse.isEmpty()) {
                            // A reply that is not valid JSON throws and lands in the generic
                            // catch. The reply only affects logging: "success" and other
                            // Authentication values log different messages, and a reply without
                            // that key logs nothing.
                            JSONObject jsonObject = new JSONObject(jsonResponse);
                            // Get Authentication Details...
                            if (jsonObject.has("Authentication")) {

                                String authentication = jsonObject.getString("Authentication");

                                if (authentication.equals("success")) {

                                    Logger.log(Logger.LogLevel.INFO, "NV-SSC", "Authentication >> " + authentication + ", Push Stats successfully sended!!", 2);
                                } else {
                                    Logger.log(Logger.LogLevel.INFO, "NV-SSC", "Authentication >> " + authentication + " for Push Stats.", 2);
                                }
                            }
                        } else {
                            Logger.log(Logger.LogLevel.INFO, "NV-SSC", "Something went wrong while processing with Push-Stats response.", 0);
                        }

                    } catch (IOException e) {
                        // I/O failures log as Error1, any other failure as Error2; neither is
                        // retried.
                        Logger.log(Logger.LogLevel.ERROR, "NV-SSC", "Error1 = " + e, 0);
                    } catch (Exception e) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-SSC", "Error2 = " + e, 0);
                    }
                }
            }
        }.start();
    }
}
