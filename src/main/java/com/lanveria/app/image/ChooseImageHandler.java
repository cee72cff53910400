package com.lanveria.app.image;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shell: compiles only; the downloads and images issue completes it.
 */
public class ChooseImageHandler {
    private static ChooseImageHandler instance;

    public static ChooseImageHandler getInstance(Activity activity) {
        if (instance == null) {
            instance = new ChooseImageHandler();
        }
        return instance;
    }

    public void startUploadHeadImage(Bundle data) {
    }

    public void startUploadFeedbackImage(Bundle data) {
    }

    public void doTakePhoto() {
    }

    public void onTakePhotoFinish(Intent data) {
    }

    public void onPickPhotoFromGalleryFinish(Intent data) {
    }

    public void onSaveBitmap(Intent data) {
    }
}
