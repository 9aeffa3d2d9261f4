/*
 * Drives show() and stopNotification() through NotifyVisitorsApi under Robolectric. Each test
 * writes the brand's notification file with entries built by message(), calls show, and then
 * inspects dialogs, the static notificationViews list, the pages loaded into WebViews, started
 * intents, stat counters and the responses collected by listen(). A stored entry passes the page,
 * custom-rule and token filters, and then becomes a dialog, banner or survey popup depending on
 * its template. Clicks and dismissals feed the stats, the one-shot click info and the session
 * close list. Survey pages hold back loading their URL until the click id check completes.
 */
package io.github.elnerix.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import io.github.elnerix.NotifyVisitorsApi;
import io.github.elnerix.NotifyVisitorsImpl;
import io.github.elnerix.SdkTestBase;
import io.github.elnerix.internal.InAppRedirection;
import io.github.elnerix.push2.ClickIdFetcher;
import io.github.elnerix.referrer.InstallReferrerHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Jobs show(tokens, customObjects, fragmentName) and stopNotification(), from the stored banner data to the screen and the stand-in. */
public class InAppShowTest extends SdkTestBase {

    /** An in-app entry with every field the settings' banner data requires. */
    static JSONObject message(String nid, String template) throws Exception {
        // The defaults let an entry qualify on every launch: up to 3 views per user and per
        // launch, appLaunches 1 and no page delay. Dropping any of these fields can drop the
        // entry, as InAppRulesTest shows for hideTokens and template.
        return new JSONObject().put("brandID", "1234").put("notificationID", nid).put("template", template)
                .put("description", "<p>Hello</p>").put("timeDelayPage", 0).put("noOfTimesPerUser", 3)
                .put("noOfTimesPerAL", 3).put("appLaunches", 1).put("actionTarget", "1").put("actionText", "OK")
                .put("actionUrl", "https://example.com/offer").put("pageUrlCond", "0").put("pageUrls", new JSONArray())
                .put("bgColor", "#ffffff").put("ctaBgColor", "#3f6fd8").put("ctaColor", "#ffffff").put("fontColor", "#222222")
                .put("scroll", 0).put("pos", 0).put("customRuleGC", 0).put("customRule", new JSONArray())
                .put("actionParams", new JSONArray()).put("hideTokens", 0);
    }

    @Test
    public void showPutsTheStoredMessageOnScreenAndItsButtonsAct() throws Exception {
        // Template "2" becomes an AlertDialog in this test.
        Activity activity = startApp().get();
        NotifyVisitorsApi api = NotifyVisitorsApi.getInstance(activity);
        // listen() collects SDK responses into responses, which is read after the click.
        listen();
        // name is supplied by the tokens passed to show, so "guest" is replaced by "Ana", while
        // deal falls back to dynamicTokens. The plan rule matches the custom object passed to
        // show.
        JSONObject m = message("311", "2").put("description", "<p>Hi [[name]], see [[deal]]</p>")
                .put("dynamicTokens", new JSONObject().put("name", "guest").put("deal", "our deals"))
                .put("pageUrls", new JSONArray().put("OffersFragment"))
                .put("customRule", new JSONArray().put(new JSONObject().put("e", "plan").put("c", "0").put("d", "0").put("v", "gold")))
                .put("actionTarget", "0").put("actionText", "Open").put("actionUrl", "android.app.Activity")
                .put("actionParams", new JSONArray().put(new JSONObject().put("k", "screen").put("v", "offers").put("d", "2")))
                .put("actionTextTwo", "Later").put("actionTargetTwo", "1").put("actionUrlTwo", "https://example.com/later");
        writeFile("nv_notifications_1234.txt", new JSONArray().put(m).toString());

        // The page name "app.OffersFragment" must match the entry's pageUrls value
        // "OffersFragment".
        NotifyVisitorsApi.getInstance(activity).show(new JSONObject().put("name", "Ana"), new JSONObject().put("plan", "gold"), "app.OffersFragment");
        assertTrue("dialog shown", waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Open", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        WebView web = find(dialog.getWindow().getDecorView(), WebView.class);
        assertEquals("<p>Hi Ana, see our deals</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertTrue("view stat", waitFor(() -> stats("311", "action", "uniqueView") == 1, 20000));

        // The positive button carries actionTarget "0" and a class name, so the click leads to an
        // in-app redirect rather than a web link.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(300);
        assertFalse(dialog.isShowing());
        List<JSONObject> clicked = new ArrayList<>();
        for (JSONObject r : responses) if ("Banner Clicked".equals(r.optString("eventName"))) clicked.add(r);
        assertEquals(1, clicked.size());
        assertEquals("success", clicked.get(0).getString("status"));
        assertEquals(15.16, clicked.get(0).getDouble("type"), 0.001);
        assertTrue("click stat", waitFor(() -> stats("311", "action", "uniqueClick") == 1, 20000));

        // Click info is handed out once: the second call below returns null. parameterIndex
        // "button_1" identifies the positive button.
        JSONObject click = api.getClickInfoCP();
        assertEquals("android.app.Activity", click.getString("ViewControllerToLoad"));
        assertEquals("offers", click.getJSONObject("Parameters").getString("screen"));
        assertEquals("button_1", click.getString("parameterIndex"));
        assertNull("handed out once", api.getClickInfoCP());

        // InAppRedirection receives the target in mUrl, finishes at once, and starts the named
        // activity.
        Intent redirect = started(InAppRedirection.class.getName());
        assertNotNull(redirect);
        assertEquals("android.app.Activity", redirect.getStringExtra("mUrl"));
        Activity redirection = Robolectric.buildActivity(InAppRedirection.class, redirect).create().get();
        assertTrue(redirection.isFinishing());
        assertNotNull(started("android.app.Activity"));

        // The dismissed message stays away for the rest of the session.
        ShadowAlertDialog.reset();
        // The plain page name "OffersFragment" also matches, so only the session close can keep
        // the dialog away.
        NotifyVisitorsApi.getInstance(activity).show(new JSONObject().put("name", "Ana"), new JSONObject().put("plan", "gold"), "OffersFragment");
        idle(3000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Both counters together still sum to 1, so the second show added neither kind of view.
        assertEquals(1, stats("311", "action", "uniqueView") + stats("311", "action", "view"));
    }

    @Test
    public void stopNotificationHidesShownBannersAndDropsPendingMessages() throws Exception {
        Activity activity = startApp().get();
        NotifyVisitorsApi api = NotifyVisitorsApi.getInstance(activity);
        // Entry 321 uses template "5", shown at once as a banner in notificationViews; entry 322
        // waits 4 s before its dialog.
        JSONArray data = new JSONArray()
                .put(message("321", "5").put("description", "<b>Sale today</b>"))
                .put(message("322", "1").put("timeDelayPage", 4));
        writeFile("nv_notifications_1234.txt", data.toString());

        NotifyVisitorsApi.getInstance(activity).show(null, null, null);
        assertTrue("banner shown", waitFor(() -> NotifyVisitorsImpl.notificationViews.size() == 1
                && NotifyVisitorsImpl.notificationViews.get(0).getVisibility() == View.VISIBLE, 20000));
        View banner = NotifyVisitorsImpl.notificationViews.get(0);
        assertEquals("<b>Sale today</b>", shadowOf(find(banner, WebView.class)).getLastLoadDataWithBaseURL().data);

        // The banner is hidden before any idle, so the hiding happens during the call. The 6 s
        // idle outlasts 322's 4 s delay, so its timer was dropped as well.
        NotifyVisitorsApi.getInstance(activity).stopNotification();
        assertEquals(View.GONE, banner.getVisibility());
        idle(6000);
        assertNull("the delayed dialog never comes", ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void surveyPagesWaitForAPendingClickIdCheckWithoutHoldingTheScreen() throws Exception {
        Activity activity = startApp().get();
        // A first launch: the click id check waits for the install referrer, which has not answered yet.
        prefs.edit().putBoolean("ClickIdCheck", false).remove("nv_anal_id").putBoolean("isFirstLaunch", true)
                .putString("install_nv_anal_id", "clk-9").apply();
        // While referrerAnswered is false, the click id fetch started below cannot finish, so
        // ClickIdCheck stays false.
        InstallReferrerHandler.referrerAnswered = false;
        new ClickIdFetcher(prefs, app).fetchClickId();
        // Entry 341 (template "101") builds a popup in notificationViews. Entry 342 (template
        // "102") with a half-transparent background starts FullScreenPopupTranslucent.
        writeFile("nv_notifications_1234.txt", new JSONArray().put(message("341", "101"))
                .put(message("342", "102").put("bgColor", "rgba(255,255,255,0.5)")).toString());

        NotifyVisitorsApi.getInstance(activity).show(null, null, null);
        // A one-slot array lets the lambda keep the intent once found; the short-circuit stops
        // started() from being queried again.
        Intent[] translucent = new Intent[1];
        waitFor("popups built", () -> NotifyVisitorsImpl.notificationViews.size() == 1
                && (translucent[0] != null || (translucent[0] = started(FullScreenPopupTranslucent.class.getName())) != null));
        List<WebView> pages = new ArrayList<>();
        pages.add(find(NotifyVisitorsImpl.notificationViews.get(0), WebView.class));
        pages.add(find(Robolectric.buildActivity(FullScreenPopupTranslucent.class, translucent[0]).setup().get().getWindow().getDecorView(), WebView.class));
        // FullScreenPopup is built without an intent and must also wait for the check.
        pages.add(find(Robolectric.buildActivity(FullScreenPopup.class).setup().get().getWindow().getDecorView(), WebView.class));
        assertFalse("built while the check is pending", prefs.getBoolean("ClickIdCheck", false));
        // All three pages exist but none has loaded a URL, so the wait does not block building the
        // screen.
        for (WebView page : pages) assertNull(shadowOf(page).getLastLoadedUrl());

        // Once the referrer answers, each page loads with the stored click id "clk-9" as its
        // clickID parameter.
        InstallReferrerHandler.referrerAnswered = true;
        for (WebView page : pages) {
            waitFor("page loaded", () -> shadowOf(page).getLastLoadedUrl() != null);
            assertEquals("clk-9", android.net.Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("clickID"));
        }
    }

    @Test
    public void aSurveyPopupLoadsItsPageAndHandsTheAnswersToTheApp() throws Exception {
        Activity activity = startApp().get();
        listen();
        writeFile("nv_notifications_1234.txt", new JSONArray().put(message("331", "101")).toString());

        // The token object travels to the survey page as a JSON query parameter, read back below.
        NotifyVisitorsApi.getInstance(activity).show(new JSONObject().put("city", "Pune"), null, null);
        assertTrue("survey built", waitFor(() -> NotifyVisitorsImpl.notificationViews.size() == 1, 20000));
        View popup = NotifyVisitorsImpl.notificationViews.get(0);
        WebView web = find(popup, WebView.class);
        android.net.Uri page = android.net.Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("/user/survey/modal", page.getPath());
        assertEquals("331", page.getQueryParameter("notificationid"));
        assertEquals("1234", page.getQueryParameter("brandid"));
        assertEquals("Pune", new JSONObject(page.getQueryParameter("tokens")).getString("city"));
        // The test server answers the survey URL with content for id 331.
        assertTrue("the stand-in serves the survey", get(page.toString()).contains("Survey 331"));
        assertTrue("view stat", waitFor(() -> stats("331", "action", "uniqueView") == 1, 20000));

        // Calling onPageFinished directly stands for the page finishing, which makes the popup
        // visible and attaches it.
        shadowOf(web).getWebViewClient().onPageFinished(web, page.toString());
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertTrue("on screen", popup.getParent() != null);
        // What the survey page calls through its "NV" bridge.
        Object nv = shadowOf(web).getJavascriptInterface("NV");
        java.lang.reflect.Method submit = nv.getClass().getMethod("surveySubmit", String.class);
        // setAccessible lets the reflective call go through when the bridge class itself is not
        // public.
        submit.setAccessible(true);
        submit.invoke(nv, "{\"answer\":\"good\"}");
        java.lang.reflect.Method stop = nv.getClass().getMethod("stopShowAgain");
        stop.setAccessible(true);
        stop.invoke(nv);
        idle(300);
        // surveySubmit parses its JSON argument into the response's attributes and records 331 in
        // surveyArray. stopShowAgain puts 331 into bannerArray.
        JSONObject submitted = response("Survey Submit");
        assertNotNull(submitted);
        assertEquals(14.3, submitted.getDouble("type"), 0.001);
        assertEquals("good", submitted.getJSONObject("attributes").getString("answer"));
        assertEquals("331", NotifyVisitorsImpl.surveyArray.getJSONObject(0).getString("nid"));
        assertEquals("closed for the session", "331", NotifyVisitorsImpl.bannerArray.getJSONObject(0).getString("nid"));
    }
}
