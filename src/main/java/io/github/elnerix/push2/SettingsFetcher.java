/*
 * Fetches per-business app settings from a remote service on a background thread and applies each
 * section of the reply on the device. fetchSettings first gathers the request values: the business
 * id and token from the manifest, device and user identifiers from preferences, the time-zone
 * offset, an optional location, stored UTM parameters and the campaign cookie header. It then
 * builds an HTTPS query and parses the JSON reply. processResponse hands each top-level section to
 * its own handler, and most handlers act only when data.Authentication equals "success". The
 * results go to files named with the business id, to preferences, to the static analytics flag and
 * sender id, and to the campaign cookie store.
 */
package io.github.elnerix.push2;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import io.github.elnerix.NotifyVisitorsApi;
import io.github.elnerix.NotifyVisitorsImpl;
import io.github.elnerix.events.EventTracker;
import io.github.elnerix.geofence.LocationTracker;
import io.github.elnerix.internal.CampaignSessionManager;
import io.github.elnerix.internal.HttpRequest;
import io.github.elnerix.internal.Logger;
import io.github.elnerix.internal.ManifestConfig;
import io.github.elnerix.internal.PrefsStore;
import io.github.elnerix.referrer.UtmParser;
import io.github.elnerix.util.AppHelper;

import java.net.URL;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static io.github.elnerix.internal.Logger.LogLevel.ERROR;
import static io.github.elnerix.internal.Logger.LogLevel.INFO;

public class SettingsFetcher {

    /**
     * Used for preference reads and writes, the location lookup, the HTTP request, and for
     * starting the token registrar and the geofence fetch.
     */
    Context context;

    /**
     * Stays 0 when the manifest read fails, and fetchSettings treats 0 as "no business", so no
     * request is sent. The value is also part of the banner and geofence file names.
     */
    private int businessId;
    /** Null until computed; 0 is a real offset (UTC). */
    private Integer gmOffset;
    /**
     * Request values are filled by the worker thread in fetchSettings and read back by the same
     * thread when it builds the query. androidFlag starts at "0", so a fresh instance stores "0"
     * as nvPushActive when the push details have no "android" key.
     */
    private String bidToken, deviceId, deviceType, gaId, mode, userId, clickId, androidFlag = "0";
    /**
     * Static, so a value received by one instance stays visible to every later instance until a
     * reply overwrites it.
     */
    private static String gcmSenderId;
    /**
     * Left null unless location permission is granted and a location is available; while they are
     * null the lat and long query parameters are omitted.
     */
    private Double lat, lon;

    // Campaign Cookies
    private String cookieHeader;

    /**
     * Source of the stored identifiers sent in the request, and destination for the push flags and
     * the sender id taken from the reply.
     */
    PrefsStore nvHelper;
    /**
     * Plays two roles: it supplies the cookie header sent with the request and receives the
     * campaignCookie section of the reply.
     */
    CampaignSessionManager nvCampaignCookieStore;

    // File Handling
    AppHelper nvFileDirectoryHelper;


    /**
     * Handles the sections in a fixed order: banner, push, events, bot, logs, campaignCookie. Each
     * section has its own try, so a bad section is logged and the remaining ones still run. A null
     * or empty object does nothing. Sections are read with getString, so a nested JSON object
     * arrives as its text form and is parsed again by its handler.
     */
    private void processResponse(JSONObject res) {

        if (null != res && res.length() > 0) {

            // Banner InApp Support
            if (res.has("banner")) {
                try {
                    String bannerInfo = res.getString("banner");

                    if (!bannerInfo.isEmpty()) {
                        processBanner(bannerInfo);

                    } else {
                        Logger.log(ERROR, "NV-SIAA", "Found Banner info NULL.", 2);
                    }

                } catch (JSONException e) {
                    Logger.log(ERROR, "NV-SIAA", "Error4 = " + e, 0);
                }

            } else {
                Logger.log(ERROR, "NV-SIAA", "Response doesn't have BANNER key.", 2);
            }


            // Unlike the other sections, an empty push string is passed on here; processPush
            // rejects it and logs it itself.
            if (res.has("push")) {
                try {
                    String pushInfo = res.getString("push");
                    // Call Function To Process JSON For Push Notif Setting.
                    processPush(pushInfo);
                } catch (Exception e) {
                    Logger.log(ERROR, "NV-SIAA", "Error5 = " + e, 0);
                }

            } else {
                Logger.log(ERROR, "NV-SIAA", "Response doesn't have PUSH SETTINGS key.", 2);
            }


            if (res.has("events")) {
                try {
                    String eventsInfo = res.getString("events");

                    if (!eventsInfo.isEmpty()) {
                        processEvents(eventsInfo);
                    } else {
                        Logger.log(ERROR, "NV-SIAA", "Found Events info null.", 2);
                    }

                } catch (Exception e) {
                    Logger.log(ERROR, "NV-SIAA", "Error6 = " + e, 0);
                }

            } else {
                Logger.log(ERROR, "NV-SIAA", "Response doesn't have EVENTS key.", 2);
            }


            // Handle "bot" key from Response Of Settings API.
            if (res.has("bot")) {
                try {
                    String botResponse = res.getString("bot");

                    if (!botResponse.isEmpty()) {
                        processBot(botResponse);
                    } else {
                        Logger.log(ERROR, "NV-SIAA", "Found BOT info NULL.", 2);
                    }

                } catch (Exception e) {
                    Logger.log(ERROR, "NV-SIAA", "Error7 = " + e, 0);
                }

            } else {
                Logger.log(ERROR, "NV-SIAA", "Response doesn't have BOT key.", 2);
            }

            // Handle "logs" key from Response Of Settings API.
            if (res.has("logs")) {
                try {
                    String serverLogsResponse = res.getString("logs");

                    if (!serverLogsResponse.isEmpty()) {
                        processLogs(serverLogsResponse);
                    } else {
                        Logger.log(ERROR, "NV-SIAA", "Found LOGS info NULL.", 2);
                    }

                } catch (Exception e) {
                    Logger.log(ERROR, "NV-SIAA", "Error8 = " + e, 0);
                }

            } else {
                Logger.log(ERROR, "NV-SIAA", "Response doesn't have LOGS key.", 2);
            }


            // The raw cookie text is handed whole to the cookie store, which decides how to apply
            // it.
            if (res.has("campaignCookie")) {
                try {
                    String campaignCookies = res.getString("campaignCookie");

                    if (!campaignCookies.isEmpty()) {
                        storeCampaignCookies(campaignCookies);
                    } else {
                        Logger.log(ERROR, "NV-SIAA", "Found CampaignCookies info NULL.", 2);
                    }

                } catch (Exception e) {
                    Logger.log(ERROR, "NV-SIAA", "Error20 = " + e, 0);
                }

            } else {
                Logger.log(ERROR, "NV-SIAA", "Response doesn't have campaignCookie key.", 2);
            }

        }

    }

    /**
     * Expects {"data":{"Authentication":"success","notifications":[...]}} and writes only the
     * notifications array as JSON text. For example, business id 42 gives the file
     * nv_notifications_42.txt. If the notifications key is missing, getJSONArray throws, the
     * exception is logged as Error10 and no file is written.
     */
    private void processBanner(String inappJson) {

        String bannerFileName = "nv_notifications_" + businessId + ".txt";

        try {

            JSONObject bannerInfo = new JSONObject(inappJson);

            if (bannerInfo.has("data")) {

                JSONObject bannerData = bannerInfo.getJSONObject("data");

                if (bannerData.has("Authentication")) {

                    String authentication = bannerData.getString("Authentication");

                    if (!authentication.isEmpty() && authentication.equals("success")) {

                        JSONArray bannerDataArray = bannerData.getJSONArray("notifications");

                        nvFileDirectoryHelper.writeFile(bannerFileName, bannerDataArray.toString());

                    } else {
                        Logger.log(INFO, "NV-SIAA", "Found Authentication = " + authentication + " for InApp Banner.", 2);
                    }

                } else {
                    Logger.log(ERROR, "NV-SIAA", "Authentication not found for InApp Banner.", 2);
                }

            } else {
                Logger.log(ERROR, "NV-SIAA", "Found Banner does not have data key.", 2);
            }

        } catch (Exception e) {
            Logger.log(ERROR, "NV-SIAA", "Error10 = " + e, 0);
        }

    }

    // Process JSON For Push Notification.
    private void processPush(String pushInfo) {
        // Goes through data, then Authentication, then push_details, and stops with a log at the
        // first level that is missing. A missing push_details object throws, and the exception is
        // caught below as Error13.
        try {

            if (null != pushInfo && !pushInfo.isEmpty()) {


                JSONObject pushResponse = new JSONObject(pushInfo);

                if (pushResponse.has("data")) {

                    JSONObject pushData = pushResponse.getJSONObject("data");

                    if (pushData.has("Authentication")) {

                        String authentication = pushData.getString("Authentication");

                        if (!authentication.isEmpty() && authentication.equals("success")) {

                            JSONObject pushDetails = pushData.getJSONObject("push_details");

                            try {

                                if (pushDetails.has("android_gcm_id")) {
                                    // Replaced only when the key is present; otherwise the static
                                    // value left by an earlier reply is kept and compared below.
                                    gcmSenderId = pushDetails.getString("android_gcm_id");
                                } else {
                                    Logger.log(ERROR, "NV-SIAA", "senderID key not found", 2);
                                }


                                if (pushDetails.has("android")) {
                                    // When this key is absent, the current androidFlag is stored
                                    // unchanged as nvPushActive on the next step.
                                    androidFlag = pushDetails.getString("android");
                                } else {
                                    Logger.log(ERROR, "NV-SIAA", "android key not found", 2);
                                }

                                Logger.log(INFO, "NV-SIAA", "GotSenderID NV !!!!", 1);

                                try {
                                    // Key for Storing if Push is Enabled And Not Enabled For the Brand.
                                    nvHelper.put("nvPushActive", androidFlag);

                                } catch (Exception e) {
                                    Logger.log(ERROR, "NV-SIAA", "Error11 = " + e, 0);
                                }

                                try {
                                    // Only the string "1" turns on token registration. Any other
                                    // value, including a missing key on a fresh instance ("0"),
                                    // just logs.
                                    if (androidFlag.equals("1")) {
                                        String storedSenderId = nvHelper.getPrefs().getString("senderID", null);
                                        // A new sender id resets SendToServer to false and stores
                                        // the new id. For example, stored "111" and received "222"
                                        // gives SendToServer false and senderID "222". A matching
                                        // id, or a null gcmSenderId, leaves both preferences
                                        // untouched.
                                        if (gcmSenderId != null && !gcmSenderId.equals(storedSenderId)) {
                                            nvHelper.put("SendToServer", false);
                                            nvHelper.put("senderID", gcmSenderId);
                                        }
                                        // The registrar is called whether or not the sender id
                                        // changed. An exception here also skips processGeofence,
                                        // because both calls share the try that logs Error12.
                                        new FcmTokenRegistrar(context).registerToken(false);
                                    } else {
                                        Logger.log(INFO, "NV-SIAA", "Found android = " + androidFlag + " in PUSH SETTINGS.", 2);
                                    }

                                    // Call Function for setting Geofence Category.
                                    processGeofence(pushDetails);

                                } catch (Exception e) {
                                    Logger.log(ERROR, "NV-SIAA", "Error12 = " + e, 0);
                                }

                            } catch (Exception e) {
                                Logger.log(ERROR, "NV-SIAA", "Error12 = " + e, 0);
                            }


                        } else {
                            Logger.log(INFO, "NV-SIAA", "Found Authentication = " + authentication + " for Push Settings.", 2);
                        }
                    } else {
                        Logger.log(ERROR, "NV-SIAA", "Authentication not found for Push Settings.", 2);
                    }
                } else {
                    Logger.log(ERROR, "NV-SIAA", "Found Push Settings does not have data key.", 2);
                }
            } else {
                Logger.log(ERROR, "NV-SIAA", "Found Push Settings info NULL.", 2);
            }

        } catch (Exception e) {
            Logger.log(ERROR, "NV-SIAA", "Error13 = " + e, 0);
        }

    }

    // Geofence Support.
    private void processGeofence(JSONObject geoData) {

        // For example, business id 42 gives the file nv_geofence_42.txt.
        String geoFileName = "nv_geofence_" + businessId + ".txt";

        try {

            // A missing "geofence" key throws, and the exception is logged as Error15, so no file
            // is written and no fetch is made.
            JSONArray geoDataArray = geoData.getJSONArray("geofence");

            Logger.log(INFO, "NV-SIAA", "Geo data count = " + geoDataArray.length(), 0);

            // With an empty array nothing is written, so any file from an earlier reply stays as
            // it was.
            if (geoDataArray.length() > 0) {
                boolean isFileWritten = nvFileDirectoryHelper.writeFile(geoFileName, geoDataArray.toString());

                if (isFileWritten) {
                    // Called only when writeFile reports success.
                    NotifyVisitorsApi.getInstance(context).fetchGeofence();
                }

            } else {
                Logger.log(INFO, "NV-SIAA", "Geofence data not found..!", 2);
            }


        } catch (Exception e) {
            Logger.log(ERROR, "NV-SIAA", "Error15 = " + e, 1);
        }

    }


    // Event for Internal Data.
    private void processEvents(String eventsData) {

        // Expects data.Authentication "success" and data.status. A status of "1" enables
        // analytics, and any other status discards the queued user events.
        try {

            JSONObject events = new JSONObject(eventsData);

            if (events.has("data")) {

                JSONObject eventsResponse = events.getJSONObject("data");
                if (eventsResponse.has("Authentication")) {

                    String authentication = eventsResponse.getString("Authentication");

                    if (!authentication.isEmpty() && authentication.equals("success")) {

                        if (eventsResponse.has("status")) {

                            String status = eventsResponse.getString("status");

                            // Any status other than "1", such as "0" or "2", removes
                            // nvPendingUserEventData instead of sending it. analyticsEnabled
                            // itself is not switched off here.
                            if (!status.isEmpty() && status.equals("1")) {

                                // If analyticsEnabled is false, then set it true and send the pending events.
                                if (!NotifyVisitorsImpl.analyticsEnabled) {

                                    NotifyVisitorsImpl.analyticsEnabled = true;
                                    EventTracker eventTracker = new EventTracker(context);
                                    eventTracker.sendPendingEvents();

                                }

                            } else {

                                // Clear pending user event data.
                                nvHelper.remove("nvPendingUserEventData");
                                Logger.log(INFO, "NV-SIAA", "Found Status = " + status + " for Events.", 2);
                            }

                        } else {
                            Logger.log(ERROR, "NV-SIAA", "Status not found..!", 2);
                        }

                    } else {
                        Logger.log(INFO, "NV-SIAA", "Found Authentication = " + authentication + " for Events.", 2);
                    }
                } else {
                    Logger.log(ERROR, "NV-SIAA", "Authentication not found for Events.", 2);
                }

            } else {
                Logger.log(ERROR, "NV-SIAA", "Found Events does not have data key.", 2);
            }


        } catch (Exception e) {
            Logger.log(ERROR, "NV-SIAA", "Error16 = " + e, 0);
        }

    }

    // Handle Integrated Bot
    private void processBot(String serverResponse) {

        // Unlike banner and geofence, the whole data object, including its Authentication field,
        // is written, and the file name nv_chatbot_data carries no business id.
        try {

            JSONObject botResponse = new JSONObject(serverResponse);

            if (botResponse.has("data")) {
                JSONObject botData = botResponse.getJSONObject("data");

                if (botData.has("Authentication")) {

                    String authentication = botData.getString("Authentication");

                    if (!authentication.isEmpty() && authentication.equals("success")) {


                        try {

                            boolean isFileWritten = nvFileDirectoryHelper.writeFile("nv_chatbot_data", botData.toString());

                            if (isFileWritten) {
                                Logger.log(INFO, "NV-SIAA", "Bot File written successfully!!", 1);

                            } else {
                                Logger.log(INFO, "NV-SIAA", "Bot File not written!!", 1);
                            }

                        } catch (Exception exception) {
                            Logger.log(ERROR, "NV-SIAA", "Error2: " + exception, 1);
                        }


                    } else {
                        Logger.log(INFO, "NV-SIAA", "Found Authentication = " + authentication + " for Bot.", 2);
                    }
                } else {
                    Logger.log(ERROR, "NV-SIAA", "Authentication not found for Bot.", 2);
                }
            } else {
                Logger.log(ERROR, "NV-SIAA", "Found Bot does not have data key.", 2);
            }


        } catch (Exception e) {
            Logger.log(ERROR, "NV-SIAA", "Error17 = " + e, 0);
        }

    }

    // Stop/Start server logs
    private void processLogs(String serverResponse) {
        // Reads a top-level status number; unlike the other sections, there is no data or
        // Authentication wrapper. A value that getInt cannot read as a number throws, and the
        // exception is logged as Error18.
        try {

            JSONObject response = new JSONObject(serverResponse);

            if (response.has("status")) {

                // The number is stored as text. For example, a status of 1 is saved as "1" under
                // IsStopServerLogs.
                String status = String.valueOf(response.getInt("status"));

                if (!status.isEmpty()) {

                    // Writes straight to the preferences file "NotifyVisitors" instead of going
                    // through PrefsStore. apply updates the in-memory values at once and writes to
                    // disk asynchronously.
                    SharedPreferences prefs = context.getSharedPreferences("NotifyVisitors", Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor = prefs.edit();

                    boolean hasKey = prefs.contains("IsStopServerLogs");
                    if (hasKey)
                        prefsEditor.remove("IsStopServerLogs");

                    prefsEditor.putString("IsStopServerLogs", status);
                    prefsEditor.apply();

                } else {
                    Logger.log(INFO, "NV-SIAA", "Found Status = " + status + " for ServerLogs.", 2);
                }

            } else {
                Logger.log(ERROR, "NV-SIAA", "Found, Logs does not have data key.", 2);
            }

        } catch (Exception e) {
            Logger.log(ERROR, "NV-SIAA", "Error18 = " + e, 0);
        }
    }

    // Store Campaign cookies
    private void storeCampaignCookies(String campaignCookies) {
        try {
            // Any exception from the cookie store stays inside this method, so it cannot affect
            // the other sections.
            nvCampaignCookieStore.applyCampaignCookies(campaignCookies);
        } catch (Exception e) {
            Logger.log(ERROR, "NV-SIAA", "Error21 = " + e, 0);
        }

    }


    /**
     * Only creates the helpers; nothing is read or sent until fetchSettings is called.
     */
    public SettingsFetcher(Context context) {
        this.context = context;
        this.nvHelper = new PrefsStore(this.context);
        this.nvFileDirectoryHelper = AppHelper.getInstance(this.context);

        // Campaign Cookies
        this.nvCampaignCookieStore = new CampaignSessionManager(context);
    }


    //send device information to nv server to get push notification enable or noe for the device
    public void fetchSettings() {

        // Runs the whole fetch on a new thread, because Android forbids network access on the main
        // thread. Each call starts a separate thread that writes the same instance fields.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // If the manifest read fails, businessId stays 0 and bidToken stays null, so the
                // checks below end the thread before any request is made.
                try {
                    ManifestConfig manifestConfig = new ManifestConfig(context);
                    businessId = manifestConfig.getBid();
                    bidToken = manifestConfig.getBidExtra();
                } catch (Exception e) {
                    Logger.log(ERROR, "NV-SIAA", "Error14 = " + e, 0);
                }
                try {
                    // The "" defaults keep the isEmpty checks below from meeting null when a key
                    // is absent. An absent ANDROID_ID or mode then stops the request.
                    deviceId = nvHelper.getPrefs().getString("ANDROID_ID", "");
                    gaId = nvHelper.getPrefs().getString("G_A_ID", "");
                    userId = nvHelper.getPrefs().getString("userID", "");
                    deviceType = "1";
                    clickId = nvHelper.getPrefs().getString("nv_anal_id", "");
                    mode = nvHelper.getPrefs().getString("mode", "");
                } catch (Exception e) {
                    Logger.log(ERROR, "NV-SIAA", "Error22 = " + e, 0);
                }


                //get gmOffset
                try {
                    TimeZone utcZone = TimeZone.getTimeZone("UTC");
                    int utcOffset = utcZone.getRawOffset();
                    TimeZone localZone = TimeZone.getDefault();
                    int localOffset = localZone.getRawOffset();
                    // Raw offsets are in milliseconds and ignore daylight saving time. For a zone
                    // at UTC+5:30, the raw offset is 19,800,000, so (0 - 19,800,000) / 60,000 =
                    // -330. Zones east of UTC therefore give negative minutes.
                    gmOffset = (utcOffset - localOffset) / (60 * 1000);

                    //fetch latitude and longitude
                    LocationTracker locationTracker = new LocationTracker(context);

                    // Without permission, or when no location is returned, lat and lon keep their
                    // earlier values, which are null on a fresh instance.
                    if (locationTracker.hasLocationPermission()) {
                        if (null != locationTracker.fetchLocation()) {
                            lat = locationTracker.fetchLocation().getLatitude();
                            lon = locationTracker.fetchLocation().getLongitude();

                        }

                    }

                } catch (Exception error) {
                    Logger.log(ERROR, "NV-SIAA", "Error3 = " + error, 0);
                }


                // Fetch Stored Cookie Data from NV Campaign Cookies.
                try {
                    // The header may be null; it is sent only when it is non-empty.
                    cookieHeader = nvCampaignCookieStore.getCookieHeader();
                } catch (Exception e) {
                    Logger.log(ERROR, "NV-SIAA", "Error19 = " + e, 0);
                }


                Uri.Builder builder;
                try {

                    // Each failed requirement ends the thread silently: nothing is logged and no
                    // request is sent. gmOffset is null only when the time-zone block threw before
                    // assigning it.
                    if (businessId == 0) {
                        return;
                    }
                    if (null == bidToken) {
                        return;
                    }
                    if (deviceId.isEmpty()) {
                        return;
                    }

                    if (null == deviceType) {
                        return;
                    }

                    if (null == gmOffset) {
                        return;
                    }

                    if (mode.isEmpty()) {
                        return;
                    }

                    // The Uri builder encodes every value. gaId, userId and clickId may be empty
                    // strings, and they are still sent as empty parameters.
                    builder = new Uri.Builder()
                            .scheme("https")
                            .authority("mobile.settings-host.example")
                            .path("mobile/api_v2/settings")
                            .appendQueryParameter("bid", String.valueOf(businessId))
                            .appendQueryParameter("bid_e", bidToken)
                            .appendQueryParameter("deviceID", deviceId)
                            .appendQueryParameter("device", deviceType)
                            .appendQueryParameter("ga_id", gaId)
                            .appendQueryParameter("userID", userId)
                            .appendQueryParameter("gmOffset", String.valueOf(gmOffset))
                            .appendQueryParameter("clickID", clickId)
                            .appendQueryParameter("mode", mode)
                            .appendQueryParameter("sdk_version", "5.0.12");


                    if (lat != null) {
                        builder.appendQueryParameter("lat", String.valueOf(lat));
                    }
                    if (lon != null) {
                        builder.appendQueryParameter("long", String.valueOf(lon));
                    }

                    // Shared static UTM data; it is added only when it is non-null and has a
                    // length greater than zero.
                    if (UtmParser.lastParamsJson != null && UtmParser.lastParamsJson.length() > 0)
                        builder.appendQueryParameter("utm_params", String.valueOf(UtmParser.lastParamsJson));

                    if (cookieHeader != null && (!cookieHeader.isEmpty())) {
                        builder.appendQueryParameter("cookieData", cookieHeader);
                    }

                } catch (Exception error) {
                    Logger.log(ERROR, "NV-SIAA", "Error9 = " + error, 0);
                    // Returning here also keeps the unassigned builder from being used in the
                    // request step.
                    return;
                }

                try {

                    URL url = new URL(builder.build().toString());

                    // The read and connect timeouts are in milliseconds: 10 s to read and 15 s to
                    // connect.
                    int readTimeout = 10000;
                    int connectTimeout = 15000;
                    HttpRequest request = new HttpRequest(context, url, readTimeout, connectTimeout);
                    String res = request.fetchString();

                    // A null or empty body skips processing. A body that is not a JSON object
                    // throws, and the exception is logged as Error1.
                    if (null != res && !res.isEmpty()) {
                        JSONObject response = new JSONObject(res);
                        // Process JSONOBJECT here ...
                        processResponse(response);
                    }

                } catch (Exception error) {
                    Logger.log(ERROR, "NV-SIAA", "Error1 = " + error, 0);
                }

            }
        }).start();

    }


}
