package lanveria.speex;

/**
 * Shell: compiles only; the Speex issue completes it.
 */
public class Speex {
    public static int echoinit(int frameSize, int filterLength) {
        return 0;
    }

    public static void echoclose() {
    }
}
