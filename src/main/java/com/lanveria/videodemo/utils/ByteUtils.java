package com.lanveria.videodemo.utils;

public class ByteUtils {
    /**
     * 新数组: a 后接 b
     */
    public static byte[] append(byte[] a, byte[] b) {
        byte[] joined = new byte[a.length + b.length];
        System.arraycopy(a, 0, joined, 0, a.length);
        System.arraycopy(b, 0, joined, a.length, b.length);
        return joined;
    }
}
