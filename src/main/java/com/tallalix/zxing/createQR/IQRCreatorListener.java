package com.tallalix.zxing.createQR;

/**
 * Shell: compiles only; the QR issue completes it.
 */
public interface IQRCreatorListener {
    void onCreateQRCallBack(boolean isCreateSucceed);
}
