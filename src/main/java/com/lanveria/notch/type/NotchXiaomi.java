/*
 * Answers cutout queries from a system property read through reflection, uses the platform status
 * bar height as the cutout height, and toggles cutout use through hidden Window extra-flag
 * methods. Caught reflection failures fall back to 0 or to doing nothing.
 */
package com.lanveria.notch.type;

import android.view.Window;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NotchXiaomi implements NotchInterface {

    @Override
    public void init () {}

    /**
     * 通过原生方法判定是否包含刘海屏
     * ro.miui.notch "0" 为不包含 "1" 为包含
     * @param window
     * @return
     */
    @Override
    public boolean isNotch(Window window) {
        // Only the value 1 counts; a missing property or a failed read gives 0 and so false.
        return getInt("ro.miui.notch", window) == 1;
    }


    /**
     * 通过反射 Window 的 addExtraFlags / clearExtraFlags 开关刘海区域
     * @param window
     * @param enable
     */
    @Override
    public void setNotchEnable(Window window, boolean enable) {
        if (null != window) {
            try {
                Method extraFlagsMethod;
                if (enable) {
                    // addExtraFlags and clearExtraFlags take the same int argument.
                    extraFlagsMethod = android.view.Window.class.getMethod("addExtraFlags", int.class) ;
                } else {
                    extraFlagsMethod = android.view.Window.class.getMethod("clearExtraFlags", int.class);
                }
                // Invokes the chosen method on the given window instance; any reflective failure
                // only prints a stack trace.
                extraFlagsMethod.invoke(window, 0x00000700);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 以系统状态栏高度作为刘海屏高度
     * @param window
     * @return
     */
    @Override
    public int getNotchHeight(Window window) {
        // getIdentifier returns 0 when the dimen is not found, which the check below turns into a
        // height of 0.
        int resourceId = window.getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return window.getContext().getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * 通过反射 SystemProperties 读取整型系统属性, 失败返回 0
     * @param key
     * @param window
     * @return
     */
    private int getInt(String key, Window window) {
        // Returned unchanged when any of the caught reflective exceptions occurs.
        int ret = 0;
        try {
            // The window must be non-null: a null window throws here, and that exception is not
            // among the caught types.
            ClassLoader cl = window.getContext().getClassLoader();
            @SuppressWarnings("rawtypes")
            Class SystemProperties = cl.loadClass("android.os.SystemProperties");
            //参数类型
            @SuppressWarnings("rawtypes")
            Class[] typeArgs = new Class[2];
            typeArgs[0] = String.class;
            typeArgs[1] = int.class;
            Method get = SystemProperties.getMethod("getInt", typeArgs);
            //参数
            Object[] valueArgs = new Object[2];
            valueArgs[0] = key;
            // The same 0 is passed as the property's default, so an absent key and a failed call
            // both yield 0.
            valueArgs[1] = 0;
            // getInt is called as a static method, so the class object as receiver is ignored; the
            // cast unboxes the returned Integer.
            ret = (int) get.invoke(SystemProperties, valueArgs);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return ret;
    }
}
