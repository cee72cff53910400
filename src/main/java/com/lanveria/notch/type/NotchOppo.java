package com.lanveria.notch.type;

import android.view.Window;

/**
 * OPPO: 系统特性 com.oppo.feature.screen.heteromorphism 表示刘海屏; 没有开关接口
 */
public class NotchOppo implements NotchInterface {

    @Override
    public void init() {}

    @Override
    public boolean isNotch(Window window) {
        return window.getContext().getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    /**
     * 刘海高度不超过状态栏, 以状态栏高度为准
     */
    @Override
    public int getNotchHeight(Window window) {
        return new NotchXiaomi().getNotchHeight(window);
    }

    @Override
    public void setNotchEnable(Window window, boolean enable) {}
}
