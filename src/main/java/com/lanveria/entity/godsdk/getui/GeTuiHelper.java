/*
 * Keeps push client IDs in two forms: a static map from push provider name to client ID, filled
 * from broadcasts and replayed to Lua on request, and a single current client ID that can be saved
 * to and restored from private SharedPreferences. Lua delivery goes through
 * getGetuiClientIdForLua, which raises HandlerManager's getGetuiClientIdForLua event on the Lua
 * thread with a JSON object of pushName and clientId. The map and the current ID are updated by
 * separate methods.
 */
package com.lanveria.entity.godsdk.getui;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.enginejnqp.vivo.Game;
import com.lanveria.godsdk.core.GodSDK;
import com.lanveria.util.JsonUtil;

import java.util.HashMap;
import java.util.Map;

public class GeTuiHelper {
	private static final String PREFERENCE_NAME = GeTuiHelper.class.getSimpleName().toLowerCase();
	private static final String KEY_CLIENT_ID = "last_client_id";
	private static String currentClientID = null;
	private static Map<String, String> clientIdMap = new HashMap<String, String>();
	
	public static String getCurrentClientId() {
		// PREFERENCE_NAME doubles as the lock object for reads and writes of currentClientID.
		synchronized (PREFERENCE_NAME) {
			return currentClientID;
		}
	}
	
	public static void getCurrentGetuiClientIdForLua(){
		for(Map.Entry<String, String> entrySet : clientIdMap.entrySet()){
			getGetuiClientIdForLua(entrySet.getKey(), entrySet.getValue(), true);
		}
	}
	
	public static void getGetuiClientIdForLua(final String pushName, final String clientId, boolean notifyLua) {
		GodSDK.getInstance().getDebugger().i("----->godsdkHelper pushName:"+pushName+"clientId " + clientId);
		Log.v("pushdebug33", "nimei");
		// An entry is dropped only when both values are empty; one empty value is still stored,
		// e.g. pushName "" with ID "abc" maps "" to "abc".
		if (TextUtils.isEmpty(clientId) && TextUtils.isEmpty(pushName)) {
			GodSDK.getInstance().getDebugger().i("----->luan_pao");
			return;
		}
		
		// A later ID for the same pushName replaces the earlier one.
		clientIdMap.put(pushName, clientId);
		
		if(!notifyLua ){
			return;
		}
		
		try {
			Game.mActivity.runOnLuaThread(new Runnable() {

				@Override
				public void run() {
					Map<String, String> resultMap = new HashMap<String, String>();
					resultMap.put("pushName", pushName);
					resultMap.put("clientId", clientId);
					String str = new JsonUtil(resultMap).toString();
					HandlerManager.getHandlerManager().luaCallEvent("getGetuiClientIdForLua", str);
					GodSDK.getInstance().getDebugger().i("----->godsdkHelper getGetuiClientIdForLua");
				}
			});

		} catch (Exception e) {
		}
	}

	public static void loadLastClientId(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		String lastClientId = preferences.getString(KEY_CLIENT_ID, "");

		// An empty or absent stored value leaves the current ID unchanged.
		if (TextUtils.isEmpty(lastClientId)) {
			return;
		}
		setCurrentClientId(lastClientId);
	}

	public static void saveLastClientId(Context context, String clientId) {
		if (TextUtils.isEmpty(clientId)) {
			return;
		}
		
		try {
			SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(KEY_CLIENT_ID, clientId);
			editor.commit();
		} catch (Exception e) {
		}
	}

	public static void setCurrentClientId(String clientId) {
		synchronized (PREFERENCE_NAME) {
			// Empty IDs are ignored, so once set, the current ID can't be cleared through this
			// method.
			if (TextUtils.isEmpty(clientId)) {
				return;
			}
			currentClientID = clientId;
		}
	}

}
