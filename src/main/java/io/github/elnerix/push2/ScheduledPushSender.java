/*
 * Asks the push server to schedule a notification for this device and only logs the answer. The
 * constructor stores the notification fields, and send starts ScheduleFetchTask. The task's
 * onPreExecute picks the request path and reads the cookie header on the UI thread. Then
 * doInBackground waits for a stored registration ID, checks the required values and sends
 * everything as a GET query. The reply's Authentication, message, responseType and status_code
 * fields are written to the log, and nothing is returned to the caller.
 */
package io.github.elnerix.push2;

import android.annotation.SuppressLint;
import io.github.elnerix.internal.ManifestConfig;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import io.github.elnerix.internal.CampaignSessionManager;
import io.github.elnerix.internal.Logger;

public class ScheduledPushSender {

    private Context context;

    private SharedPreferences prefs;
    /**
     * Default endpoint, which onPreExecute may replace with the demo path. Because it is a field,
     * the replacement stays for later sends from the same instance.
     */
    private String path = "mobile/api/schedule";
    private String title;
    private String message;
    private String url;
    private String tag;
    private String time;
    private String icon;
    private String notificationId;
    /**
     * Set in onPreExecute and read in doInBackground. It stays null if the cookie lookup fails,
     * and the parameter is then left out.
     */
    private String cookieData;

    public ScheduledPushSender(Context context, SharedPreferences prefs, String title, String message, String tag, String url, String time, String icon, String notificationId) {
        this.context = context;
        this.prefs = prefs;
        this.title = title;
        this.message = message;
        this.tag = tag;
        this.time = time;
        this.icon = icon;
        this.url = url;
        this.notificationId = notificationId;
    }

    @SuppressLint("ObsoleteSdkInt")
    public void send() {
        // API 11 and later use the pool executor so this request is not queued behind other
        // AsyncTasks, while execute() is the fallback below that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new ScheduleFetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new ScheduleFetchTask().execute();
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class ScheduleFetchTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            String packageName = context.getPackageName();
            // Apps whose package name starts with either prefix send to the demo push endpoint
            // instead of the schedule endpoint.
            if(packageName.startsWith("com.pvdemo_") || packageName.startsWith("com.pushvendor")){
                path = "mobile/api/demoAppPush";
            }
            try{
                CampaignSessionManager cookieMgr = new CampaignSessionManager(context);
                cookieData = cookieMgr.getCookieHeader();
            }catch (Exception e){
                Logger.log(Logger.LogLevel.ERROR, "NV-SNA", "Error4 = "+e, 0);
            }
        }

        protected Void doInBackground(Void... param)
        {
            int bid = prefs.getInt("bid", 0);
            String bid_e = prefs.getString("bid_e", null);
            // This first read is overwritten by the loop's first pass.
            String regID = prefs.getString("GCM_Registration_ID", null);
            String mode = prefs.getString("mode","");
            // wait up to ten seconds for the registration id to become available
            for (int i = 0; i < 10; i++) {
                // Makes up to ten reads one second apart. If the ID appears on the fourth read,
                // the loop breaks after about three seconds. If it never appears, ten reads and
                // ten sleeps pass, about ten seconds, and the check below returns null.
                regID = prefs.getString("GCM_Registration_ID", null);
                if (regID != null) {
                    break;
                }
                try {
                    Thread.sleep(1000);
                }catch (InterruptedException e)
                {
                    // An interrupt only cuts that sleep short; the exception clears the interrupt
                    // flag and the polling goes on.
                    Logger.log(Logger.LogLevel.ERROR, "NV-SNA", "Error1 = ", 0);
                }
            }
            // Any missing required value ends the task without a request. Title, message, url and
            // icon are optional and are appended only when non-null.
            if (bid == 0 || bid_e == null || notificationId == null ||
                    time == null || regID == null || tag == null)
                return null;
            HttpURLConnection conn = null;
            try
            {
                Uri.Builder builder = new Uri.Builder();
                builder.scheme("https")
                        .authority("push.pushvendor.example")
                        .path(path)
                        .appendQueryParameter("bid", bid + "")
                        .appendQueryParameter("bid_e", bid_e)
                        .appendQueryParameter("device", "1")
                        .appendQueryParameter("subscriptionID", regID)
                        .appendQueryParameter("notificationID", notificationId)
                        .appendQueryParameter("tag", tag)
                        .appendQueryParameter("time", time)
                        .appendQueryParameter("mode", mode)
                        .appendQueryParameter("sdk_version", "5.0.12");
                if (title != null)
                    builder.appendQueryParameter("title", title);
                if (message != null)
                    builder.appendQueryParameter("message", message);
                // Here url still names the field, and the URL declared below shadows it from then
                // on.
                if (url != null)
                    builder.appendQueryParameter("url", url);
                if (icon != null)
                    builder.appendQueryParameter("icon", icon);

                if(cookieData != null &&  !cookieData.isEmpty())
                {
                    builder.appendQueryParameter("cookieData" , cookieData);
                }


                String myUrl = builder.build().toString();
                // The string returned by serverUrl for the built URL is what is actually opened.
                URL url = new URL(ManifestConfig.serverUrl(context, myUrl));
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);

                InputStream is = conn.getInputStream();

                // Reads in 256-char chunks, appending only the c chars that each read returns.
                Reader reader = new InputStreamReader(is, "UTF-8");
                StringBuilder buf = new StringBuilder();
                char[] cbuf = new char[256];
                int c;
                while ((c = reader.read(cbuf)) != -1) {
                    buf.append(cbuf, 0, c);
                }
                // A non-JSON body throws here, and the generic catch logs it as Error3.
                JSONObject jsonResponse = new JSONObject(buf.toString());
                String responseLog = "Response = ";
                if (jsonResponse.has("Authentication")) {
                    String authentication = jsonResponse.getString("Authentication");
                    responseLog += "Authentication : " + authentication;
                    // Only on success are message, responseType and status_code collected. Any
                    // other value is logged as an error together with the text received.
                    if (authentication != null && authentication.equals("success")) {
                        if (jsonResponse.has("message")) {
                            // This local message shadows the notification message field for the
                            // rest of the block.
                            String message =jsonResponse.getString("message");
                            responseLog += "\nMessage : " + message;
                        }
                        if (jsonResponse.has("responseType")) {
                            String responseType =jsonResponse.getString("responseType");
                            responseLog += "\nResponseType : " + responseType;
                        }
                        if (jsonResponse.has("status_code")) {
                            String statusCode =jsonResponse.getString("status_code");
                            responseLog += "\nStatus : " + statusCode;
                        }
                    } else {
                        Logger.log(Logger.LogLevel.ERROR, "NV-SNA", "Authentication Value Error ---> "+authentication, 2);
                    }
                } else {
                    Logger.log(Logger.LogLevel.ERROR, "NV-SNA", "Authentication Key Error.", 2);
                }
                // Logged for every parsed reply, so on failure it holds just the prefix and, if
                // present, the Authentication value.
                Logger.log(Logger.LogLevel.VERBOSE, "NV-SNA", responseLog, 0);
            }

            catch (IOException e)
            {
                // Network failures end here, and so do error status codes, since they make
                // getInputStream throw.
                Logger.log(Logger.LogLevel.ERROR, "NV-SNA", "Error2 = "+e, 0);
            }
            catch (Exception e)
            {
                Logger.log(Logger.LogLevel.ERROR, "NV-SNA", "Error3 = "+e, 0);
            }
            finally
            {
                // Closes the response stream and the socket, whatever the outcome.
                if (conn != null) conn.disconnect();
            }

            return null;
        }
    }
}
