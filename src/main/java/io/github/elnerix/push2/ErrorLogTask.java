/*
 * Reports a JSON error log to the push server and logs whether the server accepted it. On the UI
 * thread, onPreExecute adds the app and SDK versions to the shared logsJson. Then doInBackground
 * sends the whole object as the error query parameter of a GET request and parses the reply body
 * as JSON. Finally, onPostExecute logs a confirmation only when the reply's response field is
 * success. AsyncTask runs these steps in that order, which is why the background step sees the
 * added fields.
 */
package io.github.elnerix.push2;

import android.annotation.SuppressLint;
import io.github.elnerix.internal.ManifestConfig;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import io.github.elnerix.internal.Logger;
import io.github.elnerix.util.AppHelper;

public class ErrorLogTask extends AsyncTask<Void, Void, JSONObject> {

    @SuppressLint("StaticFieldLeak")
    private Context context;
    private JSONObject logsJson;

    public ErrorLogTask(Context context, JSONObject logsJson) {
        this.context = context;
        this.logsJson = logsJson;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Stays 0 when the version lookup fails, and 0 counts as unknown, so no app_version key is
        // added in that case.
        int appVersion = 0;
        try {
            appVersion = AppHelper.getInstance(context).getVersionCode();
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.INFO, "NV-SLTS", "Error4 = " + e, 0);
        }
        try {
            // Version keys are only added to a non-empty object, so an empty log is sent unchanged
            // as {}.
            if (logsJson != null && logsJson.length() > 0) {
                if (appVersion > 0) {
                    logsJson.put("app_version", appVersion);
                }

                logsJson.put("sdk_version", "5.0.12");
            }
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.INFO, "NV-SLTS", "Error3 = " + e, 0);
        }
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        JSONObject response = null;
        HttpURLConnection urlConnection = null;
        try {
            String myUrl;
            Uri.Builder builder = new Uri.Builder();
            // appendQueryParameter percent-encodes the JSON text, so a large log makes a long URL.
            // If logsJson is null, toString throws here, the catch logs Error1 and null is
            // returned.
            builder.scheme("https")
                    .authority("push.pushvendor.example")
                    .path("brand/device_logs/show_log")
                    .appendQueryParameter("error", logsJson.toString());

            myUrl = builder.build().toString();
            URL url = new URL(ManifestConfig.serverUrl(context, myUrl));
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(10000 /* milliseconds */);
            urlConnection.setConnectTimeout(15000 /* milliseconds */);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.connect();

            InputStreamReader streamReader = new InputStreamReader(urlConnection.getInputStream());
            BufferedReader bufferedReader = new BufferedReader(streamReader);

            StringBuilder stringBuilder = new StringBuilder();
            String inputLine;
            // readLine drops line breaks, so a reply spread over several lines is joined into one
            // string before parsing.
            while ((inputLine = bufferedReader.readLine()) != null) {
                stringBuilder.append(inputLine);
            }
            bufferedReader.close();
            streamReader.close();
            // An empty or non-JSON body throws JSONException, which the catch below turns into a
            // null result that onPostExecute ignores.
            response = new JSONObject(stringBuilder.toString());

        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-SLTS", "Error1 = " + e, 2);
        } finally {
            // Closes the response stream and the socket, also when reading failed.
            if (urlConnection != null) urlConnection.disconnect();
        }
        return response;
    }

    @Override
    protected void onPostExecute(JSONObject response) {
        super.onPostExecute(response);

        if (response != null) {
            try {
                if (response.has("response")) {
                    String responseText = response.getString("response");
                    if (responseText != null && !responseText.isEmpty()) {
                        if (responseText.equals("success")) {
                            Logger.log(context, Logger.LogLevel.INFO, "NV-SLTS", "Error successfully logged to server.", 2);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.INFO, "NV-SLTS", "Error2 = " + e, 2);
            }

        }
    }
}
