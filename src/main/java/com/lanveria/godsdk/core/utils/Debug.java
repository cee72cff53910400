package com.lanveria.godsdk.core.utils;

import android.util.Log;

import com.lanveria.godsdk.core.IPlugin;

/**
 * 插件的日志: 只在插件的调试模式打开时输出, 标签为插件的调试标签
 */
public class Debug {
    private final IPlugin mPlugin;

    public Debug(IPlugin plugin) {
        mPlugin = plugin;
    }

    public void i(String msg) {
        if (mPlugin.getDebugMode()) {
            Log.i(mPlugin.getDebugTag(), msg);
        }
    }

    public void d(String msg) {
        if (mPlugin.getDebugMode()) {
            Log.d(mPlugin.getDebugTag(), msg);
        }
    }

    public void e(String msg) {
        if (mPlugin.getDebugMode()) {
            Log.e(mPlugin.getDebugTag(), msg);
        }
    }

    public void e(String msg, Throwable tr) {
        if (mPlugin.getDebugMode()) {
            Log.e(mPlugin.getDebugTag(), msg, tr);
        }
    }
}
