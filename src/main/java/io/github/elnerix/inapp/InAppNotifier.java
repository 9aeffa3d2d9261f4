/*
 * Builds in-app campaign messages and shows them inside the host Activity. The forms are a top or
 * bottom banner spliced into the Activity's content view, a dimmed centred popup, a full-screen
 * activity, and one- or two-button dialogs, each filled with HTML in a WebView or with a
 * downloaded image. Every show path tags the notification as a first or repeat view on the
 * InAppManager and reports it through displayNotification. Taps tag a click and run
 * handlePrimaryAction or handleSecondaryAction, which can open a screen, link, app, share sheet,
 * dialer or clipboard copy. recordDismissal then decides when the same notification may come back,
 * using static session lists or a closed list in SharedPreferences. The WebViews expose jsBridge
 * as "NV", and the bridge reads the details and host fields, so each builder sets those fields
 * before a page can call back.
 */
package io.github.elnerix.inapp;

import android.annotation.SuppressLint;
import io.github.elnerix.internal.ManifestConfig;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import io.github.elnerix.R;
import io.github.elnerix.NotifyVisitorsImpl;
import io.github.elnerix.constants.ActivityConstants;
import io.github.elnerix.events.ResponseDispatcher;
import io.github.elnerix.internal.CampaignSessionManager;
import io.github.elnerix.internal.DeviceInfoProvider;
import io.github.elnerix.internal.InAppRedirection;
import io.github.elnerix.internal.Logger;
import io.github.elnerix.internal.PrefsStore;
import io.github.elnerix.util.AppHelper;
import io.github.elnerix.util.DateUtils;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance keeps the notification it built last in its fields, so the JavaScript bridge and
 * the full-screen path act on that notification; building another one with the same instance moves
 * them over to the new one.
 */
public class InAppNotifier {
    /**
     * Content kind for the full-screen popup, stored by showFullScreenPopup: 0 for an HTML page
     * and 1 for an image, the same meaning the loadImage argument has in the builders here.
     */
    int loadType;
    /**
     * Id of the notification whose WebView was built last; the alert dialog's positive button
     * passes this field, not details.notificationId, to isFirstClick.
     */
    String notificationId;
    /**
     * Context given to the constructor; the bridge methods, PopupPageLoader and
     * storeClickAndRedirect use it instead of the manager's context, so it must be able to start
     * activities.
     */
    Context context;
    /**
     * Notification that the bridge's stopShowAgain calls act on; each builder that attaches
     * jsBridge to a WebView sets it first, and so does showFullScreenPopup.
     */
    NotificationDetails details;
    /**
     * Manager paired with details and passed on to recordDismissal when a page calls
     * stopShowAgain.
     */
    InAppManager host;
    /**
     * In this class it is read by applyGradientColors: when true the dialog background shape is
     * filled fully transparent instead of with the colour string.
     */
    public boolean transparent = false;
    /**
     * Posts the click and survey events reported from this class.
     */
    ResponseDispatcher analytics;
    /**
     * Tokens stored for the full-screen popup next to loadType; buildPopupView uses its own tokens
     * argument, appending it to the survey URL as JSON text.
     */
    JSONObject tokens;

    /**
     * The context kept here serves the bridge and redirect code; one event dispatcher is created
     * per notifier.
     */
    InAppNotifier(Context context) {
        this.context = context;
        analytics = new ResponseDispatcher();
    }

    // region |---------------------| Javascript Interface |---------------------|
    Object jsBridge = new Object() {
        // Called from page script as NV.openInApp(name): the argument is a fully qualified
        // Activity class name, not a URL, and an unknown class throws ClassNotFoundException,
        // which is logged so nothing opens. Like every bridge method, the WebView calls it on its
        // own background thread rather than the UI thread.
        @JavascriptInterface
        public void openInApp(String url) {
            try {
                // Every bridge action posts the same 'Banner Clicked' event with its own numeric
                // code before acting, so the event is sent even when the launch below fails.
                analytics.postResponse("Banner Clicked", "success", "InApp Banner clicked.", 15.6);

                Intent intent = new Intent(context, Class.forName(url));
                context.startActivity(intent);
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error1 = " + e, 0);
            }
        }

        // Opens the argument with ACTION_VIEW, so any scheme that an installed app handles works;
        // with no handler startActivity throws and the failure is only logged.
        @JavascriptInterface
        public void openWeb(String url) {
            try {
                analytics.postResponse("Banner Clicked", "success", "InApp Banner clicked.", 15.7);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                context.startActivity(intent);
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error2 = " + e, 0);
            }
        }

        // Treats the argument as a package name: it launches that app when it has a launcher
        // entry, otherwise it sends the user to the app's store listing.
        @JavascriptInterface
        public void openThirdPartyApp(String url) {
            try {
                analytics.postResponse("Banner Clicked", "success", "InApp Banner clicked.", 15.8);

                // getLaunchIntentForPackage returns null when the package is not installed or has
                // no launcher activity, which selects the store branch.
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(url);
                if (intent != null) {
                    // We found the activity now start the activity
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else {
                    // Bring user to the market or let them choose an app?
                    openStoreListing(intent, url, context);
                }
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error3 = " + e, 0);
            }
        }

        // Sends the argument as plain text through a chooser, so the user picks the target app
        // each time.
        @JavascriptInterface
        public void share(String url) {
            try {
                analytics.postResponse("Banner Clicked", "success", "InApp Banner clicked.", 15.9);

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, url);
                context.startActivity(Intent.createChooser(sharingIntent, "Share via"));
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error4 = " + e, 0);
            }
        }

        // Prefixes the argument with tel: and opens the dialer with the number filled in;
        // ACTION_DIAL does not place the call, so no phone permission is involved.
        @JavascriptInterface
        public void call(String url) {
            try {
                analytics.postResponse("Banner Clicked", "success", "InApp Banner clicked.", 15.1);

                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + url));
                context.startActivity(intent);
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error5 = " + e, 0);
            }
        }

        // Copies the argument as plain text, then shows a long toast with the app's own
        // 'message_copied' string when the app defines one, else a built-in English text.
        @JavascriptInterface
        public void copyToClipboard(String url) {
            analytics.postResponse("Banner Clicked", "success", "InApp Banner clicked.", 15.11);

            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("label", url);
            clipboard.setPrimaryClip(clip);

            // getIdentifier looks the string up by name in the host app's resources and returns 0
            // when there is none, which selects the default text below.
            int messageCopiedId = context.getResources().getIdentifier("message_copied", "string", context.getPackageName());
            if (messageCopiedId != 0) {
                String message = context.getString(messageCopiedId);

                if (message.isEmpty() || message.equals(null))
                    Toast.makeText(context, "Message has been copied", Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, "Message has been copied", Toast.LENGTH_LONG).show();
            }
        }

        // Page-triggered dismissal: the argument is only logged. It records an action-button
        // dismissal for the details field with the survey-CTA flag set, so the notification id
        // also joins the session survey list unless its repeat rule is '501'.
        @JavascriptInterface
        public void stopShowAgain(String url) {
            Logger.log(Logger.LogLevel.INFO, "NV-PL", "Javascript Function Called from Backend.\nURL = " + url, 2);

            if (details != null)
                Logger.log(Logger.LogLevel.INFO, "NV-PL", "Found ND(s) NOT NULL.", 2);
            else
                Logger.log(Logger.LogLevel.INFO, "NV-PL", "Found ND(s) NULL.", 2);
            recordDismissal(details, host, "actionBtn", true);
        }

        // Same as the one-argument form, for pages that call NV.stopShowAgain() with no value;
        // both overloads are exposed to script.
        @JavascriptInterface
        public void stopShowAgain() {
            Logger.log(Logger.LogLevel.INFO, "NV-PL", "Javascript Function Called from Backend", 2);

            if (details != null)
                Logger.log(Logger.LogLevel.INFO, "NV-PL", "Found ND(s) NOT NULL.", 2);
            else
                Logger.log(Logger.LogLevel.INFO, "NV-PL", "Found ND(s) NULL.", 2);
            recordDismissal(details, host, "actionBtn", true);
        }

        // Forwards the page's survey data string unchanged as the attributes of a 'Survey Attempt'
        // event.
        @JavascriptInterface
        public void surveyAttempt(String surveyData) {
            Logger.log(Logger.LogLevel.INFO, "NV-PL", "Survey Attempted..!", 0);
            analytics.postResponseWithAttributes("Survey Attempt", "success", "Survey attempted successfully.", 14.2, surveyData);
        }

        // Same as surveyAttempt for the final submission, reported as a 'Survey Submit' event.
        @JavascriptInterface
        public void surveySubmit(String surveyData) {
            Logger.log(Logger.LogLevel.INFO, "NV-PL", "Survey Submittted..!", 0);
            analytics.postResponseWithAttributes("Survey Submit", "success", "Survey submitted successfully.", 14.3, surveyData);
        }
        //endregion
    };

    // region |---------------------| InApp Type: Linear Banner |---------------------|
    public void showLinearBanner(NotificationDetails details, InAppManager instance, int loadImage) {
        // Pushes the app's screen down with a banner on top: the first child of the content frame
        // moves into a new vertical LinearLayout below the banner, and that layout becomes the
        // content view. The manager's context must be an Activity, or the cast throws
        // ClassCastException.
        Context mContext = instance.context;
        final Activity activity = (Activity) mContext;
        ViewGroup mViewGroup = activity.findViewById(android.R.id.content);
        // setContentView below replaces the whole content frame, so only this first child is
        // carried into the new layout.
        final View mainView = mViewGroup.getChildAt(0);
        LinearLayout mainLL = new LinearLayout(mContext);
        RelativeLayout.LayoutParams mainParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mainLL.setOrientation(LinearLayout.VERTICAL);
        mainLL.setLayoutParams(mainParams);

        // Full-size params let the moved view fill the height left under the banner.
        mainView.setLayoutParams(mainParams);

        // addView throws IllegalStateException for a view that still has a parent, so the view is
        // detached from the content frame first.
        if (mainView.getParent() != null)
            ((ViewGroup) mainView.getParent()).removeView(mainView);

        //Build Popup View and add it to your main content view
        final View view = buildBannerView(mContext, details, instance, loadImage);

        // The banner starts GONE so the screen first shows the app unchanged; the delayed
        // animation makes it visible.
        view.setVisibility(View.GONE);
        // Banner first and content second, so in the vertical layout the banner sits above the
        // app's screen.
        mainLL.addView(view);
        mainLL.addView(mainView);
        activity.setContentView(mainLL);

        //Animate the popup view to make it appears after some time
        Handler handler = new Handler();
        // After 2000 ms the chosen animation reveals the banner; new Handler() binds to the
        // calling thread's Looper, so this method must run on a thread that has one, normally the
        // UI thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animateBanner(details, activity, view);
            }
        }, 2000);

        // The view is reported at once, before the two-second reveal: the first view of this id is
        // tagged 'uniqueView' and later ones 'view'. displayNotification receives the tag through
        // the shared notificationTag field, so the tag must be set right before the call.
        if (instance.isFirstView(details.notificationId, true))
            instance.notificationTag = "uniqueView";
        else
            instance.notificationTag = "view";
        instance.displayNotification(details);
    }
    //endregion

    //region |---------------------| InApp Type: Relative Banner |---------------------|
    public void showRelativeBanner(NotificationDetails details, InAppManager instance, int loadImage) {
        // Overlays the banner on the bottom edge instead of pushing content: the app's view and
        // the banner share a RelativeLayout, so the banner covers the bottom of the screen rather
        // than shrinking it.
        Context mContext = instance.context;
        final Activity activity = (Activity) mContext;
        ViewGroup mViewGroup = activity.findViewById(android.R.id.content);
        final View mainView = mViewGroup.getChildAt(0);
        RelativeLayout mainLL = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams mainParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mainLL.setLayoutParams(mainParams);

        mainView.setLayoutParams(mainParams);

        if (mainView.getParent() != null)
            ((ViewGroup) mainView.getParent()).removeView(mainView);

        // The app's view is added first so the banner, added later, is drawn over it.
        mainLL.addView(mainView);


        //Build Popup View and add it to your main content view
        final View view = buildBannerView(mContext, details, instance, loadImage);

        view.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // ALIGN_PARENT_BOTTOM with WRAP_CONTENT height pins a banner of its own height to the
        // bottom edge.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        view.setLayoutParams(params);
        mainLL.addView(view);
        activity.setContentView(mainLL);

        //Animate the popup view to make it appears after some time
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animateBanner(details, activity, view);
            }
        }, 2000);

        if (instance.isFirstView(details.notificationId, true))
            instance.notificationTag = "uniqueView";
        else
            instance.notificationTag = "view";
        instance.displayNotification(details);
    }
    //endregion

    // region |---------------------| Animate InApp |---------------------|
    public void animateBanner(NotificationDetails details, Activity activity, View view) {
        //Animate the popup view to make it appears after some time
        String value = details.animation;
        // Maps the animation code to an effect: '0' only makes the view visible, while '1' to '14'
        // also run an animation resource. A code outside that range matches no case, so the view
        // stays GONE; a null code makes the switch throw NullPointerException.
        switch (value) {
            case "0":
                showView(view, activity);
                break;
            case "1":
                animateBounce(view, activity);
                break;
            case "2":
                animateShake(view, activity);
                break;
            case "3":
                animateBottomToTop(view, activity);
                break;
            case "4":
                animateTopToBottom(view, activity);
                break;
            case "5":
                animateRightToLeft(view, activity);
                break;
            case "6":
                animateLeftToRight(view, activity);
                break;
            case "7":
                animateZoomIn(view, activity);
                break;
            case "8":
                animateRollIn(view, activity);
                break;
            case "9":
                animateRotateIn(view, activity);
                break;
            case "10":
                animateRotateInDownLeft(view, activity);
                break;
            case "11":
                animateRotateInDownRight(view, activity);
                break;
            case "12":
                animateRotateInUpLeft(view, activity);
                break;
            case "13":
                animateRotateInUpRight(view, activity);
                break;
            case "14":
                animateZoomRotate(view, activity);
                break;
        }
    }

    /**
     * Only reveals the view; the Activity argument is not used here.
     */
    public void showView(View view, Activity context) {
        if (view.getVisibility() == View.GONE)
            view.setVisibility(View.VISIBLE);
    }

    /**
     * Each effect method first makes a GONE view VISIBLE, since a GONE view is not drawn, then
     * loads its animation resource with the Activity as context and starts it once.
     */
    public void animateBounce(View view, Activity context) {
        if (view.getVisibility() == View.GONE)
            view.setVisibility(View.VISIBLE);

        Animation animate = AnimationUtils.loadAnimation(context, R.anim.bounce);
        view.startAnimation(animate);
    }

    public void animateShake(View view, Activity context) {
        if (view.getVisibility() == View.GONE)
            view.setVisibility(View.VISIBLE);

        Animation animate = AnimationUtils.loadAnimation(context, R.anim.shake);
        view.startAnimation(animate);
    }

    public void animateZoomIn(View view, Activity context) {
        if (view.getVisibility() == View.GONE)
            view.setVisibility(View.VISIBLE);

        Animation animate = AnimationUtils.loadAnimation(context, R.anim.zoom_in);
        view.startAnimation(animate);
    }

    public void animateRollIn(View view, Activity context) {
        if (view.getVisibility() == View.GONE)
            view.setVisibility(View.VISIBLE);

        Animation animate = AnimationUtils.loadAnimation(context, R.anim.rollin);
        view.startAnimation(animate);
    }

    public void animateRotateIn(View view, Activity context) {
        if (view.getVisibility() == View.GONE)
            view.setVisibility(View.VISIBLE);

        Animation animate = AnimationUtils.loadAnimation(context, R.anim.rotate_in);
        view.startAnimation(animate);
    }

    public void animateRotateInDownLeft(View view, Activity context) {
        if (view.getVisibility() == View.GONE)
            view.setVisibility(View.VISIBLE);

        Animation animate = AnimationUtils.loadAnimation(context, R.anim.rotate_in_down_left);
        view.startAnimation(animate);
    }

    public void animateRotateInDownRight(View view, Activity context) {
        if (view.getVisibility() == View.GONE)
            view.setVisibility(View.VISIBLE);

        Animation animate = AnimationUtils.loadAnimation(context, R.anim.rotate_in_down_right);
        view.startAnimation(animate);
    }

    public void animateRotateInUpLeft(View view, Activity context) {
        if (view.getVisibility() == View.GONE)
            view.setVisibility(View.VISIBLE);

        Animation animate = AnimationUtils.loadAnimation(context, R.anim.rotate_in_up_left);
        view.startAnimation(animate);
    }

    public void animateRotateInUpRight(View view, Activity context) {
        if (view.getVisibility() == View.GONE)
            view.setVisibility(View.VISIBLE);

        Animation animate = AnimationUtils.loadAnimation(context, R.anim.rotate_in_up_right);
        view.startAnimation(animate);
    }

    /**
     * The four directional slides share their enter resources with showFullScreenPopup, which
     * passes the same ones to overridePendingTransition for codes 3 to 6.
     */
    public void animateBottomToTop(View view, Activity context) {
        if (view.getVisibility() == View.GONE)
            view.setVisibility(View.VISIBLE);

        Animation animate = AnimationUtils.loadAnimation(context, R.anim.bottom_to_top);
        view.startAnimation(animate);
    }

    public void animateTopToBottom(View view, Activity context) {
        if (view.getVisibility() == View.GONE)
            view.setVisibility(View.VISIBLE);

        Animation animate = AnimationUtils.loadAnimation(context, R.anim.top_to_bottom);
        view.startAnimation(animate);
    }

    public void animateRightToLeft(View view, Activity context) {
        if (view.getVisibility() == View.GONE)
            view.setVisibility(View.VISIBLE);

        Animation animate = AnimationUtils.loadAnimation(context, R.anim.right_to_left);
        view.startAnimation(animate);
    }

    public void animateLeftToRight(View view, Activity context) {
        if (view.getVisibility() == View.GONE)
            view.setVisibility(View.VISIBLE);

        Animation animate = AnimationUtils.loadAnimation(context, R.anim.left_to_right);
        view.startAnimation(animate);
    }

    public void animateZoomRotate(View view, Activity context) {
        if (view.getVisibility() == View.GONE)
            view.setVisibility(View.VISIBLE);

        Animation animate = AnimationUtils.loadAnimation(context, R.anim.zoom_rotate);
        view.startAnimation(animate);
    }
    //endregion

    //region |---------------------| InApp View Type: Banner |---------------------|
    @SuppressLint({"ClickableViewAccessibility", "AddJavascriptInterface", "SetJavaScriptEnabled"})
    public View buildBannerView(final Context context, final NotificationDetails details, final InAppManager instance, int loadImage) {
        // Builds the banner: an outer RelativeLayout in the notification's background colour
        // holding either an HTML WebView (loadImage 0) or a downloaded image (loadImage 1), an
        // empty overlay layer, and a close button attached later. Any other loadImage gives a
        // banner with no content and only the close button.
        final RelativeLayout bannerRL = new RelativeLayout(context);
        RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bannerRL.setLayoutParams(bannerParams);
        String colors = details.bgColor;
        // applyColor both paints bannerRL and returns the int, which is set as the background
        // again; for an rgba string the alpha is kept, e.g. 'rgba(0,0,0,0.5)' gives alpha 127.
        int color = applyColor(colors, bannerRL, false, false);
        bannerRL.setBackgroundColor(color);
        // The banner joins the static notificationViews list when that list exists, so holders of
        // the list can reach every in-app view built here.
        if (NotifyVisitorsImpl.notificationViews != null)
            NotifyVisitorsImpl.notificationViews.add(bannerRL);

        // clickRL has no children; for WebView banners its height is later matched to the page's
        // measured height.
        RelativeLayout clickRL = new RelativeLayout(context);
        RelativeLayout.LayoutParams clickRLParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clickRL.setLayoutParams(clickRLParams);

        if (loadImage == 0) {
            final WebView wv = new WebView(context);
            wv.loadDataWithBaseURL(null, details.description, "text/html", "UTF-8", null);
            wv.getSettings().setJavaScriptEnabled(true);
            // The fields are set before the bridge is attached, because bridge calls from this
            // page read details and host; a notification built later with the same notifier points
            // them at itself instead.
            notificationId = details.notificationId;
            host = instance;
            this.details = details;
            // Page script reaches jsBridge's annotated methods under the global name NV.
            wv.addJavascriptInterface(jsBridge, "NV");
            wv.setBackgroundColor(Color.TRANSPARENT);
            // The listener counts a click and runs the primary action on every ACTION_DOWN; it
            // returns true for every event, so the WebView itself receives none of the touches.
            wv.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (instance.isFirstClick(details.notificationId))
                            instance.notificationTag = "uniqueClick";
                        else
                            instance.notificationTag = "click";
                        instance.displayNotification(details);
                        // bannerRL is passed as the view to hide when the action extra holds
                        // dismiss '1'.
                        handlePrimaryAction(details, context, bannerRL);
                    }
                    return true;
                }
            });

            bannerRL.addView(wv);

            ViewTreeObserver vto = wv.getViewTreeObserver();
            // The pre-draw listener waits for the WebView's first non-zero measured height, sizes
            // clickRL to it and removes itself; returning false cancels each drawing pass until
            // then, so the banner is not drawn with the layer at the wrong height.
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    int height = wv.getMeasuredHeight();
                    if (height != 0) {
                        clickRL.getLayoutParams().height = height;
                        clickRL.requestLayout();
                        wv.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    return false;
                }
            });
        } else if (loadImage == 1) {
            // Image banners use an ImageView filled from the description URL on a background
            // thread; here the whole banner takes the click rather than the image.
            ImageView wv = new ImageView(context);
            wv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // No load listener is passed, so nothing is told when the image arrives; it simply
            // appears in the banner that is already laid out.
            loadImageInto(wv, details.description, context, null, null, null);
            bannerRL.addView(wv);
            bannerRL.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (instance.isFirstClick(details.notificationId))
                        instance.notificationTag = "uniqueClick";
                    else
                        instance.notificationTag = "click";
                    instance.displayNotification(details);
                    handlePrimaryAction(details, context, bannerRL);
                }
            });
        }
        // clickRL is added after the content so it sits above it in the RelativeLayout's drawing
        // order.
        bannerRL.addView(clickRL);

        RelativeLayout closeRL = new RelativeLayout(context);
        RelativeLayout.LayoutParams closeRLParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins, padding and the 25 x 25 icon size are raw pixels, not dp, so the close button's
        // size varies with screen density.
        closeRLParams.setMargins(4, 2, 4, 2);
        closeRLParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Centred vertically on HTML banners; image banners keep it at the top right.
        if (loadImage == 0)
            closeRLParams.addRule(RelativeLayout.CENTER_VERTICAL);
        closeRL.setLayoutParams(closeRLParams);
        closeRL.setPadding(14, 14, 14, 14);
        colors = details.bgColor;
        color = applyColor(colors, closeRL, false, false);
        closeRL.setBackgroundColor(Color.TRANSPARENT);

        final ImageView closeIV = new ImageView(context);
        // The close drawable is looked up by name in the host app's resources; when none is found
        // the ImageView stays empty but its container is still tinted, clickable and added.
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(25, 25);
        closeIV.setLayoutParams(closeParams);
        int crossIconId = context.getResources().getIdentifier("cross_nv_new", "drawable", context.getPackageName());

        if (crossIconId != 0)
            closeIV.setImageResource(crossIconId);

        colors = details.fontColor;
        color = applyColor(colors, null, false, false);
        // The icon is tinted with the notification's font colour.
        closeIV.setColorFilter(color);

        // The tag carries the banner to the click listener, which hides it and records a
        // close-button dismissal, so the repeatClose rule applies.
        closeRL.setTag(bannerRL);
        closeRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RelativeLayout mnRL = (RelativeLayout) view.getTag();
                mnRL.setVisibility(View.GONE);
                recordDismissal(details, instance, "crossBtn", false);
            }
        });
        // The close button is attached to the banner only after setupCloseButton's delay, or never
        // when closeButton is '0'.
        setupCloseButton(details, closeRL, closeIV, bannerRL);

        // The banner is returned detached; the show methods set it GONE, attach it and reveal it.
        return bannerRL;
    }

    /**
     * Starts a new thread running ImageDownloadTask for every call, so images load off the UI
     * thread; the listener, overlay and box are handed to the task for popups and are null for
     * banners.
     */
    public void loadImageInto(final ImageView imageView, final String url, final Context context, final PageLoadListener pageLoadListener, final View popupView, final LinearLayout popupLL) {
        Thread thread = new Thread(new ImageDownloadTask(this, url, context, imageView, pageLoadListener, popupView, popupLL));
        thread.start(); // call run() inside -----
    }

    /**
     * Loads a survey page. While the click id check is pending, a thread waits for ClickIdCheck, so
     * the main thread goes on, and the page then loads with the click id stored by the check.
     */
    static void loadSurveyPage(final WebView wv, final SharedPreferences prefs, final String page, boolean checkPending) {
        // With no pending check the page is loaded as given, on the calling thread.
        if (!checkPending) {
            wv.loadUrl(page);
            return;
        }
        // The worker polls the ClickIdCheck flag every 500 ms with no time limit; an interrupt is
        // only logged and the loop keeps polling.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!prefs.getBoolean("ClickIdCheck", false)) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error50 = " + e, 0);
                    }
                }
                // The URL is rebuilt one parameter at a time so only clickID changes:
                // '...?brandid=7&clickID=' becomes '...?brandid=7&clickID=abc' when nv_anal_id
                // holds 'abc'. Names keep their order, and a name repeated in the query keeps only
                // its first value.
                Uri uri = Uri.parse(page);
                Uri.Builder builder = uri.buildUpon().clearQuery();
                for (String name : uri.getQueryParameterNames())
                    builder.appendQueryParameter(name, name.equals("clickID") ? prefs.getString("nv_anal_id", "") : uri.getQueryParameter(name));
                final String url = builder.build().toString();
                // WebView methods must be called on the UI thread, so the final load is posted to
                // the main Looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        wv.loadUrl(url);
                    }
                });
            }
        }).start();
    }
    //endregion

    //region |---------------------| InApp View Type: Popup |---------------------|
    interface PageLoadListener {
        /**
         * Receives the full-screen overlay to insert and the inner box to animate once the popup
         * content is ready.
         */
        void onPageLoaded(View popupView, LinearLayout popupLL);
    }

    /**
     * Inserts a built popup into the Activity's view tree when its content has loaded; as an inner
     * class it uses the notifier's context and animateBanner.
     */
    class PopupPageLoader implements PageLoadListener {
        Activity activity;
        View mainView;
        RelativeLayout container;
        NotificationDetails details;

        PopupPageLoader(Activity mActivity, NotificationDetails d) {
            activity = mActivity;
            details = d;
        }

        @Override
        public void onPageLoaded(final View popupView, final LinearLayout popupLL) {
            //Initialize the main view of activity
            ViewGroup mViewGroup = activity.findViewById(android.R.id.content);
            // The Activity's current first content child is taken each time this runs, then
            // wrapped together with the popup in a new RelativeLayout that replaces the content
            // view.
            mainView = mViewGroup.getChildAt(0);
            container = new RelativeLayout(context);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            container.setLayoutParams(params);
            FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mainView.setLayoutParams(params1);
            // Detaching first avoids the IllegalStateException that addView throws for a view that
            // already has a parent.
            if (mainView.getParent() != null)
                ((ViewGroup) mainView.getParent()).removeView(mainView);
            container.addView(mainView);
            //Add popup view in main content view
            if (popupView != null) {
                // onPageFinished can fire again for later pages in the same WebView, so the
                // overlay may already be attached and is detached before it is added again.
                if (popupView.getParent() != null)
                    ((ViewGroup) popupView.getParent()).removeView(popupView);
                container.addView(popupView);
            }
            // The popup is added after the app's view and covers the whole screen; only popupLL,
            // the inner box, is animated, while the dim overlay appears at once.
            activity.setContentView(container);

            //Animate the popup view to make it appears after some time
            animateBanner(details, activity, popupLL);
        }
    }

    //The mainview is set only once in pageLoader object
    void showPopupNotification(NotificationDetails details, InAppManager instance, int loadImage, JSONObject tokens) {
        // The view returned by buildPopupView is not kept: the popup reaches the screen only when
        // its page or image finishes loading and PopupPageLoader inserts it, while the view is
        // reported right away.
        Context context = instance.context;
        final Activity activity = (Activity) context;
        PopupPageLoader pageLoader = new PopupPageLoader(activity, details);

        //Build Popup View and add it to your main content view
        buildPopupView(activity, details, instance, loadImage, pageLoader, tokens);
        if (instance.isFirstView(details.notificationId, true))
            instance.notificationTag = "uniqueView";
        else
            instance.notificationTag = "view";
        instance.displayNotification(details);
    }
    //endregion

    //------------------Full Screen Popup starts here-----------------------

    void showFullScreenPopup(NotificationDetails details, InAppManager instance, int loadImage, JSONObject tokens) {
        // The notification, manager, content type and tokens are kept in fields, and this notifier
        // is registered with the InAppHandler singleton before the popup activity starts.
        this.details = details;
        this.host = instance;
        this.loadType = loadImage;
        this.tokens = tokens;
        Context mContext = instance.context;
        InAppHandler inAppHandler = InAppHandler.getInstance();
        inAppHandler.setNotifier(this);
        // parseOpacity returns 0 only for an rgba background whose alpha truncates to 0:
        // 'rgba(0,0,0,0.6)' gives 0 and picks the translucent activity, while '#FFFFFF' or
        // 'rgba(0,0,0,1)' give 1 and pick the opaque one.
        int opacity = parseOpacity(details.bgColor);
        Intent intent=null;
        if(opacity==0){
            intent = new Intent(mContext, FullScreenPopupTranslucent.class);
        }else{
            intent = new Intent(mContext, FullScreenPopup.class);
        }
        //----check context
        if (!((Activity) mContext).isFinishing()) {
            // Nothing is started or reported when the calling Activity is finishing; the cast
            // requires the manager's context to be an Activity.
            mContext.startActivity(intent);
            String value = details.animation;
            // overridePendingTransition must follow startActivity to affect that transition; codes
            // 3 to 6 pair a slide-in with a slide-out of the current screen, and other codes keep
            // the default transition.
            switch (value) {
                case "3":
                    ((Activity) mContext).overridePendingTransition(R.anim.bottom_to_top, R.anim.slide_out_up);
                    break;
                case "4":
                    ((Activity) mContext).overridePendingTransition(R.anim.top_to_bottom, R.anim.slide_out_bottom);
                    break;
                case "5":
                    ((Activity) mContext).overridePendingTransition(R.anim.right_to_left, R.anim.slide_out_left);
                    break;
                case "6":
                    ((Activity) mContext).overridePendingTransition(R.anim.left_to_right, R.anim.slide_out_right);
                    break;
            }
            if (instance.isFirstView(details.notificationId, true))
                instance.notificationTag = "uniqueView";
            else
                instance.notificationTag = "view";
            instance.displayNotification(details);
        }
    }
    //------------------Full Screen Popup ends here-------------------------

    //region |---------------------| InApp View Type: Alert Dialog |---------------------|
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void showAlertDialog(Context context, final NotificationDetails details, final InAppManager instance) {
        //Relative Layout with web view
        RelativeLayout layout = new RelativeLayout(context);
        // Shows the notification's HTML in a WebView inside a one-button AlertDialog; the params
        // centre the WebView in its RelativeLayout wrapper.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        // The button text stays 'OK' unless actionText is non-null, non-empty and not the literal
        // text 'null'.
        String positive = "OK";
        final WebView web = new WebView(context);
        web.loadDataWithBaseURL(null, details.description, "text/html", "UTF-8", null);
        // Fields are set before the bridge is added, so stopShowAgain from this page acts on this
        // notification.
        notificationId = details.notificationId;
        host = instance;
        this.details = details;
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(jsBridge, "NV");
        String colors = details.bgColor;
        // Paints the WebView's background with the notification colour.
        applyColor(colors, web, false, false);
        layout.addView(web, params);

        if (details.actionText != null)
            if (!details.actionText.equals("null") && !details.actionText.isEmpty())
                positive = details.actionText;

        //Alert Dialog Builder
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        // Builder buttons close the dialog after their listener runs, so the listener's own
        // dismiss flag handling matters mainly for destroying the WebView.
        alertDialogBuilder.setView(layout).setPositiveButton(positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The click is counted and the primary action runs only when actionUrl is set; the
                // dismissal is recorded in either case.
                if (details.actionUrl != null) {
                    if (instance.isFirstClick(notificationId))
                        instance.notificationTag = "uniqueClick";
                    else
                        instance.notificationTag = "click";
                    instance.displayNotification(details);
                    handlePrimaryAction(details, context, null);
                }
                recordDismissal(details, instance, "actionBtn", false);
                try {
                    // getString throws JSONException when actionExtra has no 'dismiss' key, and a
                    // null actionExtra throws too; both are only logged.
                    String dismissFlag = details.actionExtra.getString("dismiss");
                    if (dismissFlag != null)
                        if (dismissFlag.equals("1")) {
                            dialog.dismiss();
                            web.destroy();
                        }
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error11 = " + e, 0);
                }
            }
        });
        String colorsText = details.bgColor;
        // The window background is a shape with 5 px rounded corners filled from bgColor; passing
        // null as the second colour adds no border.
        GradientDrawable shape = new GradientDrawable();
        applyGradientColors(colorsText, null, shape);
        shape.setCornerRadius(5);

        final AlertDialog alertDialog = alertDialogBuilder.create();

        // The shape is applied from Lollipop upward; older versions keep the theme's dialog
        // background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            alertDialog.getWindow().setBackgroundDrawable(shape);


        //Show Alert Dialog
        if (!((Activity) context).isFinishing()) {
            // getButton returns null until the dialog has been shown, so the button colours are
            // set after show().
            alertDialog.show();
            colors = details.ctaColor;
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(applyColor(colors, null, false, false));
            colors = details.bgColor;
            // The button's text takes ctaColor and its background takes bgColor.
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(applyColor(colors, null, false, false));
            //Handle Display Sync With Instance (each time dialog is displayed, notify data to manager class)
            if (instance.isFirstView(details.notificationId, true))
                instance.notificationTag = "uniqueView";
            else
                instance.notificationTag = "view";
            instance.displayNotification(details);
        }
    }

    //endregion

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void showConfirmDialog(final NotificationDetails details, final InAppManager instance) {
        // Two-button form of the alert dialog: the positive button runs the primary action and the
        // negative one the secondary action, and both record an action-button dismissal. Unlike
        // showAlertDialog it uses the manager's context and counts the click without checking
        // actionUrl.
        final Context context = instance.context;
        String positive = details.actionText;
        String negative = details.actionTextTwo;
        // Defaults are 'Ok' and 'Ignore' when a text is null, empty or the literal 'null'.
        if (positive == null || positive.equals("null") || positive.isEmpty())
            positive = "Ok";
        if (negative == null || negative.equals("null") || negative.isEmpty())
            negative = "Ignore";

        RelativeLayout layout = new RelativeLayout(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        final WebView web = new WebView(context);
        web.loadDataWithBaseURL(null, details.description, "text/html", "UTF-8", null);
        notificationId = details.notificationId;
        host = instance;
        this.details = details;
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(jsBridge, "NV");

        layout.addView(web);
        String colors = details.bgColor;
        applyColor(colors, web, false, false);

        //Alert Dialog Builder
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(layout).setPositiveButton(positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is closed first; the dismiss flag check below adds destroying the
                // WebView.
                dialog.dismiss();
                //Handle notification click
                if (instance.isFirstClick(details.notificationId))
                    instance.notificationTag = "uniqueClick";
                else
                    instance.notificationTag = "click";
                instance.displayNotification(details);
                handlePrimaryAction(details, context, null);
                recordDismissal(details, instance, "actionBtn", false);
                try {
                    String dismissFlag = details.actionExtra.getString("dismiss");
                    if (dismissFlag != null)
                        if (dismissFlag.equals("1")) {
                            dialog.dismiss();
                            web.destroy();
                        }
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error12 = " + e, 0);
                }
            }
        }).setNegativeButton(negative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Here the dismissal is recorded before the click is counted and the secondary
                // action runs, the reverse of the positive button; this path does not destroy the
                // WebView.
                dialog.dismiss();
                //Handle notification click
                recordDismissal(details, instance, "actionBtn", false);
                if (instance.isFirstClick(details.notificationId))
                    instance.notificationTag = "uniqueClick";
                else
                    instance.notificationTag = "click";
                instance.displayNotification(details);
                handleSecondaryAction(details, context, null);
                try {
                    // The secondary button reads its dismiss flag from actionExtraTwo.
                    String dismissFlag = details.actionExtraTwo.getString("dismiss");
                    if (dismissFlag != null)
                        if (dismissFlag.equals("1"))
                            dialog.dismiss();
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error13 = " + e, 0);
                }

            }
        });
        String colorsText = details.bgColor;
        GradientDrawable shape = new GradientDrawable();
        applyGradientColors(colorsText, null, shape);
        shape.setCornerRadius(5);
        final AlertDialog alertDialog = alertDialogBuilder.create();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            alertDialog.getWindow().setBackgroundDrawable(shape);

        //Show Alert Dialog
        if (!((Activity) context).isFinishing()) {
            alertDialog.show();
            colors = details.ctaColor;
            // Both buttons take ctaColor for text and bgColor for background, set after show()
            // once getButton returns the views.
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(applyColor(colors, null, false, false));
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(applyColor(colors, null, false, false));
            colors = details.bgColor;
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundColor(applyColor(colors, null, false, false));
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(applyColor(colors, null, false, false));
            //Handle Display Sync With Instance (each time dialog is displayed, notify data to manager class)
            if (instance.isFirstView(details.notificationId, true))
                instance.notificationTag = "uniqueView";
            else
                instance.notificationTag = "view";
            instance.displayNotification(details);
        }
    }

    /**
     * Runs a notification's first call-to-action by actionTarget: '0' opens an in-app screen by
     * class name, '1' views a URL, '2' opens another app by package, '3' shares text and '4' opens
     * the dialer; any other value launches nothing. The actionExtra 'copy' and 'dismiss' keys are
     * applied afterwards whatever the target was.
     */
    public void handlePrimaryAction(NotificationDetails notificationDetails, Context context, View popupView) {
        analytics.postResponse("Banner Clicked", "success", "InApp Banner clicked.", 15.16);

        switch (notificationDetails.actionTarget) {
            case "0": {
                Intent intent = null;
                try {
                    // For this target actionUrl holds a fully qualified class name; if
                    // Class.forName fails, the ClassNotFoundException handler logs it and nothing
                    // opens.
                    intent = new Intent(context, Class.forName(notificationDetails.actionUrl));

                    // Each actionParams entry is an object with 'k' for the extra name, 'd' for
                    // its type and 'v' for the value as text. A missing 'k' or 'd' leaves an empty
                    // string, and an empty type matches no case, so that entry adds no extra.
                    for (int i = 0; i < notificationDetails.actionParams.length(); i++) {
                        String key = "";
                        String dataType = "";
                        try {
                            key = notificationDetails.actionParams.getJSONObject(i).getString("k");
                        } catch (JSONException e) {
                            Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error14 = " + e, 0);
                        }

                        try {
                            dataType = notificationDetails.actionParams.getJSONObject(i).getString("d");
                        } catch (JSONException e) {
                            Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error15 = " + e, 0);
                        }

                        // Type '1' parses an int and a bad number leaves 0; '2' and '4' put the
                        // text; '3' puts a boolean that is true only for 'true' in any letter
                        // case. For example {'k':'id','d':'1','v':'42'} adds the int extra id =
                        // 42.
                        switch (dataType) {
                            case "1":
                                int value_i = 0;
                                try {
                                    value_i = Integer.valueOf(notificationDetails.actionParams.getJSONObject(i).getString("v"));
                                } catch (JSONException e) {
                                    Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error16 = " + e, 0);
                                } catch (NumberFormatException e) {
                                    Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error17 = " + e, 0);
                                }
                                intent.putExtra(key, value_i);
                                break;

                            case "2":
                                String value_j = null;
                                try {
                                    value_j = notificationDetails.actionParams.getJSONObject(i).getString("v");
                                } catch (JSONException e) {
                                    Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error18 = " + e, 0);
                                }
                                intent.putExtra(key, value_j);
                                break;

                            case "3":
                                boolean value_b = false;
                                try {
                                    value_b = Boolean.valueOf(notificationDetails.actionParams.getJSONObject(i).getString("v"));
                                } catch (JSONException e) {
                                    Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error19 = " + e, 0);
                                }
                                intent.putExtra(key, value_b);
                                break;

                            case "4":
                                String value_s = "";
                                try {
                                    value_s = notificationDetails.actionParams.getJSONObject(i).getString("v");
                                } catch (JSONException e) {
                                    Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error20 = " + e, 0);
                                }

                                intent.putExtra(key, value_s);
                                break;
                        }
                    }

                    // storeClickAndRedirect saves the click data and starts InAppRedirection by
                    // itself, swallowing any failure, so it runs apart from the launch below.
                    try {
                        storeClickAndRedirect(notificationDetails.actionParams, notificationDetails.actionUrl, "1");
                    } catch (Exception e) {
                    }

                    try {
                        // If any of these three calls throws, the catch logs it and starts the
                        // intent built above with its extras; for an Activity class name
                        // Fragment.instantiate throws, so an Activity opens this way.
                        Fragment fragment = Fragment.instantiate(context, notificationDetails.actionUrl);
                        fragment.onAttach(context);
                        fragment.getChildFragmentManager();
                    } catch (Exception e) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error21 = " + e, 0);
                        context.startActivity(intent);
                    }
                } catch (ClassNotFoundException e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error22 = " + e, 0);
                } catch (NumberFormatException e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error23 = " + e, 0);
                    context.startActivity(intent);
                } catch (Exception e) {
                    // Other failures end here and are only logged, including startActivity
                    // throwing from the inner catch.
                    Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error24 = " + e, 0);
                }
                break;
            }

            case "1":
                // actionUrl is viewed as a URI; a scheme that no app handles throws
                // ActivityNotFoundException, which is only logged.
                String url = notificationDetails.actionUrl;
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setData(Uri.parse(url));
                try {
                    context.startActivity(viewIntent);
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error25 = " + e, 0);
                }
                break;

            case "2":
                // Opens the app whose package name is in actionUrl, or its store listing when it
                // has no launch intent; unlike the other targets this launch is not wrapped in a
                // try here.
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(notificationDetails.actionUrl);
                if (intent != null) {
                    // We found the activity now start the activity
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else {
                    // Bring user to the market or let them choose an app?
                    openStoreListing(intent, notificationDetails.actionUrl, context);
                }
                break;

            case "3":
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, notificationDetails.actionUrl);
                context.startActivity(Intent.createChooser(sharingIntent, "Share via"));
                break;

            case "4":
                try {
                    // The value is appended to tel: as given and shown in the dialer without being
                    // placed.
                    Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + notificationDetails.actionUrl));
                    context.startActivity(dialIntent);
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error26 = " + e, 0);
                }
                break;
        }

        String copyValue = null;
        String dismissFlag = null;
        try {
            // Both extras are read with getString, which throws when the key is absent: a missing
            // 'copy' skips the clipboard step and a missing 'dismiss' leaves the view shown, and
            // each failure is only logged.
            copyValue = notificationDetails.actionExtra.getString("copy");
            if (copyValue != null) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("label", copyValue);
                // When getSystemService returns null the copy is skipped, but the toast is still
                // shown.
                if (clipboard != null)
                    clipboard.setPrimaryClip(clip);

                int messageCopiedId = context.getResources().getIdentifier("message_copied", "string", context.getPackageName());
                if (messageCopiedId != 0) {
                    String message = context.getString(messageCopiedId);

                    if (message.isEmpty() || message.equals(null))
                        Toast.makeText(context, "Message has been copied", Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, "Message has been copied", Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error27 = " + e, 0);
        }

        try {
            dismissFlag = notificationDetails.actionExtra.getString("dismiss");

            // Only the value '1' hides the view; dialogs pass a null view, so on their path
            // nothing is hidden here.
            if (!dismissFlag.isEmpty())
                if (dismissFlag.equals("1"))
                    if (popupView != null)
                        popupView.setVisibility(View.GONE);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error28 = " + e, 0);
        }
    }

    /**
     * Mirror of handlePrimaryAction for the second button: it reads actionTargetTwo, actionUrlTwo,
     * actionParamsTwo and actionExtraTwo, and passes '2' to storeClickAndRedirect so the stored
     * click is marked button_2. It posts the same event code as the primary action.
     */
    public void handleSecondaryAction(NotificationDetails notificationDetails, Context context, View popupView) {
        analytics.postResponse("Banner Clicked", "success", "InApp Banner clicked.", 15.16);

        switch (notificationDetails.actionTargetTwo) {
            case "0": {
                Intent intent = null;
                try {
                    intent = new Intent(context, Class.forName(notificationDetails.actionUrlTwo));

                    for (int i = 0; i < notificationDetails.actionParamsTwo.length(); i++) {
                        String key = "";
                        String dataType = "";
                        try {
                            key = notificationDetails.actionParamsTwo.getJSONObject(i).getString("k");
                        } catch (JSONException e) {
                            Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error29 = " + e, 0);
                        }

                        try {
                            dataType = notificationDetails.actionParamsTwo.getJSONObject(i).getString("d");
                        } catch (JSONException e) {
                            Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error30 = " + e, 0);
                        }

                        switch (dataType) {
                            case "1":
                                int value_i = 0;
                                try {
                                    // Integer.parseInt and Boolean.parseBoolean give the same
                                    // results here as the valueOf calls in handlePrimaryAction.
                                    value_i = Integer.parseInt(notificationDetails.actionParamsTwo.getJSONObject(i).getString("v"));
                                } catch (JSONException e) {
                                    Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error31 = " + e, 0);
                                } catch (NumberFormatException e) {
                                    Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error32 = " + e, 0);
                                }
                                intent.putExtra(key, value_i);
                                break;

                            case "2":
                                String value_j = null;
                                try {
                                    value_j = notificationDetails.actionParamsTwo.getJSONObject(i).getString("v");
                                } catch (JSONException e) {
                                    Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error33 = " + e, 0);
                                }
                                intent.putExtra(key, value_j);
                                break;

                            case "3":
                                boolean value_b = false;
                                try {
                                    value_b = Boolean.parseBoolean(notificationDetails.actionParamsTwo.getJSONObject(i).getString("v"));
                                } catch (JSONException e) {
                                    Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error34 = " + e, 0);
                                }
                                intent.putExtra(key, value_b);
                                break;

                            case "4":
                                String value_s = "";
                                try {
                                    value_s = notificationDetails.actionParamsTwo.getJSONObject(i).getString("v");
                                } catch (JSONException e) {
                                    Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error35 = " + e, 0);
                                }

                                intent.putExtra(key, value_s);
                                break;
                        }
                    }

                    try {
                        storeClickAndRedirect(notificationDetails.actionParamsTwo, notificationDetails.actionUrlTwo, "2");
                    } catch (Exception e) {
                    }

                    try {
                        Fragment fragment = Fragment.instantiate(context, notificationDetails.actionUrlTwo);
                        fragment.onAttach(context);
                        fragment.getChildFragmentManager();
                    } catch (Exception e) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error36 = " + e, 0);
                        context.startActivity(intent);
                    }
                } catch (ClassNotFoundException e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error37 = " + e, 0);
                } catch (NumberFormatException e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error38 = " + e, 0);
                    context.startActivity(intent);
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error39 = " + e, 0);
                }
                break;
            }

            case "1":
                String url = notificationDetails.actionUrlTwo;
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setData(Uri.parse(url));
                try {
                    context.startActivity(viewIntent);
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error40 = " + e, 0);
                }
                break;

            case "2":
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(notificationDetails.actionUrlTwo);
                if (intent != null) {
                    // We found the activity now start the activity
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else {
                    // Bring user to the market or let them choose an app?
                    openStoreListing(intent, notificationDetails.actionUrlTwo, context);
                }
                break;

            case "3":
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, notificationDetails.actionUrlTwo);
                context.startActivity(Intent.createChooser(sharingIntent, "Share via"));
                break;

            case "4":
                try {
                    Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + notificationDetails.actionUrlTwo));
                    context.startActivity(dialIntent);
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error41 = " + e, 0);
                }
                break;
        }

        String copyValue = null;
        String dismissFlag = null;
        try {
            copyValue = notificationDetails.actionExtraTwo.getString("copy");
            if (copyValue != null) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("label", copyValue);
                clipboard.setPrimaryClip(clip);

                int messageCopiedId = context.getResources().getIdentifier("message_copied", "string", context.getPackageName());
                if (messageCopiedId != 0) {
                    String message = context.getResources().getString(messageCopiedId);
                    if (message.isEmpty() || message.equals(null))
                        Toast.makeText(context, "Message has been copied", Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, "Message has been copied", Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error42 = " + e, 0);
        }

        try {
            dismissFlag = notificationDetails.actionExtraTwo.getString("dismiss");

            if (dismissFlag != null)
                if (dismissFlag.equals("1")) {
                    popupView.setVisibility(View.GONE);
                }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error43 = " + e, 0);
        }
    }

    /**
     * Opens the store page for the package, first through the market: scheme for an installed
     * store app, and on ActivityNotFoundException through the store's web page. The intent
     * argument is not read; it is replaced by a new one, and a failure of the second launch is not
     * caught here.
     */
    public void openStoreListing(Intent intent, String appPackageName, Context context) {
        try {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("market://details?id=" + appPackageName));
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName));
            context.startActivity(intent);
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public View buildPopupView(final Activity activity, final NotificationDetails details, final InAppManager instance, int loadImage, final PageLoadListener pageLoadListener, final JSONObject tokens) {
        // Builds the centred popup: a full-screen dim overlay (mainRL) holding a box (popupLL)
        // with the content (contentLL), a delayed close button and, for HTML template '3', a row
        // of up to two buttons. The overlay is returned GONE, and the listener inserts it into the
        // Activity only once the page finishes or the image arrives.
        final Context context = instance.context;
        // Screen size in pixels, turned into the popup's margins below.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int bannerWidth = dm.widthPixels;
        int bannerHeight = dm.heightPixels;

        final WebView wv = new WebView(context);
        final RelativeLayout mainRL = new RelativeLayout(context);
        RelativeLayout.LayoutParams mainParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mainRL.setLayoutParams(mainParams);
        // The overlay colour has alpha 0xCC, about 80 percent opaque black, so the app stays
        // faintly visible behind the popup.
        mainRL.setBackgroundColor(Color.parseColor("#CC000000"));
        mainRL.setVisibility(View.GONE);
        if (NotifyVisitorsImpl.notificationViews != null)
            NotifyVisitorsImpl.notificationViews.add(mainRL);
        // A tap on the dim area outside the box hides the overlay and destroys the WebView without
        // recording a dismissal, so no repeat rule is updated for this way of closing.
        mainRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setVisibility(View.GONE);
                wv.destroy();
            }
        });

        String colors = details.bgColor;
        final LinearLayout popupLL = new LinearLayout(context);
        RelativeLayout.LayoutParams popupParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        popupLL.setOrientation(LinearLayout.VERTICAL);

        // Margins are 10 percent of the screen: in portrait a 1080 x 1920 screen gives 108 px left
        // and right and 192 px top and bottom. In landscape the sides are swapped, so a 1920 x
        // 1080 screen still gives 108 and 192, keeping the horizontal margin based on the shorter
        // side.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // In portrait
            bannerWidth = bannerWidth * 10 / 100;
            bannerHeight = bannerHeight * 10 / 100;
        } else {
            // In landscape
            int temp = bannerWidth;
            bannerWidth = bannerHeight * 10 / 100;
            bannerHeight = temp * 10 / 100;
        }
        popupParams.setMargins(bannerWidth, bannerHeight, bannerWidth, bannerHeight);
        popupLL.setLayoutParams(popupParams);
        // The box starts GONE; animateBanner makes it visible when PopupPageLoader runs.
        popupLL.setVisibility(View.GONE);
        applyColor(details.bgColor, popupLL, false, false);

        // The empty listener makes the box clickable, so taps inside it are consumed there and do
        // not reach the overlay's hide listener.
        popupLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        final RelativeLayout contentLL = new RelativeLayout(context);
        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        contentLL.setLayoutParams(contentParams);
        colors = details.bgColor;
        // Only HTML popups paint the content area; image popups let the image fill it.
        if (loadImage == 0) applyColor(colors, contentLL, false, false);

        final ImageView imageView = new ImageView(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        imageView.setLayoutParams(lp);

        RelativeLayout closeRL = new RelativeLayout(context);
        RelativeLayout.LayoutParams closeRLParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        closeRLParams.setMargins(3, 3, 3, 3);
        closeRLParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeRLParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeRL.setLayoutParams(closeRLParams);
        closeRL.setPadding(7, 7, 7, 7);
        closeRL.setBackgroundColor(Color.TRANSPARENT);

        ImageView closeIV = new ImageView(context);
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(25, 25);
        closeIV.setLayoutParams(closeParams);

        // The close icon takes the font colour, and the same string decides below whether the
        // button is shown.
        colors = details.fontColor;
        int color = applyColor(colors, null, false, false);
        closeIV.setColorFilter(color);

        // An rgba font colour whose alpha truncates to 0, such as 'rgba(0,0,0,0.3)', gives 0 here
        // and hides the close button entirely.
        int opacity = parseOpacity(colors);

        // The tag carries the overlay to the click listener, which hides it, destroys the WebView
        // and records a close-button dismissal.
        closeRL.setTag(mainRL);
        closeRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RelativeLayout mnRL = (RelativeLayout) view.getTag();
                mnRL.setVisibility(View.GONE);
                wv.destroy();
                recordDismissal(details, instance, "crossBtn", false);
            }
        });
        // A GONE close button is still filled and added by setupCloseButton, but takes no space
        // and gets no taps.
        if (opacity == 0) {
            closeRL.setVisibility(View.GONE);
        }

        final LinearLayout btnLL = new LinearLayout(context);
        final LinearLayout spaceView = new LinearLayout(context);

        // Both buttons are created for every popup but only laid out by PopupTemplate, and only
        // added to the box for HTML template '3' popups with action text.
        final TextView showBtn = new TextView(context);
        // Padding is in pixels and text size in sp, TextView's default unit for setTextSize.
        showBtn.setPadding(25, 18, 25, 18);
        showBtn.setTextSize(17);

        final TextView showBtnTwo = new TextView(context);
        showBtnTwo.setPadding(25, 18, 25, 18);
        showBtnTwo.setTextSize(17);

        if (loadImage == 0) {
            wv.setBackgroundColor(Color.TRANSPARENT);
            wv.setVerticalScrollBarEnabled(false);
            wv.setHorizontalScrollBarEnabled(false);
            wv.getSettings().setJavaScriptEnabled(true);
            // DOM storage is enabled for popups, unlike the banner and dialog WebViews.
            wv.getSettings().setDomStorageEnabled(true);
            notificationId = details.notificationId;
            host = instance;
            this.details = details;
            wv.addJavascriptInterface(jsBridge, "NV");
            wv.setWebViewClient(new WebViewClient() {
                // Runs each time a page in this WebView finishes, not only the first, so the
                // overlay may be shown and handed to the listener more than once; the close icon
                // is set here so it appears with the content.
                @Override
                public void onPageFinished(WebView view, String url) {
                    int crossIconId = context.getResources().getIdentifier("cross_nv_new", "drawable", context.getPackageName());

                    if (crossIconId != 0)
                        closeIV.setImageResource(crossIconId);
                    mainRL.setVisibility(View.VISIBLE);
                    pageLoadListener.onPageLoaded(mainRL, popupLL);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Links stay inside the WebView only when the current and target URLs are both
                    // https on the same host, compared ignoring case; every other link, including
                    // http or one followed before any page has a URL, goes to an outside app.
                    // Returning true means the WebView never follows a link by itself, so
                    // same-host links are loaded again explicitly.
                    Uri target = Uri.parse(url);
                    String current = view.getUrl();
                    Uri currentUri = current != null ? Uri.parse(current) : null;
                    if (currentUri != null
                            && "https".equalsIgnoreCase(target.getScheme())
                            && "https".equalsIgnoreCase(currentUri.getScheme())
                            && target.getHost() != null
                            && target.getHost().equalsIgnoreCase(currentUri.getHost())) {
                        view.loadUrl(url);
                    } else {
                        try {
                            // FLAG_ACTIVITY_NEW_TASK lets the launch work from a context that is
                            // not an Activity.
                            Intent intent = new Intent(Intent.ACTION_VIEW, target);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        } catch (Exception e) {
                            Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error57 = " + e, 0);
                        }
                    }
                    return true;
                }
            });

            // Template '101' is a hosted survey: its page URL is built from the manager's
            // preferences and from app and device data, and the description is not used.
            if (details.template.equals("101")) {
                // Missing preferences default to 0 or the empty string, and each lookup below sits
                // in its own try, so one failing source leaves its value at the default instead of
                // dropping the survey.
                int bid = instance.prefs.getInt("bid", 0);
                String cookieData = null;
                try {
                    // If building the cookie header throws, the survey URL is built without it.
                    CampaignSessionManager campaignSessionManager = new CampaignSessionManager(context);
                    cookieData = campaignSessionManager.getCookieHeader();
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error47 = " + e, 0);
                }

                String mobileAppId = null, activityName = null;
                int appVersion = 0;
                double osVersion = 0;
                JSONObject deviceInfo = null;
                try {
                    AppHelper appHelper = AppHelper.getInstance(context);
                    mobileAppId = appHelper.getPackageName();
                    // The screen name is the static activity name held in ActivityConstants when
                    // the popup is built.
                    activityName = ActivityConstants.activityName;
                    appVersion = appHelper.getVersionCode();
                    osVersion = appHelper.getOsVersion();
                    DeviceInfoProvider deviceInfoProvider =
                            DeviceInfoProvider.create(NotifyVisitorsImpl.getAppContext());
                    // Device info comes from the process-wide application context, the other
                    // values from the manager's context.
                    deviceInfo = deviceInfoProvider.getDeviceInfo();
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error48 = " + e, 0);
                }

                // gmOffset is UTC minus the local raw offset in minutes, the opposite sign of the
                // usual zone offset: for a zone at UTC+5:30, (0 - 19800000) / 60000 gives -330.
                // Raw offsets leave out daylight saving.
                int gmOffset = 0;
                try {
                    TimeZone tz = TimeZone.getTimeZone("UTC");
                    int utc = tz.getRawOffset();
                    tz = TimeZone.getDefault();
                    int localOffset = tz.getRawOffset();
                    gmOffset = (utc - localOffset) / 60000;
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error49 = " + e, 0);
                }

                try {
                    String androidId = instance.prefs.getString("ANDROID_ID", "");
                    String userID = instance.prefs.getString("userID", "");
                    // getDisplayLanguage gives the language's name in the device's own language,
                    // e.g. 'English' or 'Deutsch', not a code.
                    String language = Locale.getDefault().getDisplayLanguage();
                    String mode = instance.prefs.getString("mode", "");
                    String clickID = instance.prefs.getString("nv_anal_id", "");
                    // The click id check counts as pending only when no click id is stored and the
                    // ClickIdCheck flag is still false.
                    boolean hasClickFlagSet = instance.prefs.getBoolean("ClickIdCheck", false);
                    Uri.Builder builder = new Uri.Builder();

                    // Every value goes through appendQueryParameter, so each one, including the
                    // JSON texts below, is URL-encoded.
                    builder.scheme("https")
                            .authority("mobile.brightline.example")
                            .path("user/survey/modal")
                            .appendQueryParameter("brandid", String.valueOf(bid))
                            .appendQueryParameter("notificationid", details.notificationId)
                            .appendQueryParameter("sdk_version", "5.0.12")
                            .appendQueryParameter("deviceID", androidId)
                            .appendQueryParameter("device", "1")
                            .appendQueryParameter("userID", userID)
                            .appendQueryParameter("gmOffset", String.valueOf(gmOffset))
                            .appendQueryParameter("clickID", clickID)
                            .appendQueryParameter("language", language)
                            .appendQueryParameter("mode", mode)
                            .appendQueryParameter("app_version", String.valueOf(appVersion))
                            .appendQueryParameter("os_version", String.valueOf(osVersion));

                    // Optional parameters are added only when they have content, so an empty
                    // cookie, tokens object, package name, device info or screen name leaves that
                    // name out of the URL.
                    if (cookieData != null && !cookieData.isEmpty())
                        builder.appendQueryParameter("cookieData", cookieData);

                    if (tokens != null && tokens.length() != 0)
                        builder.appendQueryParameter("tokens", tokens.toString());

                    if (mobileAppId != null && !mobileAppId.isEmpty()) {
                        builder.appendQueryParameter("mobile_app_id", mobileAppId);
                    }

                    if (deviceInfo != null && deviceInfo.length() > 0)
                        builder.appendQueryParameter("device_info", deviceInfo.toString());

                    if (activityName != null && !activityName.isEmpty()) {
                        builder.appendQueryParameter("screen_name", activityName);
                    }

                    String urlString = builder.build().toString();
                    // The full URL is passed to ManifestConfig.serverUrl and the result parsed by
                    // URL; a malformed result throws MalformedURLException, which is logged, and
                    // the survey is not loaded.
                    URL url = new URL(ManifestConfig.serverUrl(context, urlString));
                    // without a click id, the page waits for the click id check to finish
                    loadSurveyPage(wv, instance.prefs, url.toString(), clickID.isEmpty() && !hasClickFlagSet);
                    this.details = details;
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error44 = " + e, 0);
                }

            } else if (details.template.equals("3")) {
                // Template '3' renders the description HTML directly; for any other template with
                // loadImage 0 nothing is loaded in this method, so onPageFinished does not call
                // the listener.
                wv.loadDataWithBaseURL(null, details.description, "text/html", "UTF-8", null);
            }

            ViewTreeObserver vto = wv.getViewTreeObserver();
            // Once the WebView has a width, PopupTemplate lays out the buttons against it and the
            // listener removes itself; returning false skips drawing until then.
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    int width = wv.getMeasuredWidth();
                    if (width != 0) {
                        PopupTemplate popupTemplate = new PopupTemplate();
                        popupTemplate.setupButtons(details, btnLL, spaceView, showBtn, showBtnTwo, width);
                        wv.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    return false;
                }
            });
        } else if (loadImage == 1) {
            // The image is fetched on a worker thread, and the task receives the listener, overlay
            // and box, the same values the WebView branch passes to onPageLoaded.
            loadImageInto(imageView, details.description, context, pageLoadListener, mainRL, popupLL);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //Notify data to Manager class
                    if (instance.isFirstClick(details.notificationId))
                        instance.notificationTag = "uniqueClick";
                    else
                        instance.notificationTag = "click";
                    instance.displayNotification(details);

                    //Handle display action
                    handlePrimaryAction(details, context, mainRL);
                    recordDismissal(details, instance, "actionBtn", false);
                }
            });

            // INVISIBLE rather than GONE keeps the overlay in layout, so the image is measured
            // while still hidden.
            mainRL.setVisibility(View.INVISIBLE);
            ViewTreeObserver vto = imageView.getViewTreeObserver();
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    int width = imageView.getMeasuredWidth();
                    int height = imageView.getMeasuredHeight();
                    if (width != 0) {
                        // The content box takes the notification's aspect ratio: in portrait the
                        // width follows the image and the height is derived, so 900 px wide with
                        // details 600 x 400 gives 900 * 400 / 600 = 600 px high. In landscape the
                        // height is kept and the width derived; integer division rounds down, and
                        // a zero width or height in details leaves the measured size.
                        if (details.width != 0 && details.height != 0) {
                            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                // In portrait
                                contentLL.getLayoutParams().width = width;
                                contentLL.getLayoutParams().height = width * details.height / details.width;
                            } else {
                                // In landscape
                                contentLL.getLayoutParams().height = height;
                                contentLL.getLayoutParams().width = height * details.width / details.height;
                            }
                        }
                        contentLL.invalidate();
                        // The overlay is shown and the close icon set only once the image has a
                        // width.
                        mainRL.setVisibility(View.VISIBLE);
                        int crossIconId = context.getResources().getIdentifier("cross_nv_new", "drawable", context.getPackageName());

                        if (crossIconId != 0)
                            closeIV.setImageResource(crossIconId);
                        imageView.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    return false;
                }
            });
        }

        // The content goes in before setupCloseButton, whose delayed task adds the close button on
        // top of it.
        if (loadImage == 0)
            contentLL.addView(wv);
        else contentLL.addView(imageView);
        setupCloseButton(details, closeRL, closeIV, contentLL);

        // The first button counts a click, runs the primary action with the overlay as the view to
        // hide, then records an action-button dismissal.
        showBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Notify data to Manager class
                if (instance.isFirstClick(details.notificationId))
                    instance.notificationTag = "uniqueClick";
                else
                    instance.notificationTag = "click";
                instance.displayNotification(details);

                //Handle display action
                handlePrimaryAction(details, context, mainRL);

                recordDismissal(details, instance, "actionBtn", false);
            }
        });

        // The second button does the same with the secondary action and its actionExtraTwo dismiss
        // flag.
        showBtnTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Notify data to Manager class
                if (instance.isFirstClick(details.notificationId))
                    instance.notificationTag = "uniqueClick";
                else
                    instance.notificationTag = "click";
                instance.displayNotification(details);

                //Handle display action
                handleSecondaryAction(details, context, mainRL);

                recordDismissal(details, instance, "actionBtn", false);
            }
        });

        popupLL.addView(contentLL);
        // The button row is added only for HTML template '3' popups where at least one action text
        // is non-empty; otherwise the buttons exist but stay out of the view tree.
        if ((details.actionText != null && !details.actionText.isEmpty()) || (details.actionTextTwo != null && !details.actionTextTwo.isEmpty())){
            if (details.template.equals("3")) {
                if (loadImage == 0)
                    popupLL.addView(btnLL);
            }
        }
        // The box goes into the overlay last, so the overlay is complete when the listener inserts
        // it.
        mainRL.addView(popupLL);
        return mainRL;
    }

    /**
     * Reads the alpha of an 'rgba(r,g,b,a)' string as an int: substring(5, length - 1) strips
     * 'rgba(' and ')', and the fourth number is truncated, so 'rgba(12,34,56,0.8)' gives 0 and
     * alpha 1 gives 1. Empty strings and any string not starting with 'r' count as opaque (1); a
     * malformed rgba string or a null string throws.
     */
    public int parseOpacity(String colors) {
        int opacity = 1;
        if (colors.length() == 0) {

        } else if (colors.substring(0, 1).equals("r")) {
            colors = colors.substring(5, colors.length() - 1);
            List<String> colorNumbers = Arrays.asList(colors.split(","));
            float alpha = Float.parseFloat(colorNumbers.get(3));
            opacity = (int) alpha;
        }
        return opacity;
    }

    /**
     * Turns a '#' hex or 'rgba(r,g,b,a)' string into a colour int, paints it on the view as
     * background, or as text colour when forFont, and returns it. Empty and other strings return
     * white without touching the view. Callers wanting only the int pass a null view; the setter
     * then throws inside the try, which is logged, and the colour is still returned.
     */
    public int applyColor(String colors, View view, boolean forFont, boolean forButton) {
        int color;
        int r, g, b;
        if (colors.length() == 0) {
            color = Color.WHITE;
        } else {
            switch (colors.substring(0, 1)) {
                case "#":
                    try {
                        if (forFont) {
                            TextView tv = (TextView) view;
                            tv.setTextColor(Color.parseColor(colors));
                        } else {
                            view.setBackgroundColor(Color.parseColor(colors));
                        }
                    } catch (Exception e) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error45 = " + e, 0);
                    }
                    // The hex string is parsed again for the return value outside the try, so a
                    // malformed hex colour throws IllegalArgumentException to the caller.
                    color = Color.parseColor(colors);
                    break;
                case "r":
                    colors = colors.substring(5, colors.length() - 1);
                    List<String> colorNumbers = Arrays.asList(colors.split(","));

                    // The alpha is a 0 to 1 fraction scaled to 0 to 255 and truncated:
                    // 'rgba(255,0,0,0.5)' gives argb(127, 255, 0, 0). With forButton, alpha 0
                    // becomes 1, so a button colour ends up fully opaque rather than invisible.
                    float alpha = Float.parseFloat(colorNumbers.get(3));
                    if (forButton && alpha == 0) alpha = 1;
                    r = Integer.parseInt(colorNumbers.get(0));
                    g = Integer.parseInt(colorNumbers.get(1));
                    b = Integer.parseInt(colorNumbers.get(2));

                    color = Color.argb((int) (alpha * 255), r, g, b);
                    try {
                        if (!forFont) {
                            view.setBackgroundColor(color);
                        } else {
                            TextView tv = (TextView) view;
                            tv.setTextColor(color);
                        }
                    } catch (Exception e) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error46 = " + e, 0);
                    }
                    break;
                default:
                    color = Color.WHITE;
                    break;
            }
        }
        return color;
    }

    /**
     * Fills the shape from colorTop and gives it a 3 px border from colorDown; a null or empty
     * string skips that part, and the calls in this class pass null for colorDown. When the
     * transparent field is set, the fill is fully transparent for both hex and rgba input.
     */
    public void applyGradientColors(String colorTop, String colorDown, GradientDrawable shape) {
        int alpha, r, g, b;
        String colors;
        if (colorTop == null || colorTop.length() == 0) {

        } else {
            if (colorTop.substring(0, 1).equals("#")) {
                if (transparent)
                    shape.setColor(Color.TRANSPARENT);
                else
                    shape.setColor(Color.parseColor(colorTop));
            } else if (colorTop.substring(0, 1).equals("r")) {
                colors = colorTop;
                colors = colors.substring(5, colors.length() - 1);
                List<String> colorNumbers = Arrays.asList(colors.split(","));
                float temp = Float.parseFloat(colorNumbers.get(3));
                alpha = (int) temp;
                r = Integer.parseInt(colorNumbers.get(0));
                g = Integer.parseInt(colorNumbers.get(1));
                b = Integer.parseInt(colorNumbers.get(2));
                alpha *= 255;
                // Masking with 0x00ffffff and formatting as six hex digits gives an opaque
                // '#rrggbb', so 'rgba(10,20,30,0.4)' fills with '#0a141e' and the rgba alpha does
                // not reach the fill.
                if (!transparent)
                    shape.setColor(Color.parseColor(String.format("#%06x", Color.argb(1, r, g, b) & 0x00ffffff)));
                else if (transparent)
                    shape.setColor(Color.argb(0, r, g, b));
            }
        }

        if (colorDown == null || colorDown.length() == 0) {

        } else {
            if (colorDown.substring(0, 1).equals("#")) {
                shape.setStroke(3, Color.parseColor(colorDown));
            } else if (colorDown.substring(0, 1).equals("r")) {
                colors = colorDown;
                colors = colors.substring(5, colors.length() - 1);
                List<String> colorNumbers = Arrays.asList(colors.split(","));
                float temp = Float.parseFloat(colorNumbers.get(3));
                alpha = (int) temp;
                r = Integer.parseInt(colorNumbers.get(0));
                g = Integer.parseInt(colorNumbers.get(1));
                b = Integer.parseInt(colorNumbers.get(2));
                // The computed alpha only feeds argb before being masked off, so rgba borders are
                // drawn opaque as well.
                alpha *= 255;
                if (alpha == 0) alpha = 1;
                shape.setStroke(3, Color.parseColor(String.format("#%06x", Color.argb(alpha, r, g, b) & 0x00ffffff)));
            }
        }
    }

    /**
     * closeButton '0' means no close button. Otherwise it is a delay in seconds before the icon
     * goes into closeRL and closeRL into the content view: '3' waits 3000 ms, and any value of
     * 5000 or more counts as 0 and shows it at once. A non-numeric value throws
     * NumberFormatException, which is logged, and no close button is added.
     */
    public void setupCloseButton(NotificationDetails details, final RelativeLayout closeRL, final ImageView closeIV, final RelativeLayout contentLL) {
        try {
            if (details.closeButton.equals("0")) {
                Logger.log(Logger.LogLevel.INFO, "NV-PL", "InApp's close button is off from Brightline panel for NID: " + details.notificationId + ".", 0);
            } else {
                int nv_closeBtnDelayTime = Integer.parseInt(details.closeButton);
                if (nv_closeBtnDelayTime >= 5000)
                    nv_closeBtnDelayTime = 0;
                // new Handler() binds to the current thread's Looper, so this must run on a thread
                // with one, normally the UI thread; the posted task still runs if the notification
                // was hidden in the meantime.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        closeRL.addView(closeIV);
                        contentLL.addView(closeRL);
                    }
                }, nv_closeBtnDelayTime * 1000);
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error56 = " + e, 0);
        }
    }

    /**
     * Decides when a dismissed notification may show again, using repeatClose for the close button
     * and repeatClick for anything else. '501' means show every time and stores nothing; '0' means
     * not again this session and adds the id once to the static bannerArray; any other value is a
     * number of days saved with a resume date in the 'NV_ClosedNotificationList' preference.
     */
    public void recordDismissal(NotificationDetails details, InAppManager instance, String click, boolean isCalledFromSurveyCTA) {
        String currentNID = details.notificationId;
        String closeConditionValue = "0";
        boolean isRestrictForSurvey = false;

        if(click.equals("crossBtn"))
            closeConditionValue = details.repeatClose;
        else
            closeConditionValue = details.repeatClick;

        //skip if this NID was already stored from a survey CTA in this session
        if(NotifyVisitorsImpl.surveyArray.length() > 0){
            // If the id is already in the static surveyArray, the whole method is skipped, so once
            // a survey CTA has handled a notification this session, later dismissals of it change
            // nothing.
            for(int i = 0; i < NotifyVisitorsImpl.surveyArray.length(); i++){
                try {
                    String storedNid = NotifyVisitorsImpl.surveyArray.getJSONObject(i).getString("nid");
                    if(storedNid.equals(currentNID)){
                        isRestrictForSurvey = true;
                        break;
                    }
                } catch (JSONException e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error52 = " + e, 0);
                }
            }
        }

        if(!isRestrictForSurvey){
            //Store NID in surveyArray when called from a survey CTA
            if(isCalledFromSurveyCTA && !closeConditionValue.equals("501")){
                // From a survey CTA the id is added to surveyArray before the normal rule below is
                // applied, unless the rule is '501'.
                JSONObject currentNIDObj = new JSONObject();
                try {
                    currentNIDObj.put("nid", currentNID);
                    NotifyVisitorsImpl.surveyArray.put(currentNIDObj);
                } catch (JSONException e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-PL", "Error54 = " + e, 0);
                }
                Logger.log(Logger.LogLevel.ERROR, "NV-PL", "----------Data stored in SurveyList---------", 2);
                Logger.log(Logger.LogLevel.ERROR, "NV-PL", "" + NotifyVisitorsImpl.surveyArray, 2);
            }

            try {
                if (closeConditionValue.equals("501")) {//Show everytime
                    Logger.log(Logger.LogLevel.INFO, "NV-PL", "Banner with NID = " + currentNID + " loads every time.", 0);
                }
                else if (closeConditionValue.equals("0")) {//Show per session
                    // The id is added only when it is not yet in bannerArray, so repeated
                    // dismissals keep a single entry.
                    boolean nidAlreadyAddedInJSONArray = false;
                    //check if NID already present in bannerArray
                    if (NotifyVisitorsImpl.bannerArray.length() > 0) {
                        for (int i = 0; i < NotifyVisitorsImpl.bannerArray.length(); i++) {
                            String storedNid = NotifyVisitorsImpl.bannerArray.getJSONObject(i).getString("nid");
                            if (storedNid.equals(currentNID)) {
                                nidAlreadyAddedInJSONArray = true;
                                break;
                            }
                        }
                    }

                    //if nidAlreadyAddedInJSONArray is true do nothing else if false, add current NID in JSONArray
                    if (!nidAlreadyAddedInJSONArray) {
                        JSONObject currentNIDObj = new JSONObject();
                        currentNIDObj.put("nid", currentNID);
                        NotifyVisitorsImpl.bannerArray.put(currentNIDObj);
                    }
                    Logger.log(Logger.LogLevel.INFO, "NV-PL", "--------Per Session Data Saved---------", 2);
                    Logger.log(Logger.LogLevel.INFO, "NV-PL", "" + NotifyVisitorsImpl.bannerArray, 2);
                }
                else {//Show After X
                    // Any earlier entry for the id is removed and a fresh one appended, so the
                    // resume date restarts from this dismissal. JSONArray.remove exists from API
                    // 19 (KitKat); on older versions the old entry stays and a second one is
                    // added.
                    JSONArray mainJsonArray;
                    if (instance.prefs.contains("NV_ClosedNotificationList")) {
                        String closedNotificationList = instance.prefs.getString("NV_ClosedNotificationList", null);
                        if (closedNotificationList != null) {
                            mainJsonArray = new JSONArray(closedNotificationList);
                            if (mainJsonArray.length() > 0) {
                                for (int i = 0; i < mainJsonArray.length(); i++) {
                                    String storedNid = mainJsonArray.getJSONObject(i).getString("nid");
                                    if (storedNid.equals(currentNID)) {
                                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                                            mainJsonArray.remove(i);
                                        break;
                                    }
                                }
                            } else {
                                mainJsonArray = new JSONArray();
                            }
                        } else {
                            mainJsonArray = new JSONArray();
                        }
                    } else {
                        mainJsonArray = new JSONArray();
                    }

                    // Days become hours for DateUtils: '3' gives 72 hours and a resume date 72
                    // hours from now. A non-numeric value throws here; the catch only prints the
                    // stack trace and the preference stays as it was.
                    long hours = (Integer.parseInt(closeConditionValue)) * 24;
                    String notificationResumeDate = DateUtils.formatNowPlusHours(String.valueOf(hours));
                    JSONObject closedEntry = new JSONObject();
                    closedEntry.put("nid", currentNID);
                    closedEntry.put("conditionVal", closeConditionValue);
                    closedEntry.put("resumeDate", notificationResumeDate);
                    mainJsonArray.put(closedEntry);
                    // apply() updates the in-memory preferences at once and writes them to disk in
                    // the background.
                    SharedPreferences.Editor editor = instance.prefs.edit();
                    editor.putString("NV_ClosedNotificationList", mainJsonArray.toString());
                    editor.apply();

                    Logger.log(Logger.LogLevel.INFO, "NV-PL", "--------Updated Data Saved---------", 2);
                    Logger.log(Logger.LogLevel.INFO, "NV-PL", "" + mainJsonArray, 2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else Logger.log(Logger.LogLevel.INFO, "NV-PL", "For Current Session SURVEY_CTA is clicked for NID = " + currentNID + ", so don't proceed further", 2);
    }

    /**
     * Saves the click for the redirect screen and starts it: the parameters become a JSON object
     * of k to v, where a repeated key keeps its last value, with the target class name under
     * 'ViewControllerToLoad' and 'button_1' for btnType '1' or 'button_2' for anything else. Any
     * failure, such as an entry without 'k' or 'v', stops silently before anything is stored.
     */
    public void storeClickAndRedirect(JSONArray jsonArray, String actionUrl, String btnType){
        try {
            JSONObject parameters = new JSONObject();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject param = jsonArray.getJSONObject(i);
                String key = param.getString("k");
                String value = param.getString("v");
                parameters.put(key, value);
            }

            JSONObject clickData = new JSONObject();
            clickData.put("Parameters", parameters);
            clickData.put("ViewControllerToLoad", actionUrl);
            if(btnType.equals("1"))
                clickData.put("parameterIndex", "button_1");
            else clickData.put("parameterIndex", "button_2");

            // The data and a true click_Signal go through PrefsStore with the notifier's own
            // context, not the one passed to the action handlers; InAppRedirection is then started
            // with the class name as 'mUrl'.
            PrefsStore prefs = new PrefsStore(context);
            prefs.put("click_Data", clickData.toString());
            prefs.put("click_Signal", true);

            Intent intent = new Intent(context, InAppRedirection.class);
            intent.putExtra("mUrl", actionUrl);
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }
}
