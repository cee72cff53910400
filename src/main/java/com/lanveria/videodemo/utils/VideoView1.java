/*
 * A SurfaceView that hands its drawing Surface to the native H264Android decoder once the surface
 * exists. Width, height and a tag are fixed when the view is built. When the surface is created,
 * the callback sets the RGBA_8888 format and that fixed size, then the tag picks which of seven
 * native setters receives the Surface. ResetSurfaceParams swaps in a callback with new values.
 */
package com.lanveria.videodemo.utils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import h264.com.H264Android;

public class VideoView1 extends SurfaceView {
	public SurfaceHolder mRemoteSurfaceHolder;
	public SurfaceCallBack mBack;
	/**
	 * Only surfaceCreated acts. Size changes and destruction are ignored, so the native side is
	 * not told when the surface goes away.
	 */
	public class SurfaceCallBack implements SurfaceHolder.Callback
	{
		public int iW,iH,iTag;
		public SurfaceCallBack(int w,int h,int tag)
		{
			iW = w;
			iH = h;
			iTag = tag;
		}
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			holder.setFormat(PixelFormat.RGBA_8888);
			holder.setFixedSize(iW, iH);
			// A tag outside 1 to 7 leaves the Surface unregistered.
			switch (iTag)
			{
			case 1:
				H264Android.getInstance().setNativeSurface(holder.getSurface(), iW, iH, 2);
				break;
			case 2:
				H264Android.getInstance().setNativeSurfaceExt(holder.getSurface(), iW, iH, 2);			
				break;
			case 3:
				H264Android.getInstance().setNativeSurface3(holder.getSurface(), iW, iH, 2);
				break;
			case 4:
				H264Android.getInstance().setNativeSurface4(holder.getSurface(), iW, iH, 2);
				break;
			case 5:
				H264Android.getInstance().setNativeSurface5(holder.getSurface(), iW, iH, 2);
				break;
			case 6:
				H264Android.getInstance().setNativeSurface6(holder.getSurface(), iW, iH, 2);
				break;
			case 7:
				H264Android.getInstance().setNativeSurface7(holder.getSurface(), iW, iH, 2);
				break;
			}
			
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			
		}
	
	}
	private void InitSurfaceView(int w,int h,int tag)
	{
		mRemoteSurfaceHolder = this.getHolder();
		mRemoteSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
		mBack = new SurfaceCallBack(w,h,tag);
		mRemoteSurfaceHolder.addCallback(mBack);
	}
	/**
	 * The old callback is removed first so that two callbacks don't both register the Surface. The
	 * new values apply when the surface is next created.
	 */
	public void ResetSurfaceParams(int w,int h,int tag)
	{
		mRemoteSurfaceHolder = this.getHolder();
		mRemoteSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
		if (mBack!=null)
		{
			mRemoteSurfaceHolder.removeCallback(mBack);
		}
		mBack = new SurfaceCallBack(w,h,tag);
		mRemoteSurfaceHolder.addCallback(mBack);
	}
	
	public VideoView1(Context context, int w,int h,int tag) {
		super(context);
		InitSurfaceView(w,h,tag);
	}

	public VideoView1(Context context, AttributeSet attrs, int w,int h,int tag) {
		super(context, attrs);
		InitSurfaceView(w,h,tag);
	}

	public VideoView1(Context context, AttributeSet attrs, int defStyle, int w,int h,int tag) {
		super(context, attrs, defStyle);
		InitSurfaceView(w,h,tag);
	}


}
