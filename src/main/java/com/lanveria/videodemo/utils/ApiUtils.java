package com.lanveria.videodemo.utils;

import android.os.Handler;
import android.os.Looper;

import com.example.tutorial.VideoProto;
import com.google.protobuf.MessageLite;
import com.lanveria.videodemo.data.AudioUDP;
import com.lanveria.videodemo.data.ClientVedio;
import com.lanveria.videodemo.data.VideoUDP;
import com.lanveria.videodemo.listener.AudioRoomListener;
import com.lanveria.videosdk.LanveriaVoice;

import java.io.IOException;

/**
 * The SDK's requests to the room server. Each goes out as one record: [4-byte length counting
 * itself][VideoMessage], the VideoMessage's head naming the body by its simple message name.
 * Control requests go over the TCP connection (ClientVedio), media over UDP (the send queues of
 * AudioUDP and VideoUDP).
 */
public class ApiUtils {
    /** Wait before reconnecting a dropped control connection. */
    private static final long RECONNECT_DELAY_MS = 2000;

    public static byte[] record(MessageLite body) {
        byte[] message = VideoProto.VideoMessage.newBuilder()
                .setMessageHead(VideoProto.MessageHead.newBuilder().setMessageBodyName(body.getClass().getSimpleName()))
                .setMessageBody(body.toByteString())
                .build().toByteArray();
        return ByteUtils.append(ProtoBufParser.intToBytes(message.length + 4), message);
    }

    public static void loginVideoRoom(int appId, int uid, int width, int height, int roomId, int roomType, int netType,
                                      boolean openAudio, boolean openVideo) throws IOException {
        VideoProto.RoomType type = VideoProto.RoomType.forNumber(roomType);
        VideoProto.LoginVideoRoomRequest.Builder request = VideoProto.LoginVideoRoomRequest.newBuilder()
                .setAppId(appId).setUserId(uid).setVideoWidth(width).setVideoHeight(height).setRoomId(roomId)
                .setNetType(netType).setOpenAudio(openAudio).setOpenVideo(openVideo);
        if (type != null) {
            request.setRoomType(type);
        }
        ClientVedio.getInstance().writeData2Stream(record(request.build()));
    }

    public static void requestAudioControl(int uid, boolean open) {
        try {
            ClientVedio.getInstance().writeData2Stream(record(VideoProto.AudioCtrolRequest.newBuilder().setUserId(uid)
                    .setAudioControl(open ? VideoProto.AudioCtrol.AUDIO_SPEAK : VideoProto.AudioCtrol.AUDIO_SILENCE).build()));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Connects again to the room server of the live session and logs in again (message 57), on
     * the main thread after a short wait. Requests while one is waiting are dropped; a failed
     * attempt asks again.
     */
    public static void reconnectControlConnection() {
        synchronized (ApiUtils.class) {
            if (Constants.isOnRecontentAccess) {
                return;
            }
            Constants.isOnRecontentAccess = true;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Constants.isOnRecontentAccess = false;
                if (LanveriaVoice.getInstance() == null) {
                    return;
                }
                LogUtils.f("ApiUtils", "reconnect control connection");
                ClientVedio.getInstance().disconnect();
                VideoDataBuffer.getInstance().reset();
                ClientVedio.getInstance().connectAsyn(0, CacheRef.getInstance().mIP, CacheRef.getInstance().mPort,
                        new AudioRoomListener());
            }
        }, RECONNECT_DELAY_MS);
    }

    public static void SendAudioData(byte[] data, long timeStamp) {
        AudioUDP.mSendBuf.offer(record(VideoProto.AudioNotify.newBuilder()
                .setSendUserId(CacheRef.getInstance().getUserID())
                .setSeatId(CacheRef.getInstance().getSeatID())
                .setAudioDescript(VideoProto.AudioDescript.newBuilder().setTimeStamp(timeStamp))
                .setAudioData(com.google.protobuf.ByteString.copyFrom(data))
                .build()));
    }

    /** keyFrame 1 marks an I frame; orientation travels as frame_video_count. */
    public static void SendVideoData(byte[] data, int orientation, int index, long timeStamp, int keyFrame, int frameType,
                                     int frameValue) {
        VideoProto.VideoDescript.Builder descript = VideoProto.VideoDescript.newBuilder()
                .setFrameType(keyFrame == 1 ? VideoProto.FrameType.FRAME_I : VideoProto.FrameType.FRAME_P)
                .setFrameVideoValue(frameValue)
                .setFrameVideoCount(orientation)
                .setFrameVideoIndex(index)
                .setTimeStamp(timeStamp);
        VideoProto.FrameVideoType type = VideoProto.FrameVideoType.forNumber(frameType);
        if (type != null) {
            descript.setFrameVideoType(type);
        }
        VideoUDP.mSendBuf.offer(record(VideoProto.VideoNotify.newBuilder()
                .setSendUserId(CacheRef.getInstance().getUserID())
                .setSeatId(CacheRef.getInstance().getSeatID())
                .setVideoDescript(descript)
                .setVideoData(com.google.protobuf.ByteString.copyFrom(data))
                .build()));
    }
}
