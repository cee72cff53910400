/*
 * Receives UDP payloads as protobuf VideoMessage packets and turns audio notifications into
 * AudioBean entries in the voice receive buffer. success parses the bytes and posts the message to
 * ParseHandler. The header check and audioNotify then run on the Looper thread the handler was
 * bound to. Only body names that ProbufTag maps to code 7 go on, and packets sent by the local
 * user are dropped.
 */
package com.lanveria.videodemo.listener;

import android.os.Handler;
import android.os.Message;

import lanveria.speex.VoiceManager;

import com.lanveria.videodemo.bean.AudioBean;
import com.lanveria.videodemo.utils.CacheRef;
import com.lanveria.videodemo.utils.LogUtils;
import com.lanveria.videodemo.utils.ProbufTag;
import com.example.tutorial.VideoProto;

public class AudioUdpListener implements TaskListener {

	/**
	 * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
	 * creates this listener, and that thread must have one.
	 */
	private ParseHandler mParseHandler = new ParseHandler();
	private final int PARSE_WATH = 0;
	private String TAG = "AudioUdpListener";

	private class ParseHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.what == PARSE_WATH) {
				VideoProto.VideoMessage videoMessage = (VideoProto.VideoMessage) msg.obj;

				if (videoMessage == null) {
					return;
				}

				VideoProto.MessageHead head = videoMessage.getMessageHead();
				if (head == null) {
					return;
				}

				String tag = head.getMessageBodyName();

				// 7 identifies an audio notify message
				if (ProbufTag.GetMessageName(tag) == 7) {

					LogUtils.d(TAG, tag + " --");
					audioNotify(videoMessage);
				}
			}

		}
	}

	@Override
	public void success(byte[] responseBody) {
		try {
			// A payload that fails to parse is logged here and never reaches the handler.
			VideoProto.VideoMessage message = VideoProto.VideoMessage.parseFrom(responseBody);
			Message msg = mParseHandler.obtainMessage(PARSE_WATH);
			msg.arg1 = PARSE_WATH;
			msg.obj = message;
			msg.sendToTarget();
		} catch (Exception e) {
			LogUtils.d(TAG, "parse video proto message err");
		}

	}

	@Override
	public void failed(Exception e, int statusCode) {

	}

	@Override
	public void release(int statusCode) {

	}

	public void audioNotify(VideoProto.VideoMessage message) {
		try {
			VideoProto.AudioNotify lp_AudioNotify = VideoProto.AudioNotify.parseFrom(message
					.getMessageBody());

			int send_user_id = lp_AudioNotify.getSendUserId();
			VideoProto.AudioDescript lp_AudioDesp = lp_AudioNotify.getAudioDescript();

			byte[] message1 = lp_AudioNotify.getAudioData().toByteArray();

			// Compared against the local user ID cached in CacheRef, so the device's own voice is
			// never queued.
			if(send_user_id == CacheRef.getInstance().getUserID()){
				LogUtils.d(TAG, "接收到自己的语音数据，无效处理");
				return ;
			}
			
			LogUtils.d(TAG, "audio send_user_id =" + send_user_id);
			
			AudioBean ab = new AudioBean();

			ab.m_buffer = message1;
			// The timestamp comes from the audio descriptor, while the payload bytes are stored as
			// received.
			ab.timestamp = lp_AudioDesp.getTimeStamp();

			ab.speaking_uid = send_user_id;
			
			VoiceManager.mRecvBuffer.put(ab);
		} catch (Exception e) {
		}
	}
}
