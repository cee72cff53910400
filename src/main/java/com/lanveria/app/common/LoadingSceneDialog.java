package com.lanveria.app.common;

import android.content.Context;
import android.widget.TextView;

import com.lanveria.enginejnqp.vivo.R;
import com.lanveria.widget.LoadingDialog;

/**
 * 切换场景时的加载框, 显示标题, 由代码关闭
 */
public class LoadingSceneDialog extends LoadingDialog {
    private final String mTitle;

    public LoadingSceneDialog(Context context, String title) {
        super(context);
        mTitle = title;
        setCancelable(false);
    }

    @Override
    public void show() {
        super.show();
        ((TextView) findViewById(R.id.text)).setText(mTitle);
    }
}
