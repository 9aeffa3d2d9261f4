package io.github.elnerix.internal;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Fits downloaded images to the screen: a bitmap wider than the display is scaled down to the
 * display width, keeping its aspect ratio. Narrower bitmaps and null pass through unchanged.
 */
public class BitmapProcessor {

    private static BitmapProcessor instance;
    private Context context;

    private BitmapProcessor(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static BitmapProcessor getInstance(Context context) {
        if (instance == null) {
            instance = new BitmapProcessor(context);
        }
        return instance;
    }

    public Bitmap process(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        try {
            int maxWidth = context.getResources().getDisplayMetrics().widthPixels;
            if (maxWidth > 0 && bitmap.getWidth() > maxWidth) {
                int height = Math.max(1, Math.round((float) bitmap.getHeight() * maxWidth / bitmap.getWidth()));
                return Bitmap.createScaledBitmap(bitmap, maxWidth, height, true);
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-BP", "Error1 = " + e, 0);
        }
        return bitmap;
    }
}
