package com.tallalix.zxing.createQR;

import android.graphics.Bitmap;

/**
 * Shell: compiles only; the QR issue completes it.
 */
public class QRCreator {
    private static final QRCreator INSTANCE = new QRCreator();

    public static QRCreator getInstance() {
        return INSTANCE;
    }

    public void createQR(String content, int sideLength, String filePath, Bitmap logo, IQRCreatorListener listener) {
    }
}
