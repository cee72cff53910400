/*
 * Turns an open result into message 1210 on the game handler, with resultCode 1 for success or 0
 * and openShareChannel "qq". The single instance holds no state.
 */
package com.lanveria.entity.godsdk;

import android.os.Bundle;
import android.os.Message;

import com.lanveria.enginejnqp.vivo.Game;

/**
 * 打开 QQ 的结果 (Game 4100) 经 Game 1210 告诉 Lua openShareAppCallBack
 */
public class GodSDKShareHelper {
    private static final GodSDKShareHelper INSTANCE = new GodSDKShareHelper();

    public static GodSDKShareHelper getInstance() {
        return INSTANCE;
    }

    public void onOpenQQResult(boolean isSuccess) {
        // Message.obtain takes a pooled message; the handler owns it once it is sent.
        Message message = Message.obtain();
        message.what = 1210;
        Bundle data = new Bundle();
        data.putInt("resultCode", isSuccess ? 1 : 0);
        data.putString("openShareChannel", "qq");
        message.setData(data);
        Game.getGameHandler().sendMessage(message);
    }
}
