/*
 * Keeps one lazily built instance that owns an EncoderData. startService creates the EncoderData
 * from the requested size, frame rate and parameter, and release() releases it and forgets both
 * the encoder and the instance.
 */
package h264.com;

import com.lanveria.videodemo.utils.EncoderData;

public class VideoEncodService{

	private static final String TAG = "VideoEncodService";
	private static VideoEncodService mInstance = null;
	private static byte[] mLock = new byte[0];
	
	
	public static VideoEncodService getInstance() {
		  if (mInstance == null) {
		   synchronized (mLock) {
		    if (mInstance == null) {
		     mInstance = new VideoEncodService();
		    }
		   }
		  }
		  return mInstance;
	}
	
	
	public EncoderData encoderDataThread = null;
	
	public void release() {
		// Clearing the singleton first means the next getInstance() call builds a fresh object
		// with no encoder.
		mInstance = null;
		if (encoderDataThread != null) {
			encoderDataThread.release();
		}
		encoderDataThread = null;
	}
	
	public void startService(int desiredWidth, int desiredHeight, int desiredFrameRate, int desiredParam) {
		encoderDataThread = new EncoderData(desiredWidth, desiredHeight, desiredFrameRate, desiredParam);
	}
}
