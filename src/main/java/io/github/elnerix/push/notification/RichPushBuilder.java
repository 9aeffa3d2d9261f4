/*
 * Builds a big-picture notification with up to two action buttons from push extras. When the image
 * cannot be obtained, it hands the push to PushNotifier as a plain type "1" notification instead.
 * Control runs handleIntent, parseRichPush, loadRichImage, showBigPicture, loadPushIcon,
 * populateFields, buildNotification, postNotification; the image and icon steps may move onto
 * thread-pool tasks whose listeners continue the chain. The intent, extras, id and texts live in
 * fields that later steps read, so another handleIntent call on the same instance overwrites them.
 * A missing image leads to the fallback, while a missing icon only drops to the app icon.
 */
package io.github.elnerix.push.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import io.github.elnerix.R;
import io.github.elnerix.image.IconDownloadTask;
import io.github.elnerix.image.PictureDownloadTask;
import io.github.elnerix.internal.Logger;
import io.github.elnerix.push.PushNotificationHelper;
import io.github.elnerix.push.PushPayload;
import io.github.elnerix.push.notify.PushNotifier;
import io.github.elnerix.util.AppHelper;
import io.github.elnerix.util.IconLoader;

public class RichPushBuilder {

    private static final String TAG = "NV-DRP";

    Context context;
    private Intent intent;
    private Bundle extras;
    private String notificationId;
    private String iconUrl;
    private String title;
    private String tag;
    private String body;
    private String subText;
    private String soundUri;
    private String action1Title, action1Url, action2Title, action2Url;
    private String clickAction;
    private Notification notification;
    private Intent contentIntent;
    private PendingIntent action1Intent, action2Intent;
    /**
     * Becomes true only when the extras carry bigImgBitmap; it then makes loadRichImage load the
     * image on the current thread instead of downloading it.
     */
    private boolean useBigPicture = false;
    private Bitmap appIcon;

    AppHelper payloadUtil;
    PushNotificationHelper notificationFactory;
    IconLoader iconLoader;

    public RichPushBuilder(Context context) {
        Logger.log(Logger.LogLevel.INFO, TAG, "Rich-1", 2);
        this.context = context;
        this.iconLoader = IconLoader.getInstance(context);
        this.payloadUtil = AppHelper.getInstance(context);
        this.notificationFactory = PushNotificationHelper.getInstance();
    }

    /**
     * Parses the payload from the extras bundle. A bigImgBitmap extra takes priority over the
     * payload's big URL. A parse failure only logs Error4: nothing is posted and no fallback runs.
     */
    private void parseRichPush() {
        Logger.log(Logger.LogLevel.INFO, TAG, "Rich-3", 2);
        try {
            PushPayload pData = new PushPayload(context, extras);
            boolean pDataSuccess = pData.parse();

            if (pDataSuccess) {
                notificationId = pData.getNid();
                iconUrl = pData.getIcon();

                String imageUrl;

                if (extras.containsKey("bigImgBitmap")) {
                    useBigPicture = true;
                    imageUrl = extras.getString("bigImgBitmap");
                } else {
                    imageUrl = pData.getBigUrl();
                }

                loadRichImage(pData, imageUrl);
            } else {
                Logger.log(Logger.LogLevel.ERROR, TAG, "Error4 = Rich Push data parsing failed.", 0);
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, TAG, "Error5 = " + e, 0);
        }
    }

    /**
     * Gets the rich image. With useBigPicture, AppHelper.loadImage loads it on the current thread
     * from "CrouselFolder"; otherwise PictureDownloadTask downloads it on the thread pool and its
     * listener continues the chain. A null or empty URL, or an exception while starting either
     * path, goes to fallbackToStandard; a null bitmap is handled later in showBigPicture.
     */
    private void loadRichImage(final PushPayload pData, String imgUrl) {

        Logger.log(Logger.LogLevel.INFO, TAG, "Rich-4 -> NID = " + notificationId, 2);

        boolean isErrorFound = false;
        try {
            if (imgUrl != null && !imgUrl.isEmpty()) {

                try {
                    if (useBigPicture) {
                        Bitmap bmp = payloadUtil.loadImage(imgUrl, "CrouselFolder");

                        showBigPicture(bmp, pData);

                    } else {
                        PictureDownloadTask pictureTask = new PictureDownloadTask(context,
                                new PictureDownloadTask.OnPictureLoadedListener() {
                                    @Override
                                    public void onPictureLoaded(Bitmap richImageBitmap) {
                                        showBigPicture(richImageBitmap, pData);
                                    }
                                });
                        pictureTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imgUrl);
                    }
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, TAG, "Error6 = " + e, 0);
                    isErrorFound = true;
                }
            } else {
                Logger.log(Logger.LogLevel.ERROR, TAG, "Error7 = No RichImage URL is found for " +
                        "NID = " + notificationId + ".", 2);
                isErrorFound = true;
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, TAG, "Error8 = " + e, 0);
            isErrorFound = true;
        }

        if (isErrorFound) {
            fallbackToStandard();
        }
    }

    /**
     * Gets the large icon before building. With a non-empty iconUrl, the flag is cleared before
     * IconDownloadTask starts, so populateFields runs only from the listener; if creating or
     * starting the task throws after that, nothing more runs for this push. Without an iconUrl,
     * populateFields runs at once with a null icon.
     */
    private void loadPushIcon(final PushPayload pData, final Bitmap bigPictureRichImgBitmap) {

        Logger.log(Logger.LogLevel.INFO, TAG, "Rich-5 -> NID = " + notificationId, 2);

        final boolean[] isProceedFurther = {true};

        try {
            if (iconUrl != null && !iconUrl.isEmpty()) {
                isProceedFurther[0] = false;

                IconDownloadTask iconTask = new IconDownloadTask(context, new IconDownloadTask.OnIconLoadedListener() {
                    @Override
                    public void onIconLoaded(Bitmap iconBitmap) {
                        populateFields(pData, bigPictureRichImgBitmap, iconBitmap);
                    }
                });
                iconTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, iconUrl);
            } else {
                Logger.log(Logger.LogLevel.ERROR, TAG, "Error9 = Push Icon not found for NID = " +
                        notificationId, 0);
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, TAG, "Error10 = " + e, 0);
        }

        if (isProceedFurther[0]) {
            populateFields(pData, bigPictureRichImgBitmap, null);
        }
    }

    /**
     * Synchronized, so two calls on one instance cannot interleave their field writes. It copies
     * the texts, sound and button titles and URLs from the payload, loads the app icon, and builds
     * the content intent and both button PendingIntents before building.
     */
    private synchronized void populateFields(PushPayload pData, Bitmap bigPictureRichImg, Bitmap iconBitmap) {

        Logger.log(Logger.LogLevel.INFO, TAG, "Rich-6 -> NID = " + notificationId, 2);
        try {
            title = pData.getTitle();
            tag = pData.getTag();
            body = pData.getMessage();
            subText = pData.getSummary();
            soundUri = pData.getSound();
            action1Title = pData.getBtnTitleOne();
            action1Url = pData.getBtnUrlOne();
            action2Title = pData.getBtnTitleTwo();
            action2Url = pData.getBtnUrlTwo();
            appIcon = iconLoader.getAppIcon(context.getPackageManager(),
                    context.getPackageName());

            clickAction = pData.getTarget();
            // A plain Intent here; buildNotification wraps it in a PendingIntent chosen by
            // clickAction.
            contentIntent = pData.buildIntent("default");

            action1Intent = pData.buildPendingIntent("button1");
            action2Intent = pData.buildPendingIntent("button2");

            buildNotification(bigPictureRichImg, iconBitmap);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, TAG, "Error11 = " + e, 0);
        }
    }

    /**
     * Style, small icon, content intent and buttons each catch and log their own failure, and
     * building continues. Only a failure outside those blocks skips posting, logged as Error16.
     */
    private void buildNotification(Bitmap bigPictureRichImg, Bitmap iconBitmap) {

        Logger.log(Logger.LogLevel.INFO, TAG, "Rich-7 -> NID = " + notificationId, 2);

        String channel = "";
        try {
            try {
                // extras cannot be null here because handleIntent checked it; a missing channel
                // key gives null.
                channel = extras.getString("channel");
            } catch (Exception e) {
                e.printStackTrace();
            }

            NotificationCompat.Builder builder = notificationFactory.createBuilder(context, channel, "");

            builder.setContentTitle(title)
                    .setContentText(body)
                    .setSmallIcon(R.drawable.sm_push_logo)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setOnlyAlertOnce(true)
                    .setColor(notificationFactory.getSmallIconColor(context));


            // A downloaded icon takes priority; otherwise the app icon loaded in populateFields is
            // used.
            if (iconBitmap != null) {
                builder.setLargeIcon(iconBitmap);
            }
            else {
                builder.setLargeIcon(appIcon);
            }

            if (subText!=null && !subText.isEmpty()) {
                builder.setSubText(subText);
            }

            try {
                NotificationCompat.BigPictureStyle pushStyle = new NotificationCompat.BigPictureStyle();

                // From Android N (API 24) on, the summary is the body. Older versions prefer
                // subText and fall back to the body. For example, with subText "Sale" and body
                // "50% off", API 23 shows "Sale" and API 26 shows "50% off".
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    if (body != null && !body.isEmpty()) {
                        pushStyle.setSummaryText(body);
                    }
                } else {
                    if (subText != null && !subText.isEmpty()) {
                        pushStyle.setSummaryText(subText);
                    } else if (body != null && !body.isEmpty()) {
                        pushStyle.setSummaryText(body);
                    }
                }
                pushStyle.bigPicture(bigPictureRichImg);
                builder.setStyle(pushStyle);
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, TAG, "Error12 = " + e, 0);
            }

            try {
                Boolean default_monoIconImg = false;

                // The app can override the small icon with a string resource named
                // nv_monoImageName that holds a drawable name from its own package. getIdentifier
                // returns 0 when nothing matches, which sends control to the default path.
                int monoIconImgNameID = context.getResources().getIdentifier("nv_monoImageName",
                        "string", context.getPackageName());

                if (monoIconImgNameID != 0) {
                    String monoIconImgName = context.getString(monoIconImgNameID);

                    int monoIconID = context.getResources().getIdentifier(monoIconImgName,
                            "drawable", context.getPackageName());
                    if (monoIconID != 0) {
                        builder.setSmallIcon(monoIconID);
                    }
                    else {
                        default_monoIconImg = true;
                    }
                } else {
                    default_monoIconImg = true;
                }

                // The default is sm_push_logo on Lollipop and later and sm_push before that; if
                // neither exists, the R.drawable.sm_push_logo set above stays.
                if (default_monoIconImg == true) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        int smallIconID = context.getResources().getIdentifier("sm_push_logo",
                                "drawable", context.getPackageName());
                        if(smallIconID !=0) {
                            builder.setSmallIcon(smallIconID);
                        }
                    } else {
                        int smallIconID = context.getResources().getIdentifier("sm_push",
                                "drawable", context.getPackageName());
                        if(smallIconID !=0) {
                            builder.setSmallIcon(smallIconID);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, TAG, "Error13 = " + e, 0);
            }

            // applyVibration returns a builder, and the result is reassigned before the sound and
            // build steps use it.
            builder = notificationFactory.applyVibration(context, builder, extras);
            builder.setSound(notificationFactory.getSoundUri(context, soundUri));

            // This result is replaced by the final build below, after the content intent and
            // buttons are added.
            notification = builder.build();

            try {
                PendingIntent resultPendingIntent;

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                stackBuilder.addNextIntent(contentIntent);

                // Target "0" opens contentIntent through a TaskStackBuilder activity stack; any
                // other target delivers it to a service through getService. A null clickAction
                // throws here, which is logged as Error14 and leaves no content intent.
                if (clickAction.equals("0")) {
                    // Each post takes its own request code, so it gets its own PendingIntent
                    // instead of one overwriting another's or a button's extras.
                    resultPendingIntent = stackBuilder.getPendingIntent(PushPayload.nextRequestCode(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    resultPendingIntent = PendingIntent.getService(context, PushPayload.nextRequestCode(), contentIntent, PendingIntent.FLAG_IMMUTABLE);
                }

                builder.setContentIntent(resultPendingIntent);
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, TAG, "Error14 = " + e, 0);
            }

            try {
                // A button is added only when its title and URL are both non-null and non-empty;
                // for example, title "Buy" with an empty URL adds no button. Icon id 0 means the
                // button has no icon.
                if (action1Title != null && (action1Url != null && (!action1Title.isEmpty() && !action1Url.isEmpty()))) {
                    builder.addAction(0, action1Title, action1Intent);
                }

                if (action2Title != null && (action2Url != null && (!action2Title.isEmpty() && !action2Url.isEmpty()))) {
                    builder.addAction(0, action2Title, action2Intent);
                }
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, TAG, "Error15 = " + e, 0);
            }

            notification = builder.build();
            postNotification();
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, TAG, "Error16 = " + e, 0);
        }
    }

    /**
     * A null bitmap, from a failed download or load, goes to fallbackToStandard; otherwise the
     * chain moves on to the icon step with the image.
     */
    private void showBigPicture(Bitmap bigPictureRichImg, PushPayload pData) {

        Logger.log(Logger.LogLevel.INFO, TAG, "Rich-8 -> NID = " + notificationId, 2);

        boolean isShowAsStandard = true;
        try {
            if (bigPictureRichImg != null) {
                isShowAsStandard = false;
                loadPushIcon(pData, bigPictureRichImg);
            } else {
                isShowAsStandard = true;
                Logger.log(Logger.LogLevel.ERROR, TAG, "Error17 = RichImage downloading failed for " +
                        "NID = " + notificationId + ".", 2);
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, TAG, "Error18 = " + e, 0);
        }

        if (isShowAsStandard) {
            fallbackToStandard();
        }
    }

    // Re-posts the push as a standard (type "1") notification without the big image.
    private synchronized void fallbackToStandard() {

        Logger.log(Logger.LogLevel.INFO, TAG, "Rich-9 -> NID = " + notificationId, 2);

        try {
            Logger.log(Logger.LogLevel.INFO, TAG,
                    "Go for Standard.. for NID = " + notificationId, 0);

            // These calls change the stored Intent object itself, so the caller's Intent also
            // carries the cleared image extras and type "1" afterwards.
            intent.putExtra("bigImgBitmap", "");
            intent.putExtra("bigUrl", "");
            intent.putExtra("type", "1");

            PushNotifier pushNotifier = new PushNotifier(context);
            pushNotifier.handleIntent(intent);

        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, TAG, "Error19 = " + e, 0);
        }
    }

    /**
     * notificationId must parse as an int; otherwise the exception is logged as Error20 and
     * nothing is posted. A non-empty tag posts under (tag, id), so a later post with the same pair
     * replaces this one.
     */
    private void postNotification() {

        Logger.log(Logger.LogLevel.INFO, TAG, "Rich-10 -> NID = " + notificationId, 2);

        try {
            NotificationManager notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                if (tag != null && !tag.isEmpty()) {
                    notificationManager.notify(tag, Integer.parseInt(notificationId), notification);
                }
                else {
                    notificationManager.notify(Integer.parseInt(notificationId), notification);
                }
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, TAG, "Error20 = " + e, 0);
        }
    }

    /**
     * Entry point. The intent is stored before any check because fallbackToStandard reuses it
     * later. A null intent or an empty extras bundle is only logged, and processing stops there.
     */
    public void handleIntent(Intent intent) {

        Logger.log(Logger.LogLevel.INFO, TAG, "Rich-2", 2);

        this.intent = intent;

        try {
            if (intent != null) {
                extras = this.intent.getExtras();
                if (extras != null && !extras.isEmpty()) {
                    parseRichPush();
                } else {
                    Logger.log(Logger.LogLevel.ERROR, TAG, "Error1 = Data in Intent found NULL/Empty.", 0);
                }
            } else {
                Logger.log(Logger.LogLevel.ERROR, TAG, "Error2 = Intent found NULL/Empty.", 0);
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, TAG, "Error3 = " + e, 0);
        }
    }
}
