package io.github.elnerix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import io.github.elnerix.referrer.UtmParser;

import java.lang.reflect.Field;
import java.net.BindException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/**
 * Test support (no tests): the stand-in server, a fresh process state per test, the app's start
 * through an activity's lifecycle, and bounded waits that let the main looper run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    protected static final String DEVICE_ID = "5f3c9a1be07d4e21";
    protected Application app;
    protected SharedPreferences prefs;
    /** Every response handed to the app's OnEventTrackListener. */
    protected final List<JSONObject> responses = new CopyOnWriteArrayList<>();

    private static int port = 8931;

    @BeforeClass
    public static void startServer() throws Exception {
        try {
            StandInServer.start(port);
        } catch (BindException e) {
            // Another run on this machine holds the manifest's port: use a free one (see freshProcess).
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            StandInServer.start(port);
        }
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    /** The SDK's static state as a new process has it, and the device's id. */
    @Before
    public void freshProcess() throws Exception {
        NVActivityLifeCycleCallbacks.sdkActivated = true;
        Field count = NVActivityLifeCycleCallbacks.class.getDeclaredField("startedActivityCount");
        count.setAccessible(true);
        count.setInt(null, 0);
        NotifyVisitorsImpl.analyticsEnabled = false;
        NotifyVisitorsImpl.nvUid = null;
        NotifyVisitorsImpl.eventTrackListener = null;
        UtmParser.lastParamsJson = null;
        StandInServer.clear();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("NotifyVisitors", Context.MODE_PRIVATE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        if (port != 8931) {
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                    .applicationInfo.metaData.putString("notifyvisitors_server_url", "http://127.0.0.1:" + port);
        }
    }

    /** An app activity comes to the foreground (the SDK's callbacks were registered by the Application). */
    protected ActivityController<Activity> startActivity(Intent intent) {
        return Robolectric.buildActivity(Activity.class, intent).setup();
    }

    /** The app's first foreground, until the settings are applied and the launch event is sent. */
    protected ActivityController<Activity> startApp() throws Exception {
        return startApp(null);
    }

    protected ActivityController<Activity> startApp(Intent intent) throws Exception {
        ActivityController<Activity> c = startActivity(intent);
        waitFor("settings applied and launch event sent",
                () -> prefs.contains("IsStopServerLogs") && serverEvent("app_launch") != null);
        return c;
    }

    protected void listen() {
        NotifyVisitorsApi.getInstance(app).getEventResponse(responses::add);
    }

    protected void waitFor(String what, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 25000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for: " + what);
            idle(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and the SDK's threads run for about ms. */
    protected void idle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
    }

    /** The query of the last event of that name the stand-in accepted, or null. */
    protected static Map<String, String> serverEvent(String name) {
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

    /** The stand-in's request lines for a path ("GET /path {query} -> status"). */
    protected static List<String> serverRequests(String path) {
        List<String> out = new ArrayList<>();
        synchronized (StandInServer.REQUESTS) {
            for (String r : StandInServer.REQUESTS) if (r.startsWith("GET " + path + " ")) out.add(r);
        }
        return out;
    }

    /** The last response the listener got for that event name (null name: none), or null. */
    protected JSONObject response(String eventName) {
        JSONObject found = null;
        for (JSONObject r : responses) {
            if (eventName == null ? !r.has("eventName") : eventName.equals(r.optString("eventName"))) found = r;
        }
        return found;
    }
}
