/*
 * Feeds hand-built server entries to NotificationDetailsParser.parseNotifications and checks the
 * NotificationsListDetails rows it returns. The checks cover which parts each type shows, how
 * frames split into parallel URL, target and value lists, and how broken input still yields one
 * row per array element. entry builds a complete baseline entry that each test overrides key by
 * key, and frames builds the crousel array from flat triples. The last test reads rows placed in
 * the static NotifyVisitorsImpl.notificationsList through the app-facing data listener.
 */
package io.github.elnerix.center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import io.github.elnerix.NotifyVisitorsApi;
import io.github.elnerix.NotifyVisitorsImpl;
import io.github.elnerix.SdkTestBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** How the notification center reads each type of entry from the server list. */
public class NotificationDetailsParserTest extends SdkTestBase {

    /**
     * Every key the parser reads is present with a neutral value, such as empty strings for images
     * and buttons and empty arrays for params and frames, so a test changes only what it means to
     * test; title and message come from nid, e.g. nid 7 gives T7 and M7.
     */
    static JSONObject entry(String nid, String type) throws Exception {
        return new JSONObject().put("nid", nid).put("title", "T" + nid).put("message", "M" + nid).put("icon", "")
                .put("target", "1").put("time", "1h").put("url", "https://example.com/" + nid).put("bigUrl", "")
                .put("btnTitleOne", "").put("btnUrlOne", "").put("btnTargetOne", "").put("btnResourceOne", "")
                .put("btnTitleTwo", "").put("btnUrlTwo", "").put("btnTargetTwo", "").put("btnResourceTwo", "")
                .put("actionParams", new JSONArray()).put("send_time", "2026-12-01 10:00:00").put("summary", "")
                .put("actionExtra", new JSONObject()).put("type", type).put("crousel", new JSONArray());
    }

    /**
     * Takes the strings in threes as d, k and v, so six strings make two frames; a count that is
     * not a multiple of three throws ArrayIndexOutOfBoundsException on dkv[i + 1] or dkv[i + 2].
     */
    private static JSONArray frames(String... dkv) throws Exception {
        JSONArray a = new JSONArray();
        for (int i = 0; i < dkv.length; i += 3) a.put(new JSONObject().put("d", dkv[i]).put("k", dkv[i + 1]).put("v", dkv[i + 2]));
        return a;
    }

    private ArrayList<NotificationsListDetails> parse(JSONArray in) {
        // A fresh empty list is passed each time, so the result holds only this input's rows, one
        // per element and in input order.
        return new NotificationDetailsParser(app).parseNotifications(in, new ArrayList<NotificationsListDetails>());
    }

    @Test
    public void eachTypeGetsItsPartsShown() throws Exception {
        ArrayList<NotificationsListDetails> out = parse(new JSONArray()
                .put(entry("1", "1").put("summary", "null").put("btnTitleOne", "Buy").put("btnUrlOne", "https://b/1").put("btnTargetOne", "1")
                        .put("btnTitleTwo", "Later"))
                .put(entry("2", "2").put("bigUrl", "https://i/big.png").put("summary", "Big sale"))
                .put(entry("3", "3").put("crousel", frames("https://i/a.png", "1", "https://a", "https://i/b.png", "2", "com.app")))
                .put(entry("5", "5").put("crousel", frames("https://i/g1.png", "", "", "https://i/g2.png", "", "")))
                .put(entry("6", "6").put("crousel", frames("https://i/c1.png", "1", "https://c1", "https://i/c2.png", "4", "123")))
                .put(entry("7", "1").put("actionExtra", new JSONObject().put("copy", "SAVE10"))));
        // Six entries go in and six rows come out in the same order, which the index-based checks
        // below rely on.
        assertEquals(6, out.size());

        NotificationsListDetails standard = out.get(0);
        assertEquals("1", standard.notificationId);
        assertEquals("T1", standard.title);
        assertEquals("2026-12-01 10:00:00", standard.sendTime);
        assertEquals(View.GONE, standard.imageVisibility);
        assertEquals(View.GONE, standard.summaryVisibility);
        assertEquals("a button needs a title and a URL", View.VISIBLE, standard.buttonOneVisibility);
        assertEquals(View.GONE, standard.buttonTwoVisibility);
        // The button container shows because button one does; the rich row below has no button and
        // hides it.
        assertEquals(View.VISIBLE, standard.buttonsVisibility);
        assertEquals(View.GONE, standard.copyVisibility);

        NotificationsListDetails rich = out.get(1);
        assertEquals("https://i/big.png", rich.richImageUrl);
        assertEquals(View.VISIBLE, rich.imageVisibility);
        assertEquals(View.VISIBLE, rich.summaryVisibility);
        assertEquals(View.GONE, rich.buttonsVisibility);

        NotificationsListDetails slider = out.get(2);
        // Each frame's d, k and v go to the same index of three separate lists, e.g. frame two
        // gives b.png, target 2 and value com.app.
        assertEquals(Arrays.asList("https://i/a.png", "https://i/b.png"), slider.sliderImageUrls);
        assertEquals(Arrays.asList("1", "2"), slider.sliderTargets);
        assertEquals(Arrays.asList("https://a", "com.app"), slider.sliderTargetValues);
        assertEquals("a slider always shows both buttons", View.VISIBLE, slider.buttonOneVisibility);
        assertEquals(View.VISIBLE, slider.buttonTwoVisibility);
        assertNull(slider.carouselImageUrls);

        // Type 5 frames fill only the gif list; their k and v are empty and no slider lists are
        // created.
        assertEquals(Arrays.asList("https://i/g1.png", "https://i/g2.png"), out.get(3).gifImageUrls);
        assertNull(out.get(3).sliderImageUrls);

        NotificationsListDetails carousel = out.get(4);
        assertEquals(Arrays.asList("https://i/c1.png", "https://i/c2.png"), carousel.carouselImageUrls);
        assertEquals(Arrays.asList("1", "4"), carousel.carouselTargets);
        assertEquals(Arrays.asList("https://c1", "123"), carousel.carouselTargetValues);
        assertEquals(View.GONE, carousel.buttonsVisibility);

        NotificationsListDetails coupon = out.get(5);
        assertEquals("SAVE10", coupon.copy);
        assertEquals(View.VISIBLE, coupon.copyVisibility);
    }

    @Test
    public void brokenEntriesStillYieldOneRowEachWithWhatWasRead() throws Exception {
        // Here the bigUrl key is absent entirely rather than empty, and parsing must still read
        // the keys that follow it.
        JSONObject noBigUrl = entry("8", "1").put("btnTitleOne", "Buy").put("btnUrlOne", "https://b");
        noBigUrl.remove("bigUrl");
        JSONObject badFrame = entry("9", "6").put("crousel", frames("https://i/c1.png", "1", "https://c1"));
        // The second frame has only d; it is dropped from every list, not only from the targets,
        // so all lists keep length 1.
        badFrame.getJSONArray("crousel").put(new JSONObject().put("d", "https://i/c2.png"));
        // A string element where an object is expected still produces a row, with every field left
        // null.
        ArrayList<NotificationsListDetails> out = parse(new JSONArray().put(noBigUrl).put(badFrame).put("not an object"));
        assertEquals(3, out.size());
        assertEquals("T8", out.get(0).title);
        assertEquals("a missing bigUrl stops nothing", "Buy", out.get(0).btnTitleOne);
        assertEquals(View.GONE, out.get(0).imageVisibility);
        assertEquals(View.VISIBLE, out.get(0).buttonsVisibility);
        assertEquals("carousel lists stay aligned", Arrays.asList("https://i/c1.png"), out.get(1).carouselImageUrls);
        assertEquals(Arrays.asList("1"), out.get(1).carouselTargets);
        assertNull(out.get(2).notificationId);
    }

    @Test
    public void theAppListenerGetsEachStoredEntryWithItsParameterGroups() throws Exception {
        // The preference is stored as false before the listener call, as in the other tests that
        // preset the list.
        prefs.edit().putBoolean("hitNotificationsApi", false).commit();
        // Two params tagged ap button_1 go to that group and the one without ap goes to default;
        // a, c, b interleave to show grouping does not depend on order.
        JSONArray params = new JSONArray().put(new JSONObject().put("k", "a").put("v", "1").put("ap", "button_1"))
                .put(new JSONObject().put("k", "c").put("v", "3")).put(new JSONObject().put("k", "b").put("v", "2").put("ap", "button_1"));
        // Types 1, 11 and 6 go in; type 11 is left out of the export, so index 1 of the output is
        // the carousel entry.
        NotifyVisitorsImpl.notificationsList = parse(new JSONArray().put(entry("1", "1").put("actionParams", params))
                .put(entry("11", "11")).put(entry("6", "6").put("crousel", frames("https://i/c1.png", "1", "https://c1"))));
        final List<JSONArray> got = new ArrayList<>();
        NotifyVisitorsApi.getInstance(app).getNotificationDataListener(got::add, 0);
        // got.get(0) is read without waiting, so the listener is called before
        // getNotificationDataListener returns when the list is already held.
        JSONArray out = got.get(0);
        assertEquals("sticky entries stay out", 2, out.length());
        JSONObject groups = out.getJSONObject(0).getJSONObject("parameters");
        assertEquals("1", groups.getJSONObject("button_1").getString("a"));
        assertEquals("2", groups.getJSONObject("button_1").getString("b"));
        assertEquals("3", groups.getJSONObject("default").getString("c"));
        // Exported frames are renamed to image_url and image_target_val.
        JSONObject frame = out.getJSONObject(1).getJSONArray("crousel").getJSONObject(0);
        assertEquals("https://i/c1.png", frame.getString("image_url"));
        assertEquals("https://c1", frame.getString("image_target_val"));

        NotifyVisitorsImpl.notificationsList = new ArrayList<>();
        NotifyVisitorsApi.getInstance(app).getNotificationDataListener(got::add, 0);
        // An empty list still calls the listener, with an array whose first element is the string
        // No Notification.
        assertEquals("No Notification", got.get(1).getString(0));
    }
}
