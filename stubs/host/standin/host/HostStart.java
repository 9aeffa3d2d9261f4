/*
 * STAND-IN HOST START (not part of the SDK): runs the SDK inside Robolectric as an app does.
 * Robolectric creates the Application named by the host manifest (NotifyVisitorsApplication, with
 * the brand meta-data and notifyvisitors_server_url, see stubs/host/meta-data.xml); this class
 * starts the stand-in server, does the device's part (an ANDROID_ID, a non-UTC time zone), starts
 * the launcher activity so that the SDK's first-foreground setup runs, lets the main looper run
 * while the SDK talks to the stand-in, and prints the SDK's log, the stand-in's request lines and
 * what the SDK stored. Run with:  mvn -Pstart test
 */
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HostStart {

    private static final int PORT = 8931;
    private static final long TIMEOUT_MS = 60000;

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        StandInServer.start(PORT);
        try {
            Application app = RuntimeEnvironment.getApplication();
            System.out.println("host: application = " + app.getClass().getName());

            // The device's part: a device id and a time zone with a non-zero UTC offset.
            if (Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
                Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c9a1be07d4e21");
            }
            if (TimeZone.getDefault().getRawOffset() == 0) {
                TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            }

            System.out.println("host: starting the launcher activity");
            Robolectric.buildActivity(HostActivity.class).setup();

            // Let the main looper run (delayed posts included) while the SDK's threads talk to the
            // stand-in, until the settings are applied and the launch event has arrived.
            SharedPreferences prefs = app.getSharedPreferences("NotifyVisitors", Context.MODE_PRIVATE);
            long end = System.currentTimeMillis() + TIMEOUT_MS;
            while (System.currentTimeMillis() < end && !(prefs.contains("IsStopServerLogs") && launchEventReceived())) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
            // A little longer for the requests that follow.
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }

            System.out.println("host: ===== requests the stand-in received =====");
            synchronized (StandInServer.REQUESTS) {
                for (String line : StandInServer.REQUESTS) System.out.println("host:   " + line);
            }
            System.out.println("host: ===== stored by the SDK: preferences NotifyVisitors =====");
            for (Map.Entry<String, ?> e : new TreeMap<>(prefs.getAll()).entrySet()) {
                System.out.println("host:   " + e.getKey() + " = " + e.getValue());
            }
            System.out.println("host: ===== stored by the SDK: files =====");
            File[] files = app.getFilesDir().listFiles();
            if (files != null) {
                for (File f : files) {
                    System.out.println("host:   " + f.getName() + " = " + new String(Files.readAllBytes(f.toPath()), "UTF-8"));
                }
            }
            System.out.println("host: settings request received: " + settingsReceived()
                    + ", launch event received: " + launchEventReceived());
        } finally {
            StandInServer.stop();
        }
    }

    private static boolean settingsReceived() {
        synchronized (StandInServer.REQUESTS) {
            for (String line : StandInServer.REQUESTS) if (line.startsWith("GET /mobile/api_v2/settings ")) return true;
        }
        return false;
    }

    private static boolean launchEventReceived() {
        synchronized (StandInServer.EVENTS) {
            for (Map<String, String> e : StandInServer.EVENTS) if ("app_launch".equals(e.get("event_name"))) return true;
        }
        return false;
    }
}
