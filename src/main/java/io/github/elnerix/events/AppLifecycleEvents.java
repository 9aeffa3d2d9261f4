/*
 * Reports app lifecycle events through NotifyVisitorsApi, using the Context given at construction.
 * The launch event waits 2000 ms on a new background thread and is then posted to the main thread.
 * Install and update events are sent at once on the caller's thread. Failures are logged, not
 * thrown.
 */
package io.github.elnerix.events;

import static io.github.elnerix.internal.Logger.LogLevel.ERROR;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.github.elnerix.NotifyVisitorsApi;
import io.github.elnerix.internal.Logger;

public class AppLifecycleEvents {
    Context context;

    public AppLifecycleEvents(Context context) {
        this.context = context;
    }

    /**
     * Sending app_launch event after a short delay
     */
    public void sendLaunchEvent() {
        try {
            Runnable networkTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        // If the sleep is interrupted, the wait is cut short and logged, but the
                        // event below is still posted.
                        Thread.sleep(2000L);
                    } catch (InterruptedException e) {
                        Logger.log(ERROR, "NV-SE", "Error2 = " + e, 0);
                    }
                    // Posting through the main looper makes the event call run on the UI thread,
                    // not on the thread that slept.
                    Handler h = new Handler(Looper.getMainLooper());
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            NotifyVisitorsApi.getInstance(context).event("app_launch", null, "10", "2");
                        }
                    };
                    h.post(r);
                }
            };
            // The caller returns at once; it does not wait for the delay or for the event.
            new Thread(networkTask).start();
        } catch (Exception e) {
            Logger.log(ERROR, "NV-SE", "Error1 = " + e, 0);
        }
    }

    /**
     * sending device install event
     */
    public void sendInstallEvent() {
        try {
            NotifyVisitorsApi.getInstance(context).event("install", null, null, "1");
        } catch (Exception e) {
            Logger.log(ERROR, "NV-SE", "Error3 = " + e, 0);
        }
    }

    /**
     * sending app update event
     */
    public void sendUpdateEvent() {
        try {
            NotifyVisitorsApi.getInstance(context).event("update", null, null, "1");
        } catch (Exception e) {
            Logger.log(ERROR, "NV-SE", "Error4 = " + e, 0);
        }
    }
}
