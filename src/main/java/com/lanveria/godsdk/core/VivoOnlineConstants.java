/*
 * Holds the vivo app and CP identifiers, the pmode string, and the pay result codes that
 * VivoOnlineIAPSdk maps onto CallbackStatus.IAPStatus values.
 */
package com.lanveria.godsdk.core;

class VivoOnlineConstants {
    public static final int kNone = -1;
    public static final int kTrue = 1;
    public static final int kFalse = 0;
    public static final int EXCEPTION_CODE = -1;

    /**
     * Not final: VivoOnlineIAPSdk reads these two at call time for payments and order queries.
     */
    public static String VIVO_CP_ID = "YOUR_VIVO_CP_ID";						//您公司在VIVO上的cpid
    public static String VIVO_ONLINE_APPID = "YOUR_VIVO_APP_ID";						//您APP在VIVO上的AppId

    public static final String PMODE_THIRD = "889";                                                  			    //支付方式

    public interface PayStatus{
        int RESULT_CODE_SUCCESS = 0;
        int RESULT_CODE_CANCEL = -1;
        int RESULT_CODE_OTHER = -2;
        int RESULT_CODE_PARAMS_ERROR = -3;
        int RESULT_CODE_TIMEOUT = -4;
        int RESULT_CODE_NOT_COMPLETED = -5;
        int RESULT_CODE_INIT_FAILED = -6;
    }
}
