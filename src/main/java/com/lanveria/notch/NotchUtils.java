/*
 * Detects display cutouts through one NotchInterface implementation chosen by SDK level, and
 * reports the cutout height or switches cutout use on or off for a window. getInstance creates the
 * single instance and runs init, which sets the notch field that every other method reads. The
 * global notchSwitch gates both paths: when it is off, height reads give 0 and enable requests
 * turn into disable requests. setNotchEnable always ends by hiding the system bars.
 */
package com.lanveria.notch;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

import com.lanveria.notch.log.LogUtils;
import com.lanveria.notch.type.NotchAndroidO;
import com.lanveria.notch.type.NotchAndroidP;
import com.lanveria.notch.type.NotchDefault;
import com.lanveria.notch.type.NotchInterface;

/**
 * 刘海屏幕工具类
 *
 */
public class NotchUtils {
    // 全局控制,默认为开启
    private boolean notchSwitch = true;
    /**
     * 内部调用对象, 按系统版本选择具体实现
     */
    private NotchInterface notch;
    /**
     * 单例
     */
    private static NotchUtils instance;


    /**
     * Created lazily on the first call and initialised once, so later calls share the chosen
     * implementation.
     */
    public static NotchUtils getInstance () {
        if(instance == null) {
            instance = new NotchUtils();
            instance.init();
        }
        return instance;
    }

    private NotchUtils() {
    }

    /**
     * 获取当前设备挖孔或者刘海屏的高度
     *
     * @param window 当前窗口
     * @return 挖孔屏或者刘海屏的高度， 如果不是则返回 0
     */
    public int getNotchHeight(Window window) {
        LogUtils.d("NotchUtils.getNotchHeight") ;
        // With the switch off, isNotch is never called; e.g. with the switch on, isNotch true and
        // an implementation height of 80, this returns 80.
        if (getNotchSwitch() && notch.isNotch(window)) {
            return this.notch.getNotchHeight(window);
        } else {
            return 0;
        }
    }


    public boolean getNotchSwitch () {
        return notchSwitch;
    }


    /**
     * 隐藏SystemUi
     *
     * @param window
     */
    public void hideSystemUi(final Window window) {

        LogUtils.d("hideSystemUi") ;

        int uiOption;
        // IMMERSIVE_STICKY exists only from KITKAT, so older releases get LOW_PROFILE instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOption = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            uiOption = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }
        // Replaces the decor view's whole visibility flag set rather than adding to it.
        window.getDecorView().setSystemUiVisibility(uiOption);
    }


    /**
     * 初始化
     */
    public void init() {
        LogUtils.d("NotchUtils.init") ;
        // Checked newest first: P and up, then O, and anything older falls back to NotchDefault.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            this.notch = new NotchAndroidP();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.notch = new NotchAndroidO();
        } else {
            this.notch = new NotchDefault();
        }
        this.notch.init();
    }

    /**
     * 设置单个 window 开启刘海屏 高度适配
     */
    public void setNotchEnable(final Window window, boolean enabled) {
        LogUtils.d("NotchUtils.setNotchEnable " + enabled) ;

        // Forcing false rather than returning means a disabled switch still calls setNotchEnable
        // with false on a notched window.
        if (!getNotchSwitch()) {
            enabled = false;
        }

        final boolean enableTemp = enabled;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // 等窗口 insets 可用后再判断并设置, 只执行一次
            window.getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    if (notch.isNotch(window)) {
                        notch.setNotchEnable(window, enableTemp) ;
                    }
                    // Removing itself after the first insets pass keeps later passes from applying
                    // the setting again.
                    window.getDecorView().setOnApplyWindowInsetsListener(null);
                    return v.onApplyWindowInsets(insets);
                }
            });
        } else {
            if (notch.isNotch(window)) {
                notch.setNotchEnable(window, enabled) ;
            }
        }

        // Runs at once, so on P and up the bars are hidden before the deferred listener applies
        // the cutout setting.
        this.hideSystemUi(window);
    }


    /**
     * Set the global notch switch
     * @param notchSwitch
     */
    public void setNotchSwitch(boolean notchSwitch) {
        this.notchSwitch = notchSwitch;
    }
}
