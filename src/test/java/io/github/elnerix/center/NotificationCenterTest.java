/*
 * Drives the notification-center screen end to end under Robolectric. Each test either lets
 * startApp fetch rows from the test server or places parsed rows in the static
 * NotifyVisitorsImpl.notificationsList. It then opens the list activity through showNotifications
 * and inspects the RecyclerView it renders. openCenter depends on showNotifications having started
 * an intent, and it builds the activity from that intent. Rows are found by exact text with
 * showsText and lists are counted with lists, while clicks are checked through the next started
 * intent, the stats counters or the clipboard. Tests that preset the list also store
 * hitNotificationsApi as false before the screen opens.
 */
package io.github.elnerix.center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import io.github.elnerix.NotifyVisitorsApi;
import io.github.elnerix.NotifyVisitorsImpl;
import io.github.elnerix.R;
import io.github.elnerix.SdkTestBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Jobs showNotifications (the notification-center screen), getNotificationDataListener and getNotificationCount. */
public class NotificationCenterTest extends SdkTestBase {

    /**
     * The Robolectric start is only recorded, so the activity is built from the captured intent;
     * setup() runs it through create, start and resume, and the assertion stops the test early
     * when no intent for the list activity was started.
     */
    private NotificationsListActivity openCenter(Activity from) {
        NotifyVisitorsApi.getInstance(from).showNotifications(0);
        Intent open = started(NotificationsListActivity.class.getName());
        assertNotNull(open);
        return Robolectric.buildActivity(NotificationsListActivity.class, open).setup().get();
    }

    /**
     * Depth-first walk that returns true as soon as a TextView's whole text equals the string; a
     * partial match does not count, and a leaf view that is not a TextView ends its branch with
     * false.
     */
    private static boolean showsText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return true;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                if (showsText(((ViewGroup) root).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void theCenterListsTheServerRowsWhichActAndStayDeleted() throws Exception {
        Activity activity = startApp().get();
        NotificationsListActivity center = openCenter(activity);
        // The library's default bar colour lies under the white title and close button.
        ArrayList<View> title = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the word, so get(0) relies on
        // the title being the first match in tree order.
        center.getWindow().getDecorView().findViewsWithText(title, "Notifications", View.FIND_VIEWS_WITH_TEXT);
        // The cast holds only while the title's parent has a plain ColorDrawable background; a
        // gradient or shaped background would throw ClassCastException here.
        assertEquals(Color.parseColor("#1F3A5F"), ((ColorDrawable) ((View) title.get(0).getParent()).getBackground()).getColor());
        // Polls for up to 20000 ms until the fetched list shows exactly one row; a leftover or
        // duplicated row would also fail the check.
        assertTrue("rows from the stand-in", waitFor(() -> {
            RecyclerView rv = center.findViewById(R.id.nv_recycler_view);
            return rv != null && rv.getChildCount() == 1;
        }, 20000));
        RecyclerView list = center.findViewById(R.id.nv_recycler_view);
        View row = list.getChildAt(0);
        assertEquals("Welcome", ((TextView) row.findViewById(R.id.nv_row_titleTV)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.nv_row_msgTV)).getText().toString().contains("Thanks for installing the app."));

        // A tap on the row body must both start an ACTION_VIEW intent with the row's URL and be
        // counted once as an inbox_click stat for nid 401.
        row.findViewById(R.id.row_mainLayout).performClick();
        Intent view = started(i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertNotNull("the row's URL opens", view);
        assertEquals("https://example.com/welcome", view.getDataString());
        assertTrue("inbox click stat", waitFor(() -> stats("401", "type", "inbox_click") == 1, 20000));

        // Swipe the row left and tap the uncovered Delete button.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        // The swipe callback is private inside ItemTouchHelper, so it is read by reflection;
        // attaching an ItemTouchHelper adds it as an item decoration, which is why decoration 0 is
        // taken as the helper.
        Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
        f.setAccessible(true);
        ItemTouchHelper.Callback swipe = (ItemTouchHelper.Callback) f.get(list.getItemDecorationAt(0));
        Canvas canvas = new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888));
        // A dX equal to the negative row width draws the row as fully swiped left, so the callback
        // lays out what lies behind the row before onSwiped reports the swipe.
        swipe.onChildDraw(canvas, list, holder, -holder.itemView.getWidth(), 0, ItemTouchHelper.ACTION_STATE_SWIPE, true);
        swipe.onSwiped(holder, ItemTouchHelper.LEFT);
        int[] at = new int[2];
        list.getLocationInWindow(at);
        // Window coordinates of a point 10 px inside the row's right edge at its vertical middle,
        // e.g. a list at window x 0 with a row right edge of 1080 gives x 1070.
        float x = at[0] + holder.itemView.getRight() - 10;
        float y = at[1] + (holder.itemView.getTop() + holder.itemView.getBottom()) / 2f;
        long t = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point 50 ms apart form a tap, sent through the activity so
        // it reaches whatever is drawn under that point rather than the row view.
        center.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        center.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue("deleted", waitFor(() -> showsText(center.getWindow().getDecorView(), "No New Notifications!"), 3000));
        // The deletion is persisted as a JSON array in shared preferences, one object per removed
        // nid, which is what the reopened screen below checks against.
        JSONArray removed = new JSONArray(prefs.getString("nv_removed_notifications", "[]"));
        assertEquals("401", removed.getJSONObject(0).getString("nv_stored_nid"));

        center.finish();
        // The server still returns 401 on the second open; idle(3000) gives that fetch time to
        // finish, so the row must stay hidden because of the stored removal alone.
        NotificationsListActivity again = openCenter(activity);
        idle(3000);
        assertTrue("still deleted", showsText(again.getWindow().getDecorView(), "No New Notifications!"));
        assertTrue(!showsText(again.getWindow().getDecorView(), "Welcome"));
    }

    /**
     * Counts every RecyclerView in the tree, the root included, so a screen that built its list
     * twice gives 2.
     */
    private static int lists(View root) {
        int n = root instanceof RecyclerView ? 1 : 0;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) n += lists(((ViewGroup) root).getChildAt(i));
        return n;
    }

    @Test
    public void theFetchedListReplacesTheCachedOne() throws Exception {
        // A cached file with entry 407 exists before start; the fetched list must replace it, so
        // T407 never shows and only one list is built.
        writeFile("nv_push_notifications.txt", new JSONArray().put(NotificationDetailsParserTest.entry("407", "1")).toString());
        Activity activity = startApp().get();
        View screen = openCenter(activity).getWindow().getDecorView();
        assertTrue(waitFor(() -> showsText(screen, "Welcome"), 20000));
        assertEquals(1, lists(screen));
        assertFalse(showsText(screen, "T407"));
    }

    @Test
    public void aRemovedRowStaysHiddenUnlessSentAgain() throws Exception {
        // A bare Activity with no startApp means no fetch runs and only the preset rows reach the
        // screen.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // Newest removal first: 406 was removed before it was sent again, 405 after it was sent.
        prefs.edit().putBoolean("hitNotificationsApi", false).putString("nv_removed_notifications", new JSONArray()
                .put(new JSONObject().put("nv_stored_nid", "406").put("nv_stored_time", "2026-11-30 10:00:00"))
                .put(new JSONObject().put("nv_stored_nid", "405").put("nv_stored_time", "2026-12-02 10:00:00")).toString()).commit();
        // Both entries carry the send_time set by entry; 406's removal is stamped before it and
        // 405's after it, so only 406 counts as sent again.
        NotifyVisitorsImpl.notificationsList = new NotificationDetailsParser(activity).parseNotifications(new JSONArray()
                .put(NotificationDetailsParserTest.entry("405", "1")).put(NotificationDetailsParserTest.entry("406", "1")),
                new ArrayList<NotificationsListDetails>());
        View screen = openCenter(activity).getWindow().getDecorView();
        idle(500);
        assertTrue(showsText(screen, "T406"));
        assertFalse(showsText(screen, "T405"));
        assertEquals("the list is built once", 1, lists(screen));
        // Showing 406 again also drops its removal record, leaving 405 as the only stored entry.
        JSONArray removed = new JSONArray(prefs.getString("nv_removed_notifications", "[]"));
        assertEquals(1, removed.length());
        assertEquals("405", removed.getJSONObject(0).getString("nv_stored_nid"));
    }

    @Test
    public void eachSliderRowStepsItsOwnImagesAndARowWithoutIconUrlBinds() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        prefs.edit().putBoolean("hitNotificationsApi", false).commit();
        // Type 3 entries are sliders, which is why the rows get sliderBitmaps rather than carousel
        // ones.
        ArrayList<NotificationsListDetails> rows = new NotificationDetailsParser(activity).parseNotifications(new JSONArray()
                .put(NotificationDetailsParserTest.entry("403", "3")).put(NotificationDetailsParserTest.entry("404", "3")),
                new ArrayList<NotificationsListDetails>());
        // The images an earlier open downloaded: three for the first slider, two for the second.
        List<Bitmap> images = new ArrayList<>();
        // Five distinct 1x1 bitmaps let assertSame tell by identity which image a row shows.
        for (int i = 0; i < 5; i++) images.add(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // Each row gets its own list copied from a subList, so rows share no list object: three
        // images for row 0, two for row 1.
        rows.get(0).sliderBitmaps = new ArrayList<>(images.subList(0, 3));
        rows.get(1).sliderBitmaps = new ArrayList<>(images.subList(3, 5));
        // Row 1 binds with a null icon; the wait for two children fails if that binding throws.
        rows.get(1).icon = null;
        NotifyVisitorsImpl.notificationsList = rows;
        RecyclerView list = openCenter(activity).findViewById(R.id.nv_recycler_view);
        assertTrue(waitFor(() -> list.getChildCount() == 2, 5000));
        View first = list.getChildAt(0);
        // Two taps on the first row's second button step its slider from index 0 to 1 to 2, so it
        // must show images.get(2); a position shared with row 1 would have moved differently.
        first.findViewById(R.id.nv_row_btnLL2).performClick();
        first.findViewById(R.id.nv_row_btnLL2).performClick();
        assertSame(images.get(2), ((BitmapDrawable) ((ImageView) first.findViewById(R.id.nv_row_richIV)).getDrawable()).getBitmap());
    }

    @Test
    public void theCenterDataAndTheUnreadCountReachTheirListeners() throws Exception {
        Activity activity = startApp().get();
        final List<Integer> counts = new ArrayList<>();
        // The count callback fires once per call, with the unread total from the fetched rows: 1
        // for the single row.
        NotifyVisitorsApi.getInstance(activity).getNotificationCount(counts::add);
        assertTrue(waitFor(() -> counts.size() == 1, 20000));
        assertEquals(1, (int) counts.get(0));

        final List<JSONArray> data = new ArrayList<>();
        // The 0 argument is passed through as given; the callback receives one JSONArray with one
        // exported object per shown row.
        NotifyVisitorsApi.getInstance(activity).getNotificationDataListener(data::add, 0);
        assertTrue(waitFor(() -> data.size() == 1, 20000));
        JSONObject first = data.get(0).getJSONObject(0);
        assertEquals(1, data.get(0).length());
        assertEquals("401", first.getString("notificationID"));
        assertEquals("Welcome", first.getString("title"));
        assertEquals("https://example.com/welcome", first.getString("url"));

        // Reading the center marks what it held as read.
        NotifyVisitorsApi.getInstance(activity).getNotificationCount(counts::add);
        assertTrue(waitFor(() -> counts.size() == 2, 20000));
        assertEquals(0, (int) counts.get(1));
    }

    @Test
    public void rowButtonsAndTheCouponAct() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // ClickIdCheck is stored as true before the screen opens, as in the other button-click
        // test.
        prefs.edit().putBoolean("hitNotificationsApi", false).putBoolean("ClickIdCheck", true).commit();
        // Target 1 with a web URL opens it in a view intent; target 4 with a bare number dials it;
        // actionExtra.copy fills the coupon.
        NotifyVisitorsImpl.notificationsList = new NotificationDetailsParser(activity).parseNotifications(new JSONArray().put(
                NotificationDetailsParserTest.entry("402", "1").put("btnTitleOne", "Shop").put("btnUrlOne", "https://example.com/shop")
                        .put("btnTargetOne", "1").put("btnTitleTwo", "Call").put("btnUrlTwo", "5550100").put("btnTargetTwo", "4")
                        .put("actionExtra", new JSONObject().put("copy", "SAVE10"))), new ArrayList<NotificationsListDetails>());
        NotificationsListActivity center = openCenter(activity);
        assertTrue(waitFor(() -> {
            RecyclerView rv = center.findViewById(R.id.nv_recycler_view);
            return rv != null && rv.getChildCount() == 1;
        }, 5000));
        View row = ((RecyclerView) center.findViewById(R.id.nv_recycler_view)).getChildAt(0);
        assertEquals("Shop", ((TextView) row.findViewById(R.id.nv_row_abTV1)).getText().toString());
        assertEquals("Call", ((TextView) row.findViewById(R.id.nv_row_abTV2)).getText().toString());

        row.findViewById(R.id.nv_row_btnLL1).performClick();
        assertEquals("https://example.com/shop", started(i -> Intent.ACTION_VIEW.equals(i.getAction())).getDataString());
        row.findViewById(R.id.nv_row_btnLL2).performClick();
        // The dial intent's data gains the tel: prefix, e.g. number 5550100 becomes tel:5550100.
        assertEquals("tel:5550100", started(i -> Intent.ACTION_DIAL.equals(i.getAction())).getDataString());
        TextView coupon = row.findViewById(R.id.nv_row_couponTV);
        assertEquals(View.VISIBLE, coupon.getVisibility());
        coupon.performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Tapping the coupon puts its copy text on the system clipboard as the first clip item.
        assertEquals("SAVE10", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aSlideAfterAFailedImageOpensItsOwnTarget() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        prefs.edit().putBoolean("hitNotificationsApi", false).putBoolean("ClickIdCheck", true).commit();
        // The first image of each row is missing at the server.
        JSONArray slides = new JSONArray()
                .put(new JSONObject().put("d", server + "/missing").put("k", "1").put("v", "https://example.com/one"))
                .put(new JSONObject().put("d", server + "/images/two.png").put("k", "1").put("v", "https://example.com/two"));
        // Type 6 is a carousel and type 3 a slider; both rows get the same two frames, so both hit
        // the failed first download.
        NotifyVisitorsImpl.notificationsList = new NotificationDetailsParser(activity).parseNotifications(new JSONArray()
                .put(NotificationDetailsParserTest.entry("403", "6").put("crousel", slides))
                .put(NotificationDetailsParserTest.entry("404", "3").put("crousel", slides)), new ArrayList<NotificationsListDetails>());
        NotificationsListDetails carousel = NotifyVisitorsImpl.notificationsList.get(0), slider = NotifyVisitorsImpl.notificationsList.get(1);
        NotificationsListActivity center = openCenter(activity);
        RecyclerView list = center.findViewById(R.id.nv_recycler_view);
        // Waits for the image lists to be assigned, which happens after both downloads finish,
        // whether or not each succeeded.
        assertTrue(waitFor(() -> carousel.carouselBitmaps != null && slider.sliderBitmaps != null, 20000));
        // Next, then a tap on the image: carousel row (next arrow), slider row (second button).
        for (int row = 0; row < 2; row++) {
            // The second row may not be laid out until scrolled to, so the test waits for its view
            // holder before using it.
            list.scrollToPosition(row);
            // A final copy of the loop index is needed because the lambda cannot capture the
            // changing row variable.
            final int at = row;
            assertTrue(waitFor(() -> list.findViewHolderForAdapterPosition(at) != null, 5000));
            View v = list.findViewHolderForAdapterPosition(row).itemView;
            v.findViewById(row == 0 ? R.id.nv_nextBtn : R.id.nv_row_btnLL2).performClick();
            v.findViewById(R.id.nv_row_richIV).performClick();
            // After one step the image tap must open the second frame's target, so stepping past
            // the failed first image still pairs the shown slide with its own target value.
            assertEquals("https://example.com/two", started(i -> Intent.ACTION_VIEW.equals(i.getAction())).getDataString());
        }
    }
}
