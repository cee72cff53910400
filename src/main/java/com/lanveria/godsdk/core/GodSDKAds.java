/*
 * Facade over one ads plug-in. Every call looks the plug-in up again with getAdsPlugin, which also
 * hands it the stored AdsListener, and then forwards the call. Exceptions from preloadAds and
 * showAds go to mDebug.e and are not rethrown, and isSupportMethod turns them into false.
 * callSpecialMethod leaves their reporting to GodSDKAccount.callSpecialMethodOf. As an IPlugin, it
 * reports the ADS type, its own debug flag and the tag "GodSDKAds".
 */
package com.lanveria.godsdk.core;

import android.app.Activity;

import com.lanveria.godsdk.callback.AdsListener;
import com.lanveria.godsdk.callback.SpecialMethodListener;
import com.lanveria.godsdk.core.GodSDKConfigParser.Plugin;
import com.lanveria.godsdk.core.utils.Debug;
import com.lanveria.godsdk.core.utils.ReflectUtils;
import com.lanveria.godsdk.protocol.AdsPluginProtocol;

import java.util.List;
import java.util.Map;

/**
 * The ads part of the first plug-in in GodSDKPlugins.xml whose pluginType has the ADS bit, found
 * the way GodSDKAnalytics finds its plug-in. pluginName in callSpecialMethod is not used: the call
 * goes to that plug-in's own (Map, SpecialMethodListener) method.
 */
public class GodSDKAds implements IPlugin {
    private static final GodSDKAds INSTANCE = new GodSDKAds();

    private boolean mDebugMode = false;
    private final Debug mDebug = new Debug(this);
    /**
     * Null until setAdsListener runs, and a null listener is still passed on at each lookup.
     */
    private AdsListener mAdsListener;

    public static GodSDKAds getInstance() {
        return INSTANCE;
    }

    private AdsPluginProtocol getAdsPlugin() throws Exception {
        // Only the first ADS plug-in is used. An empty or null list throws, and every caller here
        // catches it.
        List<Plugin> plugins = GodSDK.getInstance().getPluginListByType(PluginType.ADS);
        if (plugins == null || plugins.isEmpty()) {
            throw new Exception("no ads plug-in");
        }
        AdsPluginProtocol ads = (AdsPluginProtocol) GodSDK.getInstance()
                .getPluginObjectByClassName(plugins.get(0).getClassName()).getPluginByType(PluginType.ADS);
        // Applied again on every lookup, so a replaced listener takes effect at the next preload,
        // show or special call.
        ads.setAdsListener(mAdsListener);
        return ads;
    }

    public void setAdsListener(AdsListener listener) {
        mAdsListener = listener;
    }

    public void preloadAds(Activity activity, AdsType type, String params) {
        try {
            getAdsPlugin().preloadAds(activity, type, params);
        } catch (Exception e) {
            mDebug.e("preloadAds Exception", e);
        }
    }

    public void showAds(Activity activity, AdsType type, String params) {
        try {
            getAdsPlugin().showAds(activity, type, params);
        } catch (Exception e) {
            mDebug.e("showAds Exception", e);
        }
    }

    public boolean isSupportMethod(String methodName) {
        try {
            return ReflectUtils.getMethod(getAdsPlugin().getClass().getName(), methodName,
                    new Class[]{Map.class, SpecialMethodListener.class}) != null;
        } catch (Exception e) {
            return false;
        }
    }

    public Object callSpecialMethod(String pluginName, String methodName, Map args, SpecialMethodListener listener) {
        AdsPluginProtocol ads = null;
        try {
            ads = getAdsPlugin();
        } catch (Exception e) {
            mDebug.e("callSpecialMethod Exception", e);
        }
        // If the lookup failed, ads is null and the listener hears onCallFailed from
        // callSpecialMethodOf.
        return GodSDKAccount.callSpecialMethodOf(ads, methodName, args, listener);
    }

    @Override
    public PluginType getPluginType() {
        return PluginType.ADS;
    }

    @Override
    public boolean getDebugMode() {
        return mDebugMode;
    }

    @Override
    public String getDebugTag() {
        return "GodSDKAds";
    }

    @Override
    public void setDebugMode(boolean debugMode) {
        mDebugMode = debugMode;
    }
}
