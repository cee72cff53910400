/*
 * Checks whether a runtime permission is held by the activity stored in Game.mActivity. One
 * variant also asks the user for the permission when it is missing. Both treat devices below
 * Android 6.0, a null or empty permission name and an empty request list as already granted.
 */
package com.lanveria.util;

import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lanveria.enginejnqp.vivo.Game;

public class PermissionUtil {

    /**
     * When the permission is missing, this starts a request for the whole list and returns false
     * at once. The user's answer arrives later through the activity's permission-result callback
     * carrying requestCode, so false means the permission is not granted yet, not that it was
     * refused.
     */
    public static boolean checkPrimission(String primission, String[] primissonList, int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        if (primission == null || primission.equals("") || primissonList.length < 1) {
            return true;
        }

        int checkResult = ContextCompat.checkSelfPermission(Game.mActivity, primission);
        if (checkResult != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(Game.mActivity, primissonList, requestCode);
            return false;
        }
        return true;
    }

    /**
     * This works like checkPrimission but never shows a request dialog, so it can be called
     * repeatedly without prompting the user.
     */
    public static boolean checkPrimissionValid(String primission, String[] primissonList, int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        if (primission == null || primission.equals("") || primissonList.length < 1) {
            return true;
        }

        int checkResult = ContextCompat.checkSelfPermission(Game.mActivity, primission);
        return checkResult != PackageManager.PERMISSION_GRANTED ? false : true;
    }
}
