/*
 * Reads cutout presence and size through vendor utility classes loaded by reflection, and toggles
 * cutout use by wrapping the window's layout params in a vendor wrapper class. Reflective failures
 * are caught, so where these classes are absent the queries report no cutout and a height of 0,
 * and enabling only prints a stack trace.
 */
package com.lanveria.notch.type;

import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class NotchHuawei implements NotchInterface {

    private static final String TAG = NotchHuawei.class.getCanonicalName();

    /**
     * 华为刘海屏开关
     */
    public static final int FLAG_NOTCH_SUPPORT = 0x00010000;

    /**
     * No setup is needed; each method looks up the vendor classes again on every call.
     */
    @Override
    public void init () {


    }

    /**
     * 通过华为系统的 HwNotchSizeUtil 反射获取刘海高度, 失败返回 0
     */
    @Override
    public int getNotchHeight(Window window) {
        // Defaults to two zeros, so index 1 still reads 0 when the lookup or the call fails.
        int[] ret = new int[]{0, 0};
        try {
            ClassLoader cl = window.getContext().getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            // getNotchSize is called as a static method, so the class object passed as receiver is
            // ignored; the second element of the returned array is taken as the height.
            ret = (int[]) get.invoke(HwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "getNotchHeight ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "getNotchHeight NoSuchMethodException");
        } catch (Exception e) {
            Log.e(TAG, "getNotchHeight Exception");
        } finally {
            // The return in finally runs on every path, so any caught failure yields the default
            // 0.
            return ret[1];
        }
    }

    /**
     * 通过华为系统的 HwNotchSizeUtil 反射判断是否有刘海, 失败返回 false
     */
    @Override
    public boolean isNotch(Window window) {
        // Stays false unless hasNotchInScreen is found and returns true.
        boolean ret = false;
        try {
            ClassLoader cl = window.getContext().getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            ret = (boolean) get.invoke(HwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "getNotchHeight ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "getNotchHeight NoSuchMethodException");
        } catch (Exception e) {
            Log.e(TAG, "getNotchHeight Exception");
        } finally {
            return ret;
        }


    }


    /**
     * 通过反射华为的 LayoutParamsEx 添加或清除刘海屏标志
     * @param window
     * @param enable
     */
    @Override
    public void setNotchEnable(Window window, boolean enable) {
        // A null window is skipped silently; otherwise the wrapper is built around the window's
        // current attributes.
        if (null != window) {
            try {
                WindowManager.LayoutParams mLayoutParam = window.getAttributes();
                Class mLayoutParamClazz = Class.forName("com.huawei.android.view.LayoutParamsEx");
                Constructor constructor = mLayoutParamClazz.getConstructor(WindowManager.LayoutParams.class);
                Object mLayoutTransParam = constructor.newInstance(mLayoutParam);
                // Adds FLAG_NOTCH_SUPPORT through addHwFlags when enabling and removes it through
                // clearHwFlags when disabling.
                if (enable) {
                    Method addHwFlags = mLayoutTransParam.getClass().getMethod("addHwFlags", int.class);
                    addHwFlags.invoke(mLayoutTransParam, FLAG_NOTCH_SUPPORT);
                } else {
                    Method clearHwFlags = mLayoutTransParam.getClass().getMethod("clearHwFlags", int.class);
                    clearHwFlags.invoke(mLayoutTransParam, FLAG_NOTCH_SUPPORT);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
