/*
 * Results that account plug-ins report. GodSDKHelper implements it, forwards only the login and
 * switch results to Lua, and leaves the logout and onSDK methods empty.
 */
package com.lanveria.godsdk.callback;

/**
 * 帐号插件的结果, loginTag 指明是哪个帐号插件
 */
public interface AccountListener {
    /**
     * GodSDKAccount.login also calls this itself when no plug-in has the tag.
     */
    void onLoginSuccess(CallbackStatus status, String loginTag);

    void onLoginFailed(CallbackStatus status, String loginTag);

    void onLogoutSuccess(CallbackStatus status, String loginTag);

    void onLogoutFailed(CallbackStatus status, String loginTag);

    void onSwitchAccountSuccess(CallbackStatus status, String loginTag);

    void onSwitchAccountFailed(CallbackStatus status, String loginTag);

    void onSDKLogout(CallbackStatus status, String loginTag);

    void onSDKLogoutSuccess(CallbackStatus status, String loginTag);

    void onSDKLogoutFailed(CallbackStatus status, String loginTag);

    void onSDKSwitchAccountSuccess(CallbackStatus status, String loginTag);

    void onSDKSwitchAccountFailed(CallbackStatus status, String loginTag);
}
