/*
 * Preloads sounds off the UI thread through ThreadTask and then notifies the game's Lua side. The
 * background step parses a JSON spec and preloads each music and effect path. The onAfterUIRun
 * callback posts a preloadSound event to the Lua thread and sends message 3 to the game handler.
 */
package com.lanveria.util;

import android.content.Context;

import com.lanveria.app.common.OnThreadTask;
import com.lanveria.app.common.ThreadTask;
import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.enginejnqp.vivo.Game;
import com.lanveria.enginejnqp.vivo.GameActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThreadUtil {
    public Context context;

    public ThreadUtil() {
    }

    public ThreadUtil(Context context) {
        this.context = context;
    }

    /**
     * 在后台线程预加载背景音乐和音效，完成后通知Lua
     */
    public void doPreloadSound(final String str) {
        ThreadTask.start(Game.mActivity, "", false, new OnThreadTask() {

            @Override
            public void onThreadRun() {
                try {
                    // str must be a JSON object holding both a "music" and an "effect" array, for
                    // example {"music":["a.mp3"],"effect":["b.ogg","null"]}. Entries equal to the
                    // string "null" are skipped. A missing key or malformed JSON throws
                    // JSONException, which is printed and ends preloading partway through.
                    JSONObject jsonObj = new JSONObject(str);

                    JSONArray musicJsonArray = jsonObj.getJSONArray("music");
                    for (int i = 0; i < musicJsonArray.length(); i++) {
                        String path = musicJsonArray.getString(i);
                        if (!path.equals("null"))
                            GameActivity.preloadBackgroundMusic(path);
                    }

                    JSONArray effectJSONArray = jsonObj.getJSONArray("effect");
                    for (int i = 0; i < effectJSONArray.length(); i++) {
                        String path = effectJSONArray.getString(i);
                        if (!path.equals("null"))
                            GameActivity.preloadEffect(path);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAfterUIRun() {
                Game.mActivity.runOnLuaThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("sound", "PreloadSound finished-----");
                        HandlerManager.getHandlerManager().luaCallEvent("preloadSound", "");
                    }
                });
                Game.getGameHandler().sendEmptyMessage(3);
            }

            @Override
            public void onUIBackPressed() {

            }
        });
    }

}
