/*
 * Performs single blocking HTTP reads: fetchString returns a response body as text and fetchBitmap
 * decodes a response as an image. Both check first for a null URL and for network availability,
 * log the reason, and return null on any failure, so callers must null-check the result. They must
 * run off the main thread, since Android throws on network calls made there.
 */
package io.github.elnerix.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequest {
    URL url;
    /**
     * Timeouts in milliseconds; the two-argument constructor leaves both at 0, which
     * HttpURLConnection treats as no timeout.
     */
    private int readTimeout, connectTimeout;

    Context context;

    public HttpRequest(Context context, URL url, int readTimeout, int connectTimeout) {
        this.context = context;
        this.url = url;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    public HttpRequest(Context context, URL url) {
        this.context = context;
        this.url = url;
    }

    public String fetchString() {
        String result = null;
        if (url != null) {
            if (NetworkUtils.isNetworkAvailable(context)) {
                try {
                    // The request goes to the address ManifestConfig.serverUrl returns for this
                    // URL's text, not to url directly as in fetchBitmap.
                    HttpURLConnection con = (HttpURLConnection) new URL(ManifestConfig.serverUrl(context, url.toString())).openConnection();
                    con.setReadTimeout(this.readTimeout);
                    con.setConnectTimeout(this.connectTimeout);
                    con.setRequestMethod("GET");
                    con.setDoInput(true);
                    con.connect();

                    InputStreamReader isr = new InputStreamReader(con.getInputStream());
                    BufferedReader bfr = new BufferedReader(isr);
                    StringBuilder sb = new StringBuilder();
                    String inputLine;
                    // readLine drops line terminators, so a multi-line body comes back with its
                    // lines joined without separators.
                    while ((inputLine = bfr.readLine()) != null) {
                        sb.append(inputLine);
                    }
                    bfr.close();
                    isr.close();
                    result = sb.toString();
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-HC", "Error1 = " + e, 0);
                }
            } else {
                Logger.log(Logger.LogLevel.ERROR, "NV-HC", "*****Device is OFFLINE*****", 0);
            }
        } else {
            Logger.log(Logger.LogLevel.ERROR, "NV-HC", "Found URL NULL.", 0);
        }
        return result;
    }

    public Bitmap fetchBitmap() {
        Bitmap bitmap = null;
        if (url != null) {
            if (NetworkUtils.isNetworkAvailable(context)) {
                try {
                    // No timeouts are set on this connection, so it keeps HttpURLConnection's
                    // default of waiting indefinitely.
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    con.connect();
                    InputStream is = con.getInputStream();
                    BufferedInputStream bis = new BufferedInputStream(is);
                    // decodeStream returns null when the bytes are not a decodable image, so a
                    // null result can mean either a failed request or unusable data.
                    bitmap = BitmapFactory.decodeStream(bis);
                    is.close();
                    bis.close();
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-HC", "Error2 = " + e, 0);
                }
            } else {
                Logger.log(Logger.LogLevel.ERROR, "NV-HC", "*****Device is OFFLINE*****", 0);
            }
        } else {
            Logger.log(Logger.LogLevel.ERROR, "NV-HC", "Found URL NULL..", 0);
        }
        return bitmap;
    }
}
