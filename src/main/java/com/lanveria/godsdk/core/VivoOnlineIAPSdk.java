/*
 * Drives vivo in-app payment and unfinished-order recovery for GodSDK. pay() parses a JSON string
 * into a VivoPayInfo and calls payV2 or payNowV2; mVivoPayCallback then turns the vivo result code
 * into an IAPListener success or failure on the main thread. checkVivoOrder registers a handler
 * that queries each unfinished order vivo reports, caches the found order in orderMaps by
 * transaction number, and tells the caller to deliver the goods. notifyVivoServer then looks the
 * order up by that number and confirms completion to vivo, so it acts only on orders
 * checkVivoOrder has already cached.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;
import android.text.TextUtils;

import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.IAPListener;
import com.lanveria.godsdk.callback.SpecialMethodListener;
import com.lanveria.godsdk.protocol.IAPPluginProtocol;
import com.vivo.unionsdk.open.OrderResultEventHandler;
import com.vivo.unionsdk.open.OrderResultInfo;
import com.vivo.unionsdk.open.QueryOrderCallback;
import com.vivo.unionsdk.open.VivoPayCallback;
import com.vivo.unionsdk.open.VivoPayInfo;
import com.vivo.unionsdk.open.VivoQueryOrderInfo;
import com.vivo.unionsdk.open.VivoUnionSDK;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VivoOnlineIAPSdk implements IAPPluginProtocol {
    /**
     * Replaced on each pay() call, so results from mVivoPayCallback go to the most recent
     * listener.
     */
    private IAPListener mPayListener;
    private VivoPayCallback mVivoPayCallback = new VivoPayCallback() {
        @Override
        public void onVivoPayResult(int resultCode, OrderResultInfo orderResultInfo) {
            GodSDK.getInstance().getDebugger().d("VivoOnlineIAPSdk onVivoPayResult, : "+resultCode+" ; orderResultInfo: "+orderResultInfo.toString());
            // Code 0 is success. The listed negative codes map to IAP statuses, and the vivo code
            // is kept as the sub status: for example, -3 gives PAY_ILLEGAL_PARAMS, sub -3 and the
            // message "参数错误...". Codes outside -6..0 reach default and send no callback.
            if (resultCode == VivoOnlineConstants.PayStatus.RESULT_CODE_SUCCESS) {
                responsePaySucceed(resultCode);
            } else {
               switch (resultCode) {
                   case VivoOnlineConstants.PayStatus.RESULT_CODE_CANCEL:
                       responsePayfailed(CallbackStatus.IAPStatus.PAY_CANCELED, resultCode, "取消支付...");
                       break;

                   case VivoOnlineConstants.PayStatus.RESULT_CODE_OTHER:
                       responsePayfailed(CallbackStatus.IAPStatus.PAY_FAILED, resultCode, "其他错误...");
                       break;

                   case VivoOnlineConstants.PayStatus.RESULT_CODE_PARAMS_ERROR:
                       responsePayfailed(CallbackStatus.IAPStatus.PAY_ILLEGAL_PARAMS, resultCode, "参数错误...");
                       break;

                   case VivoOnlineConstants.PayStatus.RESULT_CODE_TIMEOUT:
                       responsePayfailed(CallbackStatus.IAPStatus.PAY_TIMEOUT, resultCode, "支付结果请求超时...");
                       break;

                   case VivoOnlineConstants.PayStatus.RESULT_CODE_NOT_COMPLETED:
                       responsePayfailed(CallbackStatus.IAPStatus.PAY_FAILED, resultCode, "非足额支付（充值成功，未完成支付）...");
                       break;

                   case VivoOnlineConstants.PayStatus.RESULT_CODE_INIT_FAILED:
                       responsePayfailed(CallbackStatus.IAPStatus.PAY_FAILED, resultCode, "初始化失败...");
                       break;

                   default:
                       break;
               }
            }
        }
    };
    /**
     * Keyed by vivo transaction number. checkVivoOrder's query callback fills it and
     * notifyVivoServer reads it; no entries are removed in this class.
     */
    public Map<String, OrderResultInfo> orderMaps = new HashMap<String, OrderResultInfo>();

    @Override
    public String getPmode() {
        GodSDK.getInstance().getDebugger().i( "VivoIAPSdk getPmode");
        return VivoOnlineConstants.PMODE_THIRD;
    }

    @Override
    public String isLoginRequired() {
        GodSDK.getInstance().getDebugger().i( "VivoIAPSdk isLoginRequired");
        return null;
    }

    /**
     * The keys pname, udesc, pamount, pvivoSignature, pvivoOrder and userId are required; if one
     * is missing, or args is not valid JSON, getString throws. The catch then reports
     * PAY_ILLEGAL_PARAMS with sub -3. Optional fields default to empty strings.
     */
    @Override
    public void pay( Activity activity, String args, IAPListener mIAPListener) {
        // Stored before parsing, so even a parse failure is reported to this listener.
        mPayListener = mIAPListener;
        GodSDK.getInstance().getDebugger().i( "----VivoIAPSdk:args--params:"+args);
        try {
            JSONObject jsonResult = new JSONObject(args);
            String productName = jsonResult.getString("pname");
            String productDes = jsonResult.getString("udesc");
            String price = jsonResult.getString("pamount");
            String vivoSignature =  jsonResult.getString("pvivoSignature");
            String vivoOrder =  jsonResult.getString("pvivoOrder");
            String userId = jsonResult.getString("userId");

            // 0 selects payV2, and 1 or 2 go to payNowV2 with the value passed through. Any other
            // value starts no payment and sends no callback.
            int mPaymentType = jsonResult.optInt("paymentType", 0);         //0 用 payV2，1 或 2 用 payNowV2

            // Read from the key "blance" and passed to setBalance.
            String blance = jsonResult.optString("blance","");

            String notifyUrl = jsonResult.optString("notifyUrl","");
            String expireTime = jsonResult.optString("expireTime", "");
            String vipLevel = jsonResult.optString("vipLevel", "");
            String level = jsonResult.optString("level", "");
            String party = jsonResult.optString("party", "");
            String roleId = jsonResult.optString("roleId", "");
            String roleName = jsonResult.optString("roleName", "");
            String serverName = jsonResult.optString("serverName", "");
            String extInfo = jsonResult.optString("extInfo","");

            // The price is passed as the "pamount" string, userId becomes the ext uid, and the app
            // id comes from VivoOnlineConstants.
            VivoPayInfo payInfo = new VivoPayInfo.Builder()
                    .setAppId(VivoOnlineConstants.VIVO_ONLINE_APPID)
                    .setCpOrderNo(vivoOrder)
                    .setExtInfo(extInfo)
                    .setNotifyUrl(notifyUrl)
                    .setOrderAmount(price)
                    .setProductDesc(productDes)
                    .setProductName(productName)
                    .setBalance(blance)
                    .setVipLevel(vipLevel) //角色vip等级
                    .setRoleLevel(level) //角色等级
                    .setParty(party) //角色帮派
                    .setRoleId(roleId) //角色ID
                    .setRoleName(roleName) //角色名
                    .setServerName(serverName)   //区服名
                    .setVivoSignature(vivoSignature)
                    .setExpireTime(expireTime)
                    .setExtUid(userId)
                    .build();

            if(mPaymentType == 0){
                VivoUnionSDK.payV2(activity, payInfo, mVivoPayCallback);
            }else if(mPaymentType == 1 || mPaymentType == 2){
                VivoUnionSDK.payNowV2(activity, payInfo, mVivoPayCallback, mPaymentType);
            }
        } catch (Exception e) {
            // Catches any exception here, including one from the builder or the pay call, and
            // reports it as illegal parameters.
            GodSDK.getInstance().getDebugger().e("VivoOnlineIAPSdk pay exception: "+e.getMessage());
            responsePayfailed(CallbackStatus.IAPStatus.PAY_ILLEGAL_PARAMS, VivoOnlineConstants.PayStatus.RESULT_CODE_PARAMS_ERROR, "参数错误...");
        }
    }

    /**
     * Sends main status PAY_SUCCESS with the vivo code (0 from the callback) as the sub status,
     * together with the pmode.
     */
    public void responsePaySucceed(final int code) {
        GodSDK.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mPayListener != null) {
                    CallbackStatus payCallbackStatus = CallbackStatus.obtain();
                    payCallbackStatus.setMainStatus(CallbackStatus.IAPStatus.PAY_SUCCESS);
                    payCallbackStatus.setSubStatus(code);
                    payCallbackStatus.setMsg("ViVOnline pay success");
                    mPayListener.onPaySuccess(payCallbackStatus, getPmode());
                }
            }
        });
    }

    /**
     * The default message "ViVOnline pay failed:" plus subCode is replaced by msg when msg is
     * non-empty, so a null or empty msg keeps the default.
     */
    public void responsePayfailed(final int mainCode, final int subCode, final String msg) {
        GodSDK.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mPayListener != null) {
                    CallbackStatus payCallbackStatus = CallbackStatus.obtain();
                    payCallbackStatus.setMainStatus(mainCode);
                    payCallbackStatus.setSubStatus(subCode);
                    payCallbackStatus.setMsg("ViVOnline pay failed:"+subCode);
                    if (!TextUtils.isEmpty(msg)) {
                        payCallbackStatus.setMsg(msg);
                    }
                    mPayListener.onPayFailed(payCallbackStatus, getPmode());
                }
            }
        });
    }

    /**
     * Registers a handler instead of querying at once: vivo calls process for each unfinished
     * order it reports, and "signature" is read from args at that time. Only query code 3 sends
     * CALL_FAILED; other non-zero codes, or code 0 with a null order, send nothing.
     */
    public void checkVivoOrder(final Map<String, Object> args, final SpecialMethodListener listener) {
        VivoUnionSDK.registerOrderResultEventHandler(new OrderResultEventHandler() {
            @Override
            public void process(OrderResultInfo orderInfo) {
                GodSDK.getInstance().getDebugger().i("未完成订单: "+orderInfo.toString());
                final String signature = (String)args.get("signature");
                //查询未完成订单结果
                VivoUnionSDK.queryOrderResult(getQueryOrderInfo(orderInfo, signature), new QueryOrderCallback() {
                    @Override
                    public void onResult(int resultCode, OrderResultInfo orderInfo) {
                        if (resultCode != 0) {
                            if (resultCode == 3) {
                                responseSpecialMethod(CallbackStatus.SpecialMethodStatus.CALL_FAILED, "查询订单接口失败", null, listener);
                            }
                        } else if (orderInfo != null) {
                            //缓存订单，供 notifyVivoServer 使用
                            orderMaps.put(orderInfo.getTransNo(), orderInfo);
                            // The transaction number returned as pvivoOrder is the key
                            // notifyVivoServer looks up in orderMaps.
                            Map<String, Object> retMap = new HashMap<String, Object>();
                            retMap.put("pvivoOrder", orderInfo.getTransNo());
                            responseSpecialMethod(CallbackStatus.SpecialMethodStatus.CALL_SUCCESS, "查询到订单成功，游戏需要进行补单", retMap, listener);
                        }
                    }
                });
            }
        });
    }

    /**
     * Looks up the cached order by args "pvivoOrder". If checkVivoOrder has not cached it, nothing
     * is sent and the listener gets no callback. Success is reported right after the send call,
     * without waiting for a reply from vivo.
     */
    public void notifyVivoServer(Map<String, Object> args, final SpecialMethodListener listener) {
        String orderNo = (String)args.get("pvivoOrder");
        OrderResultInfo orderInfo = orderMaps.get(orderNo);
        if (orderInfo != null) {
            VivoUnionSDK.sendCompleteOrderNotification(orderInfo);
            responseSpecialMethod(CallbackStatus.SpecialMethodStatus.CALL_SUCCESS, "通知Vivo服务器成功", null, listener);
        }
    }

    /**
     * Builds the query from the order's own cp order number, transaction number and price, the
     * caller's signature, and the configured app and CP ids.
     */
    public VivoQueryOrderInfo getQueryOrderInfo(OrderResultInfo orderInfo, String signature) {
        //查单逻辑
        VivoQueryOrderInfo.Builder queryOrderInfo = new VivoQueryOrderInfo.Builder(signature);
        queryOrderInfo
                .appId(VivoOnlineConstants.VIVO_ONLINE_APPID)
                .cpId(VivoOnlineConstants.VIVO_CP_ID)
                .cpOrderNumber(orderInfo.getCpOrderNumber())
                .orderNumber(orderInfo.getTransNo())
                .orderAmount(orderInfo.getProductPrice());
        return queryOrderInfo.build();
    }

    /**
     * Uses statusTag as both main and sub status and attaches result as extras when it is
     * non-null. CALL_SUCCESS goes to onCallSuccess and any other value to onCallFailed, on the
     * main thread and only when the listener is non-null.
     */
    public void responseSpecialMethod(final int statusTag, final String msg, final Map<String, Object> result, final SpecialMethodListener mSpecialMethodListener) {
        GodSDK.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mSpecialMethodListener != null) {
                    CallbackStatus status = CallbackStatus.obtain();
                    status.setMainStatus(statusTag);
                    status.setSubStatus(statusTag);
                    status.setMsg(msg);
                    if (result != null) {
                        status.setExtras(result);
                    }
                    if (statusTag == CallbackStatus.SpecialMethodStatus.CALL_SUCCESS) {
                        mSpecialMethodListener.onCallSuccess(status, result);
                    } else {
                        mSpecialMethodListener.onCallFailed(status, result);
                    }
                }
            }
        });
    }
}
