/*
 * A static list of lifecycle listeners shared by the whole process. addListener registers each
 * listener once, and each static method walks the list in insertion order, passing its call on
 * unchanged. The list is a CopyOnWriteArrayList, so a listener can be added while a dispatch is
 * running. The running loop keeps to its snapshot, and the new listener only sees later calls.
 * Nothing removes a listener, so once added it stays for the life of the process.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;
import android.content.Intent;

import com.lanveria.godsdk.callback.ActivityLifeCycleListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the game activity's lifecycle to the plug-ins that GodSDK initializes.
 */
public class ActivityAgent {
    private static final List<ActivityLifeCycleListener> LISTENERS = new CopyOnWriteArrayList<ActivityLifeCycleListener>();

    public static void addListener(ActivityLifeCycleListener listener) {
        // Null listeners and ones already present (by equals) are ignored, so registering twice
        // does not double the callbacks.
        if (listener != null && !LISTENERS.contains(listener)) {
            LISTENERS.add(listener);
        }
    }

    public static void onCreate(Activity activity) {
        // A listener that throws ends the loop, and the listeners after it miss this call.
        for (ActivityLifeCycleListener listener : LISTENERS) {
            listener.onCreate(activity);
        }
    }

    public static void onStart(Activity activity) {
        for (ActivityLifeCycleListener listener : LISTENERS) {
            listener.onStart(activity);
        }
    }

    public static void onResume(Activity activity) {
        for (ActivityLifeCycleListener listener : LISTENERS) {
            listener.onResume(activity);
        }
    }

    public static void onPause(Activity activity) {
        for (ActivityLifeCycleListener listener : LISTENERS) {
            listener.onPause(activity);
        }
    }

    public static void onStop(Activity activity) {
        for (ActivityLifeCycleListener listener : LISTENERS) {
            listener.onStop(activity);
        }
    }

    public static void onRestart(Activity activity) {
        for (ActivityLifeCycleListener listener : LISTENERS) {
            listener.onRestart(activity);
        }
    }

    public static void onDestroy(Activity activity) {
        for (ActivityLifeCycleListener listener : LISTENERS) {
            listener.onDestroy(activity);
        }
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        for (ActivityLifeCycleListener listener : LISTENERS) {
            listener.onNewIntent(activity, intent);
        }
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityLifeCycleListener listener : LISTENERS) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }
}
