/*
 * Callback that receives a Bitmap once it has been loaded.
 */
package io.github.elnerix.interfaces;

import android.graphics.Bitmap;

public interface BitmapCallback {
    void onBitmapLoaded(Bitmap bitmap);
}
