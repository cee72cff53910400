package com.tallalix.zxing.createQR;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 *
 *
 *  Generate QR Code 2D
 *
 */
public class QRCodeUtil {
    /**
     * Returns null if src is null or zero-sized, and returns src unchanged if logo is null or
     * zero-sized. Otherwise it returns a new ARGB_8888 bitmap, or null if drawing throws.
     */
    private static Bitmap addLogo(Bitmap src, Bitmap logo)
    {
        if (src == null)
        { return null; }

        if (logo == null)
        { return src; }

        //获取图片的宽高
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        int logoWidth = logo.getWidth();
        int logoHeight = logo.getHeight();

        if (srcWidth == 0 || srcHeight == 0)
        { return null; }

        if (logoWidth == 0 || logoHeight == 0)
        { return src; }

        //logo大小为二维码整体大小的1/5
        float scaleFactor = srcWidth * 1.0f / 5 / logoWidth;
        Bitmap bitmap = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
        try
        {
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(src, 0, 0, null);
            // The scale pivots on the centre, and the logo is drawn centred in unscaled
            // coordinates, so it stays centred after scaling.
            canvas.scale(scaleFactor, scaleFactor, srcWidth / 2, srcHeight / 2);
            //在src的中央位置画入logo
            canvas.drawBitmap(logo, (srcWidth - logoWidth) / 2, (srcHeight - logoHeight) / 2, null);
            canvas.save(Canvas.ALL_SAVE_FLAG);
            canvas.restore();
        }
        catch (Exception e)
        {
            bitmap = null;
            e.getStackTrace();
        }

        return bitmap;
    }

    /**
     * Generates a QR code image and saves it as JPEG
     *
     * @param content  Information to be encoded
     * @param width  Bitmap width
     * @param height Bitmap height
     * @param logoBitmap Logo drawn in the center, may be null
     * @param filePath Path of the output file
     * @return whether the image was written
     */
    public static boolean createQRImage(String content, int width, int height, Bitmap logoBitmap, String filePath) {
        try {
            // Null or empty content returns false without encoding.
            if (content == null || "".equals(content)) {
                return false;
            }
            // The configuration parameters
            Map<EncodeHintType, Object> hst = new HashMap<EncodeHintType, Object>();
            //  The string content
            hst.put(EncodeHintType.CHARACTER_SET, "utf-8");

            //  Fault tolerance level is H,On the level,Two dimensions of neumark level max 30%The error correction
            hst.put(EncodeHintType.ERROR_CORRECTION,
                    ErrorCorrectionLevel.H);
            // Set the white margin edge width width for 1
            hst.put(EncodeHintType.MARGIN, 1);
            // A logo a fifth as wide covers about 1/25, or 4%, of the area, well within the
            // roughly 30% that level H can recover.
            QRCodeWriter writer = new QRCodeWriter();
            //   Begin to produce the QR code
            BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE,
                    width, height, hst);
            // The array is used to receive image information
            // One-to-one correspondence by traversing the pattern generates qr qr
            int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
            // Matrix dimensions are used, not width and height, because the writer can return a
            // larger matrix when the requested size is too small for the code.
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    if (matrix.get(x, y)) {
                        // Row-major index y*width+x, matching the stride passed to setPixels.
                        pixels[y * matrix.getWidth() + x] = Color.BLACK;
                    } else {
                        // Background color is white
                        pixels[y * matrix.getWidth() + x] = Color.WHITE;
                    }
                }
            }
            // Generate black for point,For the background white panel
            Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(),
                    matrix.getHeight(), Bitmap.Config.ARGB_8888);
            //The bitmap to specify the information
            bitmap.setPixels(pixels, 0, matrix.getWidth(), 0, 0,
                    matrix.getWidth(), matrix.getHeight());

            if(logoBitmap != null){
                // addLogo can return null; then nothing is written and false is returned.
                bitmap = addLogo(bitmap, logoBitmap);
            }
            boolean saveCreateImg = false;
            if (bitmap != null) {
                // The stream is closed even if compress fails. A missing or unwritable path throws
                // an IOException, which is caught below and yields false.
                try (FileOutputStream out = new FileOutputStream(filePath)) {
                    saveCreateImg = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                }
            }
            return saveCreateImg;
        } catch (WriterException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }


}
