/*
 * Downloads one bitmap on a worker thread and hands it to a listener on the UI thread.
 * onPreExecute gets the AppHelper instance, doInBackground turns the first string argument into a
 * URL through it and fetches the bitmap with HttpRequest, and onPostExecute passes the result,
 * possibly null, to OnIconLoadedListener.
 */
package io.github.elnerix.image;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import io.github.elnerix.internal.HttpRequest;
import io.github.elnerix.internal.Logger;
import io.github.elnerix.util.AppHelper;

import java.net.URL;

public class IconDownloadTask extends AsyncTask<String, Void, Bitmap> {

    @SuppressLint("StaticFieldLeak")
    private Context context;
    private AppHelper urlResolver;
    private OnIconLoadedListener listener;

    public IconDownloadTask(Context context, OnIconLoadedListener listener) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // urlResolver is only set here, and doInBackground reads it, so the task depends on
        // AsyncTask calling onPreExecute first.
        urlResolver = AppHelper.getInstance(context);
    }

    @Override
    protected Bitmap doInBackground(String... params) {

        Bitmap iconBitmap = null;
        // Any exception, including an empty argument list at params[0], is logged and leaves
        // iconBitmap null.
        try {
            URL url = urlResolver.toUrl(params[0]);
            iconBitmap = new HttpRequest(context, url).fetchBitmap();
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-PID", "Error1 = "+ e, 0);
        }
        return iconBitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        // The listener is called without a null check, so the constructor must be given one; it
        // also receives null when the download failed.
        listener.onIconLoaded(bitmap);
    }

    public interface OnIconLoadedListener {
        void onIconLoaded(Bitmap bitmap);
    }
}
