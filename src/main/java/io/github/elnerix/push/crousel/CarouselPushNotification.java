/*
 * Builds and posts a custom-layout carousel notification from a push intent plus saved image and
 * icon arrays, and creating the object does all the work. The constructor stores its inputs and
 * calls loadExtras. loadExtras reads each push extra into a field, each read in its own try so one
 * bad extra only logs. It then calls buildNotification, unless the title is null or empty.
 * buildNotification fills a RemoteViews layout from the first image entry, wires click
 * PendingIntents for the body, the frame image, the advance control and up to two action buttons,
 * then builds and posts the notification under the nid extra. Routes with target or key "0" open
 * TempActivity as an activity, the others go to services such as OpenUrlService or
 * UpdateCrouselPN.
 */
package io.github.elnerix.push.crousel;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import io.github.elnerix.R;
import io.github.elnerix.util.AppHelper;
import io.github.elnerix.util.IconLoader;
import io.github.elnerix.internal.OpenUrlService;
import io.github.elnerix.internal.Logger;
import io.github.elnerix.push.PushNotificationHelper;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/*
It generates Carousel Notification.
 */
public class CarouselPushNotification {

    Context context;
    /**
     * The push intent whose extras drive everything; the button target "5" branches reuse this
     * same object and write TIME and notiID extras into it.
     */
    Intent pushIntent;

    Notification notification;

    /**
     * Truncated clock taken in loadExtras and sent as notiID to UpdateCrouselPN and to some button
     * intents; the notification itself is posted under the parsed nid, not under this value.
     */
    int notiId;
    /**
     * Frame index sent to UpdateCrouselPN; this class only ever reads entry 0 of the arrays and
     * never changes this from 1.
     */
    int nextId = 1;

    private RemoteViews remoteViews;
    private NotificationCompat.Builder notificationBuilder;

    private String message, title, tag, summary, type, notificationId;
    private String icon, buttonOneTitle, buttonOneUrl, buttonTwoTitle, buttonTwoUrl, buttonOneTarget, buttonTwoTarget, journeyInfo;
    private String actionExtra;
    /**
     * Set only when the stats_url extra is present and non-empty; otherwise it stays null, and
     * null is what the click intents receive under stats_url.
     */
    String statsUrl;
    /**
     * Opaque string passed through unchanged to UpdateCrouselPN (only when non-null) and to each
     * TempActivity intent.
     */
    String actionParamsArray;
    private String showHeader, sound;

    /**
     * Value and key of the first image entry ("v" and "k"): the key picks how a tap on the frame
     * image is routed and the value is the URL or activity name it carries. defaultUrl and
     * defaultTarget play the same roles for a tap on the notification body.
     */
    private String imageValue, imageKey, defaultUrl, defaultTarget;
    /**
     * PendingIntent for the advance control; types "6" and "3" point it at the UpdateCrouselPN
     * intent, and in type "6" the second button's PendingIntent later replaces it.
     */
    private PendingIntent actionTwoPendingIntent;

    /**
     * Starts as the UpdateCrouselPN intent; in type "6" with a second button it is replaced by
     * that button's intent, after the next arrow has already taken a PendingIntent built from the
     * first value.
     */
    private Intent updateIntent;
    private Intent frameIntent = null;
    PendingIntent framePendingIntent;
    private Intent defaultIntent = null;

    private NotificationManager notificationManager;

    private AppHelper imageLoader;
    private PushNotificationHelper pushHelper;
    /**
     * Saved carousel entries; only index 0 of each is read: imageArray for "v", "k" and
     * "imageName", iconArray for "icon".
     */
    JSONArray imageArray, iconArray;

    /**
     * App icon from IconLoader; shown in the layout header and used as the large icon whenever the
     * saved carousel icon cannot be used.
     */
    private Bitmap smallIconBitmap;
    /**
     * Context attached to the icon-failure logs; it holds PUSH-NID and the dumped extras only when
     * the nid extra exists, and stays empty otherwise.
     */
    private JSONObject payloadJson;

    /**
     * Posting happens inside this constructor, so the arrays and the intent's extras must be
     * complete before it is called.
     */
    public CarouselPushNotification(Context context, Intent intent, JSONArray crouselSavedImageArray, String actionParamsArray, JSONArray crouselSavedIconArray) {

        this.context = context;
        this.pushIntent = intent;

        this.imageArray = crouselSavedImageArray;
        this.iconArray = crouselSavedIconArray;
        this.actionParamsArray = actionParamsArray;

        statsUrl = null;

        loadExtras();
    }

    /**
     * A failed read logs a numbered error and leaves that field null instead of stopping the rest.
     * It ends by calling buildNotification, which depends on every field set here.
     */
    private void loadExtras() {

        // Every later view change goes to this single RemoteViews, which becomes the expanded
        // content view.
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.nv_carousel_push_layout);

        imageLoader = AppHelper.getInstance(context);
        pushHelper = PushNotificationHelper.getInstance();

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Stays empty only if the read throws; a bundle without a channel key gives null, and
        // createBuilder receives either.
        String channelDataStr = "";
        try {
            channelDataStr = pushIntent.getExtras().getString("channel");
        } catch (Exception e) {
            e.printStackTrace();
        }

        notificationBuilder = pushHelper.createBuilder(context, channelDataStr, "");

        payloadJson = new JSONObject();

        try {
            final IconLoader iconLoader = IconLoader.getInstance(context);
            PackageManager pm = context.getPackageManager();
            smallIconBitmap = iconLoader.getAppIcon(pm, context.getPackageName());
        } catch (final Exception ex) {
            Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error1 = " + ex, 0);
        }

        try {
            if (pushIntent.hasExtra("nid")) {
                // Without nid, notificationId stays null, so no click intent gets a nid extra and
                // the final notify call has no id to parse.
                notificationId = pushIntent.getExtras().getString("nid");
                payloadJson.put("PUSH-NID", notificationId);
                payloadJson.put("Payload", imageLoader.dumpExtras(pushIntent.getExtras(), false));
            }
        } catch (final Exception ex) {
            Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error65 = " + ex, 0);
        }

        try {
            journeyInfo = pushIntent.getExtras().getString("journeyInfo");
        } catch (final Exception ex) {
            Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error2 = " + ex, 0);
        }

        try {
            icon = pushIntent.getExtras().getString("icon");
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error3 = " + e, 0);
        }

        try {
            message = pushIntent.getExtras().getString("message");
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error4 = " + e, 0);
        }

        try {
            buttonOneTarget = pushIntent.getExtras().getString("btnTargetOne");
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error5 = " + e, 0);
        }

        try {
            buttonTwoTarget = pushIntent.getExtras().getString("btnTargetTwo");
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error6 = " + e, 0);
        }

        try {
            actionExtra = pushIntent.getExtras().getString("actionExtra");
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error7 = " + e, 0);
        }

        try {
            tag = pushIntent.getExtras().getString("tag");
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error8 = " + e, 0);
        }

        try {
            title = pushIntent.getExtras().getString("title");

            // An absent or empty title returns before buildNotification, so nothing is posted;
            // only a read that throws falls through to the catch and carries on.
            if (title == null || title.isEmpty()) {
                return;
            }

        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error9 = " + e, 0);
        }

        // gets image value
        try {
            // JSONObject.getString throws for a missing key instead of returning null, so a
            // missing array or "v" leaves imageValue null through the catch rather than empty.
            imageValue = this.imageArray.getJSONObject(0).getString("v");
            if (imageValue == null) imageValue = "";
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error10 = " + e, 0);
        }

        try {
            type = pushIntent.getExtras().getString("type");
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error11 = " + e, 0);
        }

        // gets image key
        try {
            // imageKey later selects the frame tap route: "0" for TempActivity, "1" to "4" for
            // OpenUrlService.
            imageKey = this.imageArray.getJSONObject(0).getString("k");
            if (imageKey == null) imageKey = "";
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error12 = " + e, 0);
        }

        try {
            // Normalising an absent url or target to empty lets the later equals checks on
            // defaultTarget run when the key is simply missing.
            defaultUrl = pushIntent.getExtras().getString("url");
            if (defaultUrl == null) defaultUrl = "";
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error13 = " + e, 0);
        }

        try {
            defaultTarget = pushIntent.getExtras().getString("target");
            if (defaultTarget == null) defaultTarget = "";
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error14 = " + e, 0);
        }

        // The int cast keeps only the low 32 bits of the millisecond clock, so the value can be
        // negative; a clock of 4294967301 gives 5.
        notiId = (int) System.currentTimeMillis();

        try {
            buttonOneTitle = pushIntent.getExtras().getString("btnTitleOne");
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error16 = " + e, 0);
        }

        try {
            buttonOneUrl = pushIntent.getExtras().getString("btnUrlOne");
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error17 = " + e, 0);
        }

        try {
            buttonTwoTitle = pushIntent.getExtras().getString("btnTitleTwo");
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error18 = " + e, 0);
        }

        try {
            buttonTwoUrl = pushIntent.getExtras().getString("btnUrlTwo");
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error19 = " + e, 0);
        }

        try {
            summary = pushIntent.getExtras().getString("summary");
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error20 = " + e, 0);
        }

        try {
            // Read with getStringExtra rather than through getExtras(), so a missing bundle yields
            // null here instead of an exception.
            showHeader = pushIntent.getStringExtra("showHeader");
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error21 = " + e, 0);
        }

        try {
            sound = pushIntent.getExtras().getString("sound");
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error22 = " + e, 0);
        }


        // gets stats url
        try {
            if (pushIntent.getExtras().containsKey("stats_url")) {
                String s_url = pushIntent.getExtras().getString("stats_url");
                if (s_url != null && !s_url.isEmpty()) {
                    statsUrl = s_url;
                }
            }
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-CPN", "Error55 = " + e, 0);
        }

        // Called last so that every extra above is already in its field.
        buildNotification();
    }

    /**
     * Order matters: views and builder are filled, the body, frame and advance PendingIntents are
     * set, the builder is built once, then the buttons are wired and it is built again, and only
     * that second build is posted.
     */
    private void buildNotification() {

        Bitmap largeImage = null;

        String nv_imagesFolderName = "CrouselFolder";
        // Gets the Image value and set it to image ImageView
        try {
            // The frame bitmap is loaded by imageName from the saved carousel folder; any failure
            // logs and leaves the frame view without an image while the rest continues.
            largeImage = imageLoader.loadImage(this.imageArray.getJSONObject(0).getString("imageName"), nv_imagesFolderName);
            remoteViews.setImageViewBitmap(R.id.nv_carouselFrameImages, largeImage);

        } catch (final Exception ex) {
            Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error23 = " + ex, 0);
        }
        Logger.log(Logger.LogLevel.DEBUG, "NV-CPN", "No. of Crousel Image(s) = " + imageArray.length(), 2);

        // Type "6" keeps only the next arrow and type "3" hides both arrows; other types leave
        // both visible. The type extra must be present, since equals is called on it directly.
        if (type.equals("6")) {

            remoteViews.setViewVisibility(R.id.nv_carouselPrevious, View.GONE);

        } else if (type.equals("3")) {

            remoteViews.setViewVisibility(R.id.nv_carouselPrevious, View.GONE);
            remoteViews.setViewVisibility(R.id.nv_carouselNext, View.GONE);

        }

        // The large icon is cleared for now and chosen near the end, after the saved icon has been
        // tried. The custom view is used only for the expanded state.
        notificationBuilder
                .setContentTitle(title)
                .setContentText(message)
                .setLargeIcon(null)
                .setSmallIcon(R.drawable.sm_push_logo)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setOnlyAlertOnce(true)
                .setCustomBigContentView(remoteViews);

        // The summary appears twice: as the standard subtext and, after a bullet, in the custom
        // layout.
        if (summary != null && !summary.isEmpty()) {
            notificationBuilder.setSubText(summary);
            remoteViews.setTextViewText(R.id.nv_carouselSummary, "\u2022 " + summary);
        }


        notificationBuilder.setSound(pushHelper.getSoundUri(context, sound));


        // An explicit showHeader extra wins: "yes" keeps the header and any other non-empty value
        // hides it. Without it, the integer resource nvShowHeaderCustomNotif decides: 0 hides, and
        // 1, any other value or no such resource keeps it.
        if (showHeader != null && !showHeader.isEmpty()) {
            if (!showHeader.equals("yes")) {
                remoteViews.setViewVisibility(R.id.headerLayout, View.GONE);
            }
        } else {
            int showHeaderId = context.getResources().getIdentifier("nvShowHeaderCustomNotif", "integer", context.getPackageName());
            if (showHeaderId != 0) {
                int showHeaderValue = context.getResources().getInteger(showHeaderId);
                if (showHeaderValue == 1) {

                } else if (showHeaderValue == 0) {
                    remoteViews.setViewVisibility(R.id.headerLayout, View.GONE);
                }
            }
        }


        //Application Name
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        // The header name comes from the manifest label resource when there is one, then from a
        // resource named app_name looked up by name, and is blank if neither exists.
        int stringId = applicationInfo.labelRes;
        if (stringId != 0) {
            String app_title = context.getResources().getString(stringId);
            remoteViews.setTextViewText(R.id.nv_carouselAppName, app_title);
        } else {
            int appTitleID = context.getResources().getIdentifier("app_name", "string", context.getPackageName());
            if (appTitleID != 0) {
                String appTitle = context.getResources().getString(appTitleID);
                if (!appTitle.isEmpty() && !appTitle.equals(null)) {
                    remoteViews.setTextViewText(R.id.nv_carouselAppName, appTitle);
                } else {
                    remoteViews.setTextViewText(R.id.nv_carouselAppName, "");
                }
            } else {
                remoteViews.setTextViewText(R.id.nv_carouselAppName, "");
            }
        }

        //Notification Time

        Calendar calendar = Calendar.getInstance();
        // The time shown is the moment of posting, in 12-hour form. For example, 13:07 becomes
        // "1:07 PM", 12:30 becomes "12:30 PM" and 0:15 becomes "12:15 AM", with minutes under 10
        // padded to two digits.
        int hour24 = calendar.get(Calendar.HOUR_OF_DAY);
        int hour12 = hour24;
        String am_pm = "AM";

        if (hour24 >= 12) {
            hour12 = hour24 - 12;
            am_pm = "PM";
            if (hour12 == 0) {
                hour12 = 12;
            }
        } else if (hour12 == 0) {
            hour12 = 12;
        }
        int minute = calendar.get(Calendar.MINUTE);
        String timeText;
        if (minute < 10){
            timeText = hour12 + ":0" + minute + " " + am_pm;
        }
        else {
            timeText = hour12 + ":" + minute + " " + am_pm;
        }

        remoteViews.setTextViewText(R.id.nv_carouselTime, timeText);

        Boolean default_monoIconImg = false;
        if (pushIntent.hasExtra("monoIcon")) {
            // An explicit monoIcon extra takes precedence over the nv_monoImageName string
            // resource. An empty value, or a name with no drawable, falls back to the default logo.
            String monoIconImgName = pushIntent.getExtras().getString("monoIcon");
            if (monoIconImgName.isEmpty() || monoIconImgName.equals(null) || monoIconImgName.equals("")) {
                default_monoIconImg = true;
            } else {
                int monoIconID = context.getResources().getIdentifier(monoIconImgName, "drawable", context.getPackageName());
                if (monoIconID != 0) {
                    notificationBuilder.setSmallIcon(monoIconID);
                } else {
                    default_monoIconImg = true;
                }
            }
        } else {
            // Without the extra, a missing nv_monoImageName resource also falls back to the
            // default logo.
            int monoIconImgNameID = context.getResources().getIdentifier("nv_monoImageName", "string", context.getPackageName());
            if (monoIconImgNameID != 0) {
                String monoIconImgName = context.getString(monoIconImgNameID);
                int monoIconID = context.getResources().getIdentifier(monoIconImgName, "drawable", context.getPackageName());
                if (monoIconID != 0) {
                    notificationBuilder.setSmallIcon(monoIconID);
                } else {
                    default_monoIconImg = true;
                }
            } else {
                default_monoIconImg = true;
            }
        }

        // The fallback small icon is looked up by name: sm_push_logo from API 21 (Lollipop) and
        // sm_push before it. If that name is missing too, the icon set on the builder earlier
        // stays.
        if (default_monoIconImg == true) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int smallIconID = context.getResources().getIdentifier("sm_push_logo", "drawable", context.getPackageName());
                if (smallIconID != 0) notificationBuilder.setSmallIcon(smallIconID);
            } else {
                int smallIconID = context.getResources().getIdentifier("sm_push", "drawable", context.getPackageName());
                if (smallIconID != 0) notificationBuilder.setSmallIcon(smallIconID);
            }
        }

        // smallIconBitmap is the app icon loaded in loadExtras.
        remoteViews.setImageViewBitmap(R.id.nv_carouseSmallIcon, smallIconBitmap);

        // The accent colour is set from API 20 (KITKAT_WATCH). A colour resource named
        // push_small_icon_background overrides it; without one, or if reading it throws, a fixed
        // colour is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            int icon_bg_colorID = context.getResources().getIdentifier("push_small_icon_background", "color", context.getPackageName());
            if (icon_bg_colorID != 0) {
                try {
                    int bgColor = context.getResources().getColor(icon_bg_colorID);
                    notificationBuilder.setColor(bgColor);
                } catch (Exception ex) {
                    notificationBuilder.setColor(Color.parseColor("#a03844"));
                }
            } else {
                notificationBuilder.setColor(Color.parseColor("#a03844"));
            }
        }

        // applyVibration returns the builder to keep using, so the field is reassigned.
        notificationBuilder = pushHelper.applyVibration(context, notificationBuilder, pushIntent.getExtras());

        try {
            // The advance intent targets UpdateCrouselPN and copies the push fields, nextId, nid,
            // channel, monoIcon when present and the icon array as JSON text, so the service it
            // starts receives the payload.
            updateIntent = new Intent(context, Class.forName("io.github.elnerix.push.crousel.UpdateCrouselPN"));

            updateIntent.putExtra("nextId", nextId);
            updateIntent.putExtra("notiID", notiId);
            updateIntent.putExtra("nid", notificationId);
            updateIntent.putExtra("tag", tag);
            updateIntent.putExtra("channel", pushIntent.getStringExtra("channel"));
            if (pushIntent.hasExtra("monoIcon")) {
                updateIntent.putExtra("monoIcon", pushIntent.getStringExtra("monoIcon"));
            }

            updateIntent.putExtra("title", title);
            updateIntent.putExtra("message", message);
            updateIntent.putExtra("summary", summary);
            updateIntent.putExtra("type", type);
            updateIntent.putExtra("icon", icon);
            updateIntent.putExtra("btnTitleOne", buttonOneTitle);
            updateIntent.putExtra("btnUrlOne", buttonOneUrl);
            updateIntent.putExtra("btnTitleTwo", buttonTwoTitle);
            updateIntent.putExtra("btnUrlTwo", buttonTwoUrl);
            updateIntent.putExtra("btnTargetOne", buttonOneTarget);
            updateIntent.putExtra("btnTargetTwo", buttonTwoTarget);
            updateIntent.putExtra("actionExtra", actionExtra);
            updateIntent.putExtra("defaultTarget", defaultTarget);
            updateIntent.putExtra("defaultUrl", defaultUrl);
            updateIntent.putExtra("crouselSavedIconArray", iconArray != null ? iconArray.toString() : null);

            if (actionParamsArray != null) {
                updateIntent.putExtra("actionParamsArray", actionParamsArray);
            }

            try {
                updateIntent.putExtra("journeyInfo", journeyInfo);
            } catch (Exception ex) {
                Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error25 = " + ex, 0);
            }

            try {
                updateIntent.putExtra("stats_url", statsUrl);
            } catch (Exception ex) {
                Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error56 = " + ex, 0);
            }

            // Body tap routing: defaultTarget "0" opens TempActivity with the url as NextActivity,
            // and "1" to "4" go to OpenUrlService with target and url. Any other value leaves
            // defaultIntent null, and each later use of it sits in its own try block.
            if (!defaultTarget.equals("0")) {

                if (defaultTarget.equals("1") || defaultTarget.equals("2") || defaultTarget.equals("3") || defaultTarget.equals("4")) {
                    defaultIntent = new Intent(context, OpenUrlService.class);
                    defaultIntent.putExtra("target", defaultTarget);
                    defaultIntent.putExtra("url", defaultUrl);
                    defaultIntent.putExtra("clickType", "0");
                }

            } else {

                try {
                    defaultIntent = new Intent(context, Class.forName("io.github.elnerix.internal.TempActivity"));
                    defaultIntent.putExtra("NextActivity", defaultUrl);
                    defaultIntent.putExtra("actionParamsArray", actionParamsArray);
                    defaultIntent.putExtra("type", type);
                    defaultIntent.putExtra("clickType", "0");

                    try {
                        defaultIntent.putExtra("journeyInfo", journeyInfo);
                    } catch (Exception ex) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error27 = " + ex, 0);
                    }

                    try {
                        defaultIntent.putExtra("callToAction", 0);
                    } catch (Exception ex) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error28 = " + ex, 0);
                    }

                    try {
                        defaultIntent.putExtra("nid", notificationId);
                    } catch (Exception ex) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error30 = " + ex, 0);
                    }

                    try {
                        defaultIntent.putExtra("actionExtra", actionExtra);
                    } catch (Exception ex) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error31 = " + ex, 0);
                    }

                    try {
                        defaultIntent.putExtra("tag", tag);
                    } catch (Exception ex) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error29 = " + ex, 0);
                    }

                } catch (Exception ex) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error26 = " + ex, 0);
                }

            }

            // nid, journeyInfo, tag and stats_url are attached for both routes; on the
            // TempActivity route some were already set, and putExtra overwrites them with the same
            // values.
            if (notificationId != null && defaultIntent != null) {
                defaultIntent.putExtra("nid", notificationId);
            }

            try {
                defaultIntent.putExtra("journeyInfo", journeyInfo);
            } catch (Exception ex) {
                Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error32 = " + ex, 0);
            }

            try {
                defaultIntent.putExtra("tag", tag);
            } catch (Exception ex) {
                Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error33 = " + ex, 0);
            }

            try {
                defaultIntent.putExtra("stats_url", statsUrl);
            } catch (Exception ex) {
                Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error57 = " + ex, 0);
            }

            PendingIntent contentPendingIntent;
            try {
                // The factory must match the target class: TempActivity is an activity and needs
                // getActivity, and OpenUrlService needs getService.
                if (defaultTarget.equals("0")) {
                    // The truncated clock serves as request code, so that separate pending intents
                    // with equal intents are not merged into one. FLAG_IMMUTABLE alone keeps the extras that
                    // the first creation stored.
                    contentPendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), defaultIntent, PendingIntent.FLAG_IMMUTABLE);
                } else {
                    contentPendingIntent = PendingIntent.getService(context, (int) System.currentTimeMillis(), defaultIntent, PendingIntent.FLAG_IMMUTABLE);
                }
                notificationBuilder.setContentIntent(contentPendingIntent);
            } catch (final Exception ex) {
                Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error34 = " + ex, 0);
            }

            // Frame tap routing mirrors the body: imageKey "0" goes to TempActivity with
            // imageValue as NextActivity, and "1" to "4" to OpenUrlService with imageValue as url.
            // Both routes carry actionType "0".
            if (!imageKey.equals("0")) {

                if (imageKey.equals("1") || imageKey.equals("2") || imageKey.equals("3") || imageKey.equals("4")) {
                    frameIntent = new Intent(context, OpenUrlService.class);
                    frameIntent.putExtra("target", imageKey);
                    frameIntent.putExtra("url", imageValue);
                    frameIntent.putExtra("actionType", "0");
                }

            } else {

                try {
                    frameIntent = new Intent(context, Class.forName("io.github.elnerix.internal.TempActivity"));
                    frameIntent.putExtra("NextActivity", imageValue);
                    frameIntent.putExtra("actionParamsArray", actionParamsArray);
                    frameIntent.putExtra("actionType", "0");
                    frameIntent.putExtra("type", type);

                    try {
                        frameIntent.putExtra("callToAction", 0);
                    } catch (Exception ex1) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error36 = " + ex1, 0);
                    }

                    try {
                        frameIntent.putExtra("actionExtra", actionExtra);
                    } catch (Exception ex1) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error37 = " + ex1, 0);
                    }

                } catch (Exception ex1) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error35 = " + ex1, 0);
                }

            }

            if (notificationId != null) {
                frameIntent.putExtra("nid", notificationId);
            }

            try {
                frameIntent.putExtra("stats_url", statsUrl);
            } catch (Exception ex) {
                Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error58 = " + ex, 0);
            }

            try {
                frameIntent.putExtra("tag", tag);
            } catch (Exception ex) {
                Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error38 = " + ex, 0);
            }

            try {
                frameIntent.putExtra("journeyInfo", journeyInfo);
            } catch (Exception ex) {
                Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error39 = " + ex, 0);
            }

            try {
                frameIntent.putExtra("stats_url", statsUrl);
            } catch (Exception ex) {
                Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error59 = " + ex, 0);
            }

        } catch (Exception ex) {
            Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error40 = " + ex, 0);
        }

        // Request code clock+2 keeps the frame PendingIntent apart from the body's even within the
        // same millisecond. As for the body, getActivity pairs with the imageKey "0" route and
        // getService with the others.
        try {
            final TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(frameIntent);
            if (imageKey.equals("0")) {
                framePendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis() + 2, frameIntent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                framePendingIntent = PendingIntent.getService(context, (int) System.currentTimeMillis() + 2, frameIntent, PendingIntent.FLAG_IMMUTABLE);
            }
            remoteViews.setOnClickPendingIntent(R.id.nv_carouselFrameImages, framePendingIntent);

        } catch (final Exception ex) {
            Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error41 = " + ex, 0);
        }

        // Only type "6" wires the next arrow, to the UpdateCrouselPN intent as it stands now. A
        // PendingIntent captures its intent when created, so the later reassignment of
        // updateIntent does not change this arrow.
        if (type.equals("6")) {

            remoteViews.setOnClickPendingIntent(R.id.nv_carouselPrevious, null);
            actionTwoPendingIntent = PendingIntent.getService(context, (int) System.currentTimeMillis() + 1, updateIntent, PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.nv_carouselNext, actionTwoPendingIntent);

        }

        // The large icon comes from the first iconArray entry's "icon" name in the saved icon
        // folder. A missing array, an empty name, a failed load or an exception falls back to the
        // app icon. The log text's trailing dots mark the case: three for a failed load, two for
        // an empty name, one for no array.
        boolean setDefaultIcon = false;
        Bitmap iconLargeImage = null;
        try {
            if (iconArray != null) {
                String icon = iconArray.getJSONObject(0).getString("icon");
                if (icon != null && !icon.isEmpty()) {
                    iconLargeImage = imageLoader.loadImage(icon, "CrouselIconFolder");
                    if (iconLargeImage != null) {
                        notificationBuilder.setLargeIcon(iconLargeImage);
                    } else {
                        Logger.log(Logger.LogLevel.INFO, "NV-CPN", "Icon downloading failed...", 0, payloadJson);
                        setDefaultIcon = true;
                    }
                } else {
                    Logger.log(Logger.LogLevel.INFO, "NV-CPN", "Icon downloading failed..", 0, payloadJson);
                    setDefaultIcon = true;
                }
            } else {
                Logger.log(Logger.LogLevel.INFO, "NV-CPN", "Icon downloading failed.", 0, payloadJson);
                setDefaultIcon = true;
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error60 = " + e, 0, payloadJson);
            setDefaultIcon = true;
        }

        if (setDefaultIcon) {
            notificationBuilder.setLargeIcon(smallIconBitmap);
        }

        // This first build is not posted; notification is overwritten at the end once the buttons
        // have added their actions.
        notification = notificationBuilder.build();


        // The default labels apply to every type; custom titles replace them only when non-empty.
        String titleOne = "Previous";
        String titleTwo = "Next";

        try {
            TaskStackBuilder buttonOneStack = TaskStackBuilder.create(context);
            TaskStackBuilder buttonTwoStack = TaskStackBuilder.create(context);

            if (buttonOneTitle != null && !buttonOneTitle.isEmpty()) {
                titleOne = buttonOneTitle;
            }

            if (buttonTwoTitle != null && !buttonTwoTitle.isEmpty()) {
                titleTwo = buttonTwoTitle;
            }

            remoteViews.setTextViewText(R.id.nv_carouselActionBtn1, titleOne);
            remoteViews.setTextViewText(R.id.nv_carouselActionBtn2, titleTwo);

            // In type "6" each button with both a title and a URL gets its own action, and a
            // button missing either is hidden. Type "3" instead clears button one's click and
            // makes button two advance through UpdateCrouselPN.
            if (type.equals("6")) {

                if (buttonOneTitle != null && buttonOneUrl != null && !buttonOneTitle.isEmpty() && !buttonOneUrl.isEmpty()) {

                    PendingIntent actionOnePendingIntent = null;
                    try {
                        // Target "0" opens TempActivity through a task stack, "5" re-sends the
                        // push intent itself to a service with TIME parsed from the URL, and any
                        // other value goes to OpenUrlService.
                        if (buttonOneTarget.equals("0")) {

                            try {
                                Intent buttonOneIntent = new Intent(context, Class.forName("io.github.elnerix.internal.TempActivity"));
                                buttonOneIntent.putExtra("NextActivity", buttonOneUrl);
                                buttonOneIntent.putExtra("actionParamsArray", actionParamsArray);
                                buttonOneIntent.putExtra("clickType", "1");
                                buttonOneIntent.putExtra("type", type);

                                try {
                                    buttonOneIntent.putExtra("callToAction", 1);
                                } catch (Exception ex1) {
                                    Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error42 = " + ex1, 0);
                                }

                                try {
                                    buttonOneIntent.putExtra("actionExtra", actionExtra);
                                } catch (Exception ex1) {
                                    Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error43 = " + ex1, 0);
                                }

                                try {
                                    buttonOneIntent.putExtra("journeyInfo", journeyInfo);
                                } catch (Exception ex) {
                                    Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error44 = " + ex, 0);
                                }

                                try {
                                    buttonOneIntent.putExtra("stats_url", statsUrl);
                                } catch (Exception ex) {
                                    Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error61 = " + ex, 0);
                                }

                                if (tag != null) {
                                    buttonOneIntent.putExtra("tag", tag);
                                }

                                if (notificationId != null) {
                                    buttonOneIntent.putExtra("nid", notificationId);
                                }


                                buttonOneStack.addNextIntent(buttonOneIntent);
                                // Request code clock+3 with FLAG_UPDATE_CURRENT, so a matching
                                // earlier PendingIntent has its extras replaced rather than kept.
                                actionOnePendingIntent = buttonOneStack.getPendingIntent((int) System.currentTimeMillis() + 3, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            } catch (Exception ex1) {
                                Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error45 = " + ex1, 0);
                            }

                        } else if (buttonOneTarget.equals("5")) {

                            // This aliases pushIntent, so TIME and notiID are written into the
                            // original push intent. The URL must be a decimal long, e.g. "3600000"
                            // becomes 3600000L; otherwise parseLong throws, the outer catch logs,
                            // and the button gets no action or click handler.
                            Intent buttonOneIntent = pushIntent;
                            buttonOneIntent.putExtra("TIME", Long.parseLong(buttonOneUrl));
                            buttonOneIntent.putExtra("notiID", notiId);
                            buttonOneStack.addNextIntent(buttonOneIntent);
                            actionOnePendingIntent = PendingIntent.getService(context, (int) System.currentTimeMillis() + 3, buttonOneIntent, PendingIntent.FLAG_IMMUTABLE);

                        } else {

                            try {
                                Intent buttonOneIntent = new Intent(context, OpenUrlService.class);
                                buttonOneIntent.putExtra("target", buttonOneTarget);
                                buttonOneIntent.putExtra("url", buttonOneUrl);
                                buttonOneIntent.putExtra("notiID", notiId);
                                buttonOneIntent.putExtra("clickType", "1");
                                try {
                                    buttonOneIntent.putExtra("journeyInfo", journeyInfo);
                                } catch (Exception ex) {
                                    Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error46 = " + ex, 0);
                                }

                                if (tag != null) {
                                    buttonOneIntent.putExtra("tag", tag);
                                }

                                if (notificationId != null) {
                                    buttonOneIntent.putExtra("nid", notificationId);
                                }

                                try {
                                    buttonOneIntent.putExtra("stats_url", statsUrl);
                                } catch (Exception ex) {
                                    Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error62 = " + ex, 0);
                                }

                                actionOnePendingIntent = PendingIntent.getService(context, (int) System.currentTimeMillis() + 3, buttonOneIntent, PendingIntent.FLAG_IMMUTABLE);

                            } catch (Exception ex) {
                            }

                        }

                        // Each button is registered twice: as a standard notification action and
                        // as the click handler on the custom layout's button. If the chosen branch
                        // caught an error, the PendingIntent here is still null.
                        notificationBuilder.addAction(0, buttonOneTitle, actionOnePendingIntent);
                        remoteViews.setTextViewText(R.id.nv_carouselActionBtn1, buttonOneTitle);
                        remoteViews.setOnClickPendingIntent(R.id.nv_carouselActionBtn1, actionOnePendingIntent);

                    } catch (Exception ex) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error47 = " + ex, 0);
                    }

                } else {
                    remoteViews.setViewVisibility(R.id.nv_carouselActionBtn1, View.GONE);
                }

                if (buttonTwoTitle != null && buttonTwoUrl != null && !buttonTwoTitle.isEmpty() && !buttonTwoUrl.isEmpty()) {

                    try {
                        // Button two follows the same three routes with request code clock+4, but
                        // it stores its intent and PendingIntent in updateIntent and
                        // actionTwoPendingIntent, replacing the advance values.
                        if (buttonTwoTarget.equals("0")) {

                            try {
                                updateIntent = new Intent(context, Class.forName("io.github.elnerix.internal.TempActivity"));
                                updateIntent.putExtra("NextActivity", buttonTwoUrl);
                                updateIntent.putExtra("actionParamsArray", actionParamsArray);
                                updateIntent.putExtra("clickType", "2");
                                updateIntent.putExtra("type", type);

                                try {
                                    updateIntent.putExtra("callToAction", 2);
                                } catch (Exception ex1) {
                                    Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error49 = " + ex1, 0);
                                }

                                try {
                                    updateIntent.putExtra("actionExtra", actionExtra);
                                } catch (Exception ex1) {
                                    Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error50 = " + ex1, 0);
                                }

                                if (tag != null) {
                                    updateIntent.putExtra("tag", tag);
                                }

                                if (notificationId != null) {
                                    updateIntent.putExtra("nid", notificationId);
                                }

                                try {
                                    updateIntent.putExtra("journeyInfo", journeyInfo);
                                } catch (Exception ex2) {
                                    Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error51 = " + ex2, 0);
                                }

                                try {
                                    updateIntent.putExtra("stats_url", statsUrl);
                                } catch (Exception ex2) {
                                    Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error63 = " + ex2, 0);
                                }

                                buttonTwoStack.addNextIntent(updateIntent);
                                actionTwoPendingIntent = buttonTwoStack.getPendingIntent((int) System.currentTimeMillis() + 4, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            } catch (Exception ex3) {
                                Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error48 = " + ex3, 0);
                            }
                        } else if (buttonTwoTarget.equals("5")) {
                            // This also writes into pushIntent itself; a non-decimal URL throws in
                            // parseLong, and the catch below leaves button two without an action.
                            updateIntent = pushIntent;
                            updateIntent.putExtra("TIME", Long.parseLong(buttonTwoUrl));
                            updateIntent.putExtra("notiID", notiId);
                            buttonOneStack.addNextIntent(updateIntent);
                            actionTwoPendingIntent = PendingIntent.getService(context, (int) System.currentTimeMillis() + 4, updateIntent, PendingIntent.FLAG_IMMUTABLE);

                        } else {

                            try {
                                updateIntent = new Intent(context, OpenUrlService.class);
                                updateIntent.putExtra("target", buttonTwoTarget);
                                updateIntent.putExtra("url", buttonTwoUrl);
                                updateIntent.putExtra("clickType", "2");
                                try {
                                    updateIntent.putExtra("journeyInfo", journeyInfo);
                                } catch (Exception ex1) {
                                    Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error52 = " + ex1, 0);
                                }

                                if (tag != null) {
                                    updateIntent.putExtra("tag", tag);
                                }

                                if (notificationId != null) {
                                    updateIntent.putExtra("nid", notificationId);
                                }

                                try {
                                    updateIntent.putExtra("stats_url", statsUrl);
                                } catch (Exception ex2) {
                                    Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error64 = " + ex2, 0);
                                }

                                actionTwoPendingIntent = PendingIntent.getService(context, (int) System.currentTimeMillis() + 4, updateIntent, PendingIntent.FLAG_IMMUTABLE);
                            } catch (Exception ex) {

                            }
                        }
                        notificationBuilder.addAction(0, buttonTwoTitle, actionTwoPendingIntent);

                        remoteViews.setTextViewText(R.id.nv_carouselActionBtn2, buttonTwoTitle);
                        remoteViews.setOnClickPendingIntent(R.id.nv_carouselActionBtn2, actionTwoPendingIntent);

                    } catch (Exception ex) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error53 = " + ex, 0);
                    }

                } else {
                    remoteViews.setViewVisibility(R.id.nv_carouselActionBtn2, View.GONE);
                }

            } else if (type.equals("3")) {

                // In type "3" button one keeps its label but gets no click handler. Button two
                // gets the UpdateCrouselPN intent, with request code clock+1, because updateIntent
                // is reassigned only in the type "6" branch.
                remoteViews.setOnClickPendingIntent(R.id.nv_carouselActionBtn1, null);
                actionTwoPendingIntent = PendingIntent.getService(context, (int) System.currentTimeMillis() + 1, updateIntent, PendingIntent.FLAG_IMMUTABLE);
                remoteViews.setOnClickPendingIntent(R.id.nv_carouselActionBtn2, actionTwoPendingIntent);

            }
        } catch (Exception ex) {
            Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error54 = " + ex, 0);
        }

        // Only this second build reaches the manager, so it includes the actions added above.
        notification = notificationBuilder.build();
        // A non-empty tag becomes part of the notification's identity along with the id, so a
        // later update or cancel must use the same pair. nid must parse as an int; a missing or
        // non-numeric nid throws from here out of the constructor and nothing is posted.
        if (tag != null && !tag.equals("") && !tag.isEmpty()) {
            notificationManager.notify(tag, Integer.parseInt(notificationId), notification);
        } else {
            notificationManager.notify(Integer.parseInt(notificationId), notification);
        }
    }
}
