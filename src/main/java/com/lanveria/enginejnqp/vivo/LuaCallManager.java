package com.lanveria.enginejnqp.vivo;

import android.os.Bundle;
import android.os.Message;

import com.lanveria.engine.made.Dict;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Turns Lua's call into a message for Game's handler. Lua's request is read from the Dict as
 * HandlerManager describes: "LuaCall"/"Id" is the message id and "LuaCall"/"Data" a JSON object
 * whose keys become the Bundle's keys (strings, ints, longs, booleans and doubles keep their
 * type; objects and arrays are passed as JSON strings). A request whose data is not a JSON
 * object is dropped.
 */
public class LuaCallManager {
    public static final String DICT_NAME = "LuaCall";

    private static final LuaCallManager INSTANCE = new LuaCallManager();

    public static LuaCallManager getInstance() {
        return INSTANCE;
    }

    public void startLuaCall() {
        Message message = Message.obtain();
        message.what = Dict.getInt(DICT_NAME, "Id");
        Bundle bundle = new Bundle();
        String data = Dict.getString(DICT_NAME, "Data");
        try {
            JSONObject json = new JSONObject(data == null || data.isEmpty() ? "{}" : data);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = json.get(key);
                if (value instanceof Integer) {
                    bundle.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    bundle.putLong(key, (Long) value);
                } else if (value instanceof Boolean) {
                    bundle.putBoolean(key, (Boolean) value);
                } else if (value instanceof Double) {
                    bundle.putDouble(key, (Double) value);
                } else {
                    bundle.putString(key, value.toString());
                }
            }
        } catch (JSONException e) {
            // Data that is not a JSON object is logged and the request not sent on.
            e.printStackTrace();
            return;
        }
        message.setData(bundle);
        message.obj = bundle.getString("data");
        Game.getGameHandler().sendMessage(message);
    }
}
