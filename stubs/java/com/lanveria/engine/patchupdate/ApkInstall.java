/*
 * Stand-in for the Lua engine's update installer: hands the downloaded APK to the system's
 * package installer.
 */
package com.lanveria.engine.patchupdate;

import android.content.Intent;
import android.net.Uri;

import com.lanveria.engine.made.AppActivity;

import java.io.File;

public class ApkInstall {
    public void startInstall(String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppActivity.mActivity.startActivity(intent);
    }
}
