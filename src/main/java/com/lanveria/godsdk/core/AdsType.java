/*
 * Names ad formats, each carrying a fixed integer code, 0 to 7 in declaration order.
 */
package com.lanveria.godsdk.core;

public enum  AdsType {
    AD_TYPE_BANNER(0),
    AD_TYPE_FULLSCREEN(1),
    AD_TYPE_MOREAPP(2),
    AD_TYPE_OFFERWALL(3),
    AD_TYPE_NATIVE(4),
    AD_TYPE_NATIVE_BANNER(5),
    AD_TYPE_SPLASH(6),
    AD_TYPE_NATIVE_SPLASH(7)
    ;

    private int mType;

    private AdsType(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }

    /**
     * Yields the constant's name, e.g. AD_TYPE_SPLASH, because toString is not overridden here.
     */
    public String getTypeString() {
        return this.toString();
    }
}
