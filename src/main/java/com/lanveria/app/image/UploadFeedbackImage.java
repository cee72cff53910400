package com.lanveria.app.image;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shell: compiles only; the downloads and images issue completes it.
 */
public class UploadFeedbackImage {
    public UploadFeedbackImage(Activity activity, Bundle data) {
    }

    public void doUploadPhotoAction() {
    }
}
