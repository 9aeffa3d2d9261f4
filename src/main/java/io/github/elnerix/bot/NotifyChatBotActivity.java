/*
 * Shows a chatbot page in a full-screen Activity: a spinner first, then a header bar and a
 * WebView. onCreate builds the layout, and loadChatData checks the "chat_screen_name" extra. A
 * worker thread then reads the stored chatbot JSON file and walks it to a story ID and the
 * header's name, icon and colors, then posts addChatView to the main thread. setupWebView builds
 * the chat URL on another worker thread and posts the load back. Loaded links starting with
 * "nvinapp" are parsed into JSON for NotifyVisitorsImpl.chatBotClickListener; other links open
 * through an ACTION_VIEW intent. Failures end in showFailure, which shows a toast and finishes the
 * Activity.
 */
package io.github.elnerix.bot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import io.github.elnerix.NotifyVisitorsImpl;
import io.github.elnerix.internal.CampaignSessionManager;
import io.github.elnerix.internal.Logger;
import io.github.elnerix.internal.ManifestConfig;
import io.github.elnerix.internal.PrefsStore;
import io.github.elnerix.util.AppHelper;
import io.github.elnerix.util.IconLoader;

import java.net.URL;

import org.json.JSONObject;

/**
 * Fields written by the worker threads (storyId and the header values) are read on the main thread
 * only from runnables posted after the writes.
 */
public class NotifyChatBotActivity extends Activity {
    /**
     * Vertical container whose children are added in this order: the loader, the header bar, then
     * the white WebView container.
     */
    LinearLayout rootLayout;
    /**
     * botName starts as "Chat", but the chat_window lookup overwrites it with getString, which
     * throws when "bot_name" is missing.
     */
    private String storyId, botName = "Chat", botIcon, headBgColor, headTextColor, screenName;
    private ProgressBar progressBar;
    private RelativeLayout loadingLayout;

    /**
     * Adds a full-size RelativeLayout with a centered spinner as the first child of rootLayout, so
     * rootLayout must already exist; errors are only logged, leaving progressBar or loadingLayout
     * null, which the later null checks allow for.
     */
    private void addLoader() {
        try {
            loadingLayout = new RelativeLayout(this);
            RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            loadingParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            loadingLayout.setLayoutParams(loadingParams);
            loadingLayout.setGravity(Gravity.CENTER);

            // The loader is added before its spinner, so removing loadingLayout later takes the
            // spinner with it.
            rootLayout.addView(loadingLayout);

            progressBar = new ProgressBar(NotifyChatBotActivity.this, null, android.R.attr.progressBarStyleInverse);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setMax(100);
            loadingLayout.addView(progressBar);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, TAG_NCBA, "Error2 = " + e, 0);
        }
    }

    /**
     * Checks the launch extras on the main thread, calling showFailure(false) directly; failures
     * on the worker thread below use showFailure(true) so the UI work is posted to the main
     * looper.
     */
    private void loadChatData() {
        if (getIntent() == null || getIntent().getExtras() == null) {
            Logger.log(Logger.LogLevel.ERROR, TAG_NCBA, "Error5 = ChatBot --> No data found, to show view..", 0);
            showFailure(false);
            return;
        } else {
            Bundle bundle = getIntent().getExtras();
            // An extras bundle that exists but is empty is treated the same as no extras.
            if (bundle != null && !bundle.isEmpty()) {
                screenName = bundle.getString("chat_screen_name");

                // Without a screen name there is no key for the "integrations" lookup, so the
                // Activity closes at once.
                if (screenName == null || screenName.isEmpty()) {
                    showFailure(false);
                    Logger.log(Logger.LogLevel.ERROR, TAG_NCBA, "Error3 = To use Acme's ChatBot, ScreenName is **MANDATORY**", 0);
                    return;
                }
            } else {
                Logger.log(Logger.LogLevel.ERROR, TAG_NCBA, "Error4 = ChatBot --> No data found, to show view.", 0);
                showFailure(false);
                return;
            }
        }

        // Reading the file and walking the JSON run off the main thread; any JSONException from a
        // getJSONObject or getString call on a missing key reaches the outer catch and closes the
        // page.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject json = null;
                try {
                    // If the read throws, json stays null, so the "No DATA" branch at the end also
                    // reports the failure, after this one.
                    try {
                        json = AppHelper.getInstance(NotifyChatBotActivity.this).readJsonObjectFile("nv_chatbot_data");
                    } catch (Exception e) {
                        showFailure(true);
                        Logger.log(Logger.LogLevel.ERROR, TAG_NCBA, "Acme's CHAT-BOT data doesn't EXIST!!!", 0);
                    }
                    // Expected shape:
                    // {"integrations":{"<screen>":{"storyID":"s1"}},"stories":{"s1":{"settings":{"chat_window":{"bot_name":..,"bot_icon":..,"head_bgcolor":..,"head_text_color":..}}}}}.
                    if (json != null && json.length() > 0) {
                        boolean isIntegrations = json.has("integrations");
                        if (isIntegrations) {
                            JSONObject integrationsJSON = json.getJSONObject("integrations");
                            // The screen name from the extras must match a key under
                            // "integrations" exactly, including case.
                            if (integrationsJSON.length() > 0 && integrationsJSON.has(screenName)) {
                                JSONObject scrNameJSON = integrationsJSON.getJSONObject(screenName);
                                if (scrNameJSON.length() > 0 && scrNameJSON.has(JSON_STORY_ID)) {
                                    storyId = scrNameJSON.getString(JSON_STORY_ID);
                                } else {
                                    Logger.log(Logger.LogLevel.ERROR, TAG_NCBA, "Error6 = ChatBot --> No STORY found against ScreenName passed as INPUT. Kindly re-check the ScreenName.", 0);
                                    showFailure(true);
                                }
                            } else {
                                Logger.log(Logger.LogLevel.ERROR, TAG_NCBA, "Error7 = ChatBot --> No dat found for integrations!!", 0);
                                showFailure(true);
                            }
                        } else {
                            Logger.log(Logger.LogLevel.ERROR, TAG_NCBA, "Error8 = ChatBot --> integrations ISSUE Found!!", 0);
                            showFailure(true);
                        }

                        // The stories walk runs whatever the outcome of the integrations branch
                        // above, using storyId as that branch left it.
                        if (json.has(JSON_STORIES)) {
                            JSONObject storiesJSON = json.getJSONObject(JSON_STORIES);
                            if (storiesJSON.length() > 0 && storiesJSON.has(storyId)) {
                                JSONObject storyData = storiesJSON.getJSONObject(storyId);

                                if (storyData.length() > 0 && storyData.has(JSON_SETTINGS)) {
                                    JSONObject settingsJSON = storyData.getJSONObject(JSON_SETTINGS);

                                    if (settingsJSON.length() > 0 && settingsJSON.has(JSON_CHAT_WINDOWS)) {
                                        JSONObject windowsJSON = settingsJSON.getJSONObject(JSON_CHAT_WINDOWS);

                                        if (windowsJSON.length() > 0) {
                                            // All four keys are required: getString throws on any
                                            // missing one, which is logged as Error15 and closes
                                            // the page.
                                            botName = windowsJSON.getString(JSON_BOT_NAME);
                                            botIcon = windowsJSON.getString(JSON_BOT_ICON);
                                            headBgColor = windowsJSON.getString(JSON_HEAD_BG_COLOR);
                                            headTextColor = windowsJSON.getString(JSON_HEAD_TEXT_COLOR);
                                            // Views may only be changed on the main thread; the
                                            // four fields are assigned before this post, so
                                            // addChatView sees them.
                                            new Handler(getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    addChatView();
                                                }
                                            });
                                        } else {
                                            Logger.log(Logger.LogLevel.ERROR, TAG_NCBA, "Error9 = ChatBot --> windows data not Found!!", 0);
                                            showFailure(true);
                                        }
                                    } else {
                                        Logger.log(Logger.LogLevel.ERROR, TAG_NCBA, "Error10 = ChatBot --> settings ISSUE Found!!", 0);
                                        showFailure(true);
                                    }
                                } else {
                                    Logger.log(Logger.LogLevel.ERROR, TAG_NCBA, "Error11 = ChatBot --> storiesID's data ISSUE Found!!", 0);
                                    showFailure(true);
                                }
                            } else {
                                Logger.log(Logger.LogLevel.ERROR, TAG_NCBA, "Error12 = ChatBot --> stories ISSUE Found!!", 0);
                                showFailure(true);
                            }
                        } else {
                            Logger.log(Logger.LogLevel.ERROR, TAG_NCBA, "Error13 = ChatBot --> Not found any stories!!", 0);
                            showFailure(true);
                        }
                    } else {
                        Logger.log(Logger.LogLevel.ERROR, TAG_NCBA, "Error14 = No DATA found for ChatBot.", 0);
                        showFailure(true);
                    }
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, TAG_NCBA, "Error15 = " + e, 0);
                    showFailure(true);
                }
            }
        }).start();
    }

    /**
     * This method needs to be called once all the data has been collected, which is required to show the ChatBot View.
     */
    private void addChatView() {
        // A failure here is only logged, so the page stays open showing the spinner.
        try {
            // The header color from the chat data is known now.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                applyStatusBarColor();
            }
            // The loader was added first at full height, so this header and the web container
            // under it come into view once the loader is removed.
            rootLayout.addView(
                    ActionBarFactory.forActivity(NotifyChatBotActivity.this).createActionBar(
                            headBgColor, botName, headTextColor, botIcon
                    ));

            // Set up the WebView
            setupWebView();
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, TAG_NCBA, "Error16 = " + e, 0);
        }
    }

    /**
     * This method is used to set the color of the status bar.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void applyStatusBarColor() {
        try {
            Window window = this.getWindow();
            // getIdentifier returns 0 when the app defines no color named nvCBStatusBarColor.
            int sbColorKey = getResources().getIdentifier("nvCBStatusBarColor", "color", getPackageName());

            // Precedence: the chat data's head_bgcolor, then the app's nvCBStatusBarColor
            // resource, then a fixed blue; a malformed color string makes parseColor throw, which
            // is logged and leaves the bar unchanged.
            if (headBgColor != null && !headBgColor.isEmpty()) {
                window.setStatusBarColor(Color.parseColor(headBgColor));
            } else {
                if (sbColorKey != 0) {
                    window.setStatusBarColor(getResources().getColor(sbColorKey));
                } else {
                    window.setStatusBarColor(Color.parseColor("#1890ff"));
                }
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, TAG_NCBA, "Error17 = " + e, 0);
        }
    }

    /**
     * This method is used to load the ChatBot web URL into WebView and bind the functions for various operation like onPageLoaded(),
     * shouldOverrideUrlLoading(), etc.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        // Full-size white container that holds the WebView and becomes the third child of
        // rootLayout.
        RelativeLayout nvChatRL = new RelativeLayout(this);
        RelativeLayout.LayoutParams nvChatRL_params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        nvChatRL.setLayoutParams(nvChatRL_params);
        nvChatRL.setBackgroundColor(Color.WHITE);
        rootLayout.addView(nvChatRL);

        final WebView webView = new WebView(NotifyChatBotActivity.this);
        RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(webViewParams);
        nvChatRL.addView(webView);
        webView.setWebViewClient(new WebViewClient());

        Logger.log(Logger.LogLevel.INFO, TAG_NCBA, "Is Screen Mode is FullScreen? = " + isFullScreen(), 0);
        // Clearing FLAG_FULLSCREEN brings back the status bar colored by applyStatusBarColor while
        // the chat is shown.
        if (isFullScreen()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Config, session and preference reads run off the main thread; only the final loadUrl is
        // posted back, since the WebView must be used on its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ManifestConfig manifestConfig = new ManifestConfig(NotifyChatBotActivity.this);
                    int bid = manifestConfig.getBid();
                    String cookieDataStr = null;
                    try {
                        CampaignSessionManager sessionManager = new CampaignSessionManager(NotifyChatBotActivity.this);
                        // A session error leaves cookieDataStr null, so the URL is simply built
                        // without cookieData.
                        cookieDataStr = sessionManager.getCookieHeader();
                    } catch (Exception e) {
                        Logger.log(Logger.LogLevel.ERROR, TAG_NCBA, "Error24 = " + e, 0);
                    }

                    // When no ANDROID_ID is stored, deviceID is an empty string and is still sent
                    // as an empty parameter.
                    String deviceID = new PrefsStore(NotifyChatBotActivity.this).getPrefs().getString("ANDROID_ID", "");
                    // A bid of 0 or a missing storyId means no chat URL can be built, so the page
                    // closes; the failure is posted so showFailure(false) runs on the main thread.
                    if (bid != 0 && storyId != null && !storyId.isEmpty()) {
                        // Example: bid 42 and storyId "s1" give a query starting
                        // brandID=42&storyID=s1, then the version, deviceID and device=1;
                        // cookieData is added only when present, and Uri.Builder encodes each
                        // value.
                        Uri.Builder urlBuilder = new Uri.Builder()
                                .scheme("https")
                                .authority("livechat.acme.example")
                                .path("api/chatbot/template")
                                .appendQueryParameter("brandID", String.valueOf(bid))
                                .appendQueryParameter("storyID", storyId)
                                .appendQueryParameter("sdk_version", "5.0.12")
                                .appendQueryParameter("deviceID", deviceID)
                                .appendQueryParameter("device", "1");
                        if (cookieDataStr != null && !cookieDataStr.isEmpty()) {
                            urlBuilder.appendQueryParameter("cookieData", cookieDataStr);
                        }
                        // The built string goes through ManifestConfig.serverUrl before becoming a
                        // URL; a malformed result throws and reaches the catch below.
                        final URL url = new URL(ManifestConfig.serverUrl(NotifyChatBotActivity.this, urlBuilder.build().toString()));
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl(String.valueOf(url));
                            }
                        });
                    } else {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Logger.log(Logger.LogLevel.INFO, TAG_NCBA, "Found issue, either with the BrandID or with the StoryID. Kindly re-check.", 0);
                                showFailure(false);
                            }
                        });
                    }
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, TAG_NCBA, "Error18 = " + e, 0);
                    // Still on the worker thread here, so the failure is posted to the main
                    // looper.
                    showFailure(true);
                }
            }
        }).start();

        // These settings run on the main thread before this method returns, so they are in place
        // before the posted loadUrl can run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // Remote debugging of the page is turned on only for debuggable app builds on API 19 and
        // above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // This client replaces the plain WebViewClient set when the WebView was created.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Removing the loader uncovers the header and the loaded chat page.
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                if (loadingLayout != null && rootLayout != null) {
                    rootLayout.removeView(loadingLayout);
                }
            }

            // Returning true stops the WebView from loading the URL itself; when handling throws,
            // false lets the WebView load it instead.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.log(Logger.LogLevel.DEBUG, TAG_NCBA, "Load URL in Bots' WebView = " + url, 2);
                try {
                    // The prefix check is case-sensitive and matches any URL beginning with
                    // "nvinapp", not only the exact scheme.
                    if (url.startsWith("nvinapp")) {
                        handleInAppRedirection(url);
                    } else {
                        // If no app handles the URL, startActivity throws, the catch returns
                        // false, and the WebView loads the page itself.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);

                        if (shouldDismissAfterRedirect()) {
                            finish();
                        }
                    }

                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, TAG_NCBA, "Error21 = " + e, 0);
                    return false;
                }

                return true;
            }
        });
    }

    private void handleInAppRedirection(String url) {
        try {
            JSONObject responseJSON = new JSONObject();
            // A URL without "://" makes the index below throw; that is logged and the listener is
            // not called.
            String[] schemeAndRest = url.split("://");
            String[] pathAndQuery = schemeAndRest[1].split("\\?");
            if (pathAndQuery[0].contains("/")) {
                String[] pathSegments = pathAndQuery[0].split("/");
                responseJSON.put("pageToLoad", pathSegments[0]);
                responseJSON.put("fragmentName", pathSegments[1]);
            } else {
                responseJSON.put("pageToLoad", pathAndQuery[0]);
            }

            JSONObject parametersJSON = new JSONObject();
            // The query part is optional
            if (pathAndQuery.length > 1) {
                String[] queryPairs = pathAndQuery[1].split("&");
                for (String pair : queryPairs) {
                    String[] keyValue = pair.split("=");
                    // A pair without "=" throws here, so nothing is sent to the listener for that
                    // URL; a repeated key keeps its last value.
                    parametersJSON.put(keyValue[0], keyValue[1]);
                }
            }

            // The "parameters" key is only added when the query produced at least one pair.
            if (parametersJSON.length() > 0) {
                responseJSON.put("parameters", parametersJSON);
            }

            // Notify the Client through this listener!!!
            NotifyVisitorsImpl.chatBotClickListener.onInAppRedirection(responseJSON);
            // The page closes only after the listener returns; if the listener field is null, the
            // exception is logged and the page stays open.
            if (shouldDismissAfterRedirect()) {
                finish();
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, TAG_NCBA, "Error22 = " + e, 0);
        }
    }

    /**
     * Pass true from worker threads so the view and toast work is posted to the main looper, and
     * false when already on the main thread; both paths hide the spinner, remove the loader, show
     * a toast and finish.
     */
    private void showFailure(boolean isHandlerRequired) {
        if (isHandlerRequired) {
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    if (loadingLayout != null && rootLayout != null) {
                        rootLayout.removeView(loadingLayout);
                    }
                    try {
                        Toast.makeText(NotifyChatBotActivity.this, "Something Went Wrong!!", Toast.LENGTH_SHORT).show();
                        finish();
                    } catch (Exception e) {
                        Logger.log(Logger.LogLevel.ERROR, TAG_NCBA, "Error19 = " + e, 0);
                    }
                }
            });
        } else {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (loadingLayout != null && rootLayout != null) {
                rootLayout.removeView(loadingLayout);
            }
            try {
                Toast.makeText(NotifyChatBotActivity.this, "Something Went Wrong!!", Toast.LENGTH_SHORT).show();
                finish();
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, TAG_NCBA, "Error20 = " + e, 0);
            }
        }
    }

    /**
     * Order matters: rootLayout must exist before setContentView and addLoader, and loadChatData
     * comes last because its failure path removes the loader.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootLayout = new LinearLayout(this);
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        setContentView(rootLayout);

        // At this point headBgColor has not been loaded yet, so the resource or default color
        // applies until addChatView applies it again with the chat data.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Runs before the chat data is read, so only the resource or fixed default color can
            // apply here.
            applyStatusBarColor();
        }

        // Hide the ActionBar
        try {
            if (getActionBar() != null) {
                getActionBar().hide();
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, TAG_NCBA, "Error1 = " + e, 0);
        }

        addLoader();

        // Gets the IconLoader instance before shouldDismissAfterRedirect asks it for a resource
        // ID; the returned value is not kept here.
        IconLoader.getInstance(this);

        loadChatData();
    }

    /**
     * This method is used to decide whether the activity window runs in "Full Screen" mode or not.
     *
     * @return boolean flag
     */
    private boolean isFullScreen() {
        // Tests whether the FLAG_FULLSCREEN bit is set in the current window flags.
        return (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }

    /**
     * This method is used to decide whether ChatBot page should close or not after notifying the Click Redirection info
     * to the Client.
     *
     * @return a boolean value to trigger Activity's finish() operation.
     */
    private boolean shouldDismissAfterRedirect() {
        // Example: an integer resource nvDismissBotPageAfterRedirection of 1 closes the page; 0, 2
        // or no such resource keeps it open, and errors also keep it open.
        boolean isDismiss = false;
        try {
            int resID = IconLoader.getInstance(this).getResourceId("nvDismissBotPageAfterRedirection");
            if (resID == 0) {
                return false; // Default redirection behavior - page should NOT be closed.
            }

            int dismissValue = getResources().getInteger(resID);
            if (dismissValue != 1) {
                return false;
            }

            isDismiss = true;
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, TAG_NCBA, "Error23 = " + e, 0);
        }

        return isDismiss;
    }

    /**
     * Log tag used by every message from this Activity.
     */
    private static final String TAG_NCBA = "NV-NCBA";

    /**
     * Key names used to walk the stored chatbot JSON in loadChatData.
     */
    private static final String JSON_CHAT_WINDOWS = "chat_window";
    private static final String JSON_STORIES = "stories";
    private static final String JSON_STORY_ID = "storyID";
    private static final String JSON_BOT_NAME = "bot_name";
    private static final String JSON_BOT_ICON = "bot_icon";
    private static final String JSON_HEAD_BG_COLOR = "head_bgcolor";
    private static final String JSON_HEAD_TEXT_COLOR = "head_text_color";
    private static final String JSON_SETTINGS = "settings";
}
