package com.lanveria.godsdk.core;

/**
 * 插件类别. GodSDKPlugins.xml 的 pluginType 是这些位的和, 例如 7 = SDK + ACCOUNT + IAP, 17 = SDK + ADS
 */
public enum PluginType {
    SDK(1), ACCOUNT(2), IAP(4), ANALYTICS(8), ADS(16);

    private final int type;

    PluginType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
