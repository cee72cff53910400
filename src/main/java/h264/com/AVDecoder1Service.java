/*
 * Runs one H.264 decode loop on its own thread, feeding frames from a static ring queue to the
 * native decoder's primary channel at a pace set by the cached frame rate. The constructor clears
 * the receive buffers, sets up the decoder at one of four fixed sizes and starts the thread only
 * when setup returns 1. release() stops the loop, joins the thread, then shuts the decoder down.
 * For the speaking user, each frame is decoded sooner or later according to the audio playback
 * timestamp.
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
import com.lanveria.videodemo.videobuffer.VideoBuffer;

public class AVDecoder1Service
{
  private static final String TAG = "AVCodeerService";
  public static final int START_ENCODE = 1;
  public static final String MSG_VEDIO_DATA = "vedio";
  private volatile boolean isDecoderVedioThread = false;
  private Thread mDecodeVedioThread;
  /**
   * Static, so every instance shares one queue; both the constructor and the thread clear it,
   * dropping any frames queued before decoding starts.
   */
  public static VedioRingQueue mRingQueue = new VedioRingQueue();
  private int iLength;
  private boolean bDataInit = false;
  /**
   * Target milliseconds per frame. start holds each iteration's start time and is later
   * overwritten with that iteration's elapsed time.
   */
  public long delta = 0;
  public long start = 0;
  
  int iResult = 0;
  
  public AVDecoder1Service()
  {
    isDecoderVedioThread = true;
    
    if (RecvVedioManager.getInstance() != null)
    {
      RecvVedioManager.getInstance().getVedioFrame().Clean();
    }
    
    if (mRingQueue != null)
    {
      mRingQueue.clear();
    }
    
    if(VideoBuffer.getInstance() != null && VideoBuffer.getInstance().getVedioBufferSize() > 0)
    	VideoBuffer.getInstance().Clean();


    int frameRate = CacheRef.getInstance().mFrameValue1;
    
    // Integer division: a rate of 15 gives 66 ms and 30 gives 33 ms. A rate of 0 throws
    // ArithmeticException, so no thread is started.
    delta = 1000/frameRate;

    int iInitResult = 0;
    // Type 0 selects the 352x288 pair and any other type 320x240. Orientation 2 passes the larger
    // side as width; any other value swaps the two sides.
    if (CacheRef.getInstance().mFrameType1 == 0) {
      if (CacheRef.getInstance().mFrameOri1 == 2) { // 宽屏
        iInitResult = H264Android.getInstance().InitDecoder(352, 288);
      } else { // 默认为竖屏
        iInitResult = H264Android.getInstance().InitDecoder(288, 352);
      }
    } else {
      if (CacheRef.getInstance().mFrameOri1 == 2) { // 宽屏
        iInitResult = H264Android.getInstance().InitDecoder(320, 240);
      } else { // 默认为竖屏
        iInitResult = H264Android.getInstance().InitDecoder(240, 320);
      }
    }
    
    if (iInitResult != 1)
    {
      // The thread has not been created yet, so release only clears the flag and shuts the decoder
      // down.
      release();

      return;
    }

    mDecodeVedioThread = new Thread(new AVDecodeVedioRunnable());
    mDecodeVedioThread.setName("AVDecodeVedioRunnable");
    mDecodeVedioThread.start();
  }
  
  /**
   * Stops the loop and waits for its thread to end before the decoder is uninitialised.
   */
  public void release()
  {
    isDecoderVedioThread = false;
    if (mDecodeVedioThread != null)
    {
      try
      {
        // Can block for as long as one sleep in the loop, such as the diff-length wait when video
        // runs ahead of audio, before the flag is checked again.
        mDecodeVedioThread.join();
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
    }
    H264Android.getInstance().UninitDecoder();
    bDataInit = false;
  }
  
  class AVDecodeVedioRunnable
    implements Runnable
  {
    AVDecodeVedioRunnable() {}
    
    public void run()
    {

      try
      {
        LogUtils.d(TAG, "start run DecodeAACRunnable :  " + isDecoderVedioThread);
        
        if (RecvVedioManager.getInstance() != null)
        {
          RecvVedioManager.getInstance().getVedioFrame().Clean();
        }
        
        if (AVDecoder1Service.mRingQueue != null)
        {
          AVDecoder1Service.mRingQueue.clear();
        }
        
        if(VideoBuffer.getInstance() != null && VideoBuffer.getInstance().getVedioBufferSize() > 0)
        	VideoBuffer.getInstance().Clean();
        
        int iIdleWaitingTimes = 0;
        

        while (isDecoderVedioThread)
        {
        	start = System.currentTimeMillis();

        	// A backlog of 100 or more frames is thrown away at once rather than decoded, so
        	// playback jumps forward instead of falling further behind.
        	if (AVDecoder1Service.mRingQueue.getSize() >= 100)
        	{
        		AVDecoder1Service.mRingQueue.clear();
        	}
        	else if (AVDecoder1Service.mRingQueue.getSize() == 0)
        	{
        		long end = System.currentTimeMillis();
        		// With an empty queue the thread sleeps out the rest of the frame interval, e.g.
        		// 66 ms minus the 1 ms spent so far gives 65 ms.
        		start = end - start;
        		long diff = delta - start;
        		if (diff > 0)
        		{
        			try
        			{
        				Thread.sleep(diff);
        			}
        			catch (Exception e)
        			{
        				LogUtils.e("no audio", "Thread sleep exception!");
        			}
        		}
        	}
        	else
        	{

				VedioBean dataInfo = AVDecoder1Service.mRingQueue.get_first_data();
				// After more than 500 rejected frames the counter resets.
				if (iIdleWaitingTimes > 500)
				{
					iIdleWaitingTimes = 0;
				}
				// Missing frames, and frames of 3 bytes or fewer, are skipped with a flat 20 ms
				// pause and no frame-rate pacing.
				if ((dataInfo == null) || (dataInfo.message == null) || (dataInfo.message.length == 0)
						|| (dataInfo.message.length <= 3))
				{
					iIdleWaitingTimes++;

					SystemClock.sleep(20);
					
					continue;
				}
				LogUtils.f("JetterSize", "Buffer Data" + AVDecoder1Service.mRingQueue.getSize());
		        // Audio sync applies only when the frame belongs to Constants.iSpeakingUID and
		        // more than one audio packet is buffered. Otherwise the frame goes to the plain
		        // paced decode below.
		        if(Constants.iSpeakingUID == dataInfo.recording_uid && VoiceManager.mRecvBuffer.size() > 1)
		        {
		        	// 在这里比较音、视频的时间戳大小，看是否需要加快或者延迟
					long diff = dataInfo.timestamp - Constants.audio_play_time_stamp;
					LogUtils.d("JetterData Vedio","--------------            "+diff);
					LogUtils.d("Data diff","video stamp"+dataInfo.timestamp+"  audio time="+Constants.audio_play_time_stamp);
					// diff is the video timestamp minus the audio play timestamp, so a negative
					// value means video is behind. E.g. video 1000 against audio 1700 gives -700:
					// the frame is decoded after 1 ms with no pacing, so the loop catches up.
					if (diff < 0 && Math.abs(diff) > 500) // 视频落后音频超过500，只休眠1毫秒就解码
					{
						LogUtils.d("JetterData Vedio","iValue_Ext is hugry");
						SystemClock.sleep(1);
						H264Android.getInstance().DecoderNal(dataInfo.message, dataInfo.message.length, null, 0);
						continue;
					}
					else if (diff < 0 && Math.abs(diff) < 500 && Math.abs(diff) >= 200) // 视频落后音频200到500之间，休眠80毫秒后解码
					{
						// A lag of exactly 500 matches neither condition and falls through to the
						// paced decode.
						SystemClock.sleep(80);
						LogUtils.d("JetterData Vedio","iValue_Ext is sleep");
						H264Android.getInstance().DecoderNal(dataInfo.message, dataInfo.message.length, null, 0);
						continue;
					}
					if (diff > 500) // 如果音视频差距大于500就进行休眠解码操作
					{
						// With an audio timestamp of 0 or less, video is not held back; the frame
						// is decoded and paced as usual.
						if(Constants.audio_play_time_stamp <= 0)
						{
							LogUtils.d("JetterData Vedio","iVoicePlay iVoicePlay iVoicePlay0000");
							iResult = H264Android.getInstance().DecoderNal(dataInfo.message, dataInfo.message.length, null, 0);
							long end = System.currentTimeMillis();
							start = end - start;
							long diff_time = delta - start;
							LogUtils.e("Decode R", "send times0：" + start + " end time:" + diff_time
							+ " || result value = " + iResult + " data len=" + dataInfo.message.length);
							if (diff_time > 0)
							{
								try
								{
									Thread.sleep(diff_time);
								}
								catch (Exception e)
								{
									LogUtils.e("no audio", "Thread sleep exception!");
								}
							}
							continue;
						}
						
						LogUtils.d("JetterData Vedio","iValue_Ext is too large");
						// Always true here because diff exceeds 500, so the thread sleeps the
						// whole lead. E.g. video 2300 against audio 1600 sleeps 700 ms; elapsed
						// time then exceeds delta, so no pacing sleep follows.
						if (diff > 150)
						{
							SystemClock.sleep(diff);
						}
					}
					iResult = H264Android.getInstance().DecoderNal(dataInfo.message, dataInfo.message.length, null, 0);
					LogUtils.d("JetterData Vedio","iValue_Ext is normal");
					long end = System.currentTimeMillis();
					// Sleeping delta minus the elapsed time keeps one frame per interval, e.g. 20
					// ms of decoding at delta 66 sleeps 46 ms. A negative remainder sleeps
					// nothing.
					start = end - start;
					long diff_time = delta - start;
					LogUtils.e("Decode R", "send times1：" + start + " end time:" + diff_time
					+ " || result value = " + iResult + " data len=" + dataInfo.message.length);
					if (diff_time > 0)
					{
						try
						{
							Thread.sleep(diff_time);
						}
						catch (Exception e)
						{
							LogUtils.e("normal video", "Thread sleep exception!");
						}
					}
					continue;

		        }else
		        {
		        	LogUtils.e("Other Data", "Buffer Data" + AVDecoder1Service.mRingQueue.getSize());
		        }
		        // Frames from other users, or frames arriving while one audio packet or none is
		        // buffered, are decoded without any audio comparison.
		        iResult = H264Android.getInstance().DecoderNal(dataInfo.message, dataInfo.message.length, null, 0);
		        long end = System.currentTimeMillis();
		        start = end - start;
		        long diff_time = delta - start;
		        LogUtils.e("Decode R", "send times2：" + start + " end time:" + diff_time
		        + " || result value = " + iResult + " data len=" + dataInfo.message.length);
		        if (diff_time > 0)
				{
					try
					{
						Thread.sleep(diff_time);
					}
					catch (Exception e)
					{
						LogUtils.e("Other Data", "Thread sleep exception!");
					}
				}
        	}
        }
      }
      catch (Exception e)
      {
        // Any exception ends the loop and its thread for good; this class never restarts it.
        e.printStackTrace();
      }finally
      {
    	  LogUtils.d(TAG, "end run DecodeVedioRunnable  :  " + isDecoderVedioThread);
      }
    }
  }
}
