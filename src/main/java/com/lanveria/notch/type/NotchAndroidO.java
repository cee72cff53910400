/*
 * Chooses a manufacturer-specific NotchInterface in init by comparing Build.MANUFACTURER in lower
 * case, then passes every query and enable call straight to it. init must run before the other
 * methods, because the delegate field is null until then.
 */
package com.lanveria.notch.type;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.Window;

/**
 * 按设备厂商选择刘海屏适配实现
 */
public class NotchAndroidO implements NotchInterface{
    /**
     * Set only by init; the first matching manufacturer check wins, and any unmatched manufacturer
     * gets NotchDefault.
     */
    private NotchInterface notch;

    @SuppressLint("DefaultLocale")
    private static boolean isHuawei() {
        return Build.MANUFACTURER.toLowerCase().equals("huawei".toLowerCase());
    }

    @SuppressLint("DefaultLocale")
    private static boolean isOppo() {
        return Build.MANUFACTURER.toLowerCase().equals("oppo".toLowerCase());
    }

    @SuppressLint("DefaultLocale")
    private static boolean isVivo() {
        return Build.MANUFACTURER.toLowerCase().equals("vivo".toLowerCase());
    }

    @SuppressLint("DefaultLocale")
    private static boolean isXiaomi() {
        // Both sides are lower-cased, so a reported "XIAOMI" or "Xiaomi" both match.
        return Build.MANUFACTURER.toLowerCase().equals("Xiaomi".toLowerCase());
    }

    /**
     * 获取刘海屏高度
     * @param window
     * @return
     */
    @Override
    public int getNotchHeight(Window window) {
        return notch.getNotchHeight(window);
    }

    @Override
    public void init() {
        if (isHuawei()) {
            notch = new NotchHuawei();
        } else if (isOppo()) {
            notch = new NotchOppo();
        } else if (isVivo()) {
            notch = new NotchVivo();
        } else if (isXiaomi()) {
            notch = new NotchXiaomi() ;
        } else {
            notch = new NotchDefault();
        }
        // Lets the chosen delegate do its own setup before any query reaches it.
        notch.init();
    }

    /**
     * 获取是否是刘海屏
     * @param window
     * @return
     */
    @Override
    public boolean isNotch(Window window) {
        return notch.isNotch(window);
    }

    /**
     * @param window
     * @param enable
     */
    @Override
    public void setNotchEnable(Window window, boolean enable) {
        notch.setNotchEnable(window, enable);
    }
}
