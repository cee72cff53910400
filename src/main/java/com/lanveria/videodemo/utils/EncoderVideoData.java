/*
 * A camera preview callback that hands each frame to a new EncoderTask, letting at most one task
 * run at a time. The constructor only records the frame type, fps and a per-frame delay of 1000 /
 * fps, so fps must be nonzero.
 */
package com.lanveria.videodemo.utils;

import android.hardware.Camera;

public class EncoderVideoData implements Camera.PreviewCallback
{

    int iCount = 0;

    long encoder = 0;

    int result = 0;

    byte[] h264Buff = null;
    int delta = 0;

    private int mFrameValue = 0;
    private int mFrameType = 100;// 0:352x288,1:320x240

    public EncoderVideoData(int width, int height, int type, int fps)
    {
        mFrameType = type;
        mFrameValue = fps;

        delta = 1000 / mFrameValue;

    }

    byte[] dataExt = null;
    int iW = 0, iH = 0;

    /**
     * The same counter-clockwise 90 degree rotation of a semi-planar frame as in EncoderData.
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
     * Static, so the single in-flight task is shared by every instance and outlives any one
     * installed callback.
     */
    public static EncoderTask mTask;

    @Override
    protected void finalize() throws Throwable
    {
        try
        {
            super.finalize();
        } catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera)
    {
        // A running task makes this frame be dropped; a pending one is cancelled and replaced by
        // the newest frame; any other status falls through and a new task starts.
        if (mTask != null)
        {
            switch (mTask.getStatus())
            {
                case RUNNING:
                    return;
                case PENDING:
                    mTask.cancel(false);
                    break;
            }
        }

        mTask = new EncoderTask(data, delta);

        mTask.execute((Void) null);
    }

}
