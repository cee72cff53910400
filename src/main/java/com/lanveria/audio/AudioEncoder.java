/*
 * Singleton worker that copies raw audio chunks into a bounded queue and, on its own thread,
 * encodes each one with AudioCodec and passes positive-size results to an AudioSender that it
 * starts and stops. startEncoding sets the running flag and then launches the thread; stopEncoding
 * clears the flag and joins the thread, so run can stop the sender before the thread ends.
 */
package com.lanveria.audio;

import com.lanveria.videodemo.utils.LogUtils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 音频编码线程
 * 
 *
 */
public class AudioEncoder implements Runnable{
	
	String LOG = "AudioEncoder";
	
	private ArrayBlockingQueue<AudioData> dataList;//存放android原始录制的音频数据
	private static AudioEncoder encoder;//单例模式
	private volatile boolean isEncoding;//是否正在运行
	private Thread encodeThread;

	
	private AudioEncoder()
	{
		isEncoding = false;
		// Holds at most 200 chunks; add throws IllegalStateException when the queue is full.
		dataList = new ArrayBlockingQueue<AudioData>(200);
	}
	
	/**
	 * 单例模式 获取AudioEncoder实例
	 * @return
	 */
	public static AudioEncoder getInstance()
	{
		if(encoder == null)
		{
			encoder = new AudioEncoder();
		}
		return encoder;
	}
	
	
	public void addData(byte[] data,int size)
	{
		AudioData d = new AudioData();
		d.setSize(size);
		byte[] d2 = new byte[size];
		// The chunk is copied so the caller can reuse its buffer; size must not exceed data.length
		// or arraycopy throws.
		System.arraycopy(data, 0, d2, 0, size);
		d.setRealData(d2);
		dataList.add(d);
	}

	@Override
	public void run() 
	{
		//开启发送线程
		AudioSender sender = new AudioSender();
		sender.startSending();
		//初始化编码器 30是编码模式
		AudioCodec.audio_codec_init(30);
		
		while(isEncoding)
		{
			// An empty queue is polled again every 20 ms.
			if(dataList.size() == 0)//还未开始收集数据 队列中暂无数据 就阻塞线程 不占用cpu资源
			{
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			// Any exception from polling, encoding or sending is caught and ignored, and the loop
			// goes on.
			try
			{
				if(isEncoding)
				{
					AudioData  rawData = dataList.poll(1, TimeUnit.MILLISECONDS);
					// The output buffer is as long as the raw chunk.
					byte[] encodeData = new byte[rawData.getSize()];
					int encodeSize = AudioCodec.audio_encode(rawData.getRealData(), 0, rawData.getSize(), encodeData, 0);
					LogUtils.f("ILBC", "编码前: "+rawData.getSize()+" 编码后: "+encodeSize);
					// A size of zero or below is not sent.
					if(encodeSize > 0)
					{
						sender.addData(encodeData, encodeSize);
						byte[] decodeData = new byte[encodeData.length];
					}

				}
			}catch(Exception e){};
			
		}
		LogUtils.e("ILBC", "end encoding");
		sender.stopSending();
	}
	
	public void startEncoding()
	{
		LogUtils.e("ILBC", "start encode thread");
		// A second call while running returns without creating another thread.
		if(isEncoding)
		{
			LogUtils.e("ILBC", "encoder has been started  !!!");
			return;
		}
		isEncoding = true;
		encodeThread = new Thread(this);
		encodeThread.start();
	}

	/**
	 *  结束编码
	 */
	public void stopEncoding()
	{
		// Pending chunks are discarded. The loop notices the flag at its next check and stops the
		// sender before this returns.
		dataList.clear();
		isEncoding = false;
		if (encodeThread != null) {
			try {
				encodeThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
}
