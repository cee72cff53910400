package com.lanveria.customerservice;

import android.os.Message;
import android.text.TextUtils;

import com.lanveria.enginejnqp.vivo.Game;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Customer service's pictures, from Game's activity results 100 (album) and 101 (camera).
 * savePath is where the picture is wanted; whoever starts a pick sets it (the camera writes
 * there).
 */
public class ImageGallery {
    public static String savePath;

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
