package io.github.elnerix.geofence;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;

import io.github.elnerix.internal.ImageUtils;
import io.github.elnerix.internal.Logger;
import io.github.elnerix.util.AppHelper;

import org.json.JSONArray;

/**
 * Steps a geofence carousel push to its next frame. GeofenceTransitionsIntentService stores the
 * frames (with each image encoded in "d") in the carousel file of the brand and starts this
 * service from the "next" action with the frame index in "nextId". The shown notification,
 * found by its nid and tag, is redrawn with that frame, and its "next" action then points at the
 * frame after it, wrapping to the first.
 */
public class UpdateNotificationService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                int nextId = intent.getIntExtra("nextId", 0);
                String nid = intent.getStringExtra("nid");
                String tag = intent.getStringExtra("tag");
                int businessId = getSharedPreferences("NotifyVisitors", Context.MODE_PRIVATE).getInt("bid", 0);
                JSONArray frames = AppHelper.getInstance(this).readJsonArrayFile(this, "crousel_nv_geofence_" + businessId + ".txt", 1);
                if (frames != null && frames.length() > 0 && nid != null) {
                    int index = nextId % frames.length();
                    Bitmap frame = ImageUtils.decodeBitmap(frames.getJSONObject(index).optString("d"));
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    int notificationId = Integer.parseInt(nid);
                    if (frame != null && notificationManager != null) {
                        for (StatusBarNotification shown : notificationManager.getActiveNotifications()) {
                            boolean sameTag = (tag == null || tag.isEmpty()) ? shown.getTag() == null : tag.equals(shown.getTag());
                            if (shown.getId() == notificationId && sameTag) {
                                Notification old = shown.getNotification();
                                Notification.Builder builder = Notification.Builder.recoverBuilder(this, old);
                                builder.setStyle(new Notification.BigPictureStyle()
                                        .bigPicture(frame)
                                        .setBigContentTitle(old.extras.getCharSequence(Notification.EXTRA_TITLE))
                                        .setSummaryText(old.extras.getCharSequence(Notification.EXTRA_TEXT)));
                                builder.setOnlyAlertOnce(true);

                                Intent nextIntent = new Intent(this, UpdateNotificationService.class);
                                nextIntent.putExtra("nextId", index + 1);
                                nextIntent.putExtra("nid", nid);
                                nextIntent.putExtra("tag", tag);
                                PendingIntent nextPendingIntent = PendingIntent.getService(this, (int) System.currentTimeMillis(), nextIntent, PendingIntent.FLAG_IMMUTABLE);
                                Notification.Action[] actions = old.actions;
                                if (actions != null && actions.length > 1) {
                                    actions[1] = new Notification.Action.Builder(actions[1].getIcon(), actions[1].title, nextPendingIntent).build();
                                    builder.setActions(actions);
                                }

                                if (tag != null && !tag.isEmpty()) {
                                    notificationManager.notify(tag, notificationId, builder.build());
                                } else {
                                    notificationManager.notify(notificationId, builder.build());
                                }
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(this, Logger.LogLevel.ERROR, "NV-UNS", "Error1 = " + e, 0);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
