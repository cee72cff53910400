package com.lanveria.notch.log;

import android.util.Log;

/**
 * 刘海屏模块日志
 */
public class LogUtils {
    private static final String TAG = "NotchUtils";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
