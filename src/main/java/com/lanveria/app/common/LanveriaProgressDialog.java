package com.lanveria.app.common;

import android.content.Context;

import com.lanveria.widget.LoadingDialog;

/**
 * 进度框: 显示提示文字, 直到代码关闭
 */
public class LanveriaProgressDialog extends LoadingDialog {

    public LanveriaProgressDialog(Context context) {
        super(context);
    }

    public static LanveriaProgressDialog show(Context context, String tips) {
        LanveriaProgressDialog dialog = new LanveriaProgressDialog(context);
        dialog.showDialogForever(tips);
        return dialog;
    }
}
