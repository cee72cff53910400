/*
 * Reads and writes the 4-byte big-endian length header that starts each record.
 */
package com.lanveria.videodemo.utils;

/**
 * 记录长度头的读写: 4 字节, 大端 (网络字节序)
 */
public class ProtoBufParser {
    public static int bytesToInt(byte[] src, int offset) {
        // The & 0xff stops sign extension, so byte -1 counts as 255. {0,0,1,2} gives 258. Needs
        // offset + 3 inside src.
        return ((src[offset] & 0xff) << 24) | ((src[offset + 1] & 0xff) << 16)
                | ((src[offset + 2] & 0xff) << 8) | (src[offset + 3] & 0xff);
    }

    public static byte[] intToBytes(int value) {
        // Each cast keeps the low 8 bits of the shifted value, so 258 gives {0,0,1,2}.
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }
}
