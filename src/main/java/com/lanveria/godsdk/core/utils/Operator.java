package com.lanveria.godsdk.core.utils;

import android.content.Context;

/**
 * 运营商; idInServer 是 GodSDKPlugins.xml 中 cardType 使用的编号, 与 util/SimUtil 相同:
 * -1 无法识别 1 中国移动 2 中国联通 3 中国电信
 */
public enum Operator {
    NoneSimCard(-1), ChinaMobile(1), ChinaUnicom(2), ChinaTelecom(3);

    int idInServer;

    Operator(int idInServer) {
        this.idInServer = idInServer;
    }

    public int getIdInServer() {
        return idInServer;
    }

    public static Operator getCurrentOperator(Context context) {
        return getCurrentOperatorByMccMnc(context, SimUtils.getMccMncNumber(context));
    }

    public static Operator getCurrentOperatorByMccMnc(Context context, int mccmnc) {
        switch (mccmnc) {
            case 46000:
            case 46002:
            case 46007:
                return ChinaMobile;
            case 46001:
                return ChinaUnicom;
            case 46003:
                return ChinaTelecom;
            default:
                return NoneSimCard;
        }
    }
}
