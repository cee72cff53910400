package com.lanveria.app.debug;

import android.content.Context;
import android.os.Process;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * 调试包的崩溃处理: 未捕获的异常写入 files/crash/crash-时间.log, 再交给原来的处理者 (没有则结束进程)
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Context mContext;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    public CrashHandler(Context context) {
        mContext = context;
    }

    public void register() {
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        android.util.Log.e("CrashHandler", "uncaught exception in " + thread.getName(), ex);
        File dir = new File(mContext.getFilesDir(), "crash");
        dir.mkdirs();
        try (PrintWriter writer = new PrintWriter(new FileWriter(new File(dir, "crash-" + System.currentTimeMillis() + ".log")))) {
            writer.println("thread: " + thread.getName());
            ex.printStackTrace(writer);
        } catch (Exception e) {
            android.util.Log.e("CrashHandler", "crash log not written", e);
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        } else {
            Process.killProcess(Process.myPid());
        }
    }
}
