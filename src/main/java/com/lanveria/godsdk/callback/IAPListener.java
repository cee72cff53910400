/*
 * GodSDKIAP also calls onPayFailed itself when the pay mode is unknown.
 */
package com.lanveria.godsdk.callback;

/**
 * 支付结果, pmode 为支付方式
 */
public interface IAPListener {
    void onPaySuccess(CallbackStatus status, String pmode);

    void onPayFailed(CallbackStatus status, String pmode);
}
