/*
 * Holds Speex echo-cancellation state set up with 160-sample frames and a filter length of 100;
 * free closes it.
 */
package lanveria.speex;

public class EchoCancellation {
    static final int filterlength = 100;
    static final int framesize = 160;
    private Speex speex_echo = new Speex();
    private short[] played = new short[framesize];

    public EchoCancellation() {
        if (Speex.echoinit(framesize, filterlength) == 0) {
            return;
        }
    }

    public void free() {
        if (speex_echo != null) Speex.echoclose();
    }

    public int echo_ns(short[] data) {
        return 0;
    }

    public void echo_playback(short[] data) {
        // data must hold at most 160 samples, or arraycopy throws ArrayIndexOutOfBoundsException.
        System.arraycopy(data, 0, played, 0, data.length);
    }

}
