package com.lanveria.app.core;

import android.content.Intent;
import android.os.Bundle;

import com.lanveria.engine.made.AppActivity;
import com.lanveria.engine.made.Dict;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bridge between Java and Lua.
 * <p>
 * Java to Lua: every event reaches Lua the way Game's timers do (a Dict entry, then call_lua). The
 * event's JSON is put in the Dict table named after the event under the key "json", then the Lua
 * function of that name is called:
 * <pre>
 *     Dict.setString(event, "json", json);   // "" for null
 *     call_lua(event);
 * </pre>
 * {@link #handler} sends the event luaCallback (or "handler" when it is empty) with
 * {"id": id, "data": data}; {@link #handle} sends the event name with the intent. An Intent is
 * sent as {"action", "data" (its URI), and one key per extra}. Both run on the Lua thread.
 * <p>
 * Lua to Java (LuaCallManager): Lua puts the message id in Dict "LuaCall"/"Id" (int) and the
 * message's data, a JSON object, in "LuaCall"/"Data", then calls Java (the engine calls
 * Game.OnLuaCall). Each key of the data becomes a key of the message's Bundle; "data" is also
 * the message's obj when it is a string.
 */
public class HandlerManager {
    private static final HandlerManager INSTANCE = new HandlerManager();

    public static HandlerManager getHandlerManager() {
        return INSTANCE;
    }

    public void luaCallEvent(String event, String json) {
        Dict.setString(event, "json", json == null ? "" : json);
        AppActivity.call_lua(event);
    }

    public void handler(final int id, final Object data, final String luaCallback) {
        AppActivity.mActivity.runOnLuaThread(new Runnable() {
            @Override
            public void run() {
                JSONObject json = new JSONObject();
                try {
                    json.put("id", id);
                    json.put("data", data instanceof Intent ? toJson((Intent) data) : JSONObject.wrap(data));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                luaCallEvent(luaCallback == null || luaCallback.isEmpty() ? "handler" : luaCallback, json.toString());
            }
        });
    }

    public void handle(final String name, final Intent intent) {
        AppActivity.mActivity.runOnLuaThread(new Runnable() {
            @Override
            public void run() {
                luaCallEvent(name, toJson(intent).toString());
            }
        });
    }

    private static JSONObject toJson(Intent intent) {
        JSONObject json = new JSONObject();
        try {
            json.put("action", intent.getAction());
            json.put("data", intent.getDataString());
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    json.put(key, JSONObject.wrap(extras.get(key)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
