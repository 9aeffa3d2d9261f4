/*
 * Runs on the main thread after an ImageDownloadTask decodes its image: sets it as the view's
 * background, then calls the task's listener if one is set.
 */
package io.github.elnerix.inapp;

import android.graphics.drawable.Drawable;

class ImageLoadedCallback implements Runnable {

    final Drawable drawable;
    final ImageDownloadTask task;

    ImageLoadedCallback(ImageDownloadTask task, Drawable drawable) {
        this.task = task;
        this.drawable = drawable;
    }

    public void run() {
        task.imageView.setBackgroundDrawable(drawable);
        if (task.pageLoadListener != null) {
            task.pageLoadListener.onPageLoaded(task.popupView, task.popupLayout);
        }
    }
}
