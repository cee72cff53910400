/*
 * Captures screen content either from the current OpenGL framebuffer or by drawing the activity's
 * decor view, can scale a bitmap down, and writes bitmaps to disk. The save methods build the
 * target file and then hand off to savePic, which encodes at quality 90 as JPEG or PNG. Bare file
 * names are placed under SystemInfo.getOuterStoragePath(). saveBitmapAsFile and saveScreenShot
 * return their file or path even when creating or writing the file failed.
 */
package com.lanveria.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.opengl.GLES10;
import android.view.View;
import android.view.Window;

import com.lanveria.engine.made.SystemInfo;
import com.lanveria.enginejnqp.vivo.Game;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.IntBuffer;

public class ScreenShotUtil {
    /**
     * Scales by the smaller of the two ratios, so the result fits inside newWidth by newHeight and
     * keeps its aspect ratio. The bitmap is returned unchanged only when both ratios exceed 1.
     * Example: 1000x500 into 400x400 gives ratios 0.4 and 0.8, so the scale is 0.4 and the result
     * is 400x200. Example: 300x500 into 400x400 gives ratios 1.33 and 0.8, so the scale is 0.8 and
     * the result is 240x400.
     */
    public static Bitmap compress(Bitmap bitmap, int newWidth, int newHeight){
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        float scaleWidth = ((float)newWidth) / width;
        float scaleHeight = ((float)newHeight) / height;

        if(scaleWidth > 1.0f && scaleHeight > 1.0f) {
            return bitmap;
        }

        float scale = scaleWidth;
        if(!(scaleWidth < scaleHeight)) {
            scale = scaleHeight;
        }

        Matrix m = new Matrix();
        m.postScale(scale, scale);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, m, true);
    }

    /**
     * 保存图片
     * @param bitmap 图片源
     * @param path 保存路径
     * @param fileName 保存文件名称
     * @return 保存成功 返回图片的路径，失败返回null
     */
    public static String saveBitmap(Bitmap bitmap,String path,String fileName)
    {
        if (path == null || path.length() == 0)
        {
            return null;
        }

        if (fileName == null || fileName.length() == 0)
        {
            return null;
        }

        if (bitmap == null)
        {
            return null;
        }



        // 图片已经回收，再次操作报异常
        if (bitmap.isRecycled())
        {
            return null;
        }

        // 建立文件
        String picPath =  path + fileName;
        File file = new File(picPath);
        try {
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
        } catch (IOException e) {
            return null;
        }
        String savePath = file.getAbsolutePath();
        savePic(bitmap, savePath, Bitmap.CompressFormat.JPEG);

        return savePath;
    }
    /**
     * 功能描述：将bitmap保存成png图片。
     *
     * @return 保存的文件
     */
    public static File saveBitmapAsFile(Bitmap bitmap, String strFileName)
    {
        File file = new File(SystemInfo.getOuterStoragePath(), strFileName);
        if (!file.exists())
        {
            try
            {
                file.createNewFile();
            }
            catch (IOException e)
            {
            }
        }
        String savePath = file.getAbsolutePath();
        savePic(bitmap, savePath, Bitmap.CompressFormat.PNG);
        return file;
    }
    /**
     * 功能描述：将GL屏幕像素数据保存成bitmap
     *
     * @param bmpConfig 图片格式
     */
    public static Bitmap saveGLPixels(int x, int y, int w, int h, Bitmap.Config bmpConfig)
    {
        // This must run on the thread that holds the current GL context. x and y are window
        // coordinates with the origin at the bottom-left, as glReadPixels expects.
        int[] data = new int[w * h];
        int[] pixels = new int[w * h];
        IntBuffer buf = IntBuffer.wrap(data);
        buf.position(0);
        // 读取屏像素数据
        GLES10.glReadPixels(x, y, w, h, 6408, 5121, buf);
        int n;
        // 交换红蓝通道并上下翻转
        for (int i = 0; i < h; ++i)
        {
            for (int j = 0; j < w; ++j)
            {
                n = data[i * w + j];
                // glReadPixels returns rows starting from the bottom, so row i of data is written
                // to row h-i-1 of pixels. With h = 4, row 0 lands in row 3. The masks reorder the
                // channels within each int as the note above states.
                pixels[(h - i - 1) * w + j] = n & -16711936 | (n << 16 & 16711680)
                        | (n >> 16 & 255);
            }
        }
        Bitmap bmp = Bitmap.createBitmap(pixels, w, h, bmpConfig);
        return bmp;
    }

    /**
     * 功能描述：截屏
     */
    public static Bitmap saveGLPixels(Rect rect)
    {
        // rect.top is passed unchanged as the GL y coordinate, so it is measured from the bottom
        // edge.
        int x = rect.left;
        int y = rect.top;
        int w = rect.width();
        int h = rect.height();

        return saveGLPixels(x, y, w, h, Bitmap.Config.ARGB_8888);
    }

    private static void savePic(Bitmap b, String strFileName, Bitmap.CompressFormat format)
    {
        try
        {
            // Exceptions are printed and not rethrown, so callers get no sign that the write
            // failed.
            FileOutputStream fos = new FileOutputStream(strFileName);
            b.compress(format, 90, fos);
            fos.flush();
            fos.close();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public static String saveScreenShot(String strFileName) {
        File file = new File(SystemInfo.getOuterStoragePath(),strFileName);
        if(!file.exists()){
            try {
                file.createNewFile();
            } catch (IOException e) {
            }
        }

        // This captures the view hierarchy through takeScreenShot, not the GL framebuffer, and the
        // file is always written as PNG whatever name the caller chose.
        Bitmap bm = takeScreenShot(Game.mActivity);
        savePic(bm, file.getAbsolutePath(), Bitmap.CompressFormat.PNG);
        return file.getAbsolutePath();
    }

    //截取屏幕
    public static Bitmap takeScreenShot(Activity activity) {
        // The decor view must already be laid out, because Bitmap.createBitmap throws
        // IllegalArgumentException for a zero width or height.
        Window window = activity.getWindow();
        View dView = window.getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(dView.getWidth(), dView.getHeight(), Bitmap.Config.ARGB_8888);
        dView.draw(new Canvas(bitmap));

        return bitmap;
    }
}
