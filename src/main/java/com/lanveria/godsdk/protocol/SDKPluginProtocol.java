package com.lanveria.godsdk.protocol;

import android.app.Activity;

import com.lanveria.godsdk.callback.ActivityLifeCycleListener;
import com.lanveria.godsdk.callback.SDKListener;
import com.lanveria.godsdk.core.PluginType;

import java.util.Map;

/**
 * 插件入口: GodSDKPlugins.xml 中每个 className 都实现它
 */
public interface SDKPluginProtocol {
    ActivityLifeCycleListener getActivityLifeCycleListener();

    /** 插件中该类别的部分 (帐号, 支付...), 没有时为 null */
    Object getPluginByType(PluginType type) throws Exception;

    boolean initSDK(Activity activity, Map<String, String> initSDKInfo, SDKListener initSDKListener);

    boolean isQuitRequired();

    void quit(Activity activity, SDKListener listener);

    void release(Activity activity);
}
