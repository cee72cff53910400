/*
 * Reports an open result as message 1209 on the game handler, with isSuccess 1 or 0 and
 * shareChannel "wechat". The keys differ from the share helper's resultCode and openShareChannel.
 */
package com.lanveria.entity.godsdk;

import android.os.Bundle;
import android.os.Message;

import com.lanveria.enginejnqp.vivo.Game;

/**
 * 打开微信的结果 (Game 4101) 经 Game 1209 告诉 Lua getWeiChatCallback
 */
public class GodSDKWechatHelper {
    public static void onOpenWeiXinResult(boolean isSuccess) {
        Message message = Message.obtain();
        message.what = 1209;
        Bundle data = new Bundle();
        data.putInt("isSuccess", isSuccess ? 1 : 0);
        data.putString("shareChannel", "wechat");
        message.setData(data);
        Game.getGameHandler().sendMessage(message);
    }
}
