/*
 * Connects the game activity and Lua to GodSDK through one shared instance. init makes this object
 * GodSDK's listener, onCreate starts the SDK with a block of request codes, and the later
 * lifecycle methods pass each callback, with GameActivity.mActivity, on to ActivityAgent. Lua
 * requests go to GodSDK or GodSDKAccount with this object as listener. Their results come back
 * through the SDKListener and AccountListener methods, are packed into JSON and posted to the Lua
 * thread by tellLua. No per-request state is kept, so Lua can match an event to its request only
 * by the LoginTag, where the event carries one.
 */
package com.lanveria.entity.godsdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.lanveria.app.LanveriaApplication;
import com.lanveria.app.core.HandlerManager;
import com.lanveria.engine.made.Dict;
import com.lanveria.enginejnqp.vivo.GameActivity;
import com.lanveria.entity.godsdk.thirdPartyLogin.ThirdPartyLoginHandler;
import com.lanveria.godsdk.callback.AccountListener;
import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.SDKListener;
import com.lanveria.godsdk.core.ActivityAgent;
import com.lanveria.godsdk.core.GodSDK;
import com.lanveria.godsdk.core.GodSDKAccount;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The game's side of GodSDK. Game starts it and hands it its lifecycle, which goes on to the
 * plug-ins. Lua asks through ThirdPartyLoginHandler and the channel helpers and hears these
 * events (ThirdPartyLoginHandler's names):
 * <ul>
 * <li>ThirdPartyLoginCallBack {"Flag":1|0,"LoginTag","Token","ExtraParams"}: a login, or the
 * login extras a channel helper reports</li>
 * <li>ThirdPartySwitchAccountCallBack {"Flag":1|0,"LoginTag"}, or {"IsSupport":1|0,"LoginTag"}</li>
 * <li>ThirdPartyLogoutCallBack {"Flag":1 quit confirmed|0 cancelled}, or {"IsSupport":1|0}</li>
 * </ul>
 * AlipaySimpleCheckAccount leaves Dict "Alipay"/"isInstalled" (1|0) for Lua.
 */
public class GodSDKHelper implements SDKListener, AccountListener {
    private static final GodSDKHelper INSTANCE = new GodSDKHelper();
    private static final String ALIPAY_PACKAGE = "com.eg.android.AlipayGphone";
    /** Request codes the plug-ins may use for their own activities. */
    private static final int REQUEST_CODE_BEGIN = 20000;
    /**
     * Exclusive upper bound, so the iterator in onCreate hands out 20000 to 20099: a hundred codes
     * in all.
     */
    private static final int REQUEST_CODE_END = 20100;

    public static GodSDKHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Read on every call rather than cached, so each call uses whatever activity GameActivity
     * holds at that moment.
     */
    private static Activity activity() {
        return GameActivity.mActivity;
    }

    /**
     * Posts the event to the Lua thread instead of calling Lua from the plug-in's callback thread.
     * json.toString() runs there, when the runnable executes.
     */
    private void tellLua(final String event, final JSONObject json) {
        GameActivity.mActivity.runOnLuaThread(new Runnable() {
            @Override
            public void run() {
                HandlerManager.getHandlerManager().luaCallEvent(event, json.toString());
            }
        });
    }

    /**
     * Builds a one-key event such as {"Flag":1,"LoginTag":"vivo_online"}. A null loginTag leaves
     * LoginTag out, which is how the quit events carry only Flag or IsSupport. A JSONException is
     * only logged, and the event is still sent with whatever keys were put.
     */
    private void tellLua(String event, String key, int value, String loginTag) {
        JSONObject json = new JSONObject();
        try {
            json.put(key, value);
            if (loginTag != null) {
                json.put(ThirdPartyLoginHandler.KEY_LOGINTAG, loginTag);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        tellLua(event, json);
    }

    /**
     * Calling this before onCreate sets this object as SDK listener before initSDK starts, so init
     * and quit results can reach the SDKListener methods.
     */
    public void init() {
        GodSDK.getInstance().setDebugMode(LanveriaApplication.isDebug);
        GodSDK.getInstance().setSDKListener(this);
    }

    public void onCreate() {
        // next() does not check the bound itself; only hasNext() reports the end, which comes once
        // next reaches 20100.
        GodSDK.getInstance().initSDK(activity(), new GodSDK.IGodSDKIterator<Integer>() {
            private int next = REQUEST_CODE_BEGIN;

            @Override
            public Integer next() {
                return next++;
            }

            @Override
            public boolean hasNext() {
                return next < REQUEST_CODE_END;
            }
        });
        ActivityAgent.onCreate(activity());
    }

    public void AlipaySimpleCheckAccount(Activity activity) {
        // Starts from "installed". getPackageInfo throws NameNotFoundException when the package is
        // absent, and that turns the value into 0.
        int installed = 1;
        try {
            activity.getPackageManager().getPackageInfo(ALIPAY_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            installed = 0;
        }
        Dict.setInt("Alipay", "isInstalled", installed);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityAgent.onActivityResult(activity(), requestCode, resultCode, data);
    }

    public void onStart() {
        ActivityAgent.onStart(activity());
    }

    public void onResume() {
        ActivityAgent.onResume(activity());
    }

    public void onPause() {
        ActivityAgent.onPause(activity());
    }

    public void onStop() {
        ActivityAgent.onStop(activity());
    }

    public void onRestart() {
        ActivityAgent.onRestart(activity());
    }

    /**
     * Listeners get onDestroy first; GodSDK.release comes after, so they handle the call while
     * GodSDK is still set up.
     */
    public void onDestroy() {
        ActivityAgent.onDestroy(activity());
        GodSDK.getInstance().release(activity());
    }

    public void onNewIntent(Intent intent) {
        ActivityAgent.onNewIntent(activity(), intent);
    }

    /** Before the plug-ins are ready the login fails at once. */
    public void requestLogin(String loginTag) {
        // No plug-in is asked in this case. Lua gets Flag 0 with empty Token and ExtraParams.
        if (!GodSDK.getInstance().isInitSuccess()) {
            notifyLoginResult(0, loginTag, null, null);
            return;
        }
        GodSDKAccount.getInstance().login(activity(), loginTag, this);
    }

    public void requestSwitchAccount(String loginTag) {
        try {
            // An exception from the support check or from the switch falls through to the Flag 0
            // event below, so Lua gets an answer whenever no switch is started.
            if (GodSDKAccount.getInstance().isSupportSwitchAccount(loginTag)) {
                GodSDKAccount.getInstance().switchAccount(activity(), loginTag, this);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        tellLua(ThirdPartyLoginHandler.SWITCH_ACCOUNT_CALLBACK, ThirdPartyLoginHandler.KEY_FLAG, 0, loginTag);
    }

    public void requestGodSDKQuit() {
        GodSDK.getInstance().quit(activity());
    }

    public void isSupportQuitForLua() {
        tellLua(ThirdPartyLoginHandler.LOGOUT_CALLBACK, "IsSupport", GodSDK.getInstance().isQuitRequired() ? 1 : 0, null);
    }

    public void isSupportSwitchAccountForLua(String loginTag) {
        tellLua(ThirdPartyLoginHandler.SWITCH_ACCOUNT_CALLBACK, "IsSupport",
                GodSDKAccount.getInstance().isSupportSwitchAccount(loginTag) ? 1 : 0, loginTag);
    }

    /**
     * Every key is present in each event: a null loginTag, token or extras becomes "". state is 1
     * for success and 0 for failure.
     */
    public void notifyLoginResult(int state, String loginTag, String token, String extras) {
        JSONObject json = new JSONObject();
        try {
            json.put(ThirdPartyLoginHandler.KEY_FLAG, state);
            json.put(ThirdPartyLoginHandler.KEY_LOGINTAG, loginTag == null ? "" : loginTag);
            json.put(ThirdPartyLoginHandler.KEY_TOKEN, token == null ? "" : token);
            json.put(ThirdPartyLoginHandler.Key_PARAMS, extras == null ? "" : extras);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        tellLua(ThirdPartyLoginHandler.LOGIN_CALLBACK, json);
    }

    @Override
    public void onInitSuccess(CallbackStatus status) {
    }

    /**
     * Only logged; Lua sees the failure when requestLogin finds isInitSuccess false and answers
     * Flag 0.
     */
    @Override
    public void onInitFailed(CallbackStatus status) {
        android.util.Log.e("GodSDKHelper", "GodSDK init failed: " + status);
    }

    @Override
    public void onQuitSuccess(CallbackStatus status) {
        tellLua(ThirdPartyLoginHandler.LOGOUT_CALLBACK, ThirdPartyLoginHandler.KEY_FLAG, 1, null);
    }

    @Override
    public void onQuitCancel(CallbackStatus status) {
        tellLua(ThirdPartyLoginHandler.LOGOUT_CALLBACK, ThirdPartyLoginHandler.KEY_FLAG, 0, null);
    }

    /** The account's extras go to Lua; the token comes with the channel's login extras. */
    @Override
    public void onLoginSuccess(CallbackStatus status, String loginTag) {
        // The plug-in's extras map is sent as a JSON string inside ExtraParams. For example, key
        // uid with value "42" gives ExtraParams "{"uid":"42"}". Token is always "" here.
        Map extras = status.getExtras();
        notifyLoginResult(1, loginTag, null, extras == null ? null : new JSONObject(extras).toString());
    }

    @Override
    public void onLoginFailed(CallbackStatus status, String loginTag) {
        notifyLoginResult(0, loginTag, null, null);
    }

    @Override
    public void onSwitchAccountSuccess(CallbackStatus status, String loginTag) {
        tellLua(ThirdPartyLoginHandler.SWITCH_ACCOUNT_CALLBACK, ThirdPartyLoginHandler.KEY_FLAG, 1, loginTag);
    }

    @Override
    public void onSwitchAccountFailed(CallbackStatus status, String loginTag) {
        tellLua(ThirdPartyLoginHandler.SWITCH_ACCOUNT_CALLBACK, ThirdPartyLoginHandler.KEY_FLAG, 0, loginTag);
    }

    /**
     * The logout events and the SDK-side logout and switch events are received, but nothing is
     * sent to Lua for them.
     */
    @Override
    public void onLogoutSuccess(CallbackStatus status, String loginTag) {
    }

    @Override
    public void onLogoutFailed(CallbackStatus status, String loginTag) {
    }

    @Override
    public void onSDKLogout(CallbackStatus status, String loginTag) {
    }

    @Override
    public void onSDKLogoutSuccess(CallbackStatus status, String loginTag) {
    }

    @Override
    public void onSDKLogoutFailed(CallbackStatus status, String loginTag) {
    }

    @Override
    public void onSDKSwitchAccountSuccess(CallbackStatus status, String loginTag) {
    }

    @Override
    public void onSDKSwitchAccountFailed(CallbackStatus status, String loginTag) {
    }
}
