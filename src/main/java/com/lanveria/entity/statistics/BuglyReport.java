/*
 * Starts the Bugly crash reporter with the application context of Game.mActivity, so init needs
 * that activity to be set already.
 */
package com.lanveria.entity.statistics;

import com.lanveria.enginejnqp.vivo.Game;
import com.tencent.bugly.crashreport.CrashReport;

/**
 * 崩溃上报 (Bugly)
 */
public class BuglyReport {
    private static final BuglyReport INSTANCE = new BuglyReport();

    public static BuglyReport getInstance() {
        return INSTANCE;
    }

    public void init() {
        CrashReport.initCrashReport(Game.mActivity.getApplicationContext());
    }
}
