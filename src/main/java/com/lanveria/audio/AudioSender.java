package com.lanveria.audio;

import com.lanveria.videodemo.utils.ApiUtils;

import java.util.Arrays;

/**
 * 发送编码后的音频包：走 SDK 的音频通道（ApiUtils.SendAudioData）
 *
 */
public class AudioSender {
	private boolean isSending = false;

	public void startSending() {
		isSending = true;
	}

	public void addData(byte[] data, int size) {
		if (isSending) {
			ApiUtils.SendAudioData(Arrays.copyOf(data, size), System.currentTimeMillis());
		}
	}

	public void stopSending() {
		isSending = false;
	}
}
