/*
 * Decodes queued video frames on a worker thread through H264Android's InitDecoder6, DecoderNal6
 * and UninitDecoder6. The constructor clears the static mRingQueue, derives a per-frame interval
 * delta from CacheRef, initializes the decoder and starts the worker only when that call returns
 * 1. The worker decodes roughly one frame per delta milliseconds. Frames from the current speaker
 * are instead rushed or held back against Constants.audio_play_time_stamp. release() stops the
 * loop, joins the worker, then uninitializes the decoder.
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

public class AVDecoder6Service {

	public final static int START_ENCODE = 1;

	private Thread mDecodeVedioThread;
	
	private volatile boolean isDecoderVedioThread = false;// 解码线程运行状态
	private boolean bDataInit = false;
	private final static String TAG = "AVDecoderOtherService";

	public final static String MSG_VEDIO_DATA = "vedio";
	private int iLength;

	/**
	 * 缓存解析后的数据
	 */
	public static VedioRingQueue mRingQueue = new VedioRingQueue();

	public	AVDecoder6Service( ) {
		
		isDecoderVedioThread = true;
		if (mRingQueue != null) {
			mRingQueue.clear();
		}
		// Integer division, so a frame value of 15 gives delta 66 ms. A value of 0 throws
		// ArithmeticException before the decoder is touched and before any thread is created.
		delta = 1000 / CacheRef.getInstance().mFrameValue6;
		int iInitResult;
		// Type 0 picks 352x288 and any other type picks 320x240. Orientation 2 keeps the wider
		// side first, and any other orientation swaps width and height.
		if (CacheRef.getInstance().mFrameType6 == 0) {
			if (CacheRef.getInstance().mFrameOri6 == 2) {// 横屏
				iInitResult = H264Android.getInstance().InitDecoder6(
						352, 288);
			} else {
				iInitResult = H264Android.getInstance().InitDecoder6(
						288, 352);
			}
		} else {
			if (CacheRef.getInstance().mFrameOri6 == 2) {// 横屏
				iInitResult = H264Android.getInstance().InitDecoder6(
						320, 240);
			} else {
				// 竖屏
				iInitResult = H264Android.getInstance().InitDecoder6(
						240, 320);
			}
		}
		// Any result other than 1 counts as failure. release() then finds no thread to join and
		// only uninitializes the decoder, and no worker is started.
		if (iInitResult != 1) {

			release();
			return;
		}
		mDecodeVedioThread = new Thread(new AVDecodeVedioRunnableExt());
		mDecodeVedioThread.setName("AVDecodeVedioRunnableExt");
		mDecodeVedioThread.start();
		
	}
	
	/**
	 * 解码视频数据
	 * 
	 */
	class AVDecodeVedioRunnableExt implements Runnable {

		@Override
		public void run() {
			try {
				LogUtils.d(TAG, "start run DecodeAACRunnable :  "
						+ isDecoderVedioThread);
				if (RecvVedioManager.getInstance() != null) {
					RecvVedioManager.getInstance().getVedioFrame().Clean();
				}
				if (mRingQueue != null) {
					mRingQueue.clear();
				}
				int sleepCount = 0;
				while (isDecoderVedioThread) {
					// A backlog of 100 or more frames is dropped whole rather than decoded late,
					// and the size is checked again at once.
					if (mRingQueue.getSize() >= 100) {
						mRingQueue.clear();
						continue;
					}
					long timestart = System.currentTimeMillis();
					VedioBean vedio = mRingQueue.get_first_data();
					if (sleepCount > 500) {
						sleepCount = 0;
					}
					// Null entries and payloads of 3 bytes or fewer are skipped with a 20 ms
					// sleep, so an empty queue does not spin the CPU.
					if (vedio == null || vedio.message == null
							|| vedio.message.length == 0
							|| vedio.message.length <= 3) {
						sleepCount++;
						SystemClock.sleep(20);
						continue;
					}
					int result = 0;
					LogUtils.e("JetterSizeExt", "Buffer Data" + mRingQueue.getSize());
					// Audio sync applies only when the frame's recording_uid is the current
					// speaker and VoiceManager's receive buffer holds more than one entry. Every
					// other frame takes the fixed-pace path at the bottom.
					if (Constants.iSpeakingUID == vedio.recording_uid
							&& VoiceManager.mRecvBuffer.size() > 1) {

						// The value is positive when video is ahead of the audio play position.
						// Video 2600 against audio 2000 gives 600, and video 1000 against audio
						// 1700 gives -700.
						int iUpdateDiff = (int) (vedio.timestamp - Constants.audio_play_time_stamp);
						LogUtils.d("JetterData Ext", "--------------            "
								+ iUpdateDiff);
						LogUtils.d(
								"Data Ext",
								"video stamp" + vedio.timestamp
										+ "  audio time="
										+ Constants.audio_play_time_stamp);
						// A frame more than 500 ms behind audio is decoded after only a 1 ms
						// sleep, and continue skips the pacing sleep, so late frames drain as fast
						// as the decoder allows.
						if (iUpdateDiff < 0 && Math.abs(iUpdateDiff) > 500) {
							// 视频落后音频太多，直接解码不等待
							SystemClock.sleep(1);
							result = H264Android.getInstance().DecoderNal6(
									vedio.message, vedio.message.length,
									null, 0);
							continue;
						} else if (iUpdateDiff > 500) {
							if (Constants.audio_play_time_stamp > 0) {
								// Sleeps the whole gap before decoding, for example 600 ms for a
								// gap of 600. Because timeend then includes that wait, endtime
								// comes out negative for delta 66 and no pacing sleep follows.
								if (iUpdateDiff > 150) {
									// 视频超前音频，等待音频追上
									SystemClock.sleep(iUpdateDiff);
									result = H264Android.getInstance()
											.DecoderNal6(vedio.message,
													vedio.message.length, null,
													0);

									long timeend = System.currentTimeMillis()
											- timestart;
									long endtime = (delta - timeend);
									LogUtils.e("JetterData audio", "send time："
											+ timeend + " end time:" + endtime
											+ " || result value = " + result
											+ " data len="
											+ vedio.message.length);
									if (endtime > 0) {
										try {
											Thread.sleep(endtime);
										} catch (Exception e) {
											LogUtils.e("JetterData audio",
													"Thread sleep exception!");
										}
									}
								} else {
									result = H264Android.getInstance()
											.DecoderNal6(vedio.message,
													vedio.message.length, null,
													0);

									long timeend = System.currentTimeMillis()
											- timestart;
									long endtime = (delta - timeend);
									LogUtils.e("JetterData audio", "send time："
											+ timeend + " end time:" + endtime
											+ " || result value = " + result
											+ " data len="
											+ vedio.message.length);
									if (endtime > 0) {
										try {
											Thread.sleep(endtime);
										} catch (Exception e) {
											LogUtils.e("JetterData audio",
													"Thread sleep exception!");
										}
									}
								}
							} else {
								LogUtils.d("JetterData Ext",
										"iVoicePlay iVoicePlay iVoicePlay0000");
								result = H264Android.getInstance().DecoderNal6(
										vedio.message, vedio.message.length,
										null, 0);
								long timeend = System.currentTimeMillis()
										- timestart;
								long endtime = (delta - timeend);
								LogUtils.e("JetterData code", "send time："
										+ timeend + " end time:" + endtime
										+ " || result value = " + result
										+ " data len=" + vedio.message.length);
								if (endtime > 0) {
									try {
										Thread.sleep(endtime);
									} catch (Exception e) {
										LogUtils.e("JetterData code",
												"Thread sleep exception!");
									}

								}
							}
						} else {
							result = H264Android.getInstance().DecoderNal6(
									vedio.message, vedio.message.length, null,
									0);
							long timeend = System.currentTimeMillis()
									- timestart;
							long endtime = (delta - timeend);
							LogUtils.e("JetterData audio", "send time："
									+ timeend + " end time:" + endtime
									+ " || result value = " + result
									+ " data len=" + vedio.message.length);
							if (endtime > 0) {
								try {
									Thread.sleep(endtime);
								} catch (Exception e) {
									LogUtils.e("JetterData audio",
											"Thread sleep exception!");
								}

							}
						}
					} else {
						result = H264Android.getInstance().DecoderNal6(
								vedio.message, vedio.message.length, null, 0);
						long timeend = System.currentTimeMillis() - timestart;
						// endtime is what is left of the delta budget after the read and the
						// decode. With delta 66 and a 20 ms decode the thread sleeps 46 ms, and a
						// decode of 66 ms or more skips the sleep.
						long endtime = (delta - timeend);
						LogUtils.e("Jetter normal", "send time："
								+ timeend + " end time:" + endtime + " || result value = " + result
								+ " data len=" + vedio.message.length);
						if (endtime > 0) {
							try {
								Thread.sleep(endtime);
							} catch (Exception e) {
								LogUtils.e("Jetter normal", "Thread sleep exception!");
							}
						}
					}

				}

			} catch (Exception e) {
				// Any exception that escapes the loop ends this thread for good, while
				// isDecoderVedioThread stays true.
				e.printStackTrace();
			} finally {
				LogUtils.d(TAG, "end run DecodeVedioRunnable  :  "
						+ isDecoderVedioThread);
			}
		}

	}

	public long delta = 0;

	/**
	 * Stops the loop and waits for its thread to end before the decoder is uninitialised.
	 */
	public void release() {
		// join() below sends no interrupt, so this call can block for as long as the worker's
		// current sleep, including a full audio-sync wait.
		isDecoderVedioThread = false;
		if (mDecodeVedioThread != null) {
			try {
				mDecodeVedioThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		H264Android.getInstance().UninitDecoder6();
	}

}
