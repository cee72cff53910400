/*
 * Exchanges video packets with the server over one UDP socket bound to the local video port from
 * CacheRef, sending to that same port at CacheRef's IP. One thread drains the static mSendBuf
 * queue into datagrams; another receives datagrams, checks their 4-byte length header and passes
 * the payload to a VideoUdpListener. Release stops both loops and closes the socket, which also
 * ends a blocked receive.
 */
package com.lanveria.videodemo.data;

import com.lanveria.videodemo.listener.VideoUdpListener;
import com.lanveria.videodemo.utils.CacheRef;
import com.lanveria.videodemo.utils.LogUtils;
import com.lanveria.videodemo.utils.ProtoBufParser;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class VideoUDP {
    public final static int KEY_AUDIO_SOCKET = 2;
	private static final String TAG = "VideoUDP";

	private DatagramSocket ds = null;
	private InetAddress serverAddr;
	private Thread mVideoUDPDataRunnable = null;
	private boolean isUDPDataRunning = false;
	/**
	 * One datagram of up to 10240 bytes is read at a time; a longer one is cut to this size.
	 */
	private byte[] receiveBuffer=new byte[10240];
	private VideoUdpListener mListener;
	private static VideoUDP mInstance = null;
	private static byte[] mSynLock = new byte[0];

	/**
	 * Static, so every instance shares one queue holding up to 200 packets waiting to be sent.
	 */
	public static ArrayBlockingQueue<byte[]> mSendBuf = new ArrayBlockingQueue<byte[]>(
			200);
	private volatile boolean bSending = false;
	private Thread mVideoSendRunnable = null;

	public VideoUDP() {
		try {
			serverAddr = InetAddress.getByName(CacheRef.getInstance().mIP);
			// Created unbound so SO_REUSEADDR can be set before binding to the video port. If any
			// step fails the error is only printed, and each thread returns at once if ds is still
			// null.
			ds = new DatagramSocket(null);
			ds.setReuseAddress(true);
			ds.bind(new InetSocketAddress(CacheRef.getInstance()
					.getVideoProt()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 启动发送视频数据线程
		bSending = true;
		mVideoSendRunnable = new Thread(new VideoUDPDataSend());
		mVideoSendRunnable.setName("VideoUDPDataSend");
		mVideoSendRunnable.start();
		mListener = new VideoUdpListener();
		mVideoUDPDataRunnable = new Thread(new VideoUDPDataRunnable());
		mVideoUDPDataRunnable.setName("VideoUDPDataRunnable");
		mVideoUDPDataRunnable.start();
	}

	public static VideoUDP getInstance() {
		if (mInstance == null) {
			synchronized (mSynLock) {
				if (mInstance == null) {
					mInstance = new VideoUDP();
				}
			}
		}
		return mInstance;
	}

	/**
	 * 下载到数据，检查数据有效性
	 * 
	 * @param receiveData
	 */
	public void CheckVideoData(byte[] receiveData) {
		// The header counts its own 4 bytes; a payload is delivered only when non-empty and within
		// the datagram, and bytes past the header's length are ignored. Example: a 1000-byte
		// datagram with header 900 yields an 896-byte payload.
		if (receiveData == null || receiveData.length < 4) {
			return;
		}
		int PackageLen = ProtoBufParser.bytesToInt(receiveData, 0);

		int len = PackageLen - 4;
		if (len > 0 && PackageLen <= receiveData.length) {
			LogUtils.e("AUDIO Data", "len=" + len + " packLen=" + PackageLen);
			byte[] receivebyte = new byte[len];
			System.arraycopy(receiveData, 4, receivebyte, 0, len);
			mListener.success(receivebyte);
			return;
		}
	}

	public void Release() {
		bSending = false;
		isUDPDataRunning = false;
		mListener = null;
		mSendBuf.clear();
		if (ds != null) {
			ds.close();
			ds = null;
		}
	}

	/**
	 * 视频发送数据线程
	 * 
	 */
	class VideoUDPDataSend implements Runnable {

		@Override
		public void run() {
			try {
				if (ds == null) {
					return;
				}

				while (bSending) {
					// 判断是否关闭ds连接
					if (ds == null) {
						LogUtils.d(TAG, "udp broken!!!");
						return;
					}

					// An empty queue is checked again after 2 ms; a 2 ms pause also follows each
					// send.
					if (mSendBuf != null && mSendBuf.size() == 0) {
						Thread.sleep(2);
						continue;
					}
					LogUtils.d(TAG, "SendBuf size=" + mSendBuf.size());
					byte[] array = mSendBuf.poll(1, TimeUnit.MILLISECONDS);
					try {
						DatagramPacket dp = new DatagramPacket(array,
								array.length, serverAddr,
								CacheRef.getInstance().getVideoProt());
						// 发送视频数据包
						ds.send(dp);
					} catch (Exception e) {
						LogUtils.e("UDPERROR", "network " + e.getMessage());
						continue;
					}
					Thread.sleep(2);
				}// end while
			} catch (Exception e) {
				LogUtils.e("UDPERROR", "err " + e.getMessage());
			}
		}
	}

	/**
	 * 视频接收数据线程
	 * 
	 */
	class VideoUDPDataRunnable implements Runnable {
		public VideoUDPDataRunnable() {

		}

		@Override
		public void run() {
			try {
                isUDPDataRunning = true;
                if(ds==null){
                	return;
                }
				while (isUDPDataRunning) {
					// 判断是否关闭ds连接
					if (ds == null) {
     				    LogUtils.d(TAG, "udp broken!!!");
						return;
					}

					DatagramPacket packet = new DatagramPacket(receiveBuffer,
							receiveBuffer.length);
					// Blocks until a datagram arrives; closing ds in Release makes it throw, and
					// the silent catch ends the thread.
					ds.receive(packet);
					// 检查数据
					CheckVideoData(Arrays.copyOfRange(packet.getData(),
							packet.getOffset(),
							packet.getOffset() + packet.getLength()));

					Thread.sleep(2);
				}
			} catch (Exception e) {
			}
		}

	}
}
