/*
 * Registers the current user with a remote user endpoint and applies the reply. initialize fills
 * the fields from device, app, cookie, manifest and stored preference data, waits if needed for a
 * click id to be marked ready, works out a minute offset, then calls fetchUserData. fetchUserData
 * builds a query URL on a new thread and passes any non-empty reply to handleResponse.
 * handleResponse checks both success flags, tracks whether the stored user id changed, saves the
 * campaign cookie and uuid, then posts a flush of pending events to the main thread. Fields
 * written by initialize are read on the worker thread, and PrefsStore keys carry user ids between
 * runs.
 */
package io.github.elnerix.push2;

import android.net.Uri;
import android.os.Handler;

import java.net.URL;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

import io.github.elnerix.NotifyVisitorsImpl;
import io.github.elnerix.constants.ActivityConstants;
import io.github.elnerix.events.EventTracker;
import io.github.elnerix.internal.AppIdentity;
import io.github.elnerix.internal.CampaignSessionManager;
import io.github.elnerix.internal.DeviceInfoProvider;
import io.github.elnerix.internal.HttpRequest;
import io.github.elnerix.internal.Logger;
import io.github.elnerix.internal.ManifestConfig;
import io.github.elnerix.internal.PrefsStore;
import io.github.elnerix.util.AppHelper;

public class UserRegistrar {

    private static final String ANDR_USER_TAG = "NV-UTA";

    /**
     * Minutes from local time to UTC, as set in initialize; for example a zone at UTC+5:30 gives
     * -330.
     */
    int gmOffset;
    /**
     * Read from the manifest; zero makes fetchUserData return without sending anything.
     */
    int bid;

    /**
     * Stays null until initialize builds it, so handleResponse relies on initialize having run.
     */
    private PrefsStore storage;

    private JSONObject deviceInfo;

    String userId;
    String clickId;
    String deviceId;
    String language;
    String bidEncrypted;
    private String cookieData;
    String userParams;
    /**
     * The prev_user_id preference as it was at initialize, sent with this request; handleResponse
     * writes a new value that only a later initialize reads.
     */
    private String prevUserId;
    private String mobileAppId;
    private String appVersion;
    private String screenName;

    /**
     * Both values are stored unchanged and sent as the userID and userParams query parameters.
     */
    public UserRegistrar(String userId, String userParams) {
        this.userId = userId;
        this.userParams = userParams;
    }

    private void fetchUserData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the new thread, so the fields set by initialize must already hold their
                // values when it is started.
                if (bid == 0 || bidEncrypted == null) return;
                try {
                    // The required parameters are always appended, even when a value is empty or
                    // null.
                    Uri.Builder builder = new Uri.Builder()
                            .scheme("https")
                            .authority("analytics.sdk-vendor.example")
                            .path("mobile/api/user")
                            .appendQueryParameter("bid", String.valueOf(bid))
                            .appendQueryParameter("bid_e", bidEncrypted)
                            .appendQueryParameter("deviceID", deviceId)
                            .appendQueryParameter("device", "1")
                            .appendQueryParameter("userID", userId)
                            .appendQueryParameter("gmOffset", String.valueOf(gmOffset))
                            .appendQueryParameter("language", language)
                            .appendQueryParameter("clickID", clickId)
                            .appendQueryParameter("userParams", userParams)
                            .appendQueryParameter("sdk_version", "5.0.12");
                    // Optional values become parameters only when they are non-null and non-empty,
                    // so a failed collection step in initialize leaves its parameter out.
                    if (appVersion != null && !appVersion.isEmpty()) {
                        builder.appendQueryParameter("app_version", appVersion);
                    }
                    if (mobileAppId != null && !mobileAppId.isEmpty()) {
                        builder.appendQueryParameter("mobile_app_id", mobileAppId);
                    }
                    if (screenName != null && !screenName.isEmpty()) {
                        builder.appendQueryParameter("screen_name", screenName);
                    }
                    if (deviceInfo!= null && deviceInfo.length() > 0) {
                        builder.appendQueryParameter("device_info", deviceInfo.toString());
                    }
                    if (cookieData!= null && !cookieData.isEmpty()) {
                        builder.appendQueryParameter("cookieData", cookieData);
                    }
                    if (prevUserId != null && !prevUserId.isEmpty()) {
                        builder.appendQueryParameter("prev_user_id", prevUserId);
                    }
                    URL url = new URL(builder.build().toString());
                    String responseStr = new HttpRequest(NotifyVisitorsImpl.getAppContext(), url, 10000, 15000).fetchString();
                    // A null or empty reply skips handleResponse entirely, so pending events are
                    // not posted in that case.
                    if (responseStr != null && !responseStr.isEmpty()) {
                        JSONObject responseObj = new JSONObject(responseStr);
                        handleResponse(responseObj);
                    }
                } catch (Exception e) {
                    // Any failure while building the URL, sending the request or parsing the JSON
                    // reply ends up here.
                    Logger.log(Logger.LogLevel.ERROR, ANDR_USER_TAG, "Error8 = " + e, 1, new JSONObject());
                }
            }
        }).start();
    }

    private void handleResponse(JSONObject responseObj) {
        // Leaving this block early still posts the pending events below
        checkResponse:
        try {

            String authentication = null;
            if (responseObj.has("Authentication")) {
                authentication = responseObj.getString("Authentication");
            }

            String account = null;
            if (responseObj.has("Account")) {
                account =  responseObj.getString("Account");
            }

            // Both keys must be present and equal to "success"; otherwise the labeled break skips
            // all user and cookie handling.
            if (authentication == null || !authentication.equals("success") ||
                    account == null || !account.equals("success")) {
                Logger.log(Logger.LogLevel.ERROR, ANDR_USER_TAG, "Error => Authentication failed for " +
                        "creating User.", 0);
                break checkResponse;
            }

            Logger.log(Logger.LogLevel.INFO, ANDR_USER_TAG, "Authentication = " + authentication, 0);

            String nvUserId = null;
            if (responseObj.has("userID")) {
                nvUserId = responseObj.getString("userID");
            }

            // With stored "A" and reply "B", prev_user_id becomes "A" and the user counts as
            // changed. With stored "A" and no userID in the reply, nothing counts as changed. With
            // no stored userID, prev_user_id takes the new id.
            boolean isUserChanged = false;
            if (storage.getPrefs().contains("userID")) {
                String savedUserId = storage.getPrefs().getString("userID", null);
                storage.put("prev_user_id", savedUserId);
                if (savedUserId != null) {
                    if (nvUserId != null && !nvUserId.equals(savedUserId)) {
                        isUserChanged = true;
                    }
                } else {
                    isUserChanged = true;
                }
            } else {
                isUserChanged = true;
                storage.put("prev_user_id", nvUserId);
            }

            // A missing or empty cookie is only logged, and the rest of the response is still
            // processed.
            if (!responseObj.has("campaignCookie")) {
                Logger.log(Logger.LogLevel.ERROR, ANDR_USER_TAG,
                        "Response doesn't have campaignCookie key.", 2);
            } else {
                try {
                    String cookieString = responseObj.getString("campaignCookie");
                    if (!cookieString.isEmpty()) {
                        saveCampaignCookie(cookieString);
                    } else {
                        Logger.log(Logger.LogLevel.ERROR, ANDR_USER_TAG,
                                "Found CampaignCookies info NULL.", 2);
                    }
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, ANDR_USER_TAG, "Error9 = " + e, 0);
                }
            }

            // Only a changed, non-null id resets the send flag, clears the two cached hit entries,
            // registers the push token again and re-runs initializeApi.
            if (isUserChanged && nvUserId != null) {
                storage.put("userID", nvUserId);
                storage.put("sendUserData", false);
                storage.remove("nv_hit_uid_data");
                storage.remove("nv_hit_data");
                storage.put("hitNotificationsApi", true);
                new FcmTokenRegistrar(NotifyVisitorsImpl.getAppContext()).registerToken(true);
                NotifyVisitorsImpl.getInstance(NotifyVisitorsImpl.getAppContext()).initializeApi();
            }
            // getString throws if uuid is not a string, which lands in the outer catch; the cookie
            // and user id work above is already done by then.
            if (responseObj.has("uuid")) {
                String uuid = responseObj.getString("uuid");
                AppIdentity.saveUuid(uuid);
            } else {
                Logger.log(Logger.LogLevel.ERROR, ANDR_USER_TAG,
                        "Response doesn't have uuid key.", 2);
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, ANDR_USER_TAG, "Error10 = " + e, 0);
        }

        try {
            // The handler is bound to the main looper, so sendPendingEvents runs on the main
            // thread and not on the worker thread that called this method.
            Handler handler = new Handler(NotifyVisitorsImpl.getAppContext().getMainLooper());
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    EventTracker eventTracker = new EventTracker(NotifyVisitorsImpl.getAppContext());
                    eventTracker.sendPendingEvents();
                }
            };
            handler.post(runnable);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, ANDR_USER_TAG, "Error11 = " + e, 0);
        }
    }

    /**
     * Failures are logged here, so a bad cookie string never aborts handleResponse.
     */
    private void saveCampaignCookie(String campaignCookies) {
        try {
            CampaignSessionManager cookieManager = new CampaignSessionManager(NotifyVisitorsImpl.getAppContext());
            cookieManager.applyCampaignCookies(campaignCookies);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, ANDR_USER_TAG, "Error12 = " + e, 0);
        }
    }

    /**
     * Each collection step has its own try block, so a failure leaves only that step's fields
     * unset and the rest still run.
     */
    public void initialize() {
        // Collect device details
        try {
            DeviceInfoProvider deviceInfoProvider = DeviceInfoProvider.create(NotifyVisitorsImpl.getAppContext());
            deviceInfo = deviceInfoProvider.getDeviceInfo();
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, ANDR_USER_TAG, "Error1 = " + e, 0);
        }

        // Collect app details
        try {
            AppHelper utils = AppHelper.getInstance(NotifyVisitorsImpl.getAppContext());
            // The version code is sent as its decimal string, not as the version name.
            appVersion = String.valueOf(utils.getVersionCode());
            mobileAppId = utils.getPackageName();
            // Reads a static value, so the screen sent is whichever activity name was last stored
            // there.
            screenName = ActivityConstants.activityName;
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, ANDR_USER_TAG, "Error2 = " + e, 0);
        }

        // Collect cookie details
        try {
            CampaignSessionManager cookieManager = new CampaignSessionManager(NotifyVisitorsImpl.getAppContext());
            cookieData = cookieManager.getCookieHeader();
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, ANDR_USER_TAG, "Error3 = " + e, 0);
        }

        try {
            // Collect manifest file content
            ManifestConfig manifestConfig = new ManifestConfig(NotifyVisitorsImpl.getAppContext());
            bid = manifestConfig.getBid();
            bidEncrypted = manifestConfig.getBidExtra();

            // Initialize resources
            storage = new PrefsStore(NotifyVisitorsImpl.getAppContext());

            if (storage.getPrefs().contains("prev_user_id")) {
                prevUserId = storage.getPrefs().getString("prev_user_id", null);
            }

            // Missing keys give empty strings, which still go out as empty query parameters.
            deviceId = storage.getPrefs().getString("ANDROID_ID", "");
            clickId = storage.getPrefs().getString("nv_anal_id", "");

            // This is the display name of the default locale's language in that locale, such as
            // "English", not a language code.
            language = Locale.getDefault().getDisplayLanguage();
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, ANDR_USER_TAG, "Error4 = " + e, 0);
        }

        // Uses storage and clickId from the block above; if that block failed they may be null,
        // and the resulting exception is logged as Error6.
        try {
            boolean isIdSet = storage.getPrefs().getBoolean("ClickIdCheck", false);
            if (clickId.equals("") && !isIdSet) {
                boolean isLoopComplete = false;

                // Polls the ClickIdCheck flag every 500 ms and blocks the calling thread until it
                // turns true, then re-reads nv_anal_id once. An interrupted sleep is logged and
                // polling goes on.
                while (!isLoopComplete) {
                    if (isIdSet) {
                        isLoopComplete = true;
                        clickId = storage.getPrefs().getString("nv_anal_id", "");
                    } else {
                        isIdSet = storage.getPrefs().getBoolean("ClickIdCheck", false);
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            Logger.log(Logger.LogLevel.ERROR, ANDR_USER_TAG, "Error5 = " + e, 0);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, ANDR_USER_TAG, "Error6 = " + e, 0);
        }

        try {
            TimeZone tz = TimeZone.getTimeZone("UTC");
            // UTC has a raw offset of zero, so the result is minus the local raw offset in
            // minutes; for example 19800000 ms local gives (0 - 19800000) / 60000 = -330. Raw
            // offsets leave out daylight saving time.
            int utcOffsetMillis = tz.getRawOffset();
            tz = TimeZone.getDefault();
            int localOffsetMillis = tz.getRawOffset();
            gmOffset = (utcOffsetMillis - localOffsetMillis) / (1000 * 60);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, ANDR_USER_TAG, "Error7 = " + e, 0);
        }

        Logger.log(Logger.LogLevel.INFO, ANDR_USER_TAG, "UserID = " + userId, 2);

        // Called last, so the worker thread starts only after every field above has been set or
        // left at its default.
        fetchUserData();
    }
}
