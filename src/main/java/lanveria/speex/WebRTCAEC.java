package lanveria.speex;

/**
 * Echo control of the capture path. Its work is done by WebRtcUtils.init/playback/capture/deinit
 * in the webrtc_ns library; this type only names it.
 */
public class WebRTCAEC {
}
