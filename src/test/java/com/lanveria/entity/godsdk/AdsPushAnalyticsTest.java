/*
 * Drives GodSDKAdsHelper, GeTuiHelper and GodSDKAnalytics the way the Lua side calls them, then
 * checks what reached Lua (through LuaSupport.luaEvent and AppActivity.LUA_CALLS) and what the
 * AdsPlugin and AnalyticsPlugin classes recorded. Each test starts with a fresh helper singleton
 * and a started game. Most ad calls are followed by idle(), so posted main-thread work and the Lua
 * calls it queues have run before anything is asserted. Ad containers are found by resource name
 * with a 1-based index up to 20, and the capacity tests fill exactly that many.
 */
package com.lanveria.entity.godsdk;

import static com.lanveria.enginejnqp.vivo.LuaSupport.drainLua;
import static com.lanveria.enginejnqp.vivo.LuaSupport.luaEvent;
import static com.lanveria.enginejnqp.vivo.LuaSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanveria.engine.made.AppActivity;
import com.lanveria.enginejnqp.vivo.Game;
import com.lanveria.enginejnqp.vivo.LuaSupport;
import com.lanveria.entity.godsdk.channel.ChannelManager;
import com.lanveria.entity.godsdk.getui.GeTuiHelper;
import com.lanveria.godsdk.callback.AdsListener;
import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.core.GodSDKAnalytics;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import stub.godsdk.AdsPlugin;
import stub.godsdk.AnalyticsPlugin;

/** Ads, the push client id and analytics, as Lua calls them. */
@RunWith(RobolectricTestRunner.class)
public class AdsPushAnalyticsTest {
    /**
     * The activity started in setUp; container lookups resolve view ids against its resources and
     * package.
     */
    private Game game;

    /**
     * Advances the main looper by 100 ms, then runs whatever is still due, and only then drains
     * Lua, because the looper tasks are what queue the Lua calls.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        ShadowLooper.idleMainLooper();
        drainLua();
    }

    @Before
    public void setUp() {
        // Clearing the singleton gives each test a helper with all 20 containers free; otherwise
        // ads shown by an earlier test would still occupy slots.
        ReflectionHelpers.setStaticField(GodSDKAdsHelper.class, "instance", null);
        game = startGame();
        idle();
        // Called after idle() so the game activity has finished starting before the ads SDK is
        // initialised.
        GodSDKAdsHelper.getInstance().initAds(false);
    }

    /**
     * Resolves an id by name at run time, for example "dfqp_banner_ad_area3" for the third banner
     * slot.
     */
    private FrameLayout container(String name) {
        return game.findViewById(game.getResources().getIdentifier(name, "id", game.getPackageName()));
    }

    @Test
    public void bannerNativeAndNativeBannerShowInTheirContainersAndClicksReachLua() throws Exception {
        // Each pair is an ad_type and its container name prefix: type 0 goes to banner areas, 4 to
        // native areas and 5 to native-banner areas.
        String[][] ads = {{"0", "dfqp_banner_ad_area"}, {"4", "dfqp_native_ad_area"}, {"5", "dfqp_native_banner_ad_area"}};
        for (String[] ad : ads) {
            GodSDKAdsHelper.getInstance().showADS("{\"ad_type\":" + ad[0] + ",\"ad_id\":\"id" + ad[0] + "\",\"tag\":\"t" + ad[0]
                    + "\",\"w\":300,\"h\":50,\"x\":10,\"y\":20}");
            idle();
            FrameLayout shown = null;
            // Scans every slot from 1 to 20 and keeps the last one that holds a child; if none
            // does, shown stays null and the next assertion throws.
            for (int i = 1; i <= 20; i++) {
                if (container(ad[1] + i).getChildCount() > 0) {
                    shown = container(ad[1] + i);
                }
            }
            assertEquals(View.VISIBLE, shown.getVisibility());
            assertEquals(300, shown.getLayoutParams().width);
            // The shown ad view is a TextView whose text is "AD".
            assertEquals("AD", ((TextView) shown.getChildAt(0)).getText().toString());
            // Clearing the recorded calls makes the count below cover only what the click caused.
            LuaSupport.forgetLuaCalls();
            shown.getChildAt(0).performClick();
            idle();
            // A single click yields two showADS calls to Lua, and the most recent one carries
            // state 0.
            assertEquals(2, java.util.Collections.frequency(AppActivity.LUA_CALLS, "showADS"));
            assertEquals(0, new JSONObject(luaEvent("showADS")).getInt("state"));
        }
    }

    @Test
    public void offerwallShowsWithoutContainerAndItsCloseCarriesTheTag() throws Exception {
        // Type 3 is an offerwall, sent with no size or position because it uses no container.
        GodSDKAdsHelper.getInstance().showADS("{\"ad_type\":3,\"ad_id\":\"wall\",\"tag\":\"coins\"}");
        idle();
        // The offerwall appears as an alert dialog; pressing its positive button closes it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        JSONObject closed = new JSONObject(luaEvent("showADS"));
        assertEquals(0, closed.getInt("state"));
        // The tag given when showing comes back unchanged in the close event.
        assertEquals("coins", closed.getString("tag"));
    }

    @Test
    public void badConfigsAndSdkCodesGiveLuaStates() throws Exception {
        // An unknown ad_type is answered at once with state -1, so no idle() is needed before
        // reading it.
        GodSDKAdsHelper.getInstance().showADS("{\"ad_type\":9,\"ad_id\":\"x\",\"tag\":\"t\"}");
        assertEquals(-1, new JSONObject(luaEvent("showADS")).getInt("state"));
        // Input that is not JSON gives state -2, which keeps it apart from a bad ad type.
        GodSDKAdsHelper.getInstance().showADS("not json");
        assertEquals(-2, new JSONObject(luaEvent("showADS")).getInt("state"));

        // The helper's private SDK listener is read so that SDK status codes can be fed to it
        // directly.
        AdsListener sdk = ReflectionHelpers.getField(GodSDKAdsHelper.getInstance(), "mAdsListener");
        // Each pair is an SDK main status and the Lua state it should produce: -2, 50501 and 50800
        // all become -3, and 50506 becomes 0.
        int[][] codes = {{-2, -3}, {50501, -3}, {50800, -3}, {50506, 0}};
        for (int[] code : codes) {
            CallbackStatus status = CallbackStatus.obtain();
            status.setMainStatus(code[0]);
            sdk.onCallBack(status, "");
            assertEquals(code[1], new JSONObject(luaEvent("showADS")).getInt("state"));
        }
    }

    @Test
    public void adsAreRemovedHiddenAndContainersFreed() throws Exception {
        String banner = "{\"ad_type\":0,\"ad_id\":\"b\",\"tag\":\"%s\",\"w\":100,\"h\":20}";
        // Twenty banners with distinct tags take every banner container.
        for (int i = 0; i < 20; i++) {
            GodSDKAdsHelper.getInstance().showADS(String.format(banner, "b" + i));
        }
        idle();
        // The 21st banner finds no free container and is refused with state -1.
        GodSDKAdsHelper.getInstance().showADS(String.format(banner, "one too many"));
        assertEquals(-1, new JSONObject(luaEvent("showADS")).getInt("state"));

        // The tag "all" hides every banner container, and visible false sets them to INVISIBLE
        // rather than GONE.
        GodSDKAdsHelper.getInstance().setAdsVisible("{\"tag\":\"all\",\"visible\":false}");
        for (int i = 1; i <= 20; i++) {
            assertEquals(View.INVISIBLE, container("dfqp_banner_ad_area" + i).getVisibility());
        }
        // Removing one tag frees its container, so the banner shown next finds a slot.
        GodSDKAdsHelper.getInstance().removeAds("{\"tag\":\"b3\"}");
        LuaSupport.forgetLuaCalls();
        GodSDKAdsHelper.getInstance().showADS(String.format(banner, "again"));
        idle();
        // Showing into a free slot sends no showADS call to Lua, so the absence of the call shows
        // that the -1 refusal did not happen.
        assertTrue(!AppActivity.LUA_CALLS.contains("showADS"));
    }

    @Test
    public void reshownAdAndRemovedOfferwallFreeNoContainerInUse() throws Exception {
        String banner = "{\"ad_type\":0,\"ad_id\":\"b\",\"tag\":\"%s\",\"w\":100,\"h\":20}";
        // The only ad shown again under its tag, then the other 19 containers filled.
        GodSDKAdsHelper.getInstance().showADS(String.format(banner, "solo"));
        // Because the -1 at the end of this block is expected, showing "solo" a second time must
        // leave its container counted as in use, and the 19 banners that follow fill the rest.
        GodSDKAdsHelper.getInstance().showADS(String.format(banner, "solo"));
        for (int i = 0; i < 19; i++) {
            GodSDKAdsHelper.getInstance().showADS(String.format(banner, "b" + i));
        }
        idle();
        GodSDKAdsHelper.getInstance().showADS(String.format(banner, "one too many"));
        assertEquals(-1, new JSONObject(luaEvent("showADS")).getInt("state"));

        // Removing an offerwall frees no banner container.
        GodSDKAdsHelper.getInstance().showADS("{\"ad_type\":3,\"ad_id\":\"wall\",\"tag\":\"coins\"}");
        // An offerwall never held a banner container, so removing it leaves all 20 in use and the
        // next banner is still refused.
        GodSDKAdsHelper.getInstance().removeAds("{\"tag\":\"coins\"}");
        GodSDKAdsHelper.getInstance().showADS(String.format(banner, "one too many"));
        assertEquals(-1, new JSONObject(luaEvent("showADS")).getInt("state"));
    }

    @Test
    public void customConfigAndSplashReachTheAdsSdkOnce() {
        // The JSON has no "sex" key, yet the AdsPlugin receives "male" for it, so a value for that
        // key is supplied on the way to the ads SDK.
        GodSDKAdsHelper.getInstance().reportCustomConfig("{\"is_pay\":\"1\",\"age\":\"20\"}");
        assertEquals("1", AdsPlugin.CUSTOM_CONFIG.get("is_pay"));
        assertEquals("male", AdsPlugin.CUSTOM_CONFIG.get("sex"));

        // Cleared so the list holds only the splashes requested in this test.
        AdsPlugin.SPLASHES.clear();
        // A channel call addressed to CallAds whose inner method is notifyLuaDone; showAds true
        // with a tag and ids asks for a splash.
        String done = "{\"channelName\":\"CallAds\",\"param\":{\"method\":\"notifyLuaDone\",\"param\":"
                + "{\"showAds\":true,\"tag\":\"launch\",\"app_id\":\"app1\",\"ad_id\":\"splash1\"}}}";
        assertTrue(ChannelManager.getInstance().callChannelMethod(done));
        // The repeated call still returns true but starts no second splash, so the list below has
        // exactly one entry.
        assertTrue(ChannelManager.getInstance().callChannelMethod(done));
        // An entry for the "launch" tag has the form "splash app_id ad_id".
        assertEquals(List.of("splash app1 splash1"), AdsPlugin.SPLASHES);

        // A new helper instance is needed before the next request is honoured; with tag "native"
        // the entry reads "native splash1" and has no app id.
        ReflectionHelpers.setStaticField(GodSDKAdsHelper.class, "instance", null);
        ChannelManager.getInstance().callChannelMethod(done.replace("\"launch\"", "\"native\""));
        assertEquals("native splash1", AdsPlugin.SPLASHES.get(1));
    }

    @Test
    public void pushClientIdReachesLua() throws Exception {
        // Broadcasts the registration id the way the push SDK does, restricted to the game's
        // package so only its receiver gets it.
        game.sendBroadcast(new Intent("com.lanveria.godsdk.action.GodSDKPush.RECEIVE_REGISTRATION_ID")
                .setPackage(game.getPackageName()).putExtra("pushName", "getui").putExtra("registrationId", "cid-42"));
        idle();
        // Asks the helper to send the stored client id to Lua, which reports it together with the
        // push name from the broadcast.
        GeTuiHelper.getCurrentGetuiClientIdForLua();
        JSONObject id = new JSONObject(luaEvent("getGetuiClientIdForLua"));
        assertEquals("getui", id.getString("pushName"));
        assertEquals("cid-42", id.getString("clientId"));
    }

    @Test
    public void analyticsReachesTheAnalyticsPlugin() {
        // Cleared so the list holds only the five calls made below, in order.
        AnalyticsPlugin.EVENTS.clear();
        GodSDKAnalytics analytics = GodSDKAnalytics.getInstance();
        Map<String, String> values = new HashMap<>();
        values.put("room", "8");
        analytics.onEvent(game, "enter_room", values);
        analytics.onResumeSession(game);
        analytics.onPauseSession(game);
        analytics.reportError(game, "lua", "stack");
        analytics.setSessionContinueMillis(30000);
        // Each analytics call reaches the plugin as one string in call order, with the event map
        // printed in Map.toString form.
        assertEquals(List.of("event enter_room {room=8}", "resume", "pause", "error lua stack", "session 30000"), AnalyticsPlugin.EVENTS);
        assertEquals("stub", analytics.getAnalyticName());
    }
}
