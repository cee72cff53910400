package lanveria.speex;

/**
 * Speex echo canceller state (libspeexdsp, in the webrtc_ns library). echoinit returns 0 when the
 * state can't be made.
 */
public class Speex {
    static {
        System.loadLibrary("webrtc_ns");
    }

    public static native int echoinit(int frameSize, int filterLength);

    public static native void echoclose();
}
