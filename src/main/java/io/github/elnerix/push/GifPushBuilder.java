/*
 * Turns a push intent whose "crousel" extra lists frame image URLs into an animated custom
 * notification. handleIntent saves the intent to preferences, parses it into a PushPayload and
 * starts FrameLoader, which downloads the frames and an optional large icon off the main thread.
 * saveFrames then caches the encoded frames as JSON in a file, showGifNotification builds the
 * RemoteViews notification, and startAnimation posts a new frame every animationDelay milliseconds
 * from a worker thread. Static fields (the notification, its RemoteViews, the frames, the play
 * flag and a run counter) are shared by that worker and the pause and toggle calls, and
 * getInstance must run first to set the context. A frame list that fails to parse, or an error
 * while saving frames, hands the intent to PushNotifier instead.
 */
package io.github.elnerix.push;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import io.github.elnerix.R;
import io.github.elnerix.internal.ImageUtils;
import io.github.elnerix.internal.Logger;
import io.github.elnerix.push.notify.PushNotifier;
import io.github.elnerix.util.AppHelper;
import io.github.elnerix.util.IconLoader;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class GifPushBuilder {
    /**
     * Single shared builder returned by getInstance; it is created once and never replaced.
     */
    @SuppressLint("StaticFieldLeak")
    static GifPushBuilder instance;

    /**
     * Overwritten by every getInstance call, so all methods, the download task and the worker
     * thread use the context passed most recently.
     */
    @SuppressLint("StaticFieldLeak")
    static Context context;
    /**
     * The intent given to handleIntent; showGifNotification reads vibration extras from it and
     * launchFallback forwards it.
     */
    Intent intent;
    /**
     * Parsed form of the current push; it supplies the title, message, id, tag, sound, button data
     * and the pending intents.
     */
    PushPayload pushPayload;
    AppHelper dataManager;
    PushNotificationHelper notificationHelper;

    /**
     * Frame URLs in the order of the carousel array; FrameLoader reads this field by index.
     */
    private ArrayList<String> imageUrls;
    private String iconUrl = null;
    private JSONArray frameArray;
    /**
     * Encoded frames written by saveFrames, each an object holding the image under key "d";
     * showGifNotification uses it when it does not read the cache file.
     */
    private JSONArray frames;
    private SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Large icon downloaded by FrameLoader; handleIntent resets it to null for each push, so a
     * failed download leaves no icon.
     */
    private Bitmap iconBitmap;
    /**
     * Push id and dumped extras, attached to the error logs of the download and save steps.
     */
    JSONObject logPayload;
    /**
     * Result of PushPayload.parse; when false, showGifNotification builds nothing.
     */
    Boolean isGifPush;
    /**
     * Frames of the current push, shared with the worker thread and rebuilt at each
     * showGifNotification call.
     */
    private static AnimationDrawable animation;
    /**
     * Delay between frames in milliseconds, kept as a string; the worker parses it at every tick.
     */
    private static String animationDelay = null;
    public static int notificationId;
    public static  NotificationManager notificationManager;
    Bitmap appIcon;
    /**
     * Playback flag that the worker thread reads at each tick; pauseAnimation and togglePlayback
     * change it.
     */
    public static Boolean isPlaying = false;
    /** Counts the started frame threads; a thread ends once a newer one has started. */
    private static volatile int animationRun = 0;
    /**
     * Cache file holding the encoded frames, so the notification can be rebuilt when remoteViews
     * is null.
     */
    String cacheFileName = "gif_file.txt";

    /**
     * Expanded layout of the current notification; the worker clones it at each tick, so anything
     * set here appears in every later frame.
     */
    static RemoteViews remoteViews;
    /**
     * The single Notification object that every notify call in this class posts, changed in place
     * between posts.
     */
    static Notification notification;
    /**
     * Optional tag; when it is non-empty, every notify call posts with both tag and id, so each
     * update replaces the same notification.
     */
    public static String notificationTag = "";
    static String notificationIdString = "";

    /**
     * Creates the shared builder on first use and replaces the static context with ctx on every
     * call, even when the instance already exists.
     */
    public static GifPushBuilder getInstance(Context ctx)
    {
        if (instance == null)
        {
            instance = new GifPushBuilder();
        }

        context = ctx;

        return instance;
    }

    // Downloads the frame images and the optional large icon in the background.
    private class FrameLoader extends AsyncTask<Void,Void,ArrayList<Bitmap>> {
        /**
         * urls only sets urlCount; the loop reads the outer imageUrls field, which is the same
         * list handleIntent passes in.
         */
        ArrayList<String> urls;
        int urlCount;
        ArrayList<Bitmap> loadedBitmaps;
        /**
         * Reused for each request in turn, so only the last connection stays referenced.
         */
        HttpURLConnection connection = null;

        private FrameLoader(ArrayList<String> urlList) {
            this.urls = urlList;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // urlCount is fixed here on the main thread, before doInBackground runs.
            this.urlCount = urls.size();
            this.loadedBitmaps = new ArrayList<>();
        }

        @Override
        protected ArrayList<Bitmap> doInBackground(Void... params) {

            // Frames are fetched one at a time in list order. A frame whose download throws is
            // logged and skipped, so the result can be shorter than the URL list and later frames
            // move up one place: for five URLs where the second fails, four bitmaps come back.
            for (int j = 0; j < this.urlCount; j++) {
                String frameUrl = imageUrls.get(j);
                URL url =  AppHelper.getInstance(context).toUrl(frameUrl);
                try {
                    connection = (HttpURLConnection) url.openConnection();
                    connection.connect();
                    InputStream inputStream = connection.getInputStream();
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                    Bitmap tmpBitmap = BitmapFactory.decodeStream(bufferedInputStream);
                    loadedBitmaps.add(tmpBitmap);
                } catch (Exception e) {
                    Logger.log(context, Logger.LogLevel.ERROR, "NV-GIS", "Error4 = " + e, 0,logPayload);
                }
            }

            // The icon is fetched on its own. If it fails, iconBitmap stays null.
            try {
                if (iconUrl != null) {
                    URL url =  AppHelper.getInstance(context).toUrl(iconUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.connect();
                    InputStream inputStream = connection.getInputStream();
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                    iconBitmap = BitmapFactory.decodeStream(bufferedInputStream);
                }
            }
            catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-GIS", "Error5 = " + e, 0,logPayload);
            }

            return loadedBitmaps;
        }

        @Override
        protected void onPostExecute(ArrayList<Bitmap> bitmaps) {
            // Runs on the main thread. The icon is stored in preferences under iconBmp, where
            // showGifNotification reads it back, before saveFrames posts the notification.
            super.onPostExecute(bitmaps);
            try {
                if (iconBitmap != null) {
                    prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                    prefsEditor = prefs.edit();
                    String encodedIcon = ImageUtils.encodeBitmap(iconBitmap);
                    prefsEditor.putString("iconBmp", encodedIcon);
                    prefsEditor.apply();
                }
                // bitmaps is never null here, since doInBackground returns the list made in
                // onPreExecute.
                if (bitmaps != null) {
                    saveFrames(bitmaps);
                }
            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-GIS", "Error6 = " + e, 0);
            }
        }
    }

    // Caches the encoded frames in a file and shows the notification once written.
    private void saveFrames(ArrayList<Bitmap> bitmaps) {
        try {

            // Rebuilt at each call. Each frame becomes an object with key "d" at its own index,
            // the same shape that showGifNotification decodes.
            frames = new JSONArray();
            for (int i = 0; i < bitmaps.size(); i++) {
                JSONObject frame = new JSONObject();
                frame.put("d", ImageUtils.encodeBitmap(bitmaps.get(i)));
                frames.put(i, frame);
            }

            String fileData = frames.toString();
            // writeFile returns a Boolean; a false result is only logged, so neither a
            // notification nor the fallback follows.
            Boolean written = AppHelper.getInstance(context).writeFile(cacheFileName, fileData);

            if (written.equals(true))
            {
                // The file is read back only as a check; the notification still uses the frames
                // field, not this array.
                JSONArray array = AppHelper.getInstance(context).readJsonArrayFile(context, cacheFileName, 1);

                if (array != null) {
                    showGifNotification(false);
                }
            } else {
                Logger.log(context, Logger.LogLevel.INFO, "NV-GIS", "File Not Written !!!", 0);
            }
        } catch (Exception e) {
            // Any exception here, including one thrown from showGifNotification, is logged and the
            // push is shown through PushNotifier instead.
            Logger.log(context, Logger.LogLevel.ERROR, "NV-GIS", "Error8 = " + e, 0,logPayload);
            launchFallback(this.intent, context);
        }
    }

    /**
     * readCache true rebuilds the frames from the cached file; false uses the frames field. Nothing is
     * shown unless the payload parsed as a GIF push.
     */
    private void showGifNotification(Boolean readCache) {
        String title, message, summary;

        String toneResource;
        String btnTitleOne, btnTitleTwo,btnUrlOne, btnUrlTwo;

        Context mContext = context;
        Bitmap icon = null;
        JSONArray retrievedData = null;
        JSONObject frameJson = null;

        // With readCache true the frames come from the cache file, which lets startAnimation
        // rebuild the notification after remoteViews was lost; otherwise the frames built by
        // saveFrames are used.
        if (readCache.equals(true)) {
            retrievedData = AppHelper.getInstance(context).readJsonArrayFile(context, cacheFileName,10);
        } else {
            retrievedData = frames;
        }

        if (retrievedData != null) {
            // A new AnimationDrawable replaces the old one, and frames that fail to decode are
            // logged and left out. The 800 ms frame duration is not used for timing; the worker
            // takes its timing from animationDelay.
            animation = new AnimationDrawable();
            for (int i = 0; i < retrievedData.length(); i++) {
                try {
                    frameJson = retrievedData.getJSONObject(i);
                    String encoded = frameJson.getString("d");
                    Bitmap bmp = ImageUtils.decodeBitmap(encoded);
                    animation.addFrame(new BitmapDrawable(bmp), 800);
                } catch (Exception e) {
                    Logger.log(context, Logger.LogLevel.ERROR, "NV-GIS", "Error9 = " + e, 0);
                }
            }
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        // The intent saved by handleIntent is rebuilt from its URI, and the display extras below
        // (animationDelay, autoPlay, showHeader, channel, monoIcon) are read from it. If parsing
        // fails, intent stays null and the guarded reads below log their error.
        String gifIntentUri = settings.getString("GifData", "0");
        Intent intent = null;
        try {
            intent = Intent.parseUri(gifIntentUri, 0);
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-GIS", "Error10 = " + e, 0);
        }

        if (isGifPush) {

            notificationTag = pushPayload.getTag();
            title = pushPayload.getTitle();
            message = pushPayload.getMessage();
            notificationIdString = pushPayload.getNid();
            pushPayload.getSid();
            toneResource = pushPayload.getSound();
            summary = pushPayload.getSummary();

            pushPayload.getActionExtra();
            btnTitleOne = pushPayload.getBtnTitleOne();
            btnTitleTwo = pushPayload.getBtnTitleTwo();
            btnUrlOne = pushPayload.getBtnUrlOne();
            btnUrlTwo = pushPayload.getBtnUrlTwo();

            pushPayload.getJourneyInfo();
            pushPayload.getActionParams();

            settings = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
            // Icon saved by FrameLoader for this push. "0" marks that there is none, because
            // handleIntent removes the key for each new push.
            String iconBmpData = settings.getString("iconBmp", "0");
            if (!iconBmpData.equals("0")) {
                icon = ImageUtils.decodeBitmap(iconBmpData);
            }

            try {
                animationDelay = intent.getStringExtra("animationDelay");
            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-GIS", "Error11 = " + e, 0);
            }
            try {
                // Without an extra, the delay comes from the nv_gifAnimationDelay integer resource
                // when it lies in 700 to 2000, else 800. An extra must lie in 1 to 2999, else 800.
                // For example, a resource of 500 gives "800", an extra of "1500" is kept, and
                // "abc" fails to parse so the catch gives "800".
                if (animationDelay == null)
                {
                    int mDelay = 0;
                    int delayResId = mContext.getResources().getIdentifier("nv_gifAnimationDelay", "integer", mContext.getPackageName());
                    if (delayResId != 0) {
                        mDelay = mContext.getResources().getInteger(delayResId);
                        if (!(mDelay >= 700 && mDelay <= 2000)) {
                            mDelay = 800;
                        }
                    } else {
                        mDelay = 800;
                    }
                    animationDelay = String.valueOf(mDelay);
                }else {
                    int val = Integer.parseInt(animationDelay);
                    if(val <= 0 || val >= 3000)
                        animationDelay = "800";
                }
            } catch (Exception e) {
                animationDelay = "800";
            }

            String autoPlay = null;
            try {
                autoPlay = intent.getStringExtra("autoPlay");
            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-GIS", "Error12 = " + e, 0);
            }

            // Playback starts only for an autoPlay extra of exactly "true" or for no extra at all.
            // Any other non-empty value shows just the first frame, because the worker stops at
            // its first check.
            if (autoPlay != null && !autoPlay.isEmpty()) {
                if (autoPlay.equals("true")) {
                    isPlaying = true;
                } else {
                    isPlaying = false;
                }
            } else {
                isPlaying = true;
            }

            // A new RemoteViews is built for each call, so settings from an earlier push do not
            // carry over.
            remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.bigcustompush);
            String showHeader = null;
            try {
                showHeader = intent.getStringExtra("showHeader");
            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-GIS", "Error14 = " + e, 0);
            }

            // A showHeader extra other than "yes" hides the header. Without the extra, the
            // nvShowHeaderCustomNotif integer resource hides it only when it is 0; a value of 1,
            // any other value, or no resource leaves it shown.
            if (showHeader != null && !showHeader.isEmpty()) {
                if (!showHeader.equals("yes")) {
                    remoteViews.setViewVisibility(R.id.headerLayout, View.GONE);
                }
            } else {
                int showHeaderResId =  mContext.getResources().getIdentifier("nvShowHeaderCustomNotif", "integer", mContext.getPackageName());
                if (showHeaderResId != 0) {
                    int showHeaderValue =  mContext.getResources().getInteger(showHeaderResId);
                    if (!(showHeaderValue == 1)) {
                        if (showHeaderValue == 0) {
                            remoteViews.setViewVisibility(R.id.headerLayout, View.GONE);
                        }
                    }
                }
            }
            // Header title comes from the application label resource, else from an app_name string
            // resource, else it is empty text.
            ApplicationInfo applicationInfo = mContext.getApplicationInfo();
            int stringId = applicationInfo.labelRes;
            if (stringId !=0) {
                String app_title =  mContext.getString(stringId);
                remoteViews.setTextViewText(R.id.headerTile, app_title);
            } else {
                int appTitleID =  mContext.getResources().getIdentifier("app_name", "string", mContext.getPackageName());
                if (appTitleID  != 0) {
                    String appTitle =  mContext.getResources().getString(appTitleID);
                    if (!appTitle.isEmpty() && !appTitle.equals(null))
                        remoteViews.setTextViewText(R.id.headerTile, appTitle);
                    else
                        remoteViews.setTextViewText(R.id.headerTile, "");
                } else {
                    remoteViews.setTextViewText(R.id.headerTile, "");
                }
            }

            appIcon = IconLoader.getInstance(context).getAppIcon(context.getPackageManager(), context.getPackageName());
            remoteViews.setImageViewBitmap(R.id.smallicon,appIcon);

            if (summary != null && !summary.isEmpty()) {
                remoteViews.setTextViewText(R.id.summmeryTile,"\u2022 " +summary);
            }

            // 12-hour clock text for the custom layout
            Calendar calendar = Calendar.getInstance();
            int hour24 = calendar.get(Calendar.HOUR_OF_DAY);
            String timeType = "AM";
            int hour = hour24;
            // Hours 12 to 23 become PM with 12 subtracted, and hour 0 or 12 shows as 12: 00:05
            // gives "12:05 AM", 12:30 gives "12:30 PM", 13:07 gives "1:07 PM".
            if(hour >= 12){
                timeType = "PM";
                hour = hour - 12;
                if(hour == 0){
                    hour = 12;
                }
            } else if (hour == 0) {
                hour = 12;
            }

            String timeText = "";
            int minute = calendar.get(Calendar.MINUTE);
            // Minutes below 10 get a leading zero, so minute 9 shows as ":09".
            if(minute < 10){
                timeText = hour+":0"+minute+" "+timeType;
            }else{
                timeText = hour+":"+minute+" "+timeType;
            }
            remoteViews.setTextViewText(R.id.timepush,timeText);

            PendingIntent actionPendingIntentOne;
            PendingIntent actionPendingIntentTwo;

            // hiddenButtons counts the hidden buttons. When both are hidden, the whole button row is
            // removed. A button is shown only when both its title and its URL are non-empty.
            int hiddenButtons = 0;
            if (!btnTitleOne.equals("") && !btnUrlOne.equals("")) {
                remoteViews.setViewVisibility(R.id.btnId1, View.VISIBLE);
                remoteViews.setTextViewText(R.id.btnId1, btnTitleOne);
                actionPendingIntentOne = pushPayload.buildPendingIntent("button1");
                remoteViews.setOnClickPendingIntent(R.id.btnId1, actionPendingIntentOne);
            } else {
                remoteViews.setViewVisibility(R.id.btnId1, View.GONE);
                hiddenButtons++;
            }

            if (!btnTitleTwo.equals("") && !btnUrlTwo.equals("")) {
                remoteViews.setViewVisibility(R.id.btnId2, View.VISIBLE);
                remoteViews.setTextViewText(R.id.btnId2, btnTitleTwo);
                actionPendingIntentTwo = pushPayload.buildPendingIntent("button2");
                remoteViews.setOnClickPendingIntent(R.id.btnId2, actionPendingIntentTwo);
            } else {
                remoteViews.setViewVisibility(R.id.btnId2, View.GONE);
                hiddenButtons++;
            }
            if (hiddenButtons == 2)
            {
                remoteViews.setViewVisibility(R.id.btnLayout, View.GONE);
                hiddenButtons = 0;
            }

            String channelDataStr = "";
            try {
                // Channel id from the saved intent's extras; if the read throws, it stays empty.
                channelDataStr = intent.getExtras().getString("channel");
            } catch (Exception e) {
                e.printStackTrace();
            }

            notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

            // createBuilder supplies the base builder for the channel; setOnlyAlertOnce keeps the
            // many later frame posts from alerting again.
            NotificationCompat.Builder gifBuilder = notificationHelper.createBuilder(context, channelDataStr, "");
            gifBuilder.setCustomBigContentView(remoteViews)
                    .setContentTitle(title)
                    .setSmallIcon(R.drawable.sm_push_logo)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setOnlyAlertOnce(true)
                    .setPriority(Notification.PRIORITY_HIGH);

            if (icon != null) {
                gifBuilder.setLargeIcon(icon);
            }
            if (summary != null && !summary.isEmpty()) {
                gifBuilder.setSubText(summary);
            }

            PendingIntent defaultIntent = pushPayload.buildPendingIntent("default");
            gifBuilder.setContentIntent(defaultIntent);

            // Vibration settings come from the extras of the intent handed to handleIntent, not
            // from the one rebuilt from preferences.
            gifBuilder = notificationHelper.applyVibration(context, gifBuilder, this.intent.getExtras());
            Boolean default_monoIconImg = false;
            // The small icon is the drawable named by a monoIcon extra, or, without that extra,
            // the drawable named by the nv_monoImageName string resource. If the name is empty or
            // matches no drawable, a default is looked up by name, sm_push_logo on Lollipop and
            // later and sm_push before; if that lookup also fails, the icon set on the builder
            // above stays.
            if (!intent.hasExtra("monoIcon")) {
                int monoIconImgNameID = mContext.getResources().getIdentifier("nv_monoImageName", "string", mContext.getPackageName());
                if (monoIconImgNameID != 0) {
                    String monoIconImgName = mContext.getString(monoIconImgNameID);
                    int monoIconID = mContext.getResources().getIdentifier(monoIconImgName, "drawable", mContext.getPackageName());
                    if (monoIconID != 0) {
                        gifBuilder.setSmallIcon(monoIconID);
                    } else {
                        default_monoIconImg = true;
                    }
                } else {
                    default_monoIconImg = true;
                }
            } else {
                String monoIconImgName = intent.getExtras().getString("monoIcon");
                if (monoIconImgName != null && !monoIconImgName.isEmpty()) {
                    int monoIconID = mContext.getResources().getIdentifier(monoIconImgName, "drawable", mContext.getPackageName());
                    if (monoIconID != 0) {
                        gifBuilder.setSmallIcon(monoIconID);
                    } else {
                        default_monoIconImg = true;
                    }
                } else {
                    default_monoIconImg = true;
                }
            }

            if (default_monoIconImg == true) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    int smallIconID = mContext.getResources().getIdentifier("sm_push_logo", "drawable", mContext.getPackageName());
                    if (smallIconID != 0) {
                        gifBuilder.setSmallIcon(smallIconID);
                    }
                } else {
                    int smallIconID = mContext.getResources().getIdentifier("sm_push", "drawable", mContext.getPackageName());
                    if (smallIconID != 0) {
                        gifBuilder.setSmallIcon(smallIconID);
                    }
                }
            }

            // From API 20 the accent color comes from the push_small_icon_background color
            // resource; a missing resource or a failed read uses a fixed fallback color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                int icon_bg_colorID = mContext.getResources().getIdentifier("push_small_icon_background", "color", mContext.getPackageName());
                if (icon_bg_colorID != 0) {
                    try {
                        int bgColor = mContext.getResources().getColor(icon_bg_colorID);
                        gifBuilder.setColor(bgColor);
                    } catch (Exception e) {
                        gifBuilder.setColor(Color.parseColor("#a03844"));
                    }
                } else {
                    gifBuilder.setColor(Color.parseColor("#a03844"));
                }
            }

            gifBuilder.setSound(notificationHelper.getSoundUri(context, toneResource));
            notification = gifBuilder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Later frame swaps put a copy of this RemoteViews, with the new frame, into
                // notification.bigContentView.
                notification.bigContentView = remoteViews;
            }

            // Swiping the notification away reaches PushDismissListener with id 110, and tapping
            // the image reaches it with id 113. PendingIntent matching ignores extras, so the
            // distinct request codes keep the two from matching each other.
            Intent dismissIntent = new Intent(mContext, PushDismissListener.class);
            dismissIntent.putExtra("id", 110);

            final int DELETE_NOTIF_REQUEST_CODE = 110;
            PendingIntent deleteIntent = PendingIntent.getService(mContext, DELETE_NOTIF_REQUEST_CODE, dismissIntent, PendingIntent.FLAG_IMMUTABLE);
            // A non-numeric push id throws here; when this method is called from saveFrames, that
            // catch logs the error and falls back to PushNotifier.
            notificationId = Integer.parseInt(notificationIdString);
            final int SWITCH_BACKG_STATE_CODE = 113;
            Intent playPauseIntent = new Intent(mContext, PushDismissListener.class);
            playPauseIntent.putExtra("id", 113);
            playPauseIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent playPauseSwitchIntent = PendingIntent.getService(mContext, SWITCH_BACKG_STATE_CODE, playPauseIntent, PendingIntent.FLAG_IMMUTABLE);

            // Set after bigContentView was assigned, but on the same object, so the first post and
            // every later clone carry the tap action.
            remoteViews.setOnClickPendingIntent(R.id.gifBackground, playPauseSwitchIntent);
            notification.deleteIntent = deleteIntent;
            // Frame 0 is shown first. This image is set on remoteViews itself, so each clone
            // starts from it and the worker's later image for the same view replaces it.
            final BitmapDrawable frame = (BitmapDrawable) animation.getFrame(0);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                notification.bigContentView.setImageViewBitmap(R.id.gifBackground, frame.getBitmap());
            }

            // The play button stays hidden while the animation runs. The tag form is used only
            // when the push has a non-empty tag, and all later posts make the same choice, so they
            // update this notification.
            if (notificationTag != null && !notificationTag.equals("") && !notificationTag.isEmpty()) {
                remoteViews.setViewVisibility(R.id.videoPreviewPlayButton, View.INVISIBLE);
                notificationManager.notify(notificationTag,Integer.parseInt(notificationIdString), notification);
            } else {
                remoteViews.setViewVisibility(R.id.videoPreviewPlayButton, View.INVISIBLE);
                notificationManager.notify(Integer.parseInt(notificationIdString), notification);
            }

            // remoteViews is set by now, so startAnimation starts the worker instead of calling
            // back into this method.
            startAnimation();
        }
    }

    // Cycles the frames on a worker thread while playback is on.
    private void startAnimation() {
        // A null remoteViews means no notification has been built in this process yet, so it is
        // rebuilt from the cache file. For a GIF push, that call ends by calling back here with
        // remoteViews set.
        if (remoteViews == null) {
            showGifNotification(true);
        }
        else {
            // Hides the play button on remoteViews itself, so every clone the worker posts after a
            // resume has it hidden, whatever pauseAnimation set on the previous clone.
            remoteViews.setViewVisibility(R.id.videoPreviewPlayButton, View.INVISIBLE);
            // Clearing defaults removes default sound, vibration and light flags from the shared
            // notification, so the repeated frame posts come without them.
            notification.defaults = 0;
            // Each start takes a new run number; an older worker finds that its number no longer
            // matches animationRun and exits at its next check.
            final int run = ++animationRun;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // j starts at 1 because frame 0 was already posted. With 3 frames the ticks
                    // post frames 1, 2, 0, 1 and so on, each after animationDelay ms, which at 800
                    // is about 0.8 s per frame.
                    int j = 1;
                    while (true) {
                        try {
                            // The worker stops when isPlaying is false, a newer worker has
                            // started, or an exception occurs. isPlaying is checked again after
                            // the sleep, so a pause during the sleep suppresses that frame's post.
                            if (!isPlaying || run != animationRun)
                                return;

                            SystemClock.sleep(Integer.parseInt(animationDelay));
                            BitmapDrawable frame=(BitmapDrawable)
                                    animation.getFrame(j);

                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                // A fresh copy of the view each tick, so frames do not pile up in it.
                                notification.bigContentView = remoteViews.clone();
                                notification.bigContentView.setImageViewBitmap(R.id.gifBackground,frame.getBitmap());
                            }

                            Boolean stillCurrent = isPlaying.equals(true) && run == animationRun;
                            if (stillCurrent) {
                                if (notificationTag != null && !notificationTag.equals("") && !notificationTag.isEmpty()) {
                                    notificationManager.notify(notificationTag,Integer.parseInt(notificationIdString), notification);
                                } else {
                                    notificationManager.notify(Integer.parseInt(notificationIdString), notification);
                                }
                            }
                            j++;
                            if (j >= animation.getNumberOfFrames()) { j = 0; }
                        } catch (Exception e) {
                            // Any exception is logged and ends this worker; frames stop until
                            // startAnimation is called again.
                            Logger.log(context, Logger.LogLevel.ERROR, "NV-GIS", "Error17 = " + e, 0);
                            return;
                        }
                    }
                }
            }).start();
            notification.defaults = 0;
        }
    }
    /**
     * Marks the intent with type "1" and hands it to PushNotifier, the path taken when the frame
     * list or the frame save fails; errors there are only logged.
     */
    private void launchFallback(Intent intent, Context context) {
        try {
            intent.putExtra("type", "1");
            PushNotifier notifier = new PushNotifier(context);
            notifier.handleIntent(intent);
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-GIS", "Error18 = " + e, 0);
        }
    }

    /**
     * Entry point for a new push, which does nothing for a null intent. The later steps run
     * asynchronously, so the notification appears only after FrameLoader finishes.
     */
    public void handleIntent(Intent intent) {
        if(intent != null){
        this.intent = intent;
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        prefsEditor = prefs.edit();
        // The whole intent is saved as a URI string, so showGifNotification can read its extras
        // again, including after a rebuild from the cache file.
        String data = intent.toUri(Intent.URI_INTENT_SCHEME);
        prefsEditor.putString("GifData", data);
        // An earlier push's icon is not shown with this one.
        prefsEditor.remove("iconBmp");
        iconBitmap = null;
        prefsEditor.apply();

        pushPayload = new PushPayload(context, intent);
        // The result of parse decides whether showGifNotification shows anything.
        isGifPush = pushPayload.parse();

        dataManager = AppHelper.getInstance(context);
        notificationHelper = PushNotificationHelper.getInstance();

        try {
            notificationIdString = pushPayload.getNid();
            logPayload = new JSONObject();
            logPayload.put("PUSH-NID", notificationIdString);
            logPayload.put("Payload", dataManager.dumpExtras(intent.getExtras(), false));
        } catch (Exception e) {
            e.printStackTrace();
        }

        String carouselJson = "";
        try {
            // The frame list is a JSON array of objects whose "d" key holds an image URL; an array
            // of two such objects yields two URLs in that order.
            carouselJson = intent.getStringExtra("crousel");
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-GIS", "Error1 = " + e, 0);
        }

        try {
            iconUrl = intent.getStringExtra("icon");
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-GIS", "Error2 = " + e, 0);
        }

        try {
            frameArray = new JSONArray(carouselJson);
            imageUrls = new ArrayList<>();
            for (int i = 0; i < frameArray.length(); i++) {
                JSONObject frame = frameArray.getJSONObject(i);
                String frameUrl = frame.getString("d");
                imageUrls.add(frameUrl);
            }

            // The loader starts here and the method returns. Any array entry without a "d" string
            // throws before this point and goes to the fallback.
            FrameLoader loader = new FrameLoader(imageUrls);
            loader.execute();

        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-GIS", "Error3 = " + e, 0);
            launchFallback(this.intent, context);
        }
     }
    }
    /**
     * Stops the worker at its next check. After 80 ms it shows the play icon on the view posted
     * last and posts that view again, using a Handler bound to the calling thread's Looper, so the
     * calling thread must have one.
     */
    public void pauseAnimation() {
        isPlaying = false;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                notification.bigContentView.setViewVisibility(R.id.videoPreviewPlayButton, View.VISIBLE);
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    notification.bigContentView.setImageViewResource(R.id.videoPreviewPlayButton, R.drawable.playgificon);
                }

                if (notificationTag != null && !notificationTag.equals("") && !notificationTag.isEmpty()) {
                    notificationManager.notify(notificationTag,Integer.parseInt(notificationIdString), notification);
                } else {
                    notificationManager.notify(Integer.parseInt(notificationIdString), notification);
                }
            }
        }, 80);
    }
    /**
     * Flips playback. Resuming starts a new worker, which begins again at frame 1 rather than
     * where the pause stopped; pausing goes through pauseAnimation.
     */
    public void togglePlayback() {
        if (isPlaying.equals(false)) {
            isPlaying = true;
            startAnimation();
        } else {
            pauseAnimation();
        }
    }
}
