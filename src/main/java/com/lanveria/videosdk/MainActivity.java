/*
 * Demo screen that logs a user into one fixed room through a LanveriaVoice session and shows its
 * video. The login button reads user ID, room type, frame value and frame type from text fields.
 * It creates the session with this Activity's mHandler as the caller's handler, so session results
 * come back here. mHandler starts recording once the microphone is granted, adds a local preview
 * after a login with video, and adds or replaces a remote view for each video slot. Logout clears
 * the views and logs out but keeps the session object.
 */
package com.lanveria.videosdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import lanveria.speex.VoiceManager;

import com.lanveria.videodemo.utils.CacheRef;
import com.lanveria.videodemo.utils.Constants;
import com.lanveria.videodemo.utils.LocalVideoView;
import com.lanveria.videodemo.utils.VideoView1;
import com.lanveria.videosdk.rtp.R;

public class MainActivity extends Activity {
	
	public EditText edit_uid;
	public EditText roomtype;
	public EditText framevalue;
	public EditText frametype;
	public Button btn_login;
	public Button btn_logout;
	public LinearLayout mLayoutVideo;
	
	/**
	 * Every login joins room 0x0a, that is 10.
	 */
	public int RoomID=0x0a;
	/**
	 * Passed as the session's videoFrameType and, together with iFrameValue, to the local preview.
	 */
	public int iFarmeType = 0;
	public int iFrameValue = 0;
	public int roomType = 0;
	private void InitView() {
		roomtype = (EditText) findViewById(R.id.roomtype);
		framevalue = (EditText) findViewById(R.id.framevalue);
		frametype = (EditText) findViewById(R.id.frametype);
		edit_uid = (EditText) findViewById(R.id.edit_uid);
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_logout = (Button) findViewById(R.id.btn_logout);
		mLayoutVideo = (LinearLayout) this.findViewById(R.id.layout_video);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		InitView();
		btn_login.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View arg0) {
				// All four fields must hold integers; an empty or non-numeric field throws
				// NumberFormatException. The session then joins room RoomID with these values.
				int uid = Integer.parseInt(edit_uid.getText().toString());
				CacheRef.getInstance().setUserID(uid);
				roomType = Integer.parseInt(roomtype.getText().toString());
    			iFrameValue = Integer.parseInt(framevalue.getText().toString());
    			iFarmeType = Integer.parseInt(frametype.getText().toString());
    			// App ID 0, 2G allowed, Bluetooth off, audio and video on, version tag 0; a second
    			// login destroys the previous session first.
    			LanveriaVoice.getInstance(MainActivity.this, 0, uid, RoomID, roomType, iFarmeType, true,
    					Constants.ORI_H, false, true, true, 0, mHandler);
			}
		});
		
		btn_logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mLayoutVideo.removeAllViews();
				// Only logs out; the singleton stays, and the next login's getInstance destroys
				// it.
				LanveriaVoice lanveriaVoice = LanveriaVoice.getInstance();
				if(lanveriaVoice != null)
				{
					lanveriaVoice.SDKlogout();
				}
			}
		});
	}
	
	public Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constants.APPLY_MIC_SUCCESS:
				// Recording starts only after the microphone request succeeds.
				VoiceManager.getInstance().StartAudioRecord();
				break;
			case Constants.CHANGE_VIDEOSERVICE1:
				AddView(1);
				break;
			case Constants.CHANGE_VIDEOSERVICE2:
				AddView(2);
				break;
			case Constants.CHANGE_VIDEOSERVICE3:
				AddView(3);
				break;
			case Constants.CHANGE_VIDEOSERVICE4:
				AddView(4);
				break;
			case Constants.CHANGE_VIDEOSERVICE5:
				AddView(5);
				break;
			case Constants.CHANGE_VIDEOSERVICE6:
				AddView(6);
				break;
			case Constants.CHANGE_VIDEOSERVICE7:
				AddView(7);
				break;
			case Constants.LOGIN_S_AUDIO_M_VIDEO_ROOM: {
    			// Each login with video adds a 300x260 preview with a 10 px left margin.
    			LocalVideoView nNewView = new LocalVideoView(MainActivity.this,iFarmeType,iFrameValue);
        		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(300,260);          		
    			layoutParams.setMargins(10,0,0,0);
    			nNewView.setLayoutParams(layoutParams);
    			mLayoutVideo.addView(nNewView);
			}
				break;
			default:
				break;
			}
		}
		
	};
	
	/**
	 * Replaces the view for one video slot. Any view tagged with that slot number is removed
	 * first, so a repeated CHANGE_VIDEOSERVICE message leaves one view per slot.
	 */
	protected void AddView(int type) {
		View nNetView = mLayoutVideo.findViewWithTag(type);
		if (nNetView != null) {
			mLayoutVideo.removeView(nNetView);
		}
		int height = 288;
		int width = 352;
		switch (type) {
		case 1:
			// Slots 1 and 2 take their size from CacheRef: frame type 0 gives 352x288, and any
			// other value gives 640x480.
			height = (CacheRef.getInstance().mFrameType1 == 0?288:480);
			width = (CacheRef.getInstance().mFrameType1 == 0?352:640);
			break;
		case 2:
			height = (CacheRef.getInstance().mFrameType2 == 0?288:480);
			width = (CacheRef.getInstance().mFrameType2 == 0?352:640);
			break;
		default:
			// Slots 3 to 7 get a 0x0 frame size.
			height = 0;
			width = 0;
			break;
		}
		VideoView1 nNewView = new VideoView1(MainActivity.this,
				width, height, type);
		// The Integer tag is what findViewWithTag matches the next time this slot changes.
		nNewView.setTag(type);
		// Every remote view is laid out at 90x120 px, whatever its frame size.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				90, 120);		
		layoutParams.setMargins(10, 0, 0, 0);
		nNewView.setLayoutParams(layoutParams);
		mLayoutVideo.addView(nNewView);
	}
}
