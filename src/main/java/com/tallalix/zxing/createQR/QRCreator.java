/*
 * Writes QR code images on a new thread for each call, then reports success or failure through the
 * listener.
 */
package com.tallalix.zxing.createQR;

import android.graphics.Bitmap;

/**
 * Makes QR code images off the UI thread and tells the listener whether the file was written.
 */
public class QRCreator {
    private static final QRCreator INSTANCE = new QRCreator();

    public static QRCreator getInstance() {
        return INSTANCE;
    }

    public void createQR(final String content, final int sideLength, final String filePath, final Bitmap logo,
                         final IQRCreatorListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean created;
                try {
                    // The image is square, with sideLength used for both width and height.
                    created = QRCodeUtil.createQRImage(content, sideLength, sideLength, logo, filePath);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    created = false;
                }
                // Runs on the worker thread, not the UI thread.
                listener.onCreateQRCallBack(created);
            }
        }, "QRCreator").start();
    }
}
