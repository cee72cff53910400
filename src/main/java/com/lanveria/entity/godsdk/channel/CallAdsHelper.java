/*
 * Receives JSON commands of the form {"method":..., "param":...} and handles only notifyLuaDone,
 * whose param string goes on to GodSDKAdsHelper if it carries showAds set to true. ChannelManager
 * reaches this class by reflection when the channel name is "CallAds", creating a new instance for
 * each call.
 */
package com.lanveria.entity.godsdk.channel;

import com.lanveria.entity.godsdk.GodSDKAdsHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class CallAdsHelper {

	private final String TAG = CallAdsHelper.class.getSimpleName();
	public static CallAdsHelper instance;
	
	public static CallAdsHelper getInstance(){
		if(instance == null){
			initInstance();
		}
		return instance;
	}
	
	private static synchronized void initInstance(){
		if(instance==null){
			instance = new CallAdsHelper();
		}
	}
	
	// Forwards to the ads helper only when the param asks for ads to be shown
	private void notifyLuaDone(String str){
		try {
			JSONObject json = new JSONObject(str);
			boolean notify = json.optBoolean("showAds", false);
			if(notify)
			GodSDKAdsHelper.getInstance().notifyLuaDone(str);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Method names other than notifyLuaDone are ignored, and malformed JSON is only printed.
	 */
	public void callChannelMethod(String str) {
		try {
			JSONObject json = new JSONObject(str);
			String methodName = json.optString("method", "");
			// A missing param becomes "{}", which has no showAds, so nothing is forwarded.
			String param = json.optString("param", "{}");
			
			if (methodName.equals("notifyLuaDone")) {
				notifyLuaDone(param);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


}
