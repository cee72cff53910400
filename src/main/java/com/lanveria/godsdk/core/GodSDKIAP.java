package com.lanveria.godsdk.core;

import android.app.Activity;

import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.IAPListener;
import com.lanveria.godsdk.callback.SpecialMethodListener;
import com.lanveria.godsdk.core.GodSDKConfigParser.Plugin;
import com.lanveria.godsdk.protocol.IAPPluginProtocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The plug-ins' pay parts, picked by pay mode (pmode). Once GodSDK has read its plug-ins,
 * setInitSupporingPmodes keeps the pay modes they offer; pay answers through the listener.
 * Special methods (checkVivoOrder, notifyVivoServer) go to the first pay part, as in
 * GodSDKAccount.
 */
public class GodSDKIAP {
    private static final GodSDKIAP INSTANCE = new GodSDKIAP();

    private final List<String> mPmodes = new ArrayList<String>();

    public static GodSDKIAP getInstance() {
        return INSTANCE;
    }

    private List<IAPPluginProtocol> getIAPPlugins() throws Exception {
        List<IAPPluginProtocol> parts = new ArrayList<IAPPluginProtocol>();
        List<Plugin> plugins = GodSDK.getInstance().getPluginListByType(PluginType.IAP);
        if (plugins != null) {
            for (Plugin plugin : plugins) {
                Object part = GodSDK.getInstance().getPluginObjectByClassName(plugin.getClassName()).getPluginByType(PluginType.IAP);
                if (part != null) {
                    parts.add((IAPPluginProtocol) part);
                }
            }
        }
        return parts;
    }

    /** With false (the plug-ins could not be read) no pay mode is offered. */
    public void setInitSupporingPmodes(boolean initialized) {
        mPmodes.clear();
        if (!initialized) {
            return;
        }
        try {
            for (IAPPluginProtocol part : getIAPPlugins()) {
                mPmodes.add(part.getPmode());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** An unknown pay mode fails at once with 20100 (PAY_FAILED), SDK_NOT_INIT. */
    public void pay(Activity activity, String pmode, String args, IAPListener listener) {
        try {
            if (mPmodes.contains(pmode)) {
                for (IAPPluginProtocol part : getIAPPlugins()) {
                    if (pmode.equals(part.getPmode())) {
                        part.pay(activity, args, listener);
                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        CallbackStatus status = CallbackStatus.obtain();
        status.setMainStatus(CallbackStatus.IAPStatus.PAY_FAILED);
        status.setSubStatus(CallbackStatus.BaseCallbackStatus.SDK_NOT_INIT);
        status.setMsg("no pay mode " + pmode);
        listener.onPayFailed(status, pmode);
    }

    public Object callSpecialMethod(String methodName, Map args, SpecialMethodListener listener) {
        IAPPluginProtocol part = null;
        try {
            List<IAPPluginProtocol> parts = getIAPPlugins();
            part = parts.isEmpty() ? null : parts.get(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return GodSDKAccount.callSpecialMethodOf(part, methodName, args, listener);
    }
}
