package h264.com;

/**
 * Shell: compiles only; the video issue completes it.
 */
public class H264Encoder {
    private static final H264Encoder INSTANCE = new H264Encoder();

    public static H264Encoder getInstance() {
        return INSTANCE;
    }

    public long CompressBegin(int width, int height) {
        return 0;
    }

    public int CompressBuffer(long encoder, int keyFrame, byte[] in, int length, byte[] out) {
        return 0;
    }

    public void CompressEnd(long encoder) {
    }
}
