package io.github.elnerix.bot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import io.github.elnerix.NotifyVisitorsApi;
import io.github.elnerix.inapp.SdkHarness;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** Job startChatBot: the stored bot data opens the bot page, whose in-app links reach the app's listener. */
@RunWith(RobolectricTestRunner.class)
public class ChatBotTest {

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    @Test
    public void theChatBotLoadsItsPageAndHandsInAppLinksToTheListener() throws Exception {
        Activity activity = SdkHarness.startApp();
        final List<JSONObject> redirections = new ArrayList<>();
        NotifyVisitorsApi.getInstance(activity).startChatBot("HostActivity", redirections::add);
        Intent open = SdkHarness.started(NotifyChatBotActivity.class.getName());
        assertNotNull(open);
        NotifyChatBotActivity bot = Robolectric.buildActivity(NotifyChatBotActivity.class, open).setup().get();

        assertTrue("bot page requested", SdkHarness.waitFor(() -> {
            WebView w = SdkHarness.find(bot.getWindow().getDecorView(), WebView.class);
            return w != null && shadowOf(w).getLastLoadedUrl() != null;
        }, 20000));
        WebView web = SdkHarness.find(bot.getWindow().getDecorView(), WebView.class);
        Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("/api/chatbot/template", page.getPath());
        assertEquals("77", page.getQueryParameter("storyID"));
        assertEquals("1234", page.getQueryParameter("brandID"));
        // The stand-in serves that page.
        assertTrue(SdkHarness.get(page.toString()).contains("Chat 77"));

        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "nvinapp://OffersPage/DealsFragment?k=v&src=bot"));
        assertEquals(1, redirections.size());
        JSONObject r = redirections.get(0);
        assertEquals("OffersPage", r.getString("pageToLoad"));
        assertEquals("DealsFragment", r.getString("fragmentName"));
        assertEquals("v", r.getJSONObject("parameters").getString("k"));
        assertEquals("bot", r.getJSONObject("parameters").getString("src"));

        // Other links leave the app.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/help"));
        Intent out = SdkHarness.started(i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertEquals("https://example.com/help", out.getDataString());
        assertEquals(1, redirections.size());
    }

    @Test
    public void aScreenWithoutABotClosesTheChat() throws Exception {
        SdkHarness.writeFile("nv_chatbot_data", "{\"integrations\":{\"HostActivity\":{\"storyID\":\"77\"}},"
                + "\"stories\":{\"77\":{\"settings\":{\"chat_window\":{\"bot_name\":\"Helper\",\"bot_icon\":\"\","
                + "\"head_bgcolor\":\"#3f6fd8\",\"head_text_color\":\"#ffffff\"}}}}}");
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        NotifyVisitorsApi.getInstance(activity).startChatBot("Checkout", r -> { });
        NotifyChatBotActivity bot = Robolectric.buildActivity(NotifyChatBotActivity.class,
                SdkHarness.started(NotifyChatBotActivity.class.getName())).setup().get();
        assertTrue(SdkHarness.waitFor(bot::isFinishing, 5000));
        assertEquals("Something Went Wrong!!", ShadowToast.getTextOfLatestToast());
    }
}
