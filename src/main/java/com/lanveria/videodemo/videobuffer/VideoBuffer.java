/*
 * A lazily created singleton that holds a queue of at most 10 ShowBean items. Producers block in
 * pushVedioData while it is full, and consumers poll without waiting and get null when it is
 * empty.
 */
package com.lanveria.videodemo.videobuffer;

import com.lanveria.videodemo.bean.ShowBean;
import com.lanveria.videodemo.utils.LogUtils;

import java.util.concurrent.ArrayBlockingQueue;

public class VideoBuffer {
	
	public ArrayBlockingQueue<ShowBean> jetterBuffer = new ArrayBlockingQueue<ShowBean>(10);
	
	public static VideoBuffer mInstance;
	
	public static VideoBuffer getInstance() {
		if (null == mInstance) {
			mInstance = new VideoBuffer();
		} 
		return mInstance;
	}
	
	
	/**
	 * Drops the singleton so the next getInstance builds a new one; callers that still hold this
	 * instance keep its cleared queue.
	 */
	public void Clean()
	{
		mInstance = null;
		if(jetterBuffer != null && jetterBuffer.size() > 0)
		{
			jetterBuffer.clear();
		}
		
	}
	
	public int getVedioBufferSize()
	{
		if(jetterBuffer != null && jetterBuffer.size() > 0)
		{
			
			return jetterBuffer.size();
		}
		return 0;
	}
	public ShowBean getVedioData()
	{
		if(jetterBuffer != null && jetterBuffer.size() > 0)
		{
			
			return jetterBuffer.poll();
		}
		return null;
	}
    
	
	public void pushVedioData(ShowBean bean){
		try {
			if(jetterBuffer != null)
			{	
				jetterBuffer.put(bean);

				
			}
		
		} catch (Exception e) {
			LogUtils.e("Vedio Buffer", "InterruptedException e");
			e.printStackTrace();	
		}
	}
}
