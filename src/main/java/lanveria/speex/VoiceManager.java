/*
 * Process-wide singleton that owns one playback service and one recorder, picking the Bluetooth
 * recorder or AudioRecordService from LanveriaVoice.mIsBlue. Received audio passes through two
 * static queues of 200 AudioBean entries each, and both are emptied when playback starts and on
 * release. release tears everything down and drops the singleton, so the next getInstance builds a
 * new manager.
 */
package lanveria.speex;

import com.lanveria.videodemo.bean.AudioBean;
import com.lanveria.videosdk.LanveriaVoice;

import java.util.concurrent.ArrayBlockingQueue;

public class VoiceManager {

    private static VoiceManager mInstance;
    private AudioRecordService mAudioRecord;
    private AudioPlayService mAudioPlay;
    public static ArrayBlockingQueue<AudioBean> mRecvBuffer = new ArrayBlockingQueue<AudioBean>(200);
    public static ArrayBlockingQueue<AudioBean> mRecvBufferExt = new ArrayBlockingQueue<AudioBean>(200);
    private static byte[] mLock = new byte[0];
    private static final String TAG = "AudioManager";

    /**
     * Double-checked creation guarded by the shared mLock array, so concurrent first calls build
     * one instance.
     */
    public static VoiceManager getInstance() {
        if (mInstance == null) {
            synchronized (mLock) {
                if (mInstance == null) {
                    mInstance = new VoiceManager();
                }
            }
        }

        return mInstance;
    }

    /**
     * 关闭播放
     */
    public void ReleaseAudioPlay() {
        if (mAudioPlay == null) {
            return;
        }

        mAudioPlay.release();
        mAudioPlay = null;
    }

    /**
     * 蓝牙录音
     */
    private BluetoothAudioRecordService mBlueAudioRecord;

    public void ReleaseAudioRecord() {

        // mIsBlue is read again here, so it must hold the same value as when StartAudioRecord ran.
        // Otherwise the recorder that was started is left running.
        if (LanveriaVoice.getInstance().mIsBlue) {
            if (mBlueAudioRecord == null) {
                return;
            }
            mBlueAudioRecord.release();
            mBlueAudioRecord = null;

        } else {
            if (mAudioRecord == null) {
                return;
            }
            mAudioRecord.release();
            mAudioRecord = null;
        }

    }

    /**
     * 播放 开始播放
     */
    public void StartAudioPlay() {
        // Packets queued in an earlier session are dropped before playback starts.
        mRecvBufferExt.clear();
        mRecvBuffer.clear();
        if (mAudioPlay == null) {
            mAudioPlay = new AudioPlayService();
        }
        mAudioPlay.startThread();

    }

    /**
     * 录音 开始采录
     */
    public void StartAudioRecord() {

        if (LanveriaVoice.getInstance().mIsBlue) {
            // 蓝牙录音在 SCO 连接后自行启动线程
            if (mBlueAudioRecord == null) {
                mBlueAudioRecord = new BluetoothAudioRecordService();
            }

        } else {
            if (mAudioRecord == null) {
                mAudioRecord = new AudioRecordService();
            }
            mAudioRecord.startThread();
        }

    }

    public void release() {
        mRecvBuffer.clear();
        mRecvBufferExt.clear();
        ReleaseAudioRecord();
        ReleaseAudioPlay();
        mInstance = null;
    }

    public EchoCancellation m_echo;
}
