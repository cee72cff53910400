/*
 * Lifecycle calls a plug-in receives. ActivityAgent keeps the registered listeners and calls the
 * matching method on each one with the game activity.
 */
package com.lanveria.godsdk.callback;

import android.app.Activity;
import android.content.Intent;

/**
 * 插件接收的 Activity 生命周期
 */
public interface ActivityLifeCycleListener {
    void onCreate(Activity activity);

    void onStart(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onStop(Activity activity);

    void onRestart(Activity activity);

    void onDestroy(Activity activity);

    void onNewIntent(Activity activity, Intent newIntent);

    /**
     * Every listener receives every result, so each one must check requestCode itself.
     */
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
