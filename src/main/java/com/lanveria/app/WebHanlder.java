package com.lanveria.app;

import android.view.View;
import android.webkit.JavascriptInterface;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.engine.made.AppActivity;

/**
 * The embedded web page's way back to the game: addJSInterface() gives the page the object
 * "lanveria" with the methods marked @JavascriptInterface. They run on the web view's thread, so
 * view work goes to the UI thread and Lua work to the Lua thread.
 */
public class WebHanlder {
    public static final String JS_NAME = "lanveria";

    private final AppActivity mActivity;
    private final EmbedWebView mEmbedWebView;
    private int mMid;
    private long mMoney;

    public WebHanlder(AppActivity activity, EmbedWebView webView) {
        mActivity = activity;
        mEmbedWebView = webView;
    }

    public void setMid(int mid) {
        mMid = mid;
    }

    public void setMoney(long money) {
        mMoney = money;
    }

    public void addJSInterface() {
        mEmbedWebView.getWebView().addJavascriptInterface(this, JS_NAME);
    }

    /** The player's id. */
    @JavascriptInterface
    public int getMid() {
        return mMid;
    }

    /** The player's money. */
    @JavascriptInterface
    public long getMoney() {
        return mMoney;
    }

    @JavascriptInterface
    public void showBackButton(final boolean show) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mEmbedWebView.getBackBtn().setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    @JavascriptInterface
    public void changePosAndSize(final int x, final int y, final int w, final int h) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mEmbedWebView.changeWebViewPosAndSize(x, y, w, h);
            }
        });
    }

    @JavascriptInterface
    public void goBack() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mEmbedWebView.goBackWebView();
            }
        });
    }

    @JavascriptInterface
    public void close() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mEmbedWebView.delView(null);
            }
        });
    }

    /** Passes the page's result (JSON) to Lua as the event "onWebResult". */
    @JavascriptInterface
    public void sendResult(final String json) {
        mActivity.runOnLuaThread(new Runnable() {
            @Override
            public void run() {
                HandlerManager.getHandlerManager().luaCallEvent("onWebResult", json);
            }
        });
    }
}
