package com.lanveria.godsdk.core;

import android.app.Activity;

import com.lanveria.godsdk.callback.SDKListener;

/**
 * GodSDK 的入口部分: 版本, 初始化, 退出和释放
 */
public interface ISDKPlugin extends IPlugin {
    int getVersionCode();

    String getVersionName();

    boolean initSDK(Activity activity, GodSDK.IGodSDKIterator<Integer> requestCodes, String... skipClassNames);

    boolean isQuitRequired();

    void quit(Activity activity);

    void release(Activity activity);

    void setSDKListener(SDKListener listener);
}
