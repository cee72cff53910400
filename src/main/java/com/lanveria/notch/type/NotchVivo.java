package com.lanveria.notch.type;

import android.view.Window;

import java.lang.reflect.Method;

/**
 * vivo: 通过反射系统的 android.util.FtFeature 判断刘海; 没有开关接口
 */
public class NotchVivo implements NotchInterface {
    /**
     * FtFeature 中刘海屏的特性值
     */
    private static final int VIVO_NOTCH = 0x00000020;

    /**
     * vivo 刘海高度为 27dp
     */
    private static final int NOTCH_HEIGHT_DP = 27;

    @Override
    public void init() {}

    @Override
    public boolean isNotch(Window window) {
        try {
            Class<?> ftFeature = window.getContext().getClassLoader().loadClass("android.util.FtFeature");
            Method method = ftFeature.getMethod("isFeatureSupport", int.class);
            return (boolean) method.invoke(ftFeature, VIVO_NOTCH);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public int getNotchHeight(Window window) {
        return (int) (NOTCH_HEIGHT_DP * window.getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    public void setNotchEnable(Window window, boolean enable) {}
}
