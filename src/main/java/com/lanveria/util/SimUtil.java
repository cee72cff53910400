/*
 * Reads SIM and network details through the activity in Game.mActivity: subscriber id, ICCID,
 * IMEI, a device id with a MAC fallback, the IP and MAC addresses, SIM readiness and the phone
 * number. Telephony access goes through PhoneUtil.getTelephonyManager. Below Android 10, a missing
 * phone-state permission makes that return null and starts a request. Most readers here fall back
 * to "" instead of null. getSimType classifies the SIM by matching the start of the subscriber id
 * against fixed codes and maps the match to the constants below.
 */
package com.lanveria.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.lanveria.app.debug.Log;
import com.lanveria.enginejnqp.vivo.Game;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * 运营商类型：<br>
 * -1 无法识别 1 中国移动 2 中国联通 3 中国电信
 */

public class SimUtil {

    public static String LOG_TAG = "SimUtil";

    /**
     * These are the values getSimType returns. -1 means no prefix matched or no subscriber id was
     * available.
     */
    public static final int SIM_TYPE_NONE = -1;
    public static final int SIM_TYPE_CHINA_MOBILE = 1;
    public static final int SIM_TYPE_CHINA_UNICOM = 2;
    public static final int SIM_TYPE_CHINA_TELECOM = 3;

    /**
     * This can return null when the manager reports no subscriber id, which is why each prefix
     * check tests for null. It returns "" on Android 10 and later, and without permission.
     */
    public static String getSimOperator() {
        String operator = "";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            try {
                TelephonyManager telephonyManager = PhoneUtil.getTelephonyManager(Game.mActivity);
                if (null != telephonyManager) {
                    operator = telephonyManager.getSubscriberId();
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }

        return operator;
    }

    public static boolean isChinaMobile() {
        String operator = getSimOperator();
        if (operator == null) {
            return false;
        } else
            return operator.startsWith("46000") || operator.startsWith("46002") || operator.startsWith("46007");
    }

    public static boolean isChinaUnicom() {
        String operator = getSimOperator();
        if (operator == null) {
            return false;
        } else
            return operator.startsWith("46001");
    }

    public static boolean isChinaTelecom() {
        String operator = getSimOperator();
        if (operator == null) {
            return false;
        } else
            return operator.startsWith("46003");
    }

    /**
     * Each is* call reads the subscriber id again, so up to three reads happen. The first matching
     * prefix wins, tested in the order of the constants.
     */
    public static int getSimType() {
        int type = SIM_TYPE_NONE;
        if (isChinaMobile()) {
            type = SIM_TYPE_CHINA_MOBILE;
        }else if (isChinaUnicom()) {
            type = SIM_TYPE_CHINA_UNICOM;
        }else if (isChinaTelecom()) {
            type = SIM_TYPE_CHINA_TELECOM;
        }
        Log.i(LOG_TAG, "getSimType:" + type);
        return type;
    }

    //获取插的SIM卡上的唯一标识号(ICCID)
    public static String getIccid() {
        String strSimSerialNumber = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            try {
                TelephonyManager telephonyManager = PhoneUtil.getTelephonyManager(Game.mActivity);
                if (null != telephonyManager) {
                    strSimSerialNumber = telephonyManager.getSimSerialNumber();
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }

        if (strSimSerialNumber == null) {
            strSimSerialNumber = "";
        }
        return strSimSerialNumber;
    }

    //获取移动设备的唯一标识——IMEI号
    public static String getImei() {
        String strDeviceId = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            try {
                TelephonyManager telephonyManager = PhoneUtil.getTelephonyManager(Game.mActivity);
                if (null != telephonyManager) {
                    strDeviceId = telephonyManager.getDeviceId();
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }

        if (strDeviceId == null) {
            strDeviceId = "";
        }
        return strDeviceId;
    }

    //获取移动设备的唯一标示——DeviceId，取不到时用MAC地址
    public static String getDeviceId() {
        TelephonyManager tm = null;
        String strMac = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            try {
                tm = PhoneUtil.getTelephonyManager(Game.mActivity);
                if (null != tm) {
                    strMac = tm.getDeviceId();
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }

            if (strMac == null) {
                WifiManager wifi = (WifiManager) Game.mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (null != wifi) {
                    WifiInfo info = wifi.getConnectionInfo();
                    if (null != info) {
                        strMac = info.getMacAddress();
                    }
                }
            }
        }

        if (strMac == null) {
            strMac = "";
        }
        return strMac;
    }

    /**
     * 获取用户ip
     */
    public static String getLocalIpAddress() {
        String ipaddress = "";
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            // 遍历所用的网络接口
            while (en.hasMoreElements()) {
                // 得到每一个网络接口绑定的所有ip
                Enumeration<InetAddress> ads = en.nextElement().getInetAddresses();
                // 遍历每一个接口绑定的所有ip
                while (ads.hasMoreElements()) {
                    InetAddress ad = ads.nextElement();
                    // The result is overwritten on every match, so the returned address is the
                    // last non-loopback one found across all interfaces, IPv4 or IPv6, or "" when
                    // there is none.
                    if (!ad.isLoopbackAddress()) {
                        ipaddress = ad.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return ipaddress;
    }


    /**
     * 获取物理地址
     */
    public static String getLocalMacAddress() {
        // This returns "" on Android 10 and later, and when no MAC is reported.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            WifiManager wifi = (WifiManager) Game.mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            String macstr = info.getMacAddress();
            if (macstr != null) {
                return macstr;
            }
        }
        return "";
    }

    /**
     * 判断能否可以获取sim卡的相关信息
     * @return true:可以
     */
    public static boolean isCanUseSim() {
        // Any exception gives false, and so does a null manager or any SIM state other than ready.
        // Unlike the other readers, this also calls the manager on Android 10 and later.
        boolean result = false;
        try{
            TelephonyManager telephonyManager = PhoneUtil.getTelephonyManager(Game.mActivity);
            if (null != telephonyManager) {
                result = (TelephonyManager.SIM_STATE_READY == telephonyManager.getSimState());
            }
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
        return result;
    }

    /**
     * 获取手机号
     */
    public static String getPhoneNumbers() {
        // getPhoneNumber can pass through a null line number, so null is mapped to "" here.
        String strPhoneNumber = PhoneUtil.getPhoneNumber(Game.mActivity.getApplication());
        if (strPhoneNumber == null) {
            strPhoneNumber = "";
        }
        return strPhoneNumber;
    }
}
