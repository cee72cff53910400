package com.lanveria.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.util.Log;

import com.lanveria.videodemo.utils.LogUtils;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 播放线程 
 *
 *
 */
public class AudioPlayer implements Runnable {
	
	String LOG = "AudioPlayer ";
	
	private AudioTrack audioTrack;
	private AudioData playData ;
	private ArrayBlockingQueue<AudioData> dataList;//待播放的数据集
	private volatile boolean isPlaying = false;
	private Thread playThread;
	private static AudioPlayer player;
	
	private AudioPlayer()
	{
		dataList = new ArrayBlockingQueue<AudioData>(200);
		isPlaying = false;
	}
	
	/**
	 * 获取Player实例化对象 
	 * @return
	 */
	public static AudioPlayer getInstance()
	{
		if(player == null)
		{
			player = new AudioPlayer();
		}
		return player;
	}
	
	/**
	 * 设置 Audiotrack 对象
	 */
	private boolean  initAudioTrack() 
	{
		// Uses 8000 Hz mono 16-bit PCM. The track buffer takes the track's minimum size for this
		// format.
		int rate=8000;
		int minBufSize = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// getMinBufferSize returns a negative error code when the format is not supported.
		if (minBufSize < 0) 
		{
			Log.e(LOG,LOG + "initialize error!");
			return false;
		}
		LogUtils.e("ILBC", "Player初始化的 buffersize是 "+minBufSize);
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,rate, 
				AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT,minBufSize,AudioTrack.MODE_STREAM);
		audioTrack.setStereoVolume(1.0F, 1.0F);
		audioTrack.play();
		return true;
	}
	
	private void playFromList() throws IOException
	{
		while(isPlaying)
		{
			try {
				// 缓冲超过10帧时连续播放，然后短暂休眠
				while(dataList.size() > 10)
				{
					playData = dataList.poll(1, TimeUnit.MILLISECONDS);
					LogUtils.e("ILBC", "播放一次数据 剩余buffer size "+dataList.size());
					audioTrack.write(playData.getRealData(), 0, playData.getSize());
				}
				Thread.sleep(2);
			} catch (Exception e) 
			{
				// Any exception, including an interrupted sleep, ends playback.
				break ;
			}

		}
	}
	
	public void addData(byte[] data,int size)
	{
		AudioData d = new AudioData();
		d.setSize(size);
		byte[] d2 = new byte[size];
		System.arraycopy(data, 0, d2, 0, size);
		d.setRealData(d2);
		// Once 200 chunks are queued, further chunks are dropped.
		dataList.offer(d);
	}
	
	@Override
	public void run() 
	{
		// startPlaying set the flag before this thread started. If initialisation fails, the flag
		// stays true until stopPlaying.
		boolean flag = initAudioTrack();
		if(!flag)
		{
			LogUtils.e("ILBC", "播放器初始化失败");
			return;
		}
		
		LogUtils.e("ILBC", "开始播放");
		try {
			playFromList();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The track is stopped and released only if it is still playing.
		if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			audioTrack.stop();
			audioTrack.release();  
		}
		LogUtils.e("ILBC", "end playing");
	}
	
	/**
	 * 开始播放
	 */
	public void startPlaying()
	{
		if(isPlaying)
		{
			LogUtils.e("ILBC", "验证播放器是否打开"+isPlaying);
			return;
		}
		isPlaying = true;
		playThread = new Thread(this);
		playThread.start();
	}
	
	public void stopPlaying()
	{
		// The loop ends at its next check, and the track is released on the player thread before
		// this returns.
		isPlaying = false;
		dataList.clear();
		if (playThread != null) {
			try {
				playThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

}
