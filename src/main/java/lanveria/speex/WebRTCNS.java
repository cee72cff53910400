/*
 * Java front end for a native noise suppressor from the webrtc_ns library, which keeps the native
 * instance as an int handle. The constructor creates the handle, and prepare initialises it in
 * mode 3. echoNS then filters one input buffer into an output buffer, and close frees the native
 * instance. Calling prepare on an object that is already prepared frees the old handle and creates
 * a fresh one first.
 */
package lanveria.speex;

import android.util.Log;

/**
 * Operation of NoiseSuppressor application
 *
 *          nsx_core_neon.c nsx_plus.c noise_suppression_x.c
 *
 */
public class WebRTCNS {
    /* JNI interface part */
    static {
        // Runs once when the class loads; if the library is missing, UnsatisfiedLinkError is
        // raised at that moment.
        System.loadLibrary("webrtc_ns");
    }

    /* Class part */
    private int mNSHandler = -1;
    private boolean mIsInit = false;

    /* Constructors */
    public WebRTCNS() {
        mNSHandler = nativeCreateNSInstance();
    }

    /* Native Methods */
    private static native int nativeCreateNSInstance();

    private static native int nativeFreeNSInstance(int nsHandler);

    private static native int nativeInitializeNSInstance(int nsHandler);

    private static native int nativeNSProcess(int nsHandler, short[] audio_in, short[] audio_out);

    private static native int nativeSetNSConfig(int nsHandler, int mode);

    /* User Methods */
    public void close() {
        if (mIsInit) {
            nativeFreeNSInstance(mNSHandler);
            mNSHandler = -1;
            mIsInit = false;
        }
    }

    public int echoNS(short[] audio_in, short[] audio_out) {
        try {
            if (mIsInit) {
                int out = nativeNSProcess(mNSHandler, audio_in, audio_out);
                if (out == -1) {
                    Log.e("RECORD", "nativeNSProcess nativeNSProcess nativeNSProcess Failed !!!!!!!!!!!");
                }
                return out;
            }
            // Before prepare, or after close, no native call is made and -1 is returned.
            return -1;
        } catch (Exception e) {
            return -1;
        }
    }

    private void mInitNSInstance(int mode) {
        if (!mIsInit) {
            nativeInitializeNSInstance(mNSHandler);
            nativeSetNSConfig(mNSHandler, mode);
            mIsInit = true;
        }
    }

    public WebRTCNS prepare() {
        if (mIsInit) {
            close();
            mNSHandler = nativeCreateNSInstance();
        }
        mInitNSInstance(3);
        mIsInit = true;
        return this;
    }
}
