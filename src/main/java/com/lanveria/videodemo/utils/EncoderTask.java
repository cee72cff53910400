package com.lanveria.videodemo.utils;

import android.os.AsyncTask;

/**
 * Hands one camera frame to EncoderData's queue, then stays running for the frame interval, so
 * EncoderVideoData drops the frames that come faster than the frame rate.
 */
public class EncoderTask extends AsyncTask<Void, Void, Void> {
    private final byte[] mFrame;
    private final int mDeltaMs;

    public EncoderTask(byte[] frame, int deltaMs) {
        mFrame = frame;
        mDeltaMs = deltaMs;
    }

    @Override
    protected Void doInBackground(Void... params) {
        EncoderData.mCarmeData.offer(mFrame);
        try {
            Thread.sleep(mDeltaMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return null;
    }
}
