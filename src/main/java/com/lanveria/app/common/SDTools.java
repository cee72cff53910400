package com.lanveria.app.common;

import android.os.Environment;

public class SDTools {
    /**
     * 外部存储已挂载并可写
     */
    public static boolean isExternalStorageWriteable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
