/*
 * Listens for GodSDK push broadcasts: raw push payloads are only logged, while a registration ID
 * is handed with its push provider name to GeTuiHelper, which records it without notifying Lua.
 * Any exception, including one from a missing extras bundle, is caught and printed.
 */
package com.lanveria.entity.godsdk.getui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanveria.enginejnqp.vivo.GameActivity;
import com.lanveria.godsdk.core.GodSDK;

public class GeTuiBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String senderPakckageName = context.getPackageName();
			GodSDK.getInstance().getDebugger().i("godsdkHelper senderPakckageName" + senderPakckageName);
			// Returns early unless the receiving context's package name equals that of
			// GameActivity.mActivity; if that activity is null, the resulting exception is caught
			// below.
			if (!senderPakckageName.equals(GameActivity.mActivity.getPackageName())) {
				return;
			}
			String broadcastAction = intent.getAction();
			GodSDK.getInstance().getDebugger().i("----->godsdkHelper onReceive: broadcastAction=" + broadcastAction);

			Bundle bundle = intent.getExtras();

			if ("com.lanveria.godsdk.action.GodSDKPush.RECEIVE_RAW_DATA".equals(broadcastAction)) {
				String rawDate = bundle.getString("rawData");
				GodSDK.getInstance().getDebugger().i("----->godsdkHelper onReceive: rawDate=" + rawDate);
			} else if("com.lanveria.godsdk.action.GodSDKPush.RECEIVE_REGISTRATION_ID".equals(broadcastAction)) {
				String pushName = bundle.getString("pushName");
				String getuiClientId = bundle.getString("registrationId");
				GodSDK.getInstance().getDebugger().i("----->godsdkHelper onReceive: getuiClientId= " + getuiClientId+",pushName:"+pushName);
				// With notifyLua false the ID is only stored in GeTuiHelper's map; Lua receives it
				// later through getCurrentGetuiClientIdForLua.
				GeTuiHelper.getGetuiClientIdForLua(pushName, getuiClientId, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
