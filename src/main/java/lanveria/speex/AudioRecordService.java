/*
 * Captures microphone audio in 20 ms frames of 160 samples at 8000 Hz, cleans it, and sends it
 * encoded. run starts an AudioEncoder thread, then reads frames from AudioRecord and passes each
 * frame's two 80-sample halves through WebRtcUtils.webrtc_ns.echoNS before reassembling them. In
 * audio rooms the cleaned frame goes to the encoder; other rooms get silence and only log a delay
 * estimate. After each frame, one queued encoded packet, if any, is sent through
 * ApiUtils.SendAudioData unless muted.
 */
package lanveria.speex;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.lanveria.videodemo.utils.ApiUtils;
import com.lanveria.videodemo.utils.CacheRef;
import com.lanveria.videodemo.utils.Constants;
import com.lanveria.videodemo.utils.LogUtils;
import com.lanveria.videosdk.LanveriaVoice;
import com.example.tutorial.VideoProto;

public class AudioRecordService extends Thread {

	// Whether the recording loop keeps running.
	private boolean bRunning = false;
	
	/**
	 * Muting only skips the send step; capture and encoding keep running.
	 */
	protected boolean muteflag; // true=mic mute
	
	// Set up audio record
	protected AudioRecord m_in_rec;
	protected int mSampleRate = 8000;
	protected int mFrameSize = 160;
	protected int mFrameRate = 50;
	/**
	 * 20 ms, the span of one 160-sample frame at 8000 Hz.
	 */
	protected int mFramePeriod = 1000 / mFrameRate;

	private AudioEncoder mAudioEncoder;

	private volatile Thread runner;


	long last_tx_time=0;
	long next_tx_delay;
	int sync_adj=2;
	long now;
	public static int m = 0;
	
	public AudioRecordService() {
		int m_in_buf_size = AudioRecord.getMinBufferSize(mSampleRate,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		// Ten times the minimum buffer lets the recorder hold frames while a pass of run is busy
		// or sleeping.
		m_in_rec = new AudioRecord(MediaRecorder.AudioSource.MIC,
				mSampleRate,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT, m_in_buf_size * 10);
		LogUtils.d("Record Params", "m_in_buf_size="+m_in_buf_size+" m_in_rec="+m_in_rec);
		muteflag = false;
		bRunning = true;

	}

	/**
	 * stop throws IllegalStateException on a recorder that never started, and it is caught here.
	 * Setting m_in_rec to null is what run checks before startRecording.
	 */
	private void free() {
		try{
			if(m_in_rec!=null){
				m_in_rec.stop();
				m_in_rec.release();
			}
			m_in_rec = null;
		}catch(IllegalStateException e){
		}
	}
	
	/**
	 * Same in-place scaling and clamping as in AudioPlayService. With Scale 1.2, 30000 becomes
	 * 36000, which clamps to 32767.
	 */
	void WaveScalse(short[] waveBuf, int Count, float Scale) {
		int i;
		for (i = 0; i < Count; ++i) {
			float NewSample = waveBuf[i] * Scale;
			if (NewSample < -32767.5)
				NewSample = -32768;
			else if (NewSample > 32766.5)
				NewSample = 32767;
			waveBuf[i] = (short)NewSample;
		}
	}
	/**
	 * Same threshold-based halving and quartering as in AudioPlayService, so -8000 becomes -2000.
	 */
	void calc2(short[] inbuf, int t, int inlen){
		for(int i =0;i<inlen;i++){
			if(inbuf[i+t]>6350){
				inbuf[i+t] =(short) (inbuf[i+t]>>2);
			}else if(inbuf[i+t]<-6350){
				inbuf[i+t] =(short) (inbuf[i+t]>>2);
			}else{
				inbuf[i+t] =(short) (inbuf[i+t]>>1);
			}
		}
	}
	
	/**
	 * Same doubling, with clipping to plus or minus 12700, as in AudioPlayService.
	 */
	void calc3(short[] inbuf, int t, int inlen){
		for(int i =0;i<inlen;i++){
			if(inbuf[i+t]>6350){
				inbuf[i+t] =12700;
			}else if(inbuf[i+t]<-6350){
				inbuf[i+t] =-12700;
			}else{
				inbuf[i+t] =(short) (inbuf[i+t]<<1);
			}
		}
	}
	public void demute() {
		muteflag = false;
	}

	public void mute() {
		muteflag = true;
	}
	public void release() {	
		LogUtils.e("Audio Record", "关闭语音编码资源");
		// Releasing the encoder joins its thread and closes its codec before free stops the
		// recorder.
		bRunning = false;
		if(mAudioEncoder!=null)
			mAudioEncoder.release();
		free();
	}

	@Override
	public void run() {
		short[] audio_data = new short[mFrameSize];
		// Halves of the 160-sample frame: audio_data_30 is the echoNS input and audio_data_512 its
		// output, 80 samples each.
		short[] audio_data_30 = new short[mFrameSize/2];
		short[] audio_data_512 =new short[mFrameSize/2];
		short[] mix = new short[mFrameSize];
		short[] buffer_00 = new short[mFrameSize];
		int retry = 0;
		// 启动语音编码线程
		mAudioEncoder = new AudioEncoder();
		mAudioEncoder.startThread();
		try {
			// free() sets m_in_rec to null, so run() releases the encoder it just started and
			// returns when release happened before recording started.
			if (m_in_rec == null) {
				mAudioEncoder.release();
				return;
			}
			m_in_rec.startRecording();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

		while (bRunning) {
			try {
				
				WebRtcUtils.t_capture = System.currentTimeMillis();
				// Reads one 160-sample frame. len is the number of samples read, or a negative
				// error code.
				int len = m_in_rec.read(audio_data, 0, 160);
				
				if (len <= 0) {
					LogUtils.f("AudioRecord", "audio record len = " + len);
					Thread.sleep(10);
					// Consecutive failures are counted. The 21st in a row, after about 210 ms of
					// 10 ms sleeps, reports Constants.ERROR_MIC and ends the thread; any
					// successful read resets the count.
					if(retry<20) retry++;
					else {
						// report that audio recording failed
						if(LanveriaVoice.getInstance()!=null&&LanveriaVoice.getInstance().mMessageHandler!=null)
							LanveriaVoice.getInstance().mMessageHandler.sendEmptyMessage(Constants.ERROR_MIC);
						return;
					}
					continue;
				}else{
					retry=0;
				}

				LogUtils.d("AudioRecord", "record len = " + len+" audio_in ="+audio_data.length);
						
				// 对获取的语音先通过webrtc处理回声和增益
				long timelong=  System.currentTimeMillis();
				int mSingleFlag  = mFrameSize/2;
				WebRtcUtils.getInstance();
				
				System.arraycopy(audio_data, 0, audio_data_30, 0, mSingleFlag);
				WebRtcUtils.webrtc_ns.echoNS(audio_data_30,audio_data_512);
				System.arraycopy(audio_data_512, 0, mix, 0, audio_data_512.length);
					
				System.arraycopy(audio_data, mSingleFlag, audio_data_30, 0, mSingleFlag);
				WebRtcUtils.getInstance();
				WebRtcUtils.webrtc_ns.echoNS(audio_data_30,audio_data_512);
				// The second processed half goes to offset 80, so mix holds all 160 processed
				// samples.
				System.arraycopy(audio_data_512, 0, mix, mSingleFlag, mSingleFlag);
			
				// mix was already filled from the processed halves, so this 1.2 gain changes only
				// audio_data, which is not used again in this pass.
				WaveScalse(audio_data,audio_data.length,1.2f);
					
				if(CacheRef.getInstance().getRoomType() == VideoProto.RoomType.S_AUDIO_N_VIDEO_ROOM||
					CacheRef.getInstance().getRoomType() == VideoProto.RoomType.S_AUDIO_M_VIDEO_ROOM	){
					
					mAudioEncoder.putData(System.currentTimeMillis(), mix, 0, mix.length);
					
				}else{
					
					WebRtcUtils.t_process = System.currentTimeMillis();
					// offset adds the playback delay measured by AudioPlayService to this frame's
					// capture-to-process time; it is only logged.
					long offset = WebRtcUtils.t_value+(WebRtcUtils.t_process-WebRtcUtils.t_capture);					
			        Log.d("AudioDelay", "t_value="+WebRtcUtils.t_value +" t_="+(WebRtcUtils.t_process-WebRtcUtils.t_capture));
			        Log.d("AudioDelay", "delay timelong is "+offset);
			        // buffer_00 is never written, so rooms other than audio rooms encode a silent
			        // frame on each pass.
			        mAudioEncoder.putData(System.currentTimeMillis(), buffer_00, 0, buffer_00.length);
				}				

				
				
						// The encoder runs on its own thread, so the packet taken here may come
						// from an earlier frame. Nothing is sent if no packet is queued yet.
						if (!muteflag && mAudioEncoder.isGetData()) {
							try {
								byte[] data = mAudioEncoder.getData();
								if(Constants.isCanPlayAudio){
									ApiUtils.SendAudioData(data, timelong);
								}
								
							} catch (Exception e) {
								e.printStackTrace();
							}
	
						}
						Thread.sleep(10);
				
				LogUtils.d("AudioRecord", "FIN");
				
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void startThread() {
		if (runner == null) {
			runner = new Thread(this);
			runner.start();
		}
	}
}
