/*
 * Fetches a rating URL on an AsyncTask background thread and logs the reply on the main thread.
 * doInBackground builds the URL from its first argument, makes a GET request and joins the body's
 * lines; onPostExecute logs that text.
 */
package io.github.elnerix.push2;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import io.github.elnerix.internal.Logger;
import io.github.elnerix.internal.ManifestConfig;

public class RatingTask extends AsyncTask<String, Void, String> {
    @Override
    protected String doInBackground(String... param) {
        String result = null;

        String line;
        try {
            // Only param[0] is used; a missing argument throws and is caught, leaving result null.
            URL url = new URL(ManifestConfig.serverUrl(null, param[0]));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();
            InputStreamReader in = new InputStreamReader(conn.getInputStream());
            BufferedReader reader = new BufferedReader(in);
            StringBuilder response = new StringBuilder();
            // readLine drops line breaks, so the lines are joined with nothing between them.
            while((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();
            in.close();
            result = response.toString();
        }
        catch(Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-SRD", "Error1 = " + e, 0);
        }
        // null after any failure.
        return result;
    }

    @Override
    protected void onPostExecute(String s) {
        // s is null when the fetch failed and is then logged as "null".
        super.onPostExecute(s);
        try{
            Logger.log(Logger.LogLevel.INFO, "NV-SRD", "Rating-Response = " + s,2);
        }catch (Exception e){
            Logger.log(Logger.LogLevel.ERROR, "NV-SRD", "Error2 = " + e,0);
        }
    }
}
