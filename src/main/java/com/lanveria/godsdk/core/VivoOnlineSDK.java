/*
 * Adapts the vendor union SDK to SDKPluginProtocol. One object owns an IAP helper and an account
 * helper, both built in the constructor, and hands them out by PluginType. The only work initSDK
 * does is registering the account callback against the activity. Quitting goes through
 * VivoUnionSDK.exit, and its confirm or cancel answer becomes a CallbackStatus delivered to the
 * caller's SDKListener via GodSDK.runOnMainThread. Activity lifecycle events are accepted but
 * ignored.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;
import android.content.Intent;

import com.lanveria.godsdk.callback.ActivityLifeCycleListener;
import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.SDKListener;
import com.lanveria.godsdk.protocol.SDKPluginProtocol;
import com.vivo.unionsdk.open.VivoExitCallback;
import com.vivo.unionsdk.open.VivoUnionSDK;

import java.util.Map;

public class VivoOnlineSDK implements SDKPluginProtocol {

    private ActivityLifeCycleListener mActivityLifeCycleListner;

    private VivoOnlineIAPSdk mVivoIAPSdk;

    private VivoOnlineAccountSDK mVivoOnlineAccountSDK;

    public VivoOnlineSDK() {
        GodSDK.getInstance().getDebugger().i("VivoOnlineSDK constructor");
        // Every hook is empty, so forwarded lifecycle events and activity results have no effect
        // here. getActivityLifeCycleListener still returns this non-null object.
        mActivityLifeCycleListner = new ActivityLifeCycleListener() {
            @Override
            public void onStart(Activity activity) {

            }

            @Override
            public void onStop(Activity activity) {

            }

            @Override
            public void onResume(Activity activity) {

            }

            @Override
            public void onPause(Activity activity) {

            }

            @Override
            public void onNewIntent(Activity activity, Intent newIntent) {

            }

            @Override
            public void onRestart(Activity activity) {

            }

            @Override
            public void onDestroy(Activity activity) {

            }

            @Override
            public void onCreate(Activity activity) {

            }

            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

            }
        };
        // Both helpers are created eagerly and live as long as this plugin, so getPluginByType
        // returns these same instances on every call.
        mVivoIAPSdk = new VivoOnlineIAPSdk();
        mVivoOnlineAccountSDK = new VivoOnlineAccountSDK();
    }

    @Override
    public ActivityLifeCycleListener getActivityLifeCycleListener() {
        return mActivityLifeCycleListner;
    }

    @Override
    public Object getPluginByType(PluginType type) throws Exception {
        // SDK maps to this plugin itself. Any type without a case falls through to null rather
        // than throwing.
        switch (type) {
            case SDK:
                return VivoOnlineSDK.this;
            case IAP:
                return mVivoIAPSdk;
            case ACCOUNT:
                return mVivoOnlineAccountSDK;
        }
        return null;
    }

    @Override
    public boolean initSDK(Activity activity, Map<String, String> initSDKInfo, SDKListener initSDKListener) {
        GodSDK.getInstance().getDebugger().i("VivoOnlineSDK初始化");
        // initSDKInfo and initSDKListener are unused and the result is always true, so the
        // listener gets no init callback from here.
        mVivoOnlineAccountSDK.registerVivoAccountCallback(activity);
        return true;
    }

    @Override
    public boolean isQuitRequired() {
        return true;
    }

    @Override
    public void quit(Activity activity, final SDKListener listener) {
        // Both exit outcomes pass the same constant as main and sub status. responseToLua switches
        // on the main one to pick the listener method.
        VivoUnionSDK.exit(activity, new VivoExitCallback() {
            @Override
            public void onExitConfirm() {
                responseToLua(CallbackStatus.SDKStatus.QUIT_SUCCESS, CallbackStatus.SDKStatus.QUIT_SUCCESS, listener);
            }

            @Override
            public void onExitCancel() {
                responseToLua(CallbackStatus.SDKStatus.QUIT_CANCEL, CallbackStatus.SDKStatus.QUIT_CANCEL, listener);
            }
        });
    }

    /**
     * A null listener drops the result silently. Otherwise the dispatch is wrapped in a Runnable
     * handed to GodSDK.runOnMainThread.
     */
    public void responseToLua(final int mainStatus, final int subStatus, final SDKListener listener) {
        if (listener == null) {
            return;
        }
        GodSDK.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                CallbackStatus status = CallbackStatus.obtain();
                status.setMainStatus(mainStatus);
                status.setSubStatus(subStatus);
                // Only the two quit statuses trigger a callback. Any other mainStatus builds a
                // status object and delivers nothing.
                switch (mainStatus) {
                    case CallbackStatus.SDKStatus.QUIT_SUCCESS:
                        status.setMsg("VivoOnline SDK quit confirm...");
                        listener.onQuitSuccess(status);
                        break;
                    case CallbackStatus.SDKStatus.QUIT_CANCEL:
                        status.setMsg("VivoOnline SDK quit cancel...");
                        listener.onQuitCancel(status);
                        break;
                }
            }
        });
    }

    @Override
    public void release(Activity activity) {
        GodSDK.getInstance().getDebugger().i("vivo online sdk release");
    }
}
