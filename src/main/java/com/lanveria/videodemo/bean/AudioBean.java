package com.lanveria.videodemo.bean;

/**
 * 收到的一帧语音: 编码数据, 时间戳, 说话人
 */
public class AudioBean {
    public byte[] m_buffer;
    public long timestamp;
    public int speaking_uid;
}
