/*
 * Stand-in for the vivo union SDK (an outside service): the callback the game hands it.
 */
package com.vivo.unionsdk.open;

public interface VivoAccountCallback {
    void onVivoAccountLogin(String userName, String openId, String authToken);
    void onVivoAccountLoginCancel();
    void onVivoAccountLogout(int requestCode);
}
