/*
 * Exercises each SDK job end to end on Robolectric. A test sets up preferences or files, starts
 * the host app through startApp from SdkTestBase, then checks the preferences, files, static SDK
 * fields and the requests StandInServer recorded. Work runs on background threads, so results are
 * awaited with waitFor or idle rather than read at once. The helpers at the end read Robolectric's
 * shadow records of started services and sent broadcasts.
 */
package io.github.elnerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import androidx.core.app.NotificationManagerCompat;

import io.github.elnerix.internal.GcmRegistry;
import io.github.elnerix.internal.Logger;
import io.github.elnerix.push.NVNotificationChannels;
import io.github.elnerix.push2.SettingsFetcher;
import io.github.elnerix.referrer.UtmParser;
import io.github.elnerix.widget.BadgeManager;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** One test per core job, through the public API, the manifest's components and the stand-in server. */
public class CoreJobsTest extends SdkTestBase {

    @Test
    public void firstForegroundSetsUpTheSdkAndSendsTheLaunchEvent() throws Exception {
        // The advertising id must be in place before start, since the first settings request
        // carries it as ga_id.
        prefs.edit().putString("G_A_ID", "ad-1").apply();
        // The notification-center list kept from an earlier fetch.
        Files.write(new File(app.getFilesDir(), "nv_push_notifications.txt").toPath(),
                "[{\"nid\":\"401\",\"title\":\"Welcome\",\"message\":\"Hi\",\"bigUrl\":\"\",\"send_time\":\"2026-12-01 10:00:00\"}]".getBytes("UTF-8"));
        startApp();

        // The brand id, key and mode come from the settings response.
        assertEquals(1234, prefs.getInt("bid", 0));
        assertEquals("standin-key-1234", prefs.getString("bid_e", null));
        assertEquals("live", prefs.getString("mode", null));
        assertEquals(DEVICE_ID, prefs.getString("ANDROID_ID", null));
        assertEquals(1, prefs.getInt("app_launches", 0));
        // ClickIdFetcher sets ClickIdCheck even when no click id arrived, as on this plain launch.
        assertTrue(prefs.getBoolean("ClickIdCheck", false));
        assertFalse(prefs.getBoolean("FirstCall", true));
        // The title matches the file written above.
        assertEquals("Welcome", NotifyVisitorsImpl.notificationsList.get(0).title);
        String settings = serverRequests("/mobile/api_v2/settings").get(0);
        // gmOffset is in minutes with the sign reversed, so the device zone, Asia/Kolkata at five
        // and a half hours ahead of UTC, gives -330.
        assertTrue(settings, settings.contains("deviceID=" + DEVICE_ID) && settings.contains("ga_id=ad-1")
                && settings.contains("gmOffset=-330") && settings.contains("mode=live"));
        Map<String, String> launch = serverEvent("app_launch");
        assertEquals("10", launch.get("ltv"));
        assertEquals("2", launch.get("scope"));
        assertEquals(DEVICE_ID, launch.get("deviceID"));
        // The update check is started as a service.
        assertNotNull(startedUpdateCheck());
    }

    @Test
    public void settingsAreFetchedAndApplied() throws Exception {
        startApp();
        // Only the geofence file is awaited; the banner and chatbot files read below are expected
        // to exist by then too.
        waitFor("geofence file", () -> new File(app.getFilesDir(), "nv_geofence_1234.txt").exists());

        JSONArray banners = new JSONArray(read(new File(app.getFilesDir(), "nv_notifications_1234.txt")));
        assertEquals("301", banners.getJSONObject(0).getString("notificationID"));
        JSONObject bot = new JSONObject(read(new File(app.getFilesDir(), "nv_chatbot_data")));
        assertEquals("77", bot.getJSONObject("integrations").getJSONObject("HostActivity").getString("storyID"));
        // These preference values come from the settings response the server sends for bid 1234.
        assertEquals("1", prefs.getString("nvPushActive", null));
        assertEquals("987654321012", prefs.getString("senderID", null));
        assertTrue(NotifyVisitorsImpl.analyticsEnabled);
        assertEquals("1", prefs.getString("IsStopServerLogs", null));
        JSONObject session = new JSONObject(prefs.getString("nv_session_data", "{}"));
        assertEquals("20", session.getString("expiry_time"));
        assertTrue(prefs.getString("nv_uid_data", "").contains("1051200"));
        assertNotNull(NotifyVisitorsImpl.nvUid);

        // A refetch sends the stored cookies back, and the session is kept.
        NotifyVisitorsImpl.getInstance(app).initializeApi();
        waitFor("second settings request", () -> serverRequests("/mobile/api_v2/settings").size() > 1);
        List<String> fetches = serverRequests("/mobile/api_v2/settings");
        // The latest settings request must carry the _nv_sess cookie with the stored session id,
        // and that id must not change.
        assertTrue(fetches.get(fetches.size() - 1).contains("_nv_sess=" + session.getString("id")));
        assertEquals(session.getString("id"), new JSONObject(prefs.getString("nv_session_data", "{}")).getString("id"));

        // A device on UTC (offset 0) fetches its settings too.
        TimeZone zone = TimeZone.getDefault();
        // The default zone is swapped here and restored in finally, so later tests still run at
        // the offset the other assertions expect.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            new SettingsFetcher(app).fetchSettings();
            // The comma after 0 makes the match exact, so a longer offset that starts with 0 would
            // not count.
            waitFor("settings at offset 0", () -> serverRequests("/mobile/api_v2/settings").stream().anyMatch(r -> r.contains("gmOffset=0,")));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void eventIsTrackedAndItsResponseReachesTheListener() throws Exception {
        startApp();
        listen();
        // The arguments are the event name, its attributes, the ltv and the scope, as the server
        // record below shows.
        NotifyVisitorsApi.getInstance(app).event("purchase", new JSONObject().put("sku", "A1"), "250", "1");
        waitFor("purchase response", () -> response("purchase") != null);

        JSONObject r = response("purchase");
        assertEquals("success", r.getString("status"));
        assertEquals("purchase tracked.", r.getString("message"));
        // A tracked event answers with type 0; a queued one answers with 6.2, as the next test
        // shows.
        assertEquals(0.0, r.getDouble("type"), 0);
        assertEquals("A1", r.getJSONObject("attributes").getString("sku"));
        Map<String, String> e = serverEvent("purchase");
        assertEquals("250", e.get("ltv"));
        assertEquals("1", e.get("scope"));
        assertEquals("A1", new JSONObject(e.get("attributes")).getString("sku"));
        // Events carry the session cookie as cookieData.
        assertTrue(e.get("cookieData"), e.get("cookieData").startsWith("_nv_sess="));
        // The last event's ltv is also kept in preferences.
        assertEquals("250", prefs.getString("ltv", null));
    }

    @Test
    public void eventsAndUsersWaitInTheQueueWhileAnalyticsIsOff() throws Exception {
        startApp();
        // Switched off after start, so the settings already applied do not turn it back on before
        // the calls below.
        NotifyVisitorsImpl.analyticsEnabled = false;
        listen();
        NotifyVisitorsApi api = NotifyVisitorsApi.getInstance(app);
        api.event("cart", new JSONObject().put("n", 2), "5", "2");
        api.event("install", null, null, "1");
        api.userIdentifier("u-7", new JSONObject().put("plan", "gold"));
        // Only the cart response is awaited; by then all three calls are expected to be queued.
        waitFor("cart response", () -> response("cart") != null);

        assertEquals("fail", response("cart").getString("status"));
        assertEquals(6.2, response("cart").getDouble("type"), 0);
        JSONArray pending = new JSONArray(prefs.getString("nvPendingUserEventData", "[]"));
        // The queue keeps call order: the cart event, then the install event without attributes,
        // then the user record.
        assertEquals(3, pending.length());
        assertEquals("5", pending.getJSONObject(0).getString("ltv"));
        assertFalse(pending.getJSONObject(1).has("attributes"));
        assertEquals("nv_user", pending.getJSONObject(2).getString("apiType"));
        // Nothing was sent while the calls were queued.
        assertNull(serverEvent("cart"));

        // The settings turn analytics on and the queue is flushed.
        NotifyVisitorsImpl.getInstance(app).initializeApi();
        waitFor("queued event and user sent", () -> serverEvent("cart") != null && StandInServer.USERS.containsKey("u-7"));
        assertEquals("5", serverEvent("cart").get("ltv"));
        // The install event queued with scope 1 reaches the server with scope 3.
        assertEquals("3", serverEvent("install").get("scope"));
        // Emptying the queue leaves an empty JSON array rather than removing the key.
        waitFor("queue emptied", () -> "[]".equals(prefs.getString("nvPendingUserEventData", null)));
    }

    @Test
    public void userIdentifierRegistersTheUserAndGetNvUidGivesTheServersUuid() throws Exception {
        startApp();
        NotifyVisitorsApi api = NotifyVisitorsApi.getInstance(app);
        api.userIdentifier("u-42", new JSONObject().put("name", "Asha"));
        // getNvUid must give the uuid the server assigned to u-42.
        waitFor("user's uuid", () -> StandInServer.USERS.containsKey("u-42") && StandInServer.USERS.get("u-42").equals(api.getNvUid()));
        assertEquals("u-42", prefs.getString("userID", null));

        String user = serverRequests("/mobile/api/user").get(0);
        // User attributes travel as userParams JSON.
        assertTrue(user, user.contains("userParams={\"name\":\"Asha\"}"));
        // A new user refetches the settings under its id.
        waitFor("settings for the user", () -> serverRequests("/mobile/api_v2/settings").stream().anyMatch(r -> r.contains("userID=u-42")));
    }

    @Test
    public void scheduleNotificationSendsTheScheduleWithTheStoredToken() throws Exception {
        startApp();
        // The token is stored directly, since no push token exists without Firebase.
        prefs.edit().putString("GCM_Registration_ID", "tok-1").apply();
        NotifyVisitorsApi.getInstance(app).scheduleNotification("n-9", "promo", "2026-12-20 10:00:00",
                "Sale", "Half price", "https://example.com/sale", null);
        waitFor("schedule request", () -> !serverRequests("/mobile/api/schedule").isEmpty());

        String r = serverRequests("/mobile/api/schedule").get(0);
        // No icon was given, so no icon parameter is sent, and the request must end with the 200
        // status.
        assertTrue(r, r.contains("notificationID=n-9") && r.contains("tag=promo") && r.contains("subscriptionID=tok-1")
                && r.contains("title=Sale") && r.contains("message=Half price") && r.contains("time=2026-12-20 10:00:00")
                && !r.contains("icon=") && r.endsWith("-> 200"));
    }

    @Test
    public void stopPushNotificationStopsAndResumes() throws Exception {
        startApp();
        prefs.edit().putString("GCM_Registration_ID", "tok-1").apply();
        NotifyVisitorsApi api = NotifyVisitorsApi.getInstance(app);
        api.stopPushNotification(true);
        // PUSH_STATUS records "1" for stopped and "0" for resumed, keyed by device id.
        waitFor("stop", () -> "1".equals(StandInServer.PUSH_STATUS.get(DEVICE_ID)));
        assertTrue(serverRequests("/mobile/api/stopReceivingPushApp").get(0).contains("subscriptionId=tok-1"));
        api.stopPushNotification(false);
        waitFor("resume", () -> "0".equals(StandInServer.PUSH_STATUS.get(DEVICE_ID)));
    }

    @Test
    public void notificationChannelsAndGroupsAreCreatedAndDeleted() throws Exception {
        NotifyVisitorsApi api = NotifyVisitorsApi.getInstance(app);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The group exists before the channel that names it.
        api.createNotificationChannelGroup("offers", "Offers");
        Set<NVNotificationChannels.Builder> channels = new HashSet<>();
        channels.add(new NVNotificationChannels.Builder().setChannelId("deals").setChannelName("Deals")
                .setChannelDescription("Daily deals").setImportance(NotificationManagerCompat.IMPORTANCE_HIGH)
                .setGroupId("offers").setShowBadge(false));
        // This builder has no name and is skipped. Builder does not override equals, so the
        // HashSet keeps both builders.
        channels.add(new NVNotificationChannels.Builder().setChannelId("nameless"));
        api.createNotificationChannel(channels);

        NotificationChannel deals = nm.getNotificationChannel("deals");
        assertEquals("Deals", deals.getName().toString());
        assertEquals("Daily deals", deals.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, deals.getImportance());
        assertEquals("offers", deals.getGroup());
        assertFalse(deals.canShowBadge());
        // The nameless builder produced no channel, and the other one was still created.
        assertNull(nm.getNotificationChannel("nameless"));
        assertEquals("Offers", nm.getNotificationChannelGroup("offers").getName().toString());

        api.deleteNotificationChannel("deals");
        api.deleteNotificationChannelGroup("offers");
        assertTrue(shadowOf(nm).isChannelDeleted("deals"));
        // Deleting the group also removed it from the group list.
        assertTrue(nm.getNotificationChannelGroups().isEmpty());
    }

    @Test
    public void deepLinkUtmAndClickIdReachTheRequests() throws Exception {
        // The deep link carries utm parameters and an nv_anal_id click id.
        startApp(new Intent(Intent.ACTION_VIEW,
                Uri.parse("hostapp://promo?utm_source=news&utm_medium=mail&utm_campaign=winter%26spring&nv_anal_id=clk-77")));

        // The link's click id is stored as install_nv_anal_id and copied by ClickIdFetcher to
        // nv_anal_id, which the launch event sends as clickID.
        assertEquals("clk-77", prefs.getString("install_nv_anal_id", null));
        assertEquals("clk-77", prefs.getString("nv_anal_id", null));
        assertEquals("clk-77", serverEvent("app_launch").get("clickID"));
        // The regex cuts the utm_params JSON object out of the logged request.
        JSONObject utm = new JSONObject(serverRequests("/mobile/api_v2/settings").get(0)
                .replaceAll(".*utm_params=(\\{[^}]*\\}).*", "$1"));
        assertEquals("news", utm.getString("utm_source"));
        assertEquals("mail", utm.getString("utm_medium"));
        assertEquals("an encoded & stays in its value", "winter&spring", utm.getString("utm_campaign"));
        // UtmParser keeps the last parsed parameters, and they must equal what was sent.
        assertEquals(utm.toString(), UtmParser.lastParamsJson.toString());
    }

    @Test
    public void installAndUpdateEventsComeFromTheUpdateCheck() throws Exception {
        // What the install referrer stored for this install (seconds).
        prefs.edit().putString("nv_install_ref_detail", "{\"nv_ref_click_time\":1765000000,\"nv_app_install_time\":1765000100}").apply();
        startApp();
        Intent check = startedUpdateCheck();
        // The update check service is run by hand with the intent startApp queued; each run gets a
        // new startId.
        Robolectric.buildService(CheckUpdateService.class, check).create().startCommand(0, 1);
        waitFor("install event", () -> serverEvent("install") != null);
        JSONObject attributes = new JSONObject(serverEvent("install").get("attributes"));
        // The device's local time (Asia/Kolkata) of the stored seconds.
        assertEquals("2025-12-06 11:18:20", attributes.getString("app_install_time"));
        // The stored seconds differ by 100, matching the one minute forty between the two times.
        assertEquals("2025-12-06 11:16:40", attributes.getString("ref_link_click_time"));
        assertEquals("1", serverEvent("install").get("scope"));

        // An update is installed and the system tells the app.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 7;
        // The version code is raised before the replaced broadcast, so the receiver stores 7 as
        // VER_CODE.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        // idle lets the broadcast's work finish.
        idle(100);
        assertTrue(prefs.getBoolean("IsUpdated", false));
        assertEquals(7, prefs.getInt("VER_CODE", 0));
        Robolectric.buildService(CheckUpdateService.class, check).create().startCommand(0, 2);
        waitFor("update event", () -> serverEvent("update") != null);
        // The update event clears IsUpdated, so the next check sends nothing.
        assertFalse(prefs.getBoolean("IsUpdated", true));

        // A later check with no update sends no second install event.
        Robolectric.buildService(CheckUpdateService.class, check).create().startCommand(0, 3);
        idle(1500);
        // There is still a single install event after three checks.
        assertEquals(1, serverEventCount("install"));
    }

    @Test
    public void launcherBadgeIsResetOnStartAndSetByCount() throws Exception {
        // A count of 3 left from before must be reset to 0 by the start.
        prefs.edit().putInt("badge_count", 3).apply();
        startApp();
        Intent reset = lastBadge();
        assertEquals(0, reset.getIntExtra("badge_count", -1));
        assertEquals(0, prefs.getInt("badge_count", -1));
        assertEquals(app.getPackageName(), reset.getStringExtra("badge_count_package_name"));
        // The class is the host app's launcher activity, the one BadgeManager reads from the
        // launch intent.
        assertEquals("standin.host.HostActivity", reset.getStringExtra("badge_count_class_name"));
        BadgeManager.setBadgeCount(app, 4);
        // lastBadge reads the newest badge broadcast, so this checks the explicit call.
        assertEquals(4, lastBadge().getIntExtra("badge_count", -1));
    }

    @Test
    public void logsGoToTheDailyFileAndToTheServer() throws Exception {
        startApp();
        // Server: only with a JSON payload while the settings allow it (IsStopServerLogs "1").
        Logger.log(Logger.LogLevel.ERROR, "NV-T1", "not sent", 1, new JSONObject().put("PUSH-NID", "76"));
        prefs.edit().putString("IsStopServerLogs", "0").commit();
        // Logged while IsStopServerLogs is "0", so it must never reach the server.
        Logger.log(Logger.LogLevel.ERROR, "NV-T0", "held back", 1, new JSONObject());
        prefs.edit().putString("IsStopServerLogs", "1").commit();
        waitFor("error log", () -> StandInServer.ERROR_LOGS.stream().anyMatch(l -> l.contains("NV-T1")));
        JSONObject log = new JSONObject(StandInServer.ERROR_LOGS.stream().filter(l -> l.contains("NV-T1")).findFirst().get());
        assertEquals(1234, log.getInt("BrandID"));
        assertEquals("76", log.getString("PUSH-NID"));
        assertEquals("5.0.12", log.getString("sdk_version"));
        // The pause gives a late NV-T0 upload time to show up before the test asserts that it is
        // absent.
        idle(500);
        assertFalse(StandInServer.ERROR_LOGS.stream().anyMatch(l -> l.contains("NV-T0")));

        // File: a debuggable build with the storage permission writes nv_logs_<bid>/nv_<date>.txt.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();
        Logger.log(app, Logger.LogLevel.INFO, "NV-TF", "into the file", 0);
        File day = new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName()
                + "/nv_logs_1234/nv_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt");
        // Each line holds the tag and the message joined by two spaces, a colon and two spaces.
        assertTrue(read(day).contains("NV-TF  :  into the file"));

        // The day's file cannot be written (a folder holds its name): the failure is printed once.
        day.delete();
        day.mkdir();
        // This call and the next two assert nothing; they pass as long as logging does not throw.
        Logger.log(app, Logger.LogLevel.INFO, "NV-TF", "not into the file", 0);
        // An app whose manifest has no meta-data at all logs with the defaults.
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        Bundle meta = info.metaData;
        // Cleared only for the one call and restored right after, so other logging keeps the real
        // meta-data.
        info.metaData = null;
        Logger.log(app, Logger.LogLevel.INFO, "NV-TM", "no meta-data", 0);
        info.metaData = meta;
        // No context at all: a payload is printed and not sent.
        Context context = NotifyVisitorsImpl.appContext;
        NotifyVisitorsImpl.appContext = null;
        // Logger's static config is cleared as well, so no settings are left for it to read.
        ReflectionHelpers.setStaticField(Logger.class, "config", null);
        Logger.log(Logger.LogLevel.ERROR, "NV-TC", "no context", 1, new JSONObject());
        // The app context is restored for the tests that follow.
        NotifyVisitorsImpl.appContext = context;
    }

    @Test
    public void pushTokenPathRunsAsFarAsFirebaseIsPresent() throws Exception {
        startApp();
        assertEquals("987654321012", prefs.getString("senderID", null));
        // SendToServer is false, since no token was obtained to send.
        assertFalse(prefs.getBoolean("SendToServer", true));
        // Without Firebase no token exists: nothing is subscribed and the callers fall back to the stored id.
        assertNull(GcmRegistry.getRegistrationId(app));
        assertFalse(prefs.contains("GCM_Registration_ID"));
        // The registrar's failure is reported to the server log once the settings allow it.
        NotifyVisitorsImpl.getInstance(app).initializeApi();
        // NV-SRIA is the tag under which the registrar's failure is logged.
        waitFor("token error logged", () -> StandInServer.ERROR_LOGS.stream().anyMatch(l -> l.contains("NV-SRIA")));
        // No token reached the server.
        assertTrue(StandInServer.TOKENS.isEmpty());
    }

    private Intent startedUpdateCheck() {
        // Each poll removes the intent from the shadow's queue, so services skipped here are gone
        // for later calls. The method returns null when none of them is CheckUpdateService.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (CheckUpdateService.class.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    private Intent lastBadge() {
        Intent last = null;
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // last keeps being overwritten, so the newest badge broadcast wins; broadcasts with other
        // actions are ignored.
        for (Intent i : sent) if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())) last = i;
        assertNotNull("no badge broadcast", last);
        return last;
    }

    private static String read(File f) throws Exception {
        // Files are read as UTF-8, the encoding the test writes them in.
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }
}
