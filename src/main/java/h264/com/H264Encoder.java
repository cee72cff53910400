package h264.com;

import org.jcodec.codecs.h264.encode.H264FixedRateControl;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * H.264 encoding of camera frames (NV21) on JCodec. CompressBegin gives a handle for one encoder
 * of the given size; CompressBuffer encodes a frame as a key frame (IDR, with the parameter sets)
 * when keyFrame is 1, else as a P frame, and returns the bytes written (Annex B), -1 on failure.
 * The rate is held to about 8 KB a frame, so a frame fits the SDK's UDP records.
 */
public class H264Encoder {
    private static final H264Encoder INSTANCE = new H264Encoder();
    private static final int FRAME_BYTES = 8000;

    private static class Session {
        final int width;
        final int height;
        final org.jcodec.codecs.h264.H264Encoder encoder;

        Session(int width, int height) {
            this.width = width;
            this.height = height;
            int macroblocks = ((width + 15) / 16) * ((height + 15) / 16);
            encoder = new org.jcodec.codecs.h264.H264Encoder(new H264FixedRateControl(FRAME_BYTES * 8 / macroblocks));
        }
    }

    private final Map<Long, Session> mSessions = new ConcurrentHashMap<Long, Session>();
    private long mNextHandle = 1;

    public static H264Encoder getInstance() {
        return INSTANCE;
    }

    public synchronized long CompressBegin(int width, int height) {
        long handle = mNextHandle++;
        mSessions.put(handle, new Session(width, height));
        return handle;
    }

    public int CompressBuffer(long encoder, int keyFrame, byte[] in, int length, byte[] out) {
        Session session = mSessions.get(encoder);
        if (session == null || length < session.width * session.height * 3 / 2) {
            return -1;
        }
        try {
            Picture picture = Picture.create(session.width, session.height, ColorSpace.YUV420J);
            byte[] y = picture.getPlaneData(0);
            byte[] u = picture.getPlaneData(1);
            byte[] v = picture.getPlaneData(2);
            int pixels = session.width * session.height;
            for (int i = 0; i < pixels; i++) {
                y[i] = (byte) ((in[i] & 0xff) - 128);
            }
            // NV21: after the Y plane, V and U alternate at half resolution.
            for (int i = 0; i < pixels / 4; i++) {
                v[i] = (byte) ((in[pixels + 2 * i] & 0xff) - 128);
                u[i] = (byte) ((in[pixels + 2 * i + 1] & 0xff) - 128);
            }
            ByteBuffer buffer = ByteBuffer.allocate(pixels * 3);
            ByteBuffer encoded = keyFrame == 1 ? session.encoder.encodeIDRFrame(picture, buffer)
                    : session.encoder.encodePFrame(picture, buffer);
            int size = encoded.remaining();
            if (size > out.length) {
                return -1;
            }
            encoded.get(out, 0, size);
            return size;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public void CompressEnd(long encoder) {
        mSessions.remove(encoder);
    }
}
