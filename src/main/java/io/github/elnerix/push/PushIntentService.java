/*
 * Handles one incoming push, delivered as intent extras, in one of two ways: it defers the push
 * with an alarm, or it shows it now. When it shows the push, it raises the stored badge count,
 * records when the push arrived, updates the launcher badge on the main thread, picks a builder
 * from the "type" extra and then reports a view. The carousel types download their images on a
 * background task and save them through the shared AppHelper. They then fall back to a standard or
 * rich notification when fewer than two images were saved. The fields hold the current push's
 * state: onHandleWork sets them, and showCarousel and the asynchronous callbacks that fire after
 * it read them.
 */
package io.github.elnerix.push;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import io.github.elnerix.interfaces.BitmapCallback;
import io.github.elnerix.internal.Logger;
import io.github.elnerix.internal.PrefsStore;
import io.github.elnerix.push.crousel.CarouselPushNotification;
import io.github.elnerix.push.notification.BasicPushBuilder;
import io.github.elnerix.push.notification.RichPushBuilder;
import io.github.elnerix.push.notify.PushNotifier;
import io.github.elnerix.push.rate.RatingPushBuilder;
import io.github.elnerix.push2.PushStats;
import io.github.elnerix.util.AppHelper;
import io.github.elnerix.util.DateUtils;
import io.github.elnerix.util.IconLoader;
import io.github.elnerix.widget.BadgeManager;

import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper service for showing different kind of notifications.
 */
public class PushIntentService extends JobIntentService {
    /**
     * notificationId comes from the "nid" extra, and showCarousel may set it again. The carousel
     * download callback reads it later to name the saved images.
     */
    String notificationId = null, tag;
    NotificationManager notificationManager;
    String title;
    Context context;
    JSONObject payload;
    Bitmap largeIcon;
    /**
     * Set only when the push carries a non-empty "stats_url"; sendViewStats uses the default
     * endpoint when it is null, empty or the text "null".
     */
    String statsUrl;
    AppHelper pushStorage;
    String notificationType = null;

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // The service itself serves as the Context for every builder, logger and preference store
        // below.
        context = PushIntentService.this;
        pushStorage = AppHelper.getInstance(context);
        // The returned instance is not kept; the call only makes sure the helper exists before any
        // builder runs.
        PushNotificationHelper.getInstance();
        String sid = null;
        long alarm_in_sec = 0;
        int notiID = 0;
        // Built again for each push and passed to the later log calls, so their entries carry this
        // push's id and extras.
        payload = new JSONObject();

        // Each extra is read in its own try block, so a missing bundle or a bad value only logs.
        // The other reads still happen and keep their defaults: sid null, notiID 0, TIME 0.
        try {
            notificationId = intent.getExtras().getString("nid");
            payload.put("PUSH-NID", notificationId);
            payload.put("Payload", pushStorage.dumpExtras(intent.getExtras(), false));
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-PIS", "Error42 = " + e, 0);
        }

        try {
            sid = intent.getExtras().getString("sid");
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-PIS", "Error43 = " + e, 0);
        }

        try {
            notiID = intent.getExtras().getInt("notiID");
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-PIS", "Error44 = " + e, 0);
        }

        try {
            // getLong gives 0 when "TIME" is absent, and 0 means the push is shown now rather than
            // deferred.
            alarm_in_sec = intent.getExtras().getLong("TIME");
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-PIS", "Error45 = " + e, 0);
        }

        try {
            tag = intent.getExtras().getString("tag");
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-PIS", "Error46 = " + e, 0);
        }

        try {
            // The app icon, kept as the fallback large icon when a carousel icon cannot be
            // resolved or downloaded.
            largeIcon = IconLoader.getInstance(context).getAppIcon(getPackageManager(), getPackageName());
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-PIS", "Error47 = " + e, 0);
        }

        try {
            intent.getExtras().getString("journeyInfo");
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-PIS", "Error48 = " + e, 0);
        }

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // A non-zero TIME defers the push. TIME is removed first so the same intent, when the
        // alarm delivers it again, reaches the display branch instead of being deferred once more.
        // Any notification already shown under this tag and notiID is cancelled.
        if (alarm_in_sec != 0) {
            intent.removeExtra("TIME");
            scheduleAlarm(alarm_in_sec, context, intent);
            try {
                notificationManager.cancel(tag, notiID);
            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-PIS", "Error49 = " + e, 0);
            }

        } else {

            PrefsStore prefsMgr = new PrefsStore(this);
            String nvLastPushRecTime = "";

            prefsMgr.put("hitNotificationsApi", true);
            // Adds one for every push that reaches this branch, silent ones included; a stored 4
            // becomes 5.
            final int badge_count = prefsMgr.getPrefs().getInt("badge_count", 0) + 1;
            prefsMgr.put("badge_count", badge_count);

            if (prefsMgr.getPrefs().contains("nvLastPushRecTime")) {
                prefsMgr.remove("nvLastPushRecTime");
            }


            // The arrival time is always written fresh, after any old value has been removed.
            nvLastPushRecTime = DateUtils.formatNowPlusHours(null);
            prefsMgr.put("nvLastPushRecTime", nvLastPushRecTime);


            // The stored-notifications file is deleted each time a push is displayed or received
            // silently.
            String nv_storedPushNotif = "nv_push_notifications.txt";
            try {
                pushStorage.deleteFile(nv_storedPushNotif);
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, "NV-PIS", "Error10 = " + e, 0);
            }

            // Set the Badge
            Handler mainHandler = new Handler(context.getMainLooper());
            // onHandleWork runs on a worker thread, so the badge update is posted to the main
            // looper. badge_count is final so the runnable can capture it.
            Runnable badgeUpdate = new Runnable() {
                @Override
                public void run() {
                    try {
                        BadgeManager.setBadgeCount(context, badge_count);
                    } catch (Exception e) {
                        Logger.log(context, Logger.LogLevel.ERROR, "NV-PIS", "Error50 = " + e, 0);
                    }
                }
            };
            mainHandler.post(badgeUpdate);

            try {
                // Overrides the stats endpoint for this push only when the extra holds a non-empty
                // string.
                if (intent.getExtras().containsKey("stats_url")) {
                    String customStatsUrl = intent.getExtras().getString("stats_url");
                    if (customStatsUrl != null && !customStatsUrl.isEmpty()) statsUrl = customStatsUrl;
                }
            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-PIS", "Error9 = " + e, 0);
            }

            int isSilent = 0;

            // A value that is not an integer, such as "yes", fails parseInt, logs, and leaves
            // isSilent at 0, so the push is still shown. "1" suppresses both display and view
            // stats.
            try {
                if (intent.getExtras().getString("isSilent") != null)
                    isSilent = Integer.parseInt(intent.getExtras().getString("isSilent"));
            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-PIS", "Error51 = " + e, 0);
            }

        /* Display notification based on push message type */
            if ((isSilent == 0) && (notificationId != null) && (!notificationId.isEmpty())) {

                try {
                    title = intent.getExtras().getString("title");
                } catch (Exception e) {
                    Logger.log(context, Logger.LogLevel.ERROR, "NV-PIS", "Error1 = " + e, 0);
                }

                // A push without a title ends the work here, so nothing is shown and no view stats
                // are sent.
                if (title == null) title = "";
                if (title.isEmpty()) {
                    stopSelf();
                    return;
                }

                notificationType = intent.getExtras().getString("type");

                if (notificationType != null) {
                    // Types "3" and "6" both go to the carousel path, which passes the type on.
                    // "4" only logs. An unknown type shows nothing but still sends view stats. A
                    // push with no type uses the standard notifier.
                    switch (notificationType) {
                        case "1":
                            new PushNotifier(context).handleIntent(intent);
                            break;
                        case "2":
                            new RichPushBuilder(context).handleIntent(intent);
                            break;
                        case "3":
                        case "6":
                            showCarousel(context, intent, notificationType);
                            break;
                        case "4":
                            Logger.log(context, Logger.LogLevel.INFO, "NV-PIS", "PushGCM-Message: Modal Push currently not available..", 1);
                            break;
                        case "7":
                            new BasicPushBuilder(context).handleIntent(intent);
                            break;
                        case "8":
                            new RatingPushBuilder(context, intent).handleIntent();
                            break;
                        case "11":
                            StickyPN.getInstance(context).handleIntent(intent);
                            break;
                        case "5":
                            GifPushBuilder.getInstance(context).handleIntent(intent);
                            break;
                        default:
                            break;
                    }
                } else {
                    new PushNotifier(context).handleIntent(intent);
                }

                // Sent for every non-silent push that has a nid and a title, whatever the builder
                // did.
                sendViewStats(context, notificationId, sid);
            }
        }
    }


    /**
     * Chooses between the PushStats constructor without a URL, which uses its default endpoint,
     * and the one that takes statsUrl; either way the event is "views" and the two trailing values
     * are empty.
     */
    private void sendViewStats(Context context, String nid, String sid) {
        if (statsUrl == null || statsUrl.isEmpty() || statsUrl.equals("null")) {
            new PushStats(context, nid, sid, "views", "", "").send();
        } else {
            new PushStats(context, nid, sid, "views", "", "", statsUrl).send();
        }
    }


    /**
     * The delay is given in seconds, so a TIME of 90 fires 90,000 ms after now. RTC_WAKEUP can
     * wake the device to deliver the broadcast.
     */
    private void scheduleAlarm(long alarm_in_sec, Context context, Intent intent) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Using the current time as the request code gives each deferred push its own
        // PendingIntent, so a second deferral does not replace an earlier one that carries an
        // equal intent.
        // A job service ignores plain start commands from API 26 on, so the alarm goes to a
        // receiver that enqueues the push as work again.
        intent.setClass(context, PushAlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_IMMUTABLE);
        Calendar calendar;
        calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // With no AlarmManager nothing is scheduled, yet the caller still cancels the shown
        // notification.
        if (alarmManager != null) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (alarm_in_sec * 1000), pendingIntent);
        }
    }


    /**
     * Downloads one image for each element of a JSON array off the main thread. The result array
     * uses the same indices as the input, so bitmap i belongs to element i.
     */
    @SuppressLint("StaticFieldLeak")
    public class BitmapDownloadTask extends AsyncTask<JSONArray, Void, Bitmap[]> {
        public BitmapsCallback listener;
        Bitmap[] bitmaps;
        Context context;
        /**
         * Sizes the result array; the caller passes the array length so every index fits.
         */
        int imageCount;

        public BitmapDownloadTask(BitmapsCallback listener, int imageCount, Context context) {
            this.listener = listener;
            this.imageCount = imageCount;
            this.context = context;
        }

        protected Bitmap[] doInBackground(JSONArray... jsonArray) {
            // Entries with no "d" URL, an empty URL, a failed download, or an image that cannot be
            // decoded stay null in the result.
            bitmaps = new Bitmap[imageCount];

            try {
                // Below API 19, or for an empty array, every slot stays null.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && (jsonArray[0].length() > 0)) {
                    for (int i = 0; i < jsonArray[0].length(); i++) {
                        JSONObject imageEntry = jsonArray[0].getJSONObject(i);
                        try {
                            // getString throws when "d" is missing; the inner catch logs it and
                            // moves on to the next element, leaving this slot null.
                            String imgUrl = imageEntry.getString("d");
                            if ((imgUrl != null) && (!imgUrl.isEmpty())) {
                                URL url = new URL(imgUrl);
                                // The stream is closed in finally even when decodeStream fails.
                                InputStream in = url.openStream();
                                try {
                                    bitmaps[i] = BitmapFactory.decodeStream(in);
                                } finally {
                                    in.close();
                                }
                            }

                        } catch (Exception e) {
                            Logger.log(context, Logger.LogLevel.ERROR, "NV-PIS", "Error40 = " + e, 0, payload);
                        }
                    }
                }

            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-PIS", "Error41 = " + e, 0, payload);
            }

            return bitmaps;
        }

        @Override
        protected void onPostExecute(Bitmap[] result) {
            // Runs on the main thread after doInBackground, so the listener's work also runs
            // there.
            this.deliverResult(result);
        }

        protected void deliverResult(Bitmap[] result) {
            Logger.log(PushIntentService.this, Logger.LogLevel.INFO, "NV-PIS", "Crousel Images downloaded..", 2);
            // The listener must not be null; it gets the whole array, null slots included.
            listener.onBitmapsReady(result);
        }
    }

    /**
     * Builds per-notification file names from notificationId and deletes old files with those
     * names. It resolves the large icon into slot 0 of the icon array, then starts the image
     * download. A missing, empty or unparsable "crousel" extra falls back to the standard
     * notifier.
     */
    public void showCarousel(Context context, Intent intent, String type) {
        String actionParamsArray = null, sid = null, crousel;
        // Only index 0 is written in this method; it carries the large icon through to
        // saveCarouselImages.
        Bitmap[] nv_crouselIconBitmap = new Bitmap[9999];
        String nv_crouselFileName, nv_crouselIconFileName, nv_crouselFolderName;

        // notificationId is refreshed from the intent so the file names below match this push.
        if (intent.hasExtra("nid"))
            notificationId = intent.getExtras().getString("nid");
        // A nid of "42" gives "crousel_file_custom_42.txt" and "crousel_file_icon_42.txt".
        nv_crouselFileName = "crousel_file_custom_" + notificationId + ".txt";
        nv_crouselIconFileName = "crousel_file_icon_" + notificationId + ".txt";
        nv_crouselFolderName = "CrouselFolder";

        try {
            deleteFile(nv_crouselFileName);
            deleteFile(nv_crouselIconFileName);
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-PIS", "Error34 = " + e, 0);
        }


        Boolean default_largeIconImg = false;
        String largeIconImgName;
        // The icon is resolved in this order: a name ending in .jpg, .jpeg or .png is downloaded;
        // otherwise a drawable with that name is used; otherwise the app icon.
        if (intent.hasExtra("icon")) {
            largeIconImgName = intent.getExtras().getString("icon");
            // getIdentifier gives 0 when no drawable of that name exists in the app package, which
            // leads to the app-icon branch.
            int largeIconID = context.getResources().getIdentifier(largeIconImgName, "drawable", context.getPackageName());

            if ((largeIconImgName != null) && (!largeIconImgName.isEmpty())) {
                if (largeIconImgName.endsWith(".jpg") || largeIconImgName.endsWith(".jpeg") || largeIconImgName.endsWith(".png")) {
                    // This download runs asynchronously, so slot 0 stays null until its callback
                    // runs; a failed download falls back to largeIcon.
                    new io.github.elnerix.image.BitmapDownloadTask(new BitmapCallback() {
                        @Override
                        public void onBitmapLoaded(Bitmap imgBitmap) {
                            try {
                                if (imgBitmap == null) {
                                    Logger.log(context, Logger.LogLevel.INFO, "NV-PIS", "Crousel-\"icon\" not downloaded. So AppIcon is displayed.", 0, payload);
                                    nv_crouselIconBitmap[0] = largeIcon;
                                } else {
                                    nv_crouselIconBitmap[0] = imgBitmap;
                                }
                            } catch (Exception e) {
                                Logger.log(context, Logger.LogLevel.ERROR, "NV-PIS", "Error35 = " + e, 0, payload);
                                nv_crouselIconBitmap[0] = largeIcon;
                            }
                        }
                    }).execute(largeIconImgName);
                } else if (largeIconID != 0) {
                    nv_crouselIconBitmap[0] = BitmapFactory.decodeResource(context.getResources(), largeIconID);
                } else {
                    Logger.log(context, Logger.LogLevel.INFO, "NV-PIS", "Value in Crousel-\"icon\" key is not URL or Drawable. So AppIcon is displayed.", 0, payload);
                    default_largeIconImg = true;
                }
            } else {
                Logger.log(context, Logger.LogLevel.INFO, "NV-PIS", "Crousel-\"icon\" key is Null/Empty. So AppIcon is displayed.", 0, payload);
                default_largeIconImg = true;
            }
        } else {
            Logger.log(context, Logger.LogLevel.INFO, "NV-PIS", "Crousel-\"icon\" key is not found in Payload. So AppIcon is displayed.", 0, payload);
            default_largeIconImg = true;
        }

        // Covers the three cases that set the flag: no "icon" key, an empty value, or a value that
        // is neither an image URL nor a drawable.
        if (default_largeIconImg == true) {
            try {
                nv_crouselIconBitmap[0] = largeIcon;
            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-PIS", "Error36 = " + e, 0);
            }
        }

        try {
            actionParamsArray = intent.getExtras().getString("actionParams");
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-PIS", "Error37 = " + e, 0);
        }

        try {
            sid = intent.getExtras().getString("sid");
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-PIS", "Error38 = " + e, 0);
        }

        // "crousel" is expected to be a JSON array string; each element's "d" field is an image
        // URL.
        Boolean isSetCrouselAsStandard = false;
        crousel = intent.getExtras().getString("crousel");
        if ((crousel != null) && (!crousel.isEmpty())) {
            try {
                JSONArray imgArray = new JSONArray(crousel);
                if (imgArray.length() > 0) {
                    // Display continues in the download callback; this method returns before any
                    // image is fetched.
                    downloadCarouselImages(imgArray, nv_crouselFileName, sid, actionParamsArray, intent, nv_crouselIconBitmap, nv_crouselIconFileName, nv_crouselFolderName, type);
                } else {
                    isSetCrouselAsStandard = true;
                    Logger.log(context, Logger.LogLevel.INFO, "NV-PIS", "Crousel key is not having array. So, displayed as Standard.", 0, payload);
                }
            } catch (JSONException e) {
                isSetCrouselAsStandard = true;
                Logger.log(context, Logger.LogLevel.ERROR, "NV-PIS", "Error28 = " + e, 0, payload);
            }
        } else {
            isSetCrouselAsStandard = true;
            Logger.log(context, Logger.LogLevel.INFO, "NV-PIS", "Crousel key is Null/Empty. So, displayed as Standard.", 0, payload);
        }

        if (isSetCrouselAsStandard == true) {
            new PushNotifier(context).handleIntent(intent);
        }
    }

    public interface BitmapsCallback {
        void onBitmapsReady(Bitmap[] bitmaps);
    }

    /**
     * Downloads every image on AsyncTask's thread pool rather than the default serial executor.
     * This way it does not queue behind the icon download started with execute(). Once the images
     * are back, it saves them and chooses the display.
     */
    private void downloadCarouselImages(JSONArray imgArray, String nv_crouselFileName, String sid, String actionParamsArray,
                                        Intent intent, Bitmap[] nv_crouselIconBitmap, String nv_crouselIconFileName, String nv_imagesFolderName, String type) {

        try {
            new BitmapDownloadTask(new BitmapsCallback() {
                @Override
                public void onBitmapsReady(Bitmap[] bitmaps) {
                    Boolean isImageSaved, isSetCrouselAsStandard = false;
                    JSONArray crouselSavedImageArray, crouselSavedIconArray;

                    // saveCarouselImages gets the raw bitmaps, null slots included, along with the
                    // icon array and file names, and reports whether it saved anything.
                    isImageSaved = pushStorage.saveCarouselImages(bitmaps, notificationId, imgArray, nv_crouselFileName, nv_crouselIconBitmap,
                            nv_crouselIconFileName, nv_imagesFolderName, type);

                    // The saved files are read back. No entries gives the standard notifier. One
                    // entry becomes a rich push, with that image's name passed as "bigImgBitmap".
                    // Two or more go to the carousel builder with the saved icon list and action
                    // params.
                    if (isImageSaved == true) {
                        crouselSavedImageArray = pushStorage.readJsonArrayFile(PushIntentService.this, nv_crouselFileName, 1);
                        crouselSavedIconArray = pushStorage.readJsonArrayFile(PushIntentService.this, nv_crouselIconFileName, 1);

                        if (crouselSavedImageArray != null) {
                            Logger.log(PushIntentService.this, Logger.LogLevel.INFO, "NV-PIS", "crouselSavedImageArray = " + crouselSavedImageArray.length(), 2);
                            if ((crouselSavedImageArray.length() == 0)) {
                                isSetCrouselAsStandard = true;
                                Logger.log(PushIntentService.this, Logger.LogLevel.INFO, "NV-PIS", "Crousel will be display as Standard, no image is found.", 0, payload);
                            } else if (crouselSavedImageArray.length() == 1) {
                                try {
                                    Logger.log(PushIntentService.this, Logger.LogLevel.INFO, "NV-PIS", "Crousel will be display as Rich, only 1 image is downloaded.", 0, payload);

                                    JSONObject savedImage = crouselSavedImageArray.getJSONObject(0);
                                    String imageName = savedImage.getString("imageName");
                                    intent.putExtra("bigImgBitmap", imageName);
                                    // Uses the context field, which is this service, set in
                                    // onHandleWork.
                                    new RichPushBuilder(context).handleIntent(intent);
                                } catch (JSONException e) {
                                    isSetCrouselAsStandard = true;
                                    Logger.log(context, Logger.LogLevel.ERROR, "NV-PIS", "Error39 = " + e, 0, payload);
                                }
                            } else if (crouselSavedImageArray.length() > 1) {
                                new CarouselPushNotification(PushIntentService.this, intent, crouselSavedImageArray, actionParamsArray, crouselSavedIconArray);
                            }
                        } else {
                            isSetCrouselAsStandard = true;
                            Logger.log(PushIntentService.this, Logger.LogLevel.INFO, "NV-PIS", "Crousel will be display as Standard, no image is found..", 0, payload);
                        }

                    } else {
                        isSetCrouselAsStandard = true;
                        Logger.log(PushIntentService.this, Logger.LogLevel.INFO, "NV-PIS", "Crousel will be display as Standard, no image is found...", 0, payload);
                    }

                    // Set by each failure path above: nothing saved, a null or empty file, or a
                    // bad single entry.
                    if (isSetCrouselAsStandard == true) {
                        new PushNotifier(context).handleIntent(intent);
                    }


                }
            }, imgArray.length(), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imgArray);
        } catch (Exception e) {
            // Logged at INFO even though it reports a failure to start the download; when this
            // happens, no notification is shown for the carousel.
            Logger.log(PushIntentService.this, Logger.LogLevel.INFO, "NV-PIS", "Error21 = " + e, 0);
        }
    }
}
