/*
 * Maps a message body name to the number of the listener branch that handles it, looking only at
 * the simple name after the last dot. Null and unknown names give 0, and the numbers jump from 9
 * to 16.
 */
package com.lanveria.videodemo.utils;

/**
 * 消息体名称 (MessageHead.message_body_name, 消息的简单类名) 到监听器处理编号; 不认识的为 0
 */
public class ProbufTag {
    public static int GetMessageName(String bodyName) {
        if (bodyName == null) {
            return 0;
        }
        // With no dot, lastIndexOf gives -1 and the whole string is used. "a.b.VideoNotify" has
        // its last dot at index 3, so "VideoNotify" is matched and 2 is returned.
        switch (bodyName.substring(bodyName.lastIndexOf('.') + 1)) {
            case "LoginVideoRoomResponse":
                return 1;
            case "VideoNotify":
                return 2;
            case "EnterRoomNotify":
                return 3;
            case "LeaveRoomNotify":
                return 4;
            case "UpMicResponse":
                return 5;
            case "DownMicResponse":
                return 6;
            case "AudioNotify":
                return 7;
            case "UpMicNotify":
                return 8;
            case "DownMicNotify":
                return 9;
            case "MediaControlResponse":
                return 16;
            case "NotifyAudioCtrol":
                return 17;
            case "AudioCtrolResponse":
                return 18;
            default:
                return 0;
        }
    }
}
