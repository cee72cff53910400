package com.lanveria.videodemo.utils;

import android.os.AsyncTask;

/**
 * Shell: compiles only; the video issue completes it.
 */
public class EncoderTask extends AsyncTask<Void, Void, Void> {
    public EncoderTask(byte[] frame, int deltaMs) {
    }

    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }
}
