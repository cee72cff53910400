package com.lanveria.customerservice;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.lanveria.enginejnqp.vivo.Game;
import com.lanveria.enginejnqp.vivo.GameActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Customer service's pictures, from Game's activity results 100 (album) and 101 (camera).
 * savePath is where the picture is wanted; Lua's start (pickFromAlbum or takePhoto) sets it
 * (the camera writes there).
 */
public class ImageGallery {
    public static String savePath;

    /** Lua: the player picks a picture from the album (result 100), copied to path. */
    public static void pickFromAlbum(String path) {
        savePath = path;
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        GameActivity.mActivity.startActivityForResult(intent, 100);
    }

    /** Lua: the camera writes a picture to path through the app's FileProvider (result 101). */
    public static void takePhoto(String path) {
        savePath = path;
        Activity activity = GameActivity.mActivity;
        File file = new File(path);
        file.getAbsoluteFile().getParentFile().mkdirs();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, 101);
    }

    /**
     * Copies file to path (unless it is already there, or path is empty) and tells Lua through
     * Game's message 1279 (onCustomerServiceCallBack): {"isSuccess":1|0,"imagePath":...}.
     */
    public static void sendFileToLua(File file, String path) {
        File target = TextUtils.isEmpty(path) ? file : new File(path);
        boolean ok = true;
        try {
            if (!target.getAbsoluteFile().equals(file.getAbsoluteFile())) {
                target.getAbsoluteFile().getParentFile().mkdirs();
                Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            e.printStackTrace();
            ok = false;
        }
        TreeMap<String, Object> map = new TreeMap<String, Object>();
        map.put("isSuccess", ok && target.isFile() ? 1 : 0);
        map.put("imagePath", target.getAbsolutePath());
        Message message = Message.obtain();
        message.what = 1279;
        message.obj = new JSONObject(map).toString();
        Game.getGameHandler().sendMessage(message);
    }
}
