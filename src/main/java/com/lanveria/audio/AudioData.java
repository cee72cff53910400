package com.lanveria.audio;

/**
 * 一段音频数据：有效长度和字节
 *
 */
public class AudioData {
	private int size;
	private byte[] realData;

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public byte[] getRealData() {
		return realData;
	}

	public void setRealData(byte[] realData) {
		this.realData = realData;
	}
}
