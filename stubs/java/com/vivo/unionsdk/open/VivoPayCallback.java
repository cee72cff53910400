/*
 * Stand-in for the vivo union SDK (an outside service): the callback the game hands it.
 */
package com.vivo.unionsdk.open;

public interface VivoPayCallback {
    void onVivoPayResult(int resultCode, OrderResultInfo orderResultInfo);
}
