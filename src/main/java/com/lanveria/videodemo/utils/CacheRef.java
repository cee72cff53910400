/*
 * Keeps one shared set of room session state: server address and ports, room, seat and user ids,
 * the audio/video type, and seven remote video slots. Each slot pairs a remote user id (-1 when
 * free) with a frame type, a frame value and an orientation, and is tied to the ring queue of the
 * AVDecoderNService with the same number. addPlayInfoList and setPlayInfoList list players and
 * give each one the lowest free slot. removePlayInfoList and CleanPlayList free slots, set the
 * frame type back to 100 and empty the matching decoder queue.
 */
package com.lanveria.videodemo.utils;

import com.example.tutorial.VideoProto.PlayerInfo;
import com.example.tutorial.VideoProto.RoomType;

import h264.com.AVDecoder1Service;
import h264.com.AVDecoder2Service;
import h264.com.AVDecoder3Service;
import h264.com.AVDecoder4Service;
import h264.com.AVDecoder5Service;
import h264.com.AVDecoder6Service;
import h264.com.AVDecoder7Service;

import java.util.ArrayList;
import java.util.List;

public class CacheRef {
	private static CacheRef mInstance;
	public String mIP=Constants.AUDIO_IP;
	public int mPort=Constants.PORT;
	
	private int audioVideoType=0;
	/**
	 * Local user's id; it stays -1 until setUserID is called.
	 */
	private int mUid=-1;
	//远端队列中的USER_ID各路号码
	private int mFUid=-1;	
	private int mSUid=-1;
	private int m3Uid=-1;
	private int m4Uid=-1;
	private int m5Uid=-1;
	private int m6Uid=-1;
	private int m7Uid=-1;
	//远端各路视频类型
	public int mFrameType1 =100;
	public int mFrameType2 =100;
	public int mFrameType3 =100;
	public int mFrameType4 =100;
	public int mFrameType5 =100;
	public int mFrameType6 =100;
	public int mFrameType7 =100;
	//远端各路视频具体类型
	public int mFrameValue1=8;
	public int mFrameValue2=8;
	public int mFrameValue3=8;
	public int mFrameValue4=8;
	public int mFrameValue5=8;
	public int mFrameValue6=8;
	public int mFrameValue7=8;
	//远端各路视频方向
	public int mFrameOri1=Constants.ORI_H;
	public int mFrameOri2=Constants.ORI_H;
	public int mFrameOri3=Constants.ORI_H;
	public int mFrameOri4=Constants.ORI_H;
	public int mFrameOri5=Constants.ORI_H;
	public int mFrameOri6=Constants.ORI_H;
	public int mFrameOri7=Constants.ORI_H;
	
	private int audio_port=0;
	private int video_port=0;
	private int mSeatID=0;
	private int mRoomID=0;
	/**
	 * Every added player, in arrival order; a player added while all seven slots are taken is
	 * still listed but gets no slot.
	 */
	public ArrayList<PlayerInfo> playInfoList = new ArrayList<PlayerInfo>();
	private RoomType room_type;
	private String mProxyServerIp="";
	private int mProxyServerPort=0;
	
	/**
	 * Creates the object on the first call, or on the first call after release, and returns that
	 * same object until release is called.
	 */
	public static CacheRef getInstance(){
		if(mInstance==null){
			mInstance=new CacheRef();
		}
		return mInstance;
		}
	private CacheRef(){
		
	}
	/**
	 * The next getInstance builds a new object with default values, while references already held
	 * keep the old state.
	 */
	public static void release(){
		mInstance=null;
	}
	public void setRoomType(RoomType room_type){
		this.room_type=room_type;
	}
	public RoomType getRoomType(){
		return room_type;
	}
	public void setAudioVideoType(int type){
		audioVideoType=type;
	}
	public int getAudioVideoType(){
		return audioVideoType;
	}

	public void setAudioPort(int audio_port){
		this.audio_port=audio_port;
	}
	public int getAudioProt(){
		return audio_port;
	}
	public void setVideoPort(int video_port){
		this.video_port=video_port;
	}
	public int getVideoProt(){
		return video_port;
	}
	public void setSeatID(int seat_id){
		mSeatID=seat_id;
	}
	public int getSeatID(){
		return mSeatID;
	}
	public void setRoomID(int roomId){
		mRoomID=roomId;
	}
	public int getRoomID(){
		return mRoomID;
	}
	public void setUserID(final int uid){
		mUid=uid;
	}
	public int getUserID(){
		return mUid;
	}
	public void setFUserID(final int uid){
		mFUid=uid;
	}
	public int getFUserID(){
		return mFUid;
	}
	public void setSUserID(final int uid){
		mSUid=uid;
	}
	public int getSUserID(){
		return mSUid;
	}
	public void set3UserID(final int uid){
		m3Uid=uid;
	}
	public int get3UserID(){
		return m3Uid;
	}
	public void set4UserID(final int uid){
		m4Uid=uid;
	}
	public int get4UserID(){
		return m4Uid;
	}
	public void set5UserID(final int uid){
		m5Uid=uid;
	}
	public int get5UserID(){
		return m5Uid;
	}
	public void set6UserID(final int uid){
		m6Uid=uid;
	}
	public int get6UserID(){
		return m6Uid;
	}
	public void set7UserID(final int uid){
		m7Uid=uid;
	}
	public int get7UserID(){
		return m7Uid;
	}
	/**
	 * Frees all seven slots and empties their decoder queues but leaves playInfoList untouched;
	 * only slot 1 also has its orientation reset.
	 */
	public void CleanPlayList(){
		mFUid=-1;
		mFrameType1 =100;
		mFrameOri1=Constants.ORI_H;
		AVDecoder1Service.mRingQueue.clear();
		mSUid=-1;
		mFrameType2 =100;
		AVDecoder2Service.mRingQueue.clear();
		m3Uid=-1;
		mFrameType3 =100;
		AVDecoder3Service.mRingQueue.clear();
		m4Uid=-1;
		mFrameType4 =100;
		AVDecoder4Service.mRingQueue.clear();
		m5Uid=-1;
		mFrameType5 =100;
		AVDecoder5Service.mRingQueue.clear();
		m6Uid=-1;
		mFrameType6 =100;
		AVDecoder6Service.mRingQueue.clear();
		m7Uid=-1;
		mFrameType7 =100;
		AVDecoder7Service.mRingQueue.clear();
	}
	/**
	 * Appends without checking whether the user is already listed (checkPlayExist tests that),
	 * then puts the id in the lowest-numbered free slot: with slots 1 and 2 taken it lands in 3,
	 * and if slot 1 is freed later, the next player takes 1.
	 */
	public void addPlayInfoList(PlayerInfo info) {
		playInfoList.add(info);
		if(mFUid==-1){
			mFUid=info.getUserId();
		}else if(mSUid==-1){
			mSUid=info.getUserId();			
		}else if(m3Uid==-1){
			m3Uid=info.getUserId();					
		}else if(m4Uid==-1){
			m4Uid=info.getUserId();					
		}else if(m5Uid==-1){
			m5Uid=info.getUserId();					
		}else if(m6Uid==-1){
			m6Uid=info.getUserId();					
		}else if(m7Uid==-1){
			m7Uid=info.getUserId();					
		}
	}
	/**
	 * Matches by user id, so a new PlayerInfo object for a listed user gives true.
	 */
	public boolean checkPlayExist(PlayerInfo info) {
		for (PlayerInfo mInfo : playInfoList) {
			if (mInfo.getUserId() == info.getUserId()) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Each slot is tested on its own rather than in an else-if chain, so every slot holding this
	 * user id is freed and its decoder queue cleared.
	 */
	public void removePlayInfoList(PlayerInfo info) {
		if(mFUid==info.getUserId()){
			mFUid=-1;
			mFrameType1 =100;
			mFrameOri1=Constants.ORI_H;
			AVDecoder1Service.mRingQueue.clear();
		}
		if(mSUid==info.getUserId()){
			mSUid=-1;
			mFrameType2 =100;
			AVDecoder2Service.mRingQueue.clear();
		}
		if(m3Uid==info.getUserId()){
			m3Uid=-1;
			mFrameType3 =100;
			AVDecoder3Service.mRingQueue.clear();
		}
		if(m4Uid==info.getUserId()){
			m4Uid=-1;
			mFrameType4 =100;
			AVDecoder4Service.mRingQueue.clear();
		}
		if(m5Uid==info.getUserId()){
			m5Uid=-1;
			mFrameType5 =100;
			AVDecoder5Service.mRingQueue.clear();
		}
		if(m6Uid==info.getUserId()){
			m6Uid=-1;
			mFrameType6 =100;
			AVDecoder6Service.mRingQueue.clear();
		}
		if(m7Uid==info.getUserId()){
			m7Uid=-1;
			mFrameType7 =100;
			AVDecoder7Service.mRingQueue.clear();
		}
		// Only the first list entry with a matching user id is removed; index stays -1 when none
		// matches, and the list is then left unchanged.
		int index = -1;
		for (int i = 0; i < playInfoList.size(); i++) {
			if (playInfoList.get(i).getUserId() == info.getUserId()) {
				index = i;
				break;
			}
		}
		if (index != -1 && index <= playInfoList.size()) {
			playInfoList.remove(index);
		}
	}
	
	/**
	 * Clears the list and every slot before copying, so slots follow list order: element 0 gets
	 * slot 1, through element 6 getting slot 7, and later elements get no slot.
	 */
	public void setPlayInfoList(List<PlayerInfo> list){
		playInfoList.clear();
		CleanPlayList();
		playInfoList.addAll(list);
		for(int i=0;i<list.size();i++){
			if(mFUid==-1){
				mFUid=list.get(i).getUserId();
			}else if(mSUid==-1){
				mSUid=list.get(i).getUserId();			
			}else if(m3Uid==-1){
				m3Uid=list.get(i).getUserId();					
			}else if(m4Uid==-1){
				m4Uid=list.get(i).getUserId();					
			}else if(m5Uid==-1){
				m5Uid=list.get(i).getUserId();					
			}else if(m6Uid==-1){
				m6Uid=list.get(i).getUserId();					
			}else if(m7Uid==-1){
				m7Uid=list.get(i).getUserId();					
			}
		}
	}
	
	/**
	 * Stored as given with no checks; the getters return an empty string and 0 until these are
	 * set.
	 */
	public void setProxyIP(String ip){
		mProxyServerIp=ip;
	}
	public String getProxyIP(){
		return mProxyServerIp;
	}
	
	public void setProxyServerPort(int port){
		mProxyServerPort=	port;
	}
	public int getProxyPort(){
		return mProxyServerPort;
	}
}
