/*
 * Tests the gate between ClickIdFetcher and the event senders. While the ClickIdCheck preference
 * is false, events are held back; fetchClickId ends the wait once a click id is settled, copying
 * install_nv_anal_id to nv_anal_id. On a first launch the fetcher also waits until
 * InstallReferrerHandler.referrerAnswered is true, a static flag the second test sets by hand.
 */
package io.github.elnerix.push2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import io.github.elnerix.NotifyVisitorsApi;
import io.github.elnerix.SdkTestBase;
import io.github.elnerix.referrer.InstallReferrerHandler;

import org.junit.Test;

/** The click-id wait: ClickIdFetcher ends it, and the senders hold their requests until it has. */
public class ClickIdWaitTest extends SdkTestBase {

    @Test
    public void sendersWaitForTheClickIdCheck() throws Exception {
        startApp();
        // As at a new start: the check is pending and no click id is known.
        prefs.edit().putBoolean("ClickIdCheck", false).remove("nv_anal_id").putBoolean("isFirstLaunch", false).apply();
        NotifyVisitorsApi.getInstance(app).event("waiter", null, "1", "1");
        idle(1500);
        assertNull(serverEvent("waiter"));

        // The click id from the referrer or a deep link is made the senders' one, and they go on.
        prefs.edit().putString("install_nv_anal_id", "clk-5").apply();
        new ClickIdFetcher(prefs, app).fetchClickId();
        waitFor("waiting event sent", () -> serverEvent("waiter") != null);
        assertEquals("clk-5", serverEvent("waiter").get("clickID"));
        assertEquals("clk-5", prefs.getString("nv_anal_id", null));
    }

    @Test
    public void onFirstLaunchTheFetcherWaitsForTheInstallReferrer() throws Exception {
        prefs.edit().putBoolean("isFirstLaunch", true).apply();
        InstallReferrerHandler.referrerAnswered = false;
        new ClickIdFetcher(prefs, app).fetchClickId();
        idle(1200);
        assertFalse(prefs.getBoolean("ClickIdCheck", false));
        // The Play Store answers (here without a click id).
        InstallReferrerHandler.referrerAnswered = true;
        waitFor("check done", () -> prefs.getBoolean("ClickIdCheck", false));
        // The referrer gave no click id, so the check still completes but nv_anal_id stays unset.
        assertFalse(prefs.contains("nv_anal_id"));
    }
}
