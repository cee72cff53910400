/*
 * Creates, clears and deletes files and directories given as path strings. deleteDirectory and
 * clearDirectory call each other to remove a tree depth-first. A directory is emptied entry by
 * entry, each subdirectory is deleted recursively, and only then is the directory itself removed.
 * Deletion stops at the first entry that cannot be removed, so a failure can leave the tree partly
 * deleted.
 */
package com.lanveria.util;

import android.util.Log;

import com.lanveria.engine.made.SystemInfo;

import java.io.File;
import java.io.IOException;

public class SDCardUtil {
    public static void createDirectoryIfNotExist(String path) {
        File file = new File(path);
        if (file.exists() && file.isDirectory()) {
            return;
        }
        // mkdirs also creates any missing parent directories; its boolean result is not checked
        // here.
        file.mkdirs();
    }

    public static File createFileIfNotExist(String path) throws IOException {
        File file = new File(path);
        if (file.exists() && file.isFile()) {
            return file;
        }
        // createNewFile throws IOException when the parent directory does not exist, so the parent
        // may need createDirectoryIfNotExist first.
        file.createNewFile();
        return file;
    }

    public static boolean deleteDirectory(String absolutePath) {
        if (!absolutePath.endsWith(File.separator)) {
            absolutePath += File.separator;
        }

        File dirFile = new File(absolutePath);
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }

        // The directory must be emptied first because File.delete only removes empty directories.
        if (!clearDirectory(absolutePath)) {
            return false;
        }
        return dirFile.delete();
    }

    public static boolean clearDirectory(String absolutePath) {
        Log.i("===========LuoQing====================", "SDCardUtil.clearDirectory directoryPath = " + absolutePath);
        if (!absolutePath.endsWith(File.separator)) {
            absolutePath += File.separator;
        }

        File dirFile = new File(absolutePath);
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            //是否是目录
            Log.i("===========LuoQing====================", "SDCardUtil.clearDirectory !dirFile.exists() || !dirFile.isDirectory() ");
            return false;
        }

        // listFiles returns null on an I/O error or when the directory cannot be read, and that
        // case is reported as failure.
        File[] files = dirFile.listFiles();
        if (files == null) {
            return false;
        }
        if(files.length == 0){
            //文件夹为空
            Log.i("===========LuoQing====================", "SDCardUtil.clearDirectory 文件夹为空 ");
            return true;
        }else{
            boolean flag = true;
            // The loop stops at the first entry that fails and returns false, leaving later
            // entries in place. Each file goes to deleteFile, and each subdirectory goes back
            // through deleteDirectory.
            for (int i = 0; i < files.length; i++) {
                {
                    if (files[i].isFile()) {
                        Log.i("===========LuoQing====================", "SDCardUtil.clearDirectory 删除文件 ");
                        flag = deleteFile(files[i].getAbsolutePath());
                        if (!flag)
                            break;
                    } else {
                        Log.i("===========LuoQing====================", "SDCardUtil.clearDirectory 删除子目录 ");
                        flag = deleteDirectory(files[i].getAbsolutePath());
                        if (!flag)
                            break;
                    }

                }
            }
            Log.i("===========LuoQing====================", "clearDirectory result = " + flag);
            return flag;
        }
    }



    public static boolean deleteFile(String absolutePath) {
        Log.i("===========LuoQing====================", "SDCardUtil.deleteFile filePath = " + absolutePath);
        File file = new File(absolutePath);
        // A missing path or a directory gives false, which makes clearDirectory stop.
        if (!file.exists() || !file.isFile()) {
            return false;
        }

        file.delete();
        return true;
    }

    public static String getExternalStorageRootDirectory() {
        return SystemInfo.getOuterStoragePath();
    }
}
