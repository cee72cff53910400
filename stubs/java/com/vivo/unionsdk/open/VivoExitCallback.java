/*
 * Stand-in for the vivo union SDK (an outside service): the callback the game hands it.
 */
package com.vivo.unionsdk.open;

public interface VivoExitCallback {
    void onExitConfirm();
    void onExitCancel();
}
