package com.lanveria.godsdk.core;

/**
 * GodSDK 的各个部分共有的: 类别和调试日志
 */
public interface IPlugin {
    PluginType getPluginType();

    boolean getDebugMode();

    String getDebugTag();

    void setDebugMode(boolean debugMode);
}
