/*
 * Checks startChatBot. After the app starts, it launches NotifyChatBotActivity, whose WebView
 * loads the chatbot template page from StandInServer. The WebViewClient turns nvinapp links into
 * JSON for the caller's listener and opens other links with ACTION_VIEW. A second test writes bot
 * data for a different screen and expects the activity to finish with an error toast.
 */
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
import io.github.elnerix.SdkTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Job startChatBot: the stored bot data opens the bot page, whose in-app links reach the app's listener. */
public class ChatBotTest extends SdkTestBase {

    @Test
    public void theChatBotLoadsItsPageAndHandsInAppLinksToTheListener() throws Exception {
        Activity activity = startApp().get();
        final List<JSONObject> redirections = new ArrayList<>();
        NotifyVisitorsApi.getInstance(activity).startChatBot("HostActivity", redirections::add);
        Intent open = started(NotifyChatBotActivity.class.getName());
        assertNotNull(open);
        NotifyChatBotActivity bot = Robolectric.buildActivity(NotifyChatBotActivity.class, open).setup().get();

        // Polled for up to 20 s, since the WebView and its loaded URL may appear only after setup
        // returns.
        assertTrue("bot page requested", waitFor(() -> {
            WebView w = find(bot.getWindow().getDecorView(), WebView.class);
            return w != null && shadowOf(w).getLastLoadedUrl() != null;
        }, 20000));
        WebView web = find(bot.getWindow().getDecorView(), WebView.class);
        Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("/api/chatbot/template", page.getPath());
        assertEquals("77", page.getQueryParameter("storyID"));
        assertEquals("1234", page.getQueryParameter("brandID"));
        // The stand-in serves that page.
        assertTrue(get(page.toString()).contains("Chat 77"));

        // A true return means the WebView does not load the link itself. The host becomes
        // pageToLoad, the path becomes fragmentName and the query pairs become parameters.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "nvinapp://OffersPage/DealsFragment?k=v&src=bot"));
        assertEquals(1, redirections.size());
        JSONObject r = redirections.get(0);
        assertEquals("OffersPage", r.getString("pageToLoad"));
        assertEquals("DealsFragment", r.getString("fragmentName"));
        assertEquals("v", r.getJSONObject("parameters").getString("k"));
        assertEquals("bot", r.getJSONObject("parameters").getString("src"));

        // Other links leave the app.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/help"));
        Intent out = started(i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertEquals("https://example.com/help", out.getDataString());
        // Still one, so the external link did not reach the listener.
        assertEquals(1, redirections.size());
    }

    @Test
    public void aScreenWithoutABotClosesTheChat() throws Exception {
        // The only integration is keyed by HostActivity, so the "Checkout" screen below has no
        // story.
        writeFile("nv_chatbot_data", "{\"integrations\":{\"HostActivity\":{\"storyID\":\"77\"}},"
                + "\"stories\":{\"77\":{\"settings\":{\"chat_window\":{\"bot_name\":\"Helper\",\"bot_icon\":\"\","
                + "\"head_bgcolor\":\"#3f6fd8\",\"head_text_color\":\"#ffffff\"}}}}}");
        // A created activity is enough here; no server settings or launch event are awaited.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        NotifyVisitorsApi.getInstance(activity).startChatBot("Checkout", r -> { });
        NotifyChatBotActivity bot = Robolectric.buildActivity(NotifyChatBotActivity.class,
                started(NotifyChatBotActivity.class.getName())).setup().get();
        // Waits up to 5 s for the activity to close itself.
        assertTrue(waitFor(bot::isFinishing, 5000));
        assertEquals("Something Went Wrong!!", ShadowToast.getTextOfLatestToast());
    }
}
