/*
 * Gathers the app-wide values: numeric message and result codes, per-slot codes for adding and
 * changing the seven video views and services, video size, orientation and frame-rate values, the
 * default server address and port, and mutable static flags for room, playback and audio state. It
 * also offers two helpers: one builds a text stamp of the current local time, and one tests
 * whether an H.264 payload begins a key frame.
 */
package com.lanveria.videodemo.utils;

import android.text.format.Time;

public class Constants {
	public final static int version_release = 0;
	public final static int version_pre_release = 1;
	public final static int version_test = 2;
	public final static int version = 10;
	
	public final static int voice_amr = 0;
	public final static int voice_aac = 1;
	public final static int voice_all = 2;
	public final static int voice_disable = 3;
	
	/**
	 * Values 1 to 4 here are reused by APPLY_MIC_SUCCESS through DOWN_MIC_FAILED, so a code alone
	 * does not say which group it came from; the handler has to know that from context.
	 */
	public final static int open_audio = 1;
	public final static int close_audio = 2;
	public final static int open_video = 3;
	public final static int close_video = 4;
	/**
	 * These are the slot 1 codes; slots 2 to 7 have their own view and service codes further down,
	 * and each slot uses four distinct values.
	 */
	public final static int ADD_VIDEOVIEW1 = 5;
	public final static int CHANGE_VIDEOVIEW1 = 6;
	public final static int ADD_VIDEOSERVICE1 = 7;
	public final static int CHANGE_VIDEOSERVICE1 = 8;
	public final static int APPLY_MIC_SUCCESS = 1;
	public final static int APPLY_MIC_FAILED = 2;
	public final static int DOWN_MIC_SUCCESS = 3;
	public final static int DOWN_MIC_FAILED = 4;	
	public final static int NET_WORK_CHANGE = 88;
	public final static int RECONN_COMMAND = 89;	
	//标记进房间的状态
	public static boolean loginRoom=false;
	public static boolean isOnRecontentAccess=false;
	//房间播放权限
	public static boolean bSupport2G=false;
	public static boolean bOpenAudio=true;
	public static boolean bOpenVideo=true;
	//音频播放权限
	public static boolean isCanPlayAudio=true;
	//视频音频的播放类型
	public final static int iDefaultW=320;
	public final static int iDefaultH=240;
	/**
	 * ORI_H is the starting orientation of every remote slot in CacheRef, and removePlayInfoList
	 * and CleanPlayList set slot 1 back to it.
	 */
	public final static int ORI_V=1;	//视频小框竖屏
	public final static int ORI_H=2;	//视频小框横屏
	public final static int Frame_352_288 =0;
	public final static int Frame_640_480 =1;
	public final static int Frame_mobile_net=4; //3g下帧率
	public final static int Frame_wifi=8; //wifi下帧率
	/**
	 * Starts at the wifi rate; Frame_mobile_net is the other rate defined for it.
	 */
	public static int frame_value=Constants.Frame_wifi;
	public static int iVedioRatio=0;
	public static final int aac_video_192_144 = 8;
	public static final int aac_video_320_240 = 10;
	public final static int amr_video_192_144 = 7;
	public final static int amr_video_320_240 = 9;
	public final static int video_192_144 = 4;
	public final static int video_320_240 = 5;
	public final static int video_disable = 6;
	public static long audio_play_time_stamp=0;
	
	//音频编码模式
	public static int audio_code_mode=1;
	public static final int audio_code_mode_spx = 0;
	public static final int audio_code_mode_ilbc = 1;
	
	public static int iSpeakingUID=0;
	//接口错误码
	public final static int APPLY_MIC_FAILED_EXT = 56;//上麦失败
	public final static int OPEN_AUDIO_SUCCESS = 70; //打开声音
	public final static int SHUTDOWN_AUDIO_SUCCESS = 71;//屏蔽声音	
	public final static int OPEN_VIDEO_SUCCESS = 72;//打开视频	
	public final static int SHUTDOWN_VIDEO_SUCCESS = 73;//屏蔽视频	
	public final static int LEAVE_ROOM_NOTIFY = 51;//退出房间
	public final static int UP_MIC_NOTIFY = 69;//成功上麦之后通知
	public final static int DOWN_MIC_NOTIFY = 68;//下麦成功之后通知	
	public final static int OPEN_AUDIO_ERROR = 80; //打开声音失败
	public final static int SHUTDOWN_AUDIO_ERROR = 81;//屏蔽声音失败	
	public final static int OPEN_VIDEO_ERROR = 82;//打开视频失败	
	public final static int SHUTDOWN_VIDEO_ERROR = 83;//屏蔽视频失败
	public final static int ON_THE_MIC = 86;
	public final static int CON_SUCC=57;
	public final static int AUDIO_CONTROL_SILENCE_SUCC = 102;
	public final static int AUDIO_CONTROL_SPEAK_SUCC = 103;
	public final static int AUDIO_CONTROL_FAILED = 104;
	public final static int AUDIO_CONTROL_NOTIFY = 105;
	public final static int LOGIN_S_AUDIO_N_VIDEO_ROOM = 52;
	public final static int LOGIN_S_AUDIO_M_VIDEO_ROOM = 53;
	public final static int LOGIN_M_AUDIO_N_VIDEO_ROOM = 54;
	public final static int LOGIN_M_AUDIO_M_VIDEO_ROOM = 55;
	public final static int HEAD_SET_CONNECT = 114;
	public final static int HEAD_SET_NOT_CONNECT = 113;
	public final static int ERROR_MIC = 87;
	public final static int INIT_FAILED = 84;
	public final static int BLUETOOTH_INIT_SUCC = 66;
	public final static int INIT_SUCC = 85;
	//是否开启webrtc的消息
	public final static int WEBRTC_VIDEO_INIT = 101;
	public final static int ADD_VIDEOVIEW2 = 9;
	public final static int CHANGE_VIDEOVIEW2 = 16;
	public final static int ADD_VIDEOSERVICE2 = 17;
	public final static int CHANGE_VIDEOSERVICE2 = 18;	
	public final static int ADD_VIDEOVIEW3 = 19;
	public final static int CHANGE_VIDEOVIEW3 = 20;
	public final static int ADD_VIDEOSERVICE3 = 21;
	public final static int CHANGE_VIDEOSERVICE3 = 22;
	public final static int ADD_VIDEOVIEW4 = 23;
	public final static int CHANGE_VIDEOVIEW4 = 24;
	public final static int ADD_VIDEOSERVICE4 = 25;
	public final static int CHANGE_VIDEOSERVICE4 = 32;
	public final static int 	ADD_VIDEOVIEW5 = 33;
	public final static int CHANGE_VIDEOVIEW5 = 34;
	public final static int 	ADD_VIDEOSERVICE5 = 35;
	public final static int CHANGE_VIDEOSERVICE5 = 36;
	public final static int ADD_VIDEOVIEW6 = 37;
	public final static int CHANGE_VIDEOVIEW6 = 38;
	public final static int ADD_VIDEOSERVICE6 = 39;
	public final static int CHANGE_VIDEOSERVICE6 = 40;
	public final static int ADD_VIDEOVIEW7 = 41;
	public final static int CHANGE_VIDEOVIEW7 = 48;
	public final static int ADD_VIDEOSERVICE7 = 49;
	public final static int CHANGE_VIDEOSERVICE7 = 50;
	public final static int CHANGE_VIDEOSERVICE = 65;
	//进房间IP
	public final static String AUDIO_IP="203.0.113.43";	
	public final static int PORT = 19911;
	
	public final static String strCGIURL="http://audio-host.example/app/audio_dir.php";
	public final static String strPREURL="http://audio-host.example/app/audio_dir_pre.php";
	public final static String strTestURL="http://audio-host.example/app/audio_dir_test.php";
	public final static int ENTER_ROOM_NOTIFY = 96;
	public final static int WEBRTC_AUDIO_IN_INFO = 97;
	public final static int WEBRTC_AUDIO_LEAVE = 98;
	public final static int WEBRTC_VIDEO_IN_INFO = 99;
	public final static int WEBRTC_VIDEO_LEAVE = 100;
	//麦克风音频
	public final static int PLAYER_AUDIO_INFO = 112;
	/**
	 * Builds year-month-day hour:minute:second from Android's Time set to now, with no zero
	 * padding, so 9 minutes and 5 seconds past 8 prints as 8:9:5.
	 */
	public static String getNowTime(){
		Time time=new Time();
		time.setToNow();
		int hour=time.hour;
		int min=time.minute;
		int sec=time.second;
		int year=time.year;
		int month=time.month;
		int day=time.monthDay;
		return ""+String.valueOf(year)+"-"+String.valueOf(month)+"-"+String.valueOf(day)+" "+String.valueOf(hour)+":"+String.valueOf(min)+":"+String.valueOf(sec);
	}
	/**
	 * Reads the first two bytes, so the buffer must hold at least two; a shorter array throws
	 * ArrayIndexOutOfBoundsException before any test runs.
	 */
	public static boolean isH264iFrame(final byte[] pBuffer){
		boolean ret = false;
        // The low five bits of a byte give a NAL unit type: 28 and 29 are fragmentation units, and
        // 5 is an IDR (key frame) slice.
        int iNaluType = pBuffer[0] & 0x1F;
		int iNaluType1 = pBuffer[1] & 0x1F;
		// Bit 0x80 of the fragmentation header marks the first fragment, so only the start of a
		// fragmented key frame counts.
		int index1=pBuffer[1] & 0x80;
		// Example: bytes 0x7C 0x85 give type 28, inner type 5 and the start bit set, so the result
		// is true; 0x7C 0x05 is a later fragment and gives false; a first byte of 0x65 gives type
		// 5 and true directly.
		if (((iNaluType==28) || (iNaluType==29)) && (iNaluType1 == 5) && (index1==128)) {
			ret = true;
		}
		else if (iNaluType == 5) {
			ret = true;
		}
		else {
			ret = false;
		}
		return ret;
	}
}
