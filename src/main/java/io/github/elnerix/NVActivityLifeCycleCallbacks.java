/*
 * Tracks whether the app is in the foreground by counting started activities, and runs the SDK's
 * start-up and expiry checks when that count crosses zero. The first time the count leaves zero,
 * the SDK is initialized and push services are started. When the count drops back to zero, the
 * time is saved under "nv_app_bg_time". On the next return, the time away is compared with each
 * expiry from CampaignSessionManager, and stale stored data is removed. The saved-instance bundle
 * also carries AutoStartHelper's flags across activity recreation.
 */
package io.github.elnerix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.firebase.FirebaseApp;

import io.github.elnerix.internal.CampaignSessionManager;
import io.github.elnerix.internal.Logger;
import io.github.elnerix.internal.PrefsStore;
import io.github.elnerix.push.AutoStartHelper;
import io.github.elnerix.util.AppHelper;

import java.util.concurrent.TimeUnit;

public class NVActivityLifeCycleCallbacks implements Application.ActivityLifecycleCallbacks {

    /**
     * Number of activities started but not yet stopped. It is static, so every instance shares it.
     * A move from 0 to 1 is a return to the foreground, and a drop to 0 is a move to the
     * background.
     */
    private static int startedActivityCount = 0;
    /**
     * Static and package-visible. onAppForeground clears it before doing any work, so
     * initialization runs at most once while it stays false, even if that work throws.
     */
    static boolean sdkActivated = true;
    private boolean firstStart = true;
    private boolean wentToBackground = false;

    /**
     * Returns early when sdkActivated is already false. A failed Firebase initialization is only
     * logged, so initialize and startPushServices still run, in that order.
     */
    private void onAppForeground(final Activity activity) {
        try {
            Logger.log(activity, Logger.LogLevel.INFO, "NV-ALCCs", "Now App in Foreground", 0);
            if (!sdkActivated) {
                return;
            }
            sdkActivated = false;
            Logger.log(activity, Logger.LogLevel.INFO, "NV-ALCCs", "Going to call register method", 1);

            try { //This will initialize for Native FCM
                FirebaseApp.initializeApp(activity);
            } catch (Exception fcm_e) {
                Logger.log(activity, Logger.LogLevel.ERROR, "NV-ALCCs", "FCM Initialize Failed Error = " + fcm_e, 1);
            }
            NotifyVisitorsApi.getInstance(activity).initialize();
            NotifyVisitorsApi.getInstance(activity).startPushServices();
        } catch (Exception e) {
            Logger.log(activity, Logger.LogLevel.ERROR, "NV-ALCCs", "Error1 = " + e, 0);
        }
    }

    private void saveBackgroundTime(final Activity activity) {
        wentToBackground = true;
        long bgTime = System.currentTimeMillis();
        new PrefsStore(activity).put("nv_app_bg_time", bgTime);
    }

    @Override
    public void onActivityCreated(@NonNull final Activity activity, Bundle savedInstanceState) {
        if (sdkActivated) {
            Logger.log(Logger.LogLevel.INFO, "NV-ALCCs", "SDK Activated on App Open.", 1);
        }
        // Every created activity passes its launch intent's data to parseDeepLink; that data is
        // null when the intent carries no URI.
        Uri deepLink = activity.getIntent().getData();
        NotifyVisitorsApi.getInstance(activity).parseDeepLink(deepLink);
        try {
            // A non-null bundle means the activity is being recreated, so the flags written by
            // onActivitySaveInstanceState are restored. A missing int key reads as 0.
            if (savedInstanceState != null){
                AutoStartHelper.configChangeFlag = savedInstanceState.getInt("nv_configChangeFlag");
                AutoStartHelper.isPermissionDialogCancelled = savedInstanceState.getBoolean("nv_as_isDialogCancelled");
            }
            Logger.log(Logger.LogLevel.INFO, "NV-ALCCs", "configChangeFlag = " + AutoStartHelper.configChangeFlag
                    + ", isPermissionDialogCancelled = " + AutoStartHelper.isPermissionDialogCancelled, 2);
            // Brand settings reopen only after a recreation where the flag is 1 and the dialog was
            // not cancelled.
            if (AutoStartHelper.configChangeFlag == 1 && !AutoStartHelper.isPermissionDialogCancelled) {
                AutoStartHelper.openSettingsForBrand(Build.BRAND.toLowerCase());
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-ALCCs", "Error2 = " + e, 0);
        }
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        if (startedActivityCount == 0) {
            // firstStart belongs to this instance, so only its first foreground runs
            // onAppForeground. Later returns go through the expiry checks below instead.
            if (firstStart) {
                firstStart = false;
                onAppForeground(activity);
            }
            if (wentToBackground) {
                wentToBackground = false;         // go to background and come to foreground
                PrefsStore prefsStore = new PrefsStore(activity);
                long nv_dataPointForForegroundResume = System.currentTimeMillis();
                long nv_dataPointForBackground = prefsStore.getPrefs().getLong("nv_app_bg_time", 0L);
                // Example: leaving at 1,000,000 ms and returning at 2,890,000 ms gives 1,890,000
                // ms, which toMinutes truncates to 31. If no background time was saved, the
                // default 0 makes the difference the whole current epoch time, so every expiry
                // below is exceeded.
                long nv_timeElapsedAfterResume = nv_dataPointForForegroundResume - nv_dataPointForBackground;

                CampaignSessionManager cookieManager = new CampaignSessionManager(activity.getApplicationContext());
                Logger.log(Logger.LogLevel.INFO, "NV-ALCCs", "Session Resumed After "+ TimeUnit.MILLISECONDS.toSeconds(nv_timeElapsedAfterResume) +" Second(s). Expiry set by developer is " + cookieManager.getSessionExpiryMinutes()+" Minutes.", 2);
                // Each expiry is checked in its own try, so one failing getter does not skip the
                // others. The test is strict: with 31 elapsed minutes, an expiry of 31 keeps the
                // data and an expiry of 30 removes it.
                try {
                    if (TimeUnit.MILLISECONDS.toMinutes(nv_timeElapsedAfterResume) > cookieManager.getUtmExpiryMinutes()) {
                        //cookieExpired
                        Logger.log(Logger.LogLevel.INFO, "NV-ALCCs", "NV UTMs Expired!!", 0);
                        prefsStore.remove("nv_utm_data");
                    } else {
                        Logger.log(Logger.LogLevel.INFO, "NV-ALCCs", "NV UTMs not expired!!", 0);
                    }
                } catch(Exception e) {Logger.log(Logger.LogLevel.ERROR, "NV-ALCCs", "Error4 = " + e, 0);}
                try {
                    if (TimeUnit.MILLISECONDS.toMinutes(nv_timeElapsedAfterResume) > cookieManager.getUidExpiryMinutes()) {
                        //cookieExpired
                        Logger.log(Logger.LogLevel.INFO, "NV-ALCCs", "NV UIDs Expired!!", 0);
                        prefsStore.remove("nv_uid_data");
                    } else {
                        Logger.log(Logger.LogLevel.INFO, "NV-ALCCs", "NV UIDs not expired!!", 0);
                    }
                } catch(Exception e) {Logger.log(Logger.LogLevel.ERROR, "NV-ALCCs", "Error5 = " + e, 0);}
                try {
                    // An expired session also re-runs initializeApi after its stored data is
                    // removed.
                    if (TimeUnit.MILLISECONDS.toMinutes(nv_timeElapsedAfterResume) > cookieManager.getSessionExpiryMinutes()) {
                        //SessionExpired
                        Logger.log(Logger.LogLevel.INFO, "NV-ALCCs", "NV Session Expired!!", 1);
                        prefsStore.remove("nv_session_data");
                        NotifyVisitorsImpl.getInstance(activity.getApplicationContext()).initializeApi();
                    } else {
                        Logger.log(Logger.LogLevel.INFO, "NV-ALCCs", "NV Session Resumed!!", 1);
                    }
                } catch(Exception e) {Logger.log(Logger.LogLevel.ERROR, "NV-ALCCs", "Error6 = " + e, 0);}
                try {
                    if (TimeUnit.MILLISECONDS.toMinutes(nv_timeElapsedAfterResume) > cookieManager.getHitExpiryMinutes()) {
                        //cookieExpired
                        Logger.log(Logger.LogLevel.INFO, "NV-ALCCs", "NV Session Events Expired!", 1);
                        prefsStore.remove("nv_hit_data");
                    } else {
                        Logger.log(Logger.LogLevel.INFO, "NV-ALCCs", "NV Session Events Resumed!", 0);
                    }
                } catch(Exception e) {Logger.log(Logger.LogLevel.ERROR, "NV-ALCCs", "Error7 = " + e, 0);}
                try {
                    if (TimeUnit.MILLISECONDS.toMinutes(nv_timeElapsedAfterResume) > cookieManager.getHitUidExpiryMinutes()) {
                        //cookieExpired
                        Logger.log(Logger.LogLevel.INFO, "NV-ALCCs", "NV LifeTime Events Expired!", 1);
                        prefsStore.remove("nv_hit_uid_data");
                    } else {
                        Logger.log(Logger.LogLevel.INFO, "NV-ALCCs", "NV LifeTime Events Resumed!", 0);
                    }
                } catch(Exception e) {Logger.log(Logger.LogLevel.ERROR, "NV-ALCCs", "Error8 = " + e, 0);}
                // The saved time is cleared so a later resume cannot reuse it.
                prefsStore.remove("nv_app_bg_time");
            }
        }
        // Incremented after the zero check, so the check above sees the count as it was before
        // this start.
        startedActivityCount++;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        AppHelper.captureActivityName(activity);
        // Written on every resume under a separate key; nothing in these callbacks reads it.
        long dataPointForAlternateSession = System.currentTimeMillis();
        new PrefsStore(activity).put("nv_app_bg_time_alternate", dataPointForAlternateSession);
    }

    @Override
    public void onActivityPaused(@NonNull final Activity activity) {
        // The dialog is held statically by AutoStartHelper and is closed whenever any activity
        // pauses.
        AlertDialog permissionDialog = AutoStartHelper.permissionDialog;
        if (permissionDialog != null && permissionDialog.isShowing()) {
            AutoStartHelper.permissionDialog.dismiss();
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        // Only the stop that brings the count to 0 records the background time; stopping one of
        // several started activities does not.
        startedActivityCount--;
        if (startedActivityCount == 0) {
            saveBackgroundTime(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        try {
            // Sets the static flag to 1 on every save, before writing it, so a recreated activity
            // reads 1 and onActivityCreated can reopen the settings.
            AutoStartHelper.configChangeFlag = 1;
            outState.putInt("nv_configChangeFlag", AutoStartHelper.configChangeFlag);
            outState.putBoolean("nv_as_isDialogCancelled", AutoStartHelper.isPermissionDialogCancelled);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-ALCCs", "Error3 = " + e, 0);
        }
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) { }
}
