/*
 * Lazily created singleton owning an AVDecoder6Service. release() drops the singleton and calls
 * AVDecoder6Service.release(), which blocks until its decode thread ends and then uninitializes
 * the decoder.
 */
package h264.com;

import com.lanveria.videodemo.utils.LogUtils;

public class VideoManager6 {

	private static final String TAG = "VedioManager";
	
	private static VideoManager6 mInstance = null;
	
	private static byte[] mLock = new byte[0];

	public static VideoManager6 getInstance() {
		  if (mInstance == null) {
		   synchronized (mLock) {
		    if (mInstance == null) {
		     mInstance = new VideoManager6();
		    }
		   }
		  }
		  return mInstance;
		 }
	
	
	
	public AVDecoder6Service mCodec = null;
	public void release() {

		LogUtils.e(TAG,"退出语音子房间,关闭语音播放资源");
		mInstance = null;
		if (mCodec != null) {
			mCodec.release();
		}
	}
	
	public void startService() {
		mCodec = new AVDecoder6Service();
	}
}
