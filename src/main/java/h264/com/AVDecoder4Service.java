/*
 * Decodes H.264 units from a static ring queue on its own thread through H264Android's fourth
 * decoder slot (InitDecoder4, DecoderNal4, UninitDecoder4), with each decode paced to a frame
 * interval taken from CacheRef. The constructor opens a decoder sized from mFrameType4 and
 * mFrameOri4, then starts the loop. release() clears the volatile flag and joins the thread, so
 * uninitialisation waits for the running decode. A unit whose recording_uid matches
 * Constants.iSpeakingUID is timed against the audio play timestamp while VoiceManager.mRecvBuffer
 * holds more than one entry.
 */
package h264.com;

import android.os.SystemClock;

import lanveria.speex.VoiceManager;

import com.lanveria.videodemo.bean.VedioBean;
import com.lanveria.videodemo.utils.CacheRef;
import com.lanveria.videodemo.utils.Constants;
import com.lanveria.videodemo.utils.LogUtils;
import com.lanveria.videodemo.videobuffer.RecvVedioManager;
import com.lanveria.videodemo.videobuffer.VedioRingQueue;

public class AVDecoder4Service {

	private static final String TAG = "AVDecoderOtherService";
	/**
	 * The loop thread reads this flag and release() clears it from another thread; volatile
	 * ensures the loop sees the change and exits.
	 */
	private volatile boolean isDecoderVedioThread = false;
	private boolean bDataInit = false;
	public long delta = 0;
	
	public static final int START_ENCODE = 1;
	public static final String MSG_VEDIO_DATA = "vedio";
	/**
	 * One queue is shared by every instance of this class; the constructor and the thread's start
	 * both clear it, so older units are lost.
	 */
	public static VedioRingQueue mRingQueue = new VedioRingQueue();

	// decode vedio
	private Thread mDecodeVedioThread;

	private int iLength;

	public AVDecoder4Service() {

		isDecoderVedioThread = true;

		if (null != mRingQueue) {
			mRingQueue.clear();
		}
		// Frame interval in milliseconds by integer division, e.g. an mFrameValue4 of 25 gives 40;
		// a value of 0 throws ArithmeticException here.
		delta  = 1000/CacheRef.getInstance().mFrameValue4;
		boolean ret;
		// An mFrameType4 of 0 selects 352 by 288, and any other value selects 320 by 240; an
		// mFrameOri4 of 2 puts the larger side first.
		if(CacheRef.getInstance().mFrameType4 == 0){
			if(CacheRef.getInstance().mFrameOri4 == 2){
				ret = 
				(H264Android.getInstance().InitDecoder4(352, 288) == 1);	
			}else{
				ret = 
				(H264Android.getInstance().InitDecoder4(288, 352) == 1);	
			}
		}else{
			if(CacheRef.getInstance().mFrameOri4 == 2){
				ret = 
				(H264Android.getInstance().InitDecoder4(320, 240) == 1);	
			}else{
				ret = 
				(H264Android.getInstance().InitDecoder4(240, 320) == 1);		
			}
			
		}
		
		// Only a return of 1 counts as success; otherwise release() is called while the thread
		// field is still null, so only the uninitialise step runs.
		if (!ret) {					
			release();
			return;
		}

		mDecodeVedioThread = new Thread(
				new AVDecodeVedioRunnableExt());
		mDecodeVedioThread.setName("AVDecodeVedioRunnableExt");
		mDecodeVedioThread.start();// 运行线程

	}
	
	

	/**
	 * Stops the loop and waits for its thread to end before the decoder is uninitialised.
	 */
	public void release() {
		isDecoderVedioThread = false;
		if (mDecodeVedioThread != null) {
			try {
				mDecodeVedioThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// This step still runs if the join was interrupted.
		H264Android.getInstance().UninitDecoder4();
	}
	
	class AVDecodeVedioRunnableExt implements Runnable {
		@Override
		public void run() {
			try {
				LogUtils.d(TAG, "start run DecodeAACRunnable :  " + isDecoderVedioThread);
				int nDecodeFrames = 0;
	
				if (null != RecvVedioManager.getInstance())
					RecvVedioManager.getInstance().getVedioFrame().Clean(); // Clear frame cache.
				if (mRingQueue != null)
					mRingQueue.clear(); // Clear Ring Queue in JAVA.
				
				int n = 0;
				while (isDecoderVedioThread) {
					// A queue holding 100 or more units is emptied whole instead of being worked
					// through, which trades those frames for low latency.
					if (mRingQueue.getSize() >= 100) {
						mRingQueue.clear();// Ring Queue buffer full. Clear.
						continue;
					}
					long timeStart = System.currentTimeMillis();
					VedioBean bean = mRingQueue.get_first_data();
					if(n>500){
						n=0;
					}
					// A null bean or a payload of 3 bytes or fewer waits 20 ms and is dropped, so
					// an idle queue does not busy-loop.
					if (null == bean || null == bean.message || 0 == bean.message.length || bean.message.length <= 3) {
						n++;
						SystemClock.sleep(20);
						continue;
					}
					
					LogUtils.e("JetterSizeExt", "Buffer Data" + mRingQueue.getSize());
					// Sync with the audio of the speaking user.
					if (Constants.iSpeakingUID == bean.recording_uid && VoiceManager.mRecvBuffer.size() > 1) {
						// The video timestamp minus the audio timestamp: a positive value means
						// video is ahead, and the sleeps below use it as milliseconds.
						int video = (int) (bean.timestamp - Constants.audio_play_time_stamp);
						LogUtils.d("JetterData Ext", "--------------            " + video);
						LogUtils.d("Data Ext", "video stamp" + bean.timestamp + "  audio time=" + Constants.audio_play_time_stamp);
						// When video lags audio by more than 500, e.g. -700, the unit is decoded
						// without pacing, which speeds the stream until it catches up.
						if (video < 0 && Math.abs(video) > 500) {
							SystemClock.sleep(1);
							nDecodeFrames = H264Android.getInstance().DecoderNal4(
									bean.message, bean.message.length, null, 0);	
							continue;
						}
						if (video > 500) {// 处理音频之前的数据
							// Audio has not begun (a stamp of 0 or less), so the gap is ignored
							// and the unit is decoded at the regular frame pace.
							if (Constants.audio_play_time_stamp <= 0) {
								LogUtils.d("JetterData Ext", "iVoicePlay iVoicePlay iVoicePlay0000");

								nDecodeFrames = H264Android.getInstance().DecoderNal4(
										bean.message, bean.message.length, null, 0);	
								
								long endTime = System.currentTimeMillis() - timeStart;
								long middleTime = delta - endTime;
								LogUtils.e("JetterData code", "send time：" + endTime + " end time:" + middleTime + " || result value = " + nDecodeFrames
										+ " data len=" + bean.message.length);
								if (middleTime > 0) {
									try {
										Thread.sleep(middleTime);
									} catch (Exception exception) {
										LogUtils.e("JetterData code", "Thread sleep exception!");
									}
								}
								continue;
							} else if (video > 150) {
								// Audio is playing and video leads by more than 500, e.g. 900, so
								// the thread sleeps the full 900 before it decodes.
								SystemClock.sleep(video);
							}
						}  

							nDecodeFrames = H264Android.getInstance().DecoderNal4(
									bean.message, bean.message.length, null, 0);
							long endTime = System.currentTimeMillis() - timeStart;
							// Leftover interval time, e.g. a delta of 40 minus a 15 ms decode
							// gives 25; a negative or zero value means no sleep.
							long middleTime = delta - endTime;
							LogUtils.e("JetterData audio", "send time：" + endTime + " end time:" + middleTime + " || result value = " + nDecodeFrames
									+ " data len=" + bean.message.length);
							if (middleTime > 0) {
								try {
									Thread.sleep(middleTime);
								} catch (Exception exception) {
									LogUtils.e("JetterData audio", "Thread sleep exception!");
								}
							}
					

					} else {
						// This branch has no audio sync and is used for other users, or when the
						// audio buffer holds one entry or none.
						nDecodeFrames = H264Android.getInstance().DecoderNal4(
								bean.message, bean.message.length, null, 0);
						long endTime = System.currentTimeMillis() - timeStart;
						long middleTime = delta - endTime;
						LogUtils.e("Jetter normal", "send time：" + endTime + " end time:" + middleTime + " || result value = " + nDecodeFrames
								+ " data len=" + bean.message.length);
						if (middleTime > 0) {
							try {
								Thread.sleep(middleTime);
							} catch (Exception exception) {
								LogUtils.e("Jetter normal", "Thread sleep exception!");
							}
						}

					}


				}
			} catch (Exception e) {
				// An exception ends the loop permanently; the decoder remains open until release()
				// runs.
				e.printStackTrace();
			} finally {
				LogUtils.d(TAG, "end run DecodeVedioRunnable  :  " + isDecoderVedioThread);
			}
		}

	}	


}
