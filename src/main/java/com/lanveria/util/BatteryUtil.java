/*
 * Reads the battery percentage once and reports it to a Lua-side event by name. getBatteryLevel
 * stores the event name and registers a receiver for ACTION_BATTERY_CHANGED; on a broadcast the
 * receiver computes a percentage, posts the result to the Lua thread, and unregisters itself. All
 * state is static, and register drops any earlier receiver, so at most one request is pending.
 */
package com.lanveria.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.enginejnqp.vivo.Game;
import com.lanveria.enginejnqp.vivo.GameActivity;

import java.util.TreeMap;

public class BatteryUtil {
    /**
     * Non-null only while a request is pending; unregister clears it, so a repeated unregister
     * does nothing.
     */
    private static BroadcastReceiver batteryLevelReceiver;
    private static String strDicName;
    private static int level;

    /**
     * 获取电池的信息
     * @param strDicName
     */
    public static void getBatteryLevel(String strDicName) {
        BatteryUtil.strDicName = strDicName;
        register();
    }

    private static void register() {
        // Drops any receiver still pending from an earlier call, so a new request replaces the old
        // one.
        unregister();

        BatteryUtil.batteryLevelReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                try {
                    int rawlevel = intent.getIntExtra("level", -1);
                    int scale = intent.getIntExtra("scale", -1);
                    // Reset first so that a failed read leaves -1 rather than an earlier value.
                    level = -1;
                    if (rawlevel >= 0 && scale > 0) {
                        // Integer division truncates: raw 33 with scale 70 gives 3300 / 70 = 47.
                        level = rawlevel * 100 / scale;
                        Game.mActivity.runOnLuaThread(new Runnable() {
                            @Override
                            public void run() {
                                // Packs the level under the single key Level for JsonUtil to
                                // serialise; the failure branch sends null instead.
                                TreeMap<String, Object> map = new TreeMap<String, Object>();
                                map.put("Level", level);
                                String args = new JsonUtil(map).toString();
                                Log.i("Battery","剩余电量电量为---------"
                                        +level+"%."+"strDicName:" +strDicName);
                                // The runnable reads the static level and strDicName when it runs
                                // on the Lua thread, not when it is posted.
                                HandlerManager.getHandlerManager().luaCallEvent(strDicName, args);
                            }
                        });
                    } else {
                        Log.i("Battery","获取电量失败.");
                        Game.mActivity.runOnLuaThread(new Runnable() {
                            @Override
                            public void run() {
                                HandlerManager.getHandlerManager().luaCallEvent(strDicName, null);
                            }
                        });
                    }
                    // Runs right after posting, so only one reading is reported per request.
                    unregister();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        IntentFilter batteryLevelFilter = new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED);
        GameActivity.mActivity.registerReceiver(BatteryUtil.batteryLevelReceiver,
                batteryLevelFilter);
    }

    private static void unregister() {
        if (batteryLevelReceiver != null) {
            GameActivity.mActivity.unregisterReceiver(BatteryUtil.batteryLevelReceiver);
            BatteryUtil.batteryLevelReceiver = null;
        }
    }
}
