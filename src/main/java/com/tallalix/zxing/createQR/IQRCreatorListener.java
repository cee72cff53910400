package com.tallalix.zxing.createQR;

/**
 * Told by QRCreator whether the QR code image was written.
 */
public interface IQRCreatorListener {
    void onCreateQRCallBack(boolean isCreateSucceed);
}
