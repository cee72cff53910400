package com.lanveria.notch.type;

import android.annotation.TargetApi;
import android.view.DisplayCutout;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

/**
 * Android P (API 28) 及以上: 使用系统的 DisplayCutout
 */
@TargetApi(28)
public class NotchAndroidP implements NotchInterface {

    @Override
    public void init() {}

    private DisplayCutout getCutout(Window window) {
        WindowInsets insets = window.getDecorView().getRootWindowInsets();
        return insets == null ? null : insets.getDisplayCutout();
    }

    @Override
    public boolean isNotch(Window window) {
        return getCutout(window) != null;
    }

    /**
     * 横屏时刘海在左右两侧, 所以取三边安全区中最大的
     */
    @Override
    public int getNotchHeight(Window window) {
        DisplayCutout cutout = getCutout(window);
        if (cutout == null) {
            return 0;
        }
        return Math.max(cutout.getSafeInsetTop(), Math.max(cutout.getSafeInsetLeft(), cutout.getSafeInsetRight()));
    }

    @Override
    public void setNotchEnable(Window window, boolean enable) {
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.layoutInDisplayCutoutMode = enable ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
        window.setAttributes(lp);
    }
}
