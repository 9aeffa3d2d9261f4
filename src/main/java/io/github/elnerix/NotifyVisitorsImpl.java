/*
 * Acts as the single entry point of the SDK: getInstance returns one shared NotifyVisitorsImpl and
 * swaps in the caller's Context each time, and the public API methods hand work to helper classes
 * for push, events, in-app, geofence, notification center and chatbot. initialize stores FirstCall
 * as true, and startPushServices reads FirstCall from the NotifyVisitors preferences and runs the
 * one-time setup only while it is true. That setup resets local state, saves the brand ids, loads
 * notifications, fetches identifiers, settings and the push token, and sends a launch event.
 * Static fields hold shared state that methods here and in other classes read: brand id,
 * notification lists, callbacks and the analyticsEnabled switch.
 */
package io.github.elnerix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import androidx.core.app.JobIntentService;

import io.github.elnerix.bot.NotifyChatBotActivity;
import io.github.elnerix.center.NotificationsListActivity;
import io.github.elnerix.center.NotificationsListDetails;
import io.github.elnerix.center.NotificationCenterLoader;
import io.github.elnerix.center.PushCountUpdater;
import io.github.elnerix.center.PushNotificationLoader;
import io.github.elnerix.events.AppLifecycleEvents;
import io.github.elnerix.events.EventTracker;
import io.github.elnerix.events.ResponseDispatcher;
import io.github.elnerix.geofence.GeofenceRegistrar;
import io.github.elnerix.geofence.GeofencePushBlocker;
import io.github.elnerix.geofence.LocationTracker;
import io.github.elnerix.inapp.InAppManager;
import io.github.elnerix.inapp.PopupInfo;
import io.github.elnerix.interfaces.NotificationCountInterface;
import io.github.elnerix.interfaces.NotificationListDetailsCallback;
import io.github.elnerix.interfaces.OnEventTrackListener;
import io.github.elnerix.interfaces.OnNotifyBotClickListener;
import io.github.elnerix.internal.AppIdentity;
import io.github.elnerix.internal.ListDataManager;
import io.github.elnerix.internal.CampaignSessionManager;
import io.github.elnerix.internal.Logger;
import io.github.elnerix.internal.ManifestConfig;
import io.github.elnerix.internal.NetworkUtils;
import io.github.elnerix.internal.PrefsStore;
import io.github.elnerix.push.AutoStartHelper;
import io.github.elnerix.push.NVNotificationChannels;
import io.github.elnerix.push.PushIntentService;
import io.github.elnerix.push2.ClickIdFetcher;
import io.github.elnerix.push2.FcmTokenRegistrar;
import io.github.elnerix.push2.ScheduledPushSender;
import io.github.elnerix.push2.SettingsFetcher;
import io.github.elnerix.push2.StopPushRequest;
import io.github.elnerix.push2.UserRegistrar;
import io.github.elnerix.referrer.AdvertisingIdFetcher;
import io.github.elnerix.referrer.UtmParser;
import io.github.elnerix.util.AppHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both context fields are replaced on every getInstance call, so any method here that reads
 * contextRef or appContext needs getInstance to have run first.
 */
public class NotifyVisitorsImpl extends NotifyVisitorsApi {
    /**
     * Both are created empty only in the first-call branch of startPushServices, and only when the
     * brand config is valid; until then they are null.
     */
    public static JSONArray surveyArray, bannerArray;
    /**
     * Read from the manifest config on a first call; zero counts as not configured and blocks the
     * rest of the setup and stopPushNotification.
     */
    public static int brandId;
    /**
     * Filled by PushNotificationLoader in startPushServices and later handed to PushCountUpdater;
     * null if that setup never ran in this process.
     */
    public static ArrayList<NotificationsListDetails> notificationsList;
    public static ArrayList<View> notificationViews;
    /**
     * Set by getNotificationDataListener and read only through dispatchNotificationData.
     */
    private static NotificationListDetailsCallback notificationListCallback;
    public static OnNotifyBotClickListener chatBotClickListener;
    public static OnEventTrackListener eventTrackListener;
    /**
     * When false, event and userIdentifier queue their data as pending entries instead of sending
     * it.
     */
    public static boolean analyticsEnabled = false;
    /**
     * Returned by getNvUid; nothing in this class assigns either value.
     */
    public static String nvUid = null, sessionToken = null;
    @SuppressLint("StaticFieldLeak")
    public static Context appContext;
    @SuppressLint("StaticFieldLeak")
    private static NotifyVisitorsImpl instance;
    /**
     * Assigned only in the first-call branch, so stopPushNotification sends nothing unless that
     * branch ran on this instance.
     */
    private String brandIdEncoded;
    public static NotificationCountInterface notificationCountCallback;
    /**
     * Bound to the main looper; stopNotification clears every callback and message pending on it.
     */
    public static Handler handler = new Handler(Looper.getMainLooper());
    private WeakReference<Context> contextRef;

    /**
     * Creates the instance lazily the first time, then on every call swaps in the given context,
     * so the most recent caller's context is the one later calls use.
     */
    public static NotifyVisitorsImpl getInstance(Context context) {
        if (instance == null) {
            instance = new NotifyVisitorsImpl();
        }
        instance.contextRef = new WeakReference<>(context);
        appContext = context;

        return instance;
    }

    /**
     * Loads the stored PopupInfo list, sets each count to zero and writes the whole list back
     * after each change; a null or empty list writes nothing.
     */
    private void resetNotificationLists() {
        try {
            ListDataManager listDataMgr = new ListDataManager(contextRef.get());
            // Each stored element must be a PopupInfo; any other type throws ClassCastException,
            // which is logged as Error3 below.
            ArrayList<PopupInfo> detailsArrayList = listDataMgr.loadListByName("NotificationLists");
            if (detailsArrayList != null) {
                for (int i = 0; i < detailsArrayList.size(); i++) {
                    detailsArrayList.get(i).count = 0;
                    listDataMgr.saveList(detailsArrayList, "NotificationLists");
                }
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-API-Core", "Error3 = " + e, 0);
        }
    }

    /**
     * The file name comes from the manifest brand id: for example, bid 42 gives
     * nv_geofence_42.txt. initializeApi calls this before it fetches settings.
     */
    private void deleteGeofenceFile() {
        try {
            ManifestConfig manifestConfig = new ManifestConfig(appContext);
            int brandID = manifestConfig.getBid();
            String nv_geoFileName =  "nv_geofence_" + brandID + ".txt";

            AppHelper.getInstance(appContext).deleteFile(nv_geoFileName);

        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-API-Core", "Error11 = " + e, 0);
        }
    }

    /**
     * Same naming scheme as the geofence file: bid 42 gives nv_notifications_42.txt. Failures are
     * only logged as Error12.
     */
    private void deleteBannerFile() {
        try {
            ManifestConfig manifestConfig = new ManifestConfig(appContext);
            int brandID = manifestConfig.getBid();
            String nv_bannerFileName = "nv_notifications_" + brandID + ".txt";

            AppHelper.getInstance(appContext).deleteFile(nv_bannerFileName);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-API-Core", "Error12 = " + e, 0);
        }
    }

    /**
     * Zeroes badge_count in the NotifyVisitors preferences and also has AppIdentity reset its own
     * badge state.
     */
    private void resetBadgeCount() {
        SharedPreferences pref = getPrefs(contextRef.get());
        SharedPreferences.Editor settings = pref.edit();
        settings.putInt("badge_count", 0);
        settings.apply();

        AppIdentity.resetBadgeCount(contextRef.get());
    }

    /**
     * Runs at the start of every startPushServices call, before the FirstCall check, so data
     * stored under this key is dropped on each start.
     */
    private void resetEventPreferences() {
        Logger.log(Logger.LogLevel.INFO, "NV-API-Core", "Events Preference Reset!!!", 2);
        try {
            PrefsStore prefsMgr = new PrefsStore(contextRef.get());
            prefsMgr.remove("nvPendingUserEventData");
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-API-Core", "Error10 = " + e, 0, new JSONObject());
        }
    }

    /**
     * Reads the static callback into a local once, then forwards the response; when no listener
     * was registered, the response is dropped.
     */
    public static void dispatchNotificationData(JSONArray notificationListResponse) {
        NotificationListDetailsCallback callback = notificationListCallback;
        if (callback != null) {
            callback.getNotificationData(notificationListResponse);
        }
    }

    private void sendAppInfo() {
        new ClickIdFetcher(getPrefs(contextRef.get()), contextRef.get()).fetchClickId();
    }

    /**
     * In SharedPreferences.Editor, putString with a null value removes the key.
     */
    private void clearAnalId() {
        SharedPreferences.Editor editor = getPrefs(contextRef.get()).edit();
        editor.putString("nv_anal_id", null);
        editor.apply();
    }

    /**
     * Copies nv_install_source into nv_source and deletes the original key; if nothing was saved,
     * no write happens. startPushServices calls clearSource before this.
     */
    private void moveInstallSource() {
        SharedPreferences.Editor editor = getPrefs(contextRef.get()).edit();
        String source = getPrefs(contextRef.get()).getString("nv_install_source", null);
        if (source != null) {
            editor.putString("nv_source", source);
            editor.remove("nv_install_source");
            editor.apply();
        }
    }

    private void clearSource() {
        PrefsStore prefsMgr = new PrefsStore(contextRef.get());
        prefsMgr.put("nv_source", null);
    }

    private void registerSenderId() {
        Logger.log(Logger.LogLevel.INFO, "NV-API-Core", "GetSenderID NV", 1);
        new FcmTokenRegistrar(contextRef.get()).registerToken(false);
    }

    private void fetchAdvertisingId() {
        Logger.log(Logger.LogLevel.INFO, "NV-API-Core", "InGaid!!!!!!", 1);
        new AdvertisingIdFetcher(contextRef.get(), getPrefs(contextRef.get())).fetchAdvertisingId();
    }

    private void startUpdateService() {
        contextRef.get().startService(new Intent(contextRef.get(), CheckUpdateService.class));
    }

    /**
     * Every direct SharedPreferences access in this class goes through this private NotifyVisitors
     * file.
     */
    private SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("NotifyVisitors", Context.MODE_PRIVATE);
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Setting FirstCall to true makes the next startPushServices run its full setup again,
     * provided PrefsStore writes the same preferences file.
     */
    @Override
    void initialize() {
        try {
            PrefsStore prefs = new PrefsStore(contextRef.get());
            prefs.put("FirstCall", true);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-API-Core", "Error1 = " + e, 0);
        }
    }

    @Override
    void startPushServices() {
        SdkVersionInfo.logVersion();
        // This runs even when FirstCall is false, unlike everything inside the try block's
        // first-call branch.
        resetEventPreferences();

        try {
            SharedPreferences prefs = getPrefs(contextRef.get());
            // Defaults to true, so a missing flag counts as a first call.
            boolean firstCall = prefs.getBoolean("FirstCall", true);
            Logger.log(Logger.LogLevel.INFO, "NV-API-Core", "First Call NV " + firstCall, 1);

            if (firstCall) {
                ManifestConfig manifestConfig = new ManifestConfig(contextRef.get());
                brandId = manifestConfig.getBid();
                brandIdEncoded = manifestConfig.getBidExtra();
                // Tests the FLAG_DEBUGGABLE bit of the app's flags; a non-zero result means a
                // debuggable build and selects "debug" mode, otherwise "live".
                boolean isDebuggable = (0 != (contextRef.get().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

                SharedPreferences.Editor editor = getPrefs(contextRef.get()).edit();
                // FirstCall is written false with the apply below, before the later steps run, so
                // an exception after that point still stops the setup from repeating until
                // initialize resets the flag.
                editor.putBoolean("FirstCall", false);
                editor.putBoolean("ClickIdCheck", false);

                if (isDebuggable) {
                    editor.putString("mode", "debug");
                    Logger.log(Logger.LogLevel.INFO, "NV-API-Core", "Mode--> NV debug", 0);

                } else {
                    editor.putString("mode", "live");
                    Logger.log(Logger.LogLevel.INFO, "NV-API-Core", "Mode--> NV live", 1);
                }

                editor.apply();
                CampaignSessionManager cookieManager = new CampaignSessionManager(contextRef.get());
                cookieManager.expireStaleCookies();
                resetNotificationLists();
                clearAnalId();
                clearSource();
                resetBadgeCount();
                Logger.log(Logger.LogLevel.INFO, "NV-API-Core", "NV Brand ID = " + brandId, 1);

                // The cleanup above always runs, but the lists, arrays, stored ids and network
                // work need both a non-zero bid and a non-empty encoded bid.
                if (brandId != 0 && !TextUtils.isEmpty(brandIdEncoded)) {
                    notificationViews = new ArrayList<>();
                    bannerArray = new JSONArray();
                    surveyArray = new JSONArray();

                    SharedPreferences.Editor settings = prefs.edit();
                    settings.putInt("bid", brandId);
                    settings.putString("bid_e", brandIdEncoded);
                    settings.apply();

                    notificationsList = new ArrayList<>();
                    new PushNotificationLoader(contextRef.get()).loadNotifications(notificationsList);

                    // Counts launches through first calls: a stored value of 3 becomes 4, and a
                    // missing value becomes 1.
                    int app_launches = prefs.getInt("app_launches", 0);
                    settings.putInt("app_launches", app_launches + 1);
                    settings.apply();

                    // The advertising id is fetched only when none is stored yet.
                    String nv_gaid = getPrefs(contextRef.get()).getString("G_A_ID", null);
                    if (nv_gaid == null) {
                        fetchAdvertisingId();
                    }

                    // A device id is generated and saved only when none exists; otherwise the
                    // stored one is just logged.
                    String nv_devID = getPrefs(contextRef.get()).getString("ANDROID_ID", null);
                    if (nv_devID == null) {
                        AppIdentity.saveDeviceId(contextRef.get());
                    } else {
                        Logger.log(Logger.LogLevel.INFO, "NV-API-Core", "DeviceID = " + nv_devID, 1);
                    }

                    // Order here: promote the install source, fetch the click id, start the update
                    // service, reset files and fetch settings, register the push token, then send
                    // the launch event.
                    moveInstallSource();
                    sendAppInfo();
                    startUpdateService();
                    initializeApi();
                    registerSenderId();

                    new AppLifecycleEvents(contextRef.get()).sendLaunchEvent();
                }
            }

        } catch (Exception e) {
            // Any failure above is logged as Error2; if it comes after the apply, FirstCall has
            // already been cleared.
            Logger.log(Logger.LogLevel.ERROR, "NV-API-Core", "Error2 = " + e, 0, new JSONObject());
        }
    }

    /**
     * Stores the callback in a static field for the updater to use, then recounts from
     * notificationsList, which is null unless startPushServices built it.
     */
    @SuppressLint("SimpleDateFormat")
    @Override
    public void getNotificationCount(NotificationCountInterface countInterface) {
        Logger.log(Logger.LogLevel.INFO, "NV-API-Core", "Fetch Unread Count for Push Notification.", 1);
        notificationCountCallback = countInterface;
        new PushCountUpdater(contextRef.get()).updateCount(notificationsList);
    }

    /**
     * Deletes the cached geofence and banner files before fetching settings. parseDeepLink also
     * calls this when a link carries UTM data.
     */
    public void initializeApi() {
        Logger.log(Logger.LogLevel.VERBOSE, "NV-API-Core", "InitializeAPI!!!!", 2);

        deleteGeofenceFile();
        deleteBannerFile();
        new SettingsFetcher(contextRef.get()).fetchSettings();
    }


    /**
     * Building a GeofenceRegistrar is the whole action and the object is not kept; nothing happens
     * without location permission.
     */
    @Override
    public void fetchGeofence() {
        Logger.log(Logger.LogLevel.VERBOSE, "NV-API-Core", "Fetching Geofence Data !!", 1);
        LocationTracker locationTracker = new LocationTracker(contextRef.get());

        if (locationTracker.hasLocationPermission()) {
            new GeofenceRegistrar(contextRef.get(), getPrefs(contextRef.get()));
        }
    }

    /**
     * The dismiss value travels to NotificationsListActivity as the "dismiss" extra.
     */
    @Override
    public void showNotifications(int dismiss) {
        Logger.log(Logger.LogLevel.INFO, "NV-API-Core","Preparing data for Notification Center, and dismiss = " + dismiss + ".", 1);
        Intent intent = new Intent(contextRef.get(), NotificationsListActivity.class);
        intent.putExtra("dismiss", dismiss);
        contextRef.get().startActivity(intent);
    }

    /**
     * The Intent only carries the dismiss value to the loader; the callback stored first is the
     * one dispatchNotificationData later calls.
     */
    @Override
    public void getNotificationDataListener(NotificationListDetailsCallback listDetailsCallback, int dismiss) {
        notificationListCallback = listDetailsCallback;
        Intent intent = new Intent();
        intent.putExtra("dismiss", dismiss);
        NotificationCenterLoader loader = new NotificationCenterLoader(contextRef.get(), intent);
        loader.start();
    }


    /**
     * A null uri is only logged. Otherwise, a link such as ?nv_anal_id=abc stores "abc" as
     * install_nv_anal_id, and the encoded query is parsed for UTM values; a non-empty result
     * re-runs initializeApi, and parse errors are logged as Error13.
     */
    @Override
    public void parseDeepLink(Uri uri) {
        Logger.log(Logger.LogLevel.INFO, "NV-API-Core", "Deep Link, values,\n URL = " + uri, 1);

        if (uri != null) {
            String referrer = uri.getQueryParameter("nv_anal_id");
            if (!TextUtils.isEmpty(referrer)) {
                PrefsStore sp = new PrefsStore(contextRef.get());
                sp.put("install_nv_anal_id", referrer);
            }

            try {
                UtmParser utmParser = UtmParser.newInstance();
                JSONObject utmJson = utmParser.buildUtmJson(utmParser.parseReferrer(uri.getEncodedQuery()));

                if (utmJson != null && utmJson.length() > 0) {
                    initializeApi();
                }
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, "NV-API-Core", "Error13 = " + e, 0);
            }
        }


    }

    /**
     * ScheduledPushSender takes its arguments in a different order from this method (title,
     * message, tag, url, time, icon, nid), so keep them aligned when editing.
     */
    @Override
    public void scheduleNotification(String nid, String tag, String time, String title, String message, String url, String icon) {
        Logger.log(Logger.LogLevel.INFO, "NV-API-Core", "Schedule Notification with Values,\n Nid = " + nid + "\nTag = " + tag + "\nTime = " + time + "\nTitle = " + title + "\nMessage = " + message +
                "\nUrl = " + url + "\nIcon = " + icon, 2);
        new ScheduledPushSender(contextRef.get(), getPrefs(contextRef.get()), title, message, tag, url, time, icon, nid).send();
    }


    /**
     * Routes each event one of three ways: a missing name fails at once, active analytics sends it
     * now, and inactive analytics queues it and still reports a failure to the response listener.
     */
    @SuppressLint("SimpleDateFormat")
    @Override
    public void event(String eventName, JSONObject attributes, String ltv, String scope) {
        Logger.log(Logger.LogLevel.INFO, "NV-API-Core", "Event Configured:\nEventName = " + eventName + "\nAttributes =  " + attributes + "\nLTV = " + ltv +
                "\nScope = " + scope, 1);
        ResponseDispatcher eventHandler = new ResponseDispatcher();

        if (eventName != null && !eventName.isEmpty()) {
            EventTracker tracking = new EventTracker(contextRef.get());

            if (analyticsEnabled) {
                // install and update events go through trackEvent, which takes no ltv; every other
                // name goes through trackEventWithLtv.
                if (eventName.equals("install") || eventName.equals("update")) {
                    tracking.trackEvent(eventName, attributes, scope);

                } else {
                    tracking.trackEventWithLtv(eventName, attributes, ltv, scope);
                }
            } else {
                // Analytics inactive: keep the event for a later hit
                try {
                    JSONObject object = new JSONObject();
                    object.put("eventName", eventName);
                    object.put("apiType", "nv_event");
                    object.put("scope", scope);

                    // Queued install and update entries leave out attributes and ltv, matching the
                    // trackEvent call used for them when analytics is on.
                    if (!eventName.equals("install") && !eventName.equals("update")) {
                        object.put("attributes", attributes);
                        object.put("ltv", ltv);
                    }

                    tracking.addPendingEvent(object);
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-API-Core", "Failed to record events, for future hit.", 0);
                }

                // A fail response is posted even after the event was queued; the message and code
                // (16.1 or 6.2) depend only on whether a network is available.
                if (!NetworkUtils.isNetworkAvailable(contextRef.get())) {
                    eventHandler.postResponseWithJson(eventName, "fail", "No internet found.", 16.1, attributes);
                } else {
                    eventHandler.postResponseWithJson(eventName, "fail", "Analytics/Events Status is InActive from NV-Panel.", 6.2, attributes);
                }
            }
        } else {
            Logger.log(Logger.LogLevel.ERROR, "NV-API-Core", "Please check for EventName, it shouldn't be NULL/Empty.", 1);
            // A null or empty event name is neither sent nor queued, and gets code 1.0.
            eventHandler.postResponseWithJson(eventName, "fail", "Please check for EventName, it shouldn't be NULL or Empty.", 1.0, attributes);
        }
    }

    @Override
    public void getEventResponse(OnEventTrackListener listener) {
        eventTrackListener = listener;
    }

    /**
     * The in-app fetch starts only while a network is available; offline calls are logged and not
     * retried.
     */
    @Override
    public void show(JSONObject tokens, JSONObject customObjects, String fragmentName) {
        Logger.log(Logger.LogLevel.INFO, "NV-API-Core", "InApp Banner/Survey Called:\nTokens = " + tokens + "\nCustomValue = " + customObjects + "\nFragmentName = " + fragmentName, 1);

        if (NetworkUtils.isNetworkAvailable(contextRef.get())) {
            new InAppManager(contextRef.get(), getPrefs(contextRef.get()), tokens, customObjects, fragmentName).startFetchTask();

        } else {
            Logger.log(Logger.LogLevel.INFO, "NV-API-Core", "*****DEVICE IS OFFLINE*****", 0);
        }
    }

    @Override
    public void stopNotification() {
        // A null token removes every pending callback and message on the handler, then each
        // tracked view is hidden; a null or empty list hides nothing.
        handler.removeCallbacksAndMessages(null);
        if (notificationViews != null && notificationViews.size() > 0) {
            for (int i = 0; i < notificationViews.size(); i++) {
                notificationViews.get(i).setVisibility(View.GONE);
            }
        }
    }

    /**
     * FirstCall controls setup, but isFirstLaunch is a separate flag: it is set false before the
     * install event is sent, so that event goes out at most once per stored flag.
     */
    void handleFirstLaunch() {
        PrefsStore prefs = new PrefsStore(contextRef.get());
        boolean isFirstLaunch = prefs.getPrefs().getBoolean("isFirstLaunch", true);

        if (isFirstLaunch) {
            prefs.put("isFirstLaunch", false);
            new AppLifecycleEvents(contextRef.get()).sendInstallEvent();
        }
    }

    /**
     * A null or empty userID is only logged. With analytics on, the attributes are passed as a
     * string, so a null object becomes "null". Otherwise the id and attributes are queued as an
     * nv_user entry.
     */
    @Override
    public void userIdentifier(String userID, JSONObject attributes) {
        Logger.log(Logger.LogLevel.INFO, "NV-API-Core", "Set UserID, values:\nID = " + userID + "\nAttributes = " + attributes, 1);

        if (userID != null && !userID.isEmpty()) {
            if (analyticsEnabled) {
                new UserRegistrar(userID, String.valueOf(attributes)).initialize();
            }
            else {
                Logger.log(Logger.LogLevel.ERROR, "NV-API-Core", "Found Analytics/Events Status is InActive...", 1);
                EventTracker tracking = new EventTracker(contextRef.get());

                try {
                    JSONObject object = new JSONObject();
                    object.put("userID", userID);
                    object.put("params", attributes);
                    object.put("apiType", "nv_user");
                    tracking.addPendingEvent(object);

                } catch (JSONException e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-API-Core", "Error14 = " + e, 1);
                }
            }
        } else {
            Logger.log(Logger.LogLevel.ERROR, "NV-API-Core", "Please check, UserID shouldn't be NULL/Empty.", 1);
        }
    }

    /**
     * The Boolean is unboxed, so it must not be null; true sends status 1 and false sends 0, and
     * only when both brand ids are set on this instance.
     */
    @Override
    public void stopPushNotification(Boolean stopReceivingNotification) {
        Logger.log(Logger.LogLevel.INFO, "NV-API-Core", "Stop receiving Push Notification, set to " + stopReceivingNotification, 0);
        int nv_stopNotif_status = stopReceivingNotification ? 1 : 0;

        if (brandId != 0 && !TextUtils.isEmpty(brandIdEncoded)) {
            Logger.log(Logger.LogLevel.INFO, "NV-API-Core", "SPN Api activated.", 0);

            new StopPushRequest(contextRef.get(), nv_stopNotif_status).send();
        }
    }

    /**
     * Null or empty dateTime is ignored; otherwise GeofencePushBlocker gets the date and the extra
     * hours.
     */
    @SuppressLint("SimpleDateFormat")
    @Override
    public void stopGeofencePushforDateTime(String dateTime, int additionalHours) {
        Logger.log(Logger.LogLevel.INFO, "NV-API-Core", "StopGeoPush, Values: Date = " + dateTime + "\nHours = " + additionalHours, 0);

        if (dateTime != null && !dateTime.isEmpty()) {
            new GeofencePushBlocker(contextRef.get()).blockPushUntil(dateTime, additionalHours);
        }
    }

    /**
     * Hands the push intent to PushIntentService through JobIntentService; every enqueue for one
     * service class must use the same job id, so keep the constant unchanged. Throwable is caught,
     * so even errors are only logged as Error7.
     */
    @Override
    public void getNV_FCMPayload(Intent intent) {
        try {
            JobIntentService.enqueueWork(contextRef.get(), PushIntentService.class, 557890, intent);
        } catch (Throwable e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-API-Core", "Error7 = " + e, 1, new JSONObject());
        }
    }

    /**
     * Returns true only when the nv_source extra is exactly "1": "1" gives true, while "0", a
     * missing extra or a null intent (its exception is caught) give false.
     */
    @Override
    public Boolean isPayloadFromNvPlatform(Intent intent) {
        Logger.log(Logger.LogLevel.INFO, "NV-API-Core", "Checking for Payload...", 2);
        boolean nv_checkIsNVPayload = false;

        try {
            if (intent.getExtras() != null && intent.hasExtra("nv_source")) {
                String value = intent.getExtras().getString("nv_source");

                if (value != null) {
                    nv_checkIsNVPayload = value.equals("1");
                }
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-API-Core", "Error8 = " + e, 1, new JSONObject());
        }

        return nv_checkIsNVPayload;
    }

    /**
     * Uses the static appContext rather than contextRef; failures are logged as Error9.
     */
    @Override
    public void setAutoStartPermission() {
        Logger.log(Logger.LogLevel.INFO, "NV-API-Core", "Checking for AutoStart Permission...", 0);

        try {
            AutoStartHelper.getInstance(appContext).startAutoStartCheck();

        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-API-Core", "Error9 = " + e, 0);
        }
    }

    /**
     * Works once per click: when click_Signal is set, click_Data is parsed and the signal cleared,
     * so a second call returns null. If parsing throws, for example on an empty string, null is
     * returned and the signal stays set.
     */
    @Override
    public JSONObject getClickInfoCP() {
        JSONObject clickInfo = null;

        try {
            PrefsStore prefs = new PrefsStore(appContext);
            boolean pushSignal = prefs.getPrefs().getBoolean("click_Signal", false);

            if (pushSignal) {
                String data = prefs.getPrefs().getString("click_Data", "");
                clickInfo = new JSONObject(data);
                prefs.put("click_Signal", false);
            }
        } catch (Exception ignored) {}

        return clickInfo;
    }

    @Override
    public void startChatBot(String screenName, OnNotifyBotClickListener listener) {
        // The listener is stored before the checks below, so it stays registered even when the bot
        // is not opened.
        chatBotClickListener = listener;
        Logger.log(Logger.LogLevel.INFO, "NV-API-Core", "Checking ChatBot with ScreenName = " + screenName + ".", 1);

        // The activity opens only when a network is available and screenName is non-empty; start
        // failures are logged, not rethrown.
        if (NetworkUtils.isNetworkAvailable(contextRef.get())) {
            try {
                if (screenName != null && !screenName.isEmpty()) {
                    Intent i = new Intent(contextRef.get(), NotifyChatBotActivity.class);
                    i.putExtra("chat_screen_name", screenName);
                    contextRef.get().startActivity(i);
                }
                else {
                    Logger.log(Logger.LogLevel.INFO, "NV-API-Core", "ChatBot: Screen-Name cannot be NULL/EMPTY..", 0);
                }

            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, "NV-API-Core", "ChatBot UI is currently unavailable!!", 0);
            }
        }
        else {
            Logger.log(Logger.LogLevel.INFO, "NV-API-Core", "ChatBot: You are OFFLINE!!", 0);
        }
    }

    /**
     * Each channel method below makes a new NVNotificationChannels from the current context and
     * delegates a single call to it.
     */
    @Override
    public void createNotificationChannel(Set<NVNotificationChannels.Builder> builderSet) {
        new NVNotificationChannels(contextRef.get()).checkForValuesSetByUserForChannels(builderSet);
    }

    @Override
    public void createNotificationChannelGroup(String groupId, CharSequence groupName) {
        new NVNotificationChannels(contextRef.get()).createChannelGroup(groupId, groupName);
    }

    @Override
    public void deleteNotificationChannel(String channelID) {
        new NVNotificationChannels(contextRef.get()).deleteChannel(channelID);
    }

    @Override
    public void deleteNotificationChannelGroup(String groupID) {
        new NVNotificationChannels(contextRef.get()).deleteChannelGroup(groupID);
    }

    /**
     * Returns the static nvUid, which stays null unless code outside this class sets it.
     */
    @Override
    public String getNvUid() {
        return nvUid;
    }
}
