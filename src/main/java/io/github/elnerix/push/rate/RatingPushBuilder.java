/*
 * Builds and posts a five-star rating notification from a push intent. handleIntent checks the
 * intent and parses its extras into a PushPayload. processPushData then copies the payload into
 * fields and starts a fixed chain: clearRatingData, downloadBigImage, showBigImage when a big
 * image was saved, downloadIcon, setupRatingActions, buildNotification (which calls
 * saveRatingData) and postNotification. Each step calls the next one itself, so state passes
 * through instance fields rather than arguments. Each step catches and logs its own exceptions, so
 * a failed image download still leads to the notification being posted. Star taps start the
 * UpdateRatingPN service with the star number and a bundle of payload values.
 */
package io.github.elnerix.push.rate;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import io.github.elnerix.R;
import io.github.elnerix.util.AppHelper;
import io.github.elnerix.internal.ImageUtils;
import io.github.elnerix.internal.Logger;
import io.github.elnerix.internal.Logger.LogLevel;
import io.github.elnerix.push.PushNotificationHelper;
import io.github.elnerix.push.PushPayload;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields are filled by processPushData and read by later steps of the chain, so an instance is
 * bound to the intent given to its constructor.
 */
public class RatingPushBuilder {

    Context                                context;
    Intent                                 intent;
    private PushNotificationHelper         channelHelper;
    private NotificationCompat.Builder     notificationBuilder;
    private RemoteViews                    remoteViews;
    AppHelper                              pushStore;

    private String                         title;
    private String                         message;
    private Bitmap                         largeIcon;
    private String                         notificationId;
    private String                         sessionId;
    private String                         tag;
    private String                         type;
    private String                         btnTitleOne;
    private String                         btnTargetOne;
    private String                         btnUrlOne;
    private String                         journeyInfo;
    private String                         actionParamsArray;
    private String                         actionExtra;
    private String                         statsUrl;
    private String                         soundName;
    private String                         bigImageUrl;
    private String                         bigImage;
    private String                         iconUrl;
    private String                         iconImage;
    private String                         ratingApi;
    private String                         ratingSelectColor;
    private String                         askReview;

    // Extra data attached to error logs
    JSONObject                             logPayload = new JSONObject();

    /**
     * The context is not checked here; processPushData skips all work and logs Error8 when it is
     * null.
     */
    public RatingPushBuilder(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
        this.pushStore = AppHelper.getInstance(this.context);
    }

    /**
     * The builder and the RemoteViews are created in their own try block. A failure while reading
     * payload values stops before clearRatingData and the downloads, so nothing is posted.
     */
    private void processPushData(PushPayload pushPayload) {
        if (context != null) {
            try {
                channelHelper = PushNotificationHelper.getInstance();
                String channel = "";
                try {
                    // Missing extras throw here and leave channel empty; extras without "channel"
                    // give null instead.
                    channel = intent.getExtras().getString("channel");
                } catch (Exception ex) {
                    Logger.log(LogLevel.ERROR, "NV-RPN", "Error17 = " + ex, 0);
                }
                // The channel passed on here may be empty or null, depending on the extras.
                notificationBuilder = channelHelper.createBuilder(context, channel, "");
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.rating_push);
            } catch (Exception e) {
                Logger.log(LogLevel.ERROR, "NV-RPN", "Error6 = " + e, 0);
            }

            try {
                notificationId = pushPayload.getNid();
                // Putting the notification id into logPayload first means the later image-error
                // logs carry it.
                logPayload.put("PUSH-NID", notificationId);
                sessionId = pushPayload.getSid();
                tag = pushPayload.getTag();
                type = pushPayload.getType();
                title = pushPayload.getTitle();
                message = pushPayload.getMessage();
                bigImageUrl = pushPayload.getBigUrl();
                iconUrl = pushPayload.getIcon();
                largeIcon = pushPayload.getLargeIcon();
                btnTitleOne = pushPayload.getBtnTitleOne();
                btnTargetOne = pushPayload.getBtnTargetOne();
                btnUrlOne = pushPayload.getBtnUrlOne();
                journeyInfo = pushPayload.getJourneyInfo();
                actionParamsArray = pushPayload.getActionParams();
                actionExtra = pushPayload.getActionExtra();
                soundName = pushPayload.getSound();
                ratingApi = pushPayload.getRatingApi();
                askReview = pushPayload.getAskReview();
                // The value from getSavedCarousel is later sent to the service under the "crousel"
                // key.
                ratingSelectColor = pushPayload.getSavedCarousel();
                statsUrl = pushPayload.getStatsUrl();
                // Deleting before downloading matters because saveRatingData writes only when at
                // least one image was saved; without this step, an older file for the same id
                // would survive a push that has no images.
                clearRatingData();
                // Starts the call chain that ends in postNotification.
                downloadBigImage();
            } catch (Exception e) {
                Logger.log(LogLevel.ERROR, "NV-RPN", "Error7 = " + e, 0);
            }
        } else {
            Logger.log(LogLevel.ERROR, "NV-RPN", "Error8 => Found NULL Context. ", 0);
        }
    }

    /**
     * needIcon makes downloadIcon run along one path only. For an empty URL, or a null result from
     * saveImage, needIcon stays true and downloadIcon is called here. For a saved image,
     * showBigImage calls downloadIcon and needIcon becomes false.
     */
    private void downloadBigImage() {
        boolean needIcon = true;
        try {
            if (bigImageUrl != null && !bigImageUrl.isEmpty()) {
                // The returned string is what decodeBitmap reads and what saveRatingData records;
                // null means nothing was saved.
                bigImage = ImageUtils.saveImage(bigImageUrl, logPayload);
                if (bigImage != null) {
                    showBigImage();
                    needIcon = false;
                }
            }
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "NV-RPN", "Error9 = " + e, 0, logPayload);
        }
        if (needIcon) {
            downloadIcon();
        }
    }

    /**
     * Shows the frame and the big image view, filled from the saved image. downloadIcon is called
     * after the try block, so a failure in the view setup does not stop the chain.
     */
    private void showBigImage() {
        try {
            remoteViews.setViewVisibility(R.id.rating_frame, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.rating_bigImg, View.VISIBLE);
            remoteViews.setImageViewBitmap(R.id.rating_bigImg, ImageUtils.decodeBitmap(bigImage));
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "NV-RPN", "Error10 = " + e, 0, logPayload);
        }
        downloadIcon();
    }

    /**
     * The payload's largeIcon is replaced only when the icon was saved; otherwise the payload
     * bitmap is kept. setupRatingActions runs on every path.
     */
    private void downloadIcon() {
        try {
            if (iconUrl != null && !iconUrl.isEmpty()) {
                iconImage = ImageUtils.saveImage(iconUrl, logPayload);
                if (iconImage != null) {
                    largeIcon = ImageUtils.decodeBitmap(iconImage);
                }
            }
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "NV-RPN", "Error11 = " + e, 0, logPayload);
        }
        setupRatingActions();
    }

    /**
     * saveRatingData runs outside this try block and before it, so saved image strings are
     * recorded even if building or posting later fails.
     */
    private void buildNotification() {
        saveRatingData();
        try {
            remoteViews.setTextViewText(R.id.rating_title, title);
            remoteViews.setTextViewText(R.id.rating_message, message);
            remoteViews.setImageViewBitmap(R.id.rating_icon, largeIcon);
            // A null or empty button title falls back to the text "Submit".
            if (btnTitleOne != null && !btnTitleOne.isEmpty()) {
                remoteViews.setTextViewText(R.id.rating_submit, btnTitleOne);
            } else {
                remoteViews.setTextViewText(R.id.rating_submit, "Submit");
            }
            // Title, message and large icon set the standard content, while remoteViews replaces
            // only the expanded view. Auto-cancel removes the notification when its body is
            // tapped.
            notificationBuilder
                .setContentTitle(title)
                .setContentText(message)
                .setLargeIcon(largeIcon)
                .setSmallIcon(R.drawable.sm_push_logo)
                .setCustomBigContentView(remoteViews)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(channelHelper.getSoundUri(context, soundName))
                .setColor(channelHelper.getSmallIconColor(context));
            // Vibration settings come from the raw intent extras, not from the parsed payload.
            channelHelper.applyVibration(context, notificationBuilder, intent.getExtras());
            postNotification();
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "NV-RPN", "Error12 = " + e, 0);
        }
    }

    /**
     * One bundle of payload values is shared by all five star intents; only the "countStar" extra
     * differs between them.
     */
    private void setupRatingActions() {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("nid", notificationId);
            bundle.putString("sid", sessionId);
            bundle.putString("title", title);
            bundle.putString("message", message);
            bundle.putString("btnTitleOne", btnTitleOne);
            bundle.putString("btnTargetOne", btnTargetOne);
            bundle.putString("btnUrlOne", btnUrlOne);
            bundle.putString("type", type);
            bundle.putString("tag", tag);
            bundle.putString("journeyInfo", journeyInfo);
            bundle.putString("actionParams", actionParamsArray);
            bundle.putString("actionExtra", actionExtra);
            bundle.putString("ratingApi", ratingApi);
            // The same rating API value is stored under both keys.
            bundle.putString("npsRatingApi", ratingApi);
            bundle.putString("crousel", ratingSelectColor);
            bundle.putString("askReview", askReview);
            bundle.putString("stats_url", statsUrl);

            // Each star needs its own request code, otherwise the same PendingIntent is reused for all stars
            Intent countIntent = new Intent(context, UpdateRatingPN.class);
            countIntent.putExtra("countStar", 1);
            countIntent.putExtra("bundle", bundle);
            // The cast keeps the low 32 bits of the clock, so the base can be negative. If the
            // cast clock reads 1000 and stays there, stars one to five use request codes 1001 to
            // 1005.
            PendingIntent pendingCount = PendingIntent.getService(context, (int) System.currentTimeMillis() + 1, countIntent, PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.rating_star1, pendingCount);

            countIntent = new Intent(context, UpdateRatingPN.class);
            countIntent.putExtra("countStar", 2);
            countIntent.putExtra("bundle", bundle);
            pendingCount = PendingIntent.getService(context, (int) System.currentTimeMillis() + 2, countIntent, PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.rating_star2, pendingCount);

            countIntent = new Intent(context, UpdateRatingPN.class);
            countIntent.putExtra("countStar", 3);
            countIntent.putExtra("bundle", bundle);
            pendingCount = PendingIntent.getService(context, (int) System.currentTimeMillis() + 3, countIntent, PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.rating_star3, pendingCount);

            countIntent = new Intent(context, UpdateRatingPN.class);
            countIntent.putExtra("countStar", 4);
            countIntent.putExtra("bundle", bundle);
            pendingCount = PendingIntent.getService(context, (int) System.currentTimeMillis() + 4, countIntent, PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.rating_star4, pendingCount);

            countIntent = new Intent(context, UpdateRatingPN.class);
            countIntent.putExtra("countStar", 5);
            countIntent.putExtra("bundle", bundle);
            pendingCount = PendingIntent.getService(context, (int) System.currentTimeMillis() + 5, countIntent, PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.rating_star5, pendingCount);

            // The notification is built only after all five star click targets are set, so the
            // posted view is complete.
            buildNotification();
        } catch (Exception e) {
            Logger.log(context, LogLevel.ERROR, "NV-RPN", "Error13 = " + e, 0);
        }
    }

    /**
     * notificationId must parse as an int. A value such as "abc" throws NumberFormatException
     * here, which is caught and logged as Error14, and nothing is posted.
     */
    private void postNotification() {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null && notificationBuilder.build() != null) {
                // With tag "promo" and id "42" this calls notify("promo", 42, ...), which replaces
                // only a notification with that same tag and id; without a tag, the id alone is
                // used.
                if (tag != null && !tag.isEmpty()) {
                    notificationManager.notify(tag, Integer.parseInt(notificationId), notificationBuilder.build());
                } else {
                    notificationManager.notify(Integer.parseInt(notificationId), notificationBuilder.build());
                }
            }
        } catch (Exception e) {
            Logger.log(context, LogLevel.ERROR, "NV-RPN", "Error14 = " + e, 0);
        }
    }

    /**
     * With only a big image saved, the stored text is a one-element array whose object holds just
     * "rate_rich"; when neither image was saved, nothing is written.
     */
    private void saveRatingData() {
        try {
            JSONObject urlJson = new JSONObject();
            boolean saveImg = false;
            if (bigImage != null && !bigImage.isEmpty()) {
                urlJson.put("rate_rich", bigImage);
                saveImg = true;
            }
            if (iconImage != null && !iconImage.isEmpty()) {
                urlJson.put("rate_icon", iconImage);
                saveImg = true;
            }
            if (saveImg) {
                JSONArray fileData = new JSONArray();
                fileData.put(urlJson);
                // For notification id "42" the key is "rating_42", the same key that
                // clearRatingData deletes.
                pushStore.writeFile("rating_"+notificationId, fileData.toString());
            }
        } catch (Exception e) {
            Logger.log(context, LogLevel.ERROR, "NV-RPN", "Error15 = " + e, 0);
        }
    }

    private void clearRatingData() {
        try {
            pushStore.deleteFile("rating_"+notificationId);
        } catch (Exception e) {
            Logger.log(context, LogLevel.ERROR, "NV-RPN", "Error16 = " + e, 0);
        }
    }

    /**
     * Public entry point. It returns early and logs Error4, Error3 or Error2 for a null intent,
     * missing or empty extras, or a failed parse.
     */
    public void handleIntent() {
        try {
            if (intent == null) {
                Logger.log(LogLevel.ERROR, "NV-RPN", "Error4 => PushIntent is NULL.", 0);
                return;
            }
            Bundle extras = pushStore.getIntentExtras(intent);
            // The raw extras are dumped into logPayload before the emptiness check, so later
            // image-error logs include the whole push.
            logPayload.put("Payload", pushStore.dumpExtras(intent.getExtras(), false));
            if (extras == null || extras.isEmpty()) {
                Logger.log(LogLevel.ERROR, "NV-RPN", "Error3 => No PushData found.", 0);
                return;
            }
            // The parsed payload is built from the extras returned by pushStore, not directly from
            // intent.getExtras().
            PushPayload pushPayload = new PushPayload(context, extras);
            if (!pushPayload.parse()) {
                Logger.log(LogLevel.ERROR, "NV-RPN", "Error2 => PushData parsing failed. ", 0);
                return;
            }
            try {
                processPushData(pushPayload);
            } catch (Exception e) {
                Logger.log(LogLevel.ERROR, "NV-RPN", "Error1 = " + e, 0);
            }
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "NV-RPN", "Error5 = " + e, 0);
        }
    }
}
