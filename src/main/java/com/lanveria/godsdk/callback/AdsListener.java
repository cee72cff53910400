/*
 * GodSDKAds hands the stored listener to the ads plug-in at each lookup.
 */
package com.lanveria.godsdk.callback;

/**
 * 广告插件的回调, 状态码见 CallbackStatus.AdsStatus
 */
public interface AdsListener {
    void onCallBack(CallbackStatus status, String customMsg);
}
