/*
 * Shows the front camera preview on a SurfaceView and feeds every preview frame to the encoder
 * pipeline. Construction maps the type to a capture size, starts VideoEncodService with it and
 * installs a SurfaceCallBack. That callback opens the camera when the surface is created and
 * configures and restarts preview on each surface change. On destruction it releases both the
 * camera and the encoding service. ResetSurfaceParams swaps in a callback for another type or tag
 * without reopening the camera.
 */
package com.lanveria.videodemo.utils;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lanveria.videosdk.LanveriaVoice;

import h264.com.VideoEncodService;

public class LocalVideoView extends SurfaceView implements Camera.PictureCallback
{

    public SurfaceCallBack mBack;

    /**
     * Shared by every SurfaceCallBack of this view, so a swapped-in callback still knows to stop a
     * preview started by the old one.
     */
    private boolean mPreviewRunning = false;

    private SurfaceHolder mSurfaceHolder = null;

    public LocalVideoView(Context context, int type, int tag)
    {
        super(context);

        InitSurfaceView(type, tag);

    }


    public LocalVideoView(Context context, AttributeSet attrs, int type, int tag)
    {
        super(context, attrs);

        InitSurfaceView(type, tag);

    }

    public LocalVideoView(Context context, AttributeSet attrs, int defStyle, int type, int tag)
    {
        super(context, attrs, defStyle);

        InitSurfaceView(type, tag);
    }


    /**
     * Type 0 gives 352x288 and type 1 gives 320x240; any other type leaves both at 0, and that
     * size is still passed to startService.
     */
    private void InitSurfaceView(int type, int tag)
    {

        int width = 0, height = 0;

        if (type == 0)
        {
            width = 352;
            height = 288;
        }

        else if (type == 1)
        {
            width = 320;
            height = 240;
        }


        VideoEncodService.getInstance().startService(width, height, type, tag);


        mSurfaceHolder = getHolder();
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mBack = new SurfaceCallBack(type, tag);
        mSurfaceHolder.addCallback(mBack);
    }


    /**
     * The old callback is removed so surface events reach only the new one. Its camera is carried
     * over because the new callback opens one only when the surface is created again.
     */
    public void ResetSurfaceParams(int type, int tag)
    {

        mSurfaceHolder = getHolder();
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
        Camera camera = null;
        if (mBack != null)
        {
            mSurfaceHolder.removeCallback(mBack);
            camera = mBack.mCamera;
        }

        mBack = new SurfaceCallBack(type, tag);
        // An open camera goes on with the new callback, which releases it when the surface goes.
        mBack.mCamera = camera;
        mSurfaceHolder.addCallback(mBack);

    }


    @Override
    public void onPictureTaken(byte[] data, Camera camera)
    {


    }


    public class SurfaceCallBack implements SurfaceHolder.Callback
    {

        private Camera mCamera = null;

        public int iType = 0;
        public int iW = 0, iH = 0;
        public int iTag = 0;

        public SurfaceCallBack(int type, int tag)
        {

            iType = type;

            if (type == 0)
            {
                iW = 352;
                iH = 288;
            }

            else if (type == 1)
            {
                iW = 320;
                iH = 240;
            }

            iTag = tag;
        }

        /**
         * Runs on every size or format change after surfaceCreated and returns at once when no
         * camera is open. Preview is stopped before the parameters change and restarted at the
         * end, which sets mPreviewRunning.
         */
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {
            if (null == mCamera)
            {
                return;
            }

            if (mPreviewRunning)
            {
                mCamera.stopPreview();
            }

            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setPreviewSize(iW, iH);

            // A new EncoderVideoData is made on each change, with iTag passed as its fps, so iTag
            // must be nonzero; each frame then goes through the static EncoderTask.
            mCamera.setPreviewCallback(new EncoderVideoData(iW, iH, iType, iTag));

            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(0, info);
            int rotation = LanveriaVoice.getInstance().mActivity.getWindowManager().getDefaultDisplay().getRotation();
            int degrees = 0;
            switch (rotation)
            {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }
            // Display orientation is sensor orientation minus screen rotation, kept in 0..359 by
            // adding 360: a sensor at 270 on a screen turned 90 gives 180. The sensor orientation
            // comes from camera id 0.
            int result = (info.orientation - degrees + 360) % 360;
            mCamera.setDisplayOrientation(result);
            degrees = (degrees + 45) / 90 * 90;
            int rotation1 = (info.orientation + degrees) % 360;

            parameters.setRotation(0);//这句不会有任何印象
            parameters.set("orientation", "portrait");
            parameters.set("rotation", 90);
            mCamera.setParameters(parameters);


            try
            {
                mCamera.setPreviewDisplay(mSurfaceHolder);
            } catch (Exception ex)
            {

            }

            mCamera.startPreview();

            mPreviewRunning = true;
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder)
        {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            int cameraCount = Camera.getNumberOfCameras(); //Get camera info
            // The first front-facing camera that opens is used; if none opens, mCamera stays null
            // and surfaceChanged does nothing.
            for (int camIdx = 0; camIdx < cameraCount; camIdx++)
            {
                Camera.getCameraInfo(camIdx, cameraInfo); //Get camerainfo
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                {
                    try
                    {
                        mCamera = Camera.open(camIdx);
                        break;
                    } catch (RuntimeException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

        }

        /**
         * Detaches the frame callback before stopping preview and releasing the camera; the
         * encoding service is released even when no camera was open.
         */
        @Override
        public void surfaceDestroyed(SurfaceHolder holder)
        {
            if (mCamera != null)
            {
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();

                mPreviewRunning = false;

                mCamera.release();
                mCamera = null;
            }

            VideoEncodService.getInstance().release();

        }

    }
}
