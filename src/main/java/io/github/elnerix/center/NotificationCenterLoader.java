/*
 * Turns the notification list held in NotifyVisitorsImpl.notificationsList into a JSON array for
 * NotifyVisitorsImpl.dispatchNotificationData, or dispatches a one-element array holding "No
 * Notification" when there is nothing to show. start() drives the flow. loadPreferences reads
 * stored identifiers and a one-shot flag from the "NotifyVisitors" preferences, starts a server
 * request the first time, and otherwise builds from the list already in memory. Afterwards
 * saveReadPushList stores an empty read-push list and a reset timestamp. The static listener is
 * shared by all instances, and each request overwrites it.
 */
package io.github.elnerix.center;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import io.github.elnerix.NotifyVisitorsImpl;
import io.github.elnerix.inapp.PopupInfo;
import io.github.elnerix.interfaces.NotificationCenterInterface;
import io.github.elnerix.internal.Logger;
import io.github.elnerix.internal.ObjectSerializer;
import io.github.elnerix.push2.NotificationApi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the notification center payload and hands it to
 * NotifyVisitorsImpl.dispatchNotificationData. Use the two-argument constructor: with the
 * no-argument one, context and intent stay null and start() only logs the failure.
 */
public class NotificationCenterLoader {

    private Context context;

    /**
     * Static, so each requestCenterData call, from any instance, replaces the callback stored by
     * the call before it.
     */
    public static NotificationCenterInterface listener;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Read from preferences by loadPreferences and passed unchanged to NotificationApi; a missing
     * key gives 0 for bid, null for bidEncrypted and an empty string for the other three.
     */
    private int bid;
    private String bidEncrypted, gcmRegistrationId, androidId, userId;
    private NotifyVisitorsImpl sdkInstance;
    private ArrayList<PopupInfo> detailsList = new ArrayList<>();
    private JSONArray notificationsJson = new JSONArray();
    private Intent intent;

    public NotificationCenterLoader(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    public NotificationCenterLoader() {

    }

    /**
     * The incoming list is replaced by a new empty one, so PushNotificationLists always receives a
     * serialized empty list; nv_ReadPushResetTime gets the current time in the default zone,
     * formatted on a 24-hour clock down to seconds.
     */
    @SuppressLint("SimpleDateFormat")
    private void saveReadPushList(ArrayList<PopupInfo> detailsArrayList) {
        detailsArrayList = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentDate = df.format(calendar.getTime());
        SharedPreferences prefs = context.getSharedPreferences("NotifyVisitors", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // If serialize throws, neither key is put and the apply below commits an empty edit.
        try {
            prefsEditor.putString("PushNotificationLists", ObjectSerializer.serialize(detailsArrayList));
            prefsEditor.putString("nv_ReadPushResetTime", currentDate);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-NLC", "Error2 = " + e, 0);
        }
        prefsEditor.apply();
    }

    /**
     * Needs context to be set. Takes one of three paths: a server request while
     * hitNotificationsApi is true, which is also its value when unset; a build from the in-memory
     * list when that list is non-empty; otherwise the "No Notification" marker.
     */
    private void loadPreferences() {
        prefs = context.getSharedPreferences("NotifyVisitors", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        bid = prefs.getInt("bid", 0);
        bidEncrypted = prefs.getString("bid_e", null);

        gcmRegistrationId = prefs.getString("GCM_Registration_ID", "");
        androidId = prefs.getString("ANDROID_ID", "");
        userId = prefs.getString("userID", "");
        boolean hitNotificationsApi = prefs.getBoolean("hitNotificationsApi", true);
        if (hitNotificationsApi) {
            fetchFromServer();
            // Cleared right after the request is started, whatever it yields, so later loads use
            // the in-memory list instead of requesting again.
            prefsEditor.putBoolean("hitNotificationsApi", false);
            prefsEditor.apply();
        } else if (NotifyVisitorsImpl.notificationsList != null && !NotifyVisitorsImpl.notificationsList.isEmpty()) {
            buildNotificationPayload();
        } else {
            notificationsJson.put("No Notification");
            NotifyVisitorsImpl.dispatchNotificationData(notificationsJson);
        }
    }

    /**
     * The callback's list argument only picks the branch; the payload is built from the static
     * NotifyVisitorsImpl.notificationsList, not from that argument.
     */
    private void fetchFromServer() {
        requestCenterData(new NotificationCenterInterface() {
            @Override
            public void showNotifications(ArrayList<NotificationsListDetails> notificationsList) {
                if (notificationsList == null || notificationsList.isEmpty()) {
                    notificationsJson.put("No Notification");
                    NotifyVisitorsImpl.dispatchNotificationData(notificationsJson);
                } else {
                    buildNotificationPayload();
                }
            }
        });
    }

    /**
     * Uses the identifiers read by loadPreferences, so it must run after them; the callback is
     * stored in the static listener before the request is activated.
     */
    private void requestCenterData(NotificationCenterInterface callback) {
        listener = callback;
        NotificationApi notificationApi = new NotificationApi(
                NotifyVisitorsImpl.getAppContext(),
                bid,
                bidEncrypted,
                gcmRegistrationId,
                androidId,
                userId
        );
        notificationApi.activate();
    }

    /**
     * Builds one JSON object per entry and skips type "11". A failure inside an entry is logged
     * and the partly filled object is still added. The array is dispatched even when an exception
     * ends the loop early.
     */
    private void buildNotificationPayload() {
        JSONArray array = new JSONArray();
        JSONObject parameterObject = null;
        try {
            // A null list, or an entry whose type is null at the equals below, throws to the outer
            // catch, which ends the loop; the entries built so far are still dispatched.
            for (int x = 0; x < NotifyVisitorsImpl.notificationsList.size(); x++) {
                String nv_notif_type = NotifyVisitorsImpl.notificationsList.get(x).type;
                if (nv_notif_type.equals("11")) {
                    continue;
                }
                try {
                    // Group the action parameters by their "ap" name into key/value objects
                    parameterObject = new JSONObject();
                    // parameterObject was just reset, so if actionParams is null the loop throws
                    // and this entry carries an empty parameters object, never the previous
                    // entry's.
                    JSONArray actionParamsArray = NotifyVisitorsImpl.notificationsList.get(x).actionParams;
                    // Example: {ap:"a",k:"x",v:"1"}, {ap:"a",k:"y",v:"2"} and {k:"z",v:"3"} give
                    // {"a":{"x":"1","y":"2"},"default":{"z":"3"}}. The first entry met for a name
                    // collects its whole group with the inner scan, and later entries with that
                    // name are skipped at the has check.
                    for (int y = 0; y < actionParamsArray.length(); y++) {
                        JSONObject updateObject = new JSONObject();
                        JSONObject tempObject = actionParamsArray.getJSONObject(y);
                        String updateName = tempObject.has("ap") ? tempObject.getString("ap") : "default";
                        if (parameterObject.has(updateName)) {
                            continue;
                        }
                        for (int yx = 0; yx < actionParamsArray.length(); yx++) {
                            JSONObject tempObjectParams = actionParamsArray.getJSONObject(yx);
                            String tempObjectName = tempObjectParams.has("ap") ? tempObjectParams.getString("ap") : "default";
                            if (updateName.equals(tempObjectName)) {
                                String tempKey = tempObjectParams.has("k") ? tempObjectParams.getString("k") : "";
                                String tempValue = tempObjectParams.has("v") ? tempObjectParams.getString("v") : "";
                                // Pairs with an empty or missing key or value are dropped, a
                                // repeated key keeps its last value, and a group left with no
                                // pairs still appears as an empty object.
                                if (!tempKey.equals("") && !tempValue.equals(""))
                                    updateObject.put(tempKey, tempValue);
                            }
                        }
                        parameterObject.put(updateName, updateObject);
                    }
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-NLC", "Error3 = " + e, 0);
                }
                JSONObject data = new JSONObject();
                try {
                    // JSONObject.put with a null value stores no key, so fields the parser never
                    // set are absent from the object rather than null.
                    data.put("title", NotifyVisitorsImpl.notificationsList.get(x).title);
                    data.put("message", NotifyVisitorsImpl.notificationsList.get(x).message);
                    data.put("summary", NotifyVisitorsImpl.notificationsList.get(x).summary);
                    data.put("type", nv_notif_type);
                    data.put("icon", NotifyVisitorsImpl.notificationsList.get(x).icon);
                    data.put("target", NotifyVisitorsImpl.notificationsList.get(x).target);
                    data.put("url", NotifyVisitorsImpl.notificationsList.get(x).url);
                    data.put("btnTitleOne", NotifyVisitorsImpl.notificationsList.get(x).btnTitleOne);
                    data.put("btnUrlOne", NotifyVisitorsImpl.notificationsList.get(x).btnUrlOne);
                    data.put("btnTargetOne", NotifyVisitorsImpl.notificationsList.get(x).btnTargetOne);
                    data.put("btnResourceOne", NotifyVisitorsImpl.notificationsList.get(x).btnResourceOne);
                    data.put("btnTitleTwo", NotifyVisitorsImpl.notificationsList.get(x).btnTitleTwo);
                    data.put("btnUrlTwo", NotifyVisitorsImpl.notificationsList.get(x).btnUrlTwo);
                    data.put("btnTargetTwo", NotifyVisitorsImpl.notificationsList.get(x).btnTargetTwo);
                    data.put("btnResourceTwo", NotifyVisitorsImpl.notificationsList.get(x).btnResourceTwo);
                    data.put("time", NotifyVisitorsImpl.notificationsList.get(x).time);
                    data.put("send_time", NotifyVisitorsImpl.notificationsList.get(x).sendTime);
                    data.put("notificationID", NotifyVisitorsImpl.notificationsList.get(x).notificationId);
                    data.put("richImageUrl", NotifyVisitorsImpl.notificationsList.get(x).richImageUrl);
                    if (parameterObject != null)
                        data.put("parameters", parameterObject);
                    data.put("tag", NotifyVisitorsImpl.notificationsList.get(x).tag);
                    ArrayList<String> nv_crouselImgList = null;
                    ArrayList<String> nv_crouselTarget = null;
                    ArrayList<String> nv_crouselTargetVal = null;
                    try {
                        // Type "6" uses the carousel lists, "5" only the gif image list and "3"
                        // the slider lists; any other type gets no "crousel" key.
                        if (nv_notif_type.equals("6")) {
                            nv_crouselImgList = NotifyVisitorsImpl.notificationsList.get(x).carouselImageUrls;
                            nv_crouselTarget = NotifyVisitorsImpl.notificationsList.get(x).carouselTargets;
                            nv_crouselTargetVal = NotifyVisitorsImpl.notificationsList.get(x).carouselTargetValues;
                        } else if (nv_notif_type.equals("5")) {
                            nv_crouselImgList = NotifyVisitorsImpl.notificationsList.get(x).gifImageUrls;
                        } else if (nv_notif_type.equals("3")) {
                            nv_crouselImgList = NotifyVisitorsImpl.notificationsList.get(x).sliderImageUrls;
                            nv_crouselTarget = NotifyVisitorsImpl.notificationsList.get(x).sliderTargets;
                            nv_crouselTargetVal = NotifyVisitorsImpl.notificationsList.get(x).sliderTargetValues;
                        }
                        if (nv_crouselImgList != null) {
                            JSONArray nv_finalCrouselArray = new JSONArray();
                            for (int y = 0; y < nv_crouselImgList.size(); y++) {
                                JSONObject nv_crousalJsonObj = new JSONObject();
                                String crouselImgUrl = nv_crouselImgList.get(y).toString();
                                nv_crousalJsonObj.put("image_url", crouselImgUrl);
                                // Targets and values are read at the image's index, so a list
                                // shorter than the image list throws. The catch below logs it, and
                                // the entry keeps its other fields but gets no "crousel" key,
                                // which is only put after the loop.
                                if (nv_crouselTarget != null) {
                                    String crouselTarget = nv_crouselTarget.get(y).toString();
                                    nv_crousalJsonObj.put("image_target", crouselTarget);
                                }
                                if (nv_crouselTargetVal != null) {
                                    String crouselTargetVal = nv_crouselTargetVal.get(y).toString();
                                    nv_crousalJsonObj.put("image_target_val", crouselTargetVal);
                                }
                                nv_finalCrouselArray.put(nv_crousalJsonObj);
                            }
                            data.put("crousel", nv_finalCrouselArray);
                        }
                    } catch (Exception e) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-NLC", "Error4 = " + e, 0);
                    }
                } catch (JSONException e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-NLC", "Error5 = " + e, 0);
                }
                array.put(data);
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-NLC", "Error6 = " + e, 1);
        }
        // Sits outside every try, so each call ends in a dispatch, with an empty array if the loop
        // failed at its first entry.
        NotifyVisitorsImpl.dispatchNotificationData(array);
    }

    /**
     * Both steps share one try: a null intent throws at the getIntExtra call, so neither the load
     * nor the reset runs and only the error is logged. The instance lookup sits before the try, so
     * an exception there reaches the caller.
     */
    public void start() {
        sdkInstance = NotifyVisitorsImpl.getInstance(context);
        try {
            intent.getIntExtra("dismiss", 0);
            loadPreferences();
            saveReadPushList(detailsList);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-NLC", "Error1 = " + e, 0);
        }
    }
}
