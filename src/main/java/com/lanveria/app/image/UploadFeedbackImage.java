package com.lanveria.app.image;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.enginejnqp.vivo.GameActivity;
import com.lanveria.util.JsonUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.TreeMap;

/**
 * Uploads a picture (Game 1247, and the pictures ChooseImageHandler prepares). Bundle keys:
 * <ul>
 * <li>imagePath: the picture's file</li>
 * <li>uploadUrl: where it goes, as the body of an HTTP POST (Content-Type image/*)</li>
 * <li>callLuaEvent: the Lua event told {"isSuccess":1|0,"imagePath":...,"response":the server's
 * answer}; success is an answer with status 200</li>
 * </ul>
 */
public class UploadFeedbackImage {
    private final String mImagePath;
    private final String mUploadUrl;
    private final String mLuaEvent;

    public UploadFeedbackImage(Activity activity, Bundle data) {
        mImagePath = data.getString("imagePath");
        mUploadUrl = data.getString("uploadUrl");
        mLuaEvent = data.getString("callLuaEvent");
    }

    public void doUploadPhotoAction() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String response = upload();
                if (TextUtils.isEmpty(mLuaEvent)) {
                    return;
                }
                GameActivity.mActivity.runOnLuaThread(new Runnable() {
                    @Override
                    public void run() {
                        TreeMap<String, Object> map = new TreeMap<String, Object>();
                        map.put("isSuccess", response != null ? 1 : 0);
                        map.put("imagePath", mImagePath);
                        map.put("response", response == null ? "" : response);
                        HandlerManager.getHandlerManager().luaCallEvent(mLuaEvent, new JsonUtil(map).toString());
                    }
                });
            }
        }, "UploadImage").start();
    }

    /** The server's answer, or null when the upload failed. */
    private String upload() {
        HttpURLConnection connection = null;
        try {
            byte[] image = Files.readAllBytes(new File(mImagePath).toPath());
            connection = (HttpURLConnection) new URL(mUploadUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", mImagePath.endsWith(".png") ? "image/png" : "image/jpeg");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(image);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    answer.write(buffer, 0, read);
                }
            }
            return answer.toString("UTF-8");
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
