/*
 * Flags an app update in shared preferences whenever a broadcast arrives and the installed version
 * code is higher than the stored one. If the package lookup or the preference read fails, that
 * value stays at 1. When the installed code is larger, the receiver sets "IsUpdated" and saves the
 * new "VER_CODE", and CheckUpdateService reads that flag to choose its update path.
 */
package io.github.elnerix;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import io.github.elnerix.internal.Logger;
import io.github.elnerix.internal.PrefsStore;

public class AppUpdateReceiver extends BroadcastReceiver {
    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    public void onReceive(Context context, Intent intent) {
        int verCode = 1, prevVersion = 1;
        PrefsStore prefs = new PrefsStore(context);
        Logger.log(Logger.LogLevel.INFO, "NV-AUR", "IN AppUpdateReceiver!!", 1);
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            verCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-AUR", "Error1 = " + e, 1);
        }
        try {
            prevVersion = prefs.getPrefs().getInt("VER_CODE", 1);
        } catch (Exception e){
            Logger.log(Logger.LogLevel.ERROR, "NV-AUR", "Error2 = " + e, 0);
        }
        Log.i("NV-AUR","verCode = " + verCode + ", prevVersion = " + prevVersion);
        // The comparison is strict: a stored 4 with an installed 5 sets the flag, while an equal
        // or lower code leaves both keys untouched.
        if (verCode > prevVersion){
            prefs.put("IsUpdated", true);
            prefs.put("VER_CODE", verCode);
        }
    }
}
