/*
 * Connects to the Play Store install referrer service, reads the install referrer once it
 * connects, and acts on it. fetchReferrerDetails stores the click and install timestamps as JSON
 * in PrefsStore, then parses the referrer URL with UtmParser to refetch settings, record an
 * analytics ID or ad source, and open a deep link. The static context set by forContext is shared
 * by every instance and is used by all of these steps. getStoredReferrer returns the saved JSON,
 * and getInstallTime and getClickTime read single fields from it.
 */
package io.github.elnerix.referrer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import io.github.elnerix.NotifyVisitorsImpl;
import io.github.elnerix.internal.Logger;
import io.github.elnerix.internal.PrefsStore;

import java.util.HashMap;
import java.util.Objects;

import org.json.JSONObject;

public class InstallReferrerHandler {
    @SuppressLint("StaticFieldLeak")
    private static Context context;
    private InstallReferrerClient referrerClient;
    /**
     * Set once the Play Store has answered, whatever the answer; ClickIdFetcher waits for it.
     */
    public static volatile boolean referrerAnswered = false;

    /**
     * Replaces the shared static context for every instance; call it before connect or any reader
     * method.
     */
    public static InstallReferrerHandler forContext(Context ctx){
        context=ctx;
        return new InstallReferrerHandler();
    }

    private void fetchReferrerDetails() {
        Logger.log(Logger.LogLevel.INFO, "NV-FIR", "IN getReferrerDetails!!", 2);
        try {
            if (referrerClient != null) {
                // Runs inside the setup callback with an OK response, after the connection is
                // established.
                ReferrerDetails response = referrerClient.getInstallReferrer();
                if (response != null) {
                    String referrerUrl = response.getInstallReferrer();
                    long referrerClickTime = response.getReferrerClickTimestampSeconds();
                    long appInstallTime = response.getInstallBeginTimestampSeconds();
                    boolean instantExperienceLaunched = response.getGooglePlayInstantParam();
                    String details = "**********ReferrerInfo Details**********" + "\nReferrerUrl => " + referrerUrl +
                            "\nReferrerClickTime => " + referrerClickTime + "\nAppInstallTime => " + appInstallTime +
                            "\nInstantExperienceLaunched => " + instantExperienceLaunched;
                    Logger.log(context, Logger.LogLevel.INFO, "NV-FIR", "Referrer Details = " + details, 2);
                    // The timestamps are in seconds as reported by the referrer service and are
                    // stored unchanged.
                    saveReferrerData(referrerUrl,referrerClickTime,appInstallTime,instantExperienceLaunched);
                } else {
                    Logger.log(context, Logger.LogLevel.INFO, "NV-FIR", "No Referrer Found!!",0);
                }
                referrerClient.endConnection();
            } else {
                Logger.log(Logger.LogLevel.ERROR,"NV-FIR","Found instance of InstallReferrerClient NULL.",1);
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR,"NV-FIR","Error1 = " + e,0);
        }
    }

    private void saveReferrerData(String referrerURL, long referrerClickTime, long appInstallTime, boolean instantExperienceLaunched) {
        Logger.log(Logger.LogLevel.INFO, "NV-FIR", "IN parseReferrerData!!", 2);
        PrefsStore prefs = new PrefsStore(context);
        try {
            JSONObject refJSON = new JSONObject();
            // These keys are the ones getClickTime and getInstallTime look for. The referrer URL
            // itself is not part of this JSON.
            refJSON.put("nv_ref_click_time", referrerClickTime);
            refJSON.put("nv_app_install_time", appInstallTime);
            refJSON.put("nv_instant_exp_launch", instantExperienceLaunched);
            // The JSON is saved in its own try block, so a failure here does not stop the
            // parameter handling below.
            prefs.put("nv_install_ref_detail", refJSON.toString());
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-FIR", "Error2 = " + e, 0);
        }
        try {
            // A null URL throws here and lands in the outer catch, skipping all parameter
            // handling. The parser splits before it decodes, so an encoded & or = stays inside
            // its value.
            String referrer = Objects.requireNonNull(referrerURL);
            UtmParser utmParser = UtmParser.newInstance();
            // For example, "utm_source=ads&gclid=x" gives {utm_source=ads, gclid=x}.
            HashMap<String, String> referralParams = utmParser.parseReferrer(referrer);
            try {
                JSONObject utmParamsJson = utmParser.buildUtmJson(referralParams);
                // Settings are refetched only when at least one UTM field has a non-empty value.
                if (utmParamsJson != null) {
                    if (utmParamsJson.length() > 0) {
                        // Called at most once for each referrer that is handled.
                        NotifyVisitorsImpl.getInstance(context).initializeApi();
                    }
                }
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, "NV-FIR", "Error17 = " + e, 0);
            }
            // A key present without '=' maps to an empty string, not null, so it still passes this
            // check and stores "".
            if (referralParams.get("nv_anal_id") != null) {
                Logger.log(context, Logger.LogLevel.INFO, "NV-FIR", "Rcvr ID = " + referralParams.get("nv_anal_id"), 1);
                prefs.put("install_nv_anal_id", referralParams.get("nv_anal_id"));
            }
            // Any gclid key marks the source, even with an empty value, because the parser stores
            // "" for "gclid" on its own.
            if (referralParams.get("gclid") != null) {
                prefs.put("nv_install_source", "google_adwords");
            }
            if (referralParams.get("nv_deeplink") != null) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(referralParams.get("nv_deeplink")));
                    // Restricting the intent to this app's package keeps the deep link from
                    // opening in another app.
                    i.setPackage(context.getPackageName());
                    // NEW_TASK is required to start an activity from a context that may not be an
                    // Activity.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                } catch (Exception e) {
                    Logger.log(context, Logger.LogLevel.ERROR, "NV-FIR", "Error3 = " + e, 1);
                }
            }
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-FIR", "Error4 = " + e, 1);
        }
    }

    public void connect(){
      Logger.log(Logger.LogLevel.INFO,"NV-FIR","Connecting to PlayStore...",1);
      // Each call builds a new client and replaces the previous one, including on the reconnect
      // below.
      referrerClient = InstallReferrerClient.newBuilder(context).build();
      referrerClient.startConnection(new InstallReferrerStateListener() {
          public void onInstallReferrerSetupFinished(int responseCode) {
              Logger.log(Logger.LogLevel.INFO,"NV-FIR","PlayStore Connection Setup completed!!",0);
              switch (responseCode) {
                  case InstallReferrerClient.InstallReferrerResponse.OK:
                      Logger.log(Logger.LogLevel.INFO,"NV-FIR","Connection established.!!",1);
                      fetchReferrerDetails();
                      break;
                  case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                      Logger.log(Logger.LogLevel.INFO,"NV-FIR","API not available on the current Play Store app.!!",1);
                      break;
                  case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                      Logger.log(Logger.LogLevel.INFO,"NV-FIR","Connection couldn't be established.!!",1);
                      break;
              }
              // Set after every response code, including codes not listed above; on OK it is set
              // only after the details have been saved and acted on, since that work runs
              // synchronously above.
              referrerAnswered = true;
          }
          public void onInstallReferrerServiceDisconnected() {
              Logger.log(Logger.LogLevel.INFO,"NV-FIR","Trying to restart the connection.!!",1);
              // A disconnect leaves referrerAnswered unchanged and starts a new connection.
              connect();
          }
      });
    }

    /**
     * Returns the JSON written by saveReferrerData, or null when the context is null, the key is
     * missing or empty, or the read throws.
     */
    public String getStoredReferrer(){
        String refJsonStr=null;
        if(context!=null){
            try{
                PrefsStore prefs=new PrefsStore(context);
                if(prefs.getPrefs().contains("nv_install_ref_detail")){
                    refJsonStr=prefs.getPrefs().getString("nv_install_ref_detail",null);
                    if(refJsonStr==null || refJsonStr.isEmpty()){
                        Logger.log(Logger.LogLevel.INFO,"NV-FIR","Error8 = Stored Referrer Data is NULL/Empty in Preference.",2);
                        refJsonStr=null;
                    }
                }else {
                    Logger.log(Logger.LogLevel.INFO,"NV-FIR","Error9 = No Referrer Data available in Preference.",2);
                }
            }catch(Exception e){
                Logger.log(context,Logger.LogLevel.ERROR,"NV-FIR","Error10 = "+e,0);
                refJsonStr=null;
            }
        }else {
            Logger.log(Logger.LogLevel.ERROR,"NV-FIR","Error11 = Context found NULL.",0);
        }
        return refJsonStr;
    }


    /**
     * Returns 0 for null or empty input, a missing key or unparseable JSON, so 0 cannot be told
     * apart from a missing value; '{"nv_app_install_time":1234}' gives 1234.
     */
    public long getInstallTime(String referrerData){
        long installTime=0;
        if(referrerData!=null&&!referrerData.isEmpty()){
            try{
                JSONObject jsonObject=new JSONObject(referrerData);
                if(jsonObject.has("nv_app_install_time")){
                    installTime=jsonObject.getLong("nv_app_install_time");
                }
            }catch(Exception e){
                Logger.log(Logger.LogLevel.ERROR,"NV-FIR","Error15 = "+e,0);
            }
        }
        return installTime;
    }


    /**
     * Same rules as getInstallTime; each failure case gives 0.
     */
    public long getClickTime(String referrerData){
        long clickTime=0;
        if(referrerData!=null&&!referrerData.isEmpty()){
            try{
                JSONObject jsonObject=new JSONObject(referrerData);
                if(jsonObject.has("nv_ref_click_time")){
                    clickTime=jsonObject.getLong("nv_ref_click_time");
                }
            }catch(Exception e){
                Logger.log(Logger.LogLevel.ERROR,"NV-FIR","Error16 = "+e,0);
            }
        }
        return clickTime;
    }


    public boolean isFirstLaunch(){
        PrefsStore prefs=new PrefsStore(context);
        // Defaults to true when the key has never been written; nothing in this class writes it.
        return prefs.getPrefs().getBoolean("isFirstLaunch",true);
    }
}
