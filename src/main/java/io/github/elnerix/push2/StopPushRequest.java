/*
 * Sends a stop-receiving-push request carrying a caller-given status on a background thread.
 * send() reads the brand ID and key from the manifest, the cookie header, and the stored
 * registration and device IDs into fields; each lookup logs and carries on when it fails. It then
 * issues one GET through HttpRequest and logs the Authentication and message fields of the JSON
 * reply.
 */
package io.github.elnerix.push2;

import android.content.Context;
import android.net.Uri;

import java.net.URL;

import org.json.JSONObject;

import io.github.elnerix.internal.CampaignSessionManager;
import io.github.elnerix.internal.HttpRequest;
import io.github.elnerix.internal.Logger;
import io.github.elnerix.internal.ManifestConfig;
import io.github.elnerix.internal.PrefsStore;

public class StopPushRequest {

    Context context;
    /**
     * Sent unchanged as the status query parameter; its meaning comes from the caller.
     */
    int status;
    private String cookieData;
    /**
     * These fields are filled by the worker thread in send(), not by the constructor; brandId
     * stays 0 and the others null when their lookups fail.
     */
    int brandId;
    String encryptKey;
    String deviceId, registrationId;

    public StopPushRequest(Context context, int status){

        this.context = context;
        this.status = status;
    }

    public void send() {
        // Each call starts its own thread that writes these fields, so overlapping calls share
        // them.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    try {
                        ManifestConfig config = new ManifestConfig(context);
                        brandId = config.getBid();
                        encryptKey = config.getBidExtra();
                    } catch (Exception e) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-SPNA","Error3 = "+e,0);
                    }

                    try{
                        // Get Cookie Data from Manager...
                        cookieData = new CampaignSessionManager(context).getCookieHeader();
                    } catch (Exception e){
                        Logger.log(Logger.LogLevel.ERROR, "NV-SPNA","Error2 = "+e,0);
                    }

                    try { // Getting Preference Data
                        PrefsStore prefsMgr = new PrefsStore(context);
                        // Defaults to empty, as in PushStats, so a missing id is not sent as "null".
                        registrationId = prefsMgr.getPrefs().getString("GCM_Registration_ID", "");
                        deviceId = prefsMgr.getPrefs().getString("ANDROID_ID", "");
                    } catch (Exception e){
                        Logger.log(Logger.LogLevel.ERROR, "NV-SPNA","Error4 = "+e,0);
                    }

                    // Sends only with a nonzero brand ID, a non-null key and a non-empty device
                    // ID; otherwise the thread ends silently. A missing registrationId does not
                    // stop the request.
                    if (brandId != 0 && encryptKey != null && null != deviceId && !deviceId.isEmpty()) {
                        // Uri.Builder encodes every value; cookieData is appended only when
                        // non-empty.
                        Uri.Builder builder = new Uri.Builder()
                                .scheme("https")
                                .authority("push.notifyvisitors.com")
                                .path("mobile/api/stopReceivingPushApp")
                                .appendQueryParameter("bid", String.valueOf(brandId))
                                .appendQueryParameter("bid_e",  encryptKey)
                                .appendQueryParameter("device_id", deviceId)
                                .appendQueryParameter("device", "1")
                                .appendQueryParameter("subscriptionId", registrationId)
                                .appendQueryParameter("status", String.valueOf(status))
                                .appendQueryParameter("sdk_version", "5.0.12");
                        if(cookieData != null && !cookieData.isEmpty()){
                            builder.appendQueryParameter("cookieData", cookieData);
                        }
                        URL url = new URL(builder.build().toString());

                        // Using the Struture in HttpRequest class...
                        HttpRequest httpRequest = new HttpRequest(context, url, 10000, 15000);
                        String jsonResponse = httpRequest.fetchString();

                        // A null or empty reply skips all logging; a reply that is not JSON throws
                        // into the outer catch.
                        if (null != jsonResponse && !jsonResponse.isEmpty()){
                            JSONObject jsonObject = new JSONObject(jsonResponse);

                            if (jsonObject.length()>0) {

                                if (jsonObject.has("Authentication")) {

                                    String authentication = jsonObject.getString("Authentication");

                                    Logger.log(Logger.LogLevel.INFO,"NV-SPNA","Authentication1 = "+authentication,0);

                                    // A success value is logged a second time at the same level.
                                    if (authentication.equals("success")) {

                                        Logger.log(Logger.LogLevel.INFO,"NV-SPNA"," Authentication2 = "+authentication,0);
                                    }
                                }
                                if (jsonObject.has("message")) {

                                    String message = jsonObject.getString("message");

                                    Logger.log(Logger.LogLevel.INFO,"NV-SPNA","Message = "+message,0);
                                }
                            }
                        }
                    }
                }catch (Exception e) {
                    // Catches failures in building the URL, making the request and parsing the
                    // reply.
                    Logger.log(Logger.LogLevel.ERROR, "NV-SPNA","Error1 = "+e,0);
                }
            }
        }).start();
    }
}
