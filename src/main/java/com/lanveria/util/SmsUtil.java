package com.lanveria.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * 打开系统短信
 */
public class SmsUtil {

    /**
     * 打开短信编辑, 内容为 text, 由用户选择收件人
     */
    public static void OpenSms(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        intent.putExtra("sms_body", text);
        activity.startActivity(intent);
    }

    /**
     * 打开发给 phone 的短信编辑
     */
    public static void openSmsEdit(Activity activity, String phone) {
        activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone)));
    }
}
