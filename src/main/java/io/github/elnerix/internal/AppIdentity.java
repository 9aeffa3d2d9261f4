/*
 * Static helpers that store the device's ANDROID_ID in a PrefsStore, set NotifyVisitorsImpl.nvUid
 * from a server uuid, check three runtime permissions, and zero a stored badge counter on the main
 * thread.
 */
package io.github.elnerix.internal;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import io.github.elnerix.NotifyVisitorsImpl;
import io.github.elnerix.widget.BadgeManager;

public class AppIdentity {

    @SuppressLint("HardwareIds")
    public static void saveDeviceId(Context context) {
        // The resolver result is logged and stored under "ANDROID_ID" as returned, with no check
        // for null or empty.
        String android_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        Logger.log(Logger.LogLevel.INFO, "NV-C", "DeviceID = " + android_id, 1);
        new PrefsStore(context).put("ANDROID_ID", android_id);
    }

    /**
     * A null uuid throws inside the try and is only logged. An empty one is logged too. In both
     * cases NotifyVisitorsImpl.nvUid keeps its previous value.
     */
    public static void saveUuid(final String uuid) {
        try {
            if (!uuid.isEmpty()) {
                NotifyVisitorsImpl.nvUid = uuid;
            } else {
                Logger.log(Logger.LogLevel.ERROR, "NV-C", "Found uuid info NULL.", 2);
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-C", "Error1 = " + e, 0);
        }
    }

    public static class Permissions {
        /**
         * Each check returns the ActivityCompat result, PackageManager.PERMISSION_GRANTED or
         * PERMISSION_DENIED, for the caller to compare.
         */
        static int checkWriteStoragePermission(Context context) {
            return ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        public static int checkFineLocationPermission(Context context) {
            return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        }

        public static int checkCoarseLocationPermission(Context context) {
            return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
    }

    public static void resetBadgeCount(final Context context) {
        if (context != null) {
            try {
                // Work is posted to the main looper, so it runs after this method returns; the
                // count is set to 0 before BadgeManager.updateBadge is called.
                final Handler mainHandlers = new Handler(context.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        final PrefsStore prefs = new PrefsStore(context);
                        prefs.put("badge_count", 0);
                        BadgeManager.updateBadge(context);
                    }
                };
                mainHandlers.post(myRunnable);
            } catch (Exception e) {
                // This catch covers only creating the Handler and posting; an exception inside
                // run() is thrown later on the main thread and is not caught here.
                Logger.log(context, Logger.LogLevel.ERROR, "NV-C", "Error2 = " + e, 0);
            }
        } else {
            Logger.log(Logger.LogLevel.ERROR, "NV-C", "Error3 => Found Context NULL.", 0);
        }
    }
}
