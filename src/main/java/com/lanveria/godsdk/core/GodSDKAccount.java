/*
 * Resolves an account part for each request from GodSDK's ACCOUNT plug-in list, then either
 * forwards the call or answers with a failure itself. Every public method goes through
 * getAccountPlugin, which scans the list again each time. login and the special-method path turn a
 * missing part or an exception into a listener failure, and the isSupport methods turn them into
 * false. switchAccount and getLoginExtraInfos let exceptions reach the caller. callSpecialMethodOf
 * is the shared reflective dispatcher that GodSDKAds and GodSDKIAP also use.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;
import android.text.TextUtils;

import com.lanveria.godsdk.callback.AccountListener;
import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.SpecialMethodListener;
import com.lanveria.godsdk.core.GodSDKConfigParser.Plugin;
import com.lanveria.godsdk.core.utils.ReflectUtils;
import com.lanveria.godsdk.protocol.AccountPluginProtocol;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The plug-ins' account parts. A login tag ("vivo_online") names the part; calls without one go
 * to the first account plug-in in GodSDKPlugins.xml. A special method is a public
 * (Map, SpecialMethodListener) method of the part's own class.
 */
public class GodSDKAccount {
    private static final GodSDKAccount INSTANCE = new GodSDKAccount();

    public static GodSDKAccount getInstance() {
        return INSTANCE;
    }

    /** The account part whose login tag is loginTag (the first one for an empty tag), or null. */
    private AccountPluginProtocol getAccountPlugin(String loginTag) throws Exception {
        List<Plugin> plugins = GodSDK.getInstance().getPluginListByType(PluginType.ACCOUNT);
        if (plugins != null) {
            for (Plugin plugin : plugins) {
                // The cast throws ClassCastException if the part is not an AccountPluginProtocol;
                // callers handle it like any other exception.
                AccountPluginProtocol account = (AccountPluginProtocol) GodSDK.getInstance()
                        .getPluginObjectByClassName(plugin.getClassName()).getPluginByType(PluginType.ACCOUNT);
                // A plug-in whose part is null is skipped. For example, with tags "a" then "b",
                // loginTag "b" returns the second part, "" returns the first and "c" returns null.
                if (account != null && (TextUtils.isEmpty(loginTag) || loginTag.equals(account.getLoginTag()))) {
                    return account;
                }
            }
        }
        return null;
    }

    /** Tells the listener onLoginFailed (10100, SDK_NOT_INIT) when no part has this tag. */
    public void login(Activity activity, String loginTag, AccountListener listener) {
        try {
            AccountPluginProtocol account = getAccountPlugin(loginTag);
            if (account != null) {
                account.login(activity, listener);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when no part matches or the lookup or plug-in login threw. The listener then
        // hears the failure directly, on the caller's thread.
        CallbackStatus status = CallbackStatus.obtain();
        status.setMainStatus(CallbackStatus.AccountStatus.LOGIN_FAILED);
        status.setSubStatus(CallbackStatus.BaseCallbackStatus.SDK_NOT_INIT);
        listener.onLoginFailed(status, loginTag);
    }

    public void switchAccount(Activity activity, String loginTag, AccountListener listener) throws Exception {
        // A missing part makes this throw NullPointerException. GodSDKHelper checks
        // isSupportSwitchAccount first and catches anything thrown.
        getAccountPlugin(loginTag).switchAccount(activity, listener);
    }

    public boolean isSupportSwitchAccount(String loginTag) {
        try {
            AccountPluginProtocol account = getAccountPlugin(loginTag);
            // Lookup errors and unknown tags both give false.
            return account != null && account.isSupportSwitchAccount();
        } catch (Exception e) {
            return false;
        }
    }

    /** The part's login extras as strings; null when no part has this tag. */
    public Map<String, String> getLoginExtraInfos(Activity activity, String loginTag) throws Exception {
        AccountPluginProtocol account = getAccountPlugin(loginTag);
        if (account == null) {
            return null;
        }
        Map<String, String> extras = new HashMap<String, String>();
        for (Map.Entry<String, Object> entry : account.getLoginExtraInfos(activity).entrySet()) {
            // Each value goes through String.valueOf, so 3 becomes "3" and a null value becomes
            // "null".
            extras.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return extras;
    }

    public Object callSpecialMethod(String methodName, Map args, SpecialMethodListener listener) {
        // Uses an empty tag, so the call goes to the first account part.
        return callSpecialMethod("", methodName, args, listener);
    }

    public Object callSpecialMethod(String loginTag, String methodName, Map args, SpecialMethodListener listener) {
        AccountPluginProtocol account = null;
        try {
            // A lookup failure leaves account null, which callSpecialMethodOf reports to the
            // listener as a failed call.
            account = getAccountPlugin(loginTag);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return callSpecialMethodOf(account, methodName, args, listener);
    }

    public boolean isSupportMethod(String loginTag, String methodName) {
        try {
            // Looks only for a method taking exactly (Map, SpecialMethodListener) on the part's
            // runtime class. No part, or any lookup error, gives false.
            return ReflectUtils.getMethod(getAccountPlugin(loginTag).getClass().getName(), methodName,
                    new Class[]{Map.class, SpecialMethodListener.class}) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Calls part.methodName(args, listener). When that fails (or there is no part) the listener hears onCallFailed
     * (30100, -2) on the main thread, and null is returned.
     */
    static Object callSpecialMethodOf(Object part, String methodName, Map args, final SpecialMethodListener listener) {
        try {
            // A null part throws NullPointerException here and lands in the same catch as a failed
            // invocation, so every failure is reported the same way.
            return ReflectUtils.invokeMethod(part.getClass().getName(), methodName,
                    new Class[]{Map.class, SpecialMethodListener.class}, part, new Object[]{args, listener});
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                // Posted rather than called directly, so the listener may run after null has
                // already been returned.
                GodSDK.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        CallbackStatus status = CallbackStatus.obtain();
                        status.setMainStatus(CallbackStatus.SpecialMethodStatus.CALL_FAILED);
                        status.setSubStatus(CallbackStatus.BaseCallbackStatus.EXCEPTION);
                        status.setMsg("callSpecialMethod发生异常");
                        listener.onCallFailed(status, null);
                    }
                });
            }
            return null;
        }
    }
}
