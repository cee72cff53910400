package com.lanveria.app.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * 在工作线程上执行任务, 完成后回到 UI 线程. showDialog 为 true 时, 执行期间显示带 tips 的等待框.
 */
public class ThreadTask {

    public static void start(final Activity activity, String tips, boolean showDialog, final OnThreadTask task) {
        final LanveriaProgressDialog dialog = showDialog ? LanveriaProgressDialog.show(activity, tips) : null;
        if (dialog != null) {
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        task.onUIBackPressed();
                    }
                    return false;
                }
            });
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                task.onThreadRun();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        task.onAfterUIRun();
                    }
                });
            }
        }, "ThreadTask").start();
    }
}
