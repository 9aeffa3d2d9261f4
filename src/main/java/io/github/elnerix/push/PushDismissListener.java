/*
 * Handles one started intent at a time: it reads the "id" extra, changes GifPushBuilder's shared
 * playback state and stops itself. Binding is refused by returning null.
 */
package io.github.elnerix.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import io.github.elnerix.internal.Logger;

/**
 * Receives the GIF push's intents: "id" 110 when the notification is dismissed, which stops the
 * frame animation so it does not post the notification again, and "id" 113 when its image is
 * tapped, which switches between play and pause.
 */
public class PushDismissListener extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A missing intent or a missing extra gives 0, which matches neither case.
            int id = intent != null ? intent.getIntExtra("id", 0) : 0;
            if (id == 110) {
                GifPushBuilder.isPlaying = false;
            } else if (id == 113) {
                GifPushBuilder.getInstance(getApplicationContext()).togglePlayback();
            }
        } catch (Exception e) {
            Logger.log(this, Logger.LogLevel.ERROR, "NV-PDL", "Error1 = " + e, 0);
        }
        // Stopping with this startId ends the service only if no newer start came in meanwhile.
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
