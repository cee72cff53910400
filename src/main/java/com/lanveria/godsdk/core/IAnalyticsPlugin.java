package com.lanveria.godsdk.core;

import android.app.Activity;
import android.content.Context;

import com.lanveria.godsdk.callback.SpecialMethodListener;

import java.util.Map;

/**
 * GodSDK 的统计部分
 */
public interface IAnalyticsPlugin extends IPlugin {
    Object callSpecialMethod(String pluginName, String methodName, Map map, SpecialMethodListener listener);

    Object callSpecialMethod(String methodName, Map map, SpecialMethodListener listener);

    boolean isSupportMethod(String methodName);

    boolean isSupportMethod(String pluginName, String methodName);

    String getAnalyticName();

    void onEvent(Activity context, String event);

    void onEvent(Activity context, String event, Map<String, String> map);

    void onKillProcess(Context context);

    void onPauseSession(Activity context);

    void onResumeSession(Activity context);

    void reportError(Context context, String tag, String errorMsg);

    void reportError(Context context, String tag, Throwable error);

    void setCatchUncaughtExceptions(Context context, boolean enabled);

    void setSessionContinueMillis(long millis);
}
