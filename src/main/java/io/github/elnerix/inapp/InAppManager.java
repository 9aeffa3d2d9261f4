/*
 * Turns a cached JSON file of in-app notification definitions into on-screen messages for the
 * current page. A background NotificationFetchTask reads the file, and parseNotifications builds
 * NotificationDetails objects, keeps those whose page rules accept activityName in
 * notificationsToShow, and merges them into the day's stored count list. onPostExecute then calls
 * showNotifications on the main thread. There each candidate passes through view and per-launch
 * limits, token substitution, custom user-data rules, the launch interval, app and OS version
 * ranges, the never-show list and suspensions. It then has its counts incremented and a delayed
 * display posted by template, or is handed to ScrollTracker. Counts live in storage's
 * "NotificationLists", keyed by notification id; first-view, first-click, date and suspension
 * state live in prefs.
 */
package io.github.elnerix.inapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import io.github.elnerix.NotifyVisitorsImpl;
import io.github.elnerix.internal.ListDataManager;
import io.github.elnerix.internal.Logger;
import io.github.elnerix.internal.ScrollTracker;
import io.github.elnerix.push2.InAppStatsSender;
import io.github.elnerix.util.AppHelper;
import io.github.elnerix.util.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// ╔════════════════════════════════════════════════════════════════════════════════╗
// ║                                  NOTE                                          ║
// ╠════════════════════════════════════════════════════════════════════════════════╣
// ║  A stored list entry's priority stores the view count per user                 ║
// ║  A stored list entry's count stores view count per app launch                  ║
// ║  Field [maxViewsPerUser] stores limit of views per user                        ║
// ║  Field [maxTimesPerAppLaunch] stores limit of views per app launch             ║
// ╚════════════════════════════════════════════════════════════════════════════════╝

public class InAppManager {

    /**
     * Passed to every InAppNotifier and cast to Activity by getActivity when a posted display
     * runs; when that cast fails, nothing is shown.
     */
    public Context context;
    /**
     * Holds bid, app_launches, ViewedIds, ClickedIds, currentDate and NV_ClosedNotificationList,
     * all of which are read or written below.
     */
    public SharedPreferences prefs;
    /**
     * Last segment of the page name, or the context's simple class name; compared for exact,
     * case-sensitive equality with each pageUrls entry.
     */
    public String activityName;
    /**
     * Written by parseNotifications on the task's background thread and read by showNotifications
     * in onPostExecute, where AsyncTask makes those writes visible; each new manager starts with
     * an empty list.
     */
    public ArrayList<NotificationDetails> notificationsToShow = new ArrayList<>();
    public String notificationTag;
    /**
     * Named lists of PopupInfo: "NotificationLists" carries per-notification counts and
     * "NeverShowList" the ids that must not be shown again; every access below reloads the list
     * rather than caching it.
     */
    ListDataManager storage;

    /**
     * Values that replace [[key]] placeholders in descriptions; also handed to the displays for
     * templates 101, 4, 102 and 8.
     */
    JSONObject tokenValues;
    /**
     * User attributes that checkCustomRules compares against each notification's rules.
     */
    JSONObject customUserData;
    /**
     * Name of the cached definitions file, one per bid value.
     */
    String notificationsFileName;


    /**
     * Only stores its inputs and derives names; nothing is read or shown until startFetchTask
     * runs.
     */
    public InAppManager(Context applicationContext, SharedPreferences prefs,
                        JSONObject tokenValuesObj, JSONObject userData, String currentPageName) {
        this.context = applicationContext;
        this.prefs = prefs;
        // A missing bid reads as 0, giving "nv_notifications_0.txt".
        int bid = prefs.getInt("bid", 0);

        notificationsFileName = "nv_notifications_" + bid + ".txt";

        // Without a page name, the context's own class name is used, so an activity class named
        // HomeActivity yields "HomeActivity".
        if (currentPageName == null) {
            activityName = this.context.getClass().getSimpleName();
        } else {
            // Keeps only the text after the last dot, so "app.ui.Cart" becomes "Cart"; a name
            // without dots is used unchanged.
            if (currentPageName.contains(".")) {
                currentPageName = currentPageName.substring(currentPageName.lastIndexOf(".") + 1, currentPageName.length());
            }
            activityName = currentPageName;
        }

        tokenValues = tokenValuesObj;
        customUserData = userData;
        storage = new ListDataManager(context);
    }

    /**
     * Parses every entry, skipping any that lacks a required field, fills optional fields where
     * present and adds the entry to notificationsToShow if its page rule accepts activityName.
     * Optional fields that fail to read keep their NotificationDetails defaults. The accepted list
     * is merged into storage at the end, even when it is empty or notifications is null.
     */
    private void parseNotifications(JSONArray notifications) {

        if (notifications != null) {
            NotificationDetails notificationDetails;
            for (int i = 0; i < notifications.length(); i++) {
                try {
                    Logger.log(Logger.LogLevel.INFO, "NV-RIAN", "InparseJsn!!!!!!", 0);
                    notificationDetails = new NotificationDetails();
                    JSONObject jsn;
                    // required fields; a missing one skips this notification
                    try {
                        jsn = notifications.getJSONObject(i);
                        // The value is discarded; the call only makes brandID a required key,
                        // since a missing one throws and skips the entry.
                        jsn.getString("brandID");
                        notificationDetails.description = jsn.getString("description");
                        notificationDetails.notificationId = jsn.getString("notificationID");
                        notificationDetails.template = jsn.getString("template");
                        // Seconds to wait before showing; showNotifications multiplies it by 1000.
                        notificationDetails.timeDelayPage = jsn.getInt("timeDelayPage");
                        // Compared against the stored entry's priority in isWithinViewLimit.
                        notificationDetails.maxViewsPerUser = jsn.getInt("noOfTimesPerUser");
                        notificationDetails.actionTarget = jsn.getString("actionTarget");
                        notificationDetails.actionText = jsn.getString("actionText");
                        notificationDetails.actionUrl = jsn.getString("actionUrl");
                        notificationDetails.pageUrlCond = jsn.getString("pageUrlCond");
                        notificationDetails.bgColor = jsn.getString("bgColor");
                        notificationDetails.ctaBgColor = jsn.getString("ctaBgColor");
                        notificationDetails.ctaColor = jsn.getString("ctaColor");
                        notificationDetails.fontColor = jsn.getString("fontColor");
                        // Zero means show after timeDelayPage; any other value hands the
                        // notification to ScrollTracker instead.
                        notificationDetails.scrollMode = jsn.getInt("scroll");
                        notificationDetails.position = jsn.getInt("pos");
                        // In checkCustomRules, 1 requires every rule to pass; any other value
                        // accepts the first passing rule.
                        notificationDetails.customRuleMatchMode = jsn.getInt("customRuleGC");
                        notificationDetails.customRule = jsn.getJSONArray("customRule");
                        notificationDetails.actionParams = jsn.getJSONArray("actionParams");
                        // Interval applied by showNotifications to the app_launches count; 0
                        // disables it.
                        notificationDetails.appLaunchInterval = jsn.getInt("appLaunches");
                    } catch (JSONException e) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-RIAN", "Error24 = " + e, 0);
                        continue;
                    }

                    // From here on each field is optional: a read failure is logged, the field
                    // keeps its default, and the entry is still considered.
                    try {
                        notificationDetails.animation = jsn.getString("animation");
                    } catch (JSONException e) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-RIAN", "Error7 = " + e, 0);
                    }

                    try {
                        notificationDetails.ctaTemplate = jsn.getInt("ctaTemplate");
                    } catch (JSONException e) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-RIAN", "Error8 = " + e, 0);
                    }

                    try {
                        notificationDetails.appVersionRanges = jsn.getJSONArray("app_version");
                    } catch (JSONException e) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-RIAN", "Error9 = " + e, 0);
                    }
                    try {
                        notificationDetails.osVersionRanges = jsn.getJSONArray("os_version");
                    } catch (JSONException e) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-RIAN", "Error10 = " + e, 0);
                    }
                    try {
                        // Compared against the stored entry's count in isWithinLaunchLimit.
                        notificationDetails.maxTimesPerAppLaunch = jsn.getInt("noOfTimesPerAL");
                    } catch (JSONException e) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-RIAN", "Error11 = " + e, 0);
                    }

                    try {
                        notificationDetails.width = jsn.getInt("width");
                    } catch (JSONException e) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-RIAN", "Error12 = " + e, 0);
                    }
                    try {
                        notificationDetails.height = jsn.getInt("height");
                    } catch (JSONException e) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-RIAN", "Error13 = " + e, 0);
                    }
                    try {
                        notificationDetails.actionExtra = jsn.getJSONObject("actionExtra");
                    } catch (JSONException e) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-RIAN", "Error14 = " + e, 0);
                    }

                    try {
                        notificationDetails.actionExtraTwo = jsn.getJSONObject("actionExtraTwo");
                    } catch (JSONException e) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-RIAN", "Error15 = " + e, 0);
                    }

                    try {
                        notificationDetails.actionTargetTwo = jsn.getString("actionTargetTwo");
                    } catch (JSONException e) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-RIAN", "Error16 = " + e, 0);
                    }

                    try {
                        notificationDetails.actionTextTwo = jsn.getString("actionTextTwo");
                    } catch (JSONException e) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-RIAN", "Error17 = " + e, 0);
                    }

                    try {
                        notificationDetails.actionUrlTwo = jsn.getString("actionUrlTwo");
                    } catch (JSONException e) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-RIAN", "Error18 = " + e, 0);
                    }

                    try {
                        notificationDetails.actionParamsTwo = jsn.getJSONArray("actionParamsTwo");
                    } catch (JSONException e) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-RIAN", "Error19 = " + e, 0);
                    }

                    // Catches Exception instead of JSONException; the outcome is the same, and the
                    // field keeps its default.
                    try {
                        notificationDetails.closeButton = jsn.getString("close_btn");
                    } catch (Exception e) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-RIAN", "Error20 = " + e, 0);
                    }

                    try {
                        notificationDetails.repeatClick = jsn.getString("repeat_click");
                    } catch (Exception e) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-RIAN", "Error21 = " + e, 0);
                    }

                    try {
                        notificationDetails.repeatClose = jsn.getString("repeat_close");
                    } catch (Exception e) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-RIAN", "Error22 = " + e, 0);
                    }

                    try {
                        notificationDetails.dynamicTokens = jsn.getJSONObject("dynamicTokens");
                    } catch (JSONException e) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-RIAN", "Error23 = " + e, 0);
                        // Falling back to an empty object lets replaceTokens iterate keys without
                        // a null check; with no tokens it simply returns true.
                        notificationDetails.dynamicTokens = new JSONObject();
                    }
                    try {
                        // hideTokens and pageUrls share one try, so if either is missing the entry
                        // stays out of notificationsToShow, but the loop carries on with the next
                        // entry.
                        notificationDetails.hideTokens = jsn.getInt("hideTokens");
                        // An empty pageUrls array places no page restriction, so the entry is
                        // added whatever the page.
                        JSONArray pageUrls = jsn.getJSONArray("pageUrls");
                        if (pageUrls == null || pageUrls.length() == 0) {
                            notificationsToShow.add(notificationDetails);
                            continue;
                        }
                        // Only "0" and "1" are handled; any other pageUrlCond leaves the entry
                        // out. Example: with activityName "Cart" and pageUrls ["Home","Cart"],
                        // condition "0" adds the entry once and stops scanning, while condition
                        // "1" excludes it.
                        if (notificationDetails.pageUrlCond.equals("0")) {
                            // 0 = "showOnPages".
                            for (int j = 0; j < pageUrls.length(); j++) {
                                String pageName = pageUrls.getString(j);
                                if (pageName.equals(activityName)) {
                                    notificationsToShow.add(notificationDetails);
                                    break;
                                }
                            }
                        } else if (notificationDetails.pageUrlCond.equals("1")) {
                            // 1 = "hideOnPages".
                            boolean isMatch = false;
                            // The whole array is scanned; a match anywhere excludes the entry.
                            for (int j = 0; j < pageUrls.length(); j++) {
                                String pageName = pageUrls.getString(j);
                                if (pageName.equals(activityName)) {
                                    isMatch = true;
                                }
                            }
                            if (!isMatch) {
                                notificationsToShow.add(notificationDetails);
                            }

                        }

                    } catch (JSONException e) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-RIAN", "Error24 = " + e, 0);
                    }
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-RIAN", "Error25 = " + e, 0);
                    // an unexpected error stops parsing the remaining notifications
                    break;
                }
            }
        }
        // Runs after the loop, so entries accepted before an early break are still stored.
        saveDailyList(toStoredList(notificationsToShow));
    }

    /**
     * Returns the index of the nth occurrence of value in str, or 0 when there are fewer than nth
     * occurrences or str is null. Example: ("1.2.3", ".", 2) finds the first dot at 1, the next
     * one at 3, and returns 3; ("1.2", ".", 2) returns 0. An nth of 1 or less returns the first
     * occurrence. Callers treat 0 as not found.
     */
    public static int indexOfNth(String str, String value, int nth) {
        try {
            int offset = str.indexOf(value);
            for (int i = 1; i < nth; i++) {
                if (offset == -1) {
                    return 0;
                }
                // Searching from offset + 1 moves past the previous match, so the same dot is not
                // counted twice.
                offset = str.indexOf(value, offset + 1);
            }
            return offset == -1 ? 0 : offset;
        } catch (Exception ignored) {

        }
        return 0;
    }

    /**
     * From Honeycomb on, plain execute runs AsyncTasks one at a time on a shared serial executor;
     * the thread pool lets this fetch run alongside other tasks.
     */
    @SuppressLint("ObsoleteSdkInt")
    public void startFetchTask() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new NotificationFetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new NotificationFetchTask().execute();
        }

    }

    /**
     * An inner class, so the background thread can fill notificationsToShow on this manager; it
     * keeps a reference to the manager until it finishes.
     */
    @SuppressLint("StaticFieldLeak")
    public class NotificationFetchTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {

                // Any exception from reading or parsing is caught below, so the task still reaches
                // onPostExecute, and showNotifications runs on whatever list was built.
                JSONArray notifications = AppHelper.getInstance(context).readJsonArrayFile(context, notificationsFileName, 10);

                // A null or empty array skips both parsing and the daily list update.
                if (notifications != null && notifications.length() > 0) {

                    parseNotifications(notifications);
                }

            } catch (Exception e) {

                Logger.log(context, Logger.LogLevel.INFO, "NV-RIAN", "Error40 = " + e, 0);

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);

            // Runs on the main thread once doInBackground has returned, so it sees the list built
            // there.
            showNotifications();
        }
    }

    /**
     * A context that is not an Activity makes the cast throw ClassCastException, which is caught,
     * so callers get null instead.
     */
    public Activity getActivity(Context context) {
        try {
            return (Activity) context;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure: view limit, launch limit, token
     * replacement, custom rules, launch interval, app and OS version, never-show list and
     * suspension. replaceTokens rewrites description in place, so it runs only after both limits
     * pass, but before the checks that may still reject the entry.
     */
    public void showNotifications() {
        Logger.log(Logger.LogLevel.INFO, "NV-RIAN", "InShwtmplts!!!!!!", 1);
        // One tracker serves every scroll-mode notification in this pass.
        ScrollTracker scrollTracker = new ScrollTracker(this);
        try {
            if (notificationsToShow != null) {
                for (int index = 0; index < notificationsToShow.size(); index++) {
                    // Created per notification and captured by that notification's posted
                    // runnable.
                    InAppNotifier notifier = new InAppNotifier(context);
                    String nId = notificationsToShow.get(index).notificationId;
                    NotificationDetails notificationDetails = notificationsToShow.get(index);
                    // Read fresh on each iteration; this code only reads app_launches.
                    int appLaunchCount = prefs.getInt("app_launches", 0);
                    Logger.log(Logger.LogLevel.INFO, "NV-RIAN", "AppLaunchCount = " + appLaunchCount, 1);

                    // isWithinViewLimit and isWithinLaunchLimit each reload the stored list, and
                    // an id missing from it passes both.
                    boolean viewCountCheck = isWithinViewLimit(nId, notificationDetails);

                    if (viewCountCheck && isWithinLaunchLimit(nId, notificationDetails)
                            && replaceTokens(notificationDetails.dynamicTokens, notificationDetails)
                            && checkCustomRules(notificationDetails, customUserData)) {
                        boolean firstCheck = isFirstView(nId, false);
                        // A notification never viewed before skips the launch interval. After that
                        // it shows only on launches that are a multiple of appLaunchInterval: with
                        // an interval of 3, launch counts 3, 6 and 9 pass, while 4 and 5 are
                        // skipped; an interval of 0 sets no interval. isFirstView is called with
                        // false here, so this check records nothing.
                        if (!firstCheck && notificationDetails.appLaunchInterval != 0
                                && appLaunchCount % notificationDetails.appLaunchInterval != 0) {
                            continue;
                        }

                        // isNeverShowAgain and isSuspended run last; isSuspended may also rewrite
                        // NV_ClosedNotificationList when a suspension has expired.
                        if (isAppVersionMatch(notificationDetails) && isOsVersionMatch(notificationDetails)
                                && !isNeverShowAgain(nId) && !isSuspended(nId)) {
                            Logger.log(context, Logger.LogLevel.INFO, "NV-RIAN", "InAllChckClrd!!!!", 0);

                            // Example: a timeDelayPage of 5 gives a 5000 ms delay; 0 posts the
                            // display for the next handler turn.
                            int delay = (notificationDetails.timeDelayPage) * 1000;

                            // The runnables need the manager itself; inside an anonymous class,
                            // this would refer to the Runnable.
                            final InAppManager instance = this;
                            if (notificationDetails.scrollMode == 0) {
                                // Both counts are incremented when the display is scheduled,
                                // before the delay runs. They therefore rise even if the runnable
                                // later finds the activity finishing, or if the template and
                                // position match no branch below.
                                incrementViewCount(nId);
                                incrementLaunchCount(nId);
                                // Template codes select the display: "1" alert dialog, "2" confirm
                                // dialog, "3" and "7" popup with mode 0 or 1, "101" popup with
                                // tokenValues, "4" and "102" full screen mode 0, "8" full screen
                                // mode 1. "5" or "6" give a linear banner at position 0 or a
                                // relative banner at position 1. Any other combination shows
                                // nothing.
                                if (notificationDetails.template.equals("1")) {
                                    // Each runnable re-checks the activity when it fires, since
                                    // the delay may outlast the page that scheduled it.
                                    NotifyVisitorsImpl.handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Activity activity = getActivity(context);
                                            // isFinishing keeps the display from being attached to
                                            // an activity that is already closing.
                                            if (activity != null && !activity.isFinishing()) {
                                                notifier.showAlertDialog(context, notificationDetails, instance);
                                            }
                                        }
                                    }, delay);

                                } else if (notificationDetails.template.equals("2")) {
                                    NotifyVisitorsImpl.handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Activity activity = getActivity(context);
                                            if (activity != null && !activity.isFinishing()) {
                                                notifier.showConfirmDialog(notificationDetails, instance);
                                            }
                                        }
                                    }, delay);

                                } else if (notificationDetails.template.equals("3")) {
                                    NotifyVisitorsImpl.handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Activity activity = getActivity(context);
                                            if (activity != null && !activity.isFinishing()) {
                                                notifier.showPopupNotification(notificationDetails, instance, 0, null);
                                            }
                                        }
                                    }, delay);

                                } else if (notificationDetails.template.equals("7")) {
                                    NotifyVisitorsImpl.handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Activity activity = getActivity(context);
                                            if (activity != null && !activity.isFinishing()) {
                                                notifier.showPopupNotification(notificationDetails, instance, 1, null);
                                            }
                                        }
                                    }, delay);

                                } else if (notificationDetails.template.equals("101")) {
                                    NotifyVisitorsImpl.handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Activity activity = getActivity(context);
                                            if (activity != null && !activity.isFinishing()) {
                                                notifier.showPopupNotification(notificationDetails, instance, 0, tokenValues);
                                            }
                                        }
                                    }, delay);

                                } else if (notificationDetails.template.equals("4") || notificationDetails.template.equals("102")) {
                                    NotifyVisitorsImpl.handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Activity activity = getActivity(context);
                                            if (activity != null && !activity.isFinishing()) {
                                                notifier.showFullScreenPopup(notificationDetails, instance, 0, tokenValues);
                                            }
                                        }
                                    }, delay);

                                } else if (notificationDetails.template.equals("8")) {
                                    NotifyVisitorsImpl.handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Activity activity = getActivity(context);
                                            if (activity != null && !activity.isFinishing()) {
                                                notifier.showFullScreenPopup(notificationDetails, instance, 1, tokenValues);
                                            }
                                        }
                                    }, delay);

                                } else if (notificationDetails.template.equals("5") && notificationDetails.position == 0) {
                                    NotifyVisitorsImpl.handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Activity activity = getActivity(context);
                                            if (activity != null && !activity.isFinishing()) {
                                                notifier.showLinearBanner(notificationDetails, instance, 0);
                                            }
                                        }
                                    }, delay);

                                } else if (notificationDetails.template.equals("5") && notificationDetails.position == 1) {
                                    NotifyVisitorsImpl.handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Activity activity = getActivity(context);
                                            if (activity != null && !activity.isFinishing()) {
                                                notifier.showRelativeBanner(notificationDetails, instance, 0);
                                            }
                                        }
                                    }, delay);

                                } else if (notificationDetails.template.equals("6") && notificationDetails.position == 0) {
                                    NotifyVisitorsImpl.handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Activity activity = getActivity(context);
                                            if (activity != null && !activity.isFinishing()) {
                                                notifier.showLinearBanner(notificationDetails, instance, 1);
                                            }
                                        }
                                    }, delay);

                                } else if (notificationDetails.template.equals("6") && notificationDetails.position == 1) {
                                    NotifyVisitorsImpl.handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Activity activity = getActivity(context);
                                            if (activity != null && !activity.isFinishing()) {
                                                notifier.showRelativeBanner(notificationDetails, instance, 1);
                                            }
                                        }
                                    }, delay);

                                }
                            } else {
                                // Scroll-mode notifications are neither counted nor posted here;
                                // this path only registers the notification with the tracker.
                                scrollTracker.attachScrollListener(notificationDetails);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // One failing notification stops the loop, so later entries in the list are not
            // processed.
            Logger.log(context, Logger.LogLevel.ERROR, "NV-RIAN", "Error1 = " + ex, 0);

        }
    }

    /**
     * Returns true if nID is absent from the ViewedIds set; with isToAdd true it also records nID,
     * so later calls return false. showNotifications passes false, so that call only reads.
     */
    public boolean isFirstView(String nID, boolean isToAdd) {
//      return false if not first_view.
        boolean isFirstView = true;
        SharedPreferences.Editor edit = prefs.edit();
        // The set returned by getStringSet must not be modified, so the ids are copied into newSet
        // before anything is added.
        Set<String> viewedIds = prefs.getStringSet("ViewedIds", null);
        Set<String> newSet = new HashSet<>();
        if (viewedIds != null) {
            for (String storedId : viewedIds) {
                newSet.add(storedId);
                // The break happens only when nID is found, and then nothing is written; whenever
                // a write happens the loop has run to the end, so newSet holds every earlier id.
                if (storedId.equals(nID)) {
                    isFirstView = false;
                    break;
                }
            }
        }
        if (isFirstView && isToAdd) {
            newSet.add(nID);
            edit.putStringSet("ViewedIds", newSet);
            edit.apply();
        }
        Logger.log(Logger.LogLevel.INFO, "NV-RIAN", "checkIfFirstView!!!!!!" + isFirstView, 1);
        return isFirstView;
    }

    /**
     * Unlike isFirstView, this always records nID on a first call: the first call for an id
     * returns true, and every later one returns false.
     */
    public boolean isFirstClick(String nID) {
//      return false if not first_click.
        boolean isFirstClick = true;
        SharedPreferences.Editor edit = prefs.edit();
        Set<String> clickedIds = prefs.getStringSet("ClickedIds", null);
        Set<String> newSet = new HashSet<>();
        if (clickedIds != null) {
            for (String storedId : clickedIds) {
                newSet.add(storedId);
                if (storedId.equals(nID)) {
                    isFirstClick = false;
                    break;
                }
            }
        }
        if (isFirstClick) {
            newSet.add(nID);
            edit.putStringSet("ClickedIds", newSet);
            edit.apply();
        }
        return isFirstClick;
    }

    /**
     * Hands the manager and this notification to InAppStatsSender and sends at once.
     */
    public void displayNotification(NotificationDetails n) {

        InAppStatsSender messageSender = new InAppStatsSender(this, n);
        messageSender.send();
    }

    /**
     * Looks up the stored entry by label and allows the notification while its priority is below
     * maxViewsPerUser. Example: with maxViewsPerUser 3, priorities 0, 1 and 2 pass and 3 blocks. A
     * missing list, a missing entry or any exception lets it through.
     */
    public boolean isWithinViewLimit(String id, NotificationDetails n) {
//        eliminate notices with view count beyond limit.
        try {
            ArrayList<PopupInfo> details = storage.loadListByName("NotificationLists");
            if (details != null) {
                for (int j = 0; j < details.size(); j++) {
                    // Only the first entry with this label is checked.
                    if (id.equals(details.get(j).label)) {
//                         check for max count. priority stores the view count per user.
                        if (details.get(j).priority < n.maxViewsPerUser) {
                            Logger.log(Logger.LogLevel.INFO, "NV-RIAN", "checkMaxCount!!!!!!true", 0);
                            return true;
                        } else {
                            Logger.log(Logger.LogLevel.INFO, "NV-RIAN", "checkMaxCount!!!!!!false", 0);
                            return false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-RIAN", "Error2 = " + e, 0);
        }
        return true;
    }

    /**
     * Same lookup as isWithinViewLimit, but against count and maxTimesPerAppLaunch. With a limit
     * of 1, the first scheduled display raises count to 1 and blocks further displays for as long
     * as the stored count stays there.
     */
    public boolean isWithinLaunchLimit(String id, NotificationDetails n) {
//        eliminate notices with view count per app launch beyond limit.
        try {
            ArrayList<PopupInfo> details = storage.loadListByName("NotificationLists");
            if (details != null) {
                for (int j = 0; j < details.size(); j++) {
                    if (id.equals(details.get(j).label)) {
//                  check for max count.
                        if (details.get(j).count < n.maxTimesPerAppLaunch) {
                            Logger.log(Logger.LogLevel.INFO, "NV-RIAN", "MaxCountLaunch!!!!!!true", 0);
                            return true;
                        } else {
                            Logger.log(Logger.LogLevel.INFO, "NV-RIAN", "MaxCountLaunch!!!!!!false", 0);
                            return false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-RIAN", "Error3 = " + e, 0);
        }
        return true;
    }

    /**
     * True only when id appears as a label in "NeverShowList"; a missing list or any error reads
     * as false, so the notification may show.
     */
    public boolean isNeverShowAgain(String id) {
        boolean result = false;
        try {
            ArrayList<PopupInfo> details = storage.loadListByName("NeverShowList");
            if (details != null) {
                for (int j = 0; j < details.size(); j++) {
                    if (id.equals(details.get(j).label)) {
                        Logger.log(Logger.LogLevel.INFO, "NV-RIAN", "IsNeverShowAgain!!!!!!true", 1);
                        return true;
                    }
                }
            }
            Logger.log(Logger.LogLevel.INFO, "NV-RIAN", "IsNeverShowAgain!!!!!!false", 0);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-RIAN", "Error4 = " + e, 0);
        }
        return result;
    }

    /**
     * Load, modify, save: after the first matching entry's priority is incremented, the whole list
     * is rewritten. An id not in the list changes nothing.
     */
    public void incrementViewCount(String nID) {
        try {
            ArrayList<PopupInfo> details = storage.loadListByName("NotificationLists");
            if (details != null) {
                for (int j = 0; j < details.size(); j++) {
                    if (nID.equals(details.get(j).label)) {
                        details.get(j).priority++;
                        // Saving inside the loop writes the list only once, because the break
                        // follows immediately.
                        storage.saveList(details, "NotificationLists");
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-RIAN", "Error5 = " + e, 0);
        }
    }

    /**
     * Same pattern as incrementViewCount, applied to count instead of priority.
     */
    public void incrementLaunchCount(String nID) {
//      increments the count of notification viewed in a single session of the app.
        try {
            ArrayList<PopupInfo> details = storage.loadListByName("NotificationLists");
            if (details != null) {
                for (int j = 0; j < details.size(); j++) {
                    if (nID.equals(details.get(j).label)) {
                        details.get(j).count++;
                        storage.saveList(details, "NotificationLists");
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-RIAN", "Error6 = " + e, 0);
        }
    }

    /**
     * True when the app's version code falls inside any range; ranges use "d" as the start and "e"
     * as the end and include both ends. No ranges means no restriction.
     */
    public boolean isAppVersionMatch(NotificationDetails n) {

        boolean result = false;

        double startVersion = 0.0;
        double endVersion = 2100000000.0;
        // The version code is converted to double to compare with the parsed bounds.
        double appVersion = AppHelper.getInstance(context).getVersionCode();

        if (n.appVersionRanges == null || n.appVersionRanges.length() == 0) {
            return true;
        }

        // startVersion and endVersion are declared outside the loop. A bound that is missing or
        // fails to parse therefore keeps its value from the previous range, or the 0.0 and
        // 2100000000.0 defaults for the first range.
        for (int j = 0; j < n.appVersionRanges.length(); j++) {
//            start version.
            int index = 0;
            try {
                String startText = n.appVersionRanges.getJSONObject(j).getString("d");
                // Cuts the text before the second dot so Double.parseDouble accepts it, so "2.5.1"
                // becomes "2.5"; text with fewer than two dots is parsed whole.
                index = indexOfNth(startText, ".", 2);
                if (index != 0) {
                    startText = startText.substring(0, index);
                }
                startVersion = Double.parseDouble(startText);
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, "NV-RIAN", "Error26 = " + e, 0);
            }

//            end version
            index = 0;
            try {
                String endText = n.appVersionRanges.getJSONObject(j).getString("e");
                index = indexOfNth(endText, ".", 2);
                if (index != 0) {
                    endText = endText.substring(0, index);
                }
                endVersion = Double.parseDouble(endText);
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, "NV-RIAN", "Error27 = " + e, 0);
            }

            // Example: version code 12 against the range "10" to "15" matches and stops the loop;
            // against "1.2.3" to "1.9" it is above 1.9, so the next range is tried.
            if (appVersion >= startVersion && appVersion <= endVersion) {
                result = true;
                break;
            }
        }
        Logger.log(Logger.LogLevel.INFO, "NV-RIAN", "AppVersion = " + result, 1);
        return result;
    }

    /**
     * Same scheme as isAppVersionMatch, using the device OS version. Here too the bounds live
     * outside the loop, so a missing or unparseable one carries over from the previous range, with
     * 0.0 and 1000 as the starting defaults.
     */
    public boolean isOsVersionMatch(NotificationDetails n) {
        boolean result = false;
        double startVersion = 0.0;
        double endVersion = 1000;
        double osVersion = AppHelper.getInstance(context).getOsVersion();
        if (n.osVersionRanges == null || n.osVersionRanges.length() == 0) {
            return true;
        }
        for (int j = 0; j < n.osVersionRanges.length(); j++) {
//            start version.
            int index = 0;
            try {
                String startText = n.osVersionRanges.getJSONObject(j).getString("d");
                index = indexOfNth(startText, ".", 2);
                if (index != 0) {
                    startText = startText.substring(0, index);
                }
                startVersion = Double.parseDouble(startText);
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, "NV-RIAN", "Error28 = " + e, 0);
            }
//            end version
            try {
                String endText = n.osVersionRanges.getJSONObject(j).getString("e");
                // index is not reset before this step, but indexOfNth overwrites it before use.
                index = indexOfNth(endText, ".", 2);
                if (index != 0) {
                    endText = endText.substring(0, index);
                }
                endVersion = Double.parseDouble(endText);
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, "NV-RIAN", "Error29 = " + e, 0);
            }
            // Example: OS version 9.0 with ranges [{"d":"8","e":"10"}] matches.
            if (osVersion >= startVersion && osVersion <= endVersion) {
                result = true;
                break;
            }
        }
        Logger.log(Logger.LogLevel.INFO, "NV-RIAN", "OSVersion = " + result, 1);
        return result;
    }

    /**
     * Each rule names a user-data key in "e", a data type in "d", a comparison code in "c" and a
     * value in "v". Type "0" is string (0 equals, 1 not equals, 4 contains, 5 not contains). Types
     * "1" integer and "2" date in yyyy-MM-dd take 0 equals, 1 not equals, 2 greater or after, 3
     * less or before. Type "3" is boolean (0 equals, 1 not equals). Any other code, a missing key
     * or a thrown exception leaves that rule false.
     */
    public boolean checkCustomRules(NotificationDetails n, JSONObject userDataObject) {
        boolean result = false;
        JSONArray rules = n.customRule == null ? new JSONArray() : n.customRule;

        // No rules at all means no restriction.
        if (rules.length() == 0) {
            return true;
        }
        for (int i = 0; i < rules.length(); i++) {
            // Reset for each rule so an earlier pass cannot carry into this one.
            result = false;
            try {
                String keyName = rules.getJSONObject(i).getString("e");
                // A key the user data lacks leaves result false for this rule; a null
                // userDataObject throws here and is caught below, with the same outcome.
                if (userDataObject.has(keyName)) {
                    String comparison = rules.getJSONObject(i).getString("c");
                    String dataType = rules.getJSONObject(i).getString("d");

                    switch (dataType) {
                        case "0": {
                            // string
                            String ruleValue = rules.getJSONObject(i).getString("v");
                            String keyValue = userDataObject.getString(keyName);

                            switch (comparison) {
                                case "0":
                                    // Case-sensitive exact match.
                                    result = (keyValue.equals(ruleValue));
                                    break;
                                case "1":
                                    result = !(keyValue.equals(ruleValue));
                                    break;
                                case "4":
                                    // Substring test, so "premium_gold" contains "gold".
                                    result = (keyValue.contains(ruleValue));
                                    break;
                                case "5":
                                    result = !(keyValue.contains(ruleValue));
                                    break;
                            }
                            break;
                        }
                        case "1": {
                            // number
                            int ruleValue = rules.getJSONObject(i).getInt("v");
                            // getInt also converts numeric strings; a value that is neither a
                            // number nor a numeric string throws, and the rule fails.
                            int keyValue = userDataObject.getInt(keyName);

                            switch (comparison) {
                                case "0":
                                    result = (keyValue == ruleValue);
                                    break;
                                case "1":
                                    result = !(keyValue == ruleValue);
                                    break;
                                case "2":
                                    result = (keyValue > ruleValue);
                                    break;
                                case "3":
                                    result = (keyValue < ruleValue);
                                    break;
                            }
                            break;
                        }
                        case "2": {
                            // date
                            String ruleValue = rules.getJSONObject(i).getString("v");
                            String keyValue = userDataObject.getString(keyName);

                            Date userDate = null;
                            Date ruleDate = null;
                            // Both values parse to midnight in the default time zone, so
                            // comparisons work on whole days; parse ignores any text after the
                            // date part.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

                            try {
                                userDate = sdf.parse(keyValue);
                                ruleDate = sdf.parse(ruleValue);
                            } catch (Exception e) {
                                Logger.log(Logger.LogLevel.ERROR, "NV-RIAN", "Error32 = " + e, 0);
                            }
                            switch (comparison) {
                                case "0":
                                    result = (userDate.equals(ruleDate));
                                    break;

                                case "1":
                                    result = !(userDate.equals(ruleDate));
                                    break;

                                case "2":
                                    result = (userDate.after(ruleDate));
                                    break;

                                case "3":
                                    result = (userDate.before(ruleDate));
                                    break;
                            }


                            break;
                        }
                        case "3":
                            // boolean
                            boolean ruleValue = rules.getJSONObject(i).getBoolean("v");
                            // getBoolean also accepts the strings "true" and "false".
                            boolean keyValue = userDataObject.getBoolean(keyName);

                            switch (comparison) {

                                case "0":
                                    result = (keyValue == ruleValue);
                                    break;

                                case "1":
                                    if (keyValue != ruleValue) {
                                        result = true;
                                    }

                                    break;
                            }
                            break;
                    }
                }
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, "NV-RIAN", "Error33 = " + e, 0);

            }
            // In mode 1, a passing rule continues, only the last one returns true, and the first
            // failure returns false; any other mode returns true on the first pass. Example: rules
            // [age > 18, city equals "X"] with user data {age: 20, city: "Y"} return false in mode
            // 1, but true in mode 0 at the first rule.
            if (result) {

                if (n.customRuleMatchMode != 1) {
                    Logger.log(Logger.LogLevel.INFO, "NV-RIAN", "tokensCheck2 !!!!!!true", 0);
                    return true;
                } else {

                    if (i == rules.length() - 1) {
                        Logger.log(Logger.LogLevel.INFO, "NV-RIAN", "tokensCheck1 !!!!!!true", 0);
                        return true;

                    } else {
                        continue;
                    }
                }
            } else if (n.customRuleMatchMode == 1) {
                Logger.log(Logger.LogLevel.INFO, "NV-RIAN", "tokensCheck3 !!!!!!false", 0);
                return false;
            }
        }
        // Reached only in any-match mode when no rule passed, so result is false here.
        Logger.log(Logger.LogLevel.INFO, "NV-RIAN", "tokensCheck4 !!!!!!" + result, 1);
        return result;
    }

    /**
     * For each key of tokens, a value in tokenValues replaces every "[[key]]" in description.
     * Without one, hideTokens 0 uses the fallback from tokens, and hideTokens 1 rejects the
     * notification. Example: "Hi [[name]]" with tokens {name: "there"} becomes "Hi there" when
     * tokenValues lacks name, or "Hi friend" when tokenValues maps name to "friend". Edits persist
     * in notificationDetails.description.
     */
    public boolean replaceTokens(JSONObject tokens, NotificationDetails notificationDetails) {
        ArrayList<String> tokenList = new ArrayList<>();
        // Keys are copied into a list first so the loop below can index them.
        Iterator<String> itr = tokens.keys();
        while (itr.hasNext()) {
            String key = itr.next();
            tokenList.add(key);
        }
        for (int i = 0; i < tokenList.size(); i++) {
            // With tokenValues null, no key is replaced or checked, and the method returns true.
            if (tokenValues != null) {
                if (tokenValues.has(tokenList.get(i))) {
                    try {
                        notificationDetails.description = notificationDetails.description.replace("[[" + tokenList.get(i) + "]]", tokenValues.getString(tokenList.get(i)));
                    } catch (JSONException e) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-RIAN", "Error34 = " + e, 0);
                    }
                } else if (notificationDetails.hideTokens == 0) {
                    try {
                        notificationDetails.description = notificationDetails.description.replace("[[" + tokenList.get(i) + "]]", tokens.getString(tokenList.get(i)));
                    } catch (JSONException e) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-RIAN", "Error35 = " + e, 0);
                    }
                } else if (notificationDetails.hideTokens == 1) {
                    // Replacements made for earlier keys stay in the description even though the
                    // notification is rejected; any hideTokens value other than 0 and 1 just
                    // leaves the placeholder and moves on.
                    Logger.log(Logger.LogLevel.INFO, "NV-RIAN", "tokensCheck!!!!!!false", 0);
                    return false;
                }
            }
        }
        Logger.log(Logger.LogLevel.INFO, "NV-RIAN", "tokensCheck!!!!!!true", 0);
        return true;
    }

    /**
     * Stored entries carry only the id as label and a priority copied from the notification; count
     * is left at its default.
     */
    public ArrayList<PopupInfo> toStoredList(ArrayList<NotificationDetails> arrayList) {
        ArrayList<PopupInfo> result = new ArrayList<>();
        if (arrayList != null) {
            for (int i = 0; i < arrayList.size(); i++) {
                NotificationDetails notificationDetails = arrayList.get(i);
                PopupInfo details = new PopupInfo();
                details.label = notificationDetails.notificationId;
                details.priority = notificationDetails.priority;
                result.add(details);
            }
        }
        return result;
    }

    /**
     * Keeps "NotificationLists" to one day. On a new day the stored list is replaced by arrayList,
     * whose entries are as toStoredList built them; on the same day, new ids are appended and
     * existing entries keep their counts. Dates are compared as dd/MM/yyyy days, and currentDate
     * is rewritten to today at the end.
     */
    @SuppressLint("SimpleDateFormat")
    public void saveDailyList(ArrayList<PopupInfo> arrayList) {

        Date today, storedDay;

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        String currentDate = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        // On first run no date is stored, so it defaults to today and takes the same-day branch.
        String storedDate = prefs.getString("currentDate", currentDate);

        today = null;
        storedDay = null;
        try {
            today = sdf.parse(currentDate);
            storedDay = sdf.parse(storedDate);

        } catch (ParseException e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-RIAN", "Error36 = " + e, 0);
        }

        // A stored date later than today, for example after the clock moved back, matches neither
        // branch and leaves the list untouched.
        if (storedDay.compareTo(today) < 0) {
            storage.clearList("NotificationLists");
            storage.saveList(arrayList, "NotificationLists");

        } else if (storedDay.compareTo(today) == 0) {

//    if both dates are equal, the existing list is not deleted; the new notifications are just added to it.
            ArrayList<PopupInfo> details = storage.loadListByName("NotificationLists");
            if (details != null) {
//                1.add new notifications to pre-existing.
                for (int i = 0; i < arrayList.size(); i++) {
                    boolean isDuplicate = false;
                    for (int j = 0; j < details.size(); j++) {
                        // Entries match by label, so a notification already tracked today keeps
                        // its stored counts instead of being reset.
                        if (details.get(j).label.equals(arrayList.get(i).label)) {
                            isDuplicate = true;
                            break;
                        }
                    }
                    if (!isDuplicate) {
                        details.add(arrayList.get(i));
                    }
                }
            } else {
                // There is no stored list yet, so the new list is saved as is.
                details = arrayList;
            }
            storage.saveList(details, "NotificationLists");

        }
        SharedPreferences.Editor customEdit = prefs.edit();
        customEdit.putString("currentDate", "" + currentDate);
        customEdit.apply();
    }

    /**
     * Returns true while the id has an unexpired entry in NV_ClosedNotificationList or appears in
     * the session's bannerArray. Stored entries carry "nid" and a "resumeDate" in the form
     * yyyy-MM-dd HH:mm:ss. An expired entry is removed and the list saved back, so later calls
     * skip it.
     */
    boolean isSuspended(String nid) {
        boolean result = false;

        if (prefs.contains("NV_ClosedNotificationList")) {
            String list = prefs.getString("NV_ClosedNotificationList", "");
            if (!list.isEmpty()) {
                boolean isUpdated = false;
                JSONArray jsonArray;
                try {
                    jsonArray = new JSONArray(list);
                    Logger.log(Logger.LogLevel.INFO, "NV-RIAN", "-------Data Fetched from Prefs------", 2);
                    String resumeDate;
                    SimpleDateFormat sdf;
                    Date resumeTime;
                    Date now;

                    for (int i = 0; i < jsonArray.length(); i++) {
                        Logger.log(Logger.LogLevel.INFO, "NV-RIAN", "" + jsonArray.get(i), 2);
//                    get the resume date from current notification obj.
                        String storedNid = jsonArray.getJSONObject(i).getString("nid");
                        // Only the first entry with this id is examined.
                        if (storedNid.equals(nid)) {
                            resumeDate = jsonArray.getJSONObject(i).getString("resumeDate");
                            resumeTime = null;
                            now = null;
                            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            try {
                                resumeTime = sdf.parse(resumeDate);
                                now = Calendar.getInstance().getTime();
                            } catch (Exception e) {
                                Logger.log(Logger.LogLevel.ERROR, "NV-RIAN", "Error41 = " + e, 0);
                            }
                            // A negative difference keeps the notification suspended; any other
                            // value treats the entry as expired.
                            long difference = DateUtils.differenceInMillis(now, resumeTime);
                            if (difference < 0) {
                                result = true;
                                Logger.log(Logger.LogLevel.INFO, "NV-RIAN", "InApp with NID = " + nid + " will resume on " + resumeTime + ".", 0);
                            } else {
                                // JSONArray.remove exists only from API 19; on older devices the
                                // expired entry stays stored and is checked again on each call,
                                // still giving false.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    jsonArray.remove(i);
                                    isUpdated = true;
                                }
                            }
                            break;
                        }
                    }
                    // Prefs are written only when an entry was removed.
                    if (isUpdated) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("NV_ClosedNotificationList", jsonArray.toString()).apply();
                    }
                } catch (JSONException e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-RIAN", "Error42 = " + e, 0);

                }
            }
        }
        // The in-memory bannerArray is consulted only when prefs did not already suspend the id; a
        // match blocks the notification for as long as the entry stays in that array.
        if (!result && NotifyVisitorsImpl.bannerArray.length() > 0) {
            Logger.log(Logger.LogLevel.INFO, "NV-RIAN", "-------Data Fetched from SessionList------", 2);
            Logger.log(Logger.LogLevel.INFO, "NV-RIAN", "" + NotifyVisitorsImpl.bannerArray, 2);
            for (int i = 0; i < NotifyVisitorsImpl.bannerArray.length(); i++) {
                String storedNid = null;
                try {
                    storedNid = NotifyVisitorsImpl.bannerArray.getJSONObject(i).getString("nid");
                } catch (JSONException e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-RIAN", "Error43 = " + e, 0);

                }
                if (storedNid.equals(nid)) {
                    result = true;
                    Logger.log(Logger.LogLevel.ERROR, "NV-RIAN", "InApp with NID = " + nid + " will resume in next session.", 0);
                    break;
                }

            }
        }
        return result;
    }
}
