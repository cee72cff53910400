package com.lanveria.godsdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanveria.godsdk.core.utils.Operator;

/**
 * SIM 卡变化后重新读取运营商
 */
public class GodSDKSimStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GodSDK.getInstance().setOperator(Operator.getCurrentOperator(context));
    }
}
