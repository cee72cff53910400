/*
 * Each of the seven public method groups forwards to one shared set of private methods with a
 * fixed slot number. init makes a new decoder and resets the slot's picture and count. decode
 * feeds one NAL unit under the slot's lock, turns the output picture into an ARGB Bitmap and keeps
 * it. It then draws that Bitmap to the slot's surface outside the lock. uninit drops only the
 * decoder, so decoding then returns -1 until the next init, while the last picture and the surface
 * stay. Surfaces can be set at any time, before or after init.
 */
package h264.com;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.Picture;

import java.nio.ByteBuffer;

/**
 * H.264 decoding for the seven remote video slots on JCodec. Slot 1's methods have no suffix,
 * slot 2's end in "Ext", slots 3 to 7 end in their number. Each slot has its own decoder.
 * DecoderNal returns 1 when a picture came out (it is kept, see getPicture, and drawn to the slot's
 * Surface when it has a valid one), 0 when none did, -1 when the slot has no decoder.
 */
public class H264Android {
    private static final H264Android INSTANCE = new H264Android();

    /**
     * One slot's state. decode, init and uninit lock on the Slot object itself.
     */
    private static class Slot {
        H264Decoder decoder;
        int bufferSize;
        Surface surface;
        Bitmap picture;
        int pictures;
    }

    /**
     * Index 0 is never filled, so the slot numbers 1 to 7 index the array directly.
     */
    private final Slot[] mSlots = new Slot[8];

    private H264Android() {
        for (int i = 1; i < mSlots.length; i++) {
            mSlots[i] = new Slot();
        }
    }

    public static H264Android getInstance() {
        return INSTANCE;
    }

    /** The last picture decoded in slot 1..7, or null. */
    public Bitmap getPicture(int slot) {
        // The slot must be 1 to 7, because slot 0 has no Slot object.
        return mSlots[slot].picture;
    }

    /** How many pictures slot 1..7 has decoded since its decoder was made. */
    public int getPictureCount(int slot) {
        return mSlots[slot].pictures;
    }

    private int init(int slot, int width, int height) {
        Slot s = mSlots[slot];
        // Rounds the larger side up to a multiple of 16. 640x480 gives 640, so the buffer is
        // 409600. 650x480 gives 656.
        int side = (Math.max(width, height) + 15) / 16 * 16;
        synchronized (s) {
            s.decoder = new H264Decoder();
            s.bufferSize = side * side;
            s.picture = null;
            s.pictures = 0;
        }
        // Always returns 1.
        return 1;
    }

    private int uninit(int slot) {
        synchronized (mSlots[slot]) {
            // Keeps the picture, the count and the surface. Only the decoder is dropped.
            mSlots[slot].decoder = null;
        }
        return 0;
    }

    private int decode(int slot, byte[] nal, int length) {
        Slot s = mSlots[slot];
        Bitmap bitmap;
        synchronized (s) {
            if (s.decoder == null) {
                return -1;
            }
            Picture picture;
            try {
                // Wraps only the first length bytes. The three planes are allocated fresh on each
                // call, each side*side bytes, which holds a luma plane of up to side by side
                // pixels. Broken input is reported as 0 instead of thrown.
                picture = s.decoder.decodeFrame(ByteBuffer.wrap(nal, 0, length), new byte[3][s.bufferSize]);
            } catch (RuntimeException e) {
                return 0;
            }
            // No picture is ready yet, for example after parameter sets alone.
            if (picture == null) {
                return 0;
            }
            bitmap = toBitmap(picture);
            s.picture = bitmap;
            s.pictures++;
        }
        // Drawing happens after the lock is released, so canvas work does not hold up init or
        // uninit for this slot.
        Surface surface = s.surface;
        if (surface != null && surface.isValid()) {
            Canvas canvas = surface.lockCanvas(null);
            // Stretches the picture to the whole canvas and does not keep the aspect ratio.
            canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
            surface.unlockCanvasAndPost(canvas);
        }
        return 1;
    }

    /** Full-range YUV 4:2:0 (JCodec's planes hold value - 128) to ARGB. */
    private static Bitmap toBitmap(Picture picture) {
        // The cropped size is what gets shown. The plane widths can be larger, so they are used as
        // row strides.
        int width = picture.getCroppedWidth();
        int height = picture.getCroppedHeight();
        int stride = picture.getPlaneWidth(0);
        int chromaStride = picture.getPlaneWidth(1);
        byte[] y = picture.getPlaneData(0);
        byte[] u = picture.getPlaneData(1);
        byte[] v = picture.getPlaneData(2);
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // JCodec stores each sample minus 128. Adding 128 gives back 0 to 255, so -128
                // becomes 0.
                int luma = y[row * stride + col] + 128;
                // One chroma sample covers 2x2 pixels, so pixel (row 3, col 5) reads chroma row 1,
                // col 2.
                int chroma = (row / 2) * chromaStride + col / 2;
                int cb = u[chroma];
                int cr = v[chroma];
                // Full-range BT.601 (JFIF) equations, with cb and cr already centred on 0. For
                // luma 128 and cr 50, red is 128 + 70.1, which truncates to 198.
                int r = clamp(luma + 1.402 * cr);
                int g = clamp(luma - 0.344136 * cb - 0.714136 * cr);
                int b = clamp(luma + 1.772 * cb);
                argb[row * width + col] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(double value) {
        // Clamps to 0..255 and truncates toward 0.
        return value < 0 ? 0 : value > 255 ? 255 : (int) value;
    }

    public int InitDecoder(int width, int height) {
        return init(1, width, height);
    }

    public int UninitDecoder() {
        return uninit(1);
    }

    public int DecoderNal(byte[] nal, int length, byte[] out, int flag) {
        return decode(1, nal, length);
    }

    public void setNativeSurface(Surface surface, int width, int height, int format) {
        // A null surface stops the drawing. Pictures are still kept.
        mSlots[1].surface = surface;
    }

    public int InitDecoderExt(int width, int height) {
        return init(2, width, height);
    }

    public int UninitDecoderExt() {
        return uninit(2);
    }

    public int DecoderNalExt(byte[] nal, int length, byte[] out, int flag) {
        return decode(2, nal, length);
    }

    public void setNativeSurfaceExt(Surface surface, int width, int height, int format) {
        mSlots[2].surface = surface;
    }

    public int InitDecoder3(int width, int height) {
        return init(3, width, height);
    }

    public int UninitDecoder3() {
        return uninit(3);
    }

    public int DecoderNal3(byte[] nal, int length, byte[] out, int flag) {
        return decode(3, nal, length);
    }

    public void setNativeSurface3(Surface surface, int width, int height, int format) {
        mSlots[3].surface = surface;
    }

    public int InitDecoder4(int width, int height) {
        return init(4, width, height);
    }

    public int UninitDecoder4() {
        return uninit(4);
    }

    public int DecoderNal4(byte[] nal, int length, byte[] out, int flag) {
        return decode(4, nal, length);
    }

    public void setNativeSurface4(Surface surface, int width, int height, int format) {
        mSlots[4].surface = surface;
    }

    public int InitDecoder5(int width, int height) {
        return init(5, width, height);
    }

    public int UninitDecoder5() {
        return uninit(5);
    }

    public int DecoderNal5(byte[] nal, int length, byte[] out, int flag) {
        return decode(5, nal, length);
    }

    public void setNativeSurface5(Surface surface, int width, int height, int format) {
        mSlots[5].surface = surface;
    }

    public int InitDecoder6(int width, int height) {
        return init(6, width, height);
    }

    public int UninitDecoder6() {
        return uninit(6);
    }

    public int DecoderNal6(byte[] nal, int length, byte[] out, int flag) {
        return decode(6, nal, length);
    }

    public void setNativeSurface6(Surface surface, int width, int height, int format) {
        mSlots[6].surface = surface;
    }

    public int InitDecoder7(int width, int height) {
        return init(7, width, height);
    }

    public int UninitDecoder7() {
        return uninit(7);
    }

    public int DecoderNal7(byte[] nal, int length, byte[] out, int flag) {
        return decode(7, nal, length);
    }

    public void setNativeSurface7(Surface surface, int width, int height, int format) {
        mSlots[7].surface = surface;
    }
}
