/*
 * Checks CampaignSessionManager's campaign cookies. applyCampaignCookies saves each cookie with
 * its expiry in minutes to its own pref, such as nv_utm_data or nv_hit_data. getCookieHeader joins
 * the cookies still held. Expiry is judged against the time the app spent in the background, both
 * when an activity resumes and when expireStaleCookies is called. An expired session also makes
 * the app fetch settings again without the session cookie.
 */
package io.github.elnerix.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import io.github.elnerix.SdkTestBase;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Campaign cookies: what is stored, what is sent back, and what expires on resume and on start. */
public class CampaignCookieRulesTest extends SdkTestBase {

    @Test
    public void cookiesExpireWhenTheAppResumesAfterTheirExpiry() throws Exception {
        ActivityController<?> first = startApp();
        String session = new JSONObject(prefs.getString("nv_session_data", null)).getString("id");
        // The utm cookie expires after 30 minutes of background time.
        prefs.edit().putString("nv_utm_data", "{\"id\":\"utm1\",\"expiry_time\":\"30\"}").apply();
        // The settings request count taken here lets the test tell whether a resume triggers a new
        // session fetch.
        int fetches = serverRequests("/mobile/api_v2/settings").size();

        // 20 min 50 s in the background: nothing expires (whole minutes, strictly more than 20).
        first.pause().stop();
        // 1250 s is 20 min 50 s, which counts as 20 whole minutes, not more than 20, so the
        // session survives.
        prefs.edit().putLong("nv_app_bg_time", System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(1250)).apply();
        ActivityController<?> second = startActivity(null);
        idle(300);
        assertEquals(session, new JSONObject(prefs.getString("nv_session_data", null)).getString("id"));
        assertTrue(prefs.contains("nv_utm_data"));
        // A resume consumes the saved background time, so the next pause must save a new one.
        assertFalse(prefs.contains("nv_app_bg_time"));
        assertEquals(fetches, serverRequests("/mobile/api_v2/settings").size());

        // 45 minutes: session and utm expire, uid stays, and a new session is fetched.
        second.pause().stop();
        // 45 minutes exceeds utm's 30 and the session's 20, but not uid's longer expiry.
        prefs.edit().putLong("nv_app_bg_time", System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(45)).apply();
        startActivity(null);
        assertFalse(prefs.contains("nv_utm_data"));
        assertTrue(prefs.contains("nv_uid_data"));
        waitFor("new session", () -> prefs.contains("nv_session_data"));
        assertNotEquals(session, new JSONObject(prefs.getString("nv_session_data", null)).getString("id"));
        String refetch = serverRequests("/mobile/api_v2/settings").get(fetches);
        assertTrue(refetch, refetch.contains("cookieData=_nv_uid=") && !refetch.contains("_nv_sess="));
    }

    @Test
    public void cookiesAreStoredMergedAndExpiredOnStart() throws Exception {
        CampaignSessionManager cookies = new CampaignSessionManager(app);
        // _nv_uid has no expires entry and _nv_utm has an empty one, so both are left out of the
        // header.
        cookies.applyCampaignCookies("{\"expires\":{\"_nv_sess\":\"20\",\"_nv_utm\":\"\",\"_nv_hit\":\"60\"},"
                + "\"cookies\":{\"_nv_sess\":\"s1\",\"_nv_uid\":\"u1\",\"_nv_utm\":\"m1\",\"_nv_hit\":\"p." + hit("e1") + "\"},"
                + "\"uuid\":\"uu-1\",\"newSess\":false}");
        // Each cookie needs both its id and its expiry.
        assertEquals("_nv_sess=s1;_nv_hit=p." + hit("e1"), cookies.getCookieHeader());
        // The uuid field sets the static nvUid.
        assertEquals("uu-1", io.github.elnerix.NotifyVisitorsImpl.nvUid);

        // A second hit id is merged in front of the stored one.
        cookies.applyCampaignCookies("{\"expires\":{\"_nv_hit\":\"60\"},\"cookies\":{\"_nv_hit\":\"p." + hit("e2") + "\"}}");
        String merged = new JSONObject(prefs.getString("nv_hit_data", null)).getString("id");
        assertTrue(merged.startsWith("p."));
        // Hit ids are "p." followed by Base64 text. Merging decodes both ids and puts the newer
        // event first.
        assertEquals("uevent=[\"e2\", \"e1\"]", new String(Base64.decode(merged.substring(2), Base64.DEFAULT), "UTF-8"));

        // A new session drops the session's hits.
        cookies.applyCampaignCookies("{\"newSess\":true}");
        // A new session removes the stored hits and sets the hitNotificationsApi flag.
        assertFalse(prefs.contains("nv_hit_data"));
        assertTrue(prefs.getBoolean("hitNotificationsApi", false));

        // On start the last resume time stands in when no background time was saved.
        prefs.edit().putString("nv_uid_data", "{\"id\":\"u1\",\"expiry_time\":\"1051200\"}")
                .putLong("nv_app_bg_time_alternate", System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(22)).apply();
        cookies.expireStaleCookies();
        assertEquals("_nv_uid=u1", cookies.getCookieHeader());
        // The fallback time is consumed once it has been used.
        assertFalse(prefs.contains("nv_app_bg_time_alternate"));
    }

    private static String hit(String event) {
        // NO_WRAP keeps the Base64 on one line so that it can sit inside a cookie value.
        return Base64.encodeToString(("uevent=[\"" + event + "\"]").getBytes(), Base64.NO_WRAP);
    }
}
