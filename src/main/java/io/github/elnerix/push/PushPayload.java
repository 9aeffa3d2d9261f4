/*
 * Reads one push message's extras bundle into string fields and turns the push's tap actions into
 * intents. An instance is built from an Intent, whose extras come from AppHelper, or from a Bundle
 * used as given. parse() must run first: until it does, every field is null, the getters return
 * null and both builders return null. buildIntent and buildPendingIntent pick a target and URL by
 * event name, then route target "0" to TempActivity and targets "1" to "4" to OpenUrlService;
 * buildPendingIntent also wraps the intent using the static request-code counter that all
 * instances share.
 */
package io.github.elnerix.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicInteger;

import io.github.elnerix.internal.Logger;
import io.github.elnerix.internal.Logger.LogLevel;
import io.github.elnerix.internal.OpenUrlService;
import io.github.elnerix.internal.TempActivity;
import io.github.elnerix.util.AppHelper;
import io.github.elnerix.util.IconLoader;

/**
 * Each instance holds the values of one push; the request-code counter is its only state shared
 * across instances.
 */
public class PushPayload {

    /**
     * The request codes of the push tap intents. Every call takes the next one, so a push's body
     * and each of its buttons, and the intents of every later post, get PendingIntents of their own.
     * It starts at the current time cut to 32 bits, away from the codes of an earlier process.
     */
    private static final AtomicInteger requestCodes = new AtomicInteger((int) System.currentTimeMillis());

    /**
     * The bundle parse() reads from; when it is null, parse() logs an error and returns false.
     */
    Bundle extras;
    Context context;
    AppHelper helper;

    /**
     * After a successful parse() every one of these is a non-null string, "" for a missing key,
     * except ratingApi, savedCarousel and askReview, which are set only for type "8" and otherwise
     * stay null.
     */
    private String title,
            message,
            summary,
            type,
            icon,
            bigUrl,
            target,
            url,
            nid,
            sid,
            tag,
            sound,
            actionParams,
            actionExtra,
            btnTitleOne,
            btnTargetOne,
            btnUrlOne,
            btnTitleTwo,
            btnTargetTwo,
            btnUrlTwo,
            carousel,
            journeyInfo,
            ratingApi,
            savedCarousel,
            askReview,
            statsUrl,
            channel;

    /**
     * The app's own icon, loaded during parse(); it stays null if loading throws.
     */
    private Bitmap largeIcon;

    /**
     * The extras come from AppHelper.getIntentExtras, so if that yields null, a later parse()
     * fails.
     */
    public PushPayload(Context c, Intent intent) {
        this.context = c;
        helper = AppHelper.getInstance(context);
        this.extras = helper.getIntentExtras(intent);
    }

    /**
     * Keeps a reference to the bundle rather than reading it now, so parse() sees whatever the
     * bundle holds when it is called.
     */
    public PushPayload(Context c, Bundle extras) {
        this.context = c;
        this.extras = extras;
        helper = AppHelper.getInstance(context);
    }

    /**
     * Returns true only when extras is non-null and no read throws. An exception stops reading
     * part way, so fields read before it keep their values while the rest stay null.
     */
    public boolean parse() {
        boolean isParsed = false;
        try {
            if (extras == null) {
                Logger.log(LogLevel.ERROR, "NV-PPD", "No data found in Push Intent!!", 0);
            } else {
                // Each key is read with the same pattern: an absent key or a null value becomes
                // "". Bundle.getString also gives null for a value that is not a String, so such a
                // value becomes "" too.
                type = ((extras.containsKey("type") && extras.getString("type") != null) ? extras.getString("type") : "");
                nid = ((extras.containsKey("nid") && extras.getString("nid") != null) ? extras.getString("nid") : "");
                tag = ((extras.containsKey("tag") && extras.getString("tag") != null) ? extras.getString("tag") : "");
                sid = ((extras.containsKey("sid") && extras.getString("sid") != null) ? extras.getString("sid") : "");
                String source = ((extras.containsKey("nv_source") && extras.getString("nv_source") != null) ? extras.getString("nv_source") : "");
                title = ((extras.containsKey("title") && extras.getString("title") != null) ? extras.getString("title") : "");
                message = ((extras.containsKey("message") && extras.getString("message") != null) ? extras.getString("message") : "");
                summary = ((extras.containsKey("summary") && extras.getString("summary") != null) ? extras.getString("summary") : "");
                icon = ((extras.containsKey("icon") && extras.getString("icon") != null) ? extras.getString("icon") : "");
                bigUrl = ((extras.containsKey("bigUrl") && extras.getString("bigUrl") != null) ? extras.getString("bigUrl") : "");
                // The carousel field comes from the key "crousel", so senders and any bundle
                // rebuilt from this payload must use that spelling.
                carousel = ((extras.containsKey("crousel") && extras.getString("crousel") != null) ? extras.getString("crousel") : "");
                target = ((extras.containsKey("target") && extras.getString("target") != null) ? extras.getString("target") : "");
                url = ((extras.containsKey("url") && extras.getString("url") != null) ? extras.getString("url") : "");
                btnTitleOne = ((extras.containsKey("btnTitleOne") && extras.getString("btnTitleOne") != null) ? extras.getString("btnTitleOne") : "");
                btnTargetOne = ((extras.containsKey("btnTargetOne") && extras.getString("btnTargetOne") != null) ? extras.getString("btnTargetOne") : "");
                btnUrlOne = ((extras.containsKey("btnUrlOne") && extras.getString("btnUrlOne") != null) ? extras.getString("btnUrlOne") : "");
                btnTitleTwo = ((extras.containsKey("btnTitleTwo") && extras.getString("btnTitleTwo") != null) ? extras.getString("btnTitleTwo") : "");
                btnTargetTwo = ((extras.containsKey("btnTargetTwo") && extras.getString("btnTargetTwo") != null) ? extras.getString("btnTargetTwo") : "");
                btnUrlTwo = ((extras.containsKey("btnUrlTwo") && extras.getString("btnUrlTwo") != null) ? extras.getString("btnUrlTwo") : "");
                journeyInfo = ((extras.containsKey("journeyInfo") && extras.getString("journeyInfo") != null) ? extras.getString("journeyInfo") : "");
                sound = ((extras.containsKey("sound") && extras.getString("sound") != null) ? extras.getString("sound") : "");
                // type is never null here because the line above sets it to a value or "". Only
                // this branch sets savedCarousel, ratingApi and askReview.
                if (getType() != null && getType().equals("8")) {
                    savedCarousel = getCarousel();
                    // If ratingApi ends up "", askReview is not read and stays null.
                    ratingApi = ((extras.containsKey("ratingApi") && extras.getString("ratingApi") != null) ? extras.getString("ratingApi") : "");
                    if (getRatingApi() != null && !getRatingApi().isEmpty()) {
                        // askReview is taken from the "askReview" query parameter of the first
                        // ratingApi URL. When it equals "0", ratingApi is replaced by
                        // npsRatingApi, or by "" if that key is absent, but askReview keeps the
                        // value read from the first URL. A redraw bundle carries askReview itself,
                        // with npsRatingApi set to the URL already chosen.
                        askReview = extras.containsKey("askReview") ? extras.getString("askReview") : AppHelper.getInstance(context).getQueryParameter(getRatingApi(), "askReview");
                        if (askReview != null && askReview.equals("0")) {
                            ratingApi = ((extras.containsKey("npsRatingApi") && extras.getString("npsRatingApi") != null) ? extras.getString("npsRatingApi") : "");
                        }
                    }
                }
                actionParams = ((extras.containsKey("actionParams") && extras.getString("actionParams") != null) ? extras.getString("actionParams") : "");
                actionExtra = ((extras.containsKey("actionExtra") && extras.getString("actionExtra") != null) ? extras.getString("actionExtra") : "");
                // This has its own try block, so a failed icon load leaves largeIcon null but
                // still lets parse() return true.
                try {
                    this.largeIcon = IconLoader.getInstance(context).getAppIcon(context.getPackageManager(), context.getPackageName());
                } catch (Exception e1) {
                    Logger.log(context, LogLevel.ERROR, "NV-PPD", "Error1 = " + e1, 0);
                }

                // An absent key, a null value, an empty string and the literal text "null" all
                // become "", so callers only need to test for emptiness.
                statsUrl = ((extras.containsKey("stats_url") && extras.getString("stats_url") != null
                        && !extras.getString("stats_url").isEmpty()
                        && !extras.getString("stats_url").equals("null")) ? extras.getString("stats_url") : "");

                channel = ((extras.containsKey("channel") && extras.getString("channel") != null) ? extras.getString("channel") : "");

                // Reached only when every read above has finished without throwing.
                isParsed = true;
            }
        } catch (Exception e) {
            // Any exception from the reads lands here and makes parse() return false.
            Logger.log(LogLevel.ERROR, "NV-PPD", "Error2 = " + e, 0);
        }
        return isParsed;
    }

    /**
     * Accepts "default" for the push body and "button1" or "button2" for the buttons. Any other
     * event leaves the target "", which matches no case, so the result is null. A null event, or a
     * call before parse() when the target is still null, throws in a switch; the catch turns that
     * into a logged error and a null result.
     */
    public PendingIntent buildPendingIntent(String callToActionEvent) {
        PendingIntent pushActionPI = null;
        Intent pushActionI;
        String callToActionType = "", callToActionURL = "", clickType = "";
        try {
            switch (callToActionEvent) {
                case "default":
                    clickType = "0";
                    callToActionType = getTarget();
                    callToActionURL = getUrl();
                    break;
                case "button1":
                    clickType = "1";
                    callToActionType = getBtnTargetOne();
                    callToActionURL = getBtnUrlOne();
                    break;
                case "button2":
                    clickType = "2";
                    callToActionType = getBtnTargetTwo();
                    callToActionURL = getBtnUrlTwo();
                    break;
            }

            // A target outside "0" to "4", including "", builds nothing and returns null.
            switch (callToActionType) {
                case "0":
                    // Target "0" opens TempActivity and passes the URL as "NextActivity" along
                    // with the action parameters and extra.
                    pushActionI = new Intent(context, TempActivity.class);
                    pushActionI.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    pushActionI.putExtra("NextActivity", callToActionURL);
                    pushActionI.putExtra("actionParamsArray", getActionParams());
                    pushActionI.putExtra("clickType", clickType);
                    pushActionI.putExtra("type", getType());
                    // clickType can only be "0", "1" or "2" here, because an unmatched event
                    // leaves the target "". So parseInt cannot fail, and for example "button2"
                    // sends clickType "2" and callToAction 2.
                    pushActionI.putExtra("callToAction", Integer.parseInt(clickType));
                    pushActionI.putExtra("actionExtra", getActionExtra());
                    pushActionI.putExtra("nid", getNid());
                    pushActionI.putExtra("sid", getSid());
                    pushActionI.putExtra("tag", getTag());
                    pushActionI.putExtra("journeyInfo", getJourneyInfo());
                    pushActionI.putExtra("stats_url", getStatsUrl());
                    // Intents that differ only in their extras count as the same PendingIntent, so
                    // a fresh request code keeps the body and each button from replacing one
                    // another.
                    pushActionPI = PendingIntent.getActivity(context, nextRequestCode(), pushActionI, PendingIntent.FLAG_IMMUTABLE);
                    break;
                case "1":
                case "2":
                case "3":
                case "4":
                    // Targets "1" to "4" all go to OpenUrlService with the target number and URL,
                    // and the service chooses what to do with them.
                    pushActionI = new Intent(context, OpenUrlService.class);
                    pushActionI.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    pushActionI.putExtra("target", callToActionType);
                    pushActionI.putExtra("url", callToActionURL);
                    pushActionI.putExtra("nid", getNid());
                    pushActionI.putExtra("clickType", clickType);
                    pushActionI.putExtra("type", getType());
                    pushActionI.putExtra("tag", getTag());
                    pushActionI.putExtra("nid", getNid());
                    pushActionI.putExtra("sid", getSid());
                    pushActionI.putExtra("journeyInfo", getJourneyInfo());
                    pushActionI.putExtra("stats_url", getStatsUrl());
                    pushActionPI =
                            PendingIntent.getService(context, nextRequestCode(), pushActionI, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    break;
            }
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "NV-PPD", "Error3 = " + e, 0);
        }
        return pushActionPI;
    }

    /** A request code that no other push tap intent of this process has. */
    public static int nextRequestCode() {
        // getAndIncrement returns the current value and adds one in a single atomic step, so
        // concurrent callers never get the same code. After Integer.MAX_VALUE it wraps to
        // Integer.MIN_VALUE.
        return requestCodes.getAndIncrement();
    }

    /**
     * Chooses the target and sets the same extras as buildPendingIntent but returns the bare
     * Intent with no request code. An unknown event, an unknown target or a call before parse()
     * gives null, as it does there.
     */
    public Intent buildIntent(String callToActionEvent) {
        Intent pushActionI = null;
        String callToActionType = "", callToActionURL = "", clickType = "";
        try {
            switch (callToActionEvent) {
                case "default":
                    clickType = "0";
                    callToActionType = getTarget();
                    callToActionURL = getUrl();
                    break;
                case "button1":
                    clickType = "1";
                    callToActionType = getBtnTargetOne();
                    callToActionURL = getBtnUrlOne();
                    break;
                case "button2":
                    clickType = "2";
                    callToActionType = getBtnTargetTwo();
                    callToActionURL = getBtnUrlTwo();
                    break;
            }

            switch (callToActionType) {
                case "0":
                    pushActionI = new Intent(context, TempActivity.class);
                    pushActionI.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    pushActionI.putExtra("NextActivity", callToActionURL);
                    pushActionI.putExtra("actionParamsArray", getActionParams());
                    pushActionI.putExtra("clickType", clickType);
                    pushActionI.putExtra("type", getType());
                    // clickType is "0", "1" or "2" whenever this case is reached, so parseInt
                    // cannot throw.
                    pushActionI.putExtra("callToAction", Integer.parseInt(clickType));
                    pushActionI.putExtra("actionExtra", getActionExtra());
                    pushActionI.putExtra("nid", getNid());
                    pushActionI.putExtra("sid", getSid());
                    pushActionI.putExtra("tag", getTag());
                    pushActionI.putExtra("journeyInfo", getJourneyInfo());
                    pushActionI.putExtra("stats_url", getStatsUrl());
                    break;
                case "1":
                case "2":
                case "3":
                case "4":
                    pushActionI = new Intent(context, OpenUrlService.class);
                    pushActionI.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    pushActionI.putExtra("target", callToActionType);
                    pushActionI.putExtra("url", callToActionURL);
                    pushActionI.putExtra("nid", getNid());
                    pushActionI.putExtra("clickType", clickType);
                    pushActionI.putExtra("type", getType());
                    pushActionI.putExtra("tag", getTag());
                    pushActionI.putExtra("nid", getNid());
                    pushActionI.putExtra("sid", getSid());
                    pushActionI.putExtra("journeyInfo", getJourneyInfo());
                    pushActionI.putExtra("stats_url", getStatsUrl());
                    break;
            }
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "NV-PPD", "Error4 = " + e, 0);
        }
        return pushActionI;
    }

    /**
     * Like every getter here, returns the field as parse() left it, or null if parse() has not
     * run.
     */
    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getSummary() {
        return summary;
    }

    public String getType() {
        return type;
    }

    public String getIcon() {
        return icon;
    }

    public String getBigUrl() {
        return bigUrl;
    }

    public String getTarget() {
        return target;
    }

    public String getUrl() {
        return url;
    }

    public String getNid() {
        return nid;
    }

    public String getSid() {
        return sid;
    }

    public String getTag() {
        return tag;
    }

    public String getSound() {
        return sound;
    }

    public String getActionParams() {
        return actionParams;
    }

    public String getActionExtra() {
        return actionExtra;
    }

    public String getBtnTitleOne() {
        return btnTitleOne;
    }

    public String getBtnTargetOne() {
        return btnTargetOne;
    }

    public String getBtnUrlOne() {
        return btnUrlOne;
    }

    public String getBtnTitleTwo() {
        return btnTitleTwo;
    }

    public String getBtnTargetTwo() {
        return btnTargetTwo;
    }

    public String getBtnUrlTwo() {
        return btnUrlTwo;
    }

    public String getCarousel() {
        return carousel;
    }

    public String getJourneyInfo() {
        return journeyInfo;
    }

    /**
     * Null unless the type is "8". When askReview is "0", it holds npsRatingApi instead of the
     * ratingApi extra.
     */
    public String getRatingApi() {
        return ratingApi;
    }

    /**
     * A copy of getCarousel() taken during parse(), and only for type "8".
     */
    public String getSavedCarousel() {
        return savedCarousel;
    }

    /**
     * May be null even for type "8": when ratingApi is empty, when the "askReview" extra is null,
     * or when the query lookup yields nothing.
     */
    public String getAskReview() {
        return askReview;
    }

    /**
     * Null when icon loading threw or parse() has not run.
     */
    public Bitmap getLargeIcon() {
        return largeIcon;
    }

    /**
     * Never the literal text "null" after parse(); an unusable value becomes "".
     */
    public String getStatsUrl() {
        return statsUrl;
    }

    /**
     * "" when the push names no channel.
     */
    public String getChannel() {
        return channel;
    }


}
