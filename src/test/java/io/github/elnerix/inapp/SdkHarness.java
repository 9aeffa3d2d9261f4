package io.github.elnerix.inapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.widget.FrameLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.StandInServer;

/** Test support: starts the stand-in and the app's first activity as the system does, with bounded waits. */
public final class SdkHarness {

    private SdkHarness() {
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return app().getSharedPreferences("NotifyVisitors", Context.MODE_PRIVATE);
    }

    /** The stand-in, a device id, then an activity brought to the foreground; waits for the first-foreground setup to be applied. */
    public static Activity startApp() throws Exception {
        startStandIn();
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c9a1be07d4e21");
        // The lifecycle callbacks keep their foreground state in statics, which outlive one test's application.
        Class<?> cb = Class.forName("io.github.elnerix.NVActivityLifeCycleCallbacks");
        setStatic(cb, "sdkActivated", true);
        setStatic(cb, "startedActivityCount", 0);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(new FrameLayout(activity));
        final SharedPreferences p = prefs();
        if (!waitFor(() -> p.contains("IsStopServerLogs") && p.getBoolean("ClickIdCheck", false), 30000))
            throw new AssertionError("the settings from the stand-in were not applied");
        return activity;
    }

    /** The stand-in on the port the test manifest names; waits while another run on this machine holds the port. */
    public static void startStandIn() throws Exception {
        for (int i = 0; ; i++) {
            try {
                StandInServer.start(8931);
                break;
            } catch (java.net.BindException e) {
                if (i >= 180) throw e;
                Thread.sleep(1000);
            }
        }
        StandInServer.clear();
    }

    /** Idles the main looper (delayed posts included) until cond holds or ms pass; returns cond. */
    public static boolean waitFor(Callable<Boolean> cond, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (cond.call()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(50);
        }
    }

    public static void idle(long ms) throws Exception {
        waitFor(() -> false, ms);
    }

    /** The body the stand-in serves at url. */
    public static String get(String url) throws Exception {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    public static void writeFile(String name, String text) throws Exception {
        try (FileOutputStream out = app().openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The in-app stats the stand-in received with this action and notification id. */
    public static int stats(String action, String nid) {
        int n = 0;
        synchronized (StandInServer.STATS) {
            for (Map<String, String> s : StandInServer.STATS)
                if (action.equals(s.get("action")) && nid.equals(s.get("notificationID"))) n++;
        }
        return n;
    }

    private static final List<Intent> STARTED = new ArrayList<>();
    private static Context startedIn;

    /** The first not yet claimed intent that started an activity of that class. */
    public static Intent started(String className) {
        return started(s -> s.getComponent() != null && className.equals(s.getComponent().getClassName()));
    }

    /** The first not yet claimed intent of a started activity that matches. */
    public static Intent started(java.util.function.Predicate<Intent> match) {
        if (startedIn != app()) {
            STARTED.clear(); // a new test's application
            startedIn = app();
        }
        Intent i;
        while ((i = shadowOf((Application) SdkHarness.app()).getNextStartedActivity()) != null) STARTED.add(0, i);
        for (Intent s : STARTED) {
            if (match.test(s)) {
                STARTED.remove(s);
                return s;
            }
        }
        return null;
    }

    public static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
