package com.lanveria.entity.godsdk;

/**
 * Shell: compiles only; the GodSDK issue completes it.
 */
public class GodSDKWechatHelper {
    public static void onOpenWeiXinResult(boolean isSuccess) {
    }
}
