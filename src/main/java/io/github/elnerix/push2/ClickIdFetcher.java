/*
 * Runs once per fetchClickId call on its own thread, because the referrer wait may sleep for up to
 * ten seconds. Results reach other code only through the shared preferences.
 */
package io.github.elnerix.push2;

import android.content.Context;
import android.content.SharedPreferences;

import io.github.elnerix.internal.Logger;
import io.github.elnerix.referrer.InstallReferrerHandler;

/**
 * Makes the click id that arrived from the install referrer or a deep link (install_nv_anal_id)
 * the one the senders use (nv_anal_id), then sets ClickIdCheck so that senders waiting for it go
 * on. On the first launch it first waits, up to ten seconds, for the install referrer's answer.
 */
public class ClickIdFetcher {

    private SharedPreferences prefs;
    private Context context;

    public ClickIdFetcher(SharedPreferences prefs, Context context) {
        this.prefs = prefs;
        this.context = context;
    }

    public void fetchClickId() {
        // Read now, before the install/update check clears it: only a first launch asks the
        // install referrer.
        final boolean waitForReferrer = prefs.getBoolean("isFirstLaunch", true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Twenty 500 ms sleeps give the ten-second cap, and the loop ends early once
                // referrerAnswered turns true. An interrupt is logged and the wait goes on.
                for (int i = 0; waitForReferrer && !InstallReferrerHandler.referrerAnswered && i < 20; i++) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Logger.log(context, Logger.LogLevel.ERROR, "NV-CIF", "Error1 = " + e, 0);
                    }
                }
                String clickId = prefs.getString("install_nv_anal_id", null);
                SharedPreferences.Editor editor = prefs.edit();
                // A missing or empty id leaves any earlier nv_anal_id in place.
                if (clickId != null && !clickId.isEmpty()) {
                    editor.putString("nv_anal_id", clickId);
                }
                // Set even when no id was found, so waiting senders are never held back for good.
                editor.putBoolean("ClickIdCheck", true);
                editor.apply();
                Logger.log(context, Logger.LogLevel.INFO, "NV-CIF", "ClickID = " + clickId, 2);
            }
        }).start();
    }
}
