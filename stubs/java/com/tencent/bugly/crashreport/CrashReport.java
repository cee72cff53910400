/*
 * Stand-in for the Bugly crash-report service (an outside service, not rebuilt): it only notes
 * that reporting was started. Uncaught exceptions are left to the app's own handler.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {
    private static Context sContext;

    public static void initCrashReport(Context context) {
        sContext = context;
    }
}
