package com.lanveria.entity.secrecy;

/**
 * Shell: compiles only; the web views issue completes it.
 */
public class SecrecyViewUtil {
    private static final SecrecyViewUtil INSTANCE = new SecrecyViewUtil();

    public static SecrecyViewUtil getInstance() {
        return INSTANCE;
    }

    public void init(String data) {
    }

    public void delView() {
    }

    public void hideWebView() {
    }
}
