/*
 * Runs one voice and video room session for an Activity and keeps it as a process-wide singleton.
 * The constructor stores the settings, some of them into static Constants. When both the user and
 * room IDs are non-zero, it starts GetParams, which fetches the server address off the main thread
 * and posts the result to mHandler. mHandler then moves the session forward as messages arrive: it
 * connects, logs into the room, starts the audio or video services, tracks players joining and
 * leaving, and passes results on to the caller's mMessageHandler. SDKlogout tears the services
 * down; Destory also closes the audio manager and clears the singleton.
 */
package com.lanveria.videosdk;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import lanveria.speex.VoiceManager;

import com.lanveria.videodemo.data.AudioService;
import com.lanveria.videodemo.data.ClientVedio;
import com.lanveria.videodemo.data.VideoService;
import com.lanveria.videodemo.listener.AudioRoomListener;
import com.lanveria.videodemo.utils.ApiUtils;
import com.lanveria.videodemo.utils.AppRTCAudioManager;
import com.lanveria.videodemo.utils.CacheRef;
import com.lanveria.videodemo.utils.Constants;
import com.lanveria.videodemo.utils.FetchSDKParams;
import com.lanveria.videodemo.utils.LogUtils;
import com.lanveria.videodemo.utils.NetUtils;
import com.example.tutorial.VideoProto;
import com.example.webrtc.AudioActivity;
import com.example.webrtc.UserChannelBean;

import h264.com.VideoManager1;
import h264.com.VideoManager2;
import h264.com.VideoManager3;
import h264.com.VideoManager4;
import h264.com.VideoManager5;
import h264.com.VideoManager6;
import h264.com.VideoManager7;

public class LanveriaVoice {
	/**
	 * Set by the constructor and cleared by Destory, so getInstance() returns null before the
	 * first session and after Destory.
	 */
	public static LanveriaVoice mInstance = null;
	/**
	 * Lock for the creating getInstance; the zero-length array serves only as a monitor.
	 */
	private static byte[] syncKey = new byte[0];
	public Activity mActivity = null;
	//用户ID
	public int mUID = 0;
	//房间号
	public int mRoomID = 0;
	
	
	//应用ID
	public int mAppId = 0;
	
	public int mVideoFrameType = 0;// 视频宽高：0为352*288，其他为320*240
	
	/**
	 * The caller's handler; results, failures and every code forwarded by mHandler end up here.
	 */
	public Handler mMessageHandler = null;
	/**
	 * Sampled once at construction and sent with the room login; getNetWorkValue reads the network
	 * again instead.
	 */
	public int mNetWorkType = 0;
	public boolean mIsBlue = false;
	public int mOrientation = 0;
	private int mRoomType = 0;
	public static float mVol = 1f;
	public static int mVersionTag = 0;
	
	private LanveriaVoice(Activity activity, int appID, int uID,int roomID,int roomType,int videoFrameType,
			boolean bSupport2G, int orientation,boolean isBlue,boolean openAudio, boolean openVideo,int versionTag, Handler handler)
	{
		mActivity = activity;
		mAppId = appID;
		mUID = uID;
		mRoomID = roomID;
		mRoomType = roomType;
		mVideoFrameType = videoFrameType;
		// The 2G, audio and video flags live in static Constants, so each new session overwrites
		// them for the whole process.
		Constants.bSupport2G = bSupport2G;
		mOrientation = orientation;
		mIsBlue = isBlue;
		Constants.bOpenAudio = openAudio;
		Constants.bOpenVideo = openVideo;
		mVersionTag = versionTag;
		mMessageHandler = handler;
		// Published before GetParams starts, so getInstance() already returns this object during
		// the fetch; mHandler, a field initializer, already exists at this point too.
		mInstance = this;
		mNetWorkType = NetUtils.GetNetworkType(mActivity);
		// With a zero user or room ID nothing is fetched or connected, and the object stays idle.
		if (mUID != 0 && mRoomID != 0)
		{
			CacheRef.getInstance().setUserID(mUID);
			new GetParams().execute("");
		}
	}
	
	public static LanveriaVoice getInstance()
	{
		return mInstance;
	}
	
	public static LanveriaVoice getInstance(Activity activity, int appID, int uID,int roomID,int roomType,int videoFrameType,
			boolean bSupport2G, int orientation,boolean isBlue,boolean openAudio, boolean openVideo,int versionTag, Handler handler)
	{
		// Replacing a session destroys the old one first, so its services and connection are
		// released before the new constructor starts another fetch.
		synchronized (syncKey) {
	        if (mInstance != null) {
	            mInstance.Destory();
	        }
	        // Must run on a thread with a Looper, because mHandler's no-argument Handler binds to
	        // the creating thread and throws without one.
	        mInstance = new LanveriaVoice(activity,appID,uID,roomID,roomType,videoFrameType,bSupport2G,orientation,isBlue,openAudio,openVideo,versionTag,handler);
	     }
	     return mInstance;
	}
	
	
	/**
	 * Beyond SDKlogout, also closes the audio manager, drops the Activity and clears the
	 * singleton, so getInstance() returns null afterwards.
	 */
	public void Destory()
	{
		if (audioManager != null)
		{
			audioManager.close();
			audioManager = null;
		}
		if (mActivity != null)
		{
			mActivity = null;
		}
		if (AudioActivity.getInstance() != null)
		{
			AudioActivity.getInstance().release();
		}
		SDKlogout();
		
		mInstance = null;
	}
	/**
	 * 注销
	 */
	public void SDKlogout()
	{
		// Cleared so that a later LOGIN_M_AUDIO_N_VIDEO_ROOM message sets up WebRTC audio again.
		Constants.loginRoom = false;
		
		if (VoiceManager.getInstance() != null)
		{
			VoiceManager.getInstance().release();
		}
		
		// 音频服务
		if (AudioService.getInstance() != null)
		{
			AudioService.getInstance().release();
		}
		
		// 视频服务
		if (VideoService.getInstance() != null)
		{
			VideoService.getInstance().release();
		}
		
		// 视频1
		if (VideoManager1.getInstance() != null)
		{
			VideoManager1.getInstance().release();
		}
		
		// 视频2
		if (VideoManager2.getInstance() != null)
		{
			VideoManager2.getInstance().release();
		}
		
		// 视频3
		if (VideoManager3.getInstance() != null)
		{
			VideoManager3.getInstance().release();
		}
		
		// 视频4
		if (VideoManager4.getInstance() != null)
		{
			VideoManager4.getInstance().release();
		}
		
		// 视频5
		if (VideoManager5.getInstance() != null)
		{
			VideoManager5.getInstance().release();
		}
		
		// 视频6
		if (VideoManager6.getInstance() != null)
		{
			VideoManager6.getInstance().release();
		}
		
		// 视频7
		if (VideoManager7.getInstance() != null)
		{
			VideoManager7.getInstance().release();
		}
		
		// 关闭网络连接
		if (ClientVedio.getInstance() != null)
		{
			// The connection is closed only after every media service, and the cached user data is
			// dropped last.
			ClientVedio.getInstance().release();
		}
		
		CacheRef.release();
	}
	
	
	
	 public void SetLoudspeakerStatus(boolean enable) {
		 AudioActivity.getInstance().SetPlayoutSpeaker(enable);
	  }
	 
	 /**
	  * Queries the current network on each call rather than returning mNetWorkType.
	  */
	 public int getNetWorkValue()
	 {
		return NetUtils.GetNetworkType(mActivity);
	 }
	 
	// ------------------------------------------------------------------------------
	public class GetParams extends AsyncTask<Object, Integer, Boolean>
	{
		@Override
		protected Boolean doInBackground(Object... arg0)
		{
			// ------------------------------------------------------------------------------
			if(getSDKParams() <= 0)
			{  
				// The result goes to mHandler, whose thread does the connect; this background
				// thread only does the fetch.
				mHandler.sendEmptyMessage(Constants.INIT_FAILED);
			}else
			{
				mHandler.sendEmptyMessage(Constants.INIT_SUCC);
			}

			return null;
		}
	}
	
	public int getSDKParams()
	{
		LogUtils.s("xuanfu", "Tid ="+mRoomID+"appId="+mAppId+"userID ="+mUID);
		String paramsResult = FetchSDKParams.getRequest(mRoomID, mAppId, mUID);	
		LogUtils.s("xuanfu", paramsResult);
		if (paramsResult != null && paramsResult.length() > 0)
		{
			// split drops trailing empty parts, so "host:" yields one part and fails the length
			// check. A reply with two or more colons yields three or more parts and fails as well.
			String[] paramsList = paramsResult.split(":");
			if (paramsList != null && paramsList.length == 2)
			{
				String key1 = paramsList[0];
				if (key1 != null && key1.length() > 0)
				{
					CacheRef.getInstance().mIP = key1;
				}else
				{
					return 0;
				}
				String key2 = paramsList[1];
				if (key2 != null && key2.length() > 0)
				{
					int port;
					try {
						port = Integer.parseInt(key2);
					} catch (NumberFormatException e) {
						// A non-numeric port returns 0 after mIP has already been written.
						return 0;
					}
					CacheRef.getInstance().mPort = port;
				}else
				{
					return 0;
				}
				
			}else
			{
				return 0;
			}
		}else
		{
			return 0;
		}
		return 1;
	}


	/** 开关音频控制消息 */
	public void setAudioControlInfo(boolean isOpen) {
		// Uses the singleton's Activity and handler rather than this object's fields. When
		// offline, the caller gets AUDIO_CONTROL_FAILED and no request is sent.
		NetUtils netUtils = new NetUtils(getInstance().mActivity);
		if (!netUtils.isNetWork()) {
			/** 语音开关失败，网络不可用 */
			getInstance().mMessageHandler.sendEmptyMessage(Constants.AUDIO_CONTROL_FAILED);
		} else {
			ApiUtils.requestAudioControl(CacheRef.getInstance().getUserID(),
					isOpen);

		}
	}
	
	/**
	 * Created when WebRTC audio is started for the room and closed in Destory.
	 */
	private AppRTCAudioManager audioManager = null;
	private void onAudioManagerChangedState() {

	}
	
	/**
	 * Drives the session on the thread that created this object: 85 connects, 57 logs into the
	 * room, 52 marks login done, 54 starts WebRTC audio, 53 and 55 start the video service, the
	 * slot codes 8 to 50 restart that slot's decoder, and 97 and 98 handle players joining and
	 * leaving. 64, 66 and every code without a case here are forwarded to the caller's handler.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constants.INIT_SUCC: // 获取参数成功，连接服务器
				// Connects to the address that GetParams stored; AudioRoomListener receives the
				// connection's events.
				ClientVedio.getInstance().connectAsyn(0, CacheRef.getInstance().mIP,
						CacheRef.getInstance().mPort, new AudioRoomListener());
				break;

			case Constants.CON_SUCC:
				LogUtils.f("LanveriaReceiver", " \u8fde\u63a5\u6210\u529f\uff0c\u5f00\u59cb\u767b\u9646\u623f\u95f4");
				try 
				{
					
					int nVideoWidth = 0;
					int nVideoHeight = 0;

					// Frame type 0 logs in as 352x288; any other value, say 1, logs in as 320x240.
					if(mVideoFrameType == 0)
					{
						nVideoWidth = 352;
						nVideoHeight = 288;
					}
					else
					{
						nVideoWidth = 320;
						nVideoHeight = 240;
					}
					
					ApiUtils.loginVideoRoom(mAppId,mUID,nVideoWidth,nVideoHeight,mRoomID,mRoomType,mNetWorkType,Constants.bOpenAudio,Constants.bOpenVideo);
				} catch (Exception e) {

				}
				break;
			case 64:
				mMessageHandler.sendEmptyMessage(64);
				break;
			case Constants.LOGIN_S_AUDIO_N_VIDEO_ROOM: // 登陆房间成功
				if (msg != null) {
					// Set before the 2G check, so it stays true even when the login is then
					// refused.
					Constants.loginRoom = true;
					LogUtils.f("LanveriaReceiver", " \u767b\u9646\u623f\u95f4\u6210\u529f,\u91cd\u65b0\u521d\u59cb\u5316 \u97f3\u9891\u670d\u52a1");
					//如果不可用使用2G则退出登录
					int nStateCon = NetUtils.GetNetworkType(mActivity);
					// A network type of 2 without 2G support is reported to the caller as code 64,
					// and no audio is started.
					if (nStateCon == 2 && Constants.bSupport2G == false) {
						LogUtils.f("LanveriaReceiver", " \u5f53\u524d\u7f51\u7edc\u4e3a2G\u72b6\u6001\uff0c\u4e14\u4e0d\u652f\u63012G,\u5904\u7406\u4e3a\u767b\u9646\u5931\u8d25");
						mMessageHandler.sendEmptyMessage(64);
					} else {
						// Any running audio service is released before a fresh one starts, so a
						// repeated login message does not leave two running.
						if (AudioService.getInstance() != null) {
							AudioService.getInstance().release();
						}
						AudioService.startService();

						if (VoiceManager.getInstance() != null) {
							VoiceManager.getInstance().release();
						}
						
						VoiceManager.getInstance().StartAudioPlay();
						mMessageHandler.sendEmptyMessage(Constants.LOGIN_S_AUDIO_N_VIDEO_ROOM);
						// ON_THE_MIC reaches the caller 1500 ms after the login notice, carrying
						// msg.arg2 boxed into obj; for example, arg2 3 arrives as Integer 3.
						Message msgtem = LanveriaVoice.getInstance()
								.mMessageHandler
								.obtainMessage(Constants.ON_THE_MIC);
						msgtem.obj = msg.arg2;
						mMessageHandler.sendMessageDelayed(msgtem, 1500);

					}
				}
				break;
			case Constants.BLUETOOTH_INIT_SUCC:
				mMessageHandler.sendEmptyMessage(Constants.BLUETOOTH_INIT_SUCC);
				break;
			case Constants.LOGIN_M_AUDIO_N_VIDEO_ROOM: // 初始化音频管理并启动WebRTC音频
				// loginRoom makes this block run once per login; SDKlogout clears the flag for the
				// next one.
				if (!Constants.loginRoom) {
					Constants.loginRoom = true;
					if (AudioActivity.getInstance() != null) {
						// The old WebRTC audio is released, the speaker turned on and the audio
						// manager initialised before startWebRtcAudio, and only then is the caller
						// told.
						AudioActivity.getInstance().release();
					}
					SetLoudspeakerStatus(true);
					audioManager = AppRTCAudioManager.create(mActivity, new Runnable() {
						@Override
						public void run() {
							onAudioManagerChangedState();
						}
					});
					LogUtils.d("LanveriaVoice", "Initializing the audio manager...");
					audioManager.init();
					AudioActivity.getInstance().startWebRtcAudio();
					mMessageHandler.sendEmptyMessage(Constants.LOGIN_M_AUDIO_N_VIDEO_ROOM);
				}
				break;
			case Constants.WEBRTC_AUDIO_IN_INFO: {
				boolean bTem = false;
				if (msg != null) {
					// msg.obj must be a VideoProto.PlayerInfo; the player's channel is registered
					// by user ID before the caller is notified.
					VideoProto.PlayerInfo playInfo = (VideoProto.PlayerInfo)msg.obj;
					int nUserId = playInfo.getUserId();
					UserChannelBean channel = new UserChannelBean();
					channel.user_id = nUserId;
					AudioActivity.getInstance().addIndexWebrtcVoice(channel);

					// The forwarded obj is true unless the player's audio control is
					// AUDIO_SILENCE; arg1 and arg2 carry the user and seat IDs.
					if (playInfo.getAudioControl() != VideoProto.AudioCtrol.AUDIO_SILENCE) {
						bTem = true;
					}
					Message msgtem = mMessageHandler
							.obtainMessage(Constants.WEBRTC_AUDIO_IN_INFO);
					msgtem.obj = bTem;
					msgtem.arg1 = playInfo.getUserId();
					msgtem.arg2 = playInfo.getSeatId();
					msgtem.sendToTarget();
				}
			}
				break;
			case Constants.WEBRTC_AUDIO_LEAVE: {
				if (msg != null) {
					boolean bTem = false;
					VideoProto.PlayerInfo playInfo = (VideoProto.PlayerInfo)msg.obj;
					int nUserId = playInfo.getUserId();

					UserChannelBean channel = AudioActivity.getInstance()
							.getUserChannelBean(nUserId);
					// A player with no registered channel has nothing to stop, but the caller is
					// still notified.
					if (channel != null) {
						AudioActivity.getInstance().stopIndexWebrtcVoice(
								channel);

					}
					if (playInfo.getAudioControl() != VideoProto.AudioCtrol.AUDIO_SILENCE) {
						bTem = true;
					}
					Message msgtem = mMessageHandler
							.obtainMessage(Constants.WEBRTC_AUDIO_LEAVE);
					msgtem.obj = bTem;
					msgtem.arg1 = playInfo.getUserId();
					msgtem.arg2 = playInfo.getSeatId();
					msgtem.sendToTarget();
				}
				break;
			}
			case Constants.RECONN_COMMAND: // 连接服务
				ApiUtils.reconnectControlConnection();
				break;
			case Constants.LOGIN_S_AUDIO_M_VIDEO_ROOM: // 登陆视频房间成功，启动视频服务
			case Constants.LOGIN_M_AUDIO_M_VIDEO_ROOM:
			case Constants.CHANGE_VIDEOSERVICE1: // 视频流格式变化，重启该路解码
			case Constants.CHANGE_VIDEOSERVICE2:
			case Constants.CHANGE_VIDEOSERVICE3:
			case Constants.CHANGE_VIDEOSERVICE4:
			case Constants.CHANGE_VIDEOSERVICE5:
			case Constants.CHANGE_VIDEOSERVICE6:
			case Constants.CHANGE_VIDEOSERVICE7:
				// startVideo acts first. The forwarded message is a fresh copy made with
				// Message.obtain, because the message being handled is still in use and cannot be
				// sent again. The copy carries what, arg1, arg2 and obj, but not any data Bundle.
				startVideo(msg.what);
				// falls through: the caller hears the video codes too
			default:
				// Codes this session has no case for are the caller's, like 64 and 66.
				mMessageHandler.sendMessage(Message.obtain(mMessageHandler, msg.what, msg.arg1, msg.arg2, msg.obj));
				break;
			}
		};
	};

	/**
	 * A login with video starts the shared VideoService. Each CHANGE_VIDEOSERVICE code releases
	 * and restarts only its own slot's manager; for example, CHANGE_VIDEOSERVICE3 touches
	 * VideoManager3 alone. Any other code does nothing.
	 */
	private void startVideo(int what) {
		switch (what) {
		case Constants.LOGIN_S_AUDIO_M_VIDEO_ROOM:
		case Constants.LOGIN_M_AUDIO_M_VIDEO_ROOM:
			VideoService.startService();
			break;
		case Constants.CHANGE_VIDEOSERVICE1:
			VideoManager1.getInstance().release();
			VideoManager1.getInstance().startService();
			break;
		case Constants.CHANGE_VIDEOSERVICE2:
			VideoManager2.getInstance().release();
			VideoManager2.getInstance().startService();
			break;
		case Constants.CHANGE_VIDEOSERVICE3:
			VideoManager3.getInstance().release();
			VideoManager3.getInstance().startService();
			break;
		case Constants.CHANGE_VIDEOSERVICE4:
			VideoManager4.getInstance().release();
			VideoManager4.getInstance().startService();
			break;
		case Constants.CHANGE_VIDEOSERVICE5:
			VideoManager5.getInstance().release();
			VideoManager5.getInstance().startService();
			break;
		case Constants.CHANGE_VIDEOSERVICE6:
			VideoManager6.getInstance().release();
			VideoManager6.getInstance().startService();
			break;
		case Constants.CHANGE_VIDEOSERVICE7:
			VideoManager7.getInstance().release();
			VideoManager7.getInstance().startService();
			break;
		}
	}

	/**
	 * 设置语音开关
	 * 
	 * @param isOpen
	 *            true, 打开; false,关闭
	 */
	public void setAudioSend(boolean isOpen) {
		// Delegates to the current AudioActivity instance.
		AudioActivity.getInstance().setAudioSend(isOpen);
	}
	
	
}
