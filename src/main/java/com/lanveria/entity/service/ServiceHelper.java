/*
 * Shared instance whose init only writes a debug log line; it sets nothing up and keeps no state.
 */
package com.lanveria.entity.service;

import com.lanveria.app.debug.Log;

/**
 * 客服. 客服 SDK 不在这个包里, 启动时没有要初始化的东西
 */
public class ServiceHelper {
    private static final ServiceHelper INSTANCE = new ServiceHelper();

    public static ServiceHelper getInstance() {
        return INSTANCE;
    }

    public void init() {
        Log.d("ServiceHelper", "init");
    }
}
