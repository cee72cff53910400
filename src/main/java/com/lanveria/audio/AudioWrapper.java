/*
 * Singleton entry point that creates one AudioRecorder on the first startRecord and forwards start
 * and stop to it.
 */
package com.lanveria.audio;

/**
 * 音频入口 控制录制的开始和结束
 *
 *
 */
public class AudioWrapper {
	
	private static AudioWrapper instanceAudioWrapper;
	private AudioRecorder audioRecorder;
	
	private AudioWrapper()
	{
		
	}
	
	public static AudioWrapper getInstance()
	{
		if(instanceAudioWrapper == null)
		{
			instanceAudioWrapper = new AudioWrapper();
		}
		return instanceAudioWrapper;
	}
	
	/**
	 * 开始录制
	 */
	public void startRecord()
	{
		if(audioRecorder == null)
		{
			audioRecorder = new AudioRecorder();
			
		}
		audioRecorder.startRecording();
	}

	/**
	 * 结束录制
	 */
	public void stopRecord()
	{
		// Calling stop before any start does nothing.
		if(null != audioRecorder)
		{
			audioRecorder.stopRecording();
		}
	}
}
