/*
 * A bounded queue of VideoNotify messages drained by one background thread, which the constructor
 * starts at once. The queue field is static, so each new instance replaces the queue that every
 * caller pushes into. The thread sleeps 2 ms while the queue is empty; otherwise it polls with a 1
 * ms timeout and logs the remaining size. destroy ends the loop, interrupts the thread and drops
 * the queue.
 */
package com.lanveria.videodemo.videobuffer;

import android.os.SystemClock;

import com.lanveria.videodemo.utils.LogUtils;
import com.example.tutorial.VideoProto;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class VideoRecvQueue {
	private final String TAG = "VedioQueue";
	
	private volatile boolean isStart = true;
	
	public static ArrayBlockingQueue<VideoProto.VideoNotify> jetterBuffer;
	
	private ExecutorService getJetterService;
	
	private volatile boolean isBuffer = true;
	
	public VideoRecvQueue(int chatType, int jetterSize){
		getJetterService = Executors
				.newSingleThreadExecutor(new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						Thread t = new Thread(r);
						t.setName("get-jetter-thread-ext");
						return t;
					}
				});
		jetterBuffer = new ArrayBlockingQueue<VideoProto.VideoNotify>(jetterSize);
		getJetterService.execute(new PollBufferDataRunnable());
		
	}
	
	 
	
	public void clear()
	{
		if(jetterBuffer != null)
		{
			jetterBuffer.clear();
		}
		isBuffer = true;
	}
	
	public void destroy()
	{
		
		RecvVedioManager.getInstance().getVedioFrame().Clean();
		isStart = false;
		isBuffer = true;
		if (getJetterService != null) {
			getJetterService.shutdownNow();
		}
		
		if (jetterBuffer != null) {
			jetterBuffer.clear();
		}
		jetterBuffer = null;
		getJetterService = null;
	}
	
	
	public void pushVedioJetterData(VideoProto.VideoNotify data){
		
		try {
			if(jetterBuffer != null){
				// put blocks while the queue holds jetterSize items; if interrupted, it prints the
				// trace and the message is not queued.
				jetterBuffer.put(data);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			
		}
	}
	
	class PollBufferDataRunnable implements Runnable{

		@Override
		public void run() {
			// isStart is volatile, so the false written by destroy is seen here. It is checked on
			// every pass, including after the empty-queue sleep.
			while(isStart){
				//如果队列为空,则休息2ms继续判断
				try {
					if(jetterBuffer != null && jetterBuffer.size() == 0){
						SystemClock.sleep(2);
						continue;
					}
					if(jetterBuffer != null){
						VideoProto.VideoNotify audiodata = jetterBuffer.poll(1, TimeUnit.MILLISECONDS);
						if (audiodata != null) {
								LogUtils.i("Client Recv Queue", "Recv AudioClientRecvQueue to deal with: jitterSize:"+ (jetterBuffer != null ? jetterBuffer.size() : 0));
						}
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	
}
