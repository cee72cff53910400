/*
 * Shows a toast and keeps only the latest one, cancelling any toast it showed before.
 */
package com.lanveria.widget;

import android.content.Context;
import android.widget.Toast;

/**
 * 游戏里的提示: 新的提示替换还在显示的那条
 */
public class LanveriaToast {
    private static final LanveriaToast INSTANCE = new LanveriaToast();

    private Toast mToast;

    public static LanveriaToast getInstance() {
        return INSTANCE;
    }

    public void show(Context context, String text, int duration) {
        // Without this cancel, a new toast would wait behind the one still on screen.
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(context, text, duration);
        mToast.show();
    }
}
