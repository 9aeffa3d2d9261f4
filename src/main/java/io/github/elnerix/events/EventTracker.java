package io.github.elnerix.events;

import android.annotation.SuppressLint;
import android.content.Context;

import io.github.elnerix.NotifyVisitorsImpl;
import io.github.elnerix.R;
import io.github.elnerix.constants.Tags;
import io.github.elnerix.internal.Logger;
import io.github.elnerix.internal.PrefsStore;
import io.github.elnerix.push2.UserRegistrar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manages the tracking and processing of events.
 */
public class EventTracker implements Tags {

    /**
     * currentEventName is set by trackEvent and trackEventWithLtv and read later by
     * enforceEventPeriod and sendPendingEvents. Failure reports therefore carry the most recent
     * name, and it is null until one of them runs. lock is shared by all instances, since the
     * pending entries are stored once per app: adding and removing an entry both hold it.
     */
    Context context;
    private String currentEventName;
    PrefsStore preferences;
    ResponseDispatcher statusReporter;
    static final Object lock = new Object();

    /**
     * Constructor for the EventTracker class.
     *
     * @param context The Context in which the event tracking is performed.
     */
    public EventTracker(Context context) {
        this.context = context;
        this.preferences = new PrefsStore(this.context);
        this.statusReporter = new ResponseDispatcher();
    }

    /**
     * Enforces the event periodicity based on the specified scope.
     *
     * @param eventScope The scope of event periodicity.
     * @param attributes Additional attributes for the event.
     */
    @SuppressLint("SimpleDateFormat")
    private void enforceEventPeriod(String eventScope, JSONObject attributes) {
        if (context != null) {
            try {
                // When no last time is stored for this event name, the event is sent at once
                // without a period check.
                String nvPrefKey = "nv_Periodicity4Event_" + currentEventName;
                String nvPeriodicEventStoredLastDate = preferences.getPrefs().getString(nvPrefKey, "");
                boolean nvShouldIncludeEventScopeValueLastDay = false;
                // This resource flag picks the comparison below: 1 makes the period inclusive
                // (>=), any other value strict (>).
                int nvShouldIncludeEventScopeValueLastDayID = context.getResources().getInteger(R.integer.nv_ShouldIncludeEventScopeValueLastDay);

                if (nvPeriodicEventStoredLastDate != null && !nvPeriodicEventStoredLastDate.isEmpty()) {
                    try {
                        String nvCurrentDate;
                        long nvDateDiff, nvDaysDiff, nvNextDay;

                        // Current Date.
                        Calendar calendar = Calendar.getInstance();
                        // Stored and current times both go through this pattern, so differences
                        // have whole-second precision. A stored value in any other form throws
                        // ParseException, which is only logged and the event is not sent.
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        nvCurrentDate = df.format(calendar.getTime());

                        Date storedDate = df.parse(nvPeriodicEventStoredLastDate);
                        Date currentDate = df.parse(nvCurrentDate);
                        nvDateDiff = currentDate.getTime() - storedDate.getTime();
                        // toDays truncates, so 6 days 23 hours counts as 6.
                        nvDaysDiff = TimeUnit.MILLISECONDS.toDays(nvDateDiff);

                        // Days left before the event may be sent again, used only in the failure
                        // text. For scope "7" and 6 elapsed days this is 1.
                        nvNextDay = Integer.parseInt(eventScope) - nvDaysDiff;

                        if (nvShouldIncludeEventScopeValueLastDayID == 1) {
                            nvShouldIncludeEventScopeValueLastDay = true;
                        }

                        // With scope "7", inclusive mode sends once 7 whole days have passed;
                        // strict mode waits until 8.
                        if (nvShouldIncludeEventScopeValueLastDay) {
                            if (nvDaysDiff >= Integer.parseInt(eventScope)) {
                                sendEventInBackground(currentEventName, eventScope, attributes);
                            } else {
                                Logger.log(Logger.LogLevel.INFO, "NV-ET", currentEventName + " event can be track once in " + eventScope + " days. It will track after " + nvNextDay + " days", 1);
                                statusReporter.postResponseWithJson(currentEventName, "fail", currentEventName + " event can be track once in " + eventScope + " days. It will track after " + nvNextDay + " days" + ".", 4.0, attributes);
                            }
                        } else {
                            if (nvDaysDiff > Integer.parseInt(eventScope)) {
                                sendEventInBackground(currentEventName, eventScope, attributes);
                            } else if (nvDaysDiff == 0) {
                                Logger.log(Logger.LogLevel.INFO, "NV-ET", currentEventName + " event can be track once in " + eventScope + " days. It will track from tomorrow or later.", 1);
                                statusReporter.postResponseWithJson(currentEventName, "fail", currentEventName + " event can be track once in " + eventScope + " days. It will track from tomorrow or later.", 5.0, attributes);
                            } else {
                                Logger.log(Logger.LogLevel.INFO, "NV-ET", currentEventName + " event can be track once in " + eventScope + " days. It will track after " + nvNextDay + " days", 1);
                                statusReporter.postResponseWithJson(currentEventName, "fail", currentEventName + " event can be track once in " + eventScope + " days. It will track after " + nvNextDay + " days" + ".", 4.1, attributes);
                            }
                        }

                    } catch (ParseException ex) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-ET", "Error6 = " + ex, 0);
                    }
                } else {
                    sendEventInBackground(currentEventName, eventScope, attributes);
                }
            } catch (Exception ex) {
                // Catches NumberFormatException from a non-numeric scope and resource lookup
                // failures. These are only logged, with no failure response posted.
                Logger.log(context, Logger.LogLevel.ERROR, "NV-ET", "Error7 = " + ex, 0);
            }
        } else {
            Logger.log(Logger.LogLevel.ERROR, "NV-ET", "Found Context NULL", 0);
            statusReporter.postResponseWithJson(currentEventName, "fail", "Context not found.", 2.2, attributes);
        }
    }

    /**
     * Tracks the event in a separate background thread using push2.EventTracker,
     * or reports a failure when analytics is inactive.
     *
     * @param eventId      The unique identifier of the event.
     * @param eventScope   The scope of the event (for ex, scope 1, 2, 3 or others.).
     * @param attributes   Additional attributes associated with the event.
     */
    private void sendEventInBackground(String eventId, String eventScope, JSONObject attributes) {
        // Start a new thread to track the event.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Check if analytics is enabled.
                boolean isAnalyticsEnabled = NotifyVisitorsImpl.analyticsEnabled;
                // The flag is read on the worker thread when it runs, not when the event was
                // handed over. Each call starts its own thread and returns before tracking begins.
                if (isAnalyticsEnabled) {

                    io.github.elnerix.push2.EventTracker eventSender = new io.github.elnerix.push2.EventTracker(eventId, eventScope, attributes);
                    eventSender.collectDetails();

                } else {
                    Logger.log(Logger.LogLevel.INFO, "NV-ET", "Found Analytics/Events Status is InActive.", 1);
                    statusReporter.postResponseWithJson(eventId, "fail", "Analytics/Events Status is InActive from NV-Panel.", 6.0, attributes);
                }

            }
        }).start();
    }

    /**
     * Removes the first pending entry matching the given event name or user ID from the local storage.
     *
     * @param eventNameOrUserID The identifier of the event or user ID to be removed.
     */
    private void removePendingEvent(String eventNameOrUserID) {
        // Called only while sendPendingEvents holds lock. Removes only the first matching entry
        // and always writes the array back, even when nothing matched. An entry without
        // "apiType", or one missing its name or ID key, throws and aborts the removal with
        // nothing written.
        try {
            String currentPendingUserEventData = preferences.getPrefs().getString("nvPendingUserEventData", null);
            if (currentPendingUserEventData != null && !currentPendingUserEventData.isEmpty()) {

                JSONArray nvAllData = new JSONArray(currentPendingUserEventData);

                if (nvAllData.length() > 0) {
                    for (int i = 0; i < nvAllData.length(); i++) {

                        String nvApiType = nvAllData.getJSONObject(i).getString("apiType");

                        if (nvApiType.equals("nv_event")) {
                            String nvExistEventName = nvAllData.getJSONObject(i).getString("eventName");
                            if (nvExistEventName.equals(eventNameOrUserID)) {
                                // Breaking right after remove(i) keeps shifted indices from being
                                // visited.
                                nvAllData.remove(i);
                                break;
                            }
                        } else if (nvApiType.equals("nv_user")) {
                            String nvExistUserID = nvAllData.getJSONObject(i).getString("userID");
                            if (nvExistUserID.equals(eventNameOrUserID)) {
                                nvAllData.remove(i);
                                break;
                            }
                        }
                    }
                }
                preferences.put("nvPendingUserEventData", String.valueOf(nvAllData));
            }
        } catch (Exception ex) {
            Logger.log(Logger.LogLevel.INFO, "NV-ET", "Error12 = " + ex, 0);
        }
    }

    /**
     * Track an event with a specified customer LTV (lifetime value)  &  the scope value for the event.
     *
     * @param eventName           The name of the event to be tracked.
     * @param eventData           A JSONObject containing additional data associated with the event.
     * @param customerLTV         The customer's lifetime value.
     * @param eventScope          The scope value for the event.
     */
    public void trackEventWithLtv(String eventName, JSONObject eventData, String customerLTV, String eventScope) {
        if (context != null) {
            currentEventName = eventName;
            try {
                // The LTV is stored before the scope is checked, so it is overwritten even when
                // the event is then rejected.
                preferences.put("ltv", customerLTV);
                if ((eventScope != null) && !(eventScope.isEmpty())) {
                    // Scopes 1 to 3 are sent directly; 4 to 6 are always rejected; 7 or more are
                    // limited to once per that many days; 0 and negatives are rejected. A
                    // non-numeric scope throws from parseInt and is only logged.
                    if (eventScope.equals("1") || eventScope.equals("2") || eventScope.equals("3")) {
                        sendEventInBackground(eventName, eventScope, eventData);
                    } else if (eventScope.equals("4") || eventScope.equals("5") || eventScope.equals("6")) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-ET", "NV_Event_Error: Invalid Scope value. Kindly refer the Example SDK Docs.", 1);
                        statusReporter.postResponseWithJson(eventName, "fail", "Invalid SCOPE value found.", 3.0, eventData);
                    } else if (Integer.parseInt(eventScope) >= 7) {
                        enforceEventPeriod(eventScope, eventData);
                    } else {
                        Logger.log(context, Logger.LogLevel.INFO, "NV-ET", "Invalid Scope found for Event Tracking!", 0);
                        statusReporter.postResponseWithJson(eventName, "fail", "Invalid SCOPE value found.", 3.1, eventData);
                    }
                } else {
                    Logger.log(context, Logger.LogLevel.INFO, "NV-ET", "Invalid Scope found for Event Tracking!", 0);
                    statusReporter.postResponseWithJson(eventName, "fail", "Invalid SCOPE value found.", 3.2, eventData);
                }
            } catch (Exception ex) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-ET", "Error1 = " + ex, 0);
            }
        } else {
            Logger.log(Logger.LogLevel.ERROR, "NV-ET", "Context not found.", 0);
            statusReporter.postResponseWithJson(eventName, "fail", "Context not found.", 2.0, eventData);
        }
    }

    /**
     * Track an event with a specified scope value.
     *
     * @param eventName          The name of the event to be tracked.
     * @param eventData          A JSONObject containing additional data associated with the event.
     * @param eventScope         The scope value for the event.
     */
    public void trackEvent(String eventName, JSONObject eventData, String eventScope) {
        if (context != null) {
            currentEventName = eventName;
            // Unlike trackEventWithLtv, the scope, even an empty one, goes to the background
            // sender unchecked.
            try {

                // Track the event in the background.
                sendEventInBackground(currentEventName, eventScope, eventData);

            } catch (Exception ex) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-ET", "Error10 = " + ex, 0);
            }
        } else {
            statusReporter.postResponseWithJson(eventName, "fail", "Context not found.", 2.1, eventData);
            Logger.log(Logger.LogLevel.ERROR, "NV-ET", "Context not found.", 0);
        }
    }

    /**
     * Add a pending entry to the list of entries awaiting processing.
     *
     * @param pendingEntry               A JSONObject describing the pending event or user entry.
     */
    public void addPendingEvent(JSONObject pendingEntry) {
        // Appends to the stored array. A missing or empty array is replaced by one holding only
        // this entry. If the stored text is not a JSON array, the error is logged and the entry is
        // dropped.
        synchronized (lock) {
            try {
                boolean nvCreateNew = true;
                if (preferences.getPrefs().contains("nvPendingUserEventData")) {
                    String currentPendingUserEventData = preferences.getPrefs().getString("nvPendingUserEventData", null);
                    JSONArray nvPendUEData = new JSONArray(currentPendingUserEventData);
                    if (nvPendUEData.length() > 0) {
                        nvCreateNew = false;
                        nvPendUEData.put(pendingEntry);
                        preferences.put("nvPendingUserEventData", String.valueOf(nvPendUEData));
                    }
                }
                if (nvCreateNew) {
                    JSONArray nvPendUEData = new JSONArray();
                    nvPendUEData.put(pendingEntry);
                    preferences.put("nvPendingUserEventData", String.valueOf(nvPendUEData));
                }
            } catch (Exception ex) {
                Logger.log(Logger.LogLevel.ERROR, "NV-ET", "Error8 = " + ex, 0);
            }
        }
    }

    /**
     * Processes the pending user registrations and events stored locally.
     */
    public void sendPendingEvents() {
        // Works on a snapshot parsed once; removePendingEvent rewrites storage but not dataArray,
        // so the indices here stay stable while entries are removed.
        try {
            boolean isAnalyticsEnabled = NotifyVisitorsImpl.analyticsEnabled;
            if (isAnalyticsEnabled) {

                if (!preferences.getPrefs().contains("nvPendingUserEventData")) return;
                String pendingUserEventData = preferences.getPrefs().getString("nvPendingUserEventData", null);

                if (pendingUserEventData == null) return;
                if (pendingUserEventData.isEmpty()) return;

                JSONArray dataArray = new JSONArray(pendingUserEventData);
                Logger.log(Logger.LogLevel.INFO, "NV-ET", "Pending Event(s) List :: " + dataArray, 0);

                if (dataArray.length() > 0) {
                    for (int i = 0; i < dataArray.length(); i++) {
                        // Holding lock is required for lock.wait; the wait pauses about 90 ms
                        // between entries and releases the monitor meanwhile. An exception on one
                        // entry skips its wait but not the later entries.
                        synchronized (lock) {
                            try {

                                JSONObject nvUserEventDataObj = dataArray.getJSONObject(i);
                                // Empty objects and entries without a non-empty "apiType" are
                                // skipped and stay in storage.
                                if (!(nvUserEventDataObj.length() <= 0)) {

                                    if (nvUserEventDataObj.has("apiType")) {
                                        String nvApiType = nvUserEventDataObj.getString("apiType");

                                        if (!nvApiType.isEmpty()) {
                                            if (nvApiType.equals("nv_user")) {

                                                String nvUserIDPending = "";
                                                String nvUserIDPendingParams = "";
                                                if (nvUserEventDataObj.has("userID"))
                                                    nvUserIDPending = nvUserEventDataObj.getString("userID");
                                                if (nvUserEventDataObj.has("params"))
                                                    nvUserIDPendingParams = nvUserEventDataObj.getString("params");

                                                UserRegistrar nvUserRegistrar = new UserRegistrar(nvUserIDPending, nvUserIDPendingParams);
                                                // The user entry is removed once registration has
                                                // been started, whatever its outcome.
                                                nvUserRegistrar.initialize();

                                                // Remove the processed user ID from pending storage.
                                                removePendingEvent(nvUserIDPending);

                                                // The break ends the whole pass after the first user
                                                // entry, so every entry after it waits for the next
                                                // call.
                                                break;
                                            } else if (nvApiType.equals("nv_event")) {
                                                String customerEventName = "";
                                                JSONObject attr = new JSONObject();
                                                String customerLTV = "";
                                                String eventScope = "";

                                                if (nvUserEventDataObj.has("eventName"))
                                                    customerEventName = nvUserEventDataObj.getString("eventName");
                                                if (nvUserEventDataObj.has("attributes")) {
                                                    String extraAttr = nvUserEventDataObj.getString("attributes");
                                                    if (!extraAttr.isEmpty()) {
                                                        attr = new JSONObject(extraAttr);
                                                    }
                                                }
                                                if (nvUserEventDataObj.has("ltv"))
                                                    customerLTV = nvUserEventDataObj.getString("ltv");
                                                if (nvUserEventDataObj.has("scope"))
                                                    eventScope = nvUserEventDataObj.getString("scope");

                                                // install is forced to scope "3" and update goes out
                                                // with its stored scope through trackEvent, which
                                                // skips scope checks. All other events go through
                                                // trackEventWithLtv, which re-checks the stored
                                                // scope and overwrites the saved LTV.
                                                if (customerEventName.equals("install")) {
                                                    trackEvent(customerEventName, attr, "3");
                                                } else if (customerEventName.equals("update")) {
                                                    trackEvent(customerEventName, attr, eventScope);
                                                } else {
                                                    // Tracking finishes on another thread, so the
                                                    // removal below runs whatever its result and deletes
                                                    // the first stored event entry with this name.
                                                    trackEventWithLtv(customerEventName, attr, customerLTV, eventScope);
                                                }

                                                // Remove the processed event from pending storage.
                                                removePendingEvent(customerEventName);

                                            }
                                        }
                                    }

                                }
                                lock.wait(90);
                            } catch (Exception ex) {
                                Logger.log(Logger.LogLevel.ERROR, "NV-ET", "Error9 = " + ex, 0);
                            }
                        }
                    }
                }
            } else {
                // Reported under currentEventName, which is null if no event has been tracked on
                // this instance.
                statusReporter.postResponse(currentEventName, "fail", "Analytics/Events Status is InActive from NV-Panel.", 6.1);
            }
        } catch (Exception ex) {
            Logger.log(Logger.LogLevel.ERROR, "NV-ET", "Error11 = " + ex, 0);
        }
    }
}
