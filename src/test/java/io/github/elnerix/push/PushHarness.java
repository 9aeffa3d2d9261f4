package io.github.elnerix.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.widget.RemoteViews;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.StandInServer;

/** Test support for the push and geofence jobs: the stand-in, the app start, the job run as the system runs it, bounded waits. */
public final class PushHarness {

    public static final String IMG = "http://127.0.0.1:8931/images/";

    private PushHarness() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return app().getSharedPreferences("NotifyVisitors", Context.MODE_PRIVATE);
    }

    /** The stand-in, then the app brought to the foreground as the system does; waits until the senders may send (ClickIdCheck). */
    public static Activity startApp() throws Exception {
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
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // The installed app's launcher icon (the SDK's fallback large icon), as the device holds it.
        shadowOf(app().getPackageManager()).setApplicationIcon(app().getPackageName(), new ColorDrawable(Color.rgb(40, 90, 200)));
        // The lifecycle callbacks keep their first-foreground state in statics that outlive one test's application.
        Class<?> cb = Class.forName("io.github.elnerix.NVActivityLifeCycleCallbacks");
        ReflectionHelpers.setStaticField(cb, "sdkActivated", true);
        ReflectionHelpers.setStaticField(cb, "startedActivityCount", 0);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        waitFor(() -> prefs().getBoolean("ClickIdCheck", false), 30000);
        return activity;
    }

    /** Runs the push job with this work intent, as JobScheduler would run the enqueued work. */
    public static void runPushJob(Intent work) {
        PushIntentService service = Robolectric.buildService(PushIntentService.class).create().get();
        service.onHandleWork(work);
    }

    /** Starts a manifest service with the intent a tapped PendingIntent carries. */
    public static <T extends android.app.Service> T startService(Class<T> type, Intent intent) {
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }

    public static Intent saved(PendingIntent pi) {
        return shadowOf(pi).getSavedIntent();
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

    public static NotificationManager nm() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The posted notification with this tag ("" for none) and id, or null. */
    public static Notification posted(String tag, int id) {
        return tag.isEmpty() ? shadowOf(nm()).getNotification(id) : shadowOf(nm()).getNotification(tag, id);
    }

    public static Notification waitPosted(String tag, int id) throws Exception {
        waitFor(() -> posted(tag, id) != null, 20000);
        return posted(tag, id);
    }

    /** How many push stats of this type (and click/action value, when given) the stand-in received for nid. */
    public static int stats(String type, String nid, String key, String value) {
        int n = 0;
        synchronized (StandInServer.STATS) {
            for (Map<String, String> s : StandInServer.STATS)
                if (type.equals(s.get("type")) && nid.equals(s.get("notificationID"))
                        && (key == null || value.equals(s.get(key)))) n++;
        }
        return n;
    }

    public static boolean waitStat(String type, String nid, String key, String value) throws Exception {
        return waitFor(() -> stats(type, nid, key, value) > 0, 20000);
    }

    public static boolean requested(String pathAndQueryStart) {
        synchronized (StandInServer.REQUESTS) {
            for (String r : StandInServer.REQUESTS) if (r.startsWith("GET " + pathAndQueryStart)) return true;
        }
        return false;
    }

    /** The PendingIntent a click on this view of the RemoteViews fires (the last one set), or null. */
    public static PendingIntent click(RemoteViews views, int viewId) {
        PendingIntent found = null;
        for (Object a : actions(views)) {
            if (a != null && a.getClass().getSimpleName().equals("SetOnClickResponse") && (int) ReflectionHelpers.getField(a, "mViewId") == viewId) {
                found = ReflectionHelpers.getField(ReflectionHelpers.getField(a, "mResponse"), "mPendingIntent");
            }
        }
        return found;
    }

    /** A copy of the RemoteViews' actions (a GIF's frame thread may be adding to them). */
    private static List<Object> actions(RemoteViews views) {
        return new ArrayList<Object>((List<?>) ReflectionHelpers.getField(views, "mActions"));
    }

    /** The values given to one setter (e.g. "setTextColor") of this view, in call order. */
    public static List<Object> values(RemoteViews views, int viewId, String method) {
        List<Object> out = new ArrayList<>();
        for (Object a : actions(views)) {
            if (a != null && a.getClass().getSimpleName().equals("ReflectionAction") && (int) ReflectionHelpers.getField(a, "mViewId") == viewId
                    && method.equals(ReflectionHelpers.getField(a, "mMethodName"))) {
                out.add(ReflectionHelpers.getField(a, "mValue"));
            }
        }
        return out;
    }

    public static void writeFile(String name, String text) throws Exception {
        try (FileOutputStream out = app().openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A push data message as FCM delivers it: string values only. */
    public static Intent push(String... kv) {
        Intent i = new Intent();
        for (int k = 0; k < kv.length; k += 2) i.putExtra(kv[k], kv[k + 1]);
        return i;
    }
}
