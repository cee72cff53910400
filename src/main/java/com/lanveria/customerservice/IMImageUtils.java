package com.lanveria.customerservice;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class IMImageUtils {
    /**
     * The file of a picked picture where MediaStore still gives paths (below API 29): a file URI's
     * own path, else the content's DATA column; null when there is none. requestCode is the pick's.
     */
    public static String getPath(Context context, Uri uri, int requestCode) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return null;
    }
}
