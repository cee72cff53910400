/*
 * Gathers device, SIM, network, package and channel details for the game and passes them on in two
 * ways. LocalInfo packs them into one JSON string. The void methods (the ForLua ones, getApkMd5,
 * getApkInstallTime, isNetWorkAvalible and initLocalInfoForLua) each write values into the
 * "TerminalInfoTable" entries of Dict. Shared helpers such as getVersionName, getVersionCode,
 * onGetDeviceId, onGetMachineId and getChannelData feed both paths. Several methods read the
 * static Game.mActivity rather than their argument, so that field must be set before they run.
 * setApkInstallTime must run before getApkInstallTime for a non-zero time to be reported.
 */
package com.lanveria.app.sys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lanveria.app.debug.Log;
import com.lanveria.engine.made.APNUtil;
import com.lanveria.engine.made.Dict;
import com.lanveria.enginejnqp.vivo.Game;
import com.lanveria.enginejnqp.vivo.GameActivity;
import com.lanveria.notch.NotchUtils;
import com.lanveria.util.JsonUtil;
import com.lanveria.util.MD5Util;
import com.lanveria.util.NetworkUtil;
import com.lanveria.util.PhoneUtil;
import com.lanveria.util.SimUtil;
import com.lanveria.util.ToolKit;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GameSystemInfo {

	public static int versionCode = 0;
	public static String versionName = "";

	private static final String DICT_KEY_PHONE_MODEL = "phone_model";
	private static final String DICT_KEY_DEVICE_ID = "device_id";
	private static final String DICT_KEY_SDK_VERSION = "sdk_version";
	private static final String DICT_KEY_APP_VERSION_NAME = "app_version_name";
	private static final String DICT_KEY_APP_VERSION_CODE = "app_version_code";
	private static final String DICT_KEY_MANUFACTURER = "manufacturer";
	private static final String DICT_KEY_APK_MD5 = "apk_md5";
	private static final String DICT_KEY_NETWORK_TYPE = "network_type";
	private static final String DICT_KEY_NETWORK_AVALIBLE = "network_avalible";
	private static final String DICT_KEY_MAC = "mac";

	private static final String DICT_KEY_APKINSTALLTIME = "apkInstallTime";

	/**
	 * Every Dict write in this class goes to this table except setVersion, which writes to
	 * "Version_sync".
	 */
	private static final String DICT_NAME = "TerminalInfoTable";

	public static String LOG_TAG = "SystemInfo";

	/**
	 * A JSONException leaves the result as "", so callers get either the full JSON text or an
	 * empty string. Other runtime exceptions, such as one thrown from getChannelData, are not
	 * caught here. The local versionName and versionCode hide the static fields of the same names,
	 * which this method never updates.
	 */
	public static String LocalInfo(Activity activity) {
		JSONObject jsonObject = null;
		String strJsonObject = "";
		try {
			String phoneModel = android.os.Build.MODEL;

			String versionName = getVersionName(activity);

			String uuid = ToolKit.getUUID(activity);

			String deviceId = onGetDeviceId(activity);
			String machineId = onGetMachineId(activity);
			String androidId = getAndroidId(activity);
			String phoneNum = SimUtil.getPhoneNumbers();
			int phoneCardType = SimUtil.getSimType();
			String imsi = SimUtil.getSimOperator();
			String imei = SimUtil.getImei();
			String iccid = SimUtil.getIccid();
			int networkType = NetworkUtil.getNetworkType(activity);
			String releaseVersion = android.os.Build.VERSION.RELEASE;
			int sdkVersion = android.os.Build.VERSION.SDK_INT;
			int versionCode = getVersionCode(activity);
			String[] arr = getChannelData(activity.getApplicationContext());
			// Indexes 0, 1 and 2 are read below as appid, channel id and channel key; a missing
			// entry reads as "".
			if (arr == null) {
				arr = new String[] {"", "", ""};
			}
			String appid = arr.length > 0 ? arr[0] : "";
			String channel_id = arr.length > 1 ? arr[1] : "";
			String channel_key = arr.length > 2 ? arr[2] : "";
			// When no telephony id is available (Android Q and later, a missing permission or a
			// null manager), the Wi-Fi MAC from onGetMachineId is used instead. In that case
			// "deviceId" and "machineId" carry the same value.
			if (TextUtils.isEmpty(deviceId)) {
				deviceId = machineId == null ? "" : machineId;
			}
			// 获取刘海屏/水滴屏或者是系统顶部状态栏的高度
			int notchHeight = NotchUtils.getInstance().getNotchHeight(Game.mActivity.getWindow());
			jsonObject = new JSONObject();
			jsonObject.put("phoneModel", phoneModel == null ? "" : phoneModel);
			jsonObject.put("versionName",
					versionName == null ? "" : versionName);
			jsonObject.put("uuid", uuid == null ? "" : uuid);
			jsonObject.put("deviceId", deviceId);
			jsonObject.put("machineId", machineId == null ? "" : machineId);
			jsonObject.put("androidid", androidId == null ? "" : androidId);
			jsonObject.put("phoneNum", phoneNum == null ? "" : phoneNum);
			jsonObject.put("phoneCardType", phoneCardType);
			jsonObject.put("imsi", imsi == null ? "" : imsi);
			jsonObject.put("imei", imei == null ? "" : imei);
			jsonObject.put("iccid", iccid == null ? "" : iccid);
			jsonObject.put("networkType", networkType);
			jsonObject.put("releaseVersion",
					releaseVersion == null ? "" : releaseVersion);
			jsonObject.put("sdkVersion", sdkVersion);
			jsonObject.put("versionCode", versionCode);
			jsonObject.put("appid", appid == null ? "" : appid);
			jsonObject.put("channel_id", channel_id == null ? "" : channel_id);
			jsonObject.put("channel_key", channel_key == null ? "" : channel_key);
			jsonObject.put("notchHeight", notchHeight);
			strJsonObject = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return strJsonObject;

	}

	/**
	 * Can return null; LocalInfo maps null to "".
	 */
	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	/**
	 * Reads the millisecond value stored by setApkInstallTime and publishes it in whole seconds,
	 * so 12345678 becomes "12345". It publishes "0" if nothing was ever stored.
	 */
	public static void getApkInstallTime() {
		long installTime = Game.mActivity.getSharedPreferences("apkInstallInfo", Activity.MODE_PRIVATE).getLong("apkInstallTime", 0);
		Dict.setString(DICT_NAME, DICT_KEY_APKINSTALLTIME, installTime / 1000 + "");
	}

	/**
	 * Reuses the cached hash only when it is non-empty and the stored version name and code both
	 * equal the installed ones. Otherwise it hashes the installed APK file and caches the hash
	 * with the current versions. If hashing fails, "" is both published and cached. The next call
	 * then hashes again, because an empty cached value fails the reuse check.
	 */
	public static void getApkMd5() {
		Log.v("getApkMd5", "start = " + System.currentTimeMillis());
		SharedPreferences preferences = Game.mActivity.getSharedPreferences("apkInfo", Activity.MODE_PRIVATE);
		String lastVersionName = preferences.getString("last_apk_ver_name", "0.0");
		int lastVersionCode = preferences.getInt("last_apk_ver_code", 0);
		String md5 = preferences.getString(DICT_KEY_APK_MD5, "");
		String curVersionName = getVersionName(Game.mActivity);
		int curVersionCode = getVersionCode(Game.mActivity);
		Log.i("getApkMd5", "lastVersionName = " + lastVersionName + " lastVersionCode =  " + lastVersionCode);
		Log.i("getApkMd5", "curVersionName = " + curVersionName + " curVersionCode =  " + curVersionCode + " md5 = " + md5);
		if (md5 != null && !"".equals(md5) && curVersionName.equals(lastVersionName) && curVersionCode == lastVersionCode) {
			Dict.setString(DICT_NAME, DICT_KEY_APK_MD5, md5);
			return;
		}
		md5 = "";
		// getPackageResourcePath gives the path of the installed APK file, so the hash covers the
		// whole package as installed.
		String path = Game.mActivity.getApplicationContext().getPackageResourcePath();
		File file = new File(path);
		try {
			md5 = MD5Util.getFileMD5String(file);
		} catch (Exception e) {
			Log.i("zhangsan", "getApkMd5 exception !!!");
		}
		Dict.setString(DICT_NAME, DICT_KEY_APK_MD5, md5);

		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("last_apk_ver_name", curVersionName);
		editor.putInt("last_apk_ver_code", curVersionCode);
		editor.putString(DICT_KEY_APK_MD5, md5);
		editor.commit();
		Log.v("getApkMd5", "end = " + System.currentTimeMillis() + "   md5 = " + md5);
	}

	/**
	 * Splits the "CHANNEL" meta-data on ";" and keeps each entry's value, so "a=1;b=2;c=3" gives
	 * {"1","2","3"}. Returns {"", "", ""} when the package lookup fails, the meta-data is absent,
	 * or the key is missing or empty.
	 */
	public static String[] getChannelData(Context context) {
		String channelInfos;
		String[] channels = null;
		try {
			String getPkgName = context.getPackageName();
			ApplicationInfo app = context.getPackageManager()
				.getApplicationInfo(getPkgName, PackageManager.GET_META_DATA);
			if (app.metaData != null) {
				channelInfos = app.metaData.getString("CHANNEL");
				if (!TextUtils.isEmpty(channelInfos)) {
					// split drops trailing empty entries, so "a=1;;" yields one element. The array
					// can therefore be shorter than three, which is why LocalInfo checks its
					// length.
					channels = channelInfos.split(";");
					for (int i = 0; i < channels.length; i++) {
						// Only the text between the first and second "=" is kept, e.g. "k=v=w"
						// gives "v" and "k=" gives "". An entry with no "=" throws
						// ArrayIndexOutOfBoundsException, and that exception is not caught here.
						channels[i] = channels[i].split("=", -1)[1];
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if(channels == null) {
			channels = new String[] {"", "", ""};
		}
		return channels;
	}

	/**
	 * Returns the Wi-Fi MAC only below Android Q. It returns "" from Q on, or when the manager,
	 * the connection info or the address is null.
	 */
	public static String getLocalMacAddress(Activity activity) {
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wifi != null) {
				WifiInfo info = wifi.getConnectionInfo();
				if (info != null) {
					String mac = info.getMacAddress();
					if (mac != null) {
						return mac;
					}
				}
			}
		}
		return "";
	}
	
	public static void getLocalMacAddressForLua(Activity activity) {
		Dict.setString(DICT_NAME, DICT_KEY_MAC,
				getLocalMacAddress(activity));
	}

	/**
	 * 获取当前应用程序的manifest中的metadata属性的值
	 */
	public static String getMetaData(Context context, String key) {
		// Stays null only when the package lookup fails or the app has no meta-data at all; a
		// missing key gives "".
		String metaData = null;
		try {
			String getPkgName = context.getPackageName();               //获取当前应用的包名
			ApplicationInfo app = context.getPackageManager().getApplicationInfo(getPkgName, PackageManager.GET_META_DATA); //获取当前应用的ApplicationInfo实例
			if(app != null && app.metaData != null) {
				metaData = app.metaData.getString(key);
				//如果metadata中没有找到，则返回空字符串，避免返回null出现空指针异常
				if(metaData == null) {
					metaData = "";
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return metaData;
	}
	
	public static void getNetWorkTypeForLua(Activity activity) {
		Dict.setString(DICT_NAME, DICT_KEY_NETWORK_TYPE,
				NetworkUtil.getNetworkType(activity) + "");
	}

	/**
	 * Gives -1 when the package is not found, so -1 means a failed lookup, not a real version.
	 */
	public static int getVersionCode(Activity activity) {
		int versionCode = 0;
		try {
			PackageManager packageManager = activity.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(
					activity.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			versionCode = -1;
			Log.i(LOG_TAG, "localInfo:" + e.toString());
		}
		return versionCode;
	}

	/**
	 * Gives "" when the package is not found, but otherwise passes through whatever
	 * packageInfo.versionName holds, which can be null.
	 */
	public static String getVersionName(Activity activity) {
		String versionName = "";
		try {
			PackageManager packageManager = activity.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(
					activity.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.i(LOG_TAG, "localInfo:" + e.toString());
		}
		return versionName;
	}

	public static void initLocalInfoForLua(Activity activity) {

		Dict.setString(DICT_NAME, DICT_KEY_PHONE_MODEL, android.os.Build.MODEL);
		Dict.setString(DICT_NAME, DICT_KEY_DEVICE_ID, onGetDeviceId(activity));
		// Build.VERSION.SDK is the API level as text, so this entry is a string such as "29".
		Dict.setString(DICT_NAME, DICT_KEY_SDK_VERSION, android.os.Build.VERSION.SDK);
		Dict.setString(DICT_NAME, DICT_KEY_APP_VERSION_NAME,
				getVersionName(activity));
		Dict.setString(DICT_NAME, DICT_KEY_APP_VERSION_CODE,
				getVersionCode(activity) + "");
		Dict.setString(DICT_NAME, DICT_KEY_MANUFACTURER,
				Build.MANUFACTURER);

	}

	/**
	 * Stores 1 only when both APNUtil checks report a network and 0 otherwise. It is written as an
	 * int, unlike the string entries written elsewhere.
	 */
	public static void isNetWorkAvalible(Activity activity) {

		boolean isNetworkAvalibleSetting = APNUtil
				.isActiveNetworkAvailable(activity);
		boolean isNetworkAvalible = APNUtil.isNetworkAvailable(activity);

		int isAvailable = 0;
		if (isNetworkAvalible && isNetworkAvalibleSetting) {
			isAvailable = 1;
		}
		Dict.setInt(DICT_NAME, DICT_KEY_NETWORK_AVALIBLE, isAvailable);

	}

	/**
	 * From Android Q on, returns "" without touching telephony. A SecurityException, such as one
	 * raised by a missing phone-state permission, also yields "".
	 */
	public static String onGetDeviceId(Activity activity) {
		String deviceId = "";
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			try {
				TelephonyManager manager = PhoneUtil.getTelephonyManager(activity);
				if (manager != null) {
					String result = manager.getDeviceId();
					deviceId = result == null ? "" : result;
				}
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
		return deviceId;
	}

	/**
	 * The isLua value is never read; it only selects this overload, which wraps the id as a
	 * one-key JSON object through JsonUtil.
	 */
	public static String onGetDeviceId(Activity activity,boolean isLua) {
		Map<String, String> data = new TreeMap<String, String>();
		data.put("deviceId", onGetDeviceId(activity));
		return new JsonUtil(data).toString();
	}

	/**
	 * Unlike getLocalMacAddress, reads the Wi-Fi service through Game.mActivity and ignores the
	 * argument. It can return null when the connection info has no MAC address, which LocalInfo
	 * guards against.
	 */
	public static String onGetMachineId(Activity activity) {
		String deviceId = "";
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			WifiManager wifiManager = (WifiManager) Game.mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null) {
				WifiInfo info = wifiManager.getConnectionInfo();
				if (info != null) {
					deviceId = info.getMacAddress();
				}
			}
		}
		return deviceId;
	}

	public static String onGetMachineId(Activity activity,boolean isLua) {
		Map<String, String> data = new TreeMap<String, String>();
		data.put("machineId", onGetMachineId(activity));
		return new JsonUtil(data).toString();
	}

	/**
	 * Each call overwrites the stored time with the current millisecond clock, under the key that
	 * getApkInstallTime reads. commit writes synchronously before returning.
	 */
	public static void setApkInstallTime(){
		SharedPreferences.Editor editor = Game.mActivity.getSharedPreferences("apkInstallInfo", Activity.MODE_PRIVATE).edit();
		editor.putLong("apkInstallTime", System.currentTimeMillis());
		editor.commit();
	}

	/**
	 * An instance method, unlike the rest of the class. It copies Game's static version fields
	 * into the "Version_sync" table, with the code as text.
	 */
	public void setVersion(){
		Dict.setString("Version_sync","versionCode",Game.versionCode+"");
		Dict.setString("Version_sync","versionName",Game.versionName);
	}

	/**
	 * Hands the url to whatever activity handles ACTION_VIEW, then finishes the game activity.
	 * FLAG_ACTIVITY_NEW_TASK lets that activity start in its own task, so it stays open after the
	 * game's activity closes.
	 */
	public void updateVersion(String url){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		GameActivity.mActivity.startActivity(intent);
		GameActivity.mActivity.finish();
	}

}
