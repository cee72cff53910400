package com.lanveria.notch.type;

import android.view.Window;

/**
 * 无刘海屏: 高度为 0, 开关不做任何事
 */
public class NotchDefault implements NotchInterface {

    @Override
    public void init() {}

    @Override
    public boolean isNotch(Window window) {
        return false;
    }

    @Override
    public int getNotchHeight(Window window) {
        return 0;
    }

    @Override
    public void setNotchEnable(Window window, boolean enable) {}
}
