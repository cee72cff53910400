package com.lanveria.app;

import com.lanveria.engine.made.AppActivity;

/**
 * Shell: compiles only; the web views issue completes it.
 */
public class WebHanlder {
    public WebHanlder(AppActivity activity, EmbedWebView webView) {
    }

    public void setMid(int mid) {
    }

    public void setMoney(long money) {
    }

    public void addJSInterface() {
    }
}
