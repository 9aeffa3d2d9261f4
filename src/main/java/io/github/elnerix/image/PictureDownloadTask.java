/*
 * Downloads one picture on a worker thread and returns it to a listener on the UI thread.
 * onPreExecute gets the AppHelper instance, doInBackground resolves the first argument to a URL
 * and fetches the bitmap with HttpRequest, and onPostExecute passes the bitmap, or null on
 * failure, to OnPictureLoadedListener.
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

public class PictureDownloadTask extends AsyncTask<String, Void, Bitmap> {

    @SuppressLint("StaticFieldLeak")
    Context context;
    OnPictureLoadedListener listener;
    private AppHelper urlResolver;

    public PictureDownloadTask(Context context, OnPictureLoadedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Set before doInBackground runs; doInBackground uses it without a null check, so it
        // depends on AsyncTask calling onPreExecute first.
        urlResolver = AppHelper.getInstance(context);
    }

    @Override
    protected Bitmap doInBackground(String... params) {

        Bitmap pictureBitmap = null;
        // An exception from a missing argument, URL conversion or fetch is logged here, and null
        // is returned instead.
        try {
            URL url = urlResolver.toUrl(params[0]);
            pictureBitmap = new HttpRequest(context, url).fetchBitmap();
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-RPD", "Error1 = "+ e, 0);
        }
        return pictureBitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        // No null check on listener, so one must be supplied; it is called even when pictureBitmap
        // is null.
        listener.onPictureLoaded(bitmap);
    }

    public interface OnPictureLoadedListener {
        void onPictureLoaded(Bitmap bitmap);
    }
}
