/*
 * Shows an in-app campaign as a full-screen activity, taking the session, popup details, load type
 * and tokens from the notifier that InAppHandler holds. onCreate copies those values into fields
 * and then builds the whole view tree in code through createContentView; any exception in that
 * step finishes the activity. Load type 0 shows a WebView, either a survey page whose query string
 * is built from stored preferences and device data or inline HTML, with an optional row of
 * buttons; load type 1 shows a clickable image. Click handlers mark the session as a unique or
 * repeat click, report the display and record a dismissal through the notifier, while applyColor
 * turns hex or rgba strings into colors.
 */
package io.github.elnerix.inapp;

import android.annotation.SuppressLint;
import io.github.elnerix.internal.ManifestConfig;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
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

import io.github.elnerix.NotifyVisitorsImpl;
import io.github.elnerix.R;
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

public class FullScreenPopup extends Activity {

    /**
     * Serves two purposes: it is the authority of the survey URL, and isPopupServiceUrl checks it
     * to decide whether a page may keep the JavaScript bridge.
     */
    private static final String POPUP_SERVICE_HOST = "mobile.popup-service.example";

    InAppHandler inAppHandler;
    /**
     * Session read from the notifier; it supplies the context, the preferences and the click
     * bookkeeping used by every handler below.
     */
    InAppManager session;
    NotificationDetails popupData;
    JSONObject tokens;
    /**
     * Load type from the notifier: 0 builds the web layout and 1 builds the image layout; any
     * other value leaves the content area empty.
     */
    int popupType;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        try {
            // getActionBar returns null when the theme has no action bar, so the call can throw;
            // the error is only logged and setup continues.
            getActionBar().hide();
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-FSP", "Error1 = " + e, 0);
        }

        inAppHandler = InAppHandler.getInstance();
        // The fields must be filled before createContentView, which reads all of them. Any failure
        // here or while building views, including a missing notifier value, finishes the activity
        // so no partly built popup is shown.
        try {
            session = inAppHandler.notifier.get().host;
            popupData = inAppHandler.notifier.get().details;
            popupType = inAppHandler.notifier.get().loadType;
            tokens = inAppHandler.notifier.get().tokens;

            View viewContent = createContentView();

            setContentView(viewContent);

        } catch (Exception e) {
            finish();
        }

    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public View createContentView() {

        // Most views are created with the session's context, but the WebView and ImageView further
        // down are created with this activity.
        Context context = session.context;

        RelativeLayout rLMain = new RelativeLayout(context);
        RelativeLayout.LayoutParams rLMainParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        rLMain.setLayoutParams(rLMainParams);

        // Set background color of rLMain
        rLMain.setBackgroundColor(Color.parseColor("#CC000000"));

        String colors = popupData.bgColor;

        // ParentLayout
        RelativeLayout rlCustomIn = new RelativeLayout(context);
        RelativeLayout.LayoutParams rlCustomInParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        DisplayMetrics display = context.getResources().getDisplayMetrics();

        // The width, minus two pixels for the one-pixel padding on each side, is passed to the
        // button setup; the height sizes the content area.
        int width = display.widthPixels;
        int height = display.heightPixels;

        rlCustomIn.setLayoutParams(rlCustomInParams);
        rlCustomIn.setPadding(1, 1, 1, 1);

        //Background Color of  Main Layout
        colors = popupData.bgColor;

        // Only web popups paint bgColor on the inner layout. Image popups keep the translucent
        // backdrop that was set on rLMain.
        if (popupType == 0) {
            applyColor(colors, rlCustomIn, false, false);
        }

        RelativeLayout rlContent = new RelativeLayout(context);
        RelativeLayout.LayoutParams rlContentParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, height * 6);
        // The content is pinned to the top, and the button row is pinned to the bottom, so the two
        // share one parent.
        rlContentParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        rlContent.setLayoutParams(rlContentParams);

        RelativeLayout btmBtnRL = new RelativeLayout(context);
        RelativeLayout.LayoutParams btmBtnRLParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        btmBtnRLParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        btmBtnRL.setLayoutParams(btmBtnRLParams);

        LinearLayout llbtn = new LinearLayout(context);
        LinearLayout llspace = new LinearLayout(context);

        TextView tvShowbtn = new TextView(context);
        tvShowbtn.setPadding(25, 18, 25, 18);
        tvShowbtn.setTextSize(17);

        TextView tvShowbtn1 = new TextView(context);
        tvShowbtn1.setPadding(25, 18, 25, 18);
        tvShowbtn1.setTextSize(17);

        final WebView webView = new WebView(this);
        webView.setBackgroundColor(Color.TRANSPARENT);
        ImageView imageView = new ImageView(this);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        if (popupType == 0) {
            // Template "102" loads a remote survey page with the JavaScript bridge; template "4"
            // renders the description as inline HTML.
            if (popupData.template.equals("102")) {

                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {

                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Each navigation is checked again: the "NV" bridge is attached only for
                        // https URLs on the popup service host and removed for any other URL.
                        // Returning true stops the WebView from loading the URL on its own, so the
                        // explicit loadUrl is the only load.
                        if (isPopupServiceUrl(url)) {
                            view.addJavascriptInterface(inAppHandler.notifier.get().jsBridge, "NV");
                        } else {
                            view.removeJavascriptInterface("NV");
                        }
                        view.loadUrl(url);
                        return true;
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {

                    }
                });

                // The brand id defaults to 0 when none is stored and is sent as the brandid
                // parameter.
                int bid = session.prefs.getInt("bid", 0);

                webView.getSettings().setJavaScriptEnabled(true);
                // The notification id and session are stored on the shared notifier before the
                // bridge is exposed to the first page.
                inAppHandler.notifier.get().notificationId = popupData.notificationId;
                inAppHandler.notifier.get().host = session;
                webView.addJavascriptInterface(inAppHandler.notifier.get().jsBridge, "NV");


                // cookiesFromPref stays null if CampaignSessionManager throws, and the cookieData
                // parameter is then left out of the query.
                String cookiesFromPref = null;
                try {
                    CampaignSessionManager campaignSessionManager = new CampaignSessionManager(context);
                    cookiesFromPref = campaignSessionManager.getCookieHeader();
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-FSP", "Error8 = " + e, 0);
                }


                String packageId = null;
                String appActName = null;
                int appVersion = 0;
                double osVersion = 0;
                JSONObject deviceInfo = null;
                int gmtOff = 0;
                // If a call fails partway, the values already read are kept and the rest keep
                // their defaults (null or 0). The optional parameters below test each value for
                // null or empty.
                try {
                    AppHelper appHelper = AppHelper.getInstance(context);
                    packageId = appHelper.getPackageName();
                    appActName = ActivityConstants.activityName;
                    appVersion = appHelper.getVersionCode();
                    osVersion = appHelper.getOsVersion();
                    DeviceInfoProvider deviceInfoProvider = DeviceInfoProvider.create(NotifyVisitorsImpl.getAppContext());
                    deviceInfo = deviceInfoProvider.getDeviceInfo();
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-FSP", "Error9 = " + e, 0);
                }

                try {
                    TimeZone tzUTC = TimeZone.getTimeZone("UTC");
                    int utc = tzUTC.getRawOffset();
                    TimeZone tzLocal = TimeZone.getDefault();
                    int localOffset = tzLocal.getRawOffset();
                    // The raw offset of UTC is 0, so the result is the negated local offset in
                    // minutes. For example, UTC+5:30 has a raw offset of 19,800,000 ms, giving (0
                    // - 19800000) / 60000 = -330. getRawOffset ignores daylight saving.
                    gmtOff = (utc - localOffset) / (60 * 1000);
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-FSP", "Error10 = " + e, 0);
                }

                String androidId;
                String userID, language, mode, clickID;
                boolean allCheckFlag;
                try {
                    // Missing preferences become empty strings, and these are still sent as empty
                    // query parameters.
                    androidId = session.prefs.getString("ANDROID_ID", "");
                    userID = session.prefs.getString("userID", "");
                    language = Locale.getDefault().getDisplayLanguage();
                    mode = session.prefs.getString("mode", "");
                    clickID = session.prefs.getString("nv_anal_id", "");
                    allCheckFlag = session.prefs.getBoolean("ClickIdCheck", false);

                    // Uri.Builder percent-encodes each query value, so JSON text and cookie
                    // headers can be appended as they are.
                    Uri.Builder builder = new Uri.Builder();
                    builder.scheme("https")
                            .authority(POPUP_SERVICE_HOST)
                            .path("user/survey/modal")
                            .appendQueryParameter("device", "1")
                            .appendQueryParameter("brandid", bid + "")
                            .appendQueryParameter("notificationid", popupData.notificationId)
                            .appendQueryParameter("sdk_version", "5.0.12")
                            .appendQueryParameter("deviceID", androidId)
                            .appendQueryParameter("userID", userID)
                            .appendQueryParameter("gmOffset", String.valueOf(gmtOff))
                            .appendQueryParameter("clickID", clickID)
                            .appendQueryParameter("language", language)
                            .appendQueryParameter("mode", mode)
                            .appendQueryParameter("app_version", String.valueOf(appVersion))
                            .appendQueryParameter("os_version", String.valueOf(osVersion));

                    // The five optional parameters are added only when their values exist and are
                    // non-empty, so a failed lookup above simply drops them.
                    if (cookiesFromPref != null && !cookiesFromPref.isEmpty()) {
                        builder.appendQueryParameter("cookieData", cookiesFromPref);
                    }
                    if (tokens != null && tokens.length() != 0) {
                        builder.appendQueryParameter("tokens", tokens.toString());
                    }
                    if (packageId != null && !packageId.isEmpty()) {
                        builder.appendQueryParameter("mobile_app_id", packageId);
                    }
                    if (deviceInfo != null && deviceInfo.length() > 0) {
                        builder.appendQueryParameter("device_info", deviceInfo.toString());
                    }
                    if (appActName != null && !appActName.isEmpty()) {
                        builder.appendQueryParameter("screen_name", appActName);
                    }

                    // The built URI is passed through ManifestConfig.serverUrl before it is
                    // loaded. A malformed result makes new URL throw, the error is logged and no
                    // page is loaded.
                    URL url = new URL(ManifestConfig.serverUrl(context, builder.build().toString()));
                    // When no click id is stored and the check has not finished, the page loads
                    // once the check is done, with the click id it stored; onCreate goes on.
                    InAppNotifier.loadSurveyPage(webView, session.prefs, url.toString(), clickID.isEmpty() && !allCheckFlag);
                    // The details are written back to the notifier after the load is handed off.
                    inAppHandler.notifier.get().details = popupData;
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-FSP", "Error2 = " + e, 0);
                }

            } else if (popupData.template.equals("4")) {
                // Inline HTML is loaded with a null base URL. This branch neither enables
                // JavaScript nor attaches the bridge.
                webView.loadDataWithBaseURL(null, popupData.description, "text/html", "UTF-8", null);
            }

            // Buttons are prepared for both web templates, but the row is added to the layout only
            // for template "4", and only when it has a label.
            PopupTemplate popupTemplate = new PopupTemplate();
            popupTemplate.setupButtons(popupData, llbtn, llspace, tvShowbtn, tvShowbtn1, width - 2);
            colors = popupData.bgColor;
            // The button row is painted with the same bgColor as the content behind it.
            applyColor(colors, btmBtnRL, false, false);

        } else if (popupType == 1) {

            inAppHandler.notifier.get().loadImageInto(imageView, popupData.description,
                    this, null, null, null);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The tag must be set before displayNotification, which reports the click. The
                    // first click on this notification id counts as "uniqueClick" and later clicks
                    // as "click".
                    if (session.isFirstClick(popupData.notificationId))
                        session.notificationTag = "uniqueClick";
                    else
                        session.notificationTag = "click";

                    session.displayNotification(popupData);

                    inAppHandler.notifier.get().handlePrimaryAction(popupData, context, rLMain);
                    try {
                        // JSONObject.getString throws when "dismiss" is absent. In that case the
                        // error is logged and the popup stays open. finish does not return early,
                        // so the dismissal below is recorded either way.
                        String dismiss = popupData.actionExtra.getString("dismiss");
                        if (dismiss != null && dismiss.equals("1")) {
                            finish();
                        }
                    } catch (Exception e) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-FSP", "Error3 = " + e, 0);
                    }
                    inAppHandler.notifier.get().recordDismissal(popupData, session, "actionBtn", false);
                }
            });
        }


        // FOR FULL SCREEN POPUP
        RelativeLayout.LayoutParams closeRLParams;

        // The close area is meant for the top-right corner, with a 5-pixel margin and an 11-pixel
        // padding that enlarges the touch target around the icon.
        final RelativeLayout closeRL = new RelativeLayout(context);
        closeRLParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        closeRLParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeRLParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeRLParams.setMargins(5, 5, 5, 5);

        closeRL.setLayoutParams(closeRLParams);
        closeRL.setPadding(11, 11, 11, 11);
        closeRL.setBackgroundColor(Color.TRANSPARENT);

        // Cross Image ........................................

        ImageView closeIV = new ImageView(context);

        // The icon size is given in raw pixels, 30 by 30, not in dp.
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(30, 30);
        closeIV.setLayoutParams(closeParams);

        closeIV.setImageResource(R.drawable.cross_nv_new);

        colors = popupData.fontColor;
        // The call is used only for its return value. With a null view, the attempt to paint
        // throws inside applyColor's try, is logged, and the parsed color is still returned; an
        // empty fontColor gives white.
        int color = applyColor(colors, null, false, false);
        closeIV.setColorFilter(color);

        closeRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The dismissal is recorded before finish. If recording fails, the error is
                    // logged and the popup still closes.
                    inAppHandler.notifier.get().recordDismissal(popupData, session, "crossBtn", false);
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-FSP", "Error4 = " + e, 0);
                }

                finish();
            }
        });

        // Only one content view is added: the WebView for load type 0 or the image for load type
        // 1.
        if (popupType == 0) {
            rlContent.addView(webView);
        } else if (popupType == 1) {
            rlContent.addView(imageView);
        }

        tvShowbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The primary button reports the click the same way as the image, but it does not
                // finish the activity itself.
                if (session.isFirstClick(popupData.notificationId))
                    session.notificationTag = "uniqueClick";
                else
                    session.notificationTag = "click";

                session.displayNotification(popupData);

                inAppHandler.notifier.get().handlePrimaryAction(popupData, context, rLMain);
                inAppHandler.notifier.get().recordDismissal(popupData, session, "actionBtn", false);
            }
        });

        tvShowbtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The secondary button follows the same click bookkeeping and hands off to
                // handleSecondaryAction instead of the primary action.
                if (session.isFirstClick(popupData.notificationId))
                    session.notificationTag = "uniqueClick";
                else
                    session.notificationTag = "click";

                session.displayNotification(popupData);

                inAppHandler.notifier.get().handleSecondaryAction(popupData, context, rLMain);
                inAppHandler.notifier.get().recordDismissal(popupData, session, "actionBtn", false);
            }
        });


        rlCustomIn.addView(rlContent);
        // The button row is shown only when at least one of the two labels is non-empty and the
        // popup is template "4" with load type 0.
        if ((popupData.actionText != null && !popupData.actionText.isEmpty()) || (popupData.actionTextTwo != null && !popupData.actionTextTwo.isEmpty())) {
            if (popupData.template.equals("4") && popupType == 0) {
                btmBtnRL.addView(llbtn);
                rlCustomIn.addView(btmBtnRL);
            }
        }
        rLMain.addView(rlCustomIn);

        // The close button is handed to the notifier together with closeRL and rlContent; closeRL
        // is not added to the layout here.
        inAppHandler.notifier.get().setupCloseButton(popupData, closeRL, closeIV, rlContent);

        return rLMain;
    }

    /**
     * A null URL returns false. The scheme and host are compared without regard to case, so an
     * http URL or any other host, including a subdomain, returns false.
     */
    private static boolean isPopupServiceUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        return "https".equalsIgnoreCase(uri.getScheme())
                && POPUP_SERVICE_HOST.equalsIgnoreCase(uri.getHost());
    }

    /**
     * Parses a color string and, when a view is given, paints it as the background, or as the text
     * color when text is true, in which case the view must be a TextView. A leading "#" goes
     * through Color.parseColor; a leading "r" is read as rgba(r,g,b,a); any other prefix, or an
     * empty string, returns white without painting. button raises a zero alpha to fully opaque.
     */
    public int applyColor(String colors, View view, boolean text, boolean button) {
        if (colors.length() != 0) {
            if ((colors.substring(0, 1)).equals("#")) {
                try {
                    if (!text) {
                        view.setBackgroundColor(Color.parseColor(colors));
                    } else {
                        TextView tv = (TextView) view;
                        tv.setTextColor(Color.parseColor(colors));
                    }
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-FSP", "Error5 = " + e, 0);
                }
                return (Color.parseColor(colors));

            } else if ((colors.substring(0, 1)).equals("r")) {

                // The first five characters and the last one are cut off, leaving the
                // comma-separated numbers. For example, "rgba(255,0,0,0.5)" becomes "255,0,0,0.5",
                // which gives red 255 with alpha (int) 127.5 = 127.
                colors = colors.substring(5, colors.length() - 1);
                List<String> rgbaList = Arrays.asList(colors.split(","));
                // The fourth value is required; a string with only three parts throws
                // IndexOutOfBoundsException here, outside the try.
                float alphas = Float.parseFloat(rgbaList.get(3));

                if (button && alphas == 0) {
                    alphas = 1;
                }

                int red = Integer.parseInt(rgbaList.get(0));
                int green = Integer.parseInt(rgbaList.get(1));
                int blue = Integer.parseInt(rgbaList.get(2));

                // Alpha is scaled from 0..1 to 0..255, so an alpha of 0.8 becomes 204. A button
                // with alpha 0 is raised to 1 first and so is drawn opaque.
                int alpha = (int) ((alphas) * 255.0f);

                try {
                    if (!text) {
                        view.setBackgroundColor(Color.argb(alpha, red, green, blue));
                    } else {
                        TextView tv = (TextView) view;
                        tv.setTextColor(Color.argb(alpha, red, green, blue));
                    }
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-FSP", "Error6 = " + e, 0);
                }
                // The same color is returned whether or not painting succeeded, so a caller with a
                // null view still gets the parsed value.
                return (Color.argb(alpha, red, green, blue));
            }
        }
        // White is the fallback for an empty string or any prefix other than "#" or "r".
        return Color.WHITE;
    }


}
