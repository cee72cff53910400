/*
 * Carries voice data over one UDP socket bound to the audio port from CacheRef and aimed at
 * CacheRef's server IP. The constructor starts two threads: a sender that drains the static
 * mSendBuf queue into datagrams, and a receiver that strips a four-byte length prefix and hands
 * the payload to AudioUdpListener. Release clears both loop flags, empties the queue and closes
 * the socket. Closing the socket makes a blocked receive throw, which ends the receiver.
 */
package com.lanveria.videodemo.data;

import com.lanveria.videodemo.listener.AudioUdpListener;
import com.lanveria.videodemo.utils.CacheRef;
import com.lanveria.videodemo.utils.LogUtils;
import com.lanveria.videodemo.utils.ProtoBufParser;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 功能描述：语音通道传输
 */
public class AudioUDP {


    /***
     * UDP KEY
     **/
    public static final int KEY_AUDIO_SOCKET = 2;
    /**
     * Static, so one queue is shared by all AudioUDP instances and survives Release apart from the
     * clear; it holds at most 200 datagram payloads.
     */
    public static ArrayBlockingQueue<byte[]> mSendBuf = new ArrayBlockingQueue<byte[]>(200);
    private static final String TAG = "AudioUDP";
    private static AudioUDP mInstance = null;
    private static byte[] mSynLock = new byte[0];
    private InetAddress serverAddr;
    /*** UDP Socket **/
    private DatagramSocket ds;
    /*** UDP数据接收 线程 **/
    private Thread mAudioUDPDataRunnable;
    /*** 是否工作 **/
    private boolean isUDPDataRunning = false;
    /*** 接收缓存 **/
    private byte receiveBuffer[] = new byte[10240];
    private AudioUdpListener mListener;
    /*** 是否发送 **/
    private volatile boolean bSending = false;
    /*** 音频发送线程 **/
    private Thread mAudioSendRunnable;

    /**
     * 功能描述：构造函数
     **/
    public AudioUDP() {
        ds = null;
        mAudioUDPDataRunnable = null;
        mAudioSendRunnable = null;
        try {
            serverAddr = InetAddress.getByName(CacheRef.getInstance().mIP);
            // The socket is created unbound so that SO_REUSEADDR can be set before binding to the
            // local audio port; any failure in this block is printed and no worker thread is
            // started.
            ds = new DatagramSocket(null);
            ds.setReuseAddress(true);
            ds.bind(new InetSocketAddress(CacheRef.getInstance().getAudioProt()));

            //启动音频发送数据线程
            bSending = true;
            mAudioSendRunnable = new Thread(new AudioUDPDataSend());
            mAudioSendRunnable.setName("AudioUDPDataSend");
            mAudioSendRunnable.start();

            //启动音频接收数据线程
            mListener = new AudioUdpListener();
            mAudioUDPDataRunnable = new Thread(new AudioUDPDataRunnable());
            mAudioUDPDataRunnable.setName("AudioUDPDataRunnable");
            mAudioUDPDataRunnable.start();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 功能描述：获取实例
     **/
    public static AudioUDP getInstance() {
        if (mInstance == null) {
            synchronized (mSynLock) {
                if (mInstance == null) {
                    mInstance = new AudioUDP();
                }
            }
        }
        return mInstance;
    }

    /**
     * 功能描述：析构
     **/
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
     * 功能描述：接收语音数据
     *
     * @param recvData
     **/
    public void CheckAudioData(byte[] recvData) {
        //数据包前四位是int类的包长度（含这四位）
        int packLen = ProtoBufParser.bytesToInt(recvData, 0);
        // Example: a prefix of 104 gives len 100 and copies bytes 4 to 103; a prefix of 4 or less,
        // or one larger than the array allows, is dropped silently. The receiver passes its whole
        // 10240-byte buffer, so the upper bound is 10236 payload bytes whatever the datagram size.
        int len = packLen - 4;

        if ((len <= 0) || (len > recvData.length - 4)) {
            return;
        }
        LogUtils.e("AUDIO Data", "len=" + len + " packLen=" + packLen);
        byte[] data = new byte[len];
        System.arraycopy(recvData, 4, data, 0, len);
        mListener.success(data);
    }

    /*** udp数据接收线程 **/
    class AudioUDPDataRunnable implements Runnable {

        @Override
        public void run() {
            try {
                isUDPDataRunning = true;
                DatagramPacket packet;
                if (ds == null) {
                    return;
                }

                // One packet object and buffer are reused for every datagram, so each payload is
                // copied out in CheckAudioData before the next receive overwrites it.
                packet = new DatagramPacket(receiveBuffer, receiveBuffer.length);
                while (isUDPDataRunning) {

                    if (ds == null) {
                        LogUtils.d(TAG, "udp broken!!!");
                        return;
                    }
                    ds.receive(packet);
                    CheckAudioData(packet.getData());
                    Thread.sleep(2);
                }
            } catch (Exception e) {
            }
        }
    }

    /*** udp数据发送线程 **/
    class AudioUDPDataSend implements Runnable {

        @Override
        public void run() {
            try {
                DatagramPacket packet;

                byte[] buf;
                if (ds == null) {
                    return;
                }

                while (bSending) {
                    if (ds == null) {
                        LogUtils.d(TAG, "udp broken!!!");
                        return;
                    }
                    LogUtils.d(TAG, "SendBuf size=" + mSendBuf.size());
                    // An empty queue is rechecked every 2 ms. poll waits at most 1 ms, and a null
                    // result makes the packet constructor throw; the inner catch logs that and
                    // loops again.
                    if (mSendBuf != null && mSendBuf.size() == 0) {
                        Thread.sleep(2);
                        continue;
                    }
                    buf = mSendBuf.poll(1, TimeUnit.MILLISECONDS);
                    try {
                        // Send errors are logged and the loop continues, so one bad datagram does
                        // not stop the thread; an exception outside this block ends it.
                        packet = new DatagramPacket(buf, buf.length, serverAddr, CacheRef.getInstance().getAudioProt());
                        ds.send(packet);
                    } catch (Exception e) {
                        LogUtils.e("UDPERROR", "a network " + e.getMessage());
                        continue;
                    }
                    Thread.sleep(2);
                }
            } catch (Exception e) {
                LogUtils.e("UDPERROR", "a err " + e.getMessage());

            }
        }
    }


}
