/*
 * Reassembles one frame from numbered packets. pushData checks each packet against the first
 * packet's type, display flag and count, then appends its body to msgList. getFrameData
 * concatenates the bodies in arrival order, and Clean resets the state. After pushData returns 1,
 * the caller must call Clean before the next frame, because a new packet 0 fails the
 * ascending-number check against the finished frame.
 */
package com.lanveria.videodemo.bean;

import com.lanveria.videodemo.utils.CacheRef;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 视频图片的实体类
 */
public class VedioFrameBean {

	/**
	 * 上一个包的数据类型
	 */
	public int iLastDataType = 0;
	/**
	 * 上一个包的疏密标志
	 */
	public int iLastDataDisplay = 0;
	/**
	 * 上一个包的总包数
	 */
	public int iLastPackageCount = 0;
	/**
	 * 上一个包的包号
	 */
	public int iLastPackageNum = 0;
	/**
	 * 上一个包的数据
	 */
	public ArrayList<byte[]> msgList;

	public VedioFrameBean() {
		msgList = new ArrayList<byte[]>();
	}

	/**
	 * 初始化
	 */
	public void Clean() {
		iLastDataType = 0;
		iLastDataDisplay = 0;
		iLastPackageCount = 0;
		iLastPackageNum = 0;
		msgList.clear();
	}

	/**
	 * 创建一帧数据
	 * 
	 * @return 拼接后的一帧数据
	 */
	public byte[] getFrameData() {
		ByteArrayOutputStream framebyte = new ByteArrayOutputStream();
		try {
			for (int i = 0; i < msgList.size(); i++) {
				// A null body throws inside write and is swallowed, so the result holds only the
				// bodies before it.
				framebyte.write(msgList.get(i));
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch(Throwable e){
			
		}
		return framebyte.toByteArray();
	}

	/**
	 * 加入一个数据包
	 * 
	 * @param iTmpDataDisplay
	 *            疏密标志
	 * @param iTmpPackageCount
	 *            总包数
	 * @param iTmpPackageNum
	 *            包号
	 * @param content
	 *            包体数据
	 * @return 1 加入数据成功，获的一帧图像数据，0 加入数据成功，仅获得一包数据， -1 加入失败，
	 */
	public int pushData(int iTmpDataType, int iTmpDataDisplay,
			int iTmpPackageCount, int iTmpPackageNum, byte[] content) {
		/** 音视频编码类型 */
		int codetype = CacheRef.getInstance().getAudioVideoType();

		// These filters depend on the global codec type from CacheRef: type 6 rejects every
		// packet, types 10 and 5 reject display flag 4, and types 7 and 4 reject display flag 5.
		if (codetype == 6) {
			return -1;
		}
		
		if(codetype == 10 || codetype == 5){
			if (iTmpDataDisplay == 4) {
				return -1;
			}
		}

		if (codetype == 7 || codetype == 4) {
			if (iTmpDataDisplay == 5) {
				return -1;
			}
		}
		
		if (iLastPackageCount == 0) { 	/** 之前没有包数据 */
			if (iTmpPackageNum != 0) { 	/** 数据项出现异常 */
				return -1;
			}
			iLastDataType = iTmpDataType;
			iLastDataDisplay = iTmpDataDisplay;
			iLastPackageCount = iTmpPackageCount;
			iLastPackageNum = iTmpPackageNum;
			msgList.add(content);

		} else { 						/** 之前已有一包数据 **/
			if (iTmpDataType != iLastDataType) {
				return -1;
			}
			/** 数据项出现异常 */
			if (iTmpDataDisplay != iLastDataDisplay) {
				return -1;
			}
			/** 数据包数出现异常 */
			if (iTmpPackageCount != iLastPackageCount) {
				return -1;
			}
			/** 包序号出现异常 */
			if (iTmpPackageNum <= iLastPackageNum
					|| iTmpPackageNum >= iTmpPackageCount) {
				return -1;
			}
			// Numbers must rise but may skip: with a count of 3, packets 0 then 2 complete the
			// frame, while 0, 1, 1 fails on the repeat; a -1 return leaves the stored state and
			// list unchanged.
			iLastDataType = iTmpDataType;
			iLastDataDisplay = iTmpDataDisplay;
			iLastPackageCount = iTmpPackageCount;
			iLastPackageNum = iTmpPackageNum;
			msgList.add(content);

		}

		/** 判断是否是一帧数据 **/
		if (iTmpPackageNum == (iTmpPackageCount - 1)) {
			// The packet numbered count-1 completes the frame, so a one-packet frame (count 1,
			// number 0) returns 1 at once.
			return 1;
		}
		return 0;
	}
}
