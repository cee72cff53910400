/*
 * Encodes raw camera frames to H.264 on a worker thread and sends each encoded frame on. Frames
 * come from the static mCarmeData queue. The constructor opens a native encoder sized for the
 * current orientation, clears the queue and starts the worker. The worker polls a frame, rotates
 * it when mOrientation is not 2, compresses it into h264Buff and passes a copy of the result to
 * ApiUtils.SendVideoData. It then sleeps to hold about one frame per delta ms.
 */
package com.lanveria.videodemo.utils;

import android.os.SystemClock;

import com.lanveria.videosdk.LanveriaVoice;

import h264.com.H264Encoder;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class EncoderData
{
    private static final String TAG = "EncoderVedioThread";

    /**
     * Static, so every instance reads and clears the same queue; it holds 200 frames, and the
     * worker throws away the whole backlog when it finds it full.
     */
    public static ArrayBlockingQueue<byte[]> mCarmeData = new ArrayBlockingQueue<byte[]>(200);

    private int iLength;

    public long delta = 0;
    public long start = 0;
    int iResult = 0;

    int iCount = 0;

    long encoder = 0;

    int result = 0;

    byte[] h264Buff = null;

    private int mFrameValue = 0;
    private int mFrameType = 100;// 0:352x288,1:320x240


    byte[] dataExt = null;
    byte[] yuv420p = null;
    int iW = 0, iH = 0;

    /**
     * fps must be nonzero because delta is 1000 / fps; 15 fps gives 66 ms after integer division.
     */
    public EncoderData(int width, int height, int type, int fps)
    {

        // Outside orientation 2 each frame is rotated -90 degrees before encoding, which swaps its
        // dimensions, so the encoder is opened as height x width.
        if (LanveriaVoice.getInstance().mOrientation == 2)
        {
            encoder = H264Encoder.getInstance().CompressBegin(width, height);// 编码器句柄
        } else
        {
            encoder = H264Encoder.getInstance().CompressBegin(height, width);// 编码器句柄
        }

        h264Buff = new byte[width * height];// 编码输出buff

        iW = width;
        iH = height;

        mFrameType = type;
        mFrameValue = fps;

        iCount = 0;

        delta = 1000 / mFrameValue;

        bEncoderVedioThread = true;

        mCarmeData.clear();


        yuv420p = new byte[iW * iH * 3 / 2];

        mEncoderVedioThread = new Thread(new AVEncodeVedioRunnable());
        mEncoderVedioThread.setName("AVEncodeVedioRunnable");
        mEncoderVedioThread.start();

    }

    /**
     * 视频转码线程
     */
    private Thread mEncoderVedioThread;

    /**
     * Copies the Y plane and swaps the two quarter-size chroma planes. For 352x288, Y is 101376
     * bytes and each chroma plane 25344, so source bytes from 101376 go to 126720 and those from
     * 126720 go to 101376. yuv420p must hold width * height * 3 / 2 bytes.
     */
    private void YV12ToI420(byte[] yuv420sp, byte[] yuv420p, int width, int height)
    {
        if (yuv420sp == null || yuv420p == null)
            return;

        int yuv420spLen = width * height;
        System.arraycopy(yuv420sp, 0, yuv420p, 0, yuv420spLen);// y

        int v420pLen = yuv420spLen / 4;

        int u420pStartIndex = yuv420spLen + v420pLen;
        System.arraycopy(yuv420sp, yuv420spLen, yuv420p, u420pStartIndex, v420pLen);// 将v拷贝到u+v的起始位置

        System.arraycopy(yuv420sp, yuv420spLen + v420pLen, yuv420p, yuv420spLen, v420pLen);// 将u拷贝到y的起始位置

    }

    /**
     * 视频帧转码
     */
    class AVEncodeVedioRunnable implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                if (mCarmeData != null)
                {
                    mCarmeData.clear();
                }

                int iCount1 = 0;
                while (bEncoderVedioThread)
                {
                    start = System.currentTimeMillis();
                    // A full queue means encoding fell behind, so all queued frames are dropped
                    // instead of encoded.
                    if (mCarmeData.size() >= 200)
                    {
                        mCarmeData.clear();
                    } else
                    {
                        // Idle wait: when less than delta ms has passed in this pass, it sleeps a
                        // fixed 50 ms, not the computed remainder, and checks again.
                        if (mCarmeData.size() == 0)
                        {
                            long delta1 = System.currentTimeMillis();
                            start = delta1 - start;
                            long sleep = delta - start;
                            if (sleep > 0)
                            {
                                try
                                {
                                    Thread.sleep(50);
                                } catch (Exception e)
                                {
                                    LogUtils.e("no audio", "Thread sleep exception!");
                                }
                            }
                            continue;
                        }
                        byte[] data = mCarmeData.poll(1, TimeUnit.MILLISECONDS);
                        // iCount1 counts null polls; once it passes 500, one pass is skipped,
                        // dropping whatever was polled, and the count starts over.
                        if (iCount1 > 500)
                        {
                            iCount1 = 0;
                            continue;
                        } else if (data == null)
                        {
                            iCount1++;
                            SystemClock.sleep(20);
                            continue;
                        }

                        LogUtils.f("CarmeData", "Buffer Data" + mCarmeData.size());

                        if (LanveriaVoice.getInstance().mOrientation == 2)
                        {
                            // CompressBuffer and SendVideoData get flag 1 only for frame 0 of each
                            // mFrameValue-frame cycle, and 0 for the rest.
                            if (iCount == 0)
                            {
                                result = H264Encoder.getInstance().CompressBuffer(encoder, 1, data, data.length, h264Buff);// 压缩
                            } else
                            {
                                result = H264Encoder.getInstance().CompressBuffer(encoder, 0, data, data.length, h264Buff);
                            }
                        } else
                        {
                            dataExt = new byte[data.length];

                            YUV420spRotateNegative90(dataExt, data, iW, iH);

                            if (iCount == 0)
                            {
                                result = H264Encoder.getInstance().CompressBuffer(encoder, 1, dataExt, dataExt.length, h264Buff);// 压缩
                            } else
                            {
                                result = H264Encoder.getInstance().CompressBuffer(encoder, 0, dataExt, dataExt.length, h264Buff);
                            }

                            dataExt = null;
                        }

                        LogUtils.f("Encoder", "iCount=" + iCount);

                        // A positive result is taken as the number of encoded bytes; they are
                        // copied out because h264Buff is overwritten by the next frame.
                        if (result > 0)
                        {
                            byte[] buff = new byte[result];
                            System.arraycopy(h264Buff, 0, buff, 0, result);

                            long time = System.currentTimeMillis();
                            if (iCount == 0)
                            {
                                ApiUtils.SendVideoData(buff, LanveriaVoice.getInstance().mOrientation, iCount, time, 1, mFrameType, mFrameValue);
                            } else
                            {
                                ApiUtils.SendVideoData(buff, LanveriaVoice.getInstance().mOrientation, iCount, time, 0, mFrameType, mFrameValue);
                            }

                            // Paces output: with delta 66 and 20 ms spent since start, start
                            // becomes 20, sleep becomes 46, and the thread sleeps 46 ms.
                            long delta1 = System.currentTimeMillis();
                            start = delta1 - start;
                            long sleep = delta - start;

                            LogUtils.f("Encoder", "iCount=" + iCount + " send time：" + start + " end time:" + sleep + " || result value = " + result + " data len=" + data.length);
                            if (sleep > 0)
                            {
                                try
                                {
                                    Thread.sleep(sleep);
                                } catch (Exception e)
                                {
                                    LogUtils.e("Encoder", "Thread sleep exception!");
                                }
                            }

                            iCount++;
                            // With fps 15, iCount runs 0..14 then wraps, and a failed encode below
                            // resets it, so the next frame again carries flag 1.
                            if (iCount == mFrameValue)
                            {
                                iCount = 0;
                            }

                        } else
                        {
                            LogUtils.f("Encoder", "编码失败 encoder=" + encoder + " result = " + result);
                            iCount = 0;
                        }
                    }
                }
            } catch (Exception e)
            {
                // Any exception ends the loop for good, including an interrupt during poll; the
                // thread then just exits.
                e.printStackTrace();
            } finally
            {
                LogUtils.d(TAG, "end run DecodeVedioRunnable  :  " + bEncoderVedioThread);
            }
        }
    }

    /**
     * Rotates a semi-planar frame 90 degrees counter-clockwise, width x height into height x
     * width. Each source column, rightmost first, becomes one output row read top to bottom: for
     * width 4, height 2 the output begins src[3], src[7], src[2], src[6]. Chroma is handled the
     * same way over height / 2 rows, moving each interleaved two-byte pair as a unit. des must
     * hold width * height * 3 / 2 bytes; only both sizes being zero skips the work.
     */
    void YUV420spRotateNegative90(byte[] des, byte[] src, int width, int height)
    {
        if (width == 0 && height == 0)
        {
            return;
        }

        int wh = width * height;
        int uvHeight = height >> 1; // uvHeight = height / 2

        int k = 0;

        for (int i = 0; i < width; i++)
        {
            int nPos = width - 1;
            for (int j = 0; j < height; j++)
            {
                des[k] = src[nPos - i];
                k++;
                nPos += width;
            }
        }

        for (int i = 0; i < width; i += 2)
        {
            int nPos = wh + width - 1;
            for (int j = 0; j < uvHeight; j++)
            {
                des[k] = src[nPos - i - 1];
                des[k + 1] = src[nPos - i];
                k += 2;
                nPos += width;
            }
        }
    }

    /**
     * 数据线程是否运行
     */
    private volatile boolean bEncoderVedioThread = false;

    /**
     * 释放资源
     */
    public void release()
    {
        // Clears the flag that keeps the encoding loop running, waits for the loop to end, then
        // ends the native encoder.
        bEncoderVedioThread = false;
        try
        {
            // After this returns normally, the worker has finished its last CompressBuffer call,
            // so CompressEnd does not overlap it; an interrupted join goes on to CompressEnd
            // anyway.
            mEncoderVedioThread.join();
        } catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        H264Encoder.getInstance().CompressEnd(encoder);
    }
}
