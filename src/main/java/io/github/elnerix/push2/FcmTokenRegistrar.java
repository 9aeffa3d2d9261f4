/*
 * Obtains the device's Firebase messaging token and registers it with the push server.
 * registerToken checks the stored sender ID and push-active flag, then requests the token
 * asynchronously. Its completion listener decides what goes into the token field and starts
 * RegistrationIdTask, which reads that field on a pool thread and sends a subscribe GET request.
 * When the server answers with Authentication success, the token is saved under
 * GCM_Registration_ID, and later calls compare new tokens against that saved value.
 */
package io.github.elnerix.push2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import io.github.elnerix.internal.CampaignSessionManager;
import io.github.elnerix.internal.Logger;
import io.github.elnerix.internal.ManifestConfig;
import io.github.elnerix.internal.PrefsStore;

public class FcmTokenRegistrar {

    /**
     * Created once in the constructor and shared with the inner task, which reads preferences, bid
     * values and cookies through them.
     */
    PrefsStore storage;
    ManifestConfig bidInfo;
    CampaignSessionManager cookieManager;
    /**
     * Written by the completion listener and read by RegistrationIdTask. It keeps its last value
     * between calls and starts null on a new instance.
     */
    private String token = null;

    public FcmTokenRegistrar(Context context) {
        storage = new PrefsStore(context);
        bidInfo = new ManifestConfig(context);
        cookieManager = new CampaignSessionManager(context);
    }

    public void registerToken(Boolean isTokenForUserID) {
        String senderID = storage.getPrefs().getString("senderID", null);
        String nvPushActive = storage.getPrefs().getString("nvPushActive", null);
        // Registration happens only with a stored sender ID and a push flag that is present and
        // not "0". Otherwise the method returns without contacting Firebase.
        if (senderID != null && nvPushActive != null && !nvPushActive.equals("0")) {
            try {
                FirebaseInstanceId.getInstance().getInstanceId()
                        .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                            @Override
                            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                                if (!task.isSuccessful()) {
                                    Logger.log(Logger.LogLevel.ERROR, "NV-SRIA", "Retrieving TOKEN Failed." + task.getException(), 1, new JSONObject());
                                    return;
                                }
                                String fcmToken = task.getResult().getToken();
                                // Null, empty, the literal text null and BLACKLISTED in any letter
                                // case all count as no token, so nothing is sent.
                                if (fcmToken == null || fcmToken.equals("") || fcmToken.equalsIgnoreCase("BLACKLISTED") || fcmToken.equals("null")) {
                                    Logger.log(Logger.LogLevel.INFO, "NV-SRIA", "NV_FCM Token :: = " + fcmToken, 1);
                                } else {
                                    Logger.log(Logger.LogLevel.INFO, "NV-SRIA", "NV_FCM Token : " + fcmToken, 1);
                                    String prevRegID = storage.getPrefs().getString("GCM_Registration_ID", "");
                                    // A changed token is always sent, while an unchanged one is
                                    // resent only for a user-ID update. Otherwise token keeps its
                                    // earlier value, which on a fresh instance is null and makes
                                    // the task stop at its parameter check.
                                    if (!prevRegID.equals(fcmToken)) {
                                        token = fcmToken;
                                    } else {
                                        if (isTokenForUserID) {
                                            token = prevRegID;
                                        }
                                    }
                                    // The pool executor runs this request alongside other
                                    // AsyncTasks instead of queuing it behind them.
                                    new RegistrationIdTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }

                            }
                        });

            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, "NV-SRIA", "Error1 = " + e, 1, new JSONObject());
            }
        }
    }


    @SuppressLint("StaticFieldLeak")
    public class RegistrationIdTask extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... param) {
            String cookies = null;
            try {
                // A cookie failure is only logged, and registration continues without the
                // cookieData parameter.
                cookies = cookieManager.getCookieHeader();
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, "NV-SRIA", "Error5 = " + e, 0);
            }
            HttpURLConnection urlConnection = null;
            try {
                int bid = bidInfo.getBid();
                String bid_e = bidInfo.getBidExtra();
                String uid = storage.getPrefs().getString("userID", "");
                String clickID = storage.getPrefs().getString("nv_anal_id", "");
                String mode = storage.getPrefs().getString("mode", "");
                // A bid of 0, a missing bid_e or no token would make the request incomplete, so
                // nothing is sent.
                if (bid == 0 || bid_e == null || token == null) {
                    Log.i("SendRegIDAsync", "incorrect parameter");
                    return null;
                }
                Uri.Builder builder = new Uri.Builder();
                builder.scheme("https")
                        .authority("push.pushvendor.example")
                        .path("mobile/api/android_subscribe")
                        .appendQueryParameter("bid", bid + "")
                        .appendQueryParameter("bid_e", bid_e)
                        .appendQueryParameter("device_id", storage.getPrefs().getString("ANDROID_ID", ""))
                        .appendQueryParameter("userID", uid)
                        .appendQueryParameter("subscriptionId", token)
                        .appendQueryParameter("clickID", "" + clickID) // user analytical ID
                        .appendQueryParameter("mode", "" + mode)
                        .appendQueryParameter("device", "1")
                        .appendQueryParameter("sdk_version", "5.0.12");

                if (cookies != null && !cookies.isEmpty()) {
                    builder.appendQueryParameter("cookieData", cookies);
                }

                String myUrl = builder.build().toString();
                URL url = new URL(ManifestConfig.serverUrl(null, myUrl));
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);

                InputStream is = urlConnection.getInputStream();

                Reader reader = new InputStreamReader(is, "UTF-8");
                // Set as soon as the response stream opens, before the body is parsed or
                // authentication is checked.
                storage.put("SendToServer", true);
                StringBuilder buffer = new StringBuilder();
                char[] cbuf = new char[256];
                int c;
                // Reads in 256-char chunks and appends only the c chars actually read, so a short
                // last chunk adds no stale chars.
                while ((c = reader.read(cbuf)) != -1) {
                    buffer.append(cbuf, 0, c);
                }
                // A body that is not a JSON object throws here, outside the inner try, and the
                // outer catch logs it as Error4.
                JSONObject response = new JSONObject(buffer.toString());
                try {
                    if (response.length() > 0) {
                        if (response.has("Authentication")) {
                            String authentication = response.getString("Authentication");
                            if (!authentication.isEmpty()) {
                                if (authentication.equals("success")) {
                                    // The token is saved only on success, so a failed subscribe
                                    // leaves the old ID in place. The next registerToken then sees
                                    // the token as changed and sends it again.
                                    storage.put("GCM_Registration_ID", token);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-SRIA", "Error2 = " + e, 0);
                }

            } catch (IOException e) {
                Logger.log(Logger.LogLevel.ERROR, "NV-SRIA", "Error3 = " + e, 0);

            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, "NV-SRIA", "Error4 = " + e, 0);
            } finally {
                // Closes the response stream and the socket, whatever the outcome.
                if (urlConnection != null) urlConnection.disconnect();
            }
            return null;
        }
    }
}
