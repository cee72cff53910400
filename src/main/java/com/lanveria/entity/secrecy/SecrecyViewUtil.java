/*
 * Shows the URL from a Lua JSON string in a full-screen WebView added over the current AppActivity
 * content, with a back button that removes it again. The one instance keeps the layout and WebView
 * of the page now on screen. init removes any earlier page before building a new one, and delView
 * takes the current one down. Both fields are null whenever no page is shown.
 */
package com.lanveria.entity.secrecy;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.lanveria.engine.made.AppActivity;
import com.lanveria.enginejnqp.vivo.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The secrecy (privacy) page over the game. Lua sends {"url": "..."}; the page fills the screen,
 * with the back button in its top left corner to close it.
 */
public class SecrecyViewUtil {
    private static final SecrecyViewUtil INSTANCE = new SecrecyViewUtil();

    private FrameLayout mLayout;
    private WebView mWebView;

    public static SecrecyViewUtil getInstance() {
        return INSTANCE;
    }

    public void init(String data) {
        String url;
        try {
            // Bad JSON or a missing url key is only logged. Nothing new is shown, and any page
            // already open stays in place.
            url = new JSONObject(data).getString("url");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // Removes the previous page first, so repeated calls do not stack two overlays.
        delView();
        AppActivity activity = AppActivity.mActivity;
        mWebView = new WebView(activity);
        mWebView.setBackgroundColor(Color.WHITE);
        // 与隐私协议弹框一样, 不运行页面脚本
        mWebView.getSettings().setJavaScriptEnabled(false);
        mLayout = new FrameLayout(activity);
        mLayout.addView(mWebView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ImageButton back = new ImageButton(activity);
        back.setBackgroundResource(R.drawable.back_btn);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delView();
            }
        });
        // The button is 93 by 93 pixels. FrameLayout puts a child in the top left by default, and
        // the button sits over the WebView because it is added after it.
        mLayout.addView(back, new FrameLayout.LayoutParams(93, 93));
        activity.addContentView(mLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mWebView.loadUrl(url);
    }

    /**
     * A second call finds mLayout null and only clears the fields again.
     */
    public void delView() {
        if (mLayout != null) {
            ((ViewGroup) mLayout.getParent()).removeView(mLayout);
            mWebView.destroy();
        }
        mLayout = null;
        mWebView = null;
    }

    /**
     * Only hides the page; the view stays attached and loaded until delView runs.
     */
    public void hideWebView() {
        if (mWebView != null) {
            mWebView.setVisibility(View.INVISIBLE);
        }
    }
}
