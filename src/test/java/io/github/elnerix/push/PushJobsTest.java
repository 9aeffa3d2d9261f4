/*
 * Drives push payloads through PushIntentService.onHandleWork inside Robolectric and checks what
 * each job posts: the notification's style, layouts and flags, the PendingIntents behind its body,
 * buttons and RemoteViews clicks, the intents those taps start, and the view and click statistics
 * that waitStat looks for. Taps are replayed by starting the target service or TempActivity with
 * the intent held in a PendingIntent, so each step's input is the previous step's output. Static
 * state is shared between tests: GifPushBuilder.isPlaying, AutoStartHelper.permissionDialog and
 * Build.BRAND, and only the last is restored, in a finally block.
 */
package io.github.elnerix.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;

import io.github.elnerix.NVFirebaseMessagingService;
import io.github.elnerix.NotifyVisitorsApi;
import io.github.elnerix.R;
import io.github.elnerix.SdkTestBase;
import io.github.elnerix.internal.OpenUrlService;
import io.github.elnerix.internal.TempActivity;
import io.github.elnerix.push.crousel.CarouselPushNotification;
import io.github.elnerix.push.crousel.UpdateCrouselPN;
import io.github.elnerix.push.rate.UpdateRatingPN;
import io.github.elnerix.util.AppHelper;
import io.github.elnerix.util.DateUtils;
import io.github.elnerix.util.IconLoader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The push jobs: a data message through the push job to a posted notification, and the taps on it. */
public class PushJobsTest extends SdkTestBase {

    /** The "crousel" value: n frames at the stand-in, each with tap target k and value v. */
    static String frames(int n, String k, String v) throws Exception {
        JSONArray a = new JSONArray();
        // Each object has d, a frame image URL on the test server (images/f0.png, f1.png, and so
        // on), plus the same k and v; frames(2, "1", u) gives frames f0 and f1, both with k "1"
        // and v u. Android's JSONArray.toString escapes each slash as \/, so tests that break a
        // frame must replace the escaped text images\/f0.png, not images/f0.png.
        for (int i = 0; i < n; i++) a.put(new JSONObject().put("d", server + "/images/f" + i + ".png").put("k", k).put("v", v));
        return a.toString();
    }

    /** Runs the push job with this work intent, as JobScheduler would run the enqueued work. */
    private static void runPushJob(Intent work) {
        // Calls onHandleWork directly on a freshly created service, so the job runs synchronously
        // on the test thread; JobScheduler never runs anything, and tests that check scheduling
        // only read the pending job and then replay its work here.
        Robolectric.buildService(PushIntentService.class).create().get().onHandleWork(work);
    }

    @Test
    public void eachPushTypeIsPostedAndItsViewReachesTheStandIn() throws Exception {
        Activity a = startApp().get();
        // Standard push, as FCM hands it to the app's messaging service.
        Bundle data = new Bundle();
        data.putString("from", "987654321012");
        for (String[] kv : new String[][]{{"nid", "101"}, {"type", "1"}, {"title", "Standard"}, {"message", "Body"},
                {"target", "1"}, {"url", "https://example.com/s"}, {"icon", server + "/images/icon.png"}, {"nv_source", "1"}})
            data.putString(kv[0], kv[1]);
        // msg.toIntent() later turns these same keys back into intent extras, which is the work
        // the test replays in place of the scheduled job.
        RemoteMessage msg = new RemoteMessage(data);
        Robolectric.buildService(NVFirebaseMessagingService.class).create().get().onMessageReceived(msg);
        JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The messaging service does not post the notification itself: it leaves a pending job
        // with id 557890 aimed at PushIntentService, and the test then runs that work by hand.
        assertEquals(PushIntentService.class.getName(), js.getPendingJob(557890).getService().getClassName());
        runPushJob(msg.toIntent());

        // The other types, as the app hands its own FCM payloads over.
        Intent[] others = {
                push("nid", "102", "type", "2", "title", "Rich", "message", "m", "target", "1", "url", "https://example.com/r", "bigUrl", server + "/images/big.png"),
                push("nid", "107", "type", "7", "title", "Custom", "message", "m", "target", "1", "url", "https://example.com/c", "bigUrl", server + "/images/big.png"),
                push("nid", "106", "type", "6", "title", "Carousel", "message", "m", "target", "1", "url", "https://example.com/k", "crousel", frames(3, "1", "https://example.com/f")),
                push("nid", "105", "type", "5", "title", "Gif", "message", "m", "target", "1", "url", "https://example.com/g", "crousel", frames(2, "1", "https://example.com/f")),
                push("nid", "108", "type", "8", "title", "Rate us", "message", "m", "ratingApi", server + "/rate?askReview=1&r="),
                push("nid", "111", "type", "11", "title", "Sticky", "message", "m", "target", "1", "url", "https://example.com/t")};
        for (Intent i : others) {
            // The return value of getNV_FCMPayload is ignored here; the job is then run with the
            // same intent, so the checks below rest on the job's output.
            NotifyVisitorsApi.getInstance(a).getNV_FCMPayload(i);
            runPushJob(i);
        }

        // Each push type is checked by one trait: type 1 by its title, 2 by BigPictureStyle, 7 by
        // its custom collapsed layout, 6 and 5 by their big layouts, 8 by the rating layout and 11
        // by the ongoing flag. The payloads have no tag, so lookups use the empty tag with the nid
        // as the id.
        assertEquals("Standard", waitPosted("", 101).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Notification.BigPictureStyle.class.getName(), waitPosted("", 102).extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(R.layout.nv_custom_sp_1, waitPosted("", 107).contentView.getLayoutId());
        assertEquals(R.layout.nv_carousel_push_layout, waitPosted("", 106).bigContentView.getLayoutId());
        assertEquals(R.layout.bigcustompush, waitPosted("", 105).bigContentView.getLayoutId());
        // isPlaying is a static field, so it reflects the last GIF built; type 5 is the only GIF
        // push in this test.
        assertTrue("GIF plays", GifPushBuilder.isPlaying);
        assertEquals(R.layout.rating_push, waitPosted("", 108).bigContentView.getLayoutId());
        assertTrue("sticky stays", (waitPosted("", 111).flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // A view statistic is expected for every nid, the rating and sticky types included, so
        // each builder must report its view and not only the standard one.
        for (String nid : new String[]{"101", "102", "107", "106", "105", "108", "111"})
            assertTrue("view stat of " + nid, waitStat(nid, "type", "views"));
    }

    @Test
    public void aDeferredPushIsShownWhenItsAlarmFires() throws Exception {
        // A TIME extra of 60 defers the push: the job schedules an alarm instead of posting, so
        // nothing with nid 121 exists yet.
        runPushJob(push("nid", "121", "type", "1", "title", "Later", "message", "m", "target", "1", "url", "https://example.com/l").putExtra("TIME", 60L));
        assertNull("deferred", posted("", 121));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The alarm's PendingIntent is taken before firing, because a fired alarm need not stay
        // scheduled and a later peek might find nothing.
        PendingIntent fired = alarms.peekNextScheduledAlarm().operation;
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Firing the alarm only queues its delivery on the main looper; idling runs it, and that
        // is what enqueues the job checked next.
        shadowOf(Looper.getMainLooper()).idle();
        JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(PushIntentService.class.getName(), js.getPendingJob(557890).getService().getClassName());
        runPushJob(saved(fired)); // the enqueued work, run as JobScheduler would
        assertEquals("Later", waitPosted("", 121).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void bodyAndButtonTapsOpenTheirTargetsAndCountClicks() throws Exception {
        Activity a = startApp().get();
        // Target 0 makes url a class name to open, here android.app.Activity; actionParams adds
        // the extra screen=offers under index default, actionExtra asks for SAVE10 to be copied,
        // and the buttons use target 1 (open a URL) and 4 (dial). The tag promo means every lookup
        // for this push uses that tag.
        runPushJob(push("nid", "121", "tag", "promo", "type", "1", "title", "Deal", "message", "m", "target", "0",
                "url", "android.app.Activity", "actionExtra", "{\"copy\":\"SAVE10\"}",
                "actionParams", "[{\"k\":\"screen\",\"v\":\"offers\",\"d\":\"2\",\"ap\":\"default\"}]",
                "btnTitleOne", "Visit", "btnTargetOne", "1", "btnUrlOne", "https://example.com/b1",
                "btnTitleTwo", "Call", "btnTargetTwo", "4", "btnUrlTwo", "5550100"));
        Notification n = waitPosted("promo", 121);
        assertNotNull(n);

        // Body tap: the task stack starts TempActivity, which opens the named screen with its parameters.
        Intent body = saved(n.contentIntent);
        assertEquals(TempActivity.class.getName(), body.getComponent().getClassName());
        // The activity is built from the saved intent instead of sending the PendingIntent, so the
        // whole tap runs synchronously inside create().
        Robolectric.buildActivity(TempActivity.class, body).create();
        Intent screen = started(i -> i.getComponent() != null && "android.app.Activity".equals(i.getComponent().getClassName()));
        assertNotNull("screen opened", screen);
        assertEquals("offers", screen.getStringExtra("screen"));
        // The body tap also removes the notification with tag promo and id 121.
        assertNull("notification removed", posted("promo", 121));
        ClipboardManager cb = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("SAVE10", cb.getPrimaryClip().getItemAt(0).getText().toString());
        JSONObject info = NotifyVisitorsApi.getInstance(a).getClickInfoCP();
        assertEquals("android.app.Activity", info.getString("ViewControllerToLoad"));
        assertEquals("default", info.getString("parameterIndex"));
        assertEquals("offers", info.getJSONObject("Parameters").getString("screen"));
        // getClickInfoCP clears what it returns: a second call gives null, so the info can be read
        // only once per tap.
        assertNull("click info is handed out once", NotifyVisitorsApi.getInstance(a).getClickInfoCP());
        // clickType 0 marks the body; the buttons report 1 and 2 below, matching the clickType
        // extra their tap intents carry.
        assertTrue("body click stat", waitStat("121", "type", "clicks", "clickType", "0"));

        // Button taps: OpenUrlService opens the URL of button 1 and dials the number of button 2.
        assertEquals("Visit", n.actions[0].title.toString());
        // OpenUrlService acts on the button's target from the saved intent: target 1 gives
        // ACTION_VIEW on btnUrlOne, target 4 gives ACTION_DIAL on tel: plus btnUrlTwo, so 5550100
        // becomes tel:5550100.
        startService(OpenUrlService.class, saved(n.actions[0].actionIntent));
        Intent view = started(i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertNotNull("button 1 opens its URL", view);
        assertEquals("https://example.com/b1", view.getDataString());
        assertTrue("button 1 click stat", waitStat("121", "type", "clicks", "clickType", "1"));
        assertEquals("Call", n.actions[1].title.toString());
        startService(OpenUrlService.class, saved(n.actions[1].actionIntent));
        assertEquals("tel:5550100", started(i -> Intent.ACTION_DIAL.equals(i.getAction())).getDataString());
        assertTrue("button 2 click stat", waitStat("121", "type", "clicks", "clickType", "2"));

        // A tap with a session id but neither a notification id nor action parameters.
        TempActivity t = Robolectric.buildActivity(TempActivity.class, new Intent(app, TempActivity.class)
                .putExtra("sid", "s-9").putExtra("NextActivity", "android.app.Activity")).create().get();
        // With no nid and no actionParams, TempActivity still opens NextActivity, keeps click info
        // for it and finishes at once.
        assertTrue(t.isFinishing());
        assertNotNull("screen opened", started("android.app.Activity"));
        assertEquals("android.app.Activity", NotifyVisitorsApi.getInstance(a).getClickInfoCP().getString("ViewControllerToLoad"));
    }

    /** The push code reads Robolectric's clock: the icon arrives a millisecond after the buttons were built. */
    @Test
    @Config(instrumentedPackages = "io.github.elnerix.push.")
    public void theBodyAndEachButtonOfOnePushOpenTheirOwnTargets() throws Exception {
        startApp();
        runPushJob(push("nid", "4202", "type", "1", "title", "Partner offer", "message", "Open the partner app.",
                "target", "1", "url", "https://shop.example.org/partner?x=1", "icon", server + "/images/icon.png",
                "btnTitleOne", "Get app", "btnTargetOne", "2", "btnUrlOne", "com.example.partnerapp",
                "btnTitleTwo", "Call us", "btnTargetTwo", "4", "btnUrlTwo", "+911234567890"));
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        // At most 2000 rounds of 10 ms, about 20 seconds, each running the main looper's due
        // tasks; the loop ends as soon as a notification with nid 4202 is posted.
        for (int i = 0; i < 2000 && posted("", 4202) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Notification n = posted("", 4202);
        Intent body = saved(n.contentIntent);
        // The body keeps the payload's URL with clickType 0, while each button carries its own
        // value, a package name for target 2 and a phone number for target 4, so no tap picks up
        // another's extras.
        assertEquals("https://shop.example.org/partner?x=1", body.getStringExtra("url"));
        assertEquals("0", body.getStringExtra("clickType"));
        assertEquals("com.example.partnerapp", saved(n.actions[0].actionIntent).getStringExtra("url"));
        assertEquals("+911234567890", saved(n.actions[1].actionIntent).getStringExtra("url"));
    }

    /** The carousel's clock is Robolectric's, which stands still while a notification is built. */
    @Test
    @Config(instrumentedPackages = "io.github.elnerix.push.crousel")
    public void carouselStepsFramesAndAFrameTapOpensItsScreen() throws Exception {
        Activity a = startApp().get();
        // The three frames open android.app.Activity when tapped (k 0), the actionParams entry has
        // index slide_1, and button 2, with target 3, shares the text Look at this.
        runPushJob(push("nid", "131", "type", "6", "title", "Look", "message", "m", "target", "1",
                "url", "https://example.com/k", "crousel", frames(3, "0", "android.app.Activity"),
                "actionParams", "[{\"k\":\"slide\",\"v\":\"second\",\"d\":\"2\",\"ap\":\"slide_1\"}]",
                "btnTitleOne", "Visit", "btnTargetOne", "1", "btnUrlOne", "https://example.com/b1",
                "btnTitleTwo", "Share", "btnTargetTwo", "3", "btnUrlTwo", "Look at this"));
        Notification n = waitPosted("", 131);
        assertNotNull(n);
        // The saved frame and icon files are closed again.
        for (File fd : new File("/proc/self/fd").listFiles())
            assertFalse(fd.getCanonicalPath(), fd.getCanonicalPath().contains("app_Crousel"));
        // Next arrow: frame 1, both neighbours reachable.
        startService(UpdateCrouselPN.class, saved(click(n.bigContentView, R.id.nv_carouselNext)));
        // The redraw is detected by identity: after UpdateCrouselPN runs, the posted big view is
        // no longer the object seen before. waitFor gives up after 10000 ms.
        assertTrue(waitFor(() -> posted("", 131).bigContentView != n.bigContentView, 10000));
        Notification f1 = posted("", 131);
        // From frame 1 of 3 the arrows carry nextId 0 and 2: each arrow's intent names the frame
        // to show next, not a direction.
        assertEquals(0, saved(click(f1.bigContentView, R.id.nv_carouselPrevious)).getIntExtra("nextId", -1));
        assertEquals(2, saved(click(f1.bigContentView, R.id.nv_carouselNext)).getIntExtra("nextId", -1));
        // Previous arrow back to frame 0: no previous frame any more.
        startService(UpdateCrouselPN.class, saved(click(f1.bigContentView, R.id.nv_carouselPrevious)));
        assertTrue(waitFor(() -> posted("", 131).bigContentView != f1.bigContentView, 10000));
        // values collects every setVisibility value recorded for the Previous arrow; RemoteViews
        // applies them in order, so the last one, GONE, is what frame 0 shows.
        List<Object> prev = values(posted("", 131).bigContentView, R.id.nv_carouselPrevious, "setVisibility");
        assertEquals(View.GONE, prev.get(prev.size() - 1));
        // A tap on frame 1 opens its screen with that frame's parameters and counts the frame.
        Robolectric.buildActivity(TempActivity.class, saved(click(f1.bigContentView, R.id.nv_carouselFrameImages))).create();
        Intent screen = started(i -> i.getComponent() != null && "android.app.Activity".equals(i.getComponent().getClassName()));
        assertEquals("second", screen.getStringExtra("slide"));
        // The payload gave ap slide_1, yet frame 1's tap reports slide_2: the test expects the
        // index to follow the tapped frame, its position plus one.
        assertEquals("slide_2", NotifyVisitorsApi.getInstance(a).getClickInfoCP().getString("parameterIndex"));
        // Frame taps are matched on actionType 1, not on a clickType.
        assertTrue("frame click stat", waitStat("131", "type", "clicks", "actionType", "1"));
        // Each action button keeps its own target, on the first notification and after Next.
        for (Notification x : new Notification[]{n, f1}) {
            // Both the first notification and the one posted after Next are checked, since the
            // redraw posts a new big view with its own button intents.
            assertEquals("https://example.com/b1", saved(click(x.bigContentView, R.id.nv_carouselActionBtn1)).getStringExtra("url"));
            assertEquals("Look at this", saved(click(x.bigContentView, R.id.nv_carouselActionBtn2)).getStringExtra("url"));
        }
        startService(OpenUrlService.class, saved(click(n.bigContentView, R.id.nv_carouselActionBtn2)));
        // Target 3 means sharing: the service starts an ACTION_CHOOSER rather than a view intent.
        assertNotNull("button 2 shares", started(i -> Intent.ACTION_CHOOSER.equals(i.getAction())));
    }

    /** A frame whose download fails is skipped; no body target, an unknown mono icon and no saved icon leave the taps and a small icon. */
    @Test
    @Config(instrumentedPackages = "io.github.elnerix.push.crousel")
    public void carouselSkipsAFailedFrameAndKeepsItsTapsAndSmallIcon() throws Exception {
        startApp();
        runPushJob(push("nid", "132", "type", "6", "title", "Look", "message", "m", "monoIcon", "nv_no_such_icon",
                "crousel", frames(3, "0", "android.app.Activity").replace("images\\/f0.png", "missing")));
        Notification n = waitPosted("", 132);
        assertEquals(R.layout.nv_carousel_push_layout, n.bigContentView.getLayoutId());
        assertNotNull("small icon", n.getSmallIcon());
        // With k 0, the frame tap carries the frame's v, android.app.Activity, as NextActivity.
        assertEquals("frame tap", "android.app.Activity", saved(click(n.bigContentView, R.id.nv_carouselFrameImages)).getStringExtra("NextActivity"));
        startService(UpdateCrouselPN.class, saved(click(n.bigContentView, R.id.nv_carouselNext)));
        assertTrue(waitFor(() -> posted("", 132).bigContentView != n.bigContentView, 10000));
        assertNotNull("small icon after Next", posted("", 132).getSmallIcon());
        // No icon was saved: the icon array is null.
        new CarouselPushNotification(app, push("nid", "133", "type", "6", "title", "Look", "message", "m", "target", "1", "url", "https://example.com/k"),
                new JSONArray("[{\"k\":\"1\",\"v\":\"https://example.com/f\",\"imageName\":\"f.png\"}]"), null, null);
        // Calling the constructor is enough to post nid 133, with no job run; its frame tap must
        // still produce an intent.
        assertNotNull("frame tap without icon", saved(click(posted("", 133).bigContentView, R.id.nv_carouselFrameImages)));
    }

    @Test
    public void ratingStarsRedrawWithTheChosenColourAndSubmitSendsTheRating() throws Exception {
        startApp();
        // askReview=0 in the rating URL: the NPS URL is used and called in the background.
        runPushJob(push("nid", "141", "type", "8", "title", "Rate", "message", "m", "crousel", "#FF0000",
                "ratingApi", server + "/rate?askReview=0&r=", "npsRatingApi", server + "/nps?score=",
                "btnTitleOne", "Send", "icon", server + "/images/icon.png"));
        Notification n = waitPosted("", 141);
        assertNotNull(n);
        // For type 8, the crousel value is the star colour, #FF0000 here; star 4's intent goes to
        // UpdateRatingPN, which posts a redrawn big view.
        startService(UpdateRatingPN.class, saved(click(n.bigContentView, R.id.rating_star4)));
        assertTrue(waitFor(() -> posted("", 141).bigContentView != n.bigContentView, 10000));
        Notification r4 = posted("", 141);
        // Stars up to the chosen one take the colour and later stars take the unselected resource
        // colour: after star 4, star 4 is red and star 5 is not; after star 2, star 2 is red and
        // star 3 is not. last is used because a redrawn view may record several setTextColor calls
        // for one star.
        assertEquals(Color.parseColor("#FF0000"), last(values(r4.bigContentView, R.id.rating_star4, "setTextColor")));
        assertEquals(app.getResources().getColor(R.color.nvRatingUnSelectColor), last(values(r4.bigContentView, R.id.rating_star5, "setTextColor")));
        // A second star from the redrawn view: its bundle carries the same rating data again.
        startService(UpdateRatingPN.class, saved(click(r4.bigContentView, R.id.rating_star2)));
        assertTrue(waitFor(() -> posted("", 141).bigContentView != r4.bigContentView, 10000));
        Notification r2 = posted("", 141);
        assertEquals(Color.parseColor("#FF0000"), last(values(r2.bigContentView, R.id.rating_star2, "setTextColor")));
        assertEquals(app.getResources().getColor(R.color.nvRatingUnSelectColor), last(values(r2.bigContentView, R.id.rating_star3, "setTextColor")));
        Intent submit = saved(click(r2.bigContentView, R.id.rating_submit));
        // The submit intent carries the last chosen star, 2, not the earlier 4.
        assertEquals(2, submit.getIntExtra("rating", 0));
        // A ServiceController keeps one service instance, so it can be started twice, with start
        // ids 1 and 2.
        ServiceController<OpenUrlService> service = Robolectric.buildService(OpenUrlService.class, submit).create().startCommand(0, 1);
        // askReview=0 routes the rating to npsRatingApi, giving a /nps request with score=2, the
        // NPS URL completed by the rating. The request runs off the test thread, hence the wait of
        // up to 20000 ms.
        assertTrue("rating sent", waitFor(() -> !serverRequests("/nps {score=2}").isEmpty(), 20000));
        // The live service's next start, without a rating, sends none.
        service.withIntent(new Intent().putExtra("nid", "141")).startCommand(0, 2);
        idle(1000);
        // Exactly one /nps request in total: the second start, carrying only nid, adds none. By
        // now the notification is gone and the submit click has been counted with clickType 1.
        assertEquals(1, serverRequests("/nps").size());
        assertNull(posted("", 141));
        assertTrue("submit click stat", waitStat("141", "type", "clicks", "clickType", "1"));
    }

    @Test
    public void gifTapPausesAndResumesAndDismissStops() throws Exception {
        startApp();
        runPushJob(push("nid", "151", "type", "5", "title", "Gif", "message", "m", "target", "1",
                "url", "https://example.com/g", "crousel", frames(3, "1", "https://example.com/f")));
        Notification n = waitPosted("", 151);
        assertNotNull(n);
        assertTrue(GifPushBuilder.isPlaying);
        Intent tap = saved(click(n.bigContentView, R.id.gifBackground));
        // The tap intent carries id 113. Sending the same intent to PushDismissListener twice
        // pauses and then resumes, while the deleteIntent sent to that service stops the
        // animation.
        assertEquals(113, tap.getIntExtra("id", 0));
        startService(PushDismissListener.class, tap);
        assertFalse("paused", GifPushBuilder.isPlaying);
        waitFor(() -> false, 1200); // the pause redraw is posted 80 ms later; the frame thread ends
        // While paused, the play button overlay is made visible; last picks the final
        // setVisibility call recorded for it.
        assertEquals(View.VISIBLE, last(values(posted("", 151).bigContentView, R.id.videoPreviewPlayButton, "setVisibility")));
        startService(PushDismissListener.class, tap);
        assertTrue("playing again", GifPushBuilder.isPlaying);
        Intent dismiss = saved(posted("", 151).deleteIntent);
        startService(PushDismissListener.class, dismiss);
        assertFalse("stopped on dismiss", GifPushBuilder.isPlaying);
    }

    @Test
    public void gifSkipsAFailedFrameRunsOneFrameThreadAndDropsAnEarlierIcon() throws Exception {
        startApp();
        runPushJob(push("nid", "161", "type", "5", "title", "Gif", "message", "m", "target", "1", "url", "https://example.com/g",
                "icon", server + "/images/icon.png", "autoPlay", "true", "animationDelay", "200",
                "crousel", frames(3, "1", "https://example.com/f").replace("images\\/f1.png", "missing")));
        // autoPlay true with animationDelay 200 starts the animation on its own. Frame f1 points
        // at /missing, so only f0 and f2 end up in gif_file.txt.
        assertNotNull(waitPosted("", 161).getLargeIcon());
        assertTrue("autoPlay true plays", GifPushBuilder.isPlaying);
        assertEquals("downloaded frames only", 2, AppHelper.getInstance(app).readJsonArrayFile(app, "gif_file.txt", 1).length());
        // Each frame takes the place of the last one in the big view.
        idle(500);
        // mActions is the RemoteViews' private list of recorded actions. At a delay of 200, the
        // next 2000 ms cover about ten frames, so appending every frame to the same view would
        // grow the list by about ten; at most one extra action is allowed.
        int actions = ((List<?>) ReflectionHelpers.getField(posted("", 161).bigContentView, "mActions")).size();
        idle(2000);
        assertTrue("big view does not grow", ((List<?>) ReflectionHelpers.getField(posted("", 161).bigContentView, "mActions")).size() <= actions + 1);
        // Pause and resume within one frame delay: a single frame thread runs on.
        Intent tap = saved(click(posted("", 161).bigContentView, R.id.gifBackground));
        startService(PushDismissListener.class, tap);
        startService(PushDismissListener.class, tap);
        idle(600);
        // Threads are counted by a stack frame in a class nested in GifPushBuilder (names starting
        // GifPushBuilder$). Exactly one means the quick pause and resume left a single frame
        // thread and did not start a second.
        assertEquals(1, Thread.getAllStackTraces().values().stream().filter(t -> Arrays.stream(t)
                .anyMatch(f -> f.getClassName().startsWith(GifPushBuilder.class.getName() + "$"))).count());
        // A later GIF push without an icon shows none.
        runPushJob(push("nid", "162", "type", "5", "title", "Later", "message", "m", "target", "1", "url", "https://example.com/g",
                "crousel", frames(2, "1", "https://example.com/f")));
        // The title check makes sure the posted notification is the later push's own; its large
        // icon is null, so the icon from nid 161 is not carried over.
        waitFor("later GIF", () -> posted("", 162) != null && "Later".equals(posted("", 162).extras.getString(Notification.EXTRA_TITLE)));
        assertNull(posted("", 162).getLargeIcon());
    }

    /** App strings that set the waits: 1 minute after the last push, 120 after the last auto-start dialog. */
    @Implements(IconLoader.class)
    public static class AutoStartWaits {
        /**
         * Replaces IconLoader.getString so the two wait settings come from fixed strings: a name
         * ending LastPushReceived gives "1", one ending LastADShown gives "120", and any other
         * name gives its default. The test also lists io.github.elnerix.util in
         * instrumentedPackages, because Robolectric applies shadows only to instrumented classes.
         */
        @Implementation
        protected String getString(String resName, String defaultValue) {
            return resName.endsWith("LastPushReceived") ? "1" : resName.endsWith("LastADShown") ? "120" : defaultValue;
        }
    }

    @Test
    @Config(shadows = AutoStartWaits.class, instrumentedPackages = "io.github.elnerix.util")
    public void autoStartAsksOnAListedBrandOnly() throws Exception {
        Activity a = startApp().get();
        String brand = Build.BRAND;
        try {
            PackageInfo security = new PackageInfo();
            security.packageName = "com.miui.securitycenter";
            shadowOf(app.getPackageManager()).installPackage(security);
            // The dialog field is static and outlives calls, so it is cleared before each check;
            // null afterwards then means that this call showed nothing.
            AutoStartHelper.permissionDialog = null;
            // BRAND is a static final field, so it is changed by reflection; "generic" is not a
            // listed brand, so no dialog may appear.
            ReflectionHelpers.setStaticField(Build.class, "BRAND", "generic");
            NotifyVisitorsApi.getInstance(a).setAutoStartPermission();
            assertNull("no dialog on an unlisted brand", AutoStartHelper.permissionDialog);

            ReflectionHelpers.setStaticField(Build.class, "BRAND", "Xiaomi");
            NotifyVisitorsApi.getInstance(a).setAutoStartPermission();
            AlertDialog d = AutoStartHelper.permissionDialog;
            assertNotNull(d);
            assertTrue(d.isShowing());
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // A one-element array carries the started intent out of the lambda, which can capture
            // only effectively final locals.
            Intent[] settingsPage = new Intent[1];
            waitFor(() -> (settingsPage[0] = started(i -> i.getComponent() != null
                    && "com.miui.securitycenter".equals(i.getComponent().getPackageName()))) != null, 5000);
            Intent settings = settingsPage[0];
            assertNotNull("settings page opened", settings);
            assertEquals("com.miui.permcenter.autostart.AutoStartManagementActivity", settings.getComponent().getClassName());
            assertTrue("shown time kept", prefs.contains("nvLastADShownTime"));

            // The wait after the last dialog has its own setting.
            AutoStartHelper.permissionDialog = null;
            // The last push, 3 hours ago, is past the 1-minute push wait, but the dialog, 1 hour
            // ago, is still inside the 120-minute dialog wait, so only that wait keeps the dialog
            // away.
            prefs.edit().putString("nvLastPushRecTime", DateUtils.formatNowPlusHours("-3"))
                    .putString("nvLastADShownTime", DateUtils.formatNowPlusHours("-1")).commit();
            NotifyVisitorsApi.getInstance(a).setAutoStartPermission();
            assertNull("dialog shown an hour ago", AutoStartHelper.permissionDialog);
        } finally {
            // Build.BRAND is static, so it is restored even when an assertion fails, keeping the
            // change out of later tests.
            ReflectionHelpers.setStaticField(Build.class, "BRAND", brand);
        }
    }

    @Test
    public void payloadParsingThatTheJobsRestOn() throws Exception {
        Context c = app;
        // Rating: askReview read from the rating URL; "0" switches to the NPS URL; a redraw bundle carries askReview itself.
        PushPayload p = new PushPayload(c, push("type", "8", "nid", "1", "crousel", "#00FF00",
                "ratingApi", "https://r.example/x?askReview=0", "npsRatingApi", "https://r.example/nps?v="));
        assertTrue(p.parse());
        assertEquals("0", p.getAskReview());
        assertEquals("https://r.example/nps?v=", p.getRatingApi());
        assertEquals("#00FF00", p.getSavedCarousel());
        // An askReview extra, like the one a redraw bundle carries, wins over the URL: with 1, the
        // rating URL is kept even though its query says 0.
        p = new PushPayload(c, push("type", "8", "ratingApi", "https://r.example/y?askReview=0", "askReview", "1"));
        assertTrue(p.parse());
        assertEquals("https://r.example/y?askReview=0", p.getRatingApi());
        // The text "null" for stats_url becomes an empty string, and the rating fields are dropped
        // for any type but 8.
        p = new PushPayload(c, push("type", "1", "ratingApi", "https://r.example/x", "stats_url", "null"));
        assertTrue(p.parse());
        assertNull("rating data only for type 8", p.getRatingApi());
        assertEquals("", p.getStatsUrl());
        assertFalse(new PushPayload(c, (Bundle) null).parse());

        // Tap routing: target 0 opens an activity, 1..4 the URL service, others nothing.
        p = new PushPayload(c, push("nid", "9", "target", "0", "url", "a.B", "btnTargetOne", "3", "btnUrlOne", "hi", "btnTargetTwo", "7"));
        assertTrue(p.parse());
        assertEquals(TempActivity.class.getName(), p.buildIntent("default").getComponent().getClassName());
        assertEquals(0, p.buildIntent("default").getIntExtra("callToAction", -1));
        Intent b1 = saved(p.buildPendingIntent("button1"));
        assertEquals(OpenUrlService.class.getName(), b1.getComponent().getClassName());
        assertEquals("3", b1.getStringExtra("target"));
        assertEquals("1", b1.getStringExtra("clickType"));
        assertNull(p.buildPendingIntent("button2"));
        assertNull(p.buildIntent("other"));

        NotifyVisitorsApi api = NotifyVisitorsApi.getInstance(c);
        // Only nv_source "1" counts as coming from the platform; "2" or no extra at all do not.
        assertTrue(api.isPayloadFromNvPlatform(push("nv_source", "1")));
        assertFalse(api.isPayloadFromNvPlatform(push("nv_source", "2")));
        assertFalse(api.isPayloadFromNvPlatform(new Intent()));
    }

    /**
     * Returns the final element, or null for an empty list; RemoteViews applies recorded actions
     * in order, so a setter's last value is the one shown.
     */
    static Object last(List<Object> l) {
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }
}
