/*
 * Reacts to system broadcasts to keep the voice SDK informed of connectivity and to gate audio
 * playback around phone calls. On a connectivity change it posts a network-change message to the
 * SDK singleton's message handler when both exist. When a connected network of a different type
 * than the last one appears and background data is allowed, it also schedules a reconnect 1.5
 * seconds later. Call events clear or restore the shared Constants.isCanPlayAudio flag.
 */
package com.lanveria.videodemo.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.lanveria.videosdk.LanveriaVoice;

public class LanveriaReceiver extends BroadcastReceiver {
	private final String TAG = "LanveriaReceiver";

	/**
	 * Static, so the previous network type is kept between broadcasts; -1 means no active network.
	 */
	private static int lastType = -1;

	public static final String BOOT_COMPLETED =
			"android.intent.action.BOOT_COMPLETED";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		LogUtils.f(TAG, action);
		
		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
        	if ((LanveriaVoice.getInstance()!=null) && 
        	   (LanveriaVoice.getInstance().mMessageHandler!=null)) {
        		Message msg = LanveriaVoice.getInstance().mMessageHandler.obtainMessage(Constants.NET_WORK_CHANGE);
        		LanveriaVoice.getInstance().mMessageHandler.sendMessage(msg);
        	}

			ConnectivityManager connectivityManager = (ConnectivityManager)context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager
					.getActiveNetworkInfo();
			if (activeNetInfo != null
					&& connectivityManager.getBackgroundDataSetting()) {
				// Only a change of type triggers a reconnect: moving from Wi-Fi to mobile posts
				// one, but a repeated broadcast for the same connected type does not.
				if (lastType != activeNetInfo.getType()
						&& activeNetInfo.isConnected()) {
					if ((LanveriaVoice.getInstance()!=null) && 
					    (LanveriaVoice.getInstance().mHandler!=null)) {
						// 延时操作
						Message msg = LanveriaVoice.getInstance().mHandler.obtainMessage(Constants.RECONN_COMMAND);
						LanveriaVoice.getInstance().mHandler.sendMessageDelayed(msg, 1500);
					}
				}
			}
			// Updated after the check so the comparison above sees the previous type.
			if (activeNetInfo == null)
				lastType = -1;
			else
				lastType = activeNetInfo.getType();
		} else if (action.equals(Intent.ACTION_NEW_OUTGOING_CALL)){
			LogUtils.f(TAG, "call OUT:" +
					intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
			Constants.isCanPlayAudio = false;
		}else {
			// 通过其他所有拨打动作，都走到这里
			// 在其中通过PhoneStateListener获取当前通话状态
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Every other action lands here; the listener's call-state callbacks then set the
			// playback flag.
			tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}

	
	
	PhoneStateListener listener = new PhoneStateListener() {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			// Idle restores playback, while an answered or ringing call blocks it.
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:// 空闲
				LogUtils.f(TAG, "挂断");
				Constants.isCanPlayAudio = true;
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:// 接听
				LogUtils.f(TAG, "接听");
				Constants.isCanPlayAudio = false;
				break;
			case TelephonyManager.CALL_STATE_RINGING:// 响铃
				LogUtils.f(TAG, "响铃:来电号码" + incomingNumber);
				Constants.isCanPlayAudio = false;
				break;
			}
		}
	};
	
}
