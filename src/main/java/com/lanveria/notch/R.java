package com.lanveria.notch;

public final class R {
    private R() {}

    public static final class string {
        public static final int _notch_app_name = 2131492864;

        private string() {}
    }
}
