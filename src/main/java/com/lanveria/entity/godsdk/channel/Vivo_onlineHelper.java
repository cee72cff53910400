/*
 * Handles channel commands for the vivo online channel. getLoginExtraInfos gathers the vivo access
 * token and login extras from GodSDKAccount and reports the outcome through
 * GodSDKHelper.notifyLoginResult. reportUserInfo maps game role fields onto the keys the account
 * SDK reads. Commands arrive as JSON through callChannelMethod, which ChannelManager invokes by
 * reflection on a newly created instance, so the static singleton is not used on that path.
 */
package com.lanveria.entity.godsdk.channel;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.enginejnqp.vivo.Game;
import com.lanveria.entity.godsdk.GodSDKHelper;
import com.lanveria.godsdk.core.GodSDKAccount;
import com.lanveria.util.JsonUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Vivo_onlineHelper {

	private final String TAG = Vivo_onlineHelper.class.getSimpleName();
	public static Vivo_onlineHelper instance;
	
	public static Vivo_onlineHelper getInstance(){
		if(instance == null){
			initInstance();
		}
		return instance;
	}
	
	private static synchronized void initInstance(){
		if(instance==null){
			instance = new Vivo_onlineHelper();
		}
	}

	/**
	 * Success is reported as state 1 with the token and the extras map serialized as a JSON
	 * string; the other outcomes report state 0 with null token and extras.
	 */
	private void getLoginExtraInfos(String str){
		try {
			Log.d(TAG, "getLoginExtraInfos----------str="+str);
			// The token is fetched before the param is parsed, so a failing fetch also lands in
			// the catch blocks and reports state 0 with an empty loginTag.
			String accessToken = (String) GodSDKAccount.getInstance(). callSpecialMethod("getVivoAccessToken",null, null);
			JSONObject json = new JSONObject(str);
			if(accessToken == null){
				accessToken = "";
			}
			
			String loginTag = json.optString("loginTag", "");
			
			// Extras are not requested without both values; for example {"loginTag":"x"} with no
			// token gives notifyLoginResult(0, "x", null, null).
			if(accessToken.isEmpty() || loginTag.isEmpty()){
				Log.d(TAG, "getLoginExtraInfos----------1");
				GodSDKHelper.getInstance().notifyLoginResult(0, loginTag,null, null);
				return;
			}
			
			Map<String, String> resultMap = GodSDKAccount.getInstance().getLoginExtraInfos(Game.mActivity, loginTag);
			
			// A null resultMap (no account plug-in for this loginTag) reports state 0 with the
			// given loginTag.
			if(resultMap != null){
				Log.d(TAG, "getLoginExtraInfos----------result="+resultMap.toString());
				GodSDKHelper.getInstance().notifyLoginResult(1, loginTag,accessToken, new JSONObject(resultMap).toString());
			} else {
				GodSDKHelper.getInstance().notifyLoginResult(0, loginTag, null, null);
			}
			return;
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any parse or SDK exception ends here with state 0 and an empty loginTag, because the tag
		// parsed inside the try is out of scope.
		Log.d(TAG, "getLoginExtraInfos----------2");
		GodSDKHelper.getInstance().notifyLoginResult(0, "",null, null);
	}
	
	private void reportUserInfo(String str){
		// The report is skipped entirely when the account SDK says vivo_online doesn't support
		// reportVivoUserInfo, and no result is sent back in either case.
		if(GodSDKAccount.getInstance().isSupportMethod("vivo_online", "reportVivoUserInfo")){
			try {
				JSONObject json = new JSONObject(str);
				Map<String, Object> resultMap = new HashMap<String, Object>();
				// Fields are renamed (uid to roleId, nick to roleName, regionName to serverName,
				// regionId to serverId), and missing ones fall back to 0 or "default". The level goes as
				// a string, which is what the account SDK reads.
				resultMap.put("level", String.valueOf(json.optInt("level", 0)));
				// Example: {"uid":"42"} gives level "0", roleId "42", and "default" for roleName,
				// serverName and serverId.
				resultMap.put("roleId", json.optString("uid", "default"));
				resultMap.put("roleName", json.optString("nick", "default"));
				resultMap.put("serverName", json.optString("regionName", "default"));
				resultMap.put("serverId", json.optString("regionId", "default"));
				GodSDKAccount.getInstance().callSpecialMethod("vivo_online", "reportVivoUserInfo",resultMap, null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Dispatches on "method"; other names are ignored. A missing param becomes "{}", which makes
	 * getLoginExtraInfos report state 0 with an empty loginTag.
	 */
	public void callChannelMethod(String str) {
		
		try {
			JSONObject json = new JSONObject(str);
			String methodName = json.optString("method", "");
			String param = json.optString("param", "{}");
			
			if (methodName.equals("getLoginExtraInfos")) {
				getLoginExtraInfos(param);
			}else if(methodName.equals("reportUserInfo")){
				reportUserInfo(param);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unused")
	private void notifyResult(int state,String method,String str) {
		final Map<String, Object> callMap = new HashMap<String, Object>();
		callMap.put("state", state);
		callMap.put("method", method);
		callMap.put("param", str);
		Game.mActivity.runOnLuaThread(new Runnable() {
			
			@Override
			public void run() {
				HandlerManager.getHandlerManager().luaCallEvent("callChannelMethod", new JsonUtil(callMap).toString());
			}
		});
	}

}
