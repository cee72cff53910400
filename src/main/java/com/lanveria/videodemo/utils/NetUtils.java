/*
 * Reports network state for the video demo. isNetWork defers to NetworkUtil with the context kept
 * at construction, while the static GetNetworkType maps the active connection to a code: 0 for
 * none, 1 for any non-mobile type, or 2, 3 or 4 by mobile subtype.
 */
package com.lanveria.videodemo.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.lanveria.util.NetworkUtil;

/**
 * 网络状态. 网络类型: 0 无网络, 1 WIFI, 2 2G, 3 3G, 4 4G 及以后
 */
public class NetUtils {
    private final Context mContext;

    public NetUtils(Context context) {
        mContext = context;
    }

    public boolean isNetWork() {
        return NetworkUtil.isNetworkAvailable(mContext);
    }

    public static int GetNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // Any connection that is not TYPE_MOBILE, such as Ethernet or Bluetooth, returns 1 here,
        // so only mobile connections reach the subtype switch.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return 1;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return 2;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_NR:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return 4;
            // Any subtype not listed above, including UMTS, HSPA or an unknown one, is counted as
            // 3G.
            default:
                return 3;
        }
    }
}
