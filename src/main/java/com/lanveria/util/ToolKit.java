/*
 * Static helpers that report device and network state. The two network checks do not return their
 * result: they push a small JSON string to Lua through HandlerManager.luaCallEvent. The other
 * checks return values directly, and setNetworkMethod opens the system wireless settings. getUUID
 * keeps one identifier mirrored between SharedPreferences and a Properties file on external
 * storage, so either copy can restore the other. Several helpers read Game.mActivity, so that
 * activity must be set before they are called.
 */
package com.lanveria.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lanveria.app.common.SDTools;
import com.lanveria.app.core.HandlerManager;
import com.lanveria.engine.made.APNUtil;
import com.lanveria.enginejnqp.vivo.Game;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.UUID;

public class ToolKit {
	private Context ctx;
	
	public ToolKit(Context ctx){
		this.ctx = ctx;
	}

	/**
	 * Sends the result as the Lua event GetNetworkActivity with the flag inverted relative to the
	 * boolean: 0 means an active network is available and 1 means none.
	 */
	public static void GetNetworkActivity(){
		boolean isActiveNetwork = APNUtil.isActiveNetworkAvailable(Game.mActivity);
		if (isActiveNetwork) {
			String data = "{\"isActiveNetwork\":0}";
			HandlerManager.getHandlerManager().luaCallEvent(
					"GetNetworkActivity", data);
		} else {
			String data = "{\"isActiveNetwork\":1}";
			HandlerManager.getHandlerManager().luaCallEvent(
					"GetNetworkActivity", data);
		}

	};

	/**
	 * Uses the same encoding as GetNetworkActivity, but checks with APNUtil.isNetworkAvailable:
	 * the event GetNetworkAvailability receives isNetwork 0 when a network is available and 1
	 * otherwise.
	 */
	public static void GetNetworkAvailability(){
		 boolean isNetwork = APNUtil.isNetworkAvailable(Game.mActivity);
		 if (isNetwork) {
		 String data = "{\"isNetwork\":0}";
		 HandlerManager.getHandlerManager().luaCallEvent("GetNetworkAvailability",
		 data);
		 } else {
		 String data = "{\"isNetwork\":1}";
		 HandlerManager.getHandlerManager().luaCallEvent("GetNetworkAvailability",
		 data);
		 }
	};

	/**
	 * 判断GPRS状态
	 */
	public static boolean getGprsState(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		Class connectivityManagerClz = cm
				.getClass();
		Boolean iss = false;
		try {
			// getMobileDataEnabled is looked up by reflection on the runtime class, so if the
			// method is missing or the call throws, the exception is printed and false is
			// returned.
			Method getMobileDataEnabledMethod = connectivityManagerClz
					.getMethod("getMobileDataEnabled");
			 iss = (Boolean) getMobileDataEnabledMethod
					.invoke(cm);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return iss;
	}
	
	public static String getMachineId(){
		String imeiId = null;
		//Android Q 获取imei 权限不能获取 返回空
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			// Below Android Q the telephony device id is tried first; a SecurityException leaves
			// it null, and the Wi-Fi MAC address is used instead.
			try {
				TelephonyManager telephonyManager = PhoneUtil.getTelephonyManager(Game.mActivity);
				if(telephonyManager != null)
					imeiId = telephonyManager.getDeviceId();
			} catch (SecurityException e) {
				e.printStackTrace();
			}
			if (null == imeiId) {
				WifiManager wifiManager = (WifiManager) Game.mActivity.getApplicationContext()
						.getSystemService(Context.WIFI_SERVICE);
				if(wifiManager!=null){
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					if(wifiInfo!=null){
						imeiId = wifiInfo.getMacAddress();
					}
				}
			}
		}
		// On Q and above neither source is queried, so the result is always the empty string;
		// callers never receive null.
		if (imeiId == null) {
			imeiId = "";
		}
		return imeiId;
	}
	
	
	/**
	 * 获取UUID
	 * <p>
	 * 原理是：SharedPreferences和SDCard各保存一份，读取的时候如果一个为空，用另一个覆盖。
	 * <p>
	 * 如果读取时发现两个不一致，优先用SharedPreferences的UUID。
	 * <p>
	 * 如果两个都为空，重新新建一个UUID，分别保存。
	 * 
	 * @param context
	 * @return 保存的uuid，如果都没有，就生成一个新的uuid。
	 */
	public static String getUUID(Context context) {
		// check uuid from sharedpreferences
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"uuid_file", Context.MODE_PRIVATE);
		String uuid = null;
		if (sharedPreferences != null)
			uuid = sharedPreferences.getString("uuid", null);

		// check uuid from sdcard
		String filePath = "";
		// The SD copy lives at <external root>/.lanveria/scqp/uuid_file.key as a Properties file
		// under the key "uuid".
		filePath = SDCardUtil.getExternalStorageRootDirectory()
				+ File.separator + ".lanveria" + File.separator + "scqp"
				+ File.separator;
		File uuidFile = null;
		// The SD file is only prepared when external storage is writable; if creating it fails,
		// uuidFile stays null and every later SD step is skipped, leaving SharedPreferences as the
		// only store.
		if (SDTools.isExternalStorageWriteable()) {
			// 首先创建目录
			SDCardUtil.createDirectoryIfNotExist(filePath);
			// 再创建文件
			try {
				uuidFile = SDCardUtil.createFileIfNotExist(filePath
						+ "uuid_file.key");
			} catch (IOException e1) {
				uuidFile = null;
				e1.printStackTrace();
			}
		}
		Properties proPerties = null;
		
		//读取sd卡上的uuid
		FileInputStream fis = null;
		// A failed load sets proPerties to null, which skips the reconciliation below entirely;
		// only the generation step can still run.
		if (SDTools.isExternalStorageWriteable() && uuidFile != null) {
			proPerties = new Properties();
			try {
				fis = new FileInputStream(uuidFile);
				proPerties.load(fis);
			} catch (IOException e1) {
				proPerties = null;
				e1.printStackTrace();
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		//比较sd卡上的uuid和sp上的uuid
		if (proPerties != null) {
			String sdCardUUID = proPerties.getProperty("uuid");
			// An empty SharedPreferences copy with a non-empty SD copy adopts the SD value and
			// commits it back, for example after app data was cleared but the external file
			// remained.
			if (TextUtils.isEmpty(uuid)) {
				if (!TextUtils.isEmpty(sdCardUUID)) {
					uuid = sdCardUUID;
					sharedPreferences.edit().putString("uuid", uuid).commit();
				}
			} else if (TextUtils.isEmpty(sdCardUUID)
					|| !uuid.equals(sdCardUUID)) {
				// SharedPreferences wins on any disagreement: the SD file is rewritten with its
				// value whenever the SD copy is empty or different.
				proPerties.setProperty("uuid", uuid);
				//保存最新的uuid到sd卡上
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(uuidFile);
					proPerties.store(fos, null);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		
		//将新生成的uuid进行更新
		if (TextUtils.isEmpty(uuid)) {
			// Reached when no usable copy was found; the random UUID is committed synchronously to
			// SharedPreferences, then to the SD file when one is available.
			uuid = UUID.randomUUID().toString();
			sharedPreferences.edit().putString("uuid", uuid).commit();
			if (SDTools.isExternalStorageWriteable() && uuidFile != null) {
				proPerties = new Properties();
				proPerties.setProperty("uuid", uuid);
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(uuidFile);
					proPerties.store(fos, null);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return uuid;
	}
	


	/**判断WIFI状态*/
	public static boolean getWifiState(Context c) {
		WifiManager wifiManager = (WifiManager) c
				.getSystemService(Context.WIFI_SERVICE);

		// Reports whether the Wi-Fi radio is switched on, not whether it is connected.
		return wifiManager.isWifiEnabled();
	}

	/**跳到系统网络设置界面*/
	public static void setNetworkMethod() {
		Intent intent = null;
		// 判断手机系统的版本 即API大于10 就是3.0或以上版本
		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			// API levels above GINGERBREAD_MR1 (10) use the public wireless-settings action.
			intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
		} else {
			// On API 10 and below, the settings app's WirelessSettings activity is addressed
			// explicitly by component name with a VIEW action.
			intent = new Intent();
			ComponentName component = new ComponentName("com.android.settings",
					"com.android.settings.WirelessSettings");
			intent.setComponent(component);
			intent.setAction("android.intent.action.VIEW");
		}
		Game.mActivity.startActivity(intent);
	}
}
