package com.lanveria.godsdk.core.utils;

import android.content.Context;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * HTTP 请求. 结果 Bundle: "code" 状态码, "body" 回复内容; 请求失败时为 null
 */
public class HttpUtils {
    private static final int TIMEOUT_MS = 15000;

    public HttpUtils(Context context) {
    }

    public Bundle doGet(String url) {
        return request(url, null);
    }

    /** 地址中 ? 之后的参数作为表单内容 POST 出去 */
    public Bundle doPost(String url) {
        int query = url.indexOf('?');
        return query < 0 ? request(url, "") : request(url.substring(0, query), url.substring(query + 1));
    }

    private Bundle request(String url, String form) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (form != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            Bundle result = new Bundle();
            result.putInt("code", connection.getResponseCode());
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = stream.read(buffer)) != -1) {
                        body.write(buffer, 0, read);
                    }
                }
            }
            result.putString("body", body.toString("UTF-8"));
            return result;
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
