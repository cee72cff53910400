/*
 * Connects the vivo union SDK's account flow to the GodSDK AccountListener. login() stores the
 * listener and asks VivoUnionSDK to log in, but the result comes back through
 * mVivoAccountCallback, which registerVivoAccountCallback attaches to the vivo SDK. That callback
 * stores the openId as userId, stores the auth token, keeps the three login fields in loginInfos,
 * and forwards a status through responseAccountToLua. responseAccountToLua posts to the main
 * thread and picks the listener method by main status. userId and accessToken are written under
 * mutex; isLogined and getUserID read userId, and getLoginExtraInfos copies loginInfos into a map.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;
import android.text.TextUtils;

import com.lanveria.godsdk.callback.AccountListener;
import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.SpecialMethodListener;
import com.lanveria.godsdk.protocol.AccountPluginProtocol;
import com.vivo.unionsdk.open.VivoAccountCallback;
import com.vivo.unionsdk.open.VivoConstants;
import com.vivo.unionsdk.open.VivoRealNameInfoCallback;
import com.vivo.unionsdk.open.VivoRoleInfo;
import com.vivo.unionsdk.open.VivoUnionSDK;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VivoOnlineAccountSDK implements AccountPluginProtocol {
    /**
     * Returned by getLoginTag and passed with each AccountListener callback from
     * responseAccountToLua.
     */
    public static final String LOGIN_TAG = "vivo_online";
    /**
     * Lock held by setUserId, setAccessToken and the read in getUserID.
     */
    private Object mutex = new Object();
    private String userId;
    /**
     * Assigned only while still null, so the first non-null listener passed to login or logout
     * stays for the object's lifetime.
     */
    private AccountListener mAccountListener;
    private String accessToken;
    /**
     * Holds userName, openId and accessToken from the latest vivo login. It is null until the
     * first login, is replaced on each login and is not cleared on logout.
     */
    public JSONObject loginInfos;
    /**
     * Reaches the vivo SDK only through registerVivoAccountCallback; login results arrive here
     * rather than as a return value of login().
     */
    private VivoAccountCallback mVivoAccountCallback = new VivoAccountCallback() {
        @Override
        public void onVivoAccountLogin (String userName, String openId, String authToken) {
            GodSDK.getInstance().getDebugger().d("VivoOnlineAccountSDK onVivoAccountLogin, userName: "+userName + " ;openId: "+openId);
            Map<String, String> loginInfosMap = new HashMap<String, String>();
            loginInfosMap.put("userName", userName);
            loginInfosMap.put("openId", openId);
            // The openId becomes the userId, so isLogined turns true once this runs with a
            // non-empty openId.
            setUserId(openId);
            loginInfosMap.put("accessToken", authToken);
            setAccessToken(authToken);
            loginInfos = new JSONObject(loginInfosMap);
            // Main and sub status are both LOGIN_SUCCESS, and the plain map, not the JSONObject,
            // becomes the callback extras.
            responseAccountToLua(CallbackStatus.AccountStatus.LOGIN_SUCCESS, CallbackStatus.AccountStatus.LOGIN_SUCCESS, loginInfosMap);
        }
        @Override
        public void onVivoAccountLoginCancel () {
            // A cancel goes to the onLoginFailed branch of responseAccountToLua and carries no
            // extras.
            responseAccountToLua(CallbackStatus.AccountStatus.LOGIN_CANCELED, CallbackStatus.AccountStatus.LOGIN_CANCELED, null);
        }
        @Override
        public void onVivoAccountLogout (int requestCode) {
            GodSDK.getInstance().getDebugger().d("VivoOnlineAccountSDK onVivoAccountLogout, requestCode: "+requestCode);
            // The vivo requestCode is passed through unchanged as the sub status.
            responseAccountToLua(CallbackStatus.AccountStatus.LOGOUT_SUCCESS, requestCode, null);
            // Clearing userId makes isLogined return false.
            setUserId("");
            setAccessToken("");
        }
    };

    @Override
    public String getLoginTag() {
        return LOGIN_TAG;
    }

    public AccountListener getmAccountListener() {
        return mAccountListener;
    }

    @Override
    public void login(Activity activity, AccountListener mAccountListener) {
        GodSDK.getInstance().getDebugger().d("VivoOnlineAccountSDK login....");
        // Once the field is set, a different listener passed here is ignored.
        if (this.mAccountListener == null) {
            this.mAccountListener = mAccountListener;
        }
        // With a null activity no vivo login starts and no callback follows.
        if (activity != null) {
            VivoUnionSDK.login(activity);
        }
    }

    /**
     * Does nothing, and isSupportSwitchAccount reports false.
     */
    @Override
    public void switchAccount(Activity activity, AccountListener mAccountListener) {

    }

    @Override
    public void logout(Activity activity, AccountListener mAccountListener) {
        if (this.mAccountListener == null) {
            this.mAccountListener = mAccountListener;
        }
        // Only clears the cached ids locally: no vivo call is made and the listener is not
        // notified.
        setUserId("");
        setAccessToken("");
    }

    @Override
    public String getUserID(Activity activity) {
        GodSDK.getInstance().getDebugger().i( "VivoOnlineAccountSDK getUserID...");
        synchronized(mutex) {
            return userId;
        }
    }

    @Override
    public boolean isLogined(Activity activity) {
        // True when userId is non-null and non-empty. That holds after onVivoAccountLogin with a
        // non-empty openId, and not after either logout path.
        if (TextUtils.isEmpty(getUserID(activity))) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void showFloatView(Activity activity) {

    }

    @Override
    public void hideFloatView(Activity activity) {

    }

    @Override
    public boolean isFloatViewRequired() {
        return true;
    }

    /**
     * Attaches mVivoAccountCallback to the vivo SDK. A null activity leaves it unregistered, so
     * login results would not reach this class.
     */
    public void registerVivoAccountCallback(Activity activity) {
        GodSDK.getInstance().getDebugger().d("VivoOnlineAccountSDK registerVivoAccountCallback....");
        if (activity == null) {
            GodSDK.getInstance().getDebugger().i("params activity is null ,just return...");
            return;
        }
        VivoUnionSDK.registerAccountCallback(activity, mVivoAccountCallback);
    }

    /**
     * Flattens loginInfos into a map by walking its key names. Before any login the map is empty.
     * On a JSONException the trace is printed and the keys copied so far are returned.
     */
    public Map<String, Object> getLoginExtraInfos(Activity activity) {
        GodSDK.getInstance().getDebugger().d("VivoOnlineAccountSDK getLoginExtraInfos...");
        Map<String, Object> resultMap = new HashMap<String, Object>();
        try {
            if (loginInfos != null) {
                JSONArray levels = loginInfos.names();
                if (levels != null) {
                    int num = levels.length();
                    String key;
                    for (int j = 0; j < num; j++) {
                        key = levels.getString(j);
                        resultMap.put(key, loginInfos.getString(key));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        GodSDK.getInstance().getDebugger().d("VivoOnlineAccountSDK getLoginExtraInfos:" + resultMap);
        return resultMap;
    }

    /**
     * Does the same copy as the one-argument overload; the listener is not used and the map is
     * only returned.
     */
    public Map<String, Object> getLoginExtraInfos(Activity activity, SpecialMethodListener mSpecialMethodListener) {
        GodSDK.getInstance().getDebugger().d("VivoOnlineAccountSDK getLoginExtraInfos...");
        Map<String, Object> resultMap = new HashMap<String, Object>();
        try {
            if (loginInfos != null) {
                JSONArray levels = loginInfos.names();
                if (levels != null) {
                    int num = levels.length();
                    String key;
                    for (int j = 0; j < num; j++) {
                        key = levels.getString(j);
                        resultMap.put(key, loginInfos.getString(key));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        GodSDK.getInstance().getDebugger().d("VivoOnlineAccountSDK getLoginExtraInfos:" + resultMap);
        return resultMap;
    }

    /**
     * Reads the token set by onVivoAccountLogin: null before any login and empty after either
     * logout path.
     */
    public String getAccessToken(Activity activity) {
        GodSDK.getInstance().getDebugger().d("VivoOnlineAccountSDK getAccessToken...");
        return accessToken;
    }

    /**
     * Returns the same token as getAccessToken; args and the listener are not used.
     */
    public String getVivoAccessToken( Map<String, Object> args, SpecialMethodListener mSpecialMethodListener) {
        GodSDK.getInstance().getDebugger().d("VivoOnlineAccountSDK getVivoAccessToken...");
        return accessToken;
    }

    /**
     * Builds a VivoRoleInfo from args and reports it to vivo. Missing keys become empty strings,
     * and a value that is present but not a String throws ClassCastException. The listener is
     * never called.
     */
    public void reportVivoUserInfo( Map<String, Object> args, SpecialMethodListener mSpecialMethodListener) {
        GodSDK.getInstance().getDebugger().d("VivoOnlineAccountSDK reportVivoUserInfo...");
        String serverId = "";
        String serverName = "";
        String roleName = "";
        String roleId = "";
        String level = "";

        if (args.containsKey("level")) {
            level = (String)args.get("level");
        }
        if (args.containsKey("roleId")) {
            roleId = (String)args.get("roleId");
        }
        if (args.containsKey("roleName")) {
            roleName = (String)args.get("roleName");
        }
        if (args.containsKey("serverName")) {
            serverName = (String)args.get("serverName");
        }
        if (args.containsKey("serverId")) {
            serverId = (String)args.get("serverId");
        }

        GodSDK.getInstance().getDebugger().d("VivoUserInfo: "
                + " roleId: " + roleId
                + " ;roleName: " + roleName
                + " ;level: " + level
                + " ;serverId: " + serverId
                + " ;serverName: " + serverName);

        // Arguments go in the order id, level, name, server id, server name, which differs from
        // the order the keys are read above.
        VivoRoleInfo roleInfo = new VivoRoleInfo(
                roleId,                     //角色的id(必传)
                level,                      //角色等级(必传)
                roleName,                   //角色名称(必传)
                serverId,                   //区服id(必传)
                serverName                  //区服名称(必传)
        );

        VivoUnionSDK.reportRoleInfo(roleInfo);
    }

    /**
     * Asks vivo whether the player is real-name verified. The Activity must be in args under
     * "activity"; without it or without a listener nothing is requested and no callback is made.
     */
    public void getRealNameInfo( Map<String, Object> args, SpecialMethodListener mSpecialMethodListener) {
        Activity activity = (Activity)args.get("activity");
        if (activity != null && mSpecialMethodListener != null) {
            VivoUnionSDK.getRealNameInfo(activity, new VivoRealNameInfoCallback() {
                @Override
                public void onGetRealNameInfoSucc(boolean isRealName, int age) {
                    GodSDK.getInstance().getDebugger().d("onGetRealNameInfoSucc, isRealName: "+isRealName+" ;age: "+age);
                    CallbackStatus mCallbackStatus = CallbackStatus.obtain();
                    mCallbackStatus.setMainStatus(CallbackStatus.SpecialMethodStatus.CALL_SUCCESS);
                    mCallbackStatus.setSubStatus(CallbackStatus.SpecialMethodStatus.CALL_SUCCESS);
                    mCallbackStatus.setMsg("onGetRealNameInfoSucc，isRealName: "+isRealName+" ;age: "+age);
                    Map<String, Object> ret = new HashMap<String, Object>();
                    // isRealName is stored as a Boolean and age as an Integer in the result map.
                    ret.put("isRealName", isRealName);
                    ret.put("age", age);
                    mSpecialMethodListener.onCallSuccess(mCallbackStatus, ret);
                }
                @Override
                public void onGetRealNameInfoFailed() {
                    GodSDK.getInstance().getDebugger().d("onGetRealNameInfoFailed..... ");
                    CallbackStatus mCallbackStatus = CallbackStatus.obtain();
                    mCallbackStatus.setMainStatus(CallbackStatus.SpecialMethodStatus.CALL_SUCCESS);
                    mCallbackStatus.setSubStatus(CallbackStatus.SpecialMethodStatus.CALL_SUCCESS);
                    mCallbackStatus.setMsg("getRealNameInfo...");
                    // No extras are passed to the listener on failure.
                    mSpecialMethodListener.onCallFailed(mCallbackStatus, null);
                }
            });
        } else {
            GodSDK.getInstance().getDebugger().i("getRealNameInfo , activity is null or listener is null");
        }
    }

    /**
     * Opens the vivo game forum; args and the listener are not used and no result is reported.
     */
    public void openGameForum( Map<String, Object> args, SpecialMethodListener mSpecialMethodListener) {
        VivoUnionSDK.jumpTo(VivoConstants.JumpType.FORUM);
    }

    @Override
    public boolean isSupportLogout() {
        return false;
    }

    @Override
    public boolean isSupportSwitchAccount() {
        return false;
    }

    public void setUserId(String userId) {
        synchronized(mutex) {
            this.userId = userId;
        }
    }

    public void setAccessToken(String token) {
        synchronized(mutex) {
            this.accessToken = token;
        }
    }

    /**
     * Posts to the main thread and routes by mainStatus to one AccountListener method, while
     * subStatus and result only fill the CallbackStatus. For example, onVivoAccountLogout(3) gives
     * main LOGOUT_SUCCESS, sub 3 and the message "account code main:" followed by that constant,
     * then ";sub:3". Unlisted main statuses fall to default and are dropped.
     */
    public void responseAccountToLua(final int mainStatus, final int subStatus, final Map<String, String> result) {
        GodSDK.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Checked inside the runnable, so the listener held at run time is the one used.
                if (mAccountListener != null) {
                    CallbackStatus mCallbackStatus = CallbackStatus.obtain();
                    mCallbackStatus.setMainStatus(mainStatus);
                    mCallbackStatus.setSubStatus(subStatus);
                    mCallbackStatus.setMsg("account code main:" + mainStatus + ";sub:" + subStatus);
                    if (result != null) {
                        mCallbackStatus.setExtras(result);
                    }

                    switch (mainStatus) {
                        case CallbackStatus.AccountStatus.LOGIN_SUCCESS:
                            mAccountListener.onLoginSuccess(mCallbackStatus, getLoginTag());
                            break;

                        case CallbackStatus.AccountStatus.LOGIN_FAILED:
                        // Cancel shares the failure callback; the main status in CallbackStatus
                        // tells the two apart.
                        case CallbackStatus.AccountStatus.LOGIN_CANCELED:
                            mAccountListener.onLoginFailed(mCallbackStatus, getLoginTag());
                            break;

                        case CallbackStatus.AccountStatus.LOGOUT_SUCCESS:
                            mAccountListener.onLogoutSuccess(mCallbackStatus, getLoginTag());
                            break;

                        case CallbackStatus.AccountStatus.LOGOUT_FAILED:
                            mAccountListener.onLogoutFailed(mCallbackStatus, getLoginTag());
                            break;

                        case CallbackStatus.AccountStatus.SWITCH_ACCOUNT_SUCCESS:
                            mAccountListener.onSwitchAccountSuccess(mCallbackStatus, getLoginTag());
                            break;

                        case CallbackStatus.AccountStatus.SWITCH_ACCOUNT_FAILED:
                            mAccountListener.onSwitchAccountFailed(mCallbackStatus, getLoginTag());
                            break;

                        case CallbackStatus.AccountStatus.SDK_LOGOUT:
                            // 帐号注销回调
                            mAccountListener.onSDKLogout(mCallbackStatus, getLoginTag());
                            break;

                        case CallbackStatus.AccountStatus.SDK_LOGOUT_SUCCESS:
                            // 帐号注销操作结果回调成功
                            mAccountListener.onSDKLogoutSuccess(mCallbackStatus, getLoginTag());
                            break;

                        case CallbackStatus.AccountStatus.SDK_LOGOUT_FAILED:
                            // 帐号注销操作结果回调失败
                            mAccountListener.onSDKLogoutFailed(mCallbackStatus, getLoginTag());
                            break;

                        case CallbackStatus.AccountStatus.SDK_SWITCH_ACCOUNT_SUCCESS:
                            // 帐号切换操作结果回调成功
                            mAccountListener.onSDKSwitchAccountSuccess(mCallbackStatus, getLoginTag());
                            break;

                        case CallbackStatus.AccountStatus.SDK_SWITCH_ACCOUNT_FAILED:
                            // 帐号切换操作结果回调失败
                            mAccountListener.onSDKSwitchAccountFailed(mCallbackStatus, getLoginTag());
                            break;

                        default:
                            break;
                    }
                }
            }
        });
    }
}
