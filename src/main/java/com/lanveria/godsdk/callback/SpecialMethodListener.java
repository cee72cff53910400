/*
 * result is null when GodSDKAccount.callSpecialMethodOf reports a failed reflective call.
 */
package com.lanveria.godsdk.callback;

import java.util.Map;

/**
 * 特殊方法的结果
 */
public interface SpecialMethodListener {
    void onCallSuccess(CallbackStatus status, Map result);

    void onCallFailed(CallbackStatus status, Map result);
}
