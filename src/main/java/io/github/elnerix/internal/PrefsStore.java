/*
 * Wraps the app's private SharedPreferences file "NotifyVisitors" with typed setters and a remove;
 * Logger reads "bid" and "IsStopServerLogs" from the same file. Each call opens its own editor and
 * applies it. The value is visible in memory at once, while the disk write happens in the
 * background. Setter and remove errors are logged through Logger rather than thrown, but getPrefs
 * itself can throw.
 */
package io.github.elnerix.internal;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {

    /**
     * May be null. The put methods check it, but getPrefs and remove do not.
     */
    private Context context;

    public PrefsStore(Context context) {
        this.context = context;
    }

    private SharedPreferences.Editor edit() {
        return getPrefs().edit();
    }

    public SharedPreferences getPrefs() {
        // Throws NullPointerException when the stored context is null, since nothing here checks
        // it.
        return this.context.getSharedPreferences("NotifyVisitors", Context.MODE_PRIVATE);
    }

    public void put(String key, String value) {
        // A null context skips the write and only logs, so the value is not stored.
        if (this.context != null) {
            try {
                // A null value here is treated by SharedPreferences as removing the key.
                edit().putString(key, value).apply();
            }catch (Exception e){
                Logger.log(this.context, Logger.LogLevel.ERROR, "NV-PM", "Error1 = "+e, 0);
            }
        } else {
            // No context is available here, so Logger falls back to NotifyVisitorsImpl.appContext.
            Logger.log(Logger.LogLevel.ERROR, "NV-PM", "Found Context NULL.", 0);
        }
    }

    public void put(String key, int value) {
        if (this.context != null) {
            try {
                edit().putInt(key, value).apply();
            }catch (Exception e){
                Logger.log(this.context, Logger.LogLevel.ERROR, "NV-PM", "Error2 = "+e, 0);
            }
        } else {
            Logger.log(Logger.LogLevel.ERROR, "NV-PM", "Found Context NULL...", 0);
        }
    }

    public void put(String key, boolean value) {
        if (this.context != null) {
            try {
                edit().putBoolean(key, value).apply();
            }catch (Exception e){
                Logger.log(this.context, Logger.LogLevel.ERROR, "NV-PM", "Error3 = "+e, 0);
            }
        } else {
            Logger.log(Logger.LogLevel.ERROR, "NV-PM", "Found Context NULL....", 0);
        }
    }

    public void put(String key, long value) {
        if (this.context != null) {
            try {
                edit().putLong(key, value).apply();
            }catch (Exception e){
                Logger.log(this.context, Logger.LogLevel.ERROR, "NV-PM", "Error4 = "+e, 0);
            }
        } else {
            Logger.log(Logger.LogLevel.ERROR, "NV-PM", "Found Context NULL..", 0);
        }
    }

    public void remove(String key) {
        try {
            // With a null context, getPrefs throws inside this try. The failure is then logged
            // through Logger's fallback context instead of reaching the caller.
            edit().remove(key).apply();
        }catch (Exception e){
            Logger.log(this.context, Logger.LogLevel.ERROR, "NV-PM", "Error5 = "+e, 0);
        }
    }
}
