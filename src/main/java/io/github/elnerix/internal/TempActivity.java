/*
 * Acts as an invisible trampoline for notification taps: it reads the tap's extras, records click
 * statistics, builds the intent for the target activity named in the extras, launches it, and
 * finishes, all within onCreate. Along the way it resets the badge count, copies any coupon code
 * to the clipboard, stores the journey info, saves click data in PrefsStore, removes the tapped
 * entry from the stored notification list and reports the remaining count, and cancels the
 * notification. The fields hold the parsed extras for the helper methods, so onCreate must read
 * each extra before the step that uses it.
 */
package io.github.elnerix.internal;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.Nullable;
import androidx.core.app.TaskStackBuilder;

import io.github.elnerix.NotifyVisitorsImpl;
import io.github.elnerix.widget.BadgeManager;
import io.github.elnerix.inapp.PopupInfo;
import io.github.elnerix.interfaces.NotificationCountInterface;
import io.github.elnerix.events.JourneyStore;
import io.github.elnerix.push.GifPushBuilder;
import io.github.elnerix.push2.PushStats;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TempActivity extends Activity {

    Context context;

    /**
     * nextActivityClass comes from the NextActivity extra as "class" or "class,fragment";
     * clickType and actionType start empty so the later equals checks work when their extras are
     * absent.
     */
    String nextActivityClass = "", journeyInfo, tag, clickType = "", actionType = "";

    String notificationId = null, sessionId = null, actionExtra, listId = null;

    /**
     * Taps that come from the notification center skip click tracking.
     */
    boolean isFromNotificationCenter = false;

    String actionParamsArray = "";

    /**
     * Parsed from actionParamsArray; each entry carries k, d and v, and optionally ap naming the
     * button or slide it belongs to.
     */
    JSONArray actionParams;

    int callToAction;

    /**
     * Filled from the PushNotificationLists key and read again by the posted runnable to report
     * how many entries remain.
     */
    ArrayList<PopupInfo> storedLists = new ArrayList<>();

    String fragment;

    JourneyStore journeyHandler;

    String statsUrl;

    /**
     * Splits at the first comma only: "com.app.Main,Home" gives class com.app.Main and fragment
     * Home, while "A,B,C" gives class A and fragment "B,C". Without a comma, fragment stays null.
     */
    private void splitNextActivity() {
        if (nextActivityClass != null && nextActivityClass.contains(",")) {
            int index = nextActivityClass.indexOf(",");
            int len = nextActivityClass.length();
            fragment = nextActivityClass.substring(index + 1, len);
            nextActivityClass = nextActivityClass.substring(0, index);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        this.journeyHandler = new JourneyStore(this);

        // Posted to the main looper, so the badge reset runs after onCreate returns rather than
        // inline.
        Handler mainHandlers = new Handler(this.getMainLooper());
        Runnable myRunnables = new Runnable() {
            @Override
            public void run() {
                try {
                    // Reset badge count
                    SharedPreferences pref = getSharedPreferences("NotifyVisitors",
                            Context.MODE_PRIVATE);
                    SharedPreferences.Editor settings = pref.edit();
                    settings.putInt("badge_count", 0);
                    settings.apply();

                    BadgeManager.updateBadge(TempActivity.this);
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-TA", "Error1 = " + e, 0);
                }
            }
        };
        mainHandlers.post(myRunnables);


        try {
            journeyInfo = getIntent().getStringExtra("journeyInfo");
            this.journeyHandler.saveJourneyInfo(journeyInfo);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-TA", "Error2 = " + e, 0);
        }

        try {
            nextActivityClass = getIntent().getStringExtra("NextActivity");
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-TA", "Error3 = " + e, 0);
        }

        try {
            notificationId = getIntent().getStringExtra("nid");
            // The nid is also published as the shared session token, even when it is null.
            NotifyVisitorsImpl.sessionToken = notificationId;
            Logger.log(Logger.LogLevel.INFO, "NV-TA", "NID-Stored-ForEvent = " + notificationId, 2);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-TA", "Error4 = " + e, 0);
        }

        try {
            sessionId = getIntent().getStringExtra("sid");
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-TA", "Error5 = " + e, 0);
        }

        try {
            actionParamsArray = getIntent().getStringExtra("actionParamsArray");
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-TA", "Error6 = " + e, 0);
        }

        try {
            tag = getIntent().getStringExtra("tag");
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-TA", "Error7 = " + e, 0);
        }

        try {
            callToAction = getIntent().getIntExtra("callToAction", 0);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-TA", "Error8 = " + e, 0);
        }

        try {
            actionExtra = getIntent().getStringExtra("actionExtra");
            // Done right away, so the clipboard is set even if launching the target later fails.
            copyCouponCode(actionExtra);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-TA", "Error9 = " + e, 0);
        }

        try {
            String url = getIntent().getStringExtra("stats_url");
            // The literal text "null" counts as absent, leaving statsUrl null so trackClick uses
            // the PushStats constructor without a URL.
            if (url != null && !url.isEmpty() && !url.equals("null")) {
                statsUrl = url;
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-TA", "Error19 = " + e, 0);
        }

        // track click and action
        try {
            if (getIntent().hasExtra("clickType")) {
                clickType = getIntent().getStringExtra("clickType");
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-TA", "Error10 = " + e, 0);
        }

        try {
            if (getIntent().hasExtra("actionType")) {
                actionType = getIntent().getStringExtra("actionType");
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-TA", "Error11 = " + e, 0);
        }

        try {
            if (getIntent().hasExtra("isFromNC")) {
                isFromNotificationCenter = getIntent().getBooleanExtra("isFromNC", false);
            }
        } catch (Exception e) {
            // Do nothing
        }

        // Must come after statsUrl is read, since trackClick chooses its endpoint from it. When
        // both a click type and an action type are present, two separate events are sent.
        if (!isFromNotificationCenter) {
            if (!clickType.equals("")) {
                trackClick("clickType", clickType);
            }

            if (!actionType.equals("")) {
                trackClick("actionType", actionType);
            }
        }

        /**
         * Split the next activity string to open activity within
         * fragment in callback.
         */
        splitNextActivity();

        Intent intent = null;
        try {
            // If NextActivity is missing or names no loadable class, intent stays null; the null
            // checks below then skip the fragment extra and the task stack entry.
            intent = new Intent(this, Class.forName(nextActivityClass));
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-TA", "Error12 = " + e, 2);
        }

        try {
            // Only entries matching the tap are applied. With an actionType N, an entry whose ap
            // is slide_N is applied with ap renumbered one higher, e.g. actionType "2" turns
            // slide_2 into slide_3. Otherwise, with a clickType, "0" matches ap "default", and a
            // clickType N matches actionN renamed button_N, e.g. "1" with action1 gives button_1.
            // Entries without ap always apply, together with callToAction. A non-numeric type
            // throws and ends the loop through the outer catch.
            if (actionParamsArray != null && !actionParamsArray.equals("")) {
                actionParams = new JSONArray(actionParamsArray);
                for (int i = 0; i < actionParams.length(); i++) {
                    JSONObject param = actionParams.getJSONObject(i);
                    if (param.has("ap")) {
                        String ap = param.getString("ap");
                        if (!actionType.equals("")) {
                            int ai = Integer.parseInt(actionType);
                            if (ap.equals("slide_" + ai)) {
                                int count = ai + 1;
                                param.put("ap", "slide_" + count);
                                // The rewritten ap becomes the parameterIndex extra; when several
                                // entries match, the last one applied wins.
                                intent = addParamsToIntent(param, intent);
                            }
                        } else if (!clickType.equals("")) {
                            if (clickType.equals("0") && ap.equals("default")) {
                                param.put("ap", "default");
                                intent = addParamsToIntent(param, intent);
                            } else {
                                int ci = Integer.parseInt(clickType);
                                if (ap.equals("action" + ci)) {
                                    param.put("ap", "button_" + ci);
                                    intent = addParamsToIntent(param, intent);
                                }
                            }
                        }
                    } else {
                        intent = addParamsToIntent(param, intent);
                        intent.putExtra("callToAction", callToAction);
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-TA", "Error13 = " + e, 0);
        }

        try {
            if (this.fragment != null && intent != null) {
                intent.putExtra("fragment", this.fragment);
            }
            // Must run after every extra is set, since it copies the intent's extras into
            // preferences.
            forwardExtrasToPrefs(intent);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            if (intent != null) {
                // addNextIntentWithParentStack also adds any parent activities declared for the
                // target in the manifest, so Back from the target goes to its parent.
                stackBuilder.addNextIntentWithParentStack(intent);
            }

            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            if (resultPendingIntent != null) {
                resultPendingIntent.send();
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-TA", "Error14 = " + e, 0);
        }

        // The nid takes precedence over the sid as the label to remove.
        if (notificationId != null) {
            listId = notificationId;
        } else if (sessionId != null) {
            listId = sessionId;
        }

        if (listId != null) {
            ListDataManager listDataMgr = new ListDataManager(this);

            storedLists = listDataMgr.loadList();

            if (storedLists != null && storedLists.size() > 0) {
                for (int i = 0; i < storedLists.size(); i++) {
                    try {
                        PopupInfo detail = storedLists.get(i);
                        String id = detail.label;
                        // Only the first entry whose label matches is removed, and the break ends
                        // the loop before the removal can shift later indices. An entry with a
                        // null label throws here and is skipped through the catch.
                        if (id.equals(listId)) {
                            storedLists.remove(i);
                            break;
                        }
                    } catch (Exception e) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-TA", "Error15 = " + e, 0);
                    }
                }
            }
            // The list is written back even when nothing matched, under the same key that loadList
            // reads.
            listDataMgr.saveList(storedLists, "PushNotificationLists");

            Handler mainHandler = new Handler(this.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    NotificationCountInterface countCallback = NotifyVisitorsImpl.notificationCountCallback;
                    if (countCallback != null) {
                        // storedLists is a field, so the posted runnable reports the count after
                        // removal: three stored entries with one match report 2.
                        int pendingCount = storedLists.size();
                        countCallback.getCount(pendingCount);
                    }
                }
            };
            mainHandler.post(myRunnable);
        }
        try {
            // A missing or non-numeric nid makes parseInt throw NumberFormatException, so neither
            // this notification nor the GIF notification is cancelled.
            cancelNotification(Integer.parseInt(this.notificationId), tag);
        } catch (NumberFormatException e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-TA", "Error22 = " + e, 0);
        }
        // Finishing at once keeps this activity from being shown; the target was already started
        // through the pending intent.
        finish();
    }

    /**
     * Decodes k, d and v the same way as ActionHandler.startActionIntent, with a missing k or d
     * defaulting to empty text, so an entry without d adds no value extra. A non-empty ap is
     * stored as the parameterIndex extra. If decoding throws, the error is logged and the intent
     * comes back without this entry's extras.
     */
    public Intent addParamsToIntent(JSONObject param, Intent intent) {
        try {
            String key = "", dataType = "", ap = "";

            if (param.has("k"))
                key = param.getString("k");
            if (param.has("d"))
                dataType = param.getString("d");
            if (param.has("ap"))
                ap = param.getString("ap");

            switch (dataType) {
                case "1":
                    int intValue = Integer.valueOf(param.getString("v"));
                    intent.putExtra(key, intValue);
                    break;
                case "2":
                    String strValue = param.getString("v");
                    intent.putExtra(key, strValue);
                    break;
                case "3":
                    boolean val = Boolean.valueOf(param.getString("v"));
                    intent.putExtra(key, val);
                    break;
            }
            if (!ap.equals("")) {
                intent.putExtra("parameterIndex", ap);
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-TA", "Error16 = " + e, 0);
        }
        return intent;
    }

    /**
     * Accepts either an object like {"copy":"SAVE10"} or an array whose first element is such an
     * object; the array form is tried only after the object parse fails. If neither yields a copy
     * value, the clipboard is left alone.
     */
    public void copyCouponCode(String actionExtra) {
        String couponCode = null;
        boolean isException = false;
        try {
            JSONObject jsonObject = new JSONObject(actionExtra);
            couponCode = jsonObject.getString("copy");
        } catch (Exception e) {
            isException = true;
            Logger.log(Logger.LogLevel.ERROR, "NV-TA", "Error17 = " + e, 1);
        }
        if (isException) {
            try {
                JSONArray jsonArray = new JSONArray(actionExtra);
                JSONObject jsonObject = jsonArray.getJSONObject(0);
                couponCode = jsonObject.getString("copy");
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, "NV-TA", "Error18 = " + e, 0);
            }
        }

        if (couponCode != null) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("label", couponCode);
            if (clipboard != null) {
                clipboard.setPrimaryClip(clip);
            }
        }
    }

    /**
     * Sends a clicks event tagged with the notification and session ids; type is clickType or
     * actionType and data is its value.
     */
    public void trackClick(String type, String data) {
        if (statsUrl != null && !statsUrl.isEmpty()) {
            new PushStats(this, notificationId, sessionId, "clicks", type, data, statsUrl).send();
        } else {
            new PushStats(this, notificationId, sessionId, "clicks", type, data).send();
        }
    }

    /**
     * Uses the tag form when a tag was given, because a notification posted with a tag can only be
     * cancelled with the same tag and id.
     */
    public void cancelNotification(int notifyId, String tag) {
        try {
            NotificationManager notifyManager = (NotificationManager) getSystemService(Activity.NOTIFICATION_SERVICE);
            if (notifyManager != null) {
                if (tag != null && !tag.isEmpty()) {
                    notifyManager.cancel(tag, notifyId);
                } else {
                    notifyManager.cancel(notifyId);
                }
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-TA", "Error21 = " + e, 0);
        }

        try {
            // Resets GifPushBuilder's shared isPlaying flag and cancels the notification it
            // tracks, using its own stored manager, tag and id rather than notifyId.
            GifPushBuilder.isPlaying = false;
            if (GifPushBuilder.notificationManager != null) {
                if (GifPushBuilder.notificationTag != null && !GifPushBuilder.notificationTag.isEmpty()) {
                    GifPushBuilder.notificationManager.cancel(GifPushBuilder.notificationTag, GifPushBuilder.notificationId);
                } else {
                    GifPushBuilder.notificationManager.cancel(GifPushBuilder.notificationId);
                }
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-TA", "Error20 = " + e, 0);
        }
    }

    /**
     * Every extra is copied into a Parameters object, parameterIndex is moved out to its own
     * field, and the result is stored as click_Data with click_Signal set to true. A null intent
     * throws inside the outer try, and nothing is saved.
     */
    public void forwardExtrasToPrefs(Intent intent) {
        Bundle bundle = null;
        JSONObject parameters;
        try {
            // A tap without action parameters carries no extras and no parameterIndex.
            bundle = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            parameters = new JSONObject();

            Set<String> keys = bundle.keySet();
            for (String key : keys) {
                try {
                    // JSONObject.wrap, available from KITKAT, converts arrays, collections and
                    // maps into JSON values; older versions store the raw object.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        parameters.put(key, JSONObject.wrap(bundle.get(key)));
                    } else {
                        parameters.put(key, bundle.get(key));
                    }
                } catch (JSONException e) {
                    // Skip extras that cannot be stored as JSON
                }
            }

            // optString with a null fallback keeps an absent index as null, and putting null into
            // a JSONObject removes the key, so click_Data then has no parameterIndex entry.
            String parameterIndex = parameters.optString("parameterIndex", null);
            parameters.remove("parameterIndex");
            JSONObject mainDataObject = new JSONObject();
            try {
                mainDataObject.put("Parameters", parameters);
                // Holds only the class part, since splitNextActivity ran earlier; the fragment
                // travels inside Parameters as the fragment extra.
                mainDataObject.put("ViewControllerToLoad", this.nextActivityClass);
                mainDataObject.put("parameterIndex", parameterIndex);

                PrefsStore prefs = new PrefsStore(context);
                prefs.put("click_Data", mainDataObject.toString());
                prefs.put("click_Signal", true);
            } catch (Exception e) {
                /* Do nothing */
            }
        } catch (Exception e) {
            /* Do nothing */
        }
    }
}
