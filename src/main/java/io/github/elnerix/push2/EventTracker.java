/*
 * Gathers device, app, user and campaign details for one named event and reports that event to a
 * remote analytics endpoint as an HTTPS GET with query parameters. The constructor only stores the
 * event name, scope and attributes; collectDetails must run to fill the remaining fields, and it
 * ends by calling sendEvent, which builds and sends the request on a new thread. handleResponse
 * turns the server's JSON reply into a success or failure result with a numeric code through the
 * ResponseDispatcher, records a send time for scopes of 7 or more, and passes any campaignCookie
 * value back to the CampaignSessionManager whose cookie header went out with the request. Each
 * gathering step has its own try block, so a failure there is logged and leaves that field at its
 * default.
 */
package io.github.elnerix.push2;

import android.net.Uri;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

import io.github.elnerix.NotifyVisitorsImpl;
import io.github.elnerix.constants.ActivityConstants;
import io.github.elnerix.constants.Tags;
import io.github.elnerix.events.JourneyStore;
import io.github.elnerix.events.ResponseDispatcher;
import io.github.elnerix.internal.CampaignSessionManager;
import io.github.elnerix.internal.DeviceInfoProvider;
import io.github.elnerix.internal.HttpRequest;
import io.github.elnerix.internal.Logger;
import io.github.elnerix.internal.ManifestConfig;
import io.github.elnerix.internal.NetworkUtils;
import io.github.elnerix.internal.PrefsStore;
import io.github.elnerix.util.AppHelper;
import io.github.elnerix.util.DateUtils;

/**
 * The collected values live in fields that collectDetails writes on the calling thread and the
 * sender thread reads; starting that thread after the writes makes them visible to it.
 */
public class EventTracker implements Tags {

    /**
     * Set only for the install event; 0 means not read, and sendEvent skips any value that is not
     * above 0.
     */
    private long appInstallTime = 0;
    private long referralLinkClickTime = 0;
    /**
     * brandId stays 0 if the manifest read fails, which sendEvent reports as wrong credentials;
     * gmOffset is in minutes.
     */
    int brandId, gmOffset ;
    int appVersion;
    double osVersion;
    String mobileAppId, language, screenName, eventName, eventScope, deviceId, ltv, userId, clickId,
            encryptionKey, cookieData, mode;
    private JSONObject deviceInfo;
    JSONObject attributes;
    /**
     * Journey ids from JourneyStore, sent as the builder's string contents when not null.
     */
    StringBuilder journey;
    PrefsStore preferences;
    CampaignSessionManager campaignCookieStore;
    /**
     * Receives each reported outcome; it is created in collectDetails, so sendEvent and
     * handleResponse depend on collectDetails having run first.
     */
    ResponseDispatcher conversionCallback;

    /**
     * eventScope is kept as a string and parsed as an integer later; attributes may be null and,
     * for install events, is replaced with a fresh object before sending.
     */
    public EventTracker(String eventName, String eventScope, JSONObject attributes) {
        this.eventName = eventName;
        this.eventScope = eventScope;
        this.attributes = attributes;
    }

    /**
     * Fills the fields in a fixed order and then hands off to sendEvent; it can block the calling
     * thread in the click id poll below until that flag is set.
     */
    public void collectDetails() {
        // This provider is reused below for the install and referral click timestamps.
        DeviceInfoProvider nvDetails = DeviceInfoProvider.create(NotifyVisitorsImpl.getAppContext());
        campaignCookieStore = new CampaignSessionManager(NotifyVisitorsImpl.getAppContext());
        conversionCallback = new ResponseDispatcher();
        try {
            deviceInfo = nvDetails.getDeviceInfo();
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-ETA", "Error1 = " + e, 0);
        }

        try {
            AppHelper nvUtils = AppHelper.getInstance(NotifyVisitorsImpl.getAppContext());
            mobileAppId = nvUtils.getPackageName();
            screenName = ActivityConstants.activityName;
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-ETA", "Error2 = " + e, 0);
        }

        try {
            // Only the event named exactly install reads these times; every other event leaves
            // them at 0.
            if (eventName.equals("install")) {
                appInstallTime = nvDetails.getAppInstallTime();
                referralLinkClickTime = nvDetails.getClickTime();
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-ETA", "Error3 = " + e, 0);
        }

        try {
            // The current cookie header goes out with the request, and handleResponse may later
            // store new campaign cookies through the same store.
            cookieData = campaignCookieStore.getCookieHeader();
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-ETA", "Error4 = " + e, 0);
        }


        try {

            ManifestConfig manifestConfig = new ManifestConfig(NotifyVisitorsImpl.getAppContext());
            // A brandId of 0 or a null encryptionKey makes sendEvent report wrong credentials
            // instead of sending.
            brandId = manifestConfig.getBid();
            encryptionKey = manifestConfig.getBidExtra();
            preferences = new PrefsStore(NotifyVisitorsImpl.getAppContext());
            // Missing preferences default to empty strings, except ltv, which defaults to null.
            deviceId = preferences.getPrefs().getString("ANDROID_ID", "");
            ltv = preferences.getPrefs().getString("ltv", null);
            userId = preferences.getPrefs().getString("userID", "");
            clickId = preferences.getPrefs().getString("nv_anal_id", "");
            language = Locale.getDefault().getDisplayLanguage();
            mode = preferences.getPrefs().getString("mode", "");
            boolean clickIdChecked = preferences.getPrefs().getBoolean("ClickIdCheck", false);
            // Without a click id, poll every 500 ms until the click id check has finished
            if (clickId.isEmpty() && !clickIdChecked) {
                // The loop has no time limit: it ends only once ClickIdCheck reads true, sleeping
                // 500 ms after each read, and an interrupt is logged while the loop carries on.
                while (!clickIdChecked) {
                    try {
                        clickIdChecked = preferences.getPrefs().getBoolean("ClickIdCheck", false);
                        Thread.sleep(500);

                    } catch (InterruptedException e) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-ETA", "Error5 = " + e, 0);
                    }
                }
                // Re-read once the check has finished, so any id stored while waiting is picked
                // up.
                clickId = preferences.getPrefs().getString("nv_anal_id", "");
            }
            TimeZone tz = TimeZone.getTimeZone("UTC");
            int utcOffset = tz.getRawOffset();
            tz = TimeZone.getDefault();
            int localOffset = tz.getRawOffset();
            // UTC's raw offset is 0, so this is the negated local offset in minutes, ignoring
            // daylight saving: a zone at +5:30 has 19,800,000 ms, giving (0 - 19800000) / 60000 =
            // -330.
            gmOffset = (utcOffset - localOffset) / 60000;

        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-ETA", "Error6 = " + e, 0);
        }


        try {
            JourneyStore journeyStore = new JourneyStore(NotifyVisitorsImpl.getAppContext());
            journey = journeyStore.getJourneyIds();
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-ETA", "Error7 = " + e, 0);
        }

        try {
            AppHelper nvUtils = AppHelper.getInstance(NotifyVisitorsImpl.getAppContext());
            osVersion = nvUtils.getOsVersion();
            appVersion = nvUtils.getVersionCode();
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-ETA", "Error8 = " + e, 0);
        }

        // Reached even when earlier steps failed, so the request carries whatever was collected.
        sendEvent();

    }

    /**
     * The caller returns at once and results arrive only through conversionCallback; an exception
     * while building or sending is logged with no callback.
     */
    private void sendEvent() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Code 7 is reported without any network call.
                if (brandId == 0 || encryptionKey == null) {

                    conversionCallback.postResponseWithJson(eventName, "fail", "Wrong Credentials found. " +
                            "Re-check the ExampleVendor's BrandID & EncryptionKey " +
                            "in your app's manifest file.", 7, attributes);

                } else {

                    try {
                        // Fixed parameters go first; optional ones below are added only when
                        // present, in the order they appear here.
                        Uri.Builder eventUri = new Uri.Builder();
                        eventUri.scheme("https")
                                .authority("analytics.vendor.example")
                                .path("mobile/api/event")
                                .appendQueryParameter("bid", String.valueOf(brandId))
                                .appendQueryParameter("bid_e", encryptionKey)
                                .appendQueryParameter("event_name", eventName)
                                .appendQueryParameter("deviceID", deviceId)
                                .appendQueryParameter("device", "1")
                                .appendQueryParameter("userID", userId)
                                .appendQueryParameter("ltv", ltv)
                                .appendQueryParameter("gmOffset", String.valueOf(gmOffset))
                                .appendQueryParameter("clickID", clickId)
                                .appendQueryParameter("language", language)
                                .appendQueryParameter("mode", mode)
                                .appendQueryParameter("app_version", String.valueOf(appVersion))
                                .appendQueryParameter("os_version", String.valueOf(osVersion))
                                .appendQueryParameter("sdk_version", "5.0.12");


                        // A numeric scope of 7 or more is sent as 1 and a lower one as given, so
                        // 10 becomes 1 and 3 stays 3; a null scope is handed straight to the
                        // builder, and a non-numeric one throws NumberFormatException, which the
                        // outer catch only logs, so nothing is sent.
                        if (eventScope != null && Integer.parseInt(eventScope) >= 7) {
                            eventUri.appendQueryParameter("scope", "1");
                        } else {
                            eventUri.appendQueryParameter("scope", eventScope);
                        }

                        // The push parameter carries the shared session token only when it is set
                        // and non-empty.
                        if (NotifyVisitorsImpl.sessionToken != null && !NotifyVisitorsImpl.sessionToken.isEmpty()) {
                            eventUri.appendQueryParameter("push", NotifyVisitorsImpl.sessionToken);
                        }

                        try {
                            if (journey != null) {
                                eventUri.appendQueryParameter("journey", String.valueOf(journey));
                            }
                        } catch (Exception er) {
                            Logger.log(Logger.LogLevel.ERROR, "NV-ETA", "Error9 = " + er, 0);
                        }

                        // Only install events get timestamp attributes; a null or empty attributes
                        // object is replaced first so the puts have a target, and that replacement
                        // is also what later callbacks receive.
                        if (eventName.equals("install")) {

                            if (attributes == null || attributes.length() <= 0) {
                                attributes = new JSONObject();
                            }

                            try {
                                // Each timestamp is formatted by DateUtils and added only if the
                                // text is not empty; its own try block keeps a failure here from
                                // stopping the referral time.
                                if (appInstallTime > 0) {
                                    String appInstallTimeText = DateUtils.formatTimestamp(String.valueOf(appInstallTime));
                                    Logger.log(Logger.LogLevel.DEBUG, "NV-ETA", "AppInstallTime = " + appInstallTimeText, 2);
                                    if (!appInstallTimeText.isEmpty()) {
                                        attributes.put("app_install_time", appInstallTimeText);
                                    }
                                }
                            } catch (Exception er) {
                                Logger.log(Logger.LogLevel.ERROR, "NV-ETA", "Error10 = " + er, 0);
                            }

                            try {
                                if (referralLinkClickTime > 0) {
                                    String referralLinkClickTimeText = DateUtils.formatTimestamp(String.valueOf(referralLinkClickTime));
                                    Logger.log(Logger.LogLevel.DEBUG, "NV-ETA", "ReferralLinkClickTime = " + referralLinkClickTimeText, 2);
                                    if (!referralLinkClickTimeText.isEmpty()) {
                                        attributes.put("ref_link_click_time", referralLinkClickTimeText);
                                    }
                                }
                            } catch (Exception er) {
                                Logger.log(Logger.LogLevel.ERROR, "NV-ETA", "Error11 = " + er, 0);
                            }
                        }

                        // String.valueOf yields the text null when attributes is null, so this
                        // parameter is present in every request.
                        eventUri.appendQueryParameter("attributes", String.valueOf(attributes));

                        if (mobileAppId != null && !mobileAppId.isEmpty()) {
                            eventUri.appendQueryParameter("mobile_app_id", mobileAppId);
                        }

                        if (screenName != null && !screenName.isEmpty()) {
                            eventUri.appendQueryParameter("screen_name", screenName);
                        }

                        if (deviceInfo != null && deviceInfo.length() > 0) {
                            eventUri.appendQueryParameter("device_info", deviceInfo.toString());
                        }

                        if (cookieData != null && !cookieData.isEmpty()) {
                            eventUri.appendQueryParameter("cookieData", cookieData);
                        }
                        // build url
                        URL eventUrl = new URL(eventUri.build().toString());

                        // With no network, code 16 is reported and no request is made; otherwise
                        // the GET is given timeouts of 10,000 and 15,000 ms.
                        if (NetworkUtils.isNetworkAvailable(NotifyVisitorsImpl.getAppContext())) {
                            String jsonResponse = new HttpRequest(NotifyVisitorsImpl.getAppContext(), eventUrl, 10 * 1000, 15 * 1000).fetchString();
                            // A null or empty body reports code 9; a body that is not valid JSON
                            // throws in the JSONObject constructor and is only logged by the outer
                            // catch.
                            if (jsonResponse != null && !jsonResponse.isEmpty()) {
                                JSONObject jsonResponseObject = new JSONObject(jsonResponse);
                                handleResponse(jsonResponseObject);
                            } else {
                                conversionCallback.postResponseWithJson(eventName, "fail", "No response available corresponding to this event.", 9, attributes);
                            }
                        } else {
                            conversionCallback.postResponseWithJson(eventName, "fail", "No internet found.", 16, attributes);
                        }
                    } catch (Exception e) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-ETA", "Error12 = " + e, 0);
                    }
                }
            }
        }).start();
    }

    /**
     * Runs on the sender thread and maps the reply to a result code through conversionCallback,
     * then, in a separate step, applies any campaign cookies.
     */
    private void handleResponse(JSONObject jsonResponseObject) {

        try {

            // An empty object reports 9.1, kept apart from code 9, which sendEvent uses for an
            // empty body.
            if (jsonResponseObject.length() > 0) {

                if (jsonResponseObject.has("Authentication")) {

                    String authentication = jsonResponseObject.getString("Authentication");

                    if (!authentication.isEmpty() && authentication.equals("success")) {

                        if (jsonResponseObject.has("Account")) {

                            String accountInfoForEventTrack = jsonResponseObject.getString("Account");

                            // Account is matched as exact text: the inactive-lifecycle message
                            // gives code 10, success gives code 0, and any other value code 11.
                            if (accountInfoForEventTrack.equals("Life cycle events inactive. Upgrade now.")) {
                                Logger.log(Logger.LogLevel.INFO, "NV-ETA", "Tracking Error : " + eventName
                                        + " Event could not be track because \"life cycle events inactive\" or your account is not upgraded. \nKindly activate lifecycle event from ExampleVendor account or upgrade your account if required.", 1);
                                conversionCallback.postResponseWithJson(eventName, "fail",
                                        "LIFE-CYCLE Events INACTIVE or Your Account is not Upgraded. Kindly activate lifecycle event from ExampleVendor Account or Upgrade your account if required.",
                                        10, attributes);
                            } else if (accountInfoForEventTrack.equals("success")) {
                                // Default text, replaced when the reply has a usable Message: for
                                // event purchase and Message tracked, the result is "purchase
                                // tracked." once the period below is added.
                                String message = "Tracking Conversion successful for " + eventName;
                                if (jsonResponseObject.has("Message")) {
                                    String msg = jsonResponseObject.getString("Message");
                                    // The literal string null counts as no message.
                                    if (!msg.isEmpty() && !msg.equals("null")) {
                                        message = eventName + " " + msg;
                                    }
                                }
                                Logger.log(Logger.LogLevel.INFO, "NV-ETA", message + ".", 1);
                                conversionCallback.postResponseWithJson(eventName, "success", message + ".", 0, attributes);

                                // If lessthen 7, no need to store data
                                if (eventScope != null && Integer.parseInt(eventScope) >= 7) {
                                    // One key per event name holds the local time of the last
                                    // successful send, formatted with the default time zone and
                                    // locale; an existing key is removed before the new value is
                                    // put.
                                    String nvPrefKey = "nv_Periodicity4Event_" + eventName;
                                    Calendar calendar = Calendar.getInstance();
                                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    String formattedTime = df.format(calendar.getTime());

                                    if (preferences.getPrefs().contains(nvPrefKey)) {
                                        preferences.remove(nvPrefKey);
                                    }

                                    preferences.put(nvPrefKey, formattedTime);
                                }
                            } else {
                                Logger.log(Logger.LogLevel.ERROR, "NV-ETA", "Tracking Failed : Conversion failed for " + eventName, 1);
                                conversionCallback.postResponseWithJson(eventName, "fail", "Conversion failed.", 11, attributes);
                            }
                        } else {
                            Logger.log(Logger.LogLevel.ERROR, "NV-ETA", "Event: Account Key not found.", 0);
                            // Authentication succeeded but the reply has no Account key, giving
                            // code 11.1.
                            conversionCallback.postResponseWithJson(eventName, "fail", "Conversion failed.", 11.1, attributes);
                        }
                    } else if (!authentication.isEmpty() && authentication.equals("Attribution tracking is disabled")) {
                        // Only this exact Authentication text gives code 17; any other non-success
                        // value falls to code 12.
                        conversionCallback.postResponseWithJson(eventName, "fail", "Attribution tracking is disabled from NV Panel.", 17, attributes);
                        Logger.log(Logger.LogLevel.ERROR, "NV-ETA", "Attribution tracking is disabled from NV-Panel.", 0);
                    } else {
                        Logger.log(Logger.LogLevel.ERROR, "NV-ETA", "Event: Authentication Error ---> " + authentication, 0);
                        conversionCallback.postResponseWithJson(eventName, "fail", "Authentication error.", 12, attributes);
                    }
                } else {
                    // A reply without an Authentication key gives code 12.1.
                    Logger.log(Logger.LogLevel.ERROR, "NV-ETA", "Event: Authentication Key not found.", 0);
                    conversionCallback.postResponseWithJson(eventName, "fail", "Authentication error.", 12.1, attributes);
                }

                // When the branches above finish without throwing, any Message is logged again,
                // whichever result was dispatched.
                if (jsonResponseObject.has("Message")) {
                    String msgFromNVPanel = jsonResponseObject.getString("Message");
                    Logger.log(Logger.LogLevel.INFO, "NV-ETA", eventName + " :: " + msgFromNVPanel, 1);
                }
            } else {
                conversionCallback.postResponseWithJson(eventName, "fail", "No response available corresponding to this event.", 9.1, attributes);
            }
        } catch (Exception e) {
            // An exception anywhere above reports code 13, which can follow a result already
            // dispatched, for example when the scope parse after a success throws.
            Logger.log(Logger.LogLevel.ERROR, "NV-ETA", "Error13 = " + e, 0);
            conversionCallback.postResponseWithJson(eventName, "fail", "Something went wrong while processing with Response.", 13, attributes);
        }
        // Kept in its own try block so campaign cookies are applied whatever the outcome above,
        // even after an exception; a present but empty value is only logged.
        try {
            if (jsonResponseObject.has("campaignCookie")) {
                String campaignCookie = jsonResponseObject.getString("campaignCookie");
                if (!campaignCookie.isEmpty()) {
                    campaignCookieStore.applyCampaignCookies(campaignCookie);
                } else {
                    Logger.log(Logger.LogLevel.ERROR, "NV-ETA", "Found CampaignCookies info NULL.", 2);
                }

            } else {
                Logger.log(Logger.LogLevel.ERROR, "NV-ETA", "Response doesn't have campaignCookie key.", 2);
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-ETA", "Error14 = " + e, 0);
        }
    }
}
