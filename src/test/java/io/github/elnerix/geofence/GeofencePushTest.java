package io.github.elnerix.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;

import io.github.elnerix.NotifyVisitorsApi;
import io.github.elnerix.SdkTestBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/** The geofence push job: a transition of a registered geofence shows its stored push; the block window stops it. */
public class GeofencePushTest extends SdkTestBase {

    /** The geofence data file as the settings write it (push_details.geofence of the brand). */
    void writeGeofenceData() throws Exception {
        JSONObject g = new JSONObject().put("nid", "501").put("geo_lattitude", "28.6139").put("geo_longitude", "77.2090")
                .put("geo_radius", "300").put("geo_action", "0").put("type", "1").put("title", "Welcome nearby")
                .put("message", "You are close to our store.").put("target", "1").put("url", "https://example.com/store")
                .put("sid", "").put("tag", "geo").put("summary", "").put("icon", server + "/images/icon.png").put("bigUrl", "")
                .put("stats_url", "").put("btnTitleOne", "").put("btnUrlOne", "").put("btnTargetOne", "")
                .put("btnTitleTwo", "").put("btnUrlTwo", "").put("btnTargetTwo", "").put("actionParams", new JSONArray())
                .put("actionExtra", new JSONObject()).put("setVib", "0").put("vibMode", "").put("channel", "");
        writeFile("nv_geofence_" + prefs.getInt("bid", 0) + ".txt", new JSONArray().put(g).toString());
    }

    /** The intent Play services delivers for an enter transition of the geofence registered for nid 501 (request id "501-nv-0"). */
    Intent enter() {
        Geofence g = new Geofence.Builder().setRequestId("501-nv-0").setCircularRegion(28.6139, 77.2090, 300)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build();
        Parcel p = Parcel.obtain();
        ((Parcelable) g).writeToParcel(p, 0);
        ArrayList<byte[]> list = new ArrayList<>();
        list.add(p.marshall());
        p.recycle();
        return new Intent(app, GeofenceTransitionsIntentService.class)
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", list);
    }

    static GeofenceTransitionsIntentService service() {
        return Robolectric.buildService(GeofenceTransitionsIntentService.class).create().get();
    }

    static String at(long offsetMs) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + offsetMs));
    }

    @Test
    public void enterTransitionShowsTheStoredPushOnceInTwoHours() throws Exception {
        startApp();
        assertEquals(1234, prefs.getInt("bid", 0));
        writeGeofenceData();
        service().onHandleIntent(enter());
        Notification n = waitPosted("geo", 501);
        assertNotNull(n);
        assertEquals("Welcome nearby", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue("view stat", waitStat("501", "type", "views"));

        // The same geofence again within two hours shows nothing.
        nm().cancelAll();
        service().onHandleIntent(enter());
        waitFor(() -> false, 2000);
        assertNull(posted("geo", 501));
        assertEquals(1, stats("501", "type", "views"));
    }

    @Test
    public void stopGeofencePushBlocksForTheWindowThenAllows() throws Exception {
        Activity a = startApp().get();
        writeGeofenceData();
        NotifyVisitorsApi api = NotifyVisitorsApi.getInstance(a);

        // A past date stores no window.
        api.stopGeofencePushforDateTime(at(-3600_000L), 2);
        assertFalse(prefs.contains("nv_blockGeofencePushForHours"));

        // One hour ahead plus 2 hours: blocked for about 180 minutes from now.
        api.stopGeofencePushforDateTime(at(3600_000L + 30_000L), 2);
        long minutes = prefs.getLong("nv_blockGeofencePushForHours", 0);
        assertTrue("window " + minutes, minutes >= 180 && minutes <= 181);
        assertTrue(prefs.getString("nv_GeoTransactionalEventStoredDate", "").length() > 0);
        assertFalse(service().isPushAllowed());
        service().onHandleIntent(enter());
        waitFor(() -> false, 2000);
        assertNull("blocked", posted("geo", 501));

        // Once the window has run out, pushes are allowed again.
        prefs.edit().putString("nv_GeoTransactionalEventStoredDate", at(-181 * 60_000L)).apply();
        assertTrue(service().isPushAllowed());
        prefs.edit().putString("nv_GeoTransactionalEventStoredDate", at(-179 * 60_000L)).apply();
        assertFalse(service().isPushAllowed());
        prefs.edit().putLong("nv_blockGeofencePushForHours", 0).apply();
        assertTrue("no window", service().isPushAllowed());
    }
}
