/*
 * Posts a stored push notification when the device enters or leaves a geofence. onHandleIntent
 * runs on the service's worker thread: it checks the global block window in isPushAllowed, waits
 * for the brand's geofence data file, turns each triggering geofence's request id into a nid,
 * skips nids shown within the last two hours through checkNidRestricted, and hands the matching
 * stored push to handlePush. handlePush chooses a standard, big picture or carousel notification
 * by the push type, records when the nid was shown in shared preferences and sends view stats.
 * Picture and large icon downloads run in AsyncTasks, whose onPostExecute finishes building and
 * posting the notification.
 */
package io.github.elnerix.geofence;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import io.github.elnerix.R;
import io.github.elnerix.internal.ImageUtils;
import io.github.elnerix.internal.Logger;
import io.github.elnerix.internal.OpenUrlService;
import io.github.elnerix.push.PushNotificationHelper;
import io.github.elnerix.push2.PushStats;
import io.github.elnerix.util.AppHelper;
import io.github.elnerix.util.DateUtils;
import io.github.elnerix.util.IconLoader;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles geofence enter and exit events. It finds the stored push for each triggering geofence,
 * applies the per-nid 2-hour window and the global block window, and posts the notification.
 * Fields carry state between handlePush and the methods it calls within one event;
 * buildAndShowNotification, which a download task may call later, reads the push's own type, tag
 * and carousel from its payload.
 */
public class GeofenceTransitionsIntentService extends IntentService {
    /**
     * Re-read from getPrefs in checkNidRestricted and handlePush before use, so it holds whatever
     * those calls last loaded.
     */
    SharedPreferences prefs;
    /**
     * Editor for the last nid-time write; each write calls apply() right after putString.
     */
    SharedPreferences.Editor prefsEditor;
    /**
     * Extra JSON attached to some log calls. onHandleIntent resets it for each intent and fills in
     * "Geo-PUSH-NID" and "Geo-Payload" as each geofence is handled.
     */
    JSONObject logExtras;
    /**
     * Read from the "bid" preference and defaulting to 0; it only goes into the data file name.
     */
    int businessId;
    Context appContext;
    ArrayList<String> requestIds;
    /**
     * Name of the geofence data file, for example "nv_geofence_7.txt" for bid 7; showCarouselPush
     * derives the carousel file name from it.
     */
    String fileName;
    /**
     * Array of stored push payloads parsed from the data file; stays null until a read succeeds.
     */
    JSONArray storedItems = null;
    /**
     * Set by handlePush from the payload's "type" and used to choose the notification style.
     * buildAndShowNotification shadows it with a local copy.
     */
    String notificationType = null;
    /**
     * Payload "tag" of the push handlePush last read; buildAndShowNotification reads its own local
     * copy from the payload instead.
     */
    String pushTag;
    /**
     * Replaced by showCarouselPush with the rewritten items of the current carousel push.
     */
    JSONArray carouselItems = new JSONArray();
    /**
     * Preference key for the JSON array of {"nv_nid", "nv_time"} records that checkNidRestricted
     * and handlePush read and write.
     */
    String nidTimeKey = "nv_GeofenceNidAndTime";
    /**
     * Array that handlePush last wrote back under nidTimeKey.
     */
    JSONArray nidTimeRecords;
    /**
     * Result of isPushAllowed for the current intent.
     */
    Boolean pushAllowed;

    /**
     * IntentService uses this name for its worker thread.
     */
    public GeofenceTransitionsIntentService() {
        super("GeofenceTransitionsIntentService");
    }

    /**
     * The shared preferences file that holds bid, the nid-time records and the block-window
     * settings.
     */
    private SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("NotifyVisitors", Context.MODE_PRIVATE);
    }

    /**
     * Handles one geofencing broadcast. Only enter and exit transitions are handled, and only when
     * isPushAllowed passes. Because this runs on the IntentService worker thread, it can block
     * while it polls for the data file.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Stored so that checkNidRestricted can pass it to its log calls.
        appContext = this;

        Logger.log(this, Logger.LogLevel.INFO, "NV-GTIS", "InGeoService!!!!!", 0);

        businessId = getPrefs(this).getInt("bid", 0);

        fileName = "nv_geofence_" + businessId + ".txt";

        // Fresh for each intent, so the nid and payload of an earlier event are not logged with
        // this one.
        logExtras = new JSONObject();

        // fromIntent can return null when the intent carries no geofencing data; such intents are
        // dropped.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent != null) {

            if (geofencingEvent.hasError()) {
                Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "////---------Geofence Error--------////", 1, logExtras);
                return;
            }

            int geofenceTransition = geofencingEvent.getGeofenceTransition();

            if ((geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) ||
                    (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT)) {

                // The global block window is checked once per intent, before any file read, so a
                // blocked period skips every triggering geofence.
                pushAllowed = isPushAllowed();
                if (pushAllowed) {

                    // Polls for the data file up to 20 times, sleeping one second after each miss,
                    // so it waits at most about 20 seconds. A missing file or unparseable content
                    // makes readDataFile return null, which counts as a miss.
                    for (int i = 0; i < 20; i++) {
                        storedItems = readDataFile(fileName);
                        if (storedItems != null) {
                            Logger.log(this, Logger.LogLevel.VERBOSE, "NV-GTIS", "Data fetched from file.", 0);
                            break;
                        }

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error1 = " + e, 0);
                        }
                    }

                    // If the file never became readable, the event ends here and no notification
                    // is posted.
                    if (storedItems != null) {
                        List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
                        requestIds = new ArrayList<>();
                        for (Geofence geofence : triggeringGeofences) {
                            requestIds.add(geofence.getRequestId());
                        }

                        for (int index = 0; index < requestIds.size(); index++) {
                            String requestId = requestIds.get(index);
                            // The nid is the part of the request id before the first hyphen, so
                            // "42-store" gives "42". The request id must contain a hyphen for this
                            // substring call to succeed.
                            String nidFromIntent = requestId.substring(0, requestId.indexOf("-"));

                            try {
                                logExtras.put("Geo-PUSH-NID", nidFromIntent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Also prunes expired nid-time records from preferences, so it must
                            // run before handlePush adds the record for this nid.
                            Boolean isNidRestricted = checkNidRestricted(nidFromIntent);
                            Logger.log(this, Logger.LogLevel.INFO, "NV-GTIS", "NidRestricted = " + isNidRestricted, 0);

                            if (!isNidRestricted) {
                                // Linear scan of the stored payloads. The break below stops at the
                                // first payload whose "nid" matches, so duplicates later in the
                                // file are not shown.
                                for (int i = 0; i < storedItems.length(); i++) {

                                    JSONObject tempJsonObject = null;
                                    String nidFromFile = "";
                                    // Read from the payload but not used afterwards.
                                    int action = -1;

                                    try {
                                        tempJsonObject = storedItems.getJSONObject(i);
                                    } catch (JSONException e) {
                                        Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error2 = " + e, 0);
                                    }

                                    try {
                                        nidFromFile = tempJsonObject.getString("nid");
                                    } catch (JSONException e) {
                                        Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error3 = " + e, 0);
                                    }

                                    try {
                                        action = tempJsonObject.getInt("geo_action");
                                    } catch (JSONException e) {
                                        Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error4 = " + e, 0);
                                    }

                                    // Show the stored push whose nid matches the triggering geofence.
                                    try {
                                        if (nidFromFile.equals(nidFromIntent)) {

                                            handlePush(tempJsonObject);
                                            // Put after handlePush so that the payload is only
                                            // logged for a push that reached display.
                                            logExtras.put("Geo-Payload", tempJsonObject);
                                            break;

                                        }
                                    } catch (Exception e) {
                                        Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error5 = " + e, 0);
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Returns true when this nid has a record younger than two hours (7200000 ms). While scanning
     * it rebuilds the record list without this nid's expired record, keeping every other nid's
     * record. Example: shown at time T and triggered again at T+90 min gives restricted, with 30
     * minutes left; at T+2h or later the record is dropped and the nid may show again, after which
     * handlePush adds a fresh record.
     */
    private Boolean checkNidRestricted(String nidFromIntent) {
        Boolean nidRestricted = false;
        prefs = getPrefs(this);

        String oldData = prefs.getString(nidTimeKey, "");
        JSONArray keptRecords = new JSONArray();
        // With no stored records nothing is restricted and nothing is written back.
        if (!oldData.isEmpty() && !oldData.equals("")) {
            try {
                JSONArray storedRecords = new JSONArray(oldData);
                String strNid = "";
                for (int i = 0; i < storedRecords.length(); i++) {
                    JSONObject tmp = storedRecords.getJSONObject(i);
                    strNid = tmp.getString("nv_nid");
                    if (strNid.equals(nidFromIntent)) {
                        long storedTime = tmp.getLong("nv_time");
                        if (storedTime + 7200000L <= System.currentTimeMillis()) {
                            nidRestricted = false;
                        } else {
                            nidRestricted = true;
                            keptRecords.put(tmp);
                            try {
                                long diff = (storedTime + 7200000L) - System.currentTimeMillis();
                                // Milliseconds to whole minutes, truncated; 1,830,000 ms left logs
                                // 30.
                                diff = (diff / 1000) / 60;
                                Logger.log(appContext, Logger.LogLevel.INFO, "NV-GTIS", "Push will resume after " + diff + " minutes", 1);
                            } catch (Exception ex) {
                                Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error6 = " + ex, 0);
                            }
                            Logger.log(appContext, Logger.LogLevel.VERBOSE, "NV-GTIS", "Geofence ---> 2hr check activated.", 0);
                        }
                    } else {
                        // Records for other nids are carried over unchanged, whatever their age.
                        keptRecords.put(tmp);
                    }
                }

            } catch (JSONException e) {
                Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error7 = " + e, 0);
            }

            // Writes back the filtered list, which removes this nid's expired record from storage.
            prefsEditor = prefs.edit();
            prefsEditor.putString(nidTimeKey, keptRecords.toString());
            prefsEditor.apply();
        }
        return nidRestricted;
    }

    /**
     * Reads the push fields, posts the notification by type, records the show time for the nid,
     * then sends a "views" stat. Missing fields leave their variable null and are only logged.
     * notificationType and pushTag are written to the fields here.
     */
    private void handlePush(JSONObject jsonObject) {
        String nid = null, sid = null, bigURL = null, stats_url = null, actionParamsArray = null;
        try {
            actionParamsArray = jsonObject.getString("actionParams");
        } catch (Exception e) {
            Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error8 = " + e, 0);
        }

        try {
            notificationType = jsonObject.getString("type");
        } catch (JSONException e) {
            Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error9 = " + e, 0);
        }

        try {
            nid = jsonObject.getString("nid");
        } catch (JSONException e) {
            Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error10 = " + e, 0);
        }

        try {
            sid = jsonObject.getString("sid");
        } catch (JSONException e) {
            Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error11 = " + e, 0);
        }

        // The literal string "null" is treated like a missing stats_url, as is an empty value.
        try {
            stats_url = jsonObject.getString("stats_url");
            if (stats_url != null && !stats_url.isEmpty() && !stats_url.equals("null")) {
            } else {
                stats_url = null;
            }
        } catch (JSONException e) {
            Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error23 = " + e, 0);
        }

        try {
            bigURL = jsonObject.getString("bigUrl");
        } catch (JSONException e) {
            Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error12 = " + e, 0);
        }

        try {
            pushTag = jsonObject.getString("tag");
        } catch (Exception e) {
            Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error13 = " + e, 0);
        }

        // "1" is a standard push. "2" is a big picture push, which falls back to standard when
        // bigUrl is empty. "3" is a carousel push. A missing type falls back to standard. Any
        // other type posts nothing here, but the nid record and view stats below still run.
        if (notificationType != null) {
            switch (notificationType) {
                case "1":
                    buildAndShowNotification(this, jsonObject, null, nid, sid, actionParamsArray);
                    break;
                case "2":
                    if (bigURL != null && !bigURL.isEmpty()) {
                        showBigPicturePush(this, jsonObject, nid, sid, actionParamsArray);
                    } else {
                        Logger.log(Logger.LogLevel.INFO, "NV-GTIS", "\"bigurl\" is NULL/EMpty. So, push will be shown as Standard.", 2, logExtras);
                        buildAndShowNotification(this, jsonObject, null, nid, sid, actionParamsArray); // Standard notification
                    }
                    break;
                case "3":
                    showCarouselPush(this, jsonObject);
                    break;
                default:
                    break;
            }
        } else {
            Logger.log(Logger.LogLevel.INFO, "NV-GTIS", "\"type\" is NULL. So, push will be shown as Standard.", 2, logExtras);
            buildAndShowNotification(this, jsonObject, null, nid, sid, actionParamsArray); // Standard notification
        }

        // Adds a {"nv_nid", "nv_time"} record with the current time for this nid unless a record
        // for it is already present; an existing record keeps its older time. checkNidRestricted
        // later reads these records to enforce the two-hour window.
        try {
            prefs = getPrefs(this);
            String oldData;
            JSONObject tmp = new JSONObject();
            oldData = prefs.getString(nidTimeKey, "");
            // An empty string means no records are stored yet, so a one-element array is started.
            if (oldData.equals("") || oldData == null || oldData.isEmpty()) {
                nidTimeRecords = new JSONArray();
                tmp.put("nv_nid", nid);
                tmp.put("nv_time", System.currentTimeMillis());
                nidTimeRecords.put(tmp);
            } else {
                boolean isNewNid = true;
                nidTimeRecords = new JSONArray(oldData);
                String strNid = "";
                for (int i = 0; i < nidTimeRecords.length(); i++) {
                    JSONObject tmp2 = nidTimeRecords.getJSONObject(i);
                    strNid = tmp2.getString("nv_nid");
                    if (strNid.equals(nid)) {
                        isNewNid = false;
                        break;
                    }
                }
                if (isNewNid) {
                    tmp.put("nv_nid", nid);
                    tmp.put("nv_time", System.currentTimeMillis());
                    nidTimeRecords.put(tmp);
                }
            }

            prefsEditor = prefs.edit();
            prefsEditor.putString(nidTimeKey, nidTimeRecords.toString());
            prefsEditor.apply();
        } catch (Exception e) {
            Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error14 = " + e, 0);
        }

        // Runs after the notification code above returns, even when the image download is still
        // running in the background.
        sendViewStats(this, nid, sid, stats_url);
    }

    /**
     * Uses the PushStats constructor that takes a stats url only when one is present; otherwise
     * the six-argument form is used.
     */
    private void sendViewStats(Context context, String nid, String sid, String stats_url) {
        if (stats_url != null && !stats_url.isEmpty() && !stats_url.equals("null")) {
            new PushStats(context, nid, sid, "views", "", "", stats_url).send();
        } else {
            new PushStats(context, nid, sid, "views", "", "").send();
        }
    }

    /**
     * Builds the big picture style text and starts a BigPictureTask to download bigUrl. The
     * notification is posted later from the task's onPostExecute, not from this method.
     */
    private void showBigPicturePush(Context context, JSONObject jsonObject, String nid, String sid, String actionParamsArray) {
        String title = null;
        try {
            title = jsonObject.getString("title");
        } catch (JSONException e) {
            Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error25 = " + e, 0);
        }

        String url = null;
        try {
            url = jsonObject.getString("bigUrl");
        } catch (JSONException e) {
            Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error26 = " + e, 0);
        }

        String message = null;
        try {
            message = jsonObject.getString("message");
        } catch (JSONException e) {
            Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error27 = " + e, 0);
        }

        String summary = null;
        try {
            summary = jsonObject.getString("summary");
        } catch (JSONException e) {
            Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error28 = " + e, 0);
        }

        NotificationCompat.BigPictureStyle notiStyle = new NotificationCompat.BigPictureStyle();
        notiStyle.setBigContentTitle(title);

        // On API levels above M (24 and up) the summary line shows the message only. On older
        // levels "summary" is preferred and the message is the fallback.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            if (message != null && !message.isEmpty()) {
                notiStyle.setSummaryText("" + message);
            }
        } else if (summary != null && !summary.isEmpty()) {
            notiStyle.setSummaryText("" + summary);
        } else if (message != null && !message.isEmpty()) {
            notiStyle.setSummaryText("" + message);
        }
        // Passes the payload and ids so the task can call buildAndShowNotification once the bitmap
        // is ready.
        new BigPictureTask(notiStyle, context, jsonObject, nid, sid, actionParamsArray).execute(url);
    }


    /**
     * Builds and posts one notification from a push payload. notiStyle, when not null, replaces
     * the default big text style. It is called directly from handlePush and later from
     * BigPictureTask on the main thread. A push is posted only when title, message and target are
     * all non-empty; otherwise the service is stopped and nothing is shown.
     */
    private void buildAndShowNotification(Context context, JSONObject jsonObject, NotificationCompat.Style notiStyle, String nid, String sid, String actionParamsArray) {

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // This push's own type and tag: a download task calls this on the main thread, when the
        // fields may already hold a later push's.
        String notificationType = jsonObject.optString("type", null);
        String pushTag = jsonObject.optString("tag", null);

        String message = null;
        try {
            message = jsonObject.getString("message");
        } catch (Exception e) {
            Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error30 = " + e, 0);
        }

        String stats_url = null;
        try {
            stats_url = jsonObject.getString("stats_url");
            if (stats_url != null && !stats_url.isEmpty() && !stats_url.equals("null")) {
            } else {
                stats_url = null;
            }
        } catch (JSONException e) {
            Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error24 = " + e, 0);
        }

        String summary = null;
        try {
            summary = jsonObject.getString("summary");
        } catch (Exception e) {
            Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error31 = " + e, 0);
        }

        String btnTargetOne = null;
        try {
            btnTargetOne = jsonObject.getString("btnTargetOne");
        } catch (Exception e) {
            Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error32 = " + e, 0);
        }

        String btnTargetTwo = null;
        try {
            btnTargetTwo = jsonObject.getString("btnTargetTwo");
        } catch (Exception e) {
            Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error33 = " + e, 0);
        }

        String actionExtra = null;
        try {
            actionExtra = jsonObject.getString("actionExtra");
        } catch (Exception e) {
            Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error34 = " + e, 0);
        }

        // Missing strings become "" so the emptiness check below can compare them with equals
        // without a null check.
        if (message == null)
            message = "";

        String title = null;
        try {
            title = jsonObject.getString("title");
        } catch (Exception e) {
            Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error35 = " + e, 0);
        }
        if (title == null)
            title = "";

        String largeIconUrl = null;
        try {
            largeIconUrl = jsonObject.getString("icon");
        } catch (JSONException e) {
            Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error36 = " + e, 0);
        }

        String url = null;
        try {
            url = jsonObject.getString("url");
        } catch (JSONException e) {
            Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error37 = " + e, 0);
        }
        if (url == null)
            url = "";

        String target = null;
        try {
            target = jsonObject.getString("target");
        } catch (JSONException e) {
            Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error38 = " + e, 0);
        }
        if (target == null)
            target = "";

        // All three values are required; a payload without a target is not shown, even if it has a
        // title and message.
        if (!message.equals("") && !title.equals("") && !target.equals("")) {
            // Clock value cut down to an int. It is only passed to the carousel's next intent as
            // "notiID". The posted notification uses the parsed nid as its id.
            int notiID = (int) System.currentTimeMillis();

            String btnTitleOne = null, btnTitleTwo = null, btnUrlOne = null, btnUrlTwo = null;
            try {
                btnTitleOne = jsonObject.getString("btnTitleOne");
            } catch (JSONException e) {
                Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error39 = " + e, 0);
            }

            try {
                btnUrlOne = jsonObject.getString("btnUrlOne");
            } catch (JSONException e) {
                Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error40 = " + e, 0);
            }

            try {
                btnTitleTwo = jsonObject.getString("btnTitleTwo");
            } catch (JSONException e) {
                Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error41 = " + e, 0);
            }

            try {
                btnUrlTwo = jsonObject.getString("btnUrlTwo");
            } catch (JSONException e) {
                Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error42 = " + e, 0);
            }

            // Defaults to "0", so vibration stays off unless the payload has setVib "1".
            String nv_setVibration = "0";
            try {
                if (jsonObject.has("setVib")) {
                    nv_setVibration = jsonObject.getString("setVib");
                }
            } catch (Exception e) {
                Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error43 = " + e, 0);
            }

            String channelDataStr = "";

            try {
                channelDataStr = jsonObject.getString("channel");

            } catch (Exception e) {
                e.printStackTrace();
            }

            NotificationCompat.Builder mBuilder;

            // The helper creates the builder for the payload's "channel" value, which is "" when
            // the field is missing.
            mBuilder = PushNotificationHelper.getInstance().createBuilder(context, channelDataStr, "");
            mBuilder.setContentTitle(title)
                    .setContentText("" + message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setSmallIcon(R.drawable.sm_push_logo)
                    .setOnlyAlertOnce(true);

            if (summary != null && !summary.isEmpty()) {
                mBuilder.setSubText("" + summary);
            }

            // This second call overrides the icon set in the chain above: sm_push_logo from
            // Lollipop (API 21) on and sm_push before.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBuilder.setSmallIcon(R.drawable.sm_push_logo);
            } else {
                mBuilder.setSmallIcon(R.drawable.sm_push);
            }

            // setColor is applied only from API 20 on.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                mBuilder.setColor(getResources().getColor(R.color.push_small_icon_background));
            }

            //----vibration
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            //Get the current ringer mode.
            int ringer = audio.getRingerMode();
            // Custom vibration is considered only in vibrate ringer mode. Silent and normal modes
            // add no vibration here.
            switch (ringer) {
                case AudioManager.RINGER_MODE_SILENT:
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    // vibMode "p(100,200,300)" is parsed to the pattern {100, 200, 300}. On API
                    // levels above M it plays once, with -1 meaning no repeat, directly through
                    // Vibrator when the device has one. Older levels and any other vibMode value
                    // get the builder's fixed pattern of five 1000 ms steps.
                    if (nv_setVibration.equals("1")) {
                        String nv_vibrationMode = "default";
                        try {
                            if (jsonObject.has("vibMode")) {
                                nv_vibrationMode = jsonObject.getString("vibMode");
                                if (nv_vibrationMode != null && !nv_vibrationMode.equals("null") && !nv_vibrationMode.equals("") && !nv_vibrationMode.isEmpty()) {
                                    if (nv_vibrationMode.startsWith("p(")) {
                                        // Takes the text between the first "(" and the last ")";
                                        // each comma-separated part must parse as a long, or the
                                        // catch below skips vibration.
                                        String patternValue = nv_vibrationMode.substring(nv_vibrationMode.indexOf("(") + 1, nv_vibrationMode.lastIndexOf(")"));
                                        String[] patternValue_list = patternValue.split(",");
                                        long[] values = new long[patternValue_list.length];
                                        for (int i = 0; i < patternValue_list.length; i++) {
                                            values[i] = Long.parseLong(patternValue_list[i]);
                                        }
                                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                                            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                            if (vibrator.hasVibrator()) {
                                                vibrator.vibrate(values, -1);
                                            }
                                        } else {
                                            mBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
                                        }
                                    } else {
                                        mBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
                                    }
                                } else {
                                    mBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
                                }
                            } else {
                                mBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
                            }

                        } catch (Exception e) {
                            Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error44 = " + e, 0);
                        }
                    }
                    break;
            }

            // The default notification sound is set in every ringer mode.
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mBuilder.setSound(alarmSound);

            Intent resultIntent = null;
            Intent nextIntent = null;
            try {
                // Carousel pushes take target and url from the first item ("k" and "v") of their
                // own "crousel". These override the payload's own target and url.
                if ("3".equals(notificationType)) {
                    // The "next" action opens UpdateNotificationService with nextId 1, the notiID,
                    // the nid and the tag.
                    nextIntent = new Intent(context, Class.forName("io.github.elnerix.geofence.UpdateNotificationService"));
                    nextIntent.putExtra("nextId", 1);
                    nextIntent.putExtra("notiID", notiID);
                    nextIntent.putExtra("nid", nid);
                    nextIntent.putExtra("tag", pushTag);

                    JSONArray carouselItems = new JSONArray(jsonObject.getString("crousel"));
                    target = carouselItems.getJSONObject(0).getString("k");
                    url = carouselItems.getJSONObject(0).getString("v");
                }

                // Target "0" opens TempActivity with the url as "NextActivity" and callToAction 0
                // for a tap on the body. Targets "1" to "4" go through OpenUrlService with target
                // and url.
                if (target.equals("0")) {
                    try {
                        resultIntent = new Intent(context, Class.forName("io.github.elnerix.internal.TempActivity"));
                        resultIntent.putExtra("NextActivity", url);
                        resultIntent.putExtra("actionParamsArray", actionParamsArray);
                    } catch (Exception ex) {
                        Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error45 = " + ex, 0);
                    }
                    try {
                        resultIntent.putExtra("callToAction", 0);
                    } catch (Exception ex) {
                        Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error46 = " + ex, 0);
                    }
                    try {
                        resultIntent.putExtra("nid", nid);
                    } catch (Exception ex) {
                        Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error47 = " + ex, 0);
                    }
                    try {
                        resultIntent.putExtra("tag", pushTag);
                    } catch (Exception ex) {
                        Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error48 = " + ex, 0);
                    }
                    try {
                        resultIntent.putExtra("actionExtra", actionExtra);
                    } catch (Exception ex) {
                        Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error49 = " + ex, 0);
                    }
                    // stats_url is null here when the payload had none or had "null", so the extra
                    // may be null.
                    resultIntent.putExtra("stats_url", stats_url);
                } else if (target.equals("1") || target.equals("2") || target.equals("3") || target.equals("4")) {
                    resultIntent = new Intent(context, OpenUrlService.class);
                    resultIntent.putExtra("target", target);
                    resultIntent.putExtra("url", url);
                    resultIntent.putExtra("stats_url", stats_url);
                }

                // nid and sid are added after the branch so both intent kinds carry them when
                // present.
                if (nid != null) {
                    resultIntent.putExtra("nid", nid);
                }
                if (sid != null) {
                    resultIntent.putExtra("sid", sid);
                }

                try {
                    resultIntent.putExtra("tag", pushTag);
                } catch (Exception ex) {
                    Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error50 = " + ex, 0);
                }
            } catch (Exception ex) {
                Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error51 = " + ex, 0);
            }

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            TaskStackBuilder buttonOneStackBuilder = TaskStackBuilder.create(context);
            TaskStackBuilder buttonTwoStackBuilder = TaskStackBuilder.create(context);


            // An activity target goes through TaskStackBuilder; service targets use
            // PendingIntent.getService. The request code comes from the clock so that this
            // PendingIntent does not match one from an earlier notification and take its extras.
            try {
                stackBuilder.addNextIntent(resultIntent);
                PendingIntent resultPendingIntent = null;
                if (target.equals("0"))
                    resultPendingIntent = stackBuilder.getPendingIntent((int) System.currentTimeMillis(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                else {
                    resultPendingIntent = PendingIntent.getService(context, (int) System.currentTimeMillis(), resultIntent, PendingIntent.FLAG_IMMUTABLE);
                }
                mBuilder.setContentIntent(resultPendingIntent);
            } catch (Exception ex) {
                Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error52 = " + ex, 0);
            }

            // Carousel notifications get a "previous" action with no intent and a "next" action
            // that opens UpdateNotificationService. The payload's button titles replace the
            // default labels when present.
            if ("3".equals(notificationType)) {
                String btn1_title = "previous";
                String btn2_title = "next";

                if (btnTitleOne != null)
                    btn1_title = btnTitleOne;
                if (btnTitleTwo != null)
                    btn2_title = btnTitleTwo;

                mBuilder.addAction(R.drawable.small, btn1_title, null);
                // The request code is offset by one so that this PendingIntent is not the same as
                // the content intent created in the same millisecond.
                PendingIntent pendingIntent = PendingIntent.getService(context, (int) System.currentTimeMillis() + 1, nextIntent, PendingIntent.FLAG_IMMUTABLE);
                mBuilder.addAction(R.drawable.small, btn2_title, pendingIntent);
            } else {
                PendingIntent pendIntent = null;
                // A button is added only when both its title and url are non-empty. Its target
                // decides the route as for the body: "0" opens TempActivity with callToAction 1,
                // any other value goes to OpenUrlService.
                if (btnTitleOne != null && btnUrlOne != null && !btnTitleOne.isEmpty() && !btnUrlOne.isEmpty()) {
                    try {
                        if (!btnTargetOne.equals("0")) {
                            pendIntent = null;
                            Intent tempIntent;
                            tempIntent = new Intent(context, OpenUrlService.class);
                            tempIntent.putExtra("target", btnTargetOne);
                            tempIntent.putExtra("url", btnUrlOne);
                            tempIntent.putExtra("stats_url", stats_url);
                            if (nid != null) {
                                tempIntent.putExtra("nid", nid);
                            }
                            if (sid != null) {
                                tempIntent.putExtra("sid", sid);
                            }
                            if (pushTag != null) {
                                tempIntent.putExtra("tag", pushTag);
                            }
                            pendIntent = PendingIntent.getService(context, (int) System.currentTimeMillis(), tempIntent, PendingIntent.FLAG_IMMUTABLE);
                        } else {
                            try {
                                pendIntent = null;
                                Intent tempIntent = new Intent(context, Class.forName("io.github.elnerix.internal.TempActivity"));
                                tempIntent.putExtra("NextActivity", btnUrlOne);
                                tempIntent.putExtra("actionParamsArray", actionParamsArray);
                                tempIntent.putExtra("stats_url", stats_url);
                                try {
                                    tempIntent.putExtra("callToAction", 1);
                                } catch (Exception ex) {
                                    Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error53 = " + ex, 0);
                                }

                                try {
                                    tempIntent.putExtra("actionExtra", actionExtra);
                                } catch (Exception ex) {
                                    Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error54 = " + ex, 0);
                                }

                                if (nid != null) {
                                    tempIntent.putExtra("nid", nid);
                                }
                                if (pushTag != null) {
                                    tempIntent.putExtra("tag", pushTag);
                                }
                                if (sid != null) {
                                    tempIntent.putExtra("sid", sid);
                                }
                                buttonOneStackBuilder.addNextIntent(tempIntent);
                                pendIntent = buttonOneStackBuilder.getPendingIntent((int) System.currentTimeMillis(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            } catch (Exception ex) {
                                Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error55 = " + ex, 0);
                            }
                        }
                        mBuilder.addAction(0, btnTitleOne, pendIntent);
                    } catch (Exception ex) {
                        Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error56 = " + ex, 0);
                    }
                }

                // The second button mirrors the first but reuses nextIntent and marks TempActivity
                // launches with callToAction 2.
                if (btnTitleTwo != null && btnUrlTwo != null && !btnTitleTwo.isEmpty() && !btnUrlTwo.isEmpty()) {
                    PendingIntent pendingIntent = null;
                    try {

                        if (!btnTargetTwo.equals("0")) {
                            pendingIntent = null;
                            nextIntent = new Intent(context, OpenUrlService.class);
                            nextIntent.putExtra("target", btnTargetTwo);
                            nextIntent.putExtra("url", btnUrlTwo);
                            nextIntent.putExtra("stats_url", stats_url);
                            if (nid != null) {
                                nextIntent.putExtra("nid", nid);
                            }
                            if (pushTag != null) {
                                nextIntent.putExtra("tag", pushTag);
                            }
                            if (sid != null) {
                                nextIntent.putExtra("sid", sid);
                            }
                            pendingIntent = PendingIntent.getService(context, (int) System.currentTimeMillis(), nextIntent, PendingIntent.FLAG_IMMUTABLE);
                        } else {
                            try {
                                nextIntent = new Intent(context, Class.forName("io.github.elnerix.internal.TempActivity"));
                                nextIntent.putExtra("NextActivity", btnUrlTwo);
                                nextIntent.putExtra("actionParamsArray", actionParamsArray);
                                nextIntent.putExtra("stats_url", stats_url);
                            } catch (Exception ex) {
                                Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error57 = " + ex, 0);
                            }
                            try {
                                nextIntent.putExtra("callToAction", 2);
                            } catch (Exception ex) {
                                Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error58 = " + ex, 0);
                            }
                            try {
                                nextIntent.putExtra("actionExtra", actionExtra);
                            } catch (Exception ex) {
                                Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error59 = " + ex, 0);
                            }

                            if (nid != null) {
                                nextIntent.putExtra("nid", nid);
                            }
                            if (pushTag != null) {
                                nextIntent.putExtra("tag", pushTag);
                            }
                            if (sid != null) {
                                nextIntent.putExtra("sid", sid);
                            }

                            buttonTwoStackBuilder.addNextIntent(nextIntent);
                            pendingIntent = buttonTwoStackBuilder.getPendingIntent((int) System.currentTimeMillis(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        }
                        mBuilder.addAction(0, btnTitleTwo, pendingIntent);
                    } catch (Exception ex) {
                        Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error60 = " + ex, 0);
                    }
                }

            }

            // A picture style from BigPictureTask replaces the big text style set earlier.
            if (notiStyle != null) {
                mBuilder.setStyle(notiStyle);
            }

            // With no "icon" field the app's own icon is used and the push is posted right away.
            // Otherwise LargeIconTask downloads the icon and posts the push when it finishes. The
            // id is the nid parsed as an int, so nid must be a decimal integer string. A later
            // push with the same nid and tag replaces this notification.
            if (largeIconUrl == null) {
                Bitmap imgBitmap = IconLoader.getInstance(context).getAppIcon(context.getPackageManager(), context.getPackageName());
                mBuilder.setLargeIcon(imgBitmap);
                if (pushTag != null && !pushTag.equals("") && !pushTag.isEmpty()) {
                    mNotificationManager.notify(pushTag, Integer.parseInt(nid), mBuilder.build());
                } else {
                    mNotificationManager.notify(Integer.parseInt(nid), mBuilder.build());
                }
            } else {
                new LargeIconTask(mBuilder, mNotificationManager, Integer.parseInt(nid), pushTag).execute(largeIconUrl);
            }
        } else {
            // Reached when title, message or target is empty; no notification is built.
            stopSelf();
        }
    }

    /**
     * Downloads the big picture on a background thread and then, on the main thread, calls
     * buildAndShowNotification with the picture style. The task keeps the payload and ids it was
     * given, so the result belongs to the push that started it and not to whatever the service
     * fields hold by then.
     */
    @SuppressLint("StaticFieldLeak")
    public class BigPictureTask extends AsyncTask<String, Void, Bitmap> {

        NotificationCompat.BigPictureStyle bigPictureStyle;
        Context pushContext;
        JSONObject pushJson;
        String nid, sid, actionParams;

        public BigPictureTask(NotificationCompat.BigPictureStyle notiStyle, Context context, JSONObject jsonObject, String nid, String sid, String actionParamsArray) {
            bigPictureStyle = notiStyle;
            pushContext = context;
            pushJson = jsonObject;
            this.nid = nid;
            this.sid = sid;
            this.actionParams = actionParamsArray;
        }

        /**
         * Opens url[0] and decodes it into a bitmap. A failed open is logged, and the decode then
         * runs with no stream.
         */
        protected Bitmap downloadBitmap(String... url) {
            InputStream in = null;
            Bitmap imgBitmap = null;
            try {
                in = new URL(url[0]).openStream();
            } catch (IOException e) {
                Logger.log(GeofenceTransitionsIntentService.this, Logger.LogLevel.ERROR, "NV-GTIS", "Error29 = " + e, 0, logExtras);
            }
            imgBitmap = BitmapFactory.decodeStream(in);
            try {
                if (in != null) in.close();
            } catch (IOException e) {
                Logger.log(GeofenceTransitionsIntentService.this, Logger.LogLevel.ERROR, "NV-GTIS", "Error29 = " + e, 0, logExtras);
            }
            return imgBitmap;
        }

        /**
         * With a bitmap the push is posted in big picture style. With no bitmap it is posted as a
         * standard notification, so a failed download still shows the push.
         */
        protected void showPictureNotification(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (bitmap != null) {
                bigPictureStyle.bigPicture(bitmap);
                buildAndShowNotification(pushContext, pushJson, bigPictureStyle, nid, sid, actionParams);
            } else {
                Logger.log(Logger.LogLevel.INFO, "NV-GTIS", "Downloaded Rich bitmap is NULL. So, push will be shown as Standard.", 0, logExtras);
                buildAndShowNotification(pushContext, pushJson, null, nid, sid, actionParams);
            }
        }

        /**
         * Runs on the main thread after doInBackground returns.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showPictureNotification(bitmap);
        }

        /**
         * Runs off the main thread; params[0] is the url passed to execute.
         */
        @Override
        protected Bitmap doInBackground(String... params) {
            return downloadBitmap(params);
        }
    }

    /**
     * Downloads a large icon off the main thread, then sets it on an already-built builder and
     * posts the notification under the given id and tag.
     */
    @SuppressLint("StaticFieldLeak")
    public class LargeIconTask extends AsyncTask<String, Void, Bitmap> {

        InputStream stream = null;
        Bitmap bitmap = null;
        NotificationCompat.Builder builder;
        NotificationManager notificationManager;
        int notificationId;
        String pushTag;

        public LargeIconTask(NotificationCompat.Builder mBuilder, NotificationManager mNotificationManager, int notiID, String tag) {
            builder = mBuilder;
            notificationManager = mNotificationManager;
            notificationId = notiID;
            pushTag = tag;
        }

        /**
         * An IOException during open, decode or close is logged and the method returns the bitmap
         * field, which is still null when the decode did not run.
         */
        protected Bitmap downloadBitmap(String... url) {
            try {
                stream = new URL(url[0]).openStream();
                bitmap = BitmapFactory.decodeStream(stream);
                stream.close();
            } catch (IOException e) {
                Logger.log(GeofenceTransitionsIntentService.this, Logger.LogLevel.ERROR, "NV-GTIS", "Error61 = " + e, 0, logExtras);
            }
            return bitmap;
        }

        /**
         * A failed download gives a null bitmap; the notification is still posted, only without a
         * large icon. The tag is the one of the push that started the task.
         */
        protected void showIconNotification(Bitmap imgBitmap) {
            // The tag test below is the same as the one in buildAndShowNotification, so the push
            // is posted the same way whether or not an icon was downloaded.
            super.onPostExecute(imgBitmap);
            try {
                builder.setLargeIcon(imgBitmap);
                if (pushTag != null && !pushTag.equals("") && !pushTag.isEmpty()) {
                    notificationManager.notify(pushTag, notificationId, builder.build());
                } else {
                    notificationManager.notify(notificationId, builder.build());
                }
            } catch (Exception ex) {
                Logger.log(GeofenceTransitionsIntentService.this, Logger.LogLevel.ERROR, "NV-GTIS", "Error62 = " + ex, 0);
            }
        }

        /**
         * Runs on the main thread after the download.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showIconNotification(bitmap);
        }

        /**
         * Runs off the main thread; params[0] is the icon url.
         */
        @Override
        protected Bitmap doInBackground(String... params) {
            return downloadBitmap(params);
        }
    }

    /**
     * Rewrites each "crousel" item to k, v and an encoded d, then stores the array through
     * AppHelper in the brand's carousel file, which UpdateNotificationService reads. The first
     * item also carries the action params. The unencoded "d" of the first item is used as the big
     * picture url.
     */
    public void showCarouselPush(Context context, JSONObject jsonObject) {
        // Every field read is wrapped in its own try, so a missing title, message, nid or sid only
        // leaves that value null. A missing or unparseable "crousel" aborts the whole method in
        // the outer catch.
        String title = null, message = null, nid = null, sid = null, url = null, actionParamsArray = null;

        try {
            String crousel = jsonObject.getString("crousel");
            carouselItems = new JSONArray(crousel);
            try {
                // Read before the loop rewrites item 0, so it is the raw "d" value and not the
                // encoded form.
                url = carouselItems.getJSONObject(0).getString("d");
            } catch (JSONException e) {
                Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error15 = " + e, 0);
            }
            try {
                actionParamsArray = jsonObject.getString("actionParams");
            } catch (Exception ex) {
                Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error16 = " + ex, 0);
            }
            // Each item is replaced in place by a new object with only k, v and the encoded d;
            // item 0 also gets "actnPrmsAry". An item missing a key is logged and left as it was.
            for (int i = 0; i < carouselItems.length(); i++) {
                try {
                    JSONObject newObject = new JSONObject();
                    if (i == 0) {
                        newObject.put("actnPrmsAry", actionParamsArray);
                    }
                    newObject.put("k", carouselItems.getJSONObject(i).getString("k"));
                    newObject.put("v", carouselItems.getJSONObject(i).getString("v"));
                    newObject.put("d", ImageUtils.encode(carouselItems.getJSONObject(i).getString("d")));
                    carouselItems.put(i, newObject);
                } catch (Exception e) {
                    Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error17 = " + e, 0);
                }
            }
            String fileData = carouselItems.toString();
            // Saved under "crousel_" plus the data file name, for example
            // "crousel_nv_geofence_7.txt" for bid 7.
            AppHelper.getInstance(context).writeFile("crousel_" + fileName, fileData);

            try {
                title = jsonObject.getString("title");
            } catch (Exception e) {
                Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error18 = " + e, 0);
            }
            try {
                message = jsonObject.getString("message");
            } catch (Exception e) {
                Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error19 = " + e, 0);
            }

            try {
                nid = jsonObject.getString("nid");
            } catch (Exception e) {
                Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error20 = " + e, 0);
            }

            try {
                sid = jsonObject.getString("sid");
            } catch (Exception e) {
                Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error21 = " + e, 0);
            }
            NotificationCompat.BigPictureStyle notiStyle = new NotificationCompat.BigPictureStyle();
            notiStyle.setBigContentTitle(title);
            // Unlike showBigPicturePush, the summary here is the message on every API level.
            notiStyle.setSummaryText(message);
            // When the picture arrives, the task calls buildAndShowNotification with the original
            // payload. Its type "3" branch takes target and url from the first item of the
            // unchanged "crousel" string.
            new BigPictureTask(notiStyle, context, jsonObject, nid, sid, actionParamsArray).execute(url);
        } catch (Exception e) {
            Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error22 = " + e, 0);
        }
    }

    /**
     * Reads a file from the app's private storage and parses it as a JSON array. Lines are joined
     * without separators. A missing file, read error or bad JSON is logged and returns null, which
     * the polling loop in onHandleIntent treats as a miss.
     */
    public JSONArray readDataFile(String filename) {
        JSONArray json = null;
        String ret = "";
        try {
            InputStream inputStream = openFileInput(filename);
            if (inputStream != null) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }
                inputStream.close();
                ret = stringBuilder.toString();
                json = new JSONArray(ret);
            }
        } catch (FileNotFoundException e) {
            Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error63 = " + e, 0);
        } catch (IOException e) {
            Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error64 = " + e, 0);
        } catch (JSONException e) {
            Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error65 = " + e, 0);
        } catch (Exception e) {
            Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error66 = " + e, 0);
        } catch (StackOverflowError e) {
            Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error67 = " + e, 0);
        } catch (final Throwable e) {
            Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error68 = " + e, 0);
        }
        return json;
    }

    /**
     * Applies the global block window. It returns true when no stored event date exists, when the
     * block setting is absent or not positive, or when enough minutes have passed since the stored
     * date. It returns false while inside the window. A date that fails to parse is logged and the
     * push is allowed.
     */
    @SuppressLint("SimpleDateFormat")
    public Boolean isPushAllowed() {
        Boolean isAllowed = true;
        SharedPreferences prefs = getPrefs(this);
        String eventStoredLastDate = prefs.getString("nv_GeoTransactionalEventStoredDate", "");
        Logger.log(this, Logger.LogLevel.INFO, "NV-GTIS", "EventStoredLastDate = " + eventStoredLastDate, 2);

        if (eventStoredLastDate != null && !eventStoredLastDate.isEmpty()) {
            if (!prefs.contains("nv_blockGeofencePushForHours")) {
                return true;
            }
            // The stored value is compared below with the number of whole minutes elapsed.
            long blockGeoPushForMin = prefs.getLong("nv_blockGeofencePushForHours", 0);
            Logger.log(this, Logger.LogLevel.INFO, "NV-GTIS", "Geo Push blocked for " + blockGeoPushForMin + " hrs.", 0);

            if (blockGeoPushForMin > 0) {
                // The format is detected from the stored string itself, so the current time can be
                // formatted and parsed in the same format.
                String dateFormatStyle = DateUtils.detectDateFormat(eventStoredLastDate);
                Logger.log(this, Logger.LogLevel.INFO, "NV-GTIS", "Geo-DateFormat-Style = " + dateFormatStyle, 0);
                try {
                    Calendar calendar = Calendar.getInstance();
                    @SuppressLint("SimpleDateFormat") SimpleDateFormat df = new SimpleDateFormat(dateFormatStyle);
                    // Formatting now and parsing it back gives it the same precision as the stored
                    // date. With a date-only format both values fall on midnight, so the
                    // difference comes out in whole days.
                    String currentDate = df.format(calendar.getTime());

                    Date storedDate = df.parse(eventStoredLastDate);
                    Date now = df.parse(currentDate);

                    // For example, a stored value of 120 with the stored date 30 minutes ago gives
                    // minDiff 30 < 120, so the push is blocked.
                    long difference = now.getTime() - storedDate.getTime();
                    long minDiff = TimeUnit.MILLISECONDS.toMinutes(difference);

                    Logger.log(this, Logger.LogLevel.INFO, "NV-GTIS", "difference = " + difference + "     minDiff = " + minDiff, 2);

                    if (minDiff >= blockGeoPushForMin) {
                        return true;
                    } else {
                        long remainingTime = blockGeoPushForMin - minDiff;
                        String nvTimeUnit = "hour(s)";
                        // Continuing the example, 90 minutes remain, which is over 60, so the log
                        // shows 90 / 60 = 1 hour(s) left, truncated, and the block as 120 / 60 = 2
                        // hour(s).
                        if (remainingTime > 60) {
                            remainingTime = remainingTime / 60;
                            nvTimeUnit = "hour(s)";
                        } else {
                            nvTimeUnit = "min(s)";
                        }
                        Logger.log(this, Logger.LogLevel.INFO, "NV-GTIS", "Geofence push has been stopped for " + (blockGeoPushForMin / 60) + " hour(s). It will be resumed in " + remainingTime + " " + nvTimeUnit, 1);
                        return false;
                    }
                } catch (ParseException e) {
                    Logger.log(this, Logger.LogLevel.ERROR, "NV-GTIS", "Error69 = " + e, 0);
                }
            } else
                return isAllowed;
        }

        return isAllowed;
    }
}
