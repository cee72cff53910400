package h264.com;

import android.view.Surface;

/**
 * Shell: compiles only; the video issue completes it.
 */
public class H264Android {
    private static final H264Android INSTANCE = new H264Android();

    public static H264Android getInstance() {
        return INSTANCE;
    }

    public int InitDecoder(int width, int height) {
        return 0;
    }

    public int UninitDecoder() {
        return 0;
    }

    public int DecoderNal(byte[] nal, int length, byte[] out, int flag) {
        return 0;
    }

    public void setNativeSurface(Surface surface, int width, int height, int format) {
    }

    public int InitDecoderExt(int width, int height) {
        return 0;
    }

    public int UninitDecoderExt() {
        return 0;
    }

    public int DecoderNalExt(byte[] nal, int length, byte[] out, int flag) {
        return 0;
    }

    public void setNativeSurfaceExt(Surface surface, int width, int height, int format) {
    }

    public int InitDecoder3(int width, int height) {
        return 0;
    }

    public int UninitDecoder3() {
        return 0;
    }

    public int DecoderNal3(byte[] nal, int length, byte[] out, int flag) {
        return 0;
    }

    public void setNativeSurface3(Surface surface, int width, int height, int format) {
    }

    public int InitDecoder4(int width, int height) {
        return 0;
    }

    public int UninitDecoder4() {
        return 0;
    }

    public int DecoderNal4(byte[] nal, int length, byte[] out, int flag) {
        return 0;
    }

    public void setNativeSurface4(Surface surface, int width, int height, int format) {
    }

    public int InitDecoder5(int width, int height) {
        return 0;
    }

    public int UninitDecoder5() {
        return 0;
    }

    public int DecoderNal5(byte[] nal, int length, byte[] out, int flag) {
        return 0;
    }

    public void setNativeSurface5(Surface surface, int width, int height, int format) {
    }

    public int InitDecoder6(int width, int height) {
        return 0;
    }

    public int UninitDecoder6() {
        return 0;
    }

    public int DecoderNal6(byte[] nal, int length, byte[] out, int flag) {
        return 0;
    }

    public void setNativeSurface6(Surface surface, int width, int height, int format) {
    }

    public int InitDecoder7(int width, int height) {
        return 0;
    }

    public int UninitDecoder7() {
        return 0;
    }

    public int DecoderNal7(byte[] nal, int length, byte[] out, int flag) {
        return 0;
    }

    public void setNativeSurface7(Surface surface, int width, int height, int format) {
    }
}
