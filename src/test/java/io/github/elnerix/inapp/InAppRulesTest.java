/*
 * Checks how InAppManager picks stored in-app entries for a page and counts their views, how
 * custom rules, tokens and version ranges decide whether an entry qualifies, and how a dismissal
 * keeps a message suspended. Each test writes the notification file for brand 1234, which setUp
 * stores. It then builds a fresh InAppManager, whose fetch task fills notificationsToShow. View
 * counts are saved in the "NotificationLists" list and read back through ListDataManager, so each
 * run call in a test sees the counts that earlier calls left. Colour parsing is checked across
 * every popup class that accepts the rgba format.
 */
package io.github.elnerix.inapp;

import static io.github.elnerix.inapp.InAppShowTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.elnerix.NotifyVisitorsImpl;
import io.github.elnerix.SdkTestBase;
import io.github.elnerix.internal.ListDataManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The in-app selection rules of InAppManager and the close conditions that keep a dismissed message away. */
public class InAppRulesTest extends SdkTestBase {

    @Before
    public void setUp() {
        // Brand id 1234 matches the nv_notifications_1234.txt file that each test writes and the
        // brandID field set by message().
        prefs.edit().putInt("bid", 1234).apply();
        // These static arrays outlive a single test. bannerArray holds ids closed for the session,
        // as the survey test in InAppShowTest shows, so a leftover entry would hide messages here.
        NotifyVisitorsImpl.bannerArray = new JSONArray();
        NotifyVisitorsImpl.surveyArray = new JSONArray();
    }

    /** Runs the stored-data fetch for a page as show() does (here with a non-activity context: nothing is drawn). */
    private List<String> run(String page, int expected) throws Exception {
        // A null page is passed through unchanged; the third assertion of the page test shows it
        // then falls back to the context's class name.
        InAppManager m = new InAppManager(app, prefs, null, null, page);
        m.startFetchTask();
        // The result of waitFor is ignored, so if too few entries arrive within 15 s the failure
        // shows up as a mismatched id list rather than a timeout.
        waitFor(() -> m.notificationsToShow.size() >= expected, 15000);
        // The extra idle lets the fetch finish saving view counts after the list reaches the
        // expected size, because callers read stored() right after.
        idle(300);
        List<String> ids = new ArrayList<>();
        // The ids keep the order of notificationsToShow, and the assertions expect that order to
        // follow the file.
        for (NotificationDetails d : m.notificationsToShow) ids.add(d.notificationId);
        return ids;
    }

    private PopupInfo stored(String nid) {
        // The list is reloaded on every call, so it reflects the counts that the last run saved.
        // An entry is matched on its label holding the notification id.
        for (Object o : new ListDataManager(app).loadListByName("NotificationLists")) {
            if (nid.equals(((PopupInfo) o).label)) return (PopupInfo) o;
        }
        // Callers dereference the result directly, so an id that was never stored fails with a
        // NullPointerException.
        return null;
    }

    @Test
    public void pageNamesPickTheStoredMessagesAndIncompleteEntriesAreDropped() throws Exception {
        // Entry 405 lacks hideTokens and entry 406 lacks template; neither appears in any result,
        // which shows that incomplete entries are dropped.
        JSONObject noTokensFlag = message("405", "1");
        noTokensFlag.remove("hideTokens");
        JSONObject noTemplate = message("406", "1");
        noTemplate.remove("template");
        // Entry 401 lists HomeFragment with pageUrlCond "0"; entry 402 lists the same page with
        // "1" and appears everywhere except there; entry 403 lists no pages and always appears;
        // entry 404 lists "homefragment", which never matches com.app.HomeFragment.
        writeFile("nv_notifications_1234.txt", new JSONArray()
                .put(message("401", "1").put("pageUrls", new JSONArray().put("HomeFragment")))
                .put(message("402", "1").put("pageUrls", new JSONArray().put("HomeFragment")).put("pageUrlCond", "1"))
                .put(message("403", "1"))
                .put(message("404", "1").put("pageUrls", new JSONArray().put("homefragment")))
                .put(noTokensFlag).put(noTemplate).toString());

        assertEquals(java.util.Arrays.asList("401", "403"), run("com.app.HomeFragment", 2));
        assertEquals(java.util.Arrays.asList("402", "403"), run("Checkout", 2));
        // No page name: the simple class name of the context.
        assertEquals(java.util.Arrays.asList("402", "403"), run(null, 2));
    }

    @Test
    public void viewLimitsPerUserAndPerLaunchAndTheLaunchInterval() throws Exception {
        // Entry 501 allows 2 views per user and 1 per launch. Entry 502 has high limits but
        // appLaunches 3.
        writeFile("nv_notifications_1234.txt", new JSONArray()
                .put(message("501", "1").put("noOfTimesPerUser", 2).put("noOfTimesPerAL", 1))
                .put(message("502", "1").put("appLaunches", 3).put("noOfTimesPerUser", 10).put("noOfTimesPerAL", 10)).toString());
        ListDataManager storage = new ListDataManager(app);

        run("Home", 2);
        // Judging by these assertions, priority holds the total views per user and count holds the
        // views in the current launch: after one run both are 1.
        assertEquals(1, stored("501").priority);
        assertEquals(1, stored("501").count);
        run("Home", 2);
        // This second run is in the same launch, where count already equals noOfTimesPerAL 1, so
        // no view is added.
        assertEquals("per-launch limit reached", 1, stored("501").priority);

        ArrayList<PopupInfo> list = storage.loadListByName("NotificationLists");
        for (PopupInfo p : list) p.count = 0; // a new launch, as the SDK start resets it
        storage.saveList(list, "NotificationLists");
        run("Home", 2);
        // After the count reset, the view is counted again: priority goes from 1 to 2.
        assertEquals(2, stored("501").priority);
        list = storage.loadListByName("NotificationLists");
        for (PopupInfo p : list) p.count = 0;
        storage.saveList(list, "NotificationLists");
        run("Home", 2);
        // priority 2 now equals noOfTimesPerUser, so the view is refused and count stays at the 0
        // left by the reset.
        assertEquals("per-user limit reached", 2, stored("501").priority);
        assertEquals(0, stored("501").count);

        // Once viewed, 502 comes back only on launches that are a multiple of appLaunches.
        int before = stored("502").priority;
        // ViewedIds marks 502 as already seen. Launch 4 gives 4 % 3 = 1, so the view is not
        // counted.
        prefs.edit().putStringSet("ViewedIds", new HashSet<>(java.util.Collections.singleton("502"))).putInt("app_launches", 4).apply();
        list = storage.loadListByName("NotificationLists");
        for (PopupInfo p : list) p.count = 0;
        storage.saveList(list, "NotificationLists");
        run("Home", 2);
        assertEquals(before, stored("502").priority);
        // Launch 6 gives 6 % 3 = 0, so the view counts. No count reset is needed because the run
        // at launch 4 added nothing and the per-launch limit is 10.
        prefs.edit().putInt("app_launches", 6).apply();
        run("Home", 2);
        assertEquals(before + 1, stored("502").priority);
    }

    @Test
    public void anUnreadableStoredListIsReplacedByTheNewEntries() throws Exception {
        writeFile("nv_notifications_1234.txt", new JSONArray().put(message("511", "1")).toString());
        // The fetch must start a new list instead of failing on the unreadable one, so 511 ends
        // with exactly one view.
        prefs.edit().putString("NotificationLists", "").apply(); // as a saved null list leaves it
        run("Home", 1);
        assertEquals("the view is counted", 1, stored("511").priority);
    }

    @Test
    public void rgbaColoursKeepAFractionalAlpha() {
        // 0.8 × 255 = 204, so an alpha of 204 shows the fraction is scaled to the 0–255 range
        // rather than rounded to 0 or 1.
        int mostly = Color.argb(204, 10, 20, 30);
        String rgba = "rgba(10,20,30,0.8)";
        // The same rgba string must give the same int from all three applyColor implementations.
        assertEquals(mostly, new FullScreenPopup().applyColor(rgba, null, false, false));
        assertEquals(mostly, new FullScreenPopupTranslucent().applyColor(rgba, null, false, false));
        assertEquals(mostly, new InAppNotifier(app).applyColor(rgba, null, false, false));
        GradientDrawable background = new GradientDrawable();
        new FullScreenPopupTranslucent().applyBackground(rgba, background);
        assertEquals(mostly, background.getColor().getDefaultColor());
        NotificationDetails n = new NotificationDetails();
        n.actionText = "OK";
        n.ctaBgColor = rgba;
        n.ctaColor = "#ffffff";
        TextView button = new TextView(app);
        // setupButtons paints ctaBgColor as a ColorDrawable background; the cast below fails if
        // another drawable type is used.
        new PopupTemplate().setupButtons(n, new LinearLayout(app), new LinearLayout(app), button, new TextView(app), 300);
        assertEquals(mostly, ((ColorDrawable) button.getBackground()).getColor());
    }

    private static JSONObject rule(String key, String c, String d, Object v) throws Exception {
        // Builds one custom-rule entry as checkCustomRules reads it: e names the user attribute, v
        // is the value it is checked against, and the c and d codes are passed through as given.
        return new JSONObject().put("e", key).put("c", c).put("d", d).put("v", v);
    }

    @Test
    public void customRulesAndTokens() throws Exception {
        // The custom object {"city": "Paris"} given here later supplies a token value in
        // replaceTokens.
        InAppManager m = new InAppManager(app, prefs, new JSONObject().put("city", "Paris"), null, "Home");
        NotificationDetails n = new NotificationDetails();
        n.customRule = new JSONArray().put(rule("name", "4", "0", "ann")).put(rule("age", "2", "1", "30"))
                .put(rule("joined", "3", "2", "2024-01-01")).put(rule("vip", "0", "3", true));
        JSONObject user = new JSONObject().put("name", "joanne").put("age", 31).put("joined", "2023-05-02").put("vip", true);
        n.customRuleMatchMode = 1;
        // With customRuleMatchMode 1, all four rules hold for this user, so the result is true.
        assertTrue(m.checkCustomRules(n, user));
        // Changing the age from 31 to 30 makes only the age rule fail.
        user.put("age", 30);
        assertFalse("all rules must pass", m.checkCustomRules(n, user));
        n.customRuleMatchMode = 0;
        assertTrue("any rule may pass", m.checkCustomRules(n, user));
        n.customRule = new JSONArray().put(rule("name", "2", "0", "jo")).put(rule("city", "0", "0", "Paris"));
        // The user object has no city even though the manager's custom object does, so the rules
        // read only the user argument.
        assertFalse("unknown comparison for text, absent key", m.checkCustomRules(n, user));
        n.customRule = new JSONArray().put(rule("joined", "0", "2", "2023-05-02")).put(rule("vip", "1", "3", "false"));
        n.customRuleMatchMode = 1;
        assertTrue(m.checkCustomRules(n, user));
        n.customRule = new JSONArray();
        assertTrue("no rules", m.checkCustomRules(n, user));

        n.description = "Hi [[name]] from [[city]]";
        n.hideTokens = 0;
        // name comes from the tokens passed in, but city takes "Paris" from the constructor's
        // object over the passed "home".
        assertTrue(m.replaceTokens(new JSONObject().put("name", "guest").put("city", "home"), n));
        assertEquals("Hi guest from Paris", n.description);
        n.description = "Hi [[name]]";
        n.hideTokens = 1;
        assertFalse("a missing token value hides the message", m.replaceTokens(new JSONObject().put("name", "guest"), n));
    }

    @Test
    public void appAndOsVersionRanges() throws Exception {
        InAppManager m = new InAppManager(app, prefs, null, null, "Home");
        // The ranges below are built around the installed versionCode v so that they work whatever
        // version the test app has.
        int v = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        NotificationDetails n = new NotificationDetails();
        assertTrue("no ranges", m.isAppVersionMatch(n));
        // For example, with v = 1 this range runs from 2 to 6.2.7, which excludes 1.
        n.appVersionRanges = new JSONArray().put(new JSONObject().put("d", String.valueOf(v + 1)).put("e", (v + 5) + ".2.7"));
        assertFalse(m.isAppVersionMatch(n));
        // With v = 1 the added range runs from 1.0.3 to 1 and holds version 1, so the first range
        // failing no longer matters.
        n.appVersionRanges.put(new JSONObject().put("d", v + ".0.3").put("e", String.valueOf(v)));
        assertTrue("bounds are inclusive, any range may match", m.isAppVersionMatch(n));

        // Keeps the first three characters when the release string has four or more, so "4.4.2"
        // parses as 4.4 and "12" stays 12.
        double os = Double.parseDouble(android.os.Build.VERSION.RELEASE.length() >= 4
                ? android.os.Build.VERSION.RELEASE.substring(0, 3) : android.os.Build.VERSION.RELEASE);
        // The lower bound sits half a version above the device's, so the device is outside the
        // range.
        n.osVersionRanges = new JSONArray().put(new JSONObject().put("d", String.valueOf(os + 0.5)).put("e", "99"));
        assertFalse(m.isOsVersionMatch(n));
        // For example, with os = 12.0 the range runs from 11.0.9 to 12.0.4, which holds 12.0.
        n.osVersionRanges = new JSONArray().put(new JSONObject().put("d", (os - 1) + ".9").put("e", os + ".4"));
        assertTrue(m.isOsVersionMatch(n));
    }

    @Test
    public void closeConditionsKeepADismissedMessageAway() throws Exception {
        InAppManager m = new InAppManager(app, prefs, null, null, "Home");
        InAppNotifier notifier = new InAppNotifier(app);
        NotificationDetails session = new NotificationDetails();
        session.notificationId = "601";
        session.repeatClose = "0";
        session.repeatClick = "3";
        assertFalse(m.isSuspended("601"));
        // A cross-button close reads repeatClose "0" rather than repeatClick "3". It keeps the id
        // for this session only and writes nothing to NV_ClosedNotificationList.
        notifier.recordDismissal(session, m, "crossBtn", false);
        assertTrue("closed: away for this session", m.isSuspended("601"));
        assertFalse(prefs.contains("NV_ClosedNotificationList"));

        NotificationDetails days = new NotificationDetails();
        days.notificationId = "602";
        days.repeatClick = "2";
        // An action-button dismissal reads repeatClick, and "2" stores a dated entry in
        // NV_ClosedNotificationList.
        notifier.recordDismissal(days, m, "actionBtn", false);
        JSONArray closed = new JSONArray(prefs.getString("NV_ClosedNotificationList", "[]"));
        assertEquals("602", closed.getJSONObject(0).getString("nid"));
        assertTrue("away for two days", m.isSuspended("602"));

        NotificationDetails always = new NotificationDetails();
        always.notificationId = "603";
        always.repeatClick = "501";
        // repeatClick "501" records nothing that suspends the message.
        notifier.recordDismissal(always, m, "actionBtn", false);
        assertFalse("shown every time", m.isSuspended("603"));

        // The local array still holds only 602, so it now holds 602 plus a 604 entry whose
        // resumeDate has passed.
        closed.put(new JSONObject().put("nid", "604").put("conditionVal", "1").put("resumeDate", "2000-01-01 00:00:00"));
        prefs.edit().putString("NV_ClosedNotificationList", closed.toString()).commit();
        // Checking 604 removes its expired entry and saves the list back, leaving only 602, which
        // is still suspended.
        assertFalse("the pause is over", m.isSuspended("604"));
        assertEquals(1, new JSONArray(prefs.getString("NV_ClosedNotificationList", "")).length());
        assertTrue(m.isSuspended("602"));
    }
}
