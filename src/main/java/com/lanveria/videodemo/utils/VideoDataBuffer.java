/*
 * Keeps one process-wide record of a partly received record across reads: whether one is pending,
 * its full length, and the bytes received so far. Callers read and replace the fields through the
 * getters and setters, and reset starts over for a new connection.
 */
package com.lanveria.videodemo.utils;

/**
 * ClientVedio 拼包的状态: dataFin 为 true 时有一条没收完的记录, dataLength 是它的总长 (含 4 字节头,
 * 0 表示只收到了不完整的头), data 是已经收到的部分 (不为 null)
 */
public class VideoDataBuffer {
    private static final VideoDataBuffer INSTANCE = new VideoDataBuffer();

    private boolean dataFin = false;
    private int dataLength = 0;
    /**
     * Starts as an empty array, so getData never returns null before the first setData.
     */
    private byte[] data = new byte[0];

    public static VideoDataBuffer getInstance() {
        return INSTANCE;
    }

    public boolean getDataFin() {
        return dataFin;
    }

    public void setDataFin(boolean dataFin) {
        this.dataFin = dataFin;
    }

    public int getDataLength() {
        return dataLength;
    }

    public void setDataLength(int dataLength) {
        this.dataLength = dataLength;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /** 新连接从头开始 */
    public void reset() {
        // Sets all three fields back to their starting values together, so no leftover length or
        // bytes from an old connection mix with a new one.
        dataFin = false;
        dataLength = 0;
        data = new byte[0];
    }
}
