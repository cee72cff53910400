/*
 * Reads SIM data through TelephonyManager: subscriber IDs, the line number, the MCC+MNC prefix and
 * which slot is the main card. Dual-SIM handling rests on reflection into hidden telephony
 * methods, each tried in a fixed order, with failed lookups mapped to null, -1 or the placeholder
 * "000000". getMccMncNumber chains into getMainCardIMSI, which uses isDualMode and
 * getMainCardIndex to choose a slot and getSubscriberId to read it. SimEntity gathers these values
 * into a string map keyed by the public constants.
 */
package com.lanveria.godsdk.core.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SimUtils {

	/**
	 * Keys of the map built by parseToParamsMap.
	 */
	public static final String IMSI = "imsi";
	public static final String PHONE = "phone";
	public static final String MCCMNC = "mccmnc";
	public static final String OPERATOR = "operator";

	public static class SimEntity {
		String imsi;
		String phoneNumber;
		int mccmnc;
		Operator operator;

		/**
		 * Each field is read once here, so the entity is a snapshot that doesn't refresh. On
		 * Android M and up without READ_PHONE_STATE, the getImsi call also triggers a permission
		 * request when the context is an Activity.
		 */
		public SimEntity(Context context) {
			imsi = getImsi(context);
			phoneNumber = getPhoneNumber(context);
			mccmnc = getMccMncNumber(context);
			operator = Operator.getCurrentOperatorByMccMnc(context, mccmnc);
		}

		public Map<String, String> parseToParamsMap() {
			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put(IMSI, imsi);
			paramsMap.put(PHONE, phoneNumber);
			// mccmnc is -1 when no SIM is present or the ID can't be parsed, and that value is
			// written as the string "-1".
			paramsMap.put(MCCMNC, String.valueOf(mccmnc));
			paramsMap.put(OPERATOR, String.valueOf(operator.idInServer));
			return paramsMap;
		}
	}

	/**
	 * get the IMSI
	 * 
	 * @param ctx
	 * @return
	 */
	public static String getImsi(Context ctx) {
		// Permission is checked on every version but only acted on from M, where a missing grant
		// returns an empty string. Below M the ID is read regardless.
		boolean bHasPermission = true;
		int permission = ctx.getPackageManager().checkPermission(
				Manifest.permission.READ_PHONE_STATE, ctx.getPackageName());
		if (permission != PackageManager.PERMISSION_GRANTED) {
			bHasPermission = false;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!bHasPermission) {
				if (ctx instanceof Activity) {
					// Only an Activity can show the request dialog, and other contexts just get
					// the empty result. The grant arrives asynchronously, so this call still
					// returns empty.
					requestPermission((Activity) ctx);
				}
				return "";
			}
		}
		TelephonyManager tm = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm.getSubscriberId() == null) {
			return "";
		}
		return tm.getSubscriberId();
	}

	@TargetApi(Build.VERSION_CODES.M)
	public static boolean checkPermission(Activity activity) {
		return activity
				.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
	}

	@TargetApi(Build.VERSION_CODES.M)
	private static void requestPermission(Activity activity) {
		// Asks for storage write access along with phone state under request code 111. The answer
		// goes to the Activity's onRequestPermissionsResult.
		activity.requestPermissions(new String[] {
				Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE }, 111);
	}

	/**
	 * get the phone-number
	 * 
	 * @param ctx
	 * @return
	 */
	public static String getPhoneNumber(Context ctx) {
		String number = "";
		try {
			TelephonyManager tm = (TelephonyManager) ctx
					.getSystemService(Context.TELEPHONY_SERVICE);
			// A null line number becomes empty. Otherwise every non-digit is stripped, e.g. "+1
			// (555) 010-9999" yields "15550109999". Any exception leaves number as it was before
			// the failure, usually empty.
			if (tm.getLine1Number() == null) {
				number = "";
			} else {
				number = tm.getLine1Number();
			}
			if (number != null) {
				number = filterUnNumber(number);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return number;
	}

	/**
	 * 过滤出只含数字的字符串
	 * 
	 * @param str
	 * @return
	 */
	public static String filterUnNumber(String str) {
		// 只允数字
		String regEx = "[^0-9]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(str);
		// 替换与模式匹配的所有字符（即非数字的字符将被""替换）
		return m.replaceAll("").trim();
	}

	/**
	 * 判断是否双卡
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isDualMode(Context context) {
		// getImsi2 never returns null: with no second card it gives the default card's ID (or
		// "000000"), so only a different ID means a second card.
		String imsi0 = getSubscriberId(0, context);
		String imsi1 = getSubscriberId(1, context);
		// A null default ID also makes this false, so a device whose default card can't be read
		// counts as single-SIM.
		if (imsi0 != null && imsi1 != null && !imsi1.equals(imsi0) && !"000000".equals(imsi1)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the default SMS slot via the hidden getSmsDefaultSim, or -1 when the method is
	 * absent or the call fails.
	 */
	private static int getMTK(Context context) {
		try {
			TelephonyManager mTelephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			Class<?> telephonyClass = Class
					.forName("android.telephony.TelephonyManager");

			Method getSmsDefaultSim = telephonyClass
					.getDeclaredMethod("getSmsDefaultSim");

			getSmsDefaultSim.setAccessible(true);

			Object ob_phone = getSmsDefaultSim.invoke(mTelephonyManager);
			int simId = (Integer) ob_phone;

			return simId;
		} catch (NoSuchMethodException e) {
			return -1;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return -1;
	}

	/**
	 * 取得指定卡的imsi，0为默认接口，其他走双卡方式获取
	 * 
	 * @param simId
	 * @param context
	 * @return
	 */
	public static String getSubscriberId(int simId, Context context) {
		// Slot 0 reads the default subscriber ID directly, which may be null. Any other simId, not
		// only 1, goes through getImsi2's fallback chain.
		return simId == 0 ? ((TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE))
				.getSubscriberId() : getImsi2(context);
	}

	/**
	 * 取得对应的imsi或者simserial
	 * 
	 * @param context
	 * @return
	 */
	public static String getImsi2(Context context) {
		try {
			// 针对双卡机型
			String imsi = null;
			// Each reflective step below resets imsi to null on failure so the next one runs.
			// phoneId 1 is the second slot in every step.
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			int phoneId = 1;
			Method method_getSubscriberId;
			// 通过getSubscriberIdGemini获取第二张卡
			if (imsi == null || "".equals(imsi)) {
				try {
					method_getSubscriberId = tm.getClass().getDeclaredMethod(
							"getSubscriberIdGemini",
							new Class[] { int.class });
					method_getSubscriberId.setAccessible(true);
					imsi = (String) method_getSubscriberId.invoke(tm,
							new Object[] { Integer.valueOf(phoneId) });
				} catch (Exception e) {
					imsi = null;
				}
			}

			// 通过PhoneFactory取得第二张卡的服务名
			if (imsi == null || "".equals(imsi)) {
				try {
					Class<?> cls = Class
							.forName("com.android.internal.telephony.PhoneFactory");
					Method mtd_getServiceName = cls.getMethod("getServiceName",
							new Class[] { String.class, int.class });
					String serviceName = (String) mtd_getServiceName.invoke(
							cls, new Object[] {
									Context.TELEPHONY_SERVICE, phoneId });
					imsi = ((TelephonyManager) context
							.getSystemService(serviceName)).getSubscriberId();
				} catch (Exception e) {
					imsi = null;
				}
			}

			// 最后尝试取得第二张卡的sim序列号
			if (imsi == null || "".equals(imsi)) {
				// This step yields a SIM serial number rather than a subscriber ID, so the value
				// returned may not be an IMSI.
				try {
					method_getSubscriberId = tm.getClass().getDeclaredMethod(
							"getSimSerialNumber",
							new Class[] { int.class });
					method_getSubscriberId.setAccessible(true);
					imsi = (String) method_getSubscriberId.invoke(tm,
							new Object[] { Integer.valueOf(phoneId) });

				} catch (Exception e) {
					imsi = null;
				}
			}

			// When no slot-1 lookup answers, the default card's ID and then the SIM operator are
			// used.
			if (imsi == null || "".equals(imsi)) {
				imsi = tm.getSubscriberId();
			}
			// 一些双卡看不到第二张卡的信息的机型
			if (imsi == null || "".equals(imsi)) {
				// The operator code holds only the MCC+MNC digits, which still gives
				// getMccMncNumber a usable five-character prefix.
				imsi = tm.getSimOperator();
			}

			if (imsi == null || "".equals(imsi)) {
				imsi = "000000";
			}
			return imsi;
		} catch (Exception e) {
			// Any exception outside the guarded steps, such as one from the default subscriber
			// lookup, returns the placeholder as well.
			return "000000";
		}
	}

	private static int getSPR(Context ctx) {
		try {
			TelephonyManager mTelephonyManager = (TelephonyManager) ctx
					.getSystemService(Context.TELEPHONY_SERVICE);

			Class<?> telephonyClass = Class
					.forName("android.telephony.TelephonyManager");
			// Follows the same pattern as getMTK, reading the default data slot through the hidden
			// getDefaultDataPhoneId.
			Method getDefaultDataPhoneId = telephonyClass
					.getDeclaredMethod("getDefaultDataPhoneId");
			getDefaultDataPhoneId.setAccessible(true);

			Object ob_phone = getDefaultDataPhoneId.invoke(mTelephonyManager);

			int simId = (Integer) ob_phone;
			return simId;
		} catch (NoSuchMethodException e) {

			return -1;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return -1;
	}

	private static int getGaotong() {
		try {
			// Reads the preferred SMS subscription from the default SmsManager by reflection.
			// Returns -1 when either method is missing or invocation fails.
			Class<?> smsMgrClass = Class
					.forName("android.telephony.SmsManager");
			Method getDefaultSms = smsMgrClass
					.getDeclaredMethod("getDefault");
			getDefaultSms.setAccessible(true);

			Object smsObj = getDefaultSms.invoke(null);

			Method getPreferredSmsSubscription = smsMgrClass
					.getDeclaredMethod("getPreferredSmsSubscription");
			getPreferredSmsSubscription.setAccessible(true);
			int simId = (Integer) getPreferredSmsSubscription.invoke(smsObj);
			return simId;
		} catch (NoSuchMethodException e) {
			return -1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	public static int getMainCardIndex(Context context) {
		// Probes run in order and stop at the first one that doesn't return -1: default SMS slot,
		// then default data slot, then preferred SMS subscription.
		int index = getMTK(context);
		Log.i("cardType", "getMTK index=" + index);
		if (index == -1) {
			index = getSPR(context);
			Log.i("cardType", "getSPR index=" + index);
			if (index == -1)
			{
				index = getGaotong();
				Log.i("cardType", "getGaotong index=" + index);
			}

		}

		// Only 0 or 1 is accepted. Any other probe result, e.g. 2, is reset to -1, and the slot is
		// then worked out by matching the default subscriber ID against each slot's ID, slot 0
		// first.
		if (index == 0 || index == 1) {
			return index;
		} else {
			index = -1;
		}

		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = tm.getSubscriberId();
		Log.i("cardType", "IMSI=" + imsi);
		// With no readable default ID the result stays -1.
		if (imsi == null)
			return index;

		if (imsi.equals(getSubscriberId(0, context))) {
			index = 0;
		} else if (imsi.equals(getSubscriberId(1, context))) {
			index = 1;
		}
		return index;
	}

	public static String getMainCardIMSI(Context context) {
		String imsi = null;
		try {
			// On a dual device the main slot's ID is read, and an index of -1 leaves imsi null. On
			// a single device slot 0 is tried, then slot 1 when that is empty; through getImsi2
			// this can yield an operator code or "000000".
			boolean isDualMode = isDualMode(context);
			Log.i("cardType", "isDualMode=" + isDualMode);
			if (isDualMode) {
				int index = getMainCardIndex(context);
				Log.i("cardType", "getMainCardIndex index=" + index);
				if (index != -1) {
					imsi = getSubscriberId(index, context);
					Log.i("cardType", "getSubscriberId(index) IMSI=" + imsi);
				}
			} else {
				imsi = getSubscriberId(0, context);
				Log.i("cardType", "getSubscriberId(0) IMSI=" + imsi);
				if (imsi == null || imsi.length() == 0) {
					imsi = getSubscriberId(1, context);
					Log.i("cardType", "getSubscriberId(1) IMSI=" + imsi);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A null result from either path, including after an exception, falls back to the default
		// ID. A SecurityException there is printed and null is returned.
		if (imsi == null) {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			try {
				imsi = tm.getSubscriberId();
			} catch (SecurityException e) {
				e.printStackTrace();
			}
			Log.i("cardType", "null IMSI=" + imsi);
		}
		return imsi;
	}

	/**
	 * 获取在useCard的卡的mccmnc号
	 * 
	 * @return mccmnc 例如 46002
	 */
	public static int getMccMncNumber(Context context) {
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Only an absent SIM short-circuits; other states still go through the IMSI lookup. The
		// first five characters are parsed as an int, e.g. "460021234567890" gives 46002 and
		// "000000" gives 0. A null or short ID, or non-digits, gives -1.
		if (manager.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
			return -1;
		} else {
			String operator = getMainCardIMSI(context);
			Log.i("cardType", "operator=" + operator);
			int mcc = -1;
			try {
				mcc = Integer.valueOf(operator.substring(0, 5));
			} catch (Exception e) {
				return -1;
			}

			return mcc;
		}
	}

	/**
	 * 判断是否存在sim卡
	 * 
	 * @return
	 */
	public static boolean isSimExsits(Context context) {
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Only SIM_STATE_READY counts, so a locked or not-yet-loaded card returns false.
		if (TelephonyManager.SIM_STATE_READY == manager.getSimState()) {
			return true;
		} else {
			return false;
		}
	}
}
