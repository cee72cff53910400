package com.lanveria.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.lanveria.videodemo.utils.LogUtils;

/**
 * 录音线程：8 kHz 单声道 16 位，每次读 30 ms（480 字节）交给 AudioEncoder 编码
 *
 */
public class AudioRecorder implements Runnable {
	private static final int RATE = 8000;
	private static final int FRAME_BYTES = 480;
	private AudioRecord audioRecord;
	private volatile boolean isRecording = false;
	private Thread recordThread;

	/**
	 * 开始录音，同时启动编码线程
	 */
	public void startRecording() {
		if (isRecording) {
			return;
		}
		int minBufSize = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufSize, FRAME_BYTES) * 10);
		isRecording = true;
		AudioEncoder.getInstance().startEncoding();
		recordThread = new Thread(this);
		recordThread.start();
	}

	/**
	 * 结束录音和编码; the recording thread has released the recorder before this returns.
	 */
	public void stopRecording() {
		isRecording = false;
		if (recordThread != null) {
			try {
				recordThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		AudioEncoder.getInstance().stopEncoding();
	}

	@Override
	public void run() {
		AudioRecord record = audioRecord;
		record.startRecording();
		byte[] buffer = new byte[FRAME_BYTES];
		while (isRecording) {
			int size = record.read(buffer, 0, FRAME_BYTES);
			if (size > 0 && isRecording) {
				AudioEncoder.getInstance().addData(buffer, size);
			}
		}
		record.stop();
		record.release();
		LogUtils.e("ILBC", "end recording");
	}
}
