package com.lanveria.entity.godsdk;

import android.app.Activity;
import android.content.Intent;

/**
 * Shell: compiles only; the GodSDK issue completes it.
 */
public class GodSDKHelper {
    private static final GodSDKHelper INSTANCE = new GodSDKHelper();

    public static GodSDKHelper getInstance() {
        return INSTANCE;
    }

    public void init() {
    }

    public void onCreate() {
    }

    public void AlipaySimpleCheckAccount(Activity activity) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onRestart() {
    }

    public void onDestroy() {
    }

    public void onNewIntent(Intent intent) {
    }
}
