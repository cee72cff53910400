package com.lanveria.videodemo.bean;

/**
 * 收到的一帧视频: H.264 数据, 时间戳, 类型, 发送人, 是否显示
 */
public class VedioBean {
    public byte[] message;
    public long timestamp;
    public int vedioType;
    public int recording_uid;
    public boolean bShow;
}
