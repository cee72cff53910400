/*
 * Records the RSSI of the current Wi-Fi connection in the static strength field whenever a
 * registered broadcast arrives, for getStrength to read.
 */
package com.lanveria.app.sys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * WIFI状态广播监听
 * 
 */
public class WifiStrengthBroadcastReceiver extends BroadcastReceiver {

	private Context mContext;
	public static int strength;

	public static int getStrength() {
		return strength;
	}

	private void getWifiInfo() {
		WifiManager wifiManager = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager.getConnectionInfo();
		if (info == null) {
			return;
		}
		// A non-null BSSID counts as connected; without one, strength keeps its previous value.
		if (info.getBSSID() != null) { // Wifi连接
			String ssid = info.getSSID();
			int rssi = info.getRssi();
			strength = rssi;
			Log.v("WifiChangeBroadcastReceiver", "ssid=" + ssid +
					",rssi=" + rssi +
					",signalLevel=" + WifiManager.calculateSignalLevel(rssi, 4) + 
					",speed=" + info.getLinkSpeed() +
					",units=Mbps");
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The context is stored first because getWifiInfo reads the Wi-Fi service through it.
		mContext = context;
		System.out.println("Wifi发生变化");
		getWifiInfo();
	}

}
