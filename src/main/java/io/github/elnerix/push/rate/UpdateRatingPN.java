/*
 * Draws and redraws a five-star rating notification from a started service. onStartCommand reads a
 * "bundle" extra and an optional "countStar", parses the bundle with PushPayload and starts a
 * chain in which each method calls the next: bindPushData, loadRatingImages, setupStarButtons,
 * attachRatingIntents, buildRatingView, showRatingNotification. These methods share the builder,
 * the RemoteViews layout, the payload values and ratingCount through fields. A star tap restarts
 * this service with the same values and its own count, so the notification is posted again under
 * the same tag and id with that many stars colored; the submit button sends the current rating to
 * OpenUrlService.
 */
package io.github.elnerix.push.rate;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import io.github.elnerix.R;
import io.github.elnerix.internal.ImageUtils;
import io.github.elnerix.internal.Logger;
import io.github.elnerix.internal.OpenUrlService;
import io.github.elnerix.push.PushNotificationHelper;
import io.github.elnerix.push.PushPayload;
import io.github.elnerix.util.AppHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateRatingPN extends Service {
    private Bundle extras;
    /**
     * Rebuilt on each onStartCommand with a dump of the incoming extras plus the nid, and passed
     * as context to the image-loading error log.
     */
    private JSONObject payloadJson;
    private Bitmap iconBitmap, richBitmap;
    private String notificationId, sessionId, tag, type, title, message, submitText, submitTarget,
            submitUrl, journeyInfo, actionParamsArray, actionExtra, ratingApi, ratingSelectColor,
            askReview, statsUrl;
    /**
     * Number of stars drawn as selected and the rating sent with submit; 0 colors none.
     */
    private int ratingCount;
    private PushNotificationHelper pushConfig;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder builder;
    private RemoteViews remoteViews;

    public UpdateRatingPN() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: binding is refused by returning null.
        return null;
    }

    /**
     * Two separate try blocks: if creating the builder, layout or manager fails, that is logged
     * and the fields are still filled from the payload, after which the chain goes on through
     * loadRatingImages.
     */
    private void bindPushData(PushPayload pushData) {
        try {
            String channelDataStr = "";
            pushConfig = PushNotificationHelper.getInstance();

            try {
                // The channel id is read straight from the raw extras, not from the parsed
                // payload.
                channelDataStr = extras.getString("channel");
            } catch (Exception ign) {ign.printStackTrace();}

            builder = pushConfig.createBuilder(this, channelDataStr, "UpdateRatingPN");
            // A new RemoteViews on each start, so every redraw begins from the layout's defaults
            // rather than from an earlier draw.
            remoteViews = new RemoteViews(this.getPackageName(), R.layout.rating_push);

            notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-URPN", "Error6 = " + e, 0);
        }
        try {
            notificationId = pushData.getNid();
            // payloadJson was created in onStartCommand, so this put only adds the id for later
            // error logs.
            payloadJson.put("PUSH-NID", notificationId);
            sessionId = pushData.getSid();
            tag = pushData.getTag();
            type = pushData.getType();
            title = pushData.getTitle();
            message = pushData.getMessage();
            submitText = pushData.getBtnTitleOne();
            submitTarget = pushData.getBtnTargetOne();
            submitUrl = pushData.getBtnUrlOne();
            journeyInfo = pushData.getJourneyInfo();
            actionParamsArray = pushData.getActionParams();
            actionExtra = pushData.getActionExtra();
            ratingApi = pushData.getRatingApi();
            askReview = pushData.getAskReview();
            // Supplies the color for selected stars; null or empty falls back to
            // nvRatingSelectColor in setupStarButtons.
            ratingSelectColor = pushData.getSavedCarousel();
            // Payload icon, which loadRatingImages replaces when the saved file holds a non-empty
            // rate_icon.
            iconBitmap = pushData.getLargeIcon();
            statsUrl = pushData.getStatsUrl();

            loadRatingImages();
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-URPN", "Error7 = " + e, 0);
        }
    }

    private void loadRatingImages() {
        try {
            // Images saved for this notification id as a JSON array; only its first object is
            // read. A null array or an absent key leaves the payload icon and a null rich image.
            JSONArray imagesArray = AppHelper.getInstance(this).readJsonArrayFile(this, "rating_" + notificationId, 1);
            if (imagesArray != null) {
                JSONObject jsonObject = imagesArray.getJSONObject(0);
                if (jsonObject != null && jsonObject.length() > 0) {
                    if (jsonObject.has("rate_icon")) {
                        String iconBitmapStr = jsonObject.getString("rate_icon");
                        if (iconBitmapStr != null && !iconBitmapStr.isEmpty())
                            iconBitmap = ImageUtils.toBitmap(iconBitmapStr);
                    }
                    if (jsonObject.has("rate_rich")) {
                        String richBitmapStr = jsonObject.getString("rate_rich");
                        if (richBitmapStr != null && !richBitmapStr.isEmpty())
                            richBitmap = ImageUtils.toBitmap(richBitmapStr);
                    }
                }
            }
        } catch (Exception e) {
            // A failure here skips only the images; setupStarButtons still runs because it sits
            // outside the try.
            Logger.log(Logger.LogLevel.ERROR, "NV-URPN", "Error8 = " + e, 0, payloadJson);
        }
        setupStarButtons();
    }

    private void setupStarButtons() {
        // Stars are found by the ids rating_star1 to rating_star5, looked up by name, so the
        // layout has to define those ids.
        int nv_num_of_ratings = 5;
        int nv_ratingIconResID;
        try {
            // Initialize all stars to the unselect color
            for (int i = 1; i <= nv_num_of_ratings; i++) {
                // Resetting all five first keeps stars above ratingCount unselected: with a count
                // of 3, stars 1 to 3 get the select color and stars 4 and 5 stay unselected.
                nv_ratingIconResID = getResources().getIdentifier("rating_star" + i, "id", getPackageName());
                remoteViews.setTextColor(nv_ratingIconResID, getResources().getColor(R.color.nvRatingUnSelectColor));
            }
            try {
                // Color selected stars
                for (int j = 1; j <= ratingCount; j++) {
                    // With ratingCount 0 this loop never runs and every star keeps the unselect
                    // color.
                    nv_ratingIconResID = getResources().getIdentifier("rating_star" + j, "id", getPackageName());
                    // Use the color from the payload if one was sent
                    if (ratingSelectColor != null && !ratingSelectColor.isEmpty()) {
                        // Color.parseColor throws on a string it cannot parse; the outer catch
                        // then logs Error10, and the submit setup below is skipped too because it
                        // sits inside the same try.
                        remoteViews.setTextColor(nv_ratingIconResID, Color.parseColor(ratingSelectColor));
                        // Otherwise use the default select color
                    } else {
                        remoteViews.setTextColor(nv_ratingIconResID, getResources().getColor(R.color.nvRatingSelectColor));
                    }
                }
                try {
                    // Submit is delivered to OpenUrlService rather than this service, with tag and
                    // nid alongside the rating and the rating-API values.
                    Intent nv_submitIntent = new Intent(this, OpenUrlService.class);
                    nv_submitIntent.putExtra("tag", tag);
                    nv_submitIntent.putExtra("nid", notificationId);
                    nv_submitIntent.putExtra("clickType", "1");
                    nv_submitIntent.putExtra("rating", ratingCount);
                    nv_submitIntent.putExtra("ratingApi", ratingApi);
                    nv_submitIntent.putExtra("askReview", askReview);
                    nv_submitIntent.putExtra("journeyInfo", journeyInfo);
                    nv_submitIntent.putExtra("stats_url", statsUrl);

                    // FLAG_IMMUTABLE alone with a time-based request code. The rating in the extras is the one
                    // current at this draw.
                    PendingIntent nv_submit_target_pendingIntent = PendingIntent.getService(this, (int) System.currentTimeMillis(),
                            nv_submitIntent, PendingIntent.FLAG_IMMUTABLE);

                    remoteViews.setOnClickPendingIntent(R.id.rating_submit, nv_submit_target_pendingIntent);
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-URPN", "Error9 = " + e, 0);
                }
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, "NV-URPN", "Error10 = " + e, 0);
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-URPN", "Error10 = " + e, 0);
        }
        // Called after all the try blocks, so star taps are wired even when coloring or the submit
        // setup failed.
        attachRatingIntents();
    }

    /**
     * Fills the layout's text and images, configures the builder, then posts. The RemoteViews is
     * set only as the big content view, so the collapsed notification shows just the title and
     * message.
     */
    private void buildRatingView() {
        try {
            remoteViews.setTextViewText(R.id.rating_title, this.title);
            remoteViews.setTextViewText(R.id.rating_message, this.message);
            remoteViews.setImageViewBitmap(R.id.rating_icon, this.iconBitmap);

            if (submitText != null && !submitText.isEmpty()) {
                remoteViews.setTextViewText(R.id.rating_submit, submitText);
            } else {
                // Fallback label when the payload gives no submit title.
                remoteViews.setTextViewText(R.id.rating_submit, "Submit");
            }

            // The frame and big image are made visible only when a rich image was loaded;
            // otherwise they keep the visibility the layout gives them.
            if (richBitmap != null) {
                remoteViews.setImageViewBitmap(R.id.rating_bigImg, this.richBitmap);
                remoteViews.setViewVisibility(R.id.rating_frame, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.rating_bigImg, View.VISIBLE);
            }

            // setVibrate gets an empty pattern, and the large icon is the same bitmap shown in the
            // layout's icon view.
            builder.setContentTitle(this.title)
                    .setContentText(this.message)
                    .setCustomBigContentView(remoteViews)
                    .setAutoCancel(true)
                    .setVibrate(new long[0])
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setLargeIcon(this.iconBitmap)
                    .setSmallIcon(R.drawable.sm_push_logo)
                    .setColor(pushConfig.getSmallIconColor(this));
            showRatingNotification();
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-URPN", "Error11 = " + e, 0);
        }
    }

    private void showRatingNotification() {
        try {
            // Posting under the payload's tag and id means a redraw after a star tap replaces the
            // shown notification instead of adding another; an id that parseInt rejects throws
            // into the catch.
            if (notificationManager != null) {
                if (this.tag != null && !this.tag.isEmpty())
                    notificationManager.notify(this.tag, Integer.parseInt(this.notificationId), builder.build());
                else
                    notificationManager.notify(Integer.parseInt(notificationId), builder.build());
            } else {
                Logger.log(Logger.LogLevel.ERROR, "NV-URPN", "Found notification manager NULL.", 0);
            }
            // The service stops itself once posting is attempted, also when the manager was null;
            // each star tap starts it again.
            stopSelf();
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-URPN", "Error12 = " + e, 0);
        }
    }

    /**
     * One bundle holding the current payload values is shared by all five star intents; only the
     * countStar extra differs between them.
     */
    private void attachRatingIntents() {
        /// used for re-triggering on user click
        Bundle bundle = new Bundle();
        bundle.putString("nid", this.notificationId);
        bundle.putString("title", title);
        bundle.putString("message", this.message);
        bundle.putString("btnTitleOne", this.submitText);
        bundle.putString("btnTargetOne", this.submitTarget);
        bundle.putString("btnUrlOne", this.submitUrl);
        bundle.putString("actionParams", actionParamsArray);
        bundle.putString("actionExtra", actionExtra);
        bundle.putString("tag", this.tag);
        bundle.putString("journeyInfo", journeyInfo);
        bundle.putString("soundRes", null);
        bundle.putString("ratingApi", ratingApi);
        bundle.putString("npsRatingApi", ratingApi);
        bundle.putString("crousel", ratingSelectColor);
        bundle.putString("sid", sessionId);
        bundle.putString("askReview", askReview);
        bundle.putString("type", type);
        bundle.putString("stats_url",statsUrl);

        try {
            Intent nv_rating1_intent = new Intent(this, UpdateRatingPN.class);
            nv_rating1_intent.putExtra("countStar", 1);
            nv_rating1_intent.putExtra("bundle", bundle);
            // Request codes are the time read at each call plus the star number, 1 to 5; a base of
            // 1000 gives codes 1001 to 1005. PendingIntent matching ignores extras, so with equal
            // codes the five would resolve to one and every star would send the same count.
            PendingIntent nv_ratingPendIntent1 = PendingIntent.getService(
                    this, (int) System.currentTimeMillis() + 1, nv_rating1_intent, PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.rating_star1, nv_ratingPendIntent1);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-URPN", "Error13 = " + e, 0);
        }
        try {
            Intent nv_rating2_intent = new Intent(this, UpdateRatingPN.class);
            nv_rating2_intent.putExtra("countStar", 2);
            nv_rating2_intent.putExtra("bundle", bundle);
            PendingIntent nv_ratingPendIntent2 = PendingIntent.getService(this,
                    (int) System.currentTimeMillis() + 2, nv_rating2_intent, PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.rating_star2, nv_ratingPendIntent2);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-URPN", "Error14 = " + e, 0);
        }
        try {
            Intent ratingIntent3 = new Intent(this, UpdateRatingPN.class);
            ratingIntent3.putExtra("countStar", 3);
            ratingIntent3.putExtra("bundle", bundle);
            PendingIntent ratingPendIntent3 = PendingIntent.getService(this,
                    (int) System.currentTimeMillis() + 3, ratingIntent3, PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.rating_star3, ratingPendIntent3);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-URPN", "Error15 = " + e, 0);
        }
        try {
            Intent ratingIntent4 = new Intent(this, UpdateRatingPN.class);
            ratingIntent4.putExtra("countStar", 4);
            ratingIntent4.putExtra("bundle", bundle);
            PendingIntent ratingPendIntent4 = PendingIntent.getService(this,
                    (int) System.currentTimeMillis() + 4, ratingIntent4, PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.rating_star4, ratingPendIntent4);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-URPN", "Error16 = " + e, 0);
        }
        try {
            Intent ratingIntent5 = new Intent(this, UpdateRatingPN.class);
            ratingIntent5.putExtra("countStar", 5);
            ratingIntent5.putExtra("bundle", bundle);
            PendingIntent ratingPendIntent5 = PendingIntent.getService(this,
                    (int) System.currentTimeMillis() + 5, ratingIntent5, PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.rating_star5, ratingPendIntent5);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-URPN", "Error17 = " + e, 0);
        }


        // Called only after all five stars are wired, so the layout is complete when
        // buildRatingView attaches it.
        buildRatingView();
    }

    /**
     * Each start draws either the first rating view or, from a star tap, a redraw. Without a
     * "bundle" extra, or when the bundle is null or fails to parse, it only logs and posts
     * nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log(this, Logger.LogLevel.INFO, "NV-URPN", "Update Rating!!", 2);
        payloadJson = new JSONObject();
        try {
            if (intent != null && intent.getExtras() != null) {
                if (intent.hasExtra("bundle")) {
                    extras = intent.getExtras().getBundle("bundle");
                    if (extras != null) {
                        payloadJson.put("Payload", AppHelper.getInstance(this).dumpExtras(extras, false));
                        PushPayload pushData = new PushPayload(this, extras);
                        boolean isSuccess = pushData.parse();
                        if (isSuccess) {
                            // countStar is present only on intents from star taps; without it
                            // ratingCount keeps its current value, 0 on a new instance.
                            if (intent.hasExtra("countStar")) ratingCount = intent.getIntExtra("countStar", 0);
                            bindPushData(pushData);
                        } else {
                            Logger.log(this, Logger.LogLevel.ERROR, "NV-URPN", "Error1 => Rating-Data parsing error.", 0);
                        }
                    } else
                        Logger.log(this, Logger.LogLevel.ERROR, "NV-URPN", "Error2 => Rating Bundle is NULL.", 0);
                } else
                    Logger.log(this, Logger.LogLevel.ERROR, "NV-URPN", "Error3 => Rating Bundle found NULL.", 0);
            } else
                Logger.log(this, Logger.LogLevel.ERROR, "NV-URPN", "Error4 => Rating Intent found NULL.", 0);
        } catch (Exception e) {
            Logger.log(this, Logger.LogLevel.ERROR, "NV-URPN", "Error5 = " + e, 0);
        }
        // Returns the Service default start mode; stopSelf was already requested inside the chain
        // if posting ran.
        return super.onStartCommand(intent, flags, startId);
    }
}
