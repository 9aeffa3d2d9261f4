/*
 * Decides, once per service start, whether the app was updated or freshly launched, and hands the
 * result to the main thread. onStartCommand starts a worker thread and the service stops itself
 * straight away. The worker compares the installed version code with the stored "VER_CODE" and
 * reads the "IsUpdated" flag that AppUpdateReceiver sets. An update runs handleInstallOrUpdate,
 * which posts the update event and clears the flags; otherwise handleFreshInstall posts
 * first-launch handling. Both handlers reach the SDK only through Handler posts to the main
 * looper.
 */
package io.github.elnerix;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.IBinder;

import io.github.elnerix.events.AppLifecycleEvents;
import io.github.elnerix.internal.Logger;
import io.github.elnerix.internal.PrefsStore;

public class CheckUpdateService extends Service {
    @Override
    public IBinder onBind(Intent intent) {return null;}
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Logger.log(CheckUpdateService.this, Logger.LogLevel.INFO, "NV-CUS", "****Checking for the App Update****", 2);
        checkForUpdate();
        return super.onStartCommand(intent, flags, startId);
    }

    public void checkForUpdate() {
        Thread t = new Thread(){
            @Override
            public void run() {
                super.run();
                int verCode = 1, prevVersion = 1;
                boolean isUpdate = false;
                PrefsStore prefs = new PrefsStore(CheckUpdateService.this);
                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    verCode = pInfo.versionCode;
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-CUS", "Error1 = " + e, 0);
                }
                try {
                    prevVersion = prefs.getPrefs().getInt("VER_CODE", 1);
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-CUS","Error2 = " + e, 0);
                }
                try {
                    isUpdate = prefs.getPrefs().getBoolean("IsUpdated", false);
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-CUS","Error3 = " + e, 0);
                }

                // If the flag is already set, the receiver ran before this check, so the update
                // path runs at once without comparing versions.
                if (isUpdate) {
                    Logger.log(CheckUpdateService.this, Logger.LogLevel.INFO, "NV-CUS", "Event-UPDATE!",2);
                    handleInstallOrUpdate(prefs);
                } else if (verCode > prevVersion) {
                    int i = 0;
                    while (i < 20) {
                        try {
                            isUpdate = prefs.getPrefs().getBoolean("IsUpdated", false);
                        } catch (Exception e) {
                            Logger.log(Logger.LogLevel.ERROR, "NV-CUS","Error4 = " + e, 0);
                        }
                        if (isUpdate) {
                            Logger.log(CheckUpdateService.this, Logger.LogLevel.INFO, "NV-CUS", "Event-UPDATE!!",2);
                            handleInstallOrUpdate(prefs);
                            break;
                        } else {
                            try {
                                // An interrupt skips the increment, so that try is repeated and
                                // the wait can run past 20 sleeps.
                                sleep(1000);
                                i++;
                            } catch (InterruptedException e) {
                                Logger.log(CheckUpdateService.this, Logger.LogLevel.ERROR, "NV-CUS", "Error5 = " + e, 1);
                            }
                        }
                    }
                    // i reaches 20 only when every poll missed the flag, because a break leaves it
                    // below 20. Storing the code here makes the next start skip the polling and
                    // take the final else branch.
                    if (i == 20) {
                        Logger.log(CheckUpdateService.this, Logger.LogLevel.INFO, "NV-CUS", "Event-INSTALL.", 2);
                        prefs.put("VER_CODE", verCode);
                        handleFreshInstall();
                    }
                } else {
                    // Reached when the installed code is not above the stored one. This includes a
                    // first run with nothing stored, where the default is 1 and the installed code
                    // is also 1.
                    Logger.log(CheckUpdateService.this, Logger.LogLevel.INFO, "NV-CUS", "Event-INSTALL..", 2);
                    handleFreshInstall();
                }
                Logger.log(CheckUpdateService.this, Logger.LogLevel.INFO, "NV-CUS", "****Checking for App Update is completed****", 2);
            }
        };
        t.start();
        // stopSelf does not stop the worker thread, which runs to the end on its own.
        stopSelf();
    }
    /**
     * Posts sendUpdateEvent to the main looper, then clears "IsUpdated" and sets "isFirstLaunch"
     * to false from the calling thread. The flags can therefore be written before the posted event
     * has run.
     */
    private void handleInstallOrUpdate(final PrefsStore prefs) {
        try {
            Handler mainHandler = new Handler(getApplicationContext().getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    Logger.log(Logger.LogLevel.INFO, "NV-CUS", "Found Install/Update Event!!", 0);
                    new AppLifecycleEvents(CheckUpdateService.this).sendUpdateEvent();
                }
            };
            mainHandler.post(myRunnable);
            prefs.put("IsUpdated", false);
            prefs.put("isFirstLaunch", false);
        } catch (Exception e) {
            Logger.log(CheckUpdateService.this, Logger.LogLevel.ERROR, "NV-CUS", "Error6 = " + e, 1);
        }
    }
    /**
     * Only schedules handleFirstLaunch on the main thread; it writes no preferences itself.
     */
    private void handleFreshInstall() {
        try {
            Handler mainHandler = new Handler(getApplicationContext().getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    NotifyVisitorsImpl.getInstance(getApplicationContext()).handleFirstLaunch();
                }
            };
            mainHandler.post(myRunnable);
        } catch (Exception e) {
            Logger.log(CheckUpdateService.this, Logger.LogLevel.ERROR, "NV-CUS", "Error7 = " + e, 1);
        }
    }
}
