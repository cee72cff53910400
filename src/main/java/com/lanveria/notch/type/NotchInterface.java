package com.lanveria.notch.type;

import android.view.Window;

/**
 * 刘海屏适配接口, 每种系统或厂商一个实现
 */
public interface NotchInterface {
    void init();

    boolean isNotch(Window window);

    int getNotchHeight(Window window);

    void setNotchEnable(Window window, boolean enable);
}
