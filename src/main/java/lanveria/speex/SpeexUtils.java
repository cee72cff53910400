package lanveria.speex;

import org.xiph.speex.SpeexDecoder;
import org.xiph.speex.SpeexEncoder;

import java.io.StreamCorruptedException;

/**
 * Speex narrowband codec (8 kHz mono, 160-sample frames) on JSpeex. Each instance has its own
 * encoder and decoder. Quality 1 gives 10-byte frames.
 */
public class SpeexUtils {
    private static final int NARROWBAND = 0;
    private static final int SAMPLE_RATE = 8000;
    private static final int FRAME_SIZE = 160;

    private final int mQuality;
    private SpeexEncoder mEncoder;
    private SpeexDecoder mDecoder;

    public SpeexUtils(int quality) {
        mQuality = quality;
    }

    public void init() {
        mEncoder = new SpeexEncoder();
        mEncoder.init(NARROWBAND, mQuality, SAMPLE_RATE, 1);
        mDecoder = new SpeexDecoder();
        mDecoder.init(NARROWBAND, SAMPLE_RATE, 1, false);
    }

    public int getFrameSize() {
        return FRAME_SIZE;
    }

    /** Encodes size samples from lin[offset]; returns the bytes written to encoded. */
    public int encode(short[] lin, int offset, byte[] encoded, int size) {
        mEncoder.processData(lin, offset, size);
        return mEncoder.getProcessedData(encoded, 0);
    }

    /** Decodes size bytes; returns the samples written to lin, 0 for a broken frame. */
    public int decode(byte[] encoded, short[] lin, int size) {
        try {
            mDecoder.processData(encoded, 0, size);
            return mDecoder.getProcessedData(lin, 0);
        } catch (StreamCorruptedException e) {
            return 0;
        }
    }

    public void close() {
        mEncoder = null;
        mDecoder = null;
    }
}
