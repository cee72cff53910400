package com.lanveria.godsdk.protocol;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

/**
 * 插件的统计部分; GodSDKAnalytics 按这些签名反射调用
 */
public interface AnalyticsPluginProtocol {
    String getAnalyticName();

    void onEvent(Activity activity, String event);

    void onEvent(Activity activity, String event, Map map);

    void onKillProcess(Context context);

    void onPauseSession(Activity activity);

    void onResumeSession(Activity activity);

    void reportError(Context context, String tag, String errorMsg);

    void reportError(Context context, String tag, Throwable error);

    void setCatchUncaughtExceptions(Context context, boolean enabled);

    void setSessionContinueMillis(long millis);
}
