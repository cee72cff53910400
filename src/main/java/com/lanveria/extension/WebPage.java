/*
 * Parses the url field and opens it with an ACTION_VIEW intent. Bad JSON or a missing url is only
 * logged, and nothing opens.
 */
package com.lanveria.extension;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用系统浏览器打开网页, json 为 {"url":"..."}
 */
public class WebPage {
    public static void load(Activity activity, String json) {
        try {
            String url = new JSONObject(json).getString("url");
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
