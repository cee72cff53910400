/*
 * Starts, on the first startService call, its own VideoUDP link and a heartbeat thread that every
 * 30 seconds sends a 5-byte zero array through ApiUtils.SendVideoData with fixed arguments.
 * getInstance returns null until startService runs and again after release, which stops the
 * heartbeat and releases the UDP link.
 */
package com.lanveria.videodemo.data;

import com.lanveria.videodemo.utils.ApiUtils;
import com.lanveria.videodemo.utils.LogUtils;

public class VideoService {
	private static final String TAG = "VideoService";
	private static VideoService mInstance = null;
	private static byte[] mLock = new byte[0];
	private Thread mHearBeatThread = null;
	private boolean bBeating = false;
	private VideoUDP mVideoUDP = null;

	public VideoService() {
		mVideoUDP = new VideoUDP();
		mHearBeatThread = new Thread(new VideoHearBeatThread());
		mHearBeatThread.setName("VideoHearBeatThread");
		mHearBeatThread.start();
	}

	public static VideoService getInstance() {
		return mInstance;
	}

	public static void startService() {
		if (mInstance == null) {
			synchronized (mLock) {
				if (mInstance == null) {
					mInstance = new VideoService();
				}
			}
		}
	}

	public void release() {
		LogUtils.e(TAG, "关闭视频UDP连接，释放资源");
		mInstance = null;
		// The heartbeat thread sees this only after its current 30 second sleep ends.
		bBeating = false;
		if (mVideoUDP != null) {
			mVideoUDP.Release();
		}
	}

	/**
	 * 心跳线程
	 * 
	 */
	class VideoHearBeatThread implements Runnable {

		@Override
		public void run() {
			try {
				bBeating = true;
				while (bBeating) {
					ApiUtils.SendVideoData(new byte[5], 1, 0,
							0, 1, 0, 0);
					Thread.sleep(30000);
				}
			} catch (Exception e) {
			}
		}
	}
}
