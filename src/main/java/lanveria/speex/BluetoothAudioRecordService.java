/*
 * Captures microphone audio over a Bluetooth SCO link in 20 ms frames, feeds each frame to an
 * AudioEncoder and sends the encoded data with ApiUtils.SendAudioData. Construction only registers
 * a broadcast receiver. Once SCO reports connected, the receiver builds the AudioRecord, signals
 * BLUETOOTH_INIT_SUCC through the LanveriaVoice message handler and starts the worker thread. That
 * thread's run loop reads, encodes and sends until release clears bRunning. mute and demute only
 * switch the sending step on or off, so capture and encoding go on while muted.
 */
package lanveria.speex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.lanveria.videodemo.utils.ApiUtils;
import com.lanveria.videodemo.utils.CacheRef;
import com.lanveria.videodemo.utils.Constants;
import com.lanveria.videodemo.utils.LogUtils;
import com.lanveria.videosdk.LanveriaVoice;
import com.example.tutorial.VideoProto;

/**
 * 蓝牙录音
 *
 */
public class BluetoothAudioRecordService extends Thread {
    /**
     * Set true only by the receiver once SCO is connected; release sets it false, which ends the
     * run loop after its current pass.
     */
    private boolean bRunning = false;
    protected int mSampleRate = 8000;
    /**
     * 160 samples at 8000 Hz is 20 ms of audio, the same as mFramePeriod.
     */
    protected int mFrameSize = 160;
    /**
     * 1000 / 20 gives 50 frames per second, so mFramePeriod below is 1000 / 50 = 20 ms.
     */
    protected int mFrameRate = 1000 / 20;
    protected int mFramePeriod = 1000 / mFrameRate;

    /**
     * Thread that executes run; startThread creates it only while it is still null.
     */
    private volatile Thread runner;

    private AudioEncoder mAudioEncoder;
    protected AudioRecord m_in_rec;
    public static int m = 0;
    public AudioManager mAudioManager = null;
    private BroadcastReceiver mScoReceiver;
    private final Context mScoContext = LanveriaVoice.getInstance().mActivity;

    public BluetoothAudioRecordService() {
        // Needs LanveriaVoice.getInstance().mActivity to be set. Recording does not start here: the
        // receiver below builds the AudioRecord and starts the thread only after SCO reports
        // connected.
        mAudioManager = (AudioManager) LanveriaVoice.getInstance().mActivity.getSystemService(Context.AUDIO_SERVICE);
        // 监听服务是否连接上了
        LanveriaVoice.getInstance().mActivity.registerReceiver(
                mScoReceiver = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        int audioStatus = intent.getIntExtra(
                                AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                        if (AudioManager.SCO_AUDIO_STATE_CONNECTED == audioStatus) {
                            // 如果没开启经典蓝牙模式，则开启，这是是为了通用性的兼容
                            mAudioManager.setBluetoothScoOn(true);
                            mAudioManager.adjustVolume(AudioManager.ADJUST_RAISE, 0);

                            // The record buffer is ten times the platform minimum for 8 kHz mono
                            // 16-bit PCM, which leaves headroom when the loop reads late.
                            int bufferSize_in = AudioRecord.getMinBufferSize(
                                    mSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                    AudioFormat.ENCODING_PCM_16BIT);
                            m_in_rec = new AudioRecord(
                                    MediaRecorder.AudioSource.MIC, mSampleRate,
                                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                    AudioFormat.ENCODING_PCM_16BIT,
                                    bufferSize_in * 10);
                            context.unregisterReceiver(this);// 必须取消注册，不管有没有成功过
                            LanveriaVoice.getInstance()
                                    .mMessageHandler
                                    .sendEmptyMessage(Constants.BLUETOOTH_INIT_SUCC);
                            // bRunning must be true before startThread, because run checks it once
                            // to decide whether to start recording or to release the encoder at
                            // once.
                            bRunning = true;
                            startThread();
                        } else {
                            try {
                                // Any state other than connected, including the -1 default when
                                // the extra is missing, waits 500 ms and then asks for SCO again.
                                // Because the receiver was registered without a Handler, this
                                // sleep blocks the main thread.
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // 如果没有连接上，再试一次
                            mAudioManager.startBluetoothSco();
                        }
                    }
                }, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED));
        // Starts unmuted, so encoded packets are sent as soon as the loop produces them.
        muteflag = false;
    }

    private void free() {
        // 录音
        if (m_in_rec != null) {
            m_in_rec.stop();
        }
    }

    /**
     * Attenuates len samples in place from out_offset: samples beyond ±6350 are divided by 4 and
     * the rest by 2, so 8000 becomes 2000 and 4000 also becomes 2000. The shifts round toward
     * negative infinity, so -3 becomes -2.
     */
    void calc2(short[] out, int out_offset, int len) { // 音量衰减
        int i;
        for (i = 0; i < len; i += 1) {
            if (out[i + out_offset] > 6350) {
                out[i + out_offset] = (short) (out[i + out_offset] >> 2);
            } else if (out[i + out_offset] < -6350) {
                out[i + out_offset] = (short) (out[i + out_offset] >> 2);
            } else {
                out[i + out_offset] = (short) (out[i + out_offset] >> 1);
            }
        }
    }

    /**
     * Amplifies len samples in place: samples within ±6350 are doubled and larger ones are clamped
     * to ±12700, so 3000 becomes 6000 and 7000 becomes 12700. Since 2 × 6350 = 12700, the result
     * stays within ±12700 and cannot overflow a short.
     */
    void calc3(short[] out, int out_offset, int len) { // 音量增强
        int i;
        for (i = 0; i < len; i += 1) {
            if (out[i + out_offset] > 6350) {
                out[i + out_offset] = (short) 12700;
            } else if (out[i + out_offset] < -6350) {
                out[i + out_offset] = (short) -12700;
            } else {
                out[i + out_offset] = (short) (out[i + out_offset] << 1);
            }
        }
    }

    /**
     * When true, run still reads and encodes every frame but skips SendAudioData.
     */
    protected boolean muteflag;

    public void demute() {
        muteflag = false;
    }

    public void mute() {
        muteflag = true;
    }

    /**
     * bRunning is cleared first, so the run loop stops after its current iteration, while the
     * encoder, SCO and the AudioRecord are released here.
     */
    public void release() {
        LogUtils.e("Audio Record", "关闭语音编码资源");
        bRunning = false;
        if (mAudioEncoder != null) {
            mAudioEncoder.release();

        }

        if (mAudioManager.isBluetoothScoOn()) {
            mAudioManager.setBluetoothScoOn(false);
            mAudioManager.stopBluetoothSco();
        }

        if (m_in_rec != null) {
            m_in_rec.release();
            m_in_rec = null;
        } else {
            // SCO never connected, so the receiver is still registered.
            mScoContext.unregisterReceiver(mScoReceiver);
        }
    }

    long last_tx_time = 0;
    long next_tx_delay;
    long now;
    int sync_adj = 2;

    @Override
    public void run() {
        byte[] audio;
        int len;
        // One read fills up to 160 samples, which is one 20 ms frame.
        short[] audio_in = new short[mFrameSize];

        short[] out = new short[mFrameSize / 2];
        short[] out_tx = new short[mFrameSize / 2];
        short[] recordSamples = new short[mFrameSize];
        short[] playSamples = new short[mFrameSize];
        audio = new byte[mFrameSize];
        mAudioEncoder = new AudioEncoder();
        mAudioEncoder.startThread();
        // bRunning is false here only if release ran between the receiver starting the thread and
        // this point. In that case the encoder just started is released and the loop below is
        // skipped.
        if (bRunning) {
            m_in_rec.startRecording();
        } else {
            mAudioEncoder.release();
        }

        while (bRunning) {
            try {

                // The capture time for the delay log below is taken just before the blocking read.
                WebRtcUtils.t_capture = System.currentTimeMillis();
                len = m_in_rec.read(audio_in, 0, 160);
                // A zero or negative count (no data, or an AudioRecord error code) waits 10 ms and
                // retries without encoding.
                if (len <= 0) {
                    Thread.sleep(10);
                    continue;
                }

                LogUtils.d("AudioRecord", "record len = " + len + " audio_in =" + audio_in.length);
                // Taken after the read and passed to SendAudioData as the packet's timestamp.
                long time = System.currentTimeMillis();
                // In these two room types the captured frame goes straight to the encoder.
                if (CacheRef.getInstance().getRoomType() == VideoProto.RoomType.S_AUDIO_N_VIDEO_ROOM
                        || CacheRef.getInstance().getRoomType() == VideoProto.RoomType.S_AUDIO_M_VIDEO_ROOM) {
                    mAudioEncoder.putData(System.currentTimeMillis(), audio_in, 0, audio_in.length);
                } else {
                    WebRtcUtils.t_process = System.currentTimeMillis();
                    // Delay estimate used only for logging: t_value plus the time since just
                    // before the read. For example, t_value 40 with 15 ms elapsed logs 55.
                    long timeLong = WebRtcUtils.t_value + (WebRtcUtils.t_process - WebRtcUtils.t_capture);
                    Log.d("AudioDelay", "t_value=" + WebRtcUtils.t_value + " t_=" + (WebRtcUtils.t_process - WebRtcUtils.t_capture));
                    Log.d("AudioDelay", "delay timelong is " + timeLong);
                    mAudioEncoder.putData(System.currentTimeMillis(), playSamples, 0, playSamples.length);
                }

                // getData is called only after isGetData reports data, so a frame that produced no
                // encoded output sends nothing.
                if (!muteflag && mAudioEncoder.isGetData()) {
                    try {
                        ApiUtils.SendAudioData(mAudioEncoder.getData(), time);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                // Fixed 10 ms pause after each frame, added to the time the read itself blocks.
                Thread.sleep(10);
                LogUtils.d("AudioRecord", "FIN");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts at most one worker: release does not clear runner, so later calls on the same object
     * do nothing.
     */
    public void startThread() {
        if (runner == null) {
            runner = new Thread(this);
            runner.start();
        }
    }

}
