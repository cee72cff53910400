package com.example.webrtc;

/**
 * 房间里的一个用户和他的语音通道号 (-1 为还没有通道)
 */
public class UserChannelBean {
    public int user_id;
    public int channel_num = -1;
}
