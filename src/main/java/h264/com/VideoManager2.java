/*
 * Lazily built singleton wrapping an AVDecoder2Service. startService() creates the service, and
 * release() first clears the shared instance so getInstance() starts over, then releases the
 * service if one exists.
 */
package h264.com;

import com.lanveria.videodemo.utils.LogUtils;

public class VideoManager2 {

	private static final String TAG = "VedioManager";
	
	private static VideoManager2 mInstance = null;
	
	private static byte[] mLock = new byte[0];

	public static VideoManager2 getInstance() {
		  if (mInstance == null) {
		   synchronized (mLock) {
		    if (mInstance == null) {
		     mInstance = new VideoManager2();
		    }
		   }
		  }
		  return mInstance;
		 }
	
	
	
	public AVDecoder2Service mCodec = null;
	public void release() {

		LogUtils.e(TAG,"退出语音子房间,关闭语音播放资源");
		mInstance = null;
		if (mCodec != null) {
			mCodec.release();
		}
	}
	
	public void startService() {
		mCodec = new AVDecoder2Service();
	}
}
