/*
 * Robolectric tests that start Game, send it numbered Lua commands with JSON data through luaCall,
 * and check the views that result. They also check what reaches Lua as events, read with luaEvent.
 * They cover the embedded web view: opening, loading, going back, hiding and showing, closing, the
 * loading overlay, page state, and calls from the page through its JavaScript interface. They also
 * cover opening, hiding and closing the secrecy view. EmbedWebView.instance is shared static
 * state, which the tests read directly.
 */
package com.lanveria.app;

import static com.lanveria.enginejnqp.vivo.LuaSupport.luaCall;
import static com.lanveria.enginejnqp.vivo.LuaSupport.luaEvent;
import static com.lanveria.enginejnqp.vivo.LuaSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanveria.enginejnqp.vivo.Game;
import com.lanveria.enginejnqp.vivo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The embedded web view and the secrecy view, through Game's messages from Lua. */
@RunWith(RobolectricTestRunner.class)
public class WebViewsTest {
    /**
     * A format string in which %d fills isNeedLoading. Each test gets the same position, URL, tip,
     * mid and money.
     */
    private static final String OPEN = "{\"data\":{\"x\":10,\"y\":20,\"w\":300,\"h\":200,\"bx\":5,\"by\":5,\"bw\":40,\"bh\":40,"
            + "\"url\":\"https://game.example/act\",\"tip\":\"活动加载中\",\"mid\":88,\"money\":1000,\"isNeedLoading\":%d}}";

    /**
     * The view most recently added to the activity's content frame.
     */
    private static View content(Game game) {
        ViewGroup content = game.findViewById(android.R.id.content);
        return content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void webViewOpensLoadsGoesBackHidesAndCloses() throws Exception {
        Game game = startGame();
        luaCall(game, 1203, String.format(OPEN, 0));
        WebView web = EmbedWebView.instance.getWebView();
        assertEquals("https://game.example/act", shadowOf(web).getLastLoadedUrl());
        View layout = (View) web.getParent();
        assertSame(layout, content(game));
        assertEquals(10, layout.getPaddingLeft());
        assertEquals(20, layout.getPaddingTop());
        // The right padding is the screen width minus x + w, which is 10 + 300 = 310.
        assertEquals(EmbedWebView.mScreenWidth - 310, layout.getPaddingRight());

        luaCall(game, 1204, "{\"data\":{\"url\":\"https://game.example/next\"}}");
        assertEquals("https://game.example/next", shadowOf(web).getLastLoadedUrl());

        luaCall(game, 1205, "{}");
        assertEquals("{\"State\":0}", luaEvent("GoBackWebViewUrl"));

        luaCall(game, 1261, "{}");
        assertEquals(View.GONE, web.getVisibility());
        luaCall(game, 1262, "{}");
        assertEquals(View.VISIBLE, web.getVisibility());

        luaCall(game, 1206, "{}");
        assertNull(EmbedWebView.instance.getWebView());
        // Closing clears the instance and empties the layout that held the web view.
        assertEquals(0, ((ViewGroup) layout).getChildCount());
    }

    @Test
    public void loadingOverlayAndPageStateReachLua() {
        Game game = startGame();
        luaCall(game, 1203, String.format(OPEN, 1));
        WebView web = EmbedWebView.instance.getWebView();
        // With isNeedLoading set to 1, the tip text is shown over the page.
        assertEquals("活动加载中", ((TextView) content(game).findViewById(R.id.text)).getText().toString());

        shadowOf(web).getWebViewClient().onPageFinished(web, "https://game.example/act");
        // A finished page removes the overlay and reports state 1. A load error reports state 2.
        assertNull(content(game).findViewById(R.id.text));
        assertEquals("{\"state\":1}", luaEvent("onWebState"));

        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", "https://game.example/act");
        assertEquals("{\"state\":2}", luaEvent("onWebState"));
        // Closes the web view, so the shared instance does not carry into other tests.
        luaCall(game, 1206, "{}");
    }

    @Test
    public void pageTalksBackThroughTheJavascriptInterface() {
        Game game = startGame();
        luaCall(game, 1203, String.format(OPEN, 0));
        WebView web = EmbedWebView.instance.getWebView();
        WebHanlder page = (WebHanlder) shadowOf(web).getJavascriptInterface(WebHanlder.JS_NAME);
        // mid and money come from the data used to open the page.
        assertEquals(88, page.getMid());
        assertEquals(1000L, page.getMoney());

        page.showBackButton(true);
        // The page's calls are posted to the main thread, so the queued tasks are run before
        // checking.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, EmbedWebView.instance.getBackBtn().getVisibility());
        EmbedWebView.instance.getBackBtn().performClick();
        assertEquals("{\"State\":0}", luaEvent("GoBackWebViewUrl"));

        // Position 0,0 and size 100x100 give a top padding of 0, with the right and bottom
        // paddings equal to the screen size minus 100.
        page.changePosAndSize(0, 0, 100, 100);
        ShadowLooper.idleMainLooper();
        View layout = (View) web.getParent();
        assertEquals(0, layout.getPaddingTop());
        assertEquals(EmbedWebView.mScreenWidth - 100, layout.getPaddingRight());
        assertEquals(EmbedWebView.mScreenHeight - 100, layout.getPaddingBottom());

        // The game's own links and phone links leave the page for their app.
        for (String link : new String[]{"lanveria://ddz/?boyaadfqpcode=abc", "tel:10086"}) {
            // Returning true keeps the link out of the web view. An activity is started with that
            // URI instead.
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
            assertEquals(Uri.parse(link), shadowOf(game).getNextStartedActivity().getData());
        }

        page.sendResult("{\"paid\":1}");
        assertEquals("{\"paid\":1}", luaEvent("onWebResult"));

        page.close();
        ShadowLooper.idleMainLooper();
        assertNull(EmbedWebView.instance.getWebView());
    }

    @Test
    public void secrecyViewShowsHidesAndCloses() {
        Game game = startGame();
        luaCall(game, 1115, "{\"data\":{\"url\":\"https://game.example/docs/privacy.html\"}}");
        ViewGroup layout = (ViewGroup) content(game);
        // The secrecy view's layout holds the web view as its first child.
        WebView web = (WebView) layout.getChildAt(0);
        assertEquals("https://game.example/docs/privacy.html", shadowOf(web).getLastLoadedUrl());

        luaCall(game, 2000, "{}");
        // This command leaves the web view INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, web.getVisibility());

        luaCall(game, 1116, "{}");
        assertNull(layout.getParent());

        luaCall(game, 1115, "{\"data\":{\"url\":\"https://game.example/docs/privacy.html\"}}");
        layout = (ViewGroup) content(game);
        // Clicking the second child removes the layout, the same as the close command.
        layout.getChildAt(1).performClick();
        assertNull(layout.getParent());
    }
}
