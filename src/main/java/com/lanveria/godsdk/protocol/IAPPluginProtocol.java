package com.lanveria.godsdk.protocol;

import android.app.Activity;

import com.lanveria.godsdk.callback.IAPListener;

/**
 * 插件的支付部分
 */
public interface IAPPluginProtocol {
    /** 支付方式 */
    String getPmode();

    String isLoginRequired();

    /** args 为支付参数的 JSON */
    void pay(Activity activity, String args, IAPListener listener);
}
