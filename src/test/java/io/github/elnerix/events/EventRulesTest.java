/*
 * Checks the event call's scope rules and the response codes the app listener receives. Each test
 * starts the app and registers through listen, then reads each event's answer by name with
 * response and what the server recorded with serverEvent. The scope string and a stored last-sent
 * time under nv_Periodicity4Event_ plus the event name decide whether an event is sent or answered
 * with a rejection type. Brand-id metadata and connectivity decide the failure codes. The last
 * test runs the pending-queue sender on its own thread and checks that entries added during its
 * pass all remain afterwards.
 */
package io.github.elnerix.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;

import io.github.elnerix.NotifyVisitorsApi;
import io.github.elnerix.SdkTestBase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The event scope rules and the response codes the app's listener gets. */
public class EventRulesTest extends SdkTestBase {

    @Test
    public void scopeRules() throws Exception {
        startApp();
        listen();
        NotifyVisitorsApi api = NotifyVisitorsApi.getInstance(app);
        // The same pattern as the stored last-sent times, so the values written below are read
        // back as those times.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long now = System.currentTimeMillis();
        // Last-sent times of now, 3 days ago, 7 days and one minute ago, and 8 days ago, each
        // under its event's name.
        prefs.edit().putString("nv_Periodicity4Event_today", df.format(new Date(now)))
                .putString("nv_Periodicity4Event_days3", df.format(new Date(now - TimeUnit.DAYS.toMillis(3))))
                .putString("nv_Periodicity4Event_days7", df.format(new Date(now - TimeUnit.DAYS.toMillis(7) - 60000)))
                .putString("nv_Periodicity4Event_days8", df.format(new Date(now - TimeUnit.DAYS.toMillis(8)))).apply();

        api.event("s4", null, "1", "4");
        api.event("s0", null, "1", "0");
        // Scope 4 answers 3.0, scope 0 answers 3.1, an empty scope answers 3.2, and a non-numeric
        // scope gives no response at all.
        api.event("sEmpty", null, "1", "");
        api.event("sText", null, "1", "weekly");
        // An empty event name is answered under a null name with type 1.0.
        api.event("", null, "1", "1");
        api.event("today", null, "1", "7");
        api.event("days3", null, "1", "7");
        api.event("days7", null, "1", "7");
        api.event("days8", null, "1", "7");
        api.event("s3", null, "1", "3");
        waitFor("the sent events' responses", () -> response("days8") != null && response("s3") != null);

        assertEquals(3.0, response("s4").getDouble("type"), 0);
        assertEquals(3.1, response("s0").getDouble("type"), 0);
        assertEquals(3.2, response("sEmpty").getDouble("type"), 0);
        assertNull(response("sText"));
        assertEquals(1.0, response(null).getDouble("type"), 0);
        // Scope 7 or more: once per that many whole days, strictly more (nv_ShouldIncludeEventScopeValueLastDay 0).
        assertEquals(5.0, response("today").getDouble("type"), 0);
        // With scope 7 and the last send 3 days ago the event is refused, and the wait shown is 7
        // - 3 = 4 days.
        assertEquals(4.1, response("days3").getDouble("type"), 0);
        assertTrue(response("days3").getString("message").endsWith("It will track after 4 days."));
        // 7 days and one minute is still 7 whole days, not more, so it is refused like the 3-day
        // case.
        assertEquals(4.1, response("days7").getDouble("type"), 0);
        assertEquals("success", response("days8").getString("status"));
        // The accepted scope-7 event reaches the server with scope 1, while scope 3 is sent
        // unchanged.
        assertEquals("1", serverEvent("days8").get("scope"));
        assertEquals("3", serverEvent("s3").get("scope"));
        // Only the date part is compared: days8's stored time is reset to today, and scope 3
        // stores no last-sent time.
        assertEquals(df.format(new Date()).substring(0, 10), prefs.getString("nv_Periodicity4Event_days8", "").substring(0, 10));
        assertFalse(prefs.contains("nv_Periodicity4Event_s3"));
        // None of the refused events ever reaches the server.
        for (String rejected : new String[]{"s4", "s0", "sEmpty", "sText", "today", "days3", "days7"}) {
            assertNull(rejected, serverEvent(rejected));
        }
    }

    @Test
    public void failureCodesOfTheSender() throws Exception {
        startApp();
        listen();
        NotifyVisitorsApi api = NotifyVisitorsApi.getInstance(app);
        // The metadata Bundle that Robolectric serves for the app is edited in place, so later
        // sends see each change.
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;

        // The server refuses a wrong encoded brand id.
        meta.putString("notifyvisitors_bid_e", "wrong-key");
        // The refused event's attributes come back in its response, e.g. a = 1.
        api.event("badKey", new JSONObject().put("a", 1), "1", "1");
        waitFor("badKey", () -> response("badKey") != null);
        assertEquals(12.0, response("badKey").getDouble("type"), 0);
        assertEquals("Authentication error.", response("badKey").getString("message"));
        assertEquals(1, response("badKey").getJSONObject("attributes").getInt("a"));

        // No encoded brand id at all: nothing is sent.
        meta.remove("notifyvisitors_bid_e");
        api.event("noKey", null, "1", "1");
        waitFor("noKey", () -> response("noKey") != null);
        assertEquals(7.0, response("noKey").getDouble("type"), 0);
        // A key is put back so the next step fails only because the device is offline.
        meta.putString("notifyvisitors_bid_e", "standin-key-1234");

        // Offline.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline to the sender.
        shadowOf(cm).setActiveNetworkInfo(null);
        api.event("offline", null, "1", "1");
        waitFor("offline", () -> response("offline") != null);
        assertEquals(16.0, response("offline").getDouble("type"), 0);
        assertEquals("No internet found.", response("offline").getString("message"));
        assertNull(serverEvent("badKey"));
        assertNull(serverEvent("offline"));
    }

    @Test
    public void entriesQueuedWhileTheQueueIsSentAreKept() throws Exception {
        startApp();
        JSONArray queue = new JSONArray();
        // Forty scope-5 events fill the queue before the sender starts.
        for (int i = 0; i < 40; i++) queue.put(new JSONObject().put("apiType", "nv_event").put("eventName", "q" + i).put("scope", "5"));
        prefs.edit().putString("nvPendingUserEventData", queue.toString()).commit();
        // The sender runs on its own thread so this thread can queue entries while its pass is
        // under way.
        Thread sender = new Thread(() -> new EventTracker(app).sendPendingEvents());
        sender.start();
        // Once the pass has read its list (its first entry is gone), users with a long profile are queued while it runs.
        while (sender.isAlive() && prefs.getString("nvPendingUserEventData", "").contains("\"q0\"")) Thread.yield();
        int added = 0;
        // Users with a 2000-character bio are added one after another for as long as the sender
        // runs, and each one is counted.
        for (; sender.isAlive(); added++) {
            new EventTracker(app).addPendingEvent(new JSONObject().put("apiType", "nv_user").put("userID", "late" + added).put("params", new JSONObject().put("bio", "x".repeat(2000))));
        }
        // At the end the queue holds exactly the late entries: every one of the 40 sent events is
        // gone and none of the added ones is lost.
        assertEquals(added, new JSONArray(prefs.getString("nvPendingUserEventData", "[]")).length());
    }
}
