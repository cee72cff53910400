/*
 * Java front end for native voice activity detection from the webrtc_vad library, built the same
 * way as the noise suppressor wrapper. The constructor creates an int handle, and prepare
 * initialises it in mode 0. echoVAD runs detection on len samples, and close frees the instance.
 * The native result is returned unchanged, with -1 used for failures, for calls before prepare and
 * for exceptions. nativeFilter is static and needs no instance.
 */
package lanveria.speex;

import android.util.Log;

/**
 * Operation of voice activity detection
 */
public class WebRTCVAD {
    /* JNI interface part */
    static {
        System.loadLibrary("webrtc_vad");
    }

    /* Class part */
    private int mVADHandler = -1;
    private boolean mIsInit = false;

    /* Constructors */
    public WebRTCVAD() {
        mVADHandler = nativeCreateVADInstance();
    }

    /* Native Methods */
    private static native int nativeCreateVADInstance();

    private static native int nativeFreeVADInstance(int vadHandler);

    private static native int nativeInitializeVADInstance(int vadHandler);

    private static native int nativeVADProcess(int vadHandler, short[] audio, int active_mode, int len);

    private static native int nativeSetVADConfig(int vadHandler, int mode);

    public static native int nativeFilter(short[] audio);

    /* User Methods */
    public void close() {
        if (mIsInit) {
            nativeFreeVADInstance(mVADHandler);
            mVADHandler = -1;
            mIsInit = false;
        }
    }

    public int echoVAD(short[] audio, int active_mode, int len) {
        try {
            if (mIsInit) {
                // -1 is logged as a failure; every result, -1 included, is returned to the caller.
                int out = nativeVADProcess(mVADHandler, audio, active_mode, len);
                if (out == -1) {
                    Log.e("RECORD", "nativeVADProcess nativeVADProcess nativeVADProcess Failed !!!!!!!!!!!");
                }
                return out;
            }
            return -1;
        } catch (Exception e) {
            return -1;
        }
    }

    private void InitVADInstance(int mode) {
        if (!mIsInit) {
            nativeInitializeVADInstance(mVADHandler);
            nativeSetVADConfig(mVADHandler, mode);
            mIsInit = true;
        }
    }

    public WebRTCVAD prepare() {
        // Re-preparing frees the current handle and creates a new one before initialising it.
        if (mIsInit) {
            close();
            mVADHandler = nativeCreateVADInstance();
        }
        InitVADInstance(0);
        mIsInit = true;
        return this;
    }
}
