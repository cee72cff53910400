package com.lanveria.godsdk.protocol;

import android.app.Activity;

import com.lanveria.godsdk.callback.AdsListener;
import com.lanveria.godsdk.core.AdsType;

/**
 * 插件的广告部分. params 是广告参数 (GodSDKAdsHelper 交给的 Map 文本), 结果经 AdsListener 回调
 */
public interface AdsPluginProtocol {
    void setAdsListener(AdsListener listener);

    void preloadAds(Activity activity, AdsType type, String params);

    void showAds(Activity activity, AdsType type, String params);
}
