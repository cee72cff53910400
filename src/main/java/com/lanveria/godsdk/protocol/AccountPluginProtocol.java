package com.lanveria.godsdk.protocol;

import android.app.Activity;

import com.lanveria.godsdk.callback.AccountListener;

import java.util.Map;

/**
 * 插件的帐号部分
 */
public interface AccountPluginProtocol {
    String getLoginTag();

    void login(Activity activity, AccountListener listener);

    void switchAccount(Activity activity, AccountListener listener);

    void logout(Activity activity, AccountListener listener);

    String getUserID(Activity activity);

    boolean isLogined(Activity activity);

    void showFloatView(Activity activity);

    void hideFloatView(Activity activity);

    boolean isFloatViewRequired();

    boolean isSupportLogout();

    boolean isSupportSwitchAccount();

    /** 登录后插件给出的信息 (帐号, 令牌...) */
    Map<String, Object> getLoginExtraInfos(Activity activity);
}
