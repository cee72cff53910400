/*
 * Runs a second, independent H.264 decode loop on the decoder's Ext channel, with its own static
 * ring queue and its own cached frame rate, type and orientation. Construction clears the queue,
 * sets up the Ext decoder and starts the thread only when setup returns 1. release() stops and
 * joins the thread before shutting the Ext decoder down. Frames for the speaking user are timed
 * against the audio playback timestamp; all others are paced by frame rate alone.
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

public class AVDecoder2Service
{
  private static final String TAG = "AVDecoderOtherService";
  public static final int START_ENCODE = 1;
  public static final String MSG_VEDIO_DATA = "vedio";
  private volatile boolean isDecoderVedioThread = false;
  private Thread mDecodeVedioThread;
  /**
   * Separate from AVDecoder1Service's queue and shared by all instances of this class. It is
   * cleared at construction and again when the thread starts.
   */
  public static VedioRingQueue mRingQueue = new VedioRingQueue();
  private int iLength;
  private boolean bDataInit = false;
  public long delta = 0;
  
  public AVDecoder2Service()
  {
    isDecoderVedioThread = true;
    
    if (mRingQueue != null)
    {
      mRingQueue.clear();
    }

    int frameRate = CacheRef.getInstance().mFrameValue2;
    
    // Integer milliseconds per frame, e.g. 25 fps gives 40. A rate of 0 throws ArithmeticException
    // before the thread is created.
    delta = 1000/frameRate;

    int iInitResult = 0;
    // Same four sizes as the primary decoder: type 0 picks 352x288 and any other type 320x240.
    // Orientation 2 puts the larger side first; any other value swaps the two sides.
    if (CacheRef.getInstance().mFrameType2 == 0) {
      if (CacheRef.getInstance().mFrameOri2 == 2) { // 宽屏
        iInitResult = H264Android.getInstance().InitDecoderExt(352, 288);
      } else { // 默认为竖屏
        iInitResult = H264Android.getInstance().InitDecoderExt(288, 352);
      }
    } else {
      if (CacheRef.getInstance().mFrameOri2 == 2) { // 宽屏
        iInitResult = H264Android.getInstance().InitDecoderExt(320, 240);
      } else { // 默认为竖屏
        iInitResult = H264Android.getInstance().InitDecoderExt(240, 320);
      }
    }
    
    if (iInitResult != 1)
    {
      // No thread exists yet, so release skips the join and only shuts the Ext decoder down.
      release();

      return;
    }

    mDecodeVedioThread = new Thread(new AVDecodeVedioRunnableExt());
    mDecodeVedioThread.setName("AVDecodeVedioRunnableExt");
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
        mDecodeVedioThread.join();
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
    }
    H264Android.getInstance().UninitDecoderExt();
  }
  
  class AVDecodeVedioRunnableExt
    implements Runnable
  {
    AVDecodeVedioRunnableExt() {}
    
    public void run()
    {
      try
      {
        LogUtils.d(TAG, "start run DecodeAACRunnable :  " + isDecoderVedioThread);
        
        if (RecvVedioManager.getInstance() != null)
        {
          RecvVedioManager.getInstance().getVedioFrame().Clean();
        }
        
        if (AVDecoder2Service.mRingQueue != null)
        {
          AVDecoder2Service.mRingQueue.clear();
        }
        
        int iIdleWaitingTimes = 0;
        

        while (isDecoderVedioThread)
        {
          // A backlog of 100 frames or more is dropped. Unlike the primary loop, there is no
          // empty-queue wait before the first frame is taken.
          if (AVDecoder2Service.mRingQueue.getSize() >= 100)
          {
            AVDecoder2Service.mRingQueue.clear();
          }
          else
          {
            // Taken after the backlog check, so pacing measures from the dequeue through the
            // decode.
            long start = System.currentTimeMillis();
		    VedioBean dataInfo = AVDecoder2Service.mRingQueue.get_first_data();
		    if (iIdleWaitingTimes > 500)
		    {
		        iIdleWaitingTimes = 0;
		    }
		    // Missing frames, or frames of 3 bytes or fewer, cost a 20 ms pause each. After more
		    // than 500 of them the counter resets.
		    if ((dataInfo == null) || (dataInfo.message == null) || (dataInfo.message.length == 0)
		            || (dataInfo.message.length <= 3))
		    {
		        iIdleWaitingTimes++;
		
		        SystemClock.sleep(20);
		        
		        continue;
		    }
			LogUtils.e("JetterSizeExt","Buffer Data" + AVDecoder2Service.mRingQueue.getSize());
		    // Sync runs only for frames from Constants.iSpeakingUID while more than one audio
		    // packet is buffered.
		    if(Constants.iSpeakingUID == dataInfo.recording_uid && VoiceManager.mRecvBuffer.size() > 1)
		    {
		   	   // 在这里比较音、视频的时间戳大小，看是否需要加快或者延迟
			   int diff = (int)(dataInfo.timestamp - Constants.audio_play_time_stamp);
			   LogUtils.d("JetterData Ext","--------------            "+diff);
			   LogUtils.d("Data Ext","video stamp"+dataInfo.timestamp+"  audio time="+Constants.audio_play_time_stamp);
			   int result = 0;			 
			   // diff is the video timestamp minus the audio timestamp. E.g. 400 against 1000
			   // gives -600, so the frame is decoded at once with no pacing. Unlike the primary
			   // loop, lags of 200 to 500 ms get no 80 ms wait and take the paced path.
			   if (diff < 0 && Math.abs(diff) > 500)
			   {
			       SystemClock.sleep(1);
			       result = H264Android.getInstance().DecoderNalExt(dataInfo.message, dataInfo.message.length, null, 0);
			       continue;
			   }
			   else if (diff > 500)
			   {
			       // While the audio timestamp is 0 or less, the frame is not held back; it is
			       // decoded and paced normally.
			       if(Constants.audio_play_time_stamp <= 0)
			       {
			    	   LogUtils.d("JetterData Ext","iVoicePlay iVoicePlay iVoicePlay0000");
			    	   result = H264Android.getInstance().DecoderNalExt(dataInfo.message, dataInfo.message.length, null, 0);
			           long end = System.currentTimeMillis();
			           long send_time = end - start;
			           long diff_time = delta - send_time;
					   LogUtils.e("JetterData code", "send time：" + send_time + " end time:" + diff_time
				        		+ " || result value = " + result + " data len=" + dataInfo.message.length);
						if (diff_time > 0)
					       {
					           try
					           {
					               Thread.sleep(diff_time);
					           }
					           catch (Exception e)
					           {
					        	   LogUtils.e("JetterData code", "Thread sleep exception!");
					           }
					   }
					   continue;
				   }
				   // Always true once diff exceeds 500, so the thread sleeps the full lead, e.g.
				   // 800 ms. The pacing sleep that follows is then skipped because elapsed time
				   // exceeds delta.
				   if (diff > 150)
				   {
				       SystemClock.sleep(diff);
				   }
			   }
			   result = H264Android.getInstance().DecoderNalExt(dataInfo.message, dataInfo.message.length, null, 0);
			   long end = System.currentTimeMillis();
			   long send_time = end - start;
			   // E.g. delta 40 with 12 ms spent since start sleeps 28 ms; a negative remainder
			   // sleeps nothing.
			   long diff_time = delta - send_time;
 	           LogUtils.e("JetterData audio", "send time：" + send_time + " end time:" + diff_time
			        + " || result value = " + result + " data len=" + dataInfo.message.length);
 	           if (diff_time > 0)
			   {
			       try
			       {
			           Thread.sleep(diff_time);
			       }
			       catch (Exception e)
			       {
			    	   LogUtils.e("JetterData audio", "Thread sleep exception!");
			       }
			   }
			   continue;  			   
		    }
		    // Frames from other users, or frames arriving while one audio packet or none is
		    // buffered, are decoded with frame-rate pacing only.
		    int result = H264Android.getInstance().DecoderNalExt(dataInfo.message, dataInfo.message.length, null, 0);
		    long end = System.currentTimeMillis();
		    long send_time = end - start;
		    long diff_time = delta - send_time;
		    LogUtils.e("Jetter normal", "send time：" + send_time + " end time:" + diff_time
			        	+ " || result value = " + result + " data len=" + dataInfo.message.length);
		    if (diff_time > 0)
			{
				try
				{
					Thread.sleep(diff_time);
				}
				catch (Exception e)
				{
					LogUtils.e("Jetter normal", "Thread sleep exception!");
				}
		   }
          }
        }
      }
      catch (Exception e)
      {
        // An exception ends the thread, and this class never restarts the loop.
        e.printStackTrace();
      }finally
      {
    	  LogUtils.d(TAG, "end run DecodeVedioRunnable  :  " + isDecoderVedioThread);
      }
    }
  }
}
