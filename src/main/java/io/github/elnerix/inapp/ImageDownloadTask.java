/*
 * Downloads an image from a URL on the calling thread and, if it decodes, posts an
 * ImageLoadedCallback to the main looper, which sets the image on the ImageView and notifies the
 * listener. That callback reads this task's fields, so they are final and fixed at construction.
 */
package io.github.elnerix.inapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import io.github.elnerix.internal.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
     * Task to download & push image into view
     */
    class ImageDownloadTask implements Runnable {

        final String url;
        final Context context;
        final ImageView imageView;
        final InAppNotifier.PageLoadListener pageLoadListener;
        final View popupView;
        final LinearLayout popupLayout;

        ImageDownloadTask(InAppNotifier notifier, String url, Context context, ImageView imageView, InAppNotifier.PageLoadListener pageLoadListener, final View popupView, LinearLayout popupLayout) {
            this.url = url;
            this.context = context;
            this.imageView = imageView;
            this.pageLoadListener = pageLoadListener;
            this.popupView = popupView;
            this.popupLayout = popupLayout;
        }

        public void run() {

            Drawable drawable = null;
            InputStream in = null;
            try {
                in = new URL(url).openStream();
                Bitmap imgBitmap = BitmapFactory.decodeStream(in);
                drawable = new BitmapDrawable(context.getResources(), imgBitmap);
                // A stream that does not decode gives a null bitmap; nothing is posted then, so
                // the view stays unchanged and the listener is never called.
                if(imgBitmap != null) {
                    // Views may only be changed on the main thread, so the update is posted there.
                    Handler mainHandler = new Handler(context.getMainLooper());
                    mainHandler.post(new ImageLoadedCallback(this, drawable));
                }
            } catch (IOException e) {
                Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error8 = " + e, 0);
            } finally {
                try {
                    if (in != null) in.close();
                } catch (IOException e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error8 = " + e, 0);
                }
            }
        }
    }
