/*
 * Shows an in-app campaign as a full-screen activity over a coloured backdrop, taking what to show
 * from the notifier held by the InAppHandler singleton. onCreate copies the host manager,
 * notification details, load type and tokens from that notifier and then calls buildView, so the
 * notifier must be filled before this activity starts. buildView shows a WebView for load type 0
 * (a remote survey page for template "102", inline HTML for template "4") or a tappable image for
 * load type 1. It then adds a close button and up to two action buttons, whose clicks set a tag,
 * run an action, record a dismissal and may close the activity. applyColor and applyBackground
 * turn "#..." or "rgba(...)" strings into colours for views and drawables.
 */
package io.github.elnerix.inapp;

import android.annotation.SuppressLint;
import io.github.elnerix.internal.ManifestConfig;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.github.elnerix.R;
import io.github.elnerix.NotifyVisitorsImpl;
import io.github.elnerix.constants.ActivityConstants;
import io.github.elnerix.internal.CampaignSessionManager;
import io.github.elnerix.internal.DeviceInfoProvider;
import io.github.elnerix.internal.Logger;
import io.github.elnerix.util.AppHelper;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class FullScreenPopupTranslucent extends Activity {

    private static final String SURVEY_HOST = "survey.example";

    /**
     * Manager for the current campaign; supplies the context, shared preferences, click tag and
     * displayNotification used in buildView and the click listeners.
     */
    InAppManager session;
    /**
     * Campaign content: template id, colours, description (HTML or image source), action texts and
     * the extras that decide whether a click closes the activity.
     */
    NotificationDetails popupData;
    /**
     * 0 builds the WebView layout and 1 the image layout; with any other value no content view is
     * added.
     */
    int popupType;
    InAppHandler inAppHandler;
    /**
     * Extra key/value data, sent as the "tokens" query parameter of the survey URL only when it
     * has at least one entry.
     */
    JSONObject tokens;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // getActionBar returns null when the theme has no action bar; the resulting exception is
        // only logged and the activity continues.
        try { getActionBar().hide();} catch (Exception e) { Logger.log(Logger.LogLevel.ERROR, "NV-FSPT", "Error1 = " + e, 0);}
        // notifier.get() is called again in buildView and in every click listener, so each of
        // those uses whatever notifier the handler holds at that moment, not a copy taken here.
        inAppHandler = InAppHandler.getInstance();
        // Any failure while reading the notifier or building the layout closes the activity, so a
        // missing or half-filled notifier shows nothing instead of crashing.
        try {
            session = inAppHandler.notifier.get().host;
            popupData = inAppHandler.notifier.get().details;
            popupType = inAppHandler.notifier.get().loadType;
            tokens = inAppHandler.notifier.get().tokens;
            View view = buildView();
            setContentView(view);
        } catch (Exception e) { finish(); }
    }

    /**
     * Needs the fields set by onCreate; a null session or popupData throws here, and onCreate then
     * finishes the activity.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public View buildView() {
        Context context = session.context;

        RelativeLayout mainRL = new RelativeLayout(context);
        RelativeLayout.LayoutParams mainParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mainRL.setLayoutParams(mainParams);
        mainRL.setBackgroundColor(Color.parseColor("#CC000000"));

        GradientDrawable gradientDrawable = new GradientDrawable();
        String color = popupData.bgColor;
        applyBackground(color, gradientDrawable);
        gradientDrawable.setCornerRadius(5);

        GradientDrawable gradientDrawableCrossButton = new GradientDrawable();
        // Rounded background for the close button, taken from the action-button background colour
        // rather than the popup colour.
        color = popupData.ctaBgColor;
        applyBackground(color, gradientDrawableCrossButton);
        gradientDrawableCrossButton.setCornerRadius(2);

        RelativeLayout  popupLL = new RelativeLayout(context);
        RelativeLayout.LayoutParams popupParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Screen size in pixels; the width sizes the action buttons and the height sizes the
        // content area.
        DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
        int width = displaymetrics.widthPixels;
        int height = displaymetrics.heightPixels;
        popupLL.setLayoutParams(popupParams);
        popupLL.setPadding(1,1,1,1);
        color = popupData.bgColor;
        // Only the web layout paints popupLL with the popup background; the image layout leaves
        // the outer backdrop behind the image.
        if(popupType == 0) {
            applyColor(color, popupLL,false, false);
        }
        RelativeLayout contentLL = new RelativeLayout(context);
        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, height*6);
        contentParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        contentLL.setLayoutParams(contentParams);

        // Bar for the action buttons, pinned to the bottom of popupLL; it is attached only under
        // the conditions checked near the end.
        RelativeLayout btmBtnRL = new RelativeLayout(context);
        RelativeLayout.LayoutParams btmBtnRLParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        btmBtnRLParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        btmBtnRL.setLayoutParams(btmBtnRLParams);

        LinearLayout  btnLL = new LinearLayout(context);

        LinearLayout  spaceView = new LinearLayout(context);

        // showBtn runs the primary action and showBtnTwo the secondary one; their texts and
        // placement in btnLL come from PopupTemplate.setupButtons.
        TextView showBtn = new TextView(context);
        showBtn.setPadding(25, 18, 25, 18);
        showBtn.setTextSize(17);

        TextView showBtnTwo = new TextView(context);
        showBtnTwo.setPadding(25, 18, 25, 18);
        showBtnTwo.setTextSize(17);

        WebView wv = new WebView(this);
        wv.setBackgroundColor(Color.TRANSPARENT);

        ImageView imageView = new ImageView(this);
        LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.MATCH_PARENT );
        imageView.setLayoutParams(imageViewParams);

        if(popupType == 0){
            // Template "102" loads a remote survey page with JavaScript and a bridge, template "4"
            // renders the description as inline HTML, and any other template leaves the WebView
            // empty.
            if(popupData.template.equals("102")) {
                wv.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Only https links whose host is SURVEY_HOST stay in this WebView; every
                        // other link, including http on the same host, goes to the system as an
                        // ACTION_VIEW intent, and a failure such as no app able to open it is only
                        // logged.
                        Uri target = Uri.parse(url);
                        if ("https".equalsIgnoreCase(target.getScheme())
                                && SURVEY_HOST.equalsIgnoreCase(target.getHost())) {
                            view.loadUrl(url);
                        } else {
                            try {
                                FullScreenPopupTranslucent.this.startActivity(new Intent(Intent.ACTION_VIEW, target));
                            } catch (Exception e) {
                                Logger.log(Logger.LogLevel.ERROR, "NV-FSPT", "Error13 = " + e, 0);
                            }
                        }
                        return true; //Indicates WebView to NOT load the url;
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {

                    }
                });
                // Defaults kept when a collection step below fails; each step has its own try, so
                // one failure does not stop the others, and empty or null optional values are
                // later left out of the URL.
                String cookieHeader = null;
                String nvMobileAppId = null;
                String currentActivityName = null;
                double androidVersion = 0;
                int appVersion = 0;
                JSONObject deviceInfo = null;
                int diff = 0;
                String deviceId = "";
                String userId = "";
                String language = "";
                String mode = "";
                String clickId = "";
                boolean clickIdCheckFlag = false;

                // Brand id from preferences, 0 when it was never stored.
                int brandId = session.prefs.getInt("bid", 0);

                wv.getSettings().setJavaScriptEnabled(true);
                // The notifier's notificationId and host are set to this campaign's values before
                // its jsBridge is exposed to page scripts under the name NV.
                inAppHandler.notifier.get().notificationId = popupData.notificationId;
                inAppHandler.notifier.get().host = session;
                wv.addJavascriptInterface(inAppHandler.notifier.get().jsBridge,"NV");

                // Collect cookies
                try {

                    CampaignSessionManager campaignSessionManager = new CampaignSessionManager(context);
                    cookieHeader = campaignSessionManager.getCookieHeader();
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-FSPT", "Error9 = " + e, 0);
                }

                // Collect app and device related info
                try {

                    AppHelper appHelper = AppHelper.getInstance(context);
                    nvMobileAppId = appHelper.getPackageName();
                    currentActivityName = ActivityConstants.activityName;
                    appVersion = appHelper.getVersionCode();
                    androidVersion =  appHelper.getOsVersion();
                    deviceInfo = DeviceInfoProvider.create(NotifyVisitorsImpl.getAppContext()).getDeviceInfo();
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-FSPT", "Error10 = " + e, 0);
                }

                // calc diff
                try {

                    // UTC's raw offset is 0, so diff is the local standard offset in minutes with
                    // the sign flipped: for UTC+05:30 it is (0 - 19800000) / 60 / 1000 = -330. Raw
                    // offsets leave out daylight saving time.
                    TimeZone tzUTC = TimeZone.getTimeZone("UTC");
                    int offsetUTC = tzUTC.getRawOffset();
                    int offsetLocal = TimeZone.getDefault().getRawOffset();
                    diff = (offsetUTC - offsetLocal) / 60 / 1000;
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-FSPT", "Error11 = " + e, 0);
                }

                try {

                    // Missing preference keys give empty strings, which are still sent as empty
                    // query values; clickIdCheckFlag defaults to false.
                    deviceId = session.prefs.getString("ANDROID_ID", "");
                    userId = session.prefs.getString("userID", "");
                    language = Locale.getDefault().getDisplayLanguage();
                    mode = session.prefs.getString("mode", "");
                    clickId = session.prefs.getString("nv_anal_id", "");
                    clickIdCheckFlag = session.prefs.getBoolean("ClickIdCheck", false);

                    // appendQueryParameter percent-encodes each value, so JSON strings such as
                    // tokens and device_info can be passed directly.
                    Uri.Builder builder = new Uri.Builder();
                    builder.scheme("https")
                            .authority(SURVEY_HOST)
                            .path("user/survey/modal")
                            .appendQueryParameter("device", "1")
                            .appendQueryParameter("brandid", brandId + "")
                            .appendQueryParameter("notificationid", popupData.notificationId)
                            .appendQueryParameter("sdk_version", "5.0.12")
                            .appendQueryParameter("deviceID", deviceId)
                            .appendQueryParameter("userID", userId)
                            .appendQueryParameter("gmOffset", String.valueOf(diff))
                            .appendQueryParameter("clickID", clickId)
                            .appendQueryParameter("language", language)
                            .appendQueryParameter("mode", mode)
                            .appendQueryParameter("app_version", String.valueOf(appVersion))
                            .appendQueryParameter("os_version", String.valueOf(androidVersion));
                    // Optional parameters are appended only when present and non-empty.
                    if(cookieHeader != null && !cookieHeader.isEmpty()) {
                        builder.appendQueryParameter("cookieData",cookieHeader);
                    }
                    if(tokens != null && tokens.length() != 0) {
                        builder.appendQueryParameter("tokens",tokens.toString());
                    }
                    if(nvMobileAppId != null && !nvMobileAppId.isEmpty()) {
                        builder.appendQueryParameter("mobile_app_id", nvMobileAppId);
                    }

                    if (deviceInfo != null && deviceInfo.length() > 0) {
                        builder.appendQueryParameter("device_info", deviceInfo.toString());
                    }

                    if(currentActivityName != null && !currentActivityName.isEmpty()) {
                        builder.appendQueryParameter("screen_name", currentActivityName);
                    }

                    // new URL throws MalformedURLException if the string returned by
                    // ManifestConfig.serverUrl is not a valid URL; the catch below logs it and
                    // nothing is loaded.
                    URL url = new URL(ManifestConfig.serverUrl(context, builder.build().toString()));
                    // Without a click id, the page loads once the click id check has completed
                    // (the click id may still be empty then).
                    InAppNotifier.loadSurveyPage(wv, session.prefs, url.toString(), clickId.isEmpty() && !clickIdCheckFlag);

                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-FSPT", "Error2 = " + e, 0);
                }
            }
            else if(popupData.template.equals("4")) {
                // A null base URL gives the inline HTML the origin about:blank.
                wv.loadDataWithBaseURL(null, popupData.description, "text/html", "UTF-8", null);
            }

            /* Update button actions */
            PopupTemplate popupTemplate = new PopupTemplate();
            // Buttons are set up for every web template but attached only for template "4"; width
            // - 2 matches popupLL's 1-pixel padding on each side.
            popupTemplate.setupButtons(popupData,btnLL,spaceView,
                    showBtn,showBtnTwo,(width-2));
            // color is reset to bgColor here and still holds it when parseOpacity reads it for the
            // close button.
            color = popupData.bgColor;
            applyColor(color, btmBtnRL, false, false);
        }
        else if(popupType == 1) {
            // For load type 1, the description is passed to loadImageInto as the image source.
            inAppHandler.notifier.get().loadImageInto(imageView, popupData.description, this, null, null, null);
            // The whole image acts as the primary action button, with the same steps as showBtn.
            imageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // notificationTag must be set before displayNotification runs; isFirstClick
                    // chooses between "uniqueClick" and "click".
                    if(session.isFirstClick(popupData.notificationId)){
                        session.notificationTag = "uniqueClick";
                    } else {
                        session.notificationTag = "click";
                    }
                    session.displayNotification(popupData);

                    inAppHandler.notifier.get().handlePrimaryAction(popupData,context,mainRL);
                    inAppHandler.notifier.get().recordDismissal(popupData,session,"actionBtn",false);

                    try {
                        // getString throws when actionExtra lacks "dismiss", and a null
                        // actionExtra throws too; both are logged and the activity stays open.
                        // Only the exact value "1" closes it.
                        String dismiss = popupData.actionExtra.getString("dismiss");
                        if(dismiss != null && dismiss.equals("1")) {
                            finish();
                        }
                    } catch (Exception e) { Logger.log(Logger.LogLevel.ERROR, "NV-FSPT", "Error3 = " + e, 0);}
                }
            });
        }

        RelativeLayout closeRL = new RelativeLayout(context);

        // Close button container, aligned to the top-right corner of contentLL.
        RelativeLayout.LayoutParams closeRLParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        closeRLParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeRLParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeRLParams.setMargins(5,5,5,5);

        closeRL.setLayoutParams(closeRLParams);
        closeRL.setPadding(11,11,11,11);

        // Add rounded background to the close button
        closeRL.setBackgroundDrawable(gradientDrawableCrossButton);


        ImageView closeIV = new ImageView(context);
        // 30 by 30 raw pixels, not dp, so the icon's size on screen changes with screen density.
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams( 30, 30);
        closeIV.setLayoutParams(closeParams);
        // The opacity comes from the popup background colour, because color still holds bgColor; a
        // result of 0 hides the close button below.
        int opacity = inAppHandler.notifier.get().parseOpacity(color);
        closeIV.setImageResource(R.drawable.cross_nv_new);
        color = popupData.fontColor;
        // With a null view, applyColor's setBackgroundColor throws, and applyColor catches and
        // logs that; only the returned int is used to tint the cross. An empty fontColor gives
        // white.
        int crossColor = applyColor(color, null,false, false);
        closeIV.setColorFilter(crossColor);

        closeRL.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Records a "crossBtn" dismissal and closes, with no click tag and no action.
                inAppHandler.notifier.get().recordDismissal(popupData,session,"crossBtn",false);
                finish();
            }
        });

        if(opacity == 0) {
            closeRL.setVisibility(View.GONE);
        }

        if(popupType == 0){
            contentLL.addView(wv);
        }
        else if(popupType == 1){
            contentLL.addView(imageView);
        }

        inAppHandler.notifier.get().setupCloseButton(popupData,closeRL,closeIV,contentLL);

        // Primary button order: set the tag, displayNotification, primary action, "actionBtn"
        // dismissal record, then close only if actionExtra has dismiss "1".
        showBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(session.isFirstClick(popupData.notificationId)){
                    session.notificationTag = "uniqueClick";
                } else {
                    session.notificationTag = "click";
                }
                session.displayNotification(popupData);
                inAppHandler.notifier.get().handlePrimaryAction(popupData,context,mainRL);
                inAppHandler.notifier.get().recordDismissal(popupData,session,"actionBtn",false);

                try {
                    String dismiss = popupData.actionExtra.getString("dismiss");
                    if(dismiss != null && dismiss.equals("1")) {
                        finish();
                    }
                } catch (Exception e) { Logger.log(Logger.LogLevel.ERROR, "NV-FSPT", "Error4 = " + e, 0);}
            }
        });

        // Same order as showBtn, but runs handleSecondaryAction and reads dismiss from
        // actionExtraTwo.
        showBtnTwo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(session.isFirstClick(popupData.notificationId)){
                    session.notificationTag = "uniqueClick";
                } else {
                    session.notificationTag = "click";
                }
                session.displayNotification(popupData);

                inAppHandler.notifier.get().handleSecondaryAction(popupData,context,mainRL);
                inAppHandler.notifier.get().recordDismissal(popupData,session,"actionBtn",false);

                try {
                    String dismiss = popupData.actionExtraTwo.getString("dismiss");
                    if(dismiss != null && dismiss.equals("1")) {
                        finish();
                    }
                } catch (Exception e) { Logger.log(Logger.LogLevel.ERROR, "NV-FSPT", "Error5 = " + e, 0);}
            }
        });

        // contentLL is added before btmBtnRL, so the bottom-aligned button bar is drawn over the
        // content, since RelativeLayout draws later children on top.
        popupLL.addView(contentLL);

        // The button bar is attached only for web template "4" with at least one non-empty action
        // text; the survey template and the image layout never show it.
        if ((popupData.actionText != null && !popupData.actionText.isEmpty()) ||
                (popupData.actionTextTwo != null && !popupData.actionTextTwo.isEmpty())) {
            if(popupData.template.equals("4")) {
                if(popupType == 0) {
                    btmBtnRL.addView(btnLL);
                    popupLL.addView(btmBtnRL);
                }
            }
        }
        // mainRL goes to setContentView in onCreate and is also the view handed to the action
        // handlers.
        mainRL.addView(popupLL);
        return mainRL;
    }

    /**
     * Accepts "#..." via Color.parseColor or "rgba(r,g,b,a)" without spaces. The colour goes on
     * the view's background, or on its text when textOrNot is set, and is returned as an int.
     * Empty or other input returns opaque white. Only failures applying the
     * colour to the view are caught. Malformed values throw to the caller.
     */
    public int applyColor(String color, View view, boolean textOrNot, boolean isButton) {

        if(color.length() != 0) {
            // Only the first character chooses the format.
            if(color.substring(0,1).equals("#")) {
                try {
                    if(!textOrNot) {
                        view.setBackgroundColor(Color.parseColor(color));
                    }
                    else {
                        ((TextView)view).setTextColor(Color.parseColor(color));
                    }
                } catch (Exception e) { Logger.log(Logger.LogLevel.ERROR, "NV-FSPT", "Error6 = " + e, 0);}

                // parseColor runs again here outside the try, so a bad hex string throws to the
                // caller even though the first failure was only logged.
                return Color.parseColor(color);
            }
            else if(color.substring(0,1).equals("r")) {
                // Drops the first five characters and the closing bracket: "rgba(10,20,30,0.5)"
                // becomes "10,20,30,0.5", so four comma-separated values are required.
                color = color.substring(5,color.length()-1);
                List<String> rgbaColor = Arrays.asList(color.split(","));
                float opacityFloat = Float.parseFloat(rgbaColor.get(3));
                // Alpha is the fourth value, scaled by 255 below. For example, 1 gives 255 and 0.8
                // gives 204.
                // For buttons an alpha of 0 is raised to 1, which scales to 255.
                if(isButton) {
                    if(opacityFloat == 0) {
                        opacityFloat = 1;
                    }
                }
                int red = Integer.parseInt(rgbaColor.get(0));
                int green = Integer.parseInt(rgbaColor.get(1));
                int blue = Integer.parseInt(rgbaColor.get(2));
                // The cast truncates: alpha 0.5 gives 127.5, which becomes 127.
                int opacity = (int)(opacityFloat * 255);
                try {
                    if(!textOrNot) {
                        view.setBackgroundColor(Color.argb(opacity, red, green, blue));
                    }
                    else {
                        ((TextView)view).setTextColor(Color.argb(opacity, red, green, blue));
                    }
                } catch (Exception e) { Logger.log(Logger.LogLevel.ERROR, "NV-FSPT", "Error7 = " + e, 0);}

                return Color.argb(opacity, red, green, blue);
            }
        }
        return Color.WHITE;
    }

    /**
     * Parses the same "#..." and "rgba(...)" forms as applyColor, but onto a drawable and without
     * the button alpha rule. Every parse failure inside is logged and leaves the drawable's colour
     * unchanged, and an empty string changes nothing.
     */
    public void applyBackground(String color, GradientDrawable drawable) {
        if(color.length() != 0) {
            try {
                if(color.substring(0, 1).equals("#")) {
                    drawable.setColor(Color.parseColor(color));
                } else if(color.substring(0, 1).equals("r")) {
                    color = color.substring(5, color.length() - 1);
                    List<String> rgbaColor = Arrays.asList(color.split(","));
                    float opacityFloat = Float.parseFloat(rgbaColor.get(3));
                    int red = Integer.parseInt(rgbaColor.get(0));
                    int green = Integer.parseInt(rgbaColor.get(1));
                    int blue = Integer.parseInt(rgbaColor.get(2));
                    int opacity = (int) (opacityFloat * 255);
                    drawable.setColor(Color.argb(opacity, red, green, blue));
                }
            } catch (Exception e) { Logger.log(Logger.LogLevel.ERROR, "NV-FSPT", "Error8 = " + e, 0);}
        }
    }
}
