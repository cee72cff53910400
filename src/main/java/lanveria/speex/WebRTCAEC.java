package lanveria.speex;

/**
 * Shell: compiles only; the Speex issue completes it.
 */
public class WebRTCAEC {
}
