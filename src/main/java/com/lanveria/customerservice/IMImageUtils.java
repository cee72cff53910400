package com.lanveria.customerservice;

import android.content.Context;
import android.net.Uri;

/**
 * Shell: compiles only; the downloads and images issue completes it.
 */
public class IMImageUtils {
    public static String getPath(Context context, Uri uri, int requestCode) {
        return null;
    }
}
