package lanveria.speex;

/**
 * Shell: compiles only; the Speex issue completes it.
 */
public class SpeexUtils {
    public SpeexUtils(int quality) {
    }

    public void init() {
    }

    public int getFrameSize() {
        return 0;
    }

    public int encode(short[] lin, int offset, byte[] encoded, int size) {
        return 0;
    }

    public int decode(byte[] encoded, short[] lin, int size) {
        return 0;
    }

    public void close() {
    }
}
