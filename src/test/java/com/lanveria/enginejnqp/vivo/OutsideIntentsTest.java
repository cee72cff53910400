/*
 * Checks that Lua messages sent through LuaSupport.luaCall make Game start the expected outside
 * activity. Each step reads the intent that Game started most recently.
 */
package com.lanveria.enginejnqp.vivo;

import static com.lanveria.enginejnqp.vivo.LuaSupport.luaCall;
import static com.lanveria.enginejnqp.vivo.LuaSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Lua's messages that open other apps. */
@RunWith(RobolectricTestRunner.class)
public class OutsideIntentsTest {

    /**
     * Pops the next started intent from the shadow's queue, so each intent is seen only once.
     * Returns null when nothing was started.
     */
    private static Intent next(Game game) {
        return shadowOf(game).getNextStartedActivity();
    }

    @Test
    public void dialOneNumberOrChooseFromSeveral() {
        Game game = startGame();
        // One number in data.tel must be dialled with its dashes dropped.
        luaCall(game, 1226, "{\"data\":{\"tel\":\"010-1234-5678\"}}");
        Intent dial = next(game);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:01012345678"), dial.getData());

        // Message 1272 with a single number dials it straight away.
        luaCall(game, 1272, "{\"data\":[\"10086\"]}");
        assertEquals(Uri.parse("tel:10086"), next(game).getData());

        // With two numbers, nothing starts until the player picks one. Item 1 is the second
        // number.
        luaCall(game, 1272, "{\"data\":[\"10086\",\"10010\"]}");
        assertNull(next(game));
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("选择号码", shadowOf(chooser).getTitle().toString());
        shadowOf(chooser).clickOnItem(1);
        assertEquals(Uri.parse("tel:10010"), next(game).getData());
    }

    @Test
    public void webPageSmsAndSettingsOpen() {
        Game game = startGame();
        luaCall(game, 1228, "{\"data\":{\"url\":\"https://game.example/news\"}}");
        Intent page = next(game);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Uri.parse("https://game.example/news"), page.getData());

        // Message 1265 puts the text into the sms_body extra.
        luaCall(game, 1265, "{\"text\":\"来一起玩\"}");
        Intent sms = next(game);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("来一起玩", sms.getStringExtra("sms_body"));

        luaCall(game, 1273, "{\"data\":\"10086\"}");
        assertEquals(Uri.parse("smsto:10086"), next(game).getData());

        // An empty object is enough to open the system settings.
        luaCall(game, 1274, "{}");
        assertEquals(Settings.ACTION_SETTINGS, next(game).getAction());
    }
}
