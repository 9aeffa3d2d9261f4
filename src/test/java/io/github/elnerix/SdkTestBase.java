/*
 * Shared base for the SDK's Robolectric tests: one StandInServer runs for each test class,
 * freshDevice prepares the device before each test, and freshProcess waits for SDK threads to end
 * and resets the SDK's statics by reflection. Tests drive the app with startApp or startActivity.
 * They then poll with waitFor, which runs the main looper between checks, until serverEvent,
 * stats, serverRequests, response, posted or started shows the expected result. The readers lock
 * StandInServer's shared lists while they scan them. click and values read private RemoteViews
 * action fields, so they depend on the framework's class and field names.
 */
package io.github.elnerix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import androidx.core.app.JobIntentService;

import io.github.elnerix.bot.ActionBarFactory;
import io.github.elnerix.center.NotificationAdapter;
import io.github.elnerix.center.NotificationCenterLoader;
import io.github.elnerix.center.NotificationsListActivity;
import io.github.elnerix.geofence.GeofenceRegistrar;
import io.github.elnerix.inapp.InAppHandler;
import io.github.elnerix.internal.BitmapProcessor;
import io.github.elnerix.internal.DeviceInfoProvider;
import io.github.elnerix.internal.Logger;
import io.github.elnerix.push.AutoStartHelper;
import io.github.elnerix.push.GifPushBuilder;
import io.github.elnerix.push.PushNotificationHelper;
import io.github.elnerix.push.StickyPN;
import io.github.elnerix.push.notification.BasicPushBuilder;
import io.github.elnerix.push2.SettingsFetcher;
import io.github.elnerix.referrer.InstallReferrerHandler;
import io.github.elnerix.referrer.UtmParser;
import io.github.elnerix.util.AppHelper;
import io.github.elnerix.util.IconLoader;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/**
 * Test support (no tests): the stand-in server, a new process's state for each test, the app's start
 * through an activity's lifecycle, bounded waits that let the main looper run, and readers of what the
 * stand-in and the device got.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    /**
     * Written to Settings.Secure.ANDROID_ID before every test, so the SDK sees the same device id
     * in every run.
     */
    protected static final String DEVICE_ID = "5f3c9a1be07d4e21";
    /** The stand-in's base URL: the manifest's port, or a free one while another run holds that. */
    protected static String server = "http://127.0.0.1:8931";
    /**
     * Both are fetched again in freshDevice, so each test gets its own Application and its
     * "NotifyVisitors" preferences.
     */
    protected Application app;
    protected SharedPreferences prefs;
    /** Every response handed to the app's OnEventTrackListener. */
    protected final List<JSONObject> responses = new CopyOnWriteArrayList<>();
    /** Started activities' intents not yet claimed by started(), in the order started. */
    private final List<Intent> started = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // The fixed port is tried first. On BindException, binding port 0 makes the OS pick a free
        // port; that socket is closed and the server starts there instead.
        int port = 8931;
        try {
            StandInServer.start(port);
        } catch (BindException e) {
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            StandInServer.start(port);
        }
        // The chosen port ends up here, so freshDevice can tell whether the app's configured URL
        // must be replaced.
        server = "http://127.0.0.1:" + port;
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    /** The device as a new test finds it: its id, the app's launcher icon, the stand-in's URL, nothing recorded. */
    @Before
    public void freshDevice() {
        // Drops events, stats and requests recorded by the previous test, so the readers below see
        // only this test's traffic.
        StandInServer.clear();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("NotifyVisitors", Context.MODE_PRIVATE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        // The installed app's launcher icon (the SDK's fallback large icon).
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), new ColorDrawable(Color.rgb(40, 90, 200)));
        // Only when the fallback port is in use is the notifyvisitors_server_url meta-data
        // overwritten; on 8931 the packaged value stays as it is.
        if (!server.endsWith(":8931")) {
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                    .applicationInfo.metaData.putString("notifyvisitors_server_url", server);
        }
    }

    /**
     * Robolectric keeps one class loader for all test classes, so the SDK's statics outlive a test. After each
     * test its SDK threads end and every mutable static goes back to what a new process starts with, so the
     * next test's Application is created as in a new process.
     */
    @After
    public void freshProcess() throws Exception {
        // Must come before endSdkThreads: a running frame loop keeps an SDK frame on a thread's
        // stack, so the wait would use its full bound.
        GifPushBuilder.isPlaying = false; // ends a GIF's frame thread
        // Threads are awaited before the statics are reset, so a late thread does not refill a
        // field that was just cleared.
        endSdkThreads();
        set(NotifyVisitorsImpl.class, null, "surveyArray", "bannerArray", "notificationsList", "notificationViews",
                "notificationListCallback", "chatBotClickListener", "eventTrackListener", "nvUid", "sessionToken",
                "appContext", "instance", "notificationCountCallback");
        set(NotifyVisitorsImpl.class, 0, "brandId");
        set(NotifyVisitorsImpl.class, false, "analyticsEnabled");
        set(NotifyVisitorsApplication.class, false, "registeredViaManifest");
        set(NVActivityLifeCycleCallbacks.class, 0, "startedActivityCount");
        set(NVActivityLifeCycleCallbacks.class, true, "sdkActivated");
        set(InstallReferrerHandler.class, null, "context");
        set(InstallReferrerHandler.class, false, "referrerAnswered");
        set(UtmParser.class, null, "lastParamsJson");
        set(Logger.class, null, "config");
        set(Logger.class, false, "debugEnabled");
        set(DeviceInfoProvider.class, null, "appContext");
        set(BitmapProcessor.class, null, "instance");
        set(IconLoader.class, null, "instance");
        set(AppHelper.class, null, "instance", "context");
        set(AppHelper.class, "", "activityName");
        set(SettingsFetcher.class, null, "gcmSenderId");
        set(InAppHandler.class, null, "instance");
        set(ActionBarFactory.class, null, "activity");
        set(NotificationsListActivity.class, null, "recyclerView", "adapter", "notificationsList",
                "notificationCenterInterface", "emptyStateListener");
        set(NotificationCenterLoader.class, null, "listener");
        set(NotificationAdapter.class, null, "removeListener");
        set(GeofenceRegistrar.class, true, "isFirstRegistration");
        set(AutoStartHelper.class, null, "appContext", "packageChecker", "configReader", "preferenceStore", "instance",
                "permissionDialog");
        set(AutoStartHelper.class, 0, "configChangeFlag");
        set(AutoStartHelper.class, true, "isPermissionDialogCancelled");
        set(PushNotificationHelper.class, null, "instance");
        set(BasicPushBuilder.class, null, "notificationManager");
        set(StickyPN.class, null, "instance", "context");
        set(GifPushBuilder.class, null, "instance", "context", "animation", "animationDelay", "notificationManager",
                "remoteViews", "notification");
        set(GifPushBuilder.class, 0, "notificationId");
        set(GifPushBuilder.class, "", "notificationTag", "notificationIdString");
        ((Map<?, ?>) ReflectionHelpers.getStaticField(JobIntentService.class, "sClassWorkEnqueuer")).clear(); // held the last JobScheduler
    }

    /** Lets the finished test's SDK threads end (bounded), so that what they send or set does not reach the next test. */
    private static void endSdkThreads() throws Exception {
        // At most 100 rounds of 50 ms, so the wait lasts about 5 s at worst; after that the reset
        // goes ahead even if threads still run.
        for (int i = 0; i < 100 && sdkThreadRuns(); i++) Thread.sleep(50);
    }

    private static boolean sdkThreadRuns() {
        // Any frame from a class in io.github.elnerix counts. StandInServer is in package standin,
        // so its threads never match.
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            // The test thread is skipped because its own stack holds this class, which is in
            // io.github.elnerix and would always match.
            if (t.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement f : t.getValue()) if (f.getClassName().startsWith("io.github.elnerix.")) return true;
        }
        return false;
    }

    /**
     * Gives every named static field of type the same value, e.g. null for several fields in one
     * call.
     */
    private static void set(Class<?> type, Object value, String... fields) {
        for (String f : fields) ReflectionHelpers.setStaticField(type, f, value);
    }

    /** An app activity with content comes to the foreground (the SDK's callbacks were registered by the Application). */
    protected ActivityController<Activity> startActivity(Intent intent) {
        // setup() takes the activity through create, start and resume, so the lifecycle callbacks
        // the Application registered fire before the content view is set.
        ActivityController<Activity> c = Robolectric.buildActivity(Activity.class, intent).setup();
        c.get().setContentView(new FrameLayout(c.get()));
        return c;
    }

    /** The app's first foreground, until the settings are applied, the click-id check is done and the launch event is sent. */
    protected ActivityController<Activity> startApp() throws Exception {
        // No intent: the activity starts as a plain launch.
        return startApp(null);
    }

    protected ActivityController<Activity> startApp(Intent intent) throws Exception {
        ActivityController<Activity> c = startActivity(intent);
        // All three must hold: the IsStopServerLogs key exists (its value is not checked),
        // ClickIdCheck is true, and the server has recorded an app_launch event. Otherwise the
        // test fails after 25 s.
        waitFor("settings applied and launch event sent", () -> prefs.contains("IsStopServerLogs")
                && prefs.getBoolean("ClickIdCheck", false) && serverEvent("app_launch") != null);
        return c;
    }

    protected void listen() {
        // Callbacks append to the CopyOnWriteArrayList, which lets response() iterate while more
        // responses arrive.
        NotifyVisitorsApi.getInstance(app).getEventResponse(responses::add);
    }

    /** Lets the main looper (delayed posts included) and the SDK's threads run until done holds or about ms pass; returns done. */
    protected static boolean waitFor(Callable<Boolean> done, long ms) throws Exception {
        // Each round moves the looper's clock 50 ms ahead, running delayed posts due in that
        // window, and sleeps 50 ms of real time. A 5000 ms limit therefore gives roughly 100
        // rounds.
        long end = System.currentTimeMillis() + ms;
        while (!done.call()) {
            // The deadline is checked only after done returns false, so done always runs at least
            // once.
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // A last idle runs whatever became due, so the caller sees the main thread settled.
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    protected static void waitFor(String what, Callable<Boolean> done) throws Exception {
        assertTrue("timed out waiting for: " + what, waitFor(done, 25000));
    }

    protected static void idle(long ms) throws Exception {
        // A condition that never holds turns waitFor into a plain pump of the looper and threads
        // for ms.
        waitFor(() -> false, ms);
    }

    /** The query of the last event of that name the stand-in accepted, or null. */
    protected static Map<String, String> serverEvent(String name) {
        // The scan keeps the last match, so when an event was sent more than once the newest query
        // wins.
        Map<String, String> found = null;
        synchronized (StandInServer.EVENTS) {
            for (Map<String, String> e : StandInServer.EVENTS) if (name.equals(e.get("event_name"))) found = e;
        }
        return found;
    }

    protected static int serverEventCount(String name) {
        int n = 0;
        synchronized (StandInServer.EVENTS) {
            for (Map<String, String> e : StandInServer.EVENTS) if (name.equals(e.get("event_name"))) n++;
        }
        return n;
    }

    /** The stand-in's request lines for a path, optionally with the start of its query ("GET /path {query} -> status"). */
    protected static List<String> serverRequests(String path) {
        List<String> out = new ArrayList<>();
        synchronized (StandInServer.REQUESTS) {
            // The trailing space makes the path match whole: "/api/x" does not match a request for
            // "/api/xy".
            for (String r : StandInServer.REQUESTS) if (r.startsWith("GET " + path + " ")) out.add(r);
        }
        return out;
    }

    /** How many stats the stand-in received for this notification id with all these key/value pairs. */
    protected static int stats(String nid, String... kv) {
        int n = 0;
        synchronized (StandInServer.STATS) {
            // The label lets a mismatch on any key/value pair skip straight to the next stat
            // without counting it.
            next:
            for (Map<String, String> s : StandInServer.STATS) {
                if (!nid.equals(s.get("notificationID"))) continue;
                // kv is read as key, value pairs: stats("9", "event", "click") counts stats with
                // notificationID 9 and event click. An odd-length kv throws at kv[k + 1].
                for (int k = 0; k < kv.length; k += 2) if (!kv[k + 1].equals(s.get(kv[k]))) continue next;
                n++;
            }
        }
        return n;
    }

    protected static boolean waitStat(String nid, String... kv) throws Exception {
        // Waits up to 20 s for at least one match.
        return waitFor(() -> stats(nid, kv) > 0, 20000);
    }

    /** The last response the listener got for that event name (null name: none), or null. */
    protected JSONObject response(String eventName) {
        JSONObject found = null;
        for (JSONObject r : responses) {
            // A null name matches only responses without an eventName key; the last match wins.
            if (eventName == null ? !r.has("eventName") : eventName.equals(r.optString("eventName"))) found = r;
        }
        return found;
    }

    /** The body the stand-in serves at url. */
    protected static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // The "\A" delimiter makes next() return the whole body as one token; an empty body
            // makes next() throw NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    protected void writeFile(String name, String text) throws Exception {
        // Replaces any existing file of that name in the app's private files directory.
        try (FileOutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The first not yet claimed intent of a started activity that matches. */
    protected Intent started(Predicate<Intent> match) {
        // getNextStartedActivity pops newest first, so each popped intent is inserted at the same
        // index. If A then B were started, B is added before A and the list ends [..., A, B],
        // oldest first after the earlier unclaimed intents.
        int end = started.size();
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) started.add(end, i); // they come newest first
        for (Intent s : started) {
            if (match.test(s)) {
                // A claimed intent is removed, so a second call with the same predicate returns
                // the next match. Returning right away keeps the removal from disturbing the loop.
                started.remove(s);
                return s;
            }
        }
        return null;
    }

    /** The first not yet claimed intent that started an activity of that class. */
    protected Intent started(String className) {
        // Implicit intents, such as ACTION_VIEW ones, have no component and never match by class.
        return started(s -> s.getComponent() != null && className.equals(s.getComponent().getClassName()));
    }

    /**
     * A depth-first, pre-order search: v itself wins if it matches, otherwise the first match in
     * child order.
     */
    protected static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** A push data message as FCM delivers it: string values only. */
    protected static Intent push(String... kv) {
        Intent i = new Intent();
        // Values go in as String extras; an odd-length kv throws at kv[k + 1].
        for (int k = 0; k < kv.length; k += 2) i.putExtra(kv[k], kv[k + 1]);
        return i;
    }

    /** Starts a manifest service with the intent a tapped PendingIntent carries. */
    protected static <T extends Service> T startService(Class<T> type, Intent intent) {
        // Runs onCreate and then onStartCommand with flags 0 and startId 1.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }

    protected static Intent saved(PendingIntent pi) {
        // The intent the PendingIntent would deliver when it fires.
        return shadowOf(pi).getSavedIntent();
    }

    protected NotificationManager nm() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The posted notification with this tag ("" for none) and id, or null. */
    protected Notification posted(String tag, int id) {
        // With an empty tag, the lookup without a tag is used.
        return tag.isEmpty() ? shadowOf(nm()).getNotification(id) : shadowOf(nm()).getNotification(tag, id);
    }

    protected Notification waitPosted(String tag, int id) throws Exception {
        // The wait's result is ignored: after 20 s this returns null and does not fail the test.
        waitFor(() -> posted(tag, id) != null, 20000);
        return posted(tag, id);
    }

    /** The PendingIntent a click on this view of the RemoteViews fires (the last one set), or null. */
    protected static PendingIntent click(RemoteViews views, int viewId) {
        PendingIntent found = null;
        for (Object a : actions(views)) {
            // Actions are matched by the simple class name and view id. A later match overwrites
            // an earlier one, and the PendingIntent is read from the nested mResponse field.
            if (a != null && a.getClass().getSimpleName().equals("SetOnClickResponse") && (int) ReflectionHelpers.getField(a, "mViewId") == viewId) {
                found = ReflectionHelpers.getField(ReflectionHelpers.getField(a, "mResponse"), "mPendingIntent");
            }
        }
        return found;
    }

    /** A copy of the RemoteViews' actions (a GIF's frame thread may be adding to them). */
    private static List<Object> actions(RemoteViews views) {
        // The list is copied before iterating, so an append during the scan does not disturb the
        // loop.
        return new ArrayList<Object>((List<?>) ReflectionHelpers.getField(views, "mActions"));
    }

    /** The values given to one setter (e.g. "setTextColor") of this view, in call order. */
    protected static List<Object> values(RemoteViews views, int viewId, String method) {
        List<Object> out = new ArrayList<>();
        for (Object a : actions(views)) {
            // Each ReflectionAction records one setter call; values are collected in the order the
            // actions were added.
            if (a != null && a.getClass().getSimpleName().equals("ReflectionAction") && (int) ReflectionHelpers.getField(a, "mViewId") == viewId
                    && method.equals(ReflectionHelpers.getField(a, "mMethodName"))) {
                out.add(ReflectionHelpers.getField(a, "mValue"));
            }
        }
        return out;
    }
}
