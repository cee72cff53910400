/*
 * Stand-in for the Lua engine's storage helper: the outer (shared) storage root.
 */
package com.lanveria.engine.made;

import android.os.Environment;

public class SystemInfo {
    public static String getOuterStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
