/*
 * Shows a push notification whose body is a custom layout holding a downloaded picture, then fills
 * in its large icon. handleIntent parses the intent into a PushPayload, keeps the title, message,
 * tag and id in fields, and prepares one shared NotificationCompat.Builder. It starts
 * BigImageDownloadTask only when parsing succeeds and the big image URL is not the literal
 * "empty". When that image arrives, showNotification posts the notification and queues
 * loadLargeIcon's step, which posts again under the same tag and id with the app icon or a
 * downloaded one. Android keys notifications by tag and id, so each later post replaces the one
 * before it.
 */
package io.github.elnerix.push.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import io.github.elnerix.R;
import io.github.elnerix.internal.Logger;
import io.github.elnerix.push.PushNotificationHelper;
import io.github.elnerix.push.PushPayload;
import io.github.elnerix.util.AppHelper;
import io.github.elnerix.util.IconLoader;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class BasicPushBuilder {

    private static final String TAG = "NV-CRP1";

    Context context;
    private String notificationId;
    private PushPayload pushData;
    private String title;
    private String message;
    private String tag;
    /**
     * Holds the notification built most recently; each posting step overwrites it just before
     * calling notify.
     */
    private Notification notification;
    /**
     * One builder is shared by showNotification, the queued large-icon step and
     * LargeIconDownloadTask, so every later rebuild keeps the custom view, style and content
     * intent set earlier.
     */
    private NotificationCompat.Builder builder;
    /**
     * Set only when BigImageDownloadTask succeeds; it is both the image in the custom layout and
     * the BigPictureStyle picture.
     */
    private Bitmap bigPicture;
    /**
     * The notification id plus a dump of the intent extras, built in handleIntent and attached to
     * later log entries as context.
     */
    private JSONObject payloadJson;
    /**
     * The app's own icon, loaded at the end of handleIntent; it goes into the custom layout and
     * serves as the fallback large icon.
     */
    private Bitmap appIcon;

    AppHelper payloadUtil;

    PushNotificationHelper notificationFactory;
    /**
     * Static, so every instance shares it; handleIntent assigns it and each posting step reads it.
     */
    public static NotificationManager notificationManager;

    public BasicPushBuilder(Context context) {
        this.context = context;
        payloadUtil = AppHelper.getInstance(context);
        notificationFactory = PushNotificationHelper.getInstance();
    }

    /**
     * Called from BigImageDownloadTask.onPostExecute on the main thread. notificationId must parse
     * as an int; a NumberFormatException or any other failure here is logged as Error2, and this
     * method then posts nothing.
     */
    private void showNotification() {

        String nv_pushBigIcon = pushData.getIcon();

        // This call only queues work on the main looper. Because this method already runs on the
        // main thread, the queued step runs after the builder below is fully configured and
        // posted.
        loadLargeIcon(nv_pushBigIcon);

        try {
            RemoteViews notificationView = new RemoteViews(context.getPackageName(),
                    R.layout.nv_custom_sp_1);
            notificationView.setViewVisibility(R.id.mainRL2, View.GONE);
            notificationView.setImageViewBitmap(R.id.nv_pushImage, bigPicture);
            notificationView.setTextViewText(R.id.nv_title, title);
            notificationView.setTextViewText(R.id.nv_msg, message);
            notificationView.setImageViewBitmap(R.id.appIcon, appIcon);
            // Tapping the whole custom layout and tapping the notification both fire this same
            // "default" PendingIntent.
            PendingIntent contentPendingIntent = pushData.buildPendingIntent("default");
            notificationView.setOnClickPendingIntent(R.id.mainPushLayout, contentPendingIntent);

            // The expanded view shows the same bitmap, with the message as its summary text.
            NotificationCompat.BigPictureStyle pushStyle = new NotificationCompat.BigPictureStyle();
            pushStyle.bigPicture(bigPicture);
            pushStyle.setSummaryText(message);

            builder.setCustomContentView(notificationView)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(R.drawable.sm_push_logo)
                    .setAutoCancel(true)
                    .setStyle(pushStyle)
                    .setContentIntent(contentPendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setColor(notificationFactory.getSmallIconColor(context));

            notification = builder.build();

            // A non-empty tag posts under the (tag, id) pair, otherwise under the id alone; the
            // later posts make the same choice, so they replace this one.
            if (tag != null && (!tag.equals("") && !tag.isEmpty())) {
                notificationManager.notify(tag, Integer.parseInt(notificationId), notification);
            }
            else {
                notificationManager.notify(Integer.parseInt(notificationId), notification);
            }

        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
        }
    }

    /**
     * Picks the large icon. Only URLs ending in .jpg, .jpeg or .png are fetched, and the match is
     * case-sensitive, so "logo.PNG" takes the default path. A fetched icon is applied later by
     * LargeIconDownloadTask. Anything else, including null or empty, sets the app icon and posts
     * again at once.
     */
    private void loadLargeIcon(String nv_pushBigIcon) {

        // The handler runs the step on the main thread, after the current main-thread call has
        // returned.
        Handler mainHandler = new Handler(context.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {

                Boolean default_largeIconImg = false;

                if (nv_pushBigIcon != null && !nv_pushBigIcon.isEmpty()) {

                    if (nv_pushBigIcon.endsWith(".jpg")
                            || nv_pushBigIcon.endsWith(".jpeg")
                            || nv_pushBigIcon.endsWith(".png")) {

                        LargeIconDownloadTask downloadTask = new LargeIconDownloadTask(builder, notificationManager);
                        downloadTask.execute(nv_pushBigIcon);
                    }
                    else {
                        Logger.log(Logger.LogLevel.INFO, TAG, "Icon Value is not a URL.", 0,
                                payloadJson);
                        default_largeIconImg = true;
                    }
                } else {
                    Logger.log(Logger.LogLevel.INFO, TAG, "Icon Url is Null/Empty.", 0, payloadJson);
                    default_largeIconImg = true;
                }

                if (default_largeIconImg == true) {
                    builder.setLargeIcon(appIcon);

                    // This rebuild uses the shared builder, which still holds the custom view and
                    // style from showNotification, so the large icon is the only change.
                    notification = builder.build();

                    if (tag != null && !tag.equals("") && !tag.isEmpty()) {
                        notificationManager.notify(tag, Integer.parseInt(notificationId), notification);
                    }
                    else {
                        notificationManager.notify(Integer.parseInt(notificationId), notification);
                    }
                }
            }
        };

        mainHandler.post(myRunnable);
    }

    /**
     * Downloads a large icon in doInBackground, then applies it to the builder and posts again in
     * onPostExecute on the main thread. The builder and manager are passed in, but appIcon, tag,
     * notificationId and payloadJson are read from the enclosing instance.
     */
    @SuppressLint("StaticFieldLeak")
    public class LargeIconDownloadTask extends AsyncTask<String, Void, Bitmap> {
        InputStream stream = null;
        Bitmap bitmap = null;
        NotificationCompat.Builder builder;
        NotificationManager manager;

        LargeIconDownloadTask(NotificationCompat.Builder builder, NotificationManager manager) {
            this.builder = builder;
            this.manager = manager;
        }

        /**
         * Only url[0] is read. The stream is closed even if decoding throws. decodeStream gives
         * null for data it cannot decode, and any exception is logged, so the result is null on
         * failure.
         */
        protected Bitmap downloadBitmap(String... url) {

            try {
                stream = new URL(url[0]).openStream();
                try {
                    bitmap = BitmapFactory.decodeStream(stream);
                } finally {
                    stream.close();
                }

            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, TAG, "Error4 = " + e, 0);
            }

            return bitmap;
        }

        protected void applyIcon(Bitmap imgBitmap) {
            super.onPostExecute(imgBitmap);

            try {
                // A failed download falls back to the app icon, so the notification is still
                // posted again.
                if (imgBitmap == null) {
                    Logger.log(Logger.LogLevel.INFO, TAG, "Downloaded Icon is Null.", 0, payloadJson);
                    builder.setLargeIcon(appIcon);
                } else {
                    builder.setLargeIcon(imgBitmap);
                }

                notification = builder.build();

                if (tag != null && (!tag.isEmpty())) {
                    manager.notify(tag, Integer.parseInt(notificationId), notification);
                }
                else {
                    manager.notify(Integer.parseInt(notificationId), notification);
                }

            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, TAG, "Error3 = " + e, 0);
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            applyIcon(result);
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            return downloadBitmap(urls);
        }
    }

    /**
     * Fetches the big picture over HttpURLConnection. Only a non-null result leads to
     * showNotification, so when this download fails the class shows no notification at all.
     */
    @SuppressLint("StaticFieldLeak")
    private class BigImageDownloadTask extends AsyncTask<Void, Void, Bitmap> {
        HttpURLConnection connection = null;
        Bitmap bitmap;
        String imageUrl;

        private BigImageDownloadTask(String url) {
            this.imageUrl = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Logger.log(Logger.LogLevel.VERBOSE, TAG, "Image Downloading Start", 2);
        }

        protected Bitmap downloadImage(Void... v) {

            try {
                // AppHelper.toUrl turns the string into a URL. Any failure there, or while
                // connecting or decoding, is logged as Error1 and leaves bitmap null.
                URL url = payloadUtil.toUrl(imageUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                InputStream in = connection.getInputStream();
                BufferedInputStream bufin = new BufferedInputStream(in);
                bitmap = BitmapFactory.decodeStream(bufin);

            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, TAG, "Error1 = " + e, 0, payloadJson);
            }

            return bitmap;
        }

        protected void onImageDownloaded(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            if (bitmap != null) {
                Logger.log(Logger.LogLevel.INFO, TAG, "Image Downloading finish.", 2);
                bigPicture = bitmap;
                showNotification();
            } else {
                Logger.log(Logger.LogLevel.ERROR, TAG, "Downloaded Bitmap Image is NULL.", 2,
                        payloadJson);
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            onImageDownloaded(result);
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            return downloadImage(voids);
        }
    }

    /**
     * Entry point. It sets the fields that the download tasks and showNotification read later, and
     * then starts the big image download.
     */
    public void handleIntent(Intent intentInfo) {

        pushData = new PushPayload(context, intentInfo);
        boolean isSuccess = pushData.parse();

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // If getExtras() returns null, the exception is caught and channel stays empty; if only
        // the key is missing, getString returns null.
        String channel = "";
        try {
            channel = intentInfo.getExtras().getString("channel");
        } catch (Exception e) {
            e.printStackTrace();
        }

        builder = PushNotificationHelper.getInstance().createBuilder(context, channel, "");

        // Built whether or not parsing succeeded; it serves only as context for later log entries.
        payloadJson = new JSONObject();
        try {
            payloadJson.put("PUSH-NID", pushData.getNid());
            payloadJson.put("Payload", payloadUtil.dumpExtras(intentInfo.getExtras(), false));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (isSuccess) {
            notificationId = pushData.getNid();
            message = pushData.getMessage();
            title = pushData.getTitle();
            tag = pushData.getTag();

            String bigImgUrl = pushData.getBigUrl();

            // The payload marks a missing image with the string "empty". In that case, as when
            // parsing fails, this class posts nothing.
            if (!bigImgUrl.equals("empty")) {
                BigImageDownloadTask downloadTask = new BigImageDownloadTask(bigImgUrl);
                downloadTask.execute();
            }
        } else {
            Logger.log(Logger.LogLevel.ERROR, TAG, "There was an Error in Parsing Push Data.", 0);
        }

        // A failure here is logged as Error47 and leaves appIcon null, and that null then reaches
        // the layout and the fallback large icon.
        try {
            appIcon = IconLoader.getInstance(context).getAppIcon(context.getPackageManager(),
                    context.getPackageName());
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, TAG, "Error47 = " + e, 0);
        }
    }
}
