/*
 * GodSDKHelper registers itself as this listener; quit results become Flag 1 or 0 for Lua.
 */
package com.lanveria.godsdk.callback;

/**
 * SDK 初始化与退出的结果
 */
public interface SDKListener {
    void onInitSuccess(CallbackStatus status);

    void onInitFailed(CallbackStatus status);

    void onQuitSuccess(CallbackStatus status);

    void onQuitCancel(CallbackStatus status);
}
