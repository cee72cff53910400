package com.lanveria.videodemo.utils;

import android.content.Context;
import android.media.AudioManager;

/**
 * 通话的声音设置: init 切到通话模式, 没插耳机时用扬声器, 并用 HeadSetUtils 监听耳机插拔;
 * close 恢复原来的设置. 设备选好后运行 onStateChange
 */
public class AppRTCAudioManager {
    private final Context mContext;
    private final Runnable mOnStateChange;
    private final AudioManager mAudioManager;
    private boolean mInitialized = false;
    private int mSavedMode;
    private boolean mSavedSpeakerphoneOn;
    private HeadSetUtils mHeadSet;

    private AppRTCAudioManager(Context context, Runnable onStateChange) {
        mContext = context;
        mOnStateChange = onStateChange;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static AppRTCAudioManager create(Context context, Runnable onStateChange) {
        return new AppRTCAudioManager(context, onStateChange);
    }

    public void init() {
        if (mInitialized) {
            return;
        }
        mSavedMode = mAudioManager.getMode();
        mSavedSpeakerphoneOn = mAudioManager.isSpeakerphoneOn();
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        mHeadSet = HeadSetUtils.getInstance(mContext);
        mHeadSet.register();
        mAudioManager.setSpeakerphoneOn(!mHeadSet.isHeadsetExists());
        mInitialized = true;
        mOnStateChange.run();
    }

    public void close() {
        if (!mInitialized) {
            return;
        }
        mHeadSet.unregister();
        mHeadSet.release();
        mAudioManager.setSpeakerphoneOn(mSavedSpeakerphoneOn);
        mAudioManager.setMode(mSavedMode);
        mInitialized = false;
    }
}
