/*
 * Global holder shared by the audio classes. It keeps static timestamps such as t_capture and
 * t_process, which the Bluetooth recorder writes around each read, plus static processing objects.
 * Constructing it makes it the current instance and prepares webrtc_ns.
 */
package lanveria.speex;

/**
 *  实现webrtc全局变量
 *
 */
public class WebRtcUtils {
    public static long t_capture;
    public static long t_render;
    public static long t_analyze;
    public static long t_process;
    public static WebRTCNS webrtc_ns;
    public static WebRTCAEC webrtc_aecm;
    public static WebRTCVAD webrtc_vad;
    public static long t_value;
    private static WebRtcUtils mInstance;

    public WebRtcUtils() {
        mInstance = this;
        webrtc_ns = new WebRTCNS().prepare();
    }

    public static WebRtcUtils getInstance() {
        // Creating a new object is enough, since the constructor stores itself in mInstance.
        return mInstance != null ? mInstance : new WebRtcUtils();
    }

    public void Free() {

        if (mInstance != null) {
            // webrtc_ns keeps pointing at the closed wrapper, whose echoNS returns -1 until
            // prepare runs again.
            webrtc_ns.close();
            mInstance = null;
        }
    }


    /**************************************
     * Native methods
     ***************************************/
    public native int capture(short[] in, int num_in, short[] out, int num_out);

    public native int playback(short[] in, int num_in);

    public native int init();

    public native void deinit();
}
