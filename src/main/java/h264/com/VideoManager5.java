/*
 * Lazily built singleton that holds an AVDecoder5Service. startService() creates it, and release()
 * nulls the shared instance before passing release() on to the service, if one was started.
 */
package h264.com;

import com.lanveria.videodemo.utils.LogUtils;

public class VideoManager5 {

	private static final String TAG = "VedioManager";
	
	private static VideoManager5 mInstance = null;
	
	private static byte[] mLock = new byte[0];

	public static VideoManager5 getInstance() {
		  if (mInstance == null) {
		   synchronized (mLock) {
		    if (mInstance == null) {
		     mInstance = new VideoManager5();
		    }
		   }
		  }
		  return mInstance;
		 }
	
	
	
	public AVDecoder5Service mCodec = null;
	public void release() {

		LogUtils.e(TAG,"退出语音子房间,关闭语音播放资源");
		mInstance = null;
		if (mCodec != null) {
			mCodec.release();
		}
	}
	
	public void startService() {
		mCodec = new AVDecoder5Service();
	}
}
