/*
 * Stand-in for the Lua engine's device manager. It keeps no device of its own, so it never takes
 * an activity result.
 */
package com.lanveria.engine.device;

import android.app.Activity;
import android.content.Intent;

public class Device {
    private static final Device INSTANCE = new Device();

    public static Device getInstance() {
        return INSTANCE;
    }

    public void init(Activity activity, int width, int height) {
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
