/*
 * Reads device and phone identifiers, the line number, the Wi-Fi MAC address and the last known
 * location from Android system services. Below Android 10 the telephony reads go through
 * getTelephonyManager, which first checks the phone-state permission through PermissionUtil and
 * may start a request. From Android 10 on, the IMEI, phone number and MAC reads are skipped and
 * fixed fallbacks are returned. A SecurityException is printed and turned into an empty or
 * placeholder result instead of being rethrown.
 */
package com.lanveria.util;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class PhoneUtil {

    /**
     * Below Android 10 this returns null when READ_PHONE_STATE is not granted, after asking for it
     * with request code 1302. From Android 10 on, the manager is returned without any permission
     * check.
     */
    public static TelephonyManager getTelephonyManager(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (PermissionUtil.checkPrimission(Manifest.permission.READ_PHONE_STATE, new String[]{Manifest.permission.READ_PHONE_STATE}, 1302)) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                return tm;
            }
            return null;
        } else {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm;
        }
    }

    /**
     * This returns "-1" when the system reports no id and on Android 10 and later. It returns ""
     * when the manager is null or the read throws, so callers can see two different failure
     * values.
     */
    public static String getImei(Context context) {
        String macIMEI = "";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            try {
                TelephonyManager tm = getTelephonyManager(context);
                if (tm != null) {
                    macIMEI = tm.getDeviceId();
                    if (TextUtils.isEmpty(macIMEI)) {
                        macIMEI = "-1";
                    }
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        } else {
            macIMEI = "-1";
        }
        return macIMEI;
    }

    /**
     * The result stays empty on Android 10 and later, and when the manager is null. Otherwise the
     * stored number has "+86" and every space removed, so "+86 123 4567" becomes "1234567". A null
     * line number is returned as null.
     */
    public static String getPhoneNumber(Context context) {
        String phoneNumber = "";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            TelephonyManager tm = getTelephonyManager(context);
            try {
                // 获取手机号码，去掉国家码和空格
                if (tm != null) {
                    phoneNumber = tm.getLine1Number();
                }
                if (!TextUtils.isEmpty(phoneNumber)) {
                    phoneNumber = phoneNumber.replace("+86", "");
                    phoneNumber = phoneNumber.replace(" ", "");
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        return phoneNumber;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getLocalMacAddress(Context context) {
        String macAddress = "";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            macAddress = info.getMacAddress();
        }
        return macAddress;
    }

    public static double[] getLocation(Context context) {
        double[] result = null;
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // The GPS fix is preferred, and the network provider is used only when GPS has none.
            // The array is null when neither provider has a fix or permission is missing;
            // otherwise it holds latitude, then longitude.
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (location != null) {
                result = new double[2];
                result[0] = location.getLatitude();
                result[1] = location.getLongitude();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return result;
    }
}
