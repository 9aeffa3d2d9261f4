/*
 * Reads the Google advertising ID on a background AsyncTask and stores it in the given
 * SharedPreferences under "G_A_ID". Nothing is returned; callers read the preference later.
 */
package io.github.elnerix.referrer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import io.github.elnerix.internal.Logger;

public class AdvertisingIdFetcher {
    private Context context;
    private SharedPreferences prefs;

    public AdvertisingIdFetcher(Context context,SharedPreferences prefs) {
        this.context=context;
        this.prefs=prefs;
    }

    @SuppressLint("ObsoleteSdkInt")
    public void fetchAdvertisingId() {
        // On Honeycomb and newer the task runs on the thread pool rather than the default serial
        // executor, so it does not wait behind other AsyncTasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new AdvertisingIdTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new AdvertisingIdTask().execute();
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class AdvertisingIdTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // getAdvertisingIdInfo blocks and must not run on the main thread, which is why it
                // lives in doInBackground.
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                if (adInfo != null) {
                    String advertisingId = adInfo.getId();
                    SharedPreferences.Editor editor=prefs.edit();
                    editor.putString("G_A_ID",advertisingId);
                    // apply writes asynchronously. Any exception, for example when Play services
                    // is unavailable, is logged and leaves the stored value unchanged.
                    editor.apply();
                }
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR,"NV-FGA","Error1 = "+e,0);
            }
            return null;
        }
    }
}
