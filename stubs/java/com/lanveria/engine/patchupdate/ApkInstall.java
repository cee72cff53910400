/*
 * Stand-in for the Lua engine's update installer: hands the downloaded APK to the system's
 * package installer, shared through the app's FileProvider.
 */
package com.lanveria.engine.patchupdate;

import android.content.Intent;

import androidx.core.content.FileProvider;

import com.lanveria.engine.made.AppActivity;

import java.io.File;

public class ApkInstall {
    public void startInstall(String apkPath) {
        AppActivity activity = AppActivity.mActivity;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(apkPath)),
                "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }
}
