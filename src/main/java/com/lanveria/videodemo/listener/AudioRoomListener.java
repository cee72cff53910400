/*
 * Decodes serialized room-control replies and notifications into a VideoMessage, then posts each
 * one to a Handler. That Handler maps the head's body name to a number and calls one method per
 * message kind. Each method decodes its typed body and updates the shared CacheRef singleton when
 * room state changes, such as ports, room and seat IDs, room type or the player list. It then
 * forwards the outcome as an Android Message to one of the LanveriaVoice singleton's two handlers,
 * mHandler or mMessageHandler. A failed task triggers a control-connection reconnect, and video
 * notifications run a frame-order check whose state is kept in iLastIndex across calls.
 */
package com.lanveria.videodemo.listener;

import android.os.Handler;
import android.os.Message;

import com.lanveria.videodemo.bean.VedioBean;
import com.lanveria.videodemo.utils.ApiUtils;
import com.lanveria.videodemo.utils.CacheRef;
import com.lanveria.videodemo.utils.Constants;
import com.lanveria.videodemo.utils.LogUtils;
import com.lanveria.videodemo.utils.ProbufTag;
import com.lanveria.videosdk.LanveriaVoice;
import com.example.tutorial.VideoProto.AudioCtrol;
import com.example.tutorial.VideoProto.AudioCtrolResponse;
import com.example.tutorial.VideoProto.AudioDescript;
import com.example.tutorial.VideoProto.AudioNotify;
import com.example.tutorial.VideoProto.DownMicNotify;
import com.example.tutorial.VideoProto.DownMicResponse;
import com.example.tutorial.VideoProto.EnterRoomNotify;
import com.example.tutorial.VideoProto.FrameType;
import com.example.tutorial.VideoProto.LeaveRoomNotify;
import com.example.tutorial.VideoProto.LoginVideoRoomResponse;
import com.example.tutorial.VideoProto.MediaControlResponse;
import com.example.tutorial.VideoProto.MessageHead;
import com.example.tutorial.VideoProto.NotifyAudioCtrol;
import com.example.tutorial.VideoProto.PlayerInfo;
import com.example.tutorial.VideoProto.ResultID;
import com.example.tutorial.VideoProto.RoomType;
import com.example.tutorial.VideoProto.UpMicNotify;
import com.example.tutorial.VideoProto.UpMicResponse;
import com.example.tutorial.VideoProto.VideoDescript;
import com.example.tutorial.VideoProto.VideoMessage;
import com.example.tutorial.VideoProto.VideoNotify;

public class AudioRoomListener implements TaskListener {
	/**
	 * The only what-code this listener posts to, and the only one its parse handler acts on.
	 */
	private final int PARSE_WATH = 0;
    private String TAG = "AudioRoomListener";
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that creates this
     * listener, so every dispatch below runs on that thread, not on the thread that calls success.
     */
    private Handler mParseHandler = new Handler() {  
        @Override  
        public void handleMessage(Message msg) {  
            super.handleMessage(msg);  
            switch (msg.what) {  
                case PARSE_WATH:
                	VideoMessage serverMessage = (VideoMessage)msg.obj;
                	// A message with no object or no head is dropped without logging.
                	if(serverMessage == null){
                		return;
                	}
                	MessageHead head = serverMessage.getMessageHead();
                	if(head == null){
                		return;
                	}
                	
                	String body_name = head.getMessageBodyName();
                	
                	// The number returned for the body name selects the method; any name mapping
                	// to a number not listed here, including 10 to 15, reaches default and is
                	// ignored.
                	int el = ProbufTag.GetMessageName(body_name);
                	switch (el) {
    				case 1:
    					LogUtils.d("AudioRoomListener1", body_name + " --");
    					getLoginAudioRoomResponse(serverMessage);
    					break;
    				case 2:
    					LogUtils.d("AudioRoomListener1", body_name + " --");
    					getVedioNotify(serverMessage);
    					break;
    				case 3:
    					LogUtils.d("AudioRoomListener1", body_name + " --");
    					getEnterRoomNotify(serverMessage);
    					break;
    				case 4:
    					LogUtils.d("AudioRoomListener1", body_name + " --");
    					getLeaveRoomNotify(serverMessage);
    					break;
    				case 5:
    					LogUtils.d("AudioRoomListener1", body_name + " --");
    					upMicResponse(serverMessage);
    					break;
    				case 6:
    					LogUtils.d("AudioRoomListener1", body_name + " --");
    					downMicResponse(serverMessage);
    					break;
    				case 7:
    					LogUtils.d("AudioRoomListener1", body_name + " --");
    					audioNotify(serverMessage);
    					break;
    				case 8:
    					LogUtils.d("AudioRoomListener1", body_name + " --");
    					upMicNotify(serverMessage);
    					break;
    				case 9:
    					LogUtils.d("AudioRoomListener1", body_name + " --");
    					downMicNotify(serverMessage);
    					break;
    				case 16:
    					LogUtils.d("AudioRoomListener1", body_name + " --");
    					meiaControlResponse(serverMessage);
    					break;
    				//控制混音
    				case 18:
    					LogUtils.d("AudioRoomListener1", body_name + " --");
    					audioControlResponse(serverMessage);
    					break;
    				//控制混音通知
    				case 17:
    					LogUtils.d("AudioRoomListener1", body_name + " --");
    					audioControlNotify(serverMessage);
    					break;
    				default:
    					break;
    				}
                } 
            }
    };
	@Override
	public void failed(Exception e, int taskType) {
		// Reconnects no matter which exception or task type caused the failure.
		ApiUtils.reconnectControlConnection();
	}

	@Override
	public void success(byte[] responseBody) {
		// Parsing happens on the caller's thread; only the decoded message crosses to
		// mParseHandler.
		try {
			VideoMessage serverMessage = VideoMessage.parseFrom(responseBody);
				Message msgs = mParseHandler.obtainMessage(PARSE_WATH);
				// arg1 is set but never read by handleMessage, which looks only at what and obj.
				msgs.arg1 = 0;
				msgs.obj = serverMessage;
				msgs.sendToTarget();
		} catch (Exception e) {
			// On a malformed payload only this log line is written and nothing is posted, so no
			// room handler runs.
			LogUtils.f(TAG, "parse video proto message err");
		}
	}

	@Override
	public void release(int taskType) {
		
	}

	/**
	 * Here and in the handlers below, a parse error or a missing LanveriaVoice handler is swallowed,
	 * and the receiving side then gets no message.
	 */
	public void upMicResponse(VideoMessage serverMessage) {
		try {
			UpMicResponse rep = UpMicResponse.parseFrom(serverMessage.getMessageBody());
			ResultID result = rep.getResult();
			int resultID = result.getNumber();
			
			PlayerInfo playerInfo = rep.getPlayerInfo();
			
			LogUtils.f("AudioRoomListener", "收到上麦返回");
			// Three outcomes are told apart: success posts APPLY_MIC_SUCCESS with no payload,
			// someone else already on the mic posts APPLY_MIC_FAILED_EXT, and any other result
			// posts APPLY_MIC_FAILED; both failure messages carry the reply's PlayerInfo in obj.
			if(rep.getResult() == ResultID.RESULT_SUCCESS){
				LogUtils.f("AudioRoomListener", "上麦成功");
				LanveriaVoice.getInstance().mHandler.sendEmptyMessage(Constants.APPLY_MIC_SUCCESS);
			}else if(rep.getResult() == ResultID.RESULT_OTHRE_PICKING_UP_MIC){
				LogUtils.f("AudioRoomListener", "上麦失败,其他人在麦上");
				LogUtils.f("AudioRoomListener","麦上 用户ID: " + playerInfo.getUserId() + " 昵称:" + playerInfo.getUserName() + " SeatID:" + playerInfo.getSeatId());
				Message msgs = LanveriaVoice.getInstance().mHandler.obtainMessage(Constants.APPLY_MIC_FAILED_EXT);
				msgs.obj = playerInfo;
				msgs.sendToTarget();
			}else{
				LogUtils.f("AudioRoomListener", "上麦失败");
				Message msgs = LanveriaVoice.getInstance().mHandler.obtainMessage(Constants.APPLY_MIC_FAILED);
				msgs.obj = playerInfo;
				msgs.sendToTarget();
			}
		} catch (Exception e) {
		}
	}

	protected void upMicNotify(VideoMessage serverMessage) {
		try {
			UpMicNotify notify = UpMicNotify.parseFrom(serverMessage.getMessageBody());
			PlayerInfo playInfo = notify.getPlayerInfo();
			// Players with a non-positive user ID are ignored. Unlike most handlers here, this one
			// checks that LanveriaVoice and its message handler exist before posting.
			if(playInfo != null && playInfo.getUserId() > 0){
				if(LanveriaVoice.getInstance() != null && LanveriaVoice.getInstance().mMessageHandler != null){
					Message msgs = LanveriaVoice.getInstance().mMessageHandler.obtainMessage(Constants.UP_MIC_NOTIFY);
					msgs.obj = playInfo;
					msgs.sendToTarget();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Mirrors upMicNotify with DOWN_MIC_NOTIFY, using the same user-ID filter and the same null
	 * checks on the LanveriaVoice singleton and its message handler.
	 */
	protected void downMicNotify(VideoMessage serverMessage) {
		try {
			DownMicNotify notify = DownMicNotify.parseFrom(serverMessage.getMessageBody());
			PlayerInfo playInfo = notify.getPlayerInfo();
			if(playInfo != null && playInfo.getUserId() > 0){
				if(LanveriaVoice.getInstance() != null && LanveriaVoice.getInstance().mMessageHandler != null){
					Message msgs = LanveriaVoice.getInstance().mMessageHandler.obtainMessage(Constants.DOWN_MIC_NOTIFY);
					msgs.obj = playInfo;
					msgs.sendToTarget();
				}
			}
		} catch (Exception e) {
		}
	}

	public void audioNotify(VideoMessage serverMessage) {
		try {
			AudioNotify audio = AudioNotify.parseFrom(serverMessage.getMessageBody());
			int user_id = audio.getSendUserId();
			int seat_id = audio.getSeatId();
			AudioDescript des = audio.getAudioDescript();
			byte[] data = audio.getAudioData().toByteArray();
			// The sender is compared with the local user ID held in CacheRef; audio from oneself
			// is logged as ignored and other senders are logged with their ID.
			if(user_id == CacheRef.getInstance().getUserID()){
				LogUtils.f("AudioRoomListener", "接收到自己的语音数据，无效处理");
			}else{
				LogUtils.f("AudioRoomListener", "audio send_user_id ="+user_id);
			}
			
		} catch (Exception e) {

		}
	}

	public void getLeaveRoomNotify(VideoMessage serverMessage) {
		try {
			
			LeaveRoomNotify leave = LeaveRoomNotify.parseFrom(serverMessage.getMessageBody());
			PlayerInfo playInfo = leave.getPlayerInfo();
			LogUtils.f("AudioRoomListener", "收到退出房间消息");
			LogUtils.f(
					"AudioRoomListener",
					"用户ID: " + playInfo.getUserId() + " 昵称:"
							+ playInfo.getUserName() + " SeatID:"
							+ playInfo.getSeatId());
			
			// 把数据从队列移除
			CacheRef.getInstance().removePlayInfoList(playInfo);
			
			// Only the two multi-audio room types get a WebRTC leave message, video or audio by
			// type; every room type then gets LEAVE_ROOM_NOTIFY, with the leaving user's ID in
			// arg1.
			if (CacheRef.getInstance().getRoomType() == RoomType.M_AUDIO_M_VIDEO_ROOM) {
				Message msgs = LanveriaVoice.getInstance().mHandler.obtainMessage(Constants.WEBRTC_VIDEO_LEAVE);
				msgs.obj = playInfo;
				msgs.sendToTarget();
			} else if (CacheRef.getInstance().getRoomType() == RoomType.M_AUDIO_N_VIDEO_ROOM) {
				Message msgs = LanveriaVoice.getInstance().mHandler.obtainMessage(Constants.WEBRTC_AUDIO_LEAVE);
				msgs.obj = playInfo;
				msgs.sendToTarget();
			}
			Message msgs = LanveriaVoice.getInstance().mHandler
					.obtainMessage(Constants.LEAVE_ROOM_NOTIFY);
			msgs.arg1 = playInfo.getUserId();
			msgs.sendToTarget();
		} catch (Exception e) {

		}
	}

	public void getEnterRoomNotify(VideoMessage serverMessage) {
		try {
			EnterRoomNotify enter = EnterRoomNotify.parseFrom(serverMessage
					.getMessageBody());
			PlayerInfo playInfo = enter.getPlayerInfo();
			LogUtils.f("AudioRoomListener", "收到进入房间消息");
			LogUtils.f(
					"AudioRoomListener",
					"用户ID: " + playInfo.getUserId() + " 昵称:"
							+ playInfo.getUserName() + " SeatID:"
							+ playInfo.getSeatId());
			// Here the WebRTC message is posted before the player is added to the cache, and the
			// payload-free ENTER_ROOM_NOTIFY is sent only after the add, so its receiver can read
			// the updated list.
			if (CacheRef.getInstance().getRoomType() == RoomType.M_AUDIO_M_VIDEO_ROOM) {
				Message msgs = LanveriaVoice.getInstance().mHandler.obtainMessage(Constants.WEBRTC_VIDEO_IN_INFO);
				msgs.obj = playInfo;
				msgs.sendToTarget();
			} else if (CacheRef.getInstance().getRoomType() == RoomType.M_AUDIO_N_VIDEO_ROOM) {
				Message msgs = LanveriaVoice.getInstance().mHandler.obtainMessage(Constants.WEBRTC_AUDIO_IN_INFO);
				msgs.obj = playInfo;
				msgs.sendToTarget();
			}
			// 把数据添加到队列
			CacheRef.getInstance().addPlayInfoList(playInfo);

			LanveriaVoice.getInstance().mHandler.sendEmptyMessage(Constants.ENTER_ROOM_NOTIFY);

		} catch (Exception e) {

		}
	}

	public void downMicResponse(VideoMessage serverMessage) {
		try {
			DownMicResponse rep = DownMicResponse.parseFrom(serverMessage
					.getMessageBody());
			if (rep.getResult() == ResultID.RESULT_SUCCESS) {
				LogUtils.f("AudioRoomListener", "下麦成功");
				LanveriaVoice.getInstance().mHandler.sendEmptyMessage(Constants.DOWN_MIC_SUCCESS);
			} else {
				LogUtils.f("AudioRoomListener", "下麦失败");
				LanveriaVoice.getInstance().mHandler.sendEmptyMessage(Constants.DOWN_MIC_FAILED);
			}
		} catch (Exception e) {

		}
	}

	public void getLoginAudioRoomResponse(VideoMessage serverMessage) {
		try {
			LoginVideoRoomResponse loginResponse = LoginVideoRoomResponse
					.parseFrom(serverMessage.getMessageBody());

			int result_id = loginResponse.getResult().getNumber();

			// A result number of 0 is taken as a successful login; any other number posts message
			// 64 to mHandler and caches nothing.
			if (result_id == 0) {
				//登录房间成功
				// 获取房间ID号码
				int room_id = loginResponse.getRoomId();
				int hearbeat_interval = loginResponse.getHeartBeat();
				int seat_id = loginResponse.getSeatId();
				int audioport = loginResponse.getAudioPort();
				CacheRef.getInstance().setAudioPort(audioport);
				int videoport = loginResponse.getVideoPort();
				CacheRef.getInstance().setVideoPort(videoport);
				//当前说话的人的id
				int speak_id = loginResponse.getUpMicroUserId();
				LogUtils.f("LanveriaReceiver", " 登陆房间成功,正在说话的人的ID是"+speak_id);

				// 将其他的数据添加入队列
				if (loginResponse.getOtherPlayersList().size() != 0) {
					CacheRef.getInstance().setPlayInfoList(loginResponse.getOtherPlayersList());
				}

				//更新数据
				CacheRef.getInstance().setRoomID(room_id);
				CacheRef.getInstance().setSeatID(seat_id);
				CacheRef.getInstance().setRoomType(loginResponse.getRoomType());
				
				//按房间类型通知
				if (loginResponse.getRoomType() == RoomType.S_AUDIO_N_VIDEO_ROOM) {
					//SAudio_N_Video
					Message msgs = LanveriaVoice.getInstance().mHandler.obtainMessage(Constants.LOGIN_S_AUDIO_N_VIDEO_ROOM);
					// Every login message carries the result number in arg1 and the ID of the user
					// currently on the mic in arg2.
					msgs.arg1 = result_id;
					msgs.arg2 = speak_id;
					msgs.sendToTarget();
					
				}else if (loginResponse.getRoomType() == RoomType.S_AUDIO_M_VIDEO_ROOM) {
					//SAudio_m_Video
					Message msgs = LanveriaVoice.getInstance().mHandler.obtainMessage(Constants.LOGIN_S_AUDIO_M_VIDEO_ROOM);
					msgs.arg1 = result_id;
					msgs.arg2 = speak_id;
					msgs.sendToTarget();
					
				} else if (loginResponse.getRoomType() == RoomType.M_AUDIO_N_VIDEO_ROOM) {
					//MAudio_N_Video
					String serverIP = loginResponse.getProxyserverIp();
					int roomPort = loginResponse.getProxyserverPort();

					// Only this room type caches a proxy server address and port from the reply.
					CacheRef.getInstance().setProxyIP(serverIP);
					CacheRef.getInstance().setProxyServerPort(roomPort);

					Message msgs = LanveriaVoice.getInstance().mHandler.obtainMessage(Constants.LOGIN_M_AUDIO_N_VIDEO_ROOM);
					msgs.arg1 = result_id;
					msgs.arg2 = speak_id;
					msgs.sendToTarget();
					
					//通知目前其他用户的靠麦状态
					if (loginResponse.getOtherPlayersList().size() != 0) {
						for (int i = 0; i < loginResponse.getOtherPlayersList()
								.size(); i++) {
							// A player counts as speaking unless their audio control is
							// AUDIO_SILENCE; for example, a silenced player in seat 2 posts
							// PLAYER_AUDIO_INFO with obj false and arg2 equal to 2.
							boolean state = (loginResponse.getOtherPlayersList().get(i).getAudioControl() != AudioCtrol.AUDIO_SILENCE);
							Message msgs3 = LanveriaVoice.getInstance().mMessageHandler.obtainMessage(Constants.PLAYER_AUDIO_INFO);
							msgs3.obj = state;
							msgs3.arg1 = loginResponse.getOtherPlayersList().get(i).getUserId();
							msgs3.arg2 = loginResponse.getOtherPlayersList().get(i).getSeatId();
							msgs3.sendToTarget();
						}
					}
				}else if (loginResponse.getRoomType() == RoomType.M_AUDIO_M_VIDEO_ROOM) {
					//MAudio_m_Video
					Message msgs = LanveriaVoice.getInstance().mHandler.obtainMessage(Constants.LOGIN_M_AUDIO_M_VIDEO_ROOM);
					msgs.arg1 = result_id;
					msgs.arg2 = speak_id;
					msgs.sendToTarget();
				}
			} else {
				// 登录房间失败
				LanveriaVoice.getInstance().mHandler.sendEmptyMessage(64);
			}

		} catch (Exception e) {

		}
	}

	public void getVedioNotify(VideoMessage serverMessage) {
		try {
			VideoNotify vedio = VideoNotify.parseFrom(serverMessage
					.getMessageBody());
			int user_id = vedio.getSendUserId();
			int seat_id = vedio.getSeatId();
			VideoDescript des = vedio.getVideoDescript();
			byte[] data = vedio.getVideoData().toByteArray();

			LogUtils.f("Vedio Recv", "收到视频消息");
			LogUtils.f("Vedio Recv", "用户ID: " + user_id);
			LogUtils.f("Vedio Recv",
					"视频帧类： " + des.getFrameVideoValue());
			LogUtils.f("Vedio Recv", "时间戳:" + des.getTimeStamp());
			LogUtils.f("Vedio Recv",
					"当前帧接收时间： " + Constants.getNowTime());
			// 获取帧类型
			LogUtils.f("Vedio Recv",
					"帧类型: " + des.getFrameType().getNumber());
			int frame_type = des.getFrameType().getNumber();
			// 帧类型3和4不处理
			if (frame_type == 3) {
				return;
			}

			if (frame_type == 4) {
				return;
			}

			LogUtils.f("Vedio Recv",
					"帧分辨率类型: " + des.getFrameVideoType());
			int frame_ratio_type = des.getFrameVideoType().getNumber();
			LogUtils.f("Vedio Recv", "帧率: " + des.getFrameVideoValue());
			int frame_ratio = des.getFrameVideoValue();

			// Written to a static field on Constants, so the most recent non-skipped frame's value
			// is visible to other classes.
			Constants.iVedioRatio = des.getFrameVideoValue();

			LogUtils.f("Vedio Recv", "帧分包数: " + des.getFrameVideoCount());
			int frame_count = des.getFrameVideoCount();

			LogUtils.f("Vedio Recv", "帧分包序： " + des.getFrameVideoIndex());

			// Runs the order check that updates iLastIndex for the sender's frame type and packet
			// index.
			CheckFrameData(des.getFrameType(), des.getFrameVideoIndex());

			VedioBean bean = new VedioBean();
			bean.timestamp = des.getTimeStamp();
			bean.message = data;
			bean.vedioType = frame_type;
			bean.recording_uid = user_id;
		} catch (Exception e) {

		}
	}

	/**
	 * Order state for CheckFrameData that persists across frames from every sender: 0 to 7 is the
	 * last in-order packet index, and -1 marks a broken or unknown sequence.
	 */
	private int iLastIndex = 0;

	private int CheckFrameData(FrameType enType, int index) {
		int frameLDataLen = 0;

		if (enType == FrameType.FRAME_I) {
			if (index == 0) {
				iLastIndex = 0;
				frameLDataLen = 1;
			} else {
				iLastIndex = -1;
				frameLDataLen = -9999000;
			}
		} else if (enType == FrameType.FRAME_P) {
			switch (index) {
			case 1:
				if (iLastIndex == 0) {
					frameLDataLen = 22;
					iLastIndex = 1;
				} else {
					iLastIndex = 0;
					frameLDataLen = -3;
				}
				break;
			case 2:
				if (iLastIndex == 1) {
					frameLDataLen = 333;
					iLastIndex = 2;
				} else {
					iLastIndex = 0;
					frameLDataLen = -3;
				}
				break;
			case 3:
				if (iLastIndex == 2) {
					frameLDataLen = 4444444;
					iLastIndex = 3;
				} else {
					iLastIndex = 0;
					frameLDataLen = -3;
				}
				break;
			case 4:
				if (iLastIndex == 3) {
					frameLDataLen = 5555;
					iLastIndex = 4;
				} else {
					iLastIndex = 0;
					frameLDataLen = -3;
				}
				break;
			case 5:
				if (iLastIndex == 4) {
					frameLDataLen = 66;
					iLastIndex = 5;
				} else {
					iLastIndex = 0;
					frameLDataLen = -3;
				}
				break;
			case 6:
				if (iLastIndex == 5) {
					frameLDataLen = 777777;
					iLastIndex = 6;
				} else {
					iLastIndex = 0;
					frameLDataLen = -3;
				}
				break;
			case 7:
				if (iLastIndex == 6) {
					frameLDataLen = 888888;
					iLastIndex = 7;
				} else {
					iLastIndex = 0;
					frameLDataLen = -3;
				}
				break;

			// A P index outside 1 to 7 returns -3 but leaves iLastIndex unchanged, unlike the
			// out-of-order cases.
			default:

				frameLDataLen = -3;
				break;
			}
		} else {
			iLastIndex = -1;
			frameLDataLen = -99999999;
		}
		
		return frameLDataLen;
	}

	private void NotifyVideoView(VedioBean bean, int frame_count, int seat_id) {
	}
	
	//控制返回
	protected void meiaControlResponse(VideoMessage serverMessage) {
		
		try {
			MediaControlResponse meid_response = MediaControlResponse
					.parseFrom(serverMessage.getMessageBody());
			// Success or failure is crossed with the four media controls to pick one of eight
			// messages, all sent to mMessageHandler; a control value outside those four posts
			// nothing in either branch.
			if (meid_response.getResult() == ResultID.RESULT_SUCCESS) {
				
				if (meid_response.getMediaControl() == com.example.tutorial.VideoProto.MediaControl.OPEN_AUDIO) {
					LanveriaVoice.getInstance().mMessageHandler
							.sendEmptyMessage(Constants.OPEN_AUDIO_SUCCESS);//音频开始
					
				} else if (meid_response.getMediaControl() == com.example.tutorial.VideoProto.MediaControl.SHUTDOWN_AUDIO) {
					LanveriaVoice.getInstance().mMessageHandler
							.sendEmptyMessage(Constants.SHUTDOWN_AUDIO_SUCCESS);//音频关闭
					
				} else if (meid_response.getMediaControl() == com.example.tutorial.VideoProto.MediaControl.OPEN_VIDEO) {
					LanveriaVoice.getInstance().mMessageHandler
							.sendEmptyMessage(Constants.OPEN_VIDEO_SUCCESS);//视频开始
					
				} else if (meid_response.getMediaControl() == com.example.tutorial.VideoProto.MediaControl.SHUTDOWN_VIDEO) {
					LanveriaVoice.getInstance().mMessageHandler
							.sendEmptyMessage(Constants.SHUTDOWN_VIDEO_SUCCESS);//视频关闭
					
				}
			} else {
				if (meid_response.getMediaControl() == com.example.tutorial.VideoProto.MediaControl.OPEN_AUDIO) {
					LanveriaVoice.getInstance().mMessageHandler
							.sendEmptyMessage(Constants.OPEN_AUDIO_ERROR);//音频开始失败
				} else if (meid_response.getMediaControl() == com.example.tutorial.VideoProto.MediaControl.SHUTDOWN_AUDIO) {
					LanveriaVoice.getInstance().mMessageHandler
							.sendEmptyMessage(Constants.SHUTDOWN_AUDIO_ERROR);//音频关闭失败
				} else if (meid_response.getMediaControl() == com.example.tutorial.VideoProto.MediaControl.OPEN_VIDEO) {
					LanveriaVoice.getInstance().mMessageHandler
							.sendEmptyMessage(Constants.OPEN_VIDEO_ERROR);//视频开始失败
				} else if (meid_response.getMediaControl() == com.example.tutorial.VideoProto.MediaControl.SHUTDOWN_VIDEO) {
					LanveriaVoice.getInstance().mMessageHandler
							.sendEmptyMessage(Constants.SHUTDOWN_VIDEO_ERROR);//视频关闭失败
				}
			}
		} catch (Exception e) {
		}
	}
	
	//混音返回
	protected void audioControlResponse(VideoMessage serverMessage) {
		
		try {
			AudioCtrolResponse mic_response = AudioCtrolResponse
					.parseFrom(serverMessage.getMessageBody());
			// On success, AUDIO_SILENCE posts the silence message and any other control value
			// counts as speaking; on failure, one generic failure message is posted whatever
			// control was requested.
			if (mic_response.getResult() == ResultID.RESULT_SUCCESS) {
				AudioCtrol mic_type = mic_response.getMediaControl();
				if (mic_type == com.example.tutorial.VideoProto.AudioCtrol.AUDIO_SILENCE) {
					LanveriaVoice.getInstance().mMessageHandler
							.sendEmptyMessage(Constants.AUDIO_CONTROL_SILENCE_SUCC);
				} else {
					LanveriaVoice.getInstance().mMessageHandler
							.sendEmptyMessage(Constants.AUDIO_CONTROL_SPEAK_SUCC);
				}
			}else{
				LanveriaVoice.getInstance().mMessageHandler
				.sendEmptyMessage(Constants.AUDIO_CONTROL_FAILED);//混音失败
			}
		} catch (Exception e) {
		}
	}
	
	//混音通知
	protected void audioControlNotify(VideoMessage serverMessage) {
		try {
			NotifyAudioCtrol mic_notify = NotifyAudioCtrol
					.parseFrom(serverMessage.getMessageBody());

			int mic_uid = mic_notify.getUserId();//用户ID
			int mic_seatId = mic_notify.getSeatId();//座位号
			
			// Uses the same speaking rule as the login path, anything but AUDIO_SILENCE, so
			// receivers get one Boolean format from both sources.
			boolean state = mic_notify.getAudioControl() != com.example.tutorial.VideoProto.AudioCtrol.AUDIO_SILENCE;
					
			Message msgs3 = LanveriaVoice.getInstance().mMessageHandler
					.obtainMessage(Constants.AUDIO_CONTROL_NOTIFY);
			// The Boolean is autoboxed into obj, with the user ID in arg1 and the seat ID in arg2,
			// matching the PLAYER_AUDIO_INFO layout sent after login.
			msgs3.obj = state;
			msgs3.arg1 = mic_uid;
			msgs3.arg2 = mic_seatId;
			msgs3.sendToTarget();
		} catch (Exception e) {
		}
	}
}
