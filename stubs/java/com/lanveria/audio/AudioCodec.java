/*
 * Stand-in for the iLBC codec library (native, not to be had). Each whole frame of 16-bit PCM
 * (20 or 30 ms at 8 kHz, by the mode given to audio_codec_init) becomes one packet of iLBC's size
 * for that mode (38 or 50 bytes): the frame's peak, then evenly picked samples scaled by it to
 * one byte each.
 */
package com.lanveria.audio;

public class AudioCodec {
    private static int frameSamples = 240;
    private static int packetBytes = 50;

    public static void audio_codec_init(int mode) {
        frameSamples = mode == 20 ? 160 : 240;
        packetBytes = mode == 20 ? 38 : 50;
    }

    /** Encodes the whole frames in pcm[off, off + len) into out from outOff; returns the bytes written. */
    public static int audio_encode(byte[] pcm, int off, int len, byte[] out, int outOff) {
        int written = 0;
        for (int frame = off; frame + frameSamples * 2 <= off + len; frame += frameSamples * 2) {
            int peak = 1;
            for (int i = 0; i < frameSamples; i++) {
                peak = Math.max(peak, Math.abs(sample(pcm, frame, i)));
            }
            int at = outOff + written;
            out[at] = (byte) (peak >> 8);
            out[at + 1] = (byte) peak;
            int picked = packetBytes - 2;
            for (int i = 0; i < picked; i++) {
                out[at + 2 + i] = (byte) (sample(pcm, frame, i * frameSamples / picked) * 127 / peak);
            }
            written += packetBytes;
        }
        return written;
    }

    private static int sample(byte[] pcm, int frame, int index) {
        return (short) ((pcm[frame + 2 * index] & 0xff) | (pcm[frame + 2 * index + 1] << 8));
    }
}
