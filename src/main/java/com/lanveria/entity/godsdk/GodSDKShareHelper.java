package com.lanveria.entity.godsdk;

/**
 * Shell: compiles only; the GodSDK issue completes it.
 */
public class GodSDKShareHelper {
    private static final GodSDKShareHelper INSTANCE = new GodSDKShareHelper();

    public static GodSDKShareHelper getInstance() {
        return INSTANCE;
    }

    public void onOpenQQResult(boolean isSuccess) {
    }
}
