/*
 * Lazily created singleton holding one AVDecoder1Service. startService() builds a new one, and
 * release() drops the singleton, so the next getInstance() returns a fresh manager, then calls the
 * service's release().
 */
package h264.com;

import com.lanveria.videodemo.utils.LogUtils;

public class VideoManager1 {

	private static final String TAG = "VedioManager";
	
	private static VideoManager1 mInstance = null;
	
	private static byte[] mLock = new byte[0];

	public static VideoManager1 getInstance() {
		  if (mInstance == null) {
		   synchronized (mLock) {
		    if (mInstance == null) {
		     mInstance = new VideoManager1();
		    }
		   }
		  }
		  return mInstance;
		 }
	
	
	
	public AVDecoder1Service mCodec = null;
	public void release() {

		LogUtils.e(TAG,"退出语音子房间,关闭语音播放资源");
		mInstance = null;
		if (mCodec != null) {
			mCodec.release();
		}
	}
	
	public void startService() {
		mCodec = new AVDecoder1Service();
	}
}
