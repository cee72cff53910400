/*
 * Stand-in for the vivo union SDK (an outside service, not rebuilt). Login answers with a local
 * account named by the system property "vivo.account" (default "vivo_player"; an empty name means
 * the player cancels). Exit asks in a plain dialog. Pay always answers unpaid (the player
 * cancels). There are never unfinished orders, so order queries report none. Real-name info
 * answers not verified. Reported roles and jumps are kept in REPORTED_ROLES and JUMPS.
 * Answers come on the main thread, as the SDK's do.
 */
package com.vivo.unionsdk.open;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class VivoUnionSDK {
    public static final List<VivoRoleInfo> REPORTED_ROLES = Collections.synchronizedList(new ArrayList<VivoRoleInfo>());
    public static final List<VivoConstants.JumpType> JUMPS = Collections.synchronizedList(new ArrayList<VivoConstants.JumpType>());

    private static final int PAY_CANCELLED = -1;
    private static final int QUERY_NOT_FOUND = 3;

    private static VivoAccountCallback sAccountCallback;

    private static void answer(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void registerAccountCallback(Activity activity, VivoAccountCallback callback) {
        sAccountCallback = callback;
    }

    public static void login(Activity activity) {
        final String name = System.getProperty("vivo.account", "vivo_player");
        final VivoAccountCallback callback = sAccountCallback;
        if (callback == null) {
            return;
        }
        answer(() -> {
            if (name.isEmpty()) {
                callback.onVivoAccountLoginCancel();
            } else {
                callback.onVivoAccountLogin(name, "openid-" + name, UUID.randomUUID().toString());
            }
        });
    }

    public static void exit(Activity activity, final VivoExitCallback callback) {
        new AlertDialog.Builder(activity)
                .setMessage("确定要退出游戏吗？")
                .setPositiveButton("退出", (dialog, which) -> callback.onExitConfirm())
                .setNegativeButton("取消", (dialog, which) -> callback.onExitCancel())
                .setCancelable(false)
                .show();
    }

    public static void payV2(Activity activity, VivoPayInfo info, VivoPayCallback callback) {
        answer(() -> callback.onVivoPayResult(PAY_CANCELLED, new OrderResultInfo(info.cpOrderNo, "", info.orderAmount)));
    }

    public static void payNowV2(Activity activity, VivoPayInfo info, VivoPayCallback callback, int paymentType) {
        payV2(activity, info, callback);
    }

    public static void registerOrderResultEventHandler(OrderResultEventHandler handler) {
    }

    public static void queryOrderResult(VivoQueryOrderInfo info, QueryOrderCallback callback) {
        answer(() -> callback.onResult(QUERY_NOT_FOUND, null));
    }

    public static void sendCompleteOrderNotification(OrderResultInfo info) {
    }

    public static void reportRoleInfo(VivoRoleInfo roleInfo) {
        REPORTED_ROLES.add(roleInfo);
    }

    public static void getRealNameInfo(Activity activity, VivoRealNameInfoCallback callback) {
        answer(() -> callback.onGetRealNameInfoSucc(false, 0));
    }

    public static void jumpTo(VivoConstants.JumpType type) {
        JUMPS.add(type);
    }
}
