/*
 * Runs one HTTP GET or POST in the background through HttpUtils, retrying until a response Bundle
 * comes back or three attempts are spent. doGet and doPost set the mode and reset the retry count
 * before calling execute. An AsyncTask runs only once, so each instance serves a single request.
 */
package com.lanveria.godsdk.core.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.lanveria.godsdk.core.GodSDK;

public class HttpTask extends AsyncTask<String, Void, Bundle> {
    private static final String TAG = "HttpTask";
    private static final int MAX_RETRY_TIME = 3;
    private int mRetryCount;
    private Context mContext;
    /**
     * Read once at construction from GodSDK, so later debug-mode changes don't affect an existing
     * task.
     */
    private boolean mDebug = GodSDK.getInstance().getDebugMode();
    private boolean mIsHttpPost = false;

    public HttpTask(Context context) {
        this.mContext = context;
    }

    private void debug(String tag, String msg) {
        if (mDebug) {
            Log.d(TAG + " " + tag, msg);
        }
    }

    public void doGet(String url) {
        mIsHttpPost = false;
        mRetryCount = 0;
        execute(url);
    }

    public void doPost(String url) {
        mIsHttpPost = true;
        mRetryCount = 0;
        execute(url);
    }

    @Override
    protected Bundle doInBackground(String... params) {
        Bundle response = null;

        // A null response, whether thrown or returned, counts as a failed attempt. For example,
        // two exceptions followed by a Bundle returns that Bundle on attempt three, while three
        // failures return null. Cancellation is checked only between attempts.
        while (response == null && mRetryCount < MAX_RETRY_TIME) {
            if (isCancelled()) {
                return null;
            }
            try {
                String request = params[0];
                debug("HttpTask", this.toString() + "||mRetryCount=" + mRetryCount);
                debug("HttpTask", this.toString() + "||request=" + request);
                if (mIsHttpPost) {
                    response = new HttpUtils(mContext).doPost(request);
                } else {
                    response = new HttpUtils(mContext).doGet(request);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            debug("HttpTask", this.toString() + "||response=" + response);
            mRetryCount++;
        }
        return response;
    }

    @Override
    protected void onPostExecute(Bundle result) {
        super.onPostExecute(result);
    }

}
