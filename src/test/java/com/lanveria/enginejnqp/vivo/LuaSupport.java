package com.lanveria.enginejnqp.vivo;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import com.lanveria.engine.made.AppActivity;
import com.lanveria.engine.made.Dict;
import com.lanveria.godsdk.core.ActivityAgent;
import com.lanveria.godsdk.core.GodSDK;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays the engine and Lua for tests: starts Game as the launcher does, sends Lua's requests the
 * way HandlerManager documents them, and reads what Lua was told.
 */
public final class LuaSupport {
    private LuaSupport() {
    }

    public static ActivityController<Game> startGame(Intent intent) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        forgetLuaCalls();
        AppActivity.PRELOADED_SOUNDS.clear();
        Game.mTimeoutMsgIds.clear();
        Game.mBackgroundDialog = null;
        Game.isSetScreenOrientation = false;
        // A new process: GodSDK reads its plug-ins again.
        ReflectionHelpers.setStaticField(GodSDK.class, "instance", null);
        ReflectionHelpers.<java.util.List<?>>getStaticField(ActivityAgent.class, "LISTENERS").clear();
        ActivityController<Game> controller = Robolectric.buildActivity(Game.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    public static Game startGame() {
        return startGame(null).get();
    }

    /** Waits until the Lua thread has run everything queued so far, and what that queued in turn. */
    public static void drainLua() {
        for (int round = 0; round < 3; round++) {
            CountDownLatch done = new CountDownLatch(1);
            AppActivity.mActivity.runOnLuaThread(done::countDown);
            try {
                assertTrue(done.await(5, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The JSON Lua was last sent with event; fails when Lua never heard it. */
    public static String luaEvent(String event) {
        drainLua();
        assertTrue(event + " not in " + AppActivity.LUA_CALLS, AppActivity.LUA_CALLS.contains(event));
        return Dict.getString(event, "json");
    }

    public static void forgetLuaCalls() {
        synchronized (AppActivity.LUA_CALLS) {
            AppActivity.LUA_CALLS.clear();
            AppActivity.LUA_CALL_TABLES.clear();
        }
    }

    /** Every JSON Lua was sent with event, in order. */
    public static java.util.List<String> luaEvents(String event) {
        drainLua();
        java.util.List<String> heard = new java.util.ArrayList<>();
        synchronized (AppActivity.LUA_CALLS) {
            for (int i = 0; i < AppActivity.LUA_CALLS.size(); i++) {
                if (AppActivity.LUA_CALLS.get(i).equals(event)) {
                    heard.add((String) AppActivity.LUA_CALL_TABLES.get(i).get("json"));
                }
            }
        }
        return heard;
    }

    /** Like luaEvent, for work that runs on other threads first: waits up to 5 s for event. */
    public static String awaitLuaEvent(String event) throws InterruptedException {
        for (int i = 0; i < 250 && !AppActivity.LUA_CALLS.contains(event); i++) {
            Thread.sleep(20);
            drainLua();
        }
        return luaEvent(event);
    }

    /** Lua asks Java for message id with data (a JSON object), as the engine would. */
    public static void luaCall(Game game, int id, String data) {
        Dict.setInt(LuaCallManager.DICT_NAME, "Id", id);
        Dict.setString(LuaCallManager.DICT_NAME, "Data", data);
        game.OnLuaCall();
        ShadowLooper.idleMainLooper();
    }
}
