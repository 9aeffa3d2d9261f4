/*
 * Exercises geofence pushes. writeGeofenceData stores the brand's geofence file, enter builds the
 * transition intent Play services would deliver, and the intent service handles that intent
 * directly through onHandleIntent. The tests then check posted notifications by tag and nid, along
 * with the view stats. Other tests cover the stopGeofencePushforDateTime window through
 * isPushAllowed, registration through GeofenceRegistrar, and the fix sent with the settings
 * request.
 */
package io.github.elnerix.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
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

    /** The geofence data file as the settings write it (push_details.geofence of the brand): the push for nid 501, then others. */
    void writeGeofenceData(JSONObject... others) throws Exception {
        // The coordinates and 300 m radius match the Geofence that enter builds; the icon points
        // at the test server so its download can succeed.
        JSONObject g = new JSONObject().put("nid", "501").put("geo_lattitude", "28.6139").put("geo_longitude", "77.2090")
                .put("geo_radius", "300").put("geo_action", "0").put("type", "1").put("title", "Welcome nearby")
                .put("message", "You are close to our store.").put("target", "1").put("url", "https://example.com/store")
                .put("sid", "").put("tag", "geo").put("summary", "").put("icon", server + "/images/icon.png").put("bigUrl", "")
                .put("stats_url", "").put("btnTitleOne", "").put("btnUrlOne", "").put("btnTargetOne", "")
                .put("btnTitleTwo", "").put("btnUrlTwo", "").put("btnTargetTwo", "").put("actionParams", new JSONArray())
                .put("actionExtra", new JSONObject()).put("setVib", "0").put("vibMode", "").put("channel", "");
        JSONArray data = new JSONArray().put(g);
        for (JSONObject o : others) data.put(o);
        // The file name comes from the stored bid, e.g. bid 1234 gives nv_geofence_1234.txt, so
        // startApp must have stored the bid before this call.
        writeFile("nv_geofence_" + prefs.getInt("bid", 0) + ".txt", data.toString());
    }

    /** The intent Play services delivers for an enter transition of the geofences with these request ids ("501-nv-0" for nid 501). */
    Intent enter(String... requestIds) {
        // Each geofence is marshalled to a byte array, the form this intent extra carries a list
        // of geofences in.
        ArrayList<byte[]> list = new ArrayList<>();
        for (String id : requestIds) {
            Geofence g = new Geofence.Builder().setRequestId(id).setCircularRegion(28.6139, 77.2090, 300)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build();
            Parcel p = Parcel.obtain();
            ((Parcelable) g).writeToParcel(p, 0);
            list.add(p.marshall());
            // marshall returns a copy of the bytes, so the parcel can be recycled right away.
            p.recycle();
        }
        return new Intent(app, GeofenceTransitionsIntentService.class)
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", list);
    }

    static GeofenceTransitionsIntentService service() {
        // The service is created but not started; tests call onHandleIntent themselves on the test
        // thread.
        return Robolectric.buildService(GeofenceTransitionsIntentService.class).create().get();
    }

    static String at(long offsetMs) {
        // Formats now plus the offset in the pattern the window dates use, e.g. at(-3600000) is
        // one hour ago.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + offsetMs));
    }

    @Test
    public void enterTransitionShowsTheStoredPushOnceInTwoHours() throws Exception {
        startApp();
        assertEquals(1234, prefs.getInt("bid", 0));
        writeGeofenceData();
        service().onHandleIntent(enter("501-nv-0"));
        // The push is posted with the geofence data's tag and its nid as the notification id.
        Notification n = waitPosted("geo", 501);
        assertNotNull(n);
        assertEquals("Welcome nearby", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue("view stat", waitStat("501", "type", "views"));

        // The same geofence again within two hours shows nothing.
        nm().cancelAll();
        service().onHandleIntent(enter("501-nv-0"));
        // The condition is never true, so this simply waits the full 2000 ms to give any post time
        // to appear.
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
        service().onHandleIntent(enter("501-nv-0"));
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

    /** A carousel's picture arrives after the next push of the same event was handled. */
    @Test
    public void eachPushOfOneEventKeepsItsKindAndTagAndTheDataFileStays() throws Exception {
        startApp();
        JSONObject frame = new JSONObject().put("d", server + "/images/f0.png").put("k", "1").put("v", "https://example.com/f0");
        writeGeofenceData(new JSONObject().put("nid", "502").put("geo_action", "0").put("type", "3").put("title", "Offers nearby")
                .put("message", "Swipe through them.").put("target", "1").put("url", "https://example.com/offers").put("sid", "")
                .put("tag", "geoA").put("icon", server + "/images/icon.png").put("crousel", new JSONArray().put(frame).toString()));
        // Both transitions come in one intent; each push must be posted under its own tag, even
        // though the carousel picture arrives after 501 is handled.
        service().onHandleIntent(enter("502-nv-1", "501-nv-0"));
        Notification carousel = waitPosted("geoA", 502);
        assertNotNull("carousel under its own tag", carousel);
        assertEquals("next", carousel.actions[1].title.toString());
        assertNotNull(waitPosted("geo", 501));
        // The data file still holds 502 at index 1 after both pushes were handled.
        assertEquals("502", service().readDataFile("nv_geofence_1234.txt").getJSONObject(1).getString("nid"));
    }

    /** Play services connected: the stored geofences are registered with an intent the next process removes with. */
    @Test
    public void registrationUsesTheTimestampItSaves() throws Exception {
        startApp();
        writeGeofenceData();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Request code 77 stands for an earlier process's registration; onConnected must replace
        // it with a new one.
        prefs.edit().putInt("nv_mTimeStamp", 77).apply(); // an earlier process's registration
        new GeofenceRegistrar(app, prefs).onConnected(null);
        Intent intent = new Intent(app, GeofenceTransitionsIntentService.class);
        // FLAG_NO_CREATE returns null unless a matching PendingIntent exists, so this proves the
        // registration intent uses the newly saved timestamp as its request code.
        assertTrue(waitFor(() -> prefs.getInt("nv_mTimeStamp", 77) != 77
                && PendingIntent.getService(app, prefs.getInt("nv_mTimeStamp", 0), intent, PendingIntent.FLAG_NO_CREATE) != null, 5000));
    }

    /** The settings request, made off the main thread, sends the last known fix; no update listener stays. */
    @Test
    public void settingsRequestCarriesTheLastKnownFixAndLeavesNoListener() throws Exception {
        // Permission, provider and last fix are set before startApp, because the settings request
        // that startApp triggers reads them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(28.6139);
        fix.setLongitude(77.209);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        startApp();
        assertTrue(serverRequests("/mobile/api_v2/settings").get(0).contains("lat=28.6139"));
        // Taking the last known fix must leave no location update listener registered.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }
}
