/*
 * Fetches one image from the URL given as the first execute argument on a background thread and
 * decodes it into a Bitmap. onPostExecute passes the result to the BitmapCallback through
 * deliverResult on the UI thread. Any exception during fetch or decode is logged and the callback
 * then receives null.
 */
package io.github.elnerix.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import io.github.elnerix.interfaces.BitmapCallback;
import io.github.elnerix.internal.Logger;

import java.io.InputStream;
import java.net.URL;

public class BitmapDownloadTask extends AsyncTask<String,Void,Bitmap> {

    private BitmapCallback callback;
    private Bitmap bitmap;

    public BitmapDownloadTask(BitmapCallback callback) {
        this.callback = callback;
    }
    @Override
    protected Bitmap doInBackground (String... params){
        return loadBitmap(params);
    }

    /**
     * Only params[0] is read; extra URLs passed to execute are ignored, and an empty argument
     * array throws outside the try.
     */
    protected Bitmap loadBitmap(String... params){

        String imageUrl = params[0];

        try {
            URL url = new URL(imageUrl);
            InputStream in = url.openStream();
            // Assigned to the field, which stays null when the open or decode throws before this
            // line.
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        }catch (Exception e){
            Logger.log(Logger.LogLevel.ERROR,"NV-BIT","Error1 = "+e, 0);
        }

        publishProgress();
        return bitmap;
    }

    @Override
    protected void onPostExecute (Bitmap bitmap){
        deliverResult(bitmap);
    }

    protected void deliverResult(Bitmap result)
    {
        // Called even when result is null, so the callback must handle a failed download.
        callback.onBitmapLoaded(result);
    }
}
