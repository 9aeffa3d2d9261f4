/*
 * Turns a push intent's extras into a posted system notification. handleIntent parses the extras
 * through PushPayload and copies the values it needs into fields. loadImageAndShow then either
 * posts at once or, when the payload names an icon URL, leaves posting to the download callback.
 * buildAndPost sets up the shared builder, after which attachContentIntent, addActions and
 * postNotification each read that builder and the fields, so they can only run after it exists.
 * Those three catch and log their own exceptions, so a failed tap intent or button still lets the
 * notification post.
 */
package io.github.elnerix.push.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import io.github.elnerix.R;
import io.github.elnerix.image.IconDownloadTask;
import io.github.elnerix.internal.Logger;
import io.github.elnerix.push.PushNotificationHelper;
import io.github.elnerix.push.PushPayload;
import io.github.elnerix.util.IconLoader;

public class PushNotifier {
    /**
     * Fallback large icon, the bitmap iconLoader.getAppIcon returns for this package in
     * handleIntent; used whenever buildAndPost gets no downloaded bitmap.
     */
    Bitmap largeIcon;
    Bundle extras;
    IconLoader iconLoader;
    /**
     * Reassigned in each buildAndPost and then read by attachContentIntent, addActions and
     * postNotification; it is null until the first build.
     */
    NotificationCompat.Builder builder;

    String title, subText, message, soundRes, channelId,imageUrl, action1Url, action1Title, action2Url,
            action2Title;
    /**
     * Copied from the payload on each handleIntent; tag and notificationId together pick which
     * notification postNotification creates or replaces.
     */
    String tag, notificationId, clickType;
    Intent contentIntent;
    PendingIntent button1Intent, button2Intent;

    PushNotificationHelper pushConfig;
    Context context;

    public PushNotifier(Context context) {
        this.context = context;
        pushConfig = PushNotificationHelper.getInstance();
        this.iconLoader = IconLoader.getInstance(this.context);
    }

    private void loadImageAndShow() {
        // A one-element array used as a mutable flag; it turns false only once the download is
        // handed off, so this method posts directly only when no download was started.
        boolean[] isProceedFurther = {true};
        try {
            if (this.imageUrl != null && !this.imageUrl.isEmpty()) {
                isProceedFurther[0] = false;
                // Runs on the shared thread-pool executor so the fetch stays off the caller's
                // thread; posting then waits for onIconLoaded, which passes its bitmap on to
                // buildAndPost.
                new IconDownloadTask(context, new IconDownloadTask.OnIconLoadedListener() {
                    @Override
                    public void onIconLoaded(Bitmap bitmap) {
                        buildAndPost(bitmap);
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.imageUrl);
            }
            else
                Logger.log(Logger.LogLevel.ERROR, "NV-DSP", "Error2 = Push Icon not found for NID = " + notificationId, 0);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-DSP", "Error3 = " + e, 0);
            // The download never started, so the notification is posted here without it.
            isProceedFurther[0] = true;
        }
        if (isProceedFurther[0]) {
            buildAndPost(null);
        }
    }

    private void buildAndPost(Bitmap iconBitmap) {
        try {
            // Reassigns the shared builder for this post, on the payload's channel id.
            builder = pushConfig.createBuilder(context, channelId, "");
            // BigTextStyle shows the full message when expanded, auto-cancel removes it on tap,
            // and only-alert-once keeps a repost under the same id from alerting again while it is
            // still shown.
            builder.setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(R.drawable.sm_push_logo)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setOnlyAlertOnce(true)
                    .setColor(pushConfig.getSmallIconColor(context));
            if (subText != null && !subText.isEmpty()) {
                builder.setSubText(subText);
            }
            // A downloaded bitmap takes precedence; with none, the app icon loaded in handleIntent
            // is used.
            if (iconBitmap != null) {
                builder.setLargeIcon(iconBitmap);
            } else {
                builder.setLargeIcon(largeIcon);
            }

            // The sm_push_logo set above stays unless the helper reports a non-zero resource id,
            // which then replaces it.
            int smallIconID = pushConfig.getMonoIconId(this.context);
            if (smallIconID != 0) {
                builder.setSmallIcon(smallIconID);
            }

            // applyVibration returns the builder to keep using, so its result is assigned back
            // rather than discarded.
            builder = pushConfig.applyVibration(context, builder, extras);
            builder.setSound(pushConfig.getSoundUri(this.context, this.soundRes));

            // All three read the builder configured above; the tap intent and buttons have to be
            // in place before build() runs in postNotification.
            attachContentIntent();
            addActions();
            postNotification();
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-DSP", "Error4 = " + e, 0);
        }
    }

    private void attachContentIntent() {
        try {
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(contentIntent);

            PendingIntent resultPendingIntent;
            // Value "0" opens contentIntent as an activity on top of a task stack built from it;
            // any other value delivers it to a service instead.
            if (this.clickType.equals("0")) {
                // Each post takes its own request code, so it gets its own PendingIntent rather
                // than updating an earlier one or a button's.
                resultPendingIntent = stackBuilder.getPendingIntent(PushPayload.nextRequestCode(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                resultPendingIntent = PendingIntent.getService(
                        context,
                        PushPayload.nextRequestCode(),
                        contentIntent,
                        PendingIntent.FLAG_IMMUTABLE);
            }
            builder.setContentIntent(resultPendingIntent);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-DSP", "Error5 = " + e, 0);
        }
    }

    private void addActions() {
        try {
            // A button shows only when both its title and URL are non-empty. The intent it
            // fires is button1Intent, which is built separately in handleIntent.
            if (action1Title != null && action1Url != null && !action1Title.isEmpty() && !action1Url.isEmpty()) {
                builder.addAction(0, this.action1Title, button1Intent);
            }
            if (action2Title != null && action2Url != null && !action2Title.isEmpty() && !action2Url.isEmpty()) {
                builder.addAction(0, this.action2Title, button2Intent);
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-DSP", "Error6 = " + e, 0);
        }
    }

    private void postNotification() {
        try {
            Notification notification = builder.build();
            NotificationManager notificationManager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // A non-empty tag posts under the tag and id pair, otherwise under the id alone;
                // posting again with the same pair replaces the shown notification. notificationId
                // must parse as an int, or parseInt throws, the catch logs it and nothing is
                // shown.
                if (this.tag != null && !this.tag.isEmpty())
                    notificationManager.notify(this.tag, Integer.parseInt(this.notificationId), notification);
                else
                    notificationManager.notify(Integer.parseInt(this.notificationId), notification);
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-DSP", "Error7 = " + e, 0);
        }
    }

    /**
     * Acts only on an intent with non-empty extras that PushPayload.parse accepts; otherwise
     * nothing is stored or posted. On success every field is overwritten before loadImageAndShow
     * runs.
     */
    public void handleIntent(Intent intentInfo) {
        if (intentInfo != null) {
            try{
                if (intentInfo.getExtras() != null) {
                    this.extras = intentInfo.getExtras();
                    if (this.extras != null && !this.extras.isEmpty()) {
                        PushPayload payload = new PushPayload(this.context, this.extras);
                        if (payload.parse()) {
                            this.notificationId = payload.getNid();
                            this.title = payload.getTitle();
                            this.tag = payload.getTag();
                            this.message = payload.getMessage();
                            this.subText = payload.getSummary();
                            this.channelId = payload.getChannel();
                            this.imageUrl = payload.getIcon();
                            // Loaded on every accepted intent, even when an icon URL will also be
                            // downloaded, so a fallback is ready if no bitmap arrives.
                            this.largeIcon = iconLoader.getAppIcon(context.getPackageManager(), context.getPackageName());
                            this.clickType = payload.getTarget();
                            this.contentIntent = payload.buildIntent("default");
                            // Both button intents are built whether or not the buttons end up
                            // shown; addActions checks titles and URLs separately.
                            this.button1Intent = payload.buildPendingIntent("button1");
                            this.button2Intent = payload.buildPendingIntent("button2");

                            this.action1Title = payload.getBtnTitleOne();
                            this.action1Url = payload.getBtnUrlOne();
                            this.action2Title = payload.getBtnTitleTwo();
                            this.action2Url = payload.getBtnUrlTwo();

                            loadImageAndShow();
                        }
                    }
                }
            }catch (Exception e){
                Logger.log(Logger.LogLevel.ERROR,"NV-DSP", "Error1 = " + e, 0);
            }
        }
    }
}
