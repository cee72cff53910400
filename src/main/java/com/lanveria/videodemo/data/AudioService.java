/*
 * Keeps one process-wide voice session. startService creates the singleton, whose constructor
 * opens its own AudioUDP and starts a heartbeat thread, and release tears the session down.
 * getInstance returns null until startService has run, and again after release.
 */
package com.lanveria.videodemo.data;

import com.lanveria.videodemo.utils.ApiUtils;
import com.lanveria.videodemo.utils.LogUtils;

/**
 * 功能描述: 语音心跳包线程
 */
public class AudioService {

    private static final String TAG = "AudioService";
    private static AudioService mInstance = null;
    private static byte[] mLock = new byte[0];
    /*** 语音心跳包线程 **/
    private Thread mHearBeatThread = null;
    /*** 语音心跳标志 **/
    private boolean bBeating = false;
    /*** 语音的UDP线程 **/
    private AudioUDP mAudioUDP;

    public AudioService() {
        mAudioUDP = new AudioUDP();
        mHearBeatThread = new Thread(new AudioHearBeatThread());
        mHearBeatThread.setName("AudioHearBeatThread");
        mHearBeatThread.start();
    }

    /**
     * 功能描述：获取实例
     **/
    public static AudioService getInstance() {

        return mInstance;
    }

    /**
     * 功能描述：初始化语音通信
     **/
    public static void startService() {
        if (mInstance == null) {
            synchronized (mLock) {
                if (mInstance == null) {
                    mInstance = new AudioService();
                }
            }
        }
    }

    /**
     * 功能描述：析构
     **/
    public void release() {
        LogUtils.e(TAG, "关闭音频UDP连接，释放资源");
        mInstance = null;
        // Clearing bBeating ends the heartbeat loop only at its next check, which can be up to 30
        // seconds later because the sleep is not interrupted.
        bBeating = false;
        if (mAudioUDP != null) {
            mAudioUDP.Release();
        }

    }

    class AudioHearBeatThread implements Runnable {
        @Override
        public void run() {
            try {
                bBeating = true;
                //30秒发一次心跳
                while (bBeating) {
                    // Each heartbeat hands a five-byte zeroed array to ApiUtils.SendAudioData.
                    ApiUtils.SendAudioData(new byte[5], 0);
                    Thread.sleep(1000 * 30);
                }
            } catch (Exception e) {
            }
        }
    }
}
