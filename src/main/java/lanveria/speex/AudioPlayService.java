/*
 * Decodes and plays received Speex audio from up to two incoming streams. Each pass of run polls
 * one packet from VoiceManager.mRecvBuffer and one from mRecvBufferExt and decodes them into
 * separate 160-sample buffers. Depending on the room type from CacheRef, it then either plays the
 * first stream alone at double volume, or averages both streams, hands the mix to
 * WebRtcUtils.playback and plays it. It also publishes the speaking user and packet timestamp in
 * Constants, and playback timing in WebRtcUtils. release stops the loop and waits for it before
 * free releases the AudioTrack and decoder.
 */
package lanveria.speex;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.lanveria.videodemo.bean.AudioBean;
import com.lanveria.videodemo.utils.CacheRef;
import com.lanveria.videodemo.utils.Constants;
import com.lanveria.videodemo.utils.LogUtils;
import com.example.tutorial.VideoProto;

import java.util.concurrent.TimeUnit;

public class AudioPlayService extends Thread {
	public static float good;
	public static float late;
	public static float loss;
	public static float loss2;
	public static float lost;
	// Set up audio track
	protected AudioTrack m_out_trk;
	protected final int mFrameSize = 320;
	protected int SampleRate = 8000;
	protected int expseq; // 当前要求的序列号
	protected int gap;//间距
	protected int getseq; //接收到的序列号
	protected byte[] m_out_bytes;// 输出的字节流
	protected int m ;

	protected int vm = 1;

	protected int gseq = 0;
	protected int currentseq =0;
	

	private volatile boolean bRunning = false;
	/**
	 * Output buffer of mixVoice, reused on every call, so a returned mix is valid only until the
	 * next call.
	 */
	public short[] array = new short[160];

	public AudioPlayService() {
		try {
			bRunning = true;
			int m_out_buf_size = AudioTrack.getMinBufferSize(SampleRate,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			// Streaming 16-bit mono track at 8000 Hz with ten times the minimum buffer, so writes
			// can queue several frames ahead.
			m_out_trk = new AudioTrack(AudioManager.STREAM_MUSIC, SampleRate,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, m_out_buf_size * 10,
					AudioTrack.MODE_STREAM);
			mSpeex = new SpeexUtils(1);
			mSpeex.init();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private SpeexUtils mSpeex;

	/**
	 * Multiplies each of the first Count samples by Scale and clamps to the short range before the
	 * truncating cast. With Scale 2.0, 20000 becomes 40000, which clamps to 32767, while 1000
	 * becomes 2000.
	 */
	void WaveScalse(short[] waveBuf, int Count, float Scale) {
		int i;
		for (i = 0; i < Count; ++i) {
			float NewSample = waveBuf[i] * Scale;
			if (NewSample < -32767.5)
				NewSample = -32768;
			else if (NewSample > 32766.5)
				NewSample = 32767;
			waveBuf[i] = (short) NewSample;
		}
	}

	/**
	 * Attenuates inlen samples starting at t, in place. Magnitudes above 6350 are divided by 4
	 * through an arithmetic shift and others by 2, so 8000 becomes 2000 and 1000 becomes 500. Odd
	 * negatives round downward, so -7 becomes -4.
	 */
	void calc2(short[] inbuf, int t, int inlen) {
		for (int i = 0; i < inlen; i++) {
			if (inbuf[i + t] > 6350) {
				inbuf[i + t] = (short) (inbuf[i + t] >> 2);
			} else if (inbuf[i + t] < -6350) {
				inbuf[i + t] = (short) (inbuf[i + t] >> 2);
			} else {
				inbuf[i + t] = (short) (inbuf[i + t] >> 1);
			}
		}
	}

	/**
	 * Boosts inlen samples starting at t, in place. Magnitudes above 6350 clip to plus or minus
	 * 12700 and others double, so 3000 becomes 6000 and 9000 becomes 12700.
	 */
	void calc3(short[] inbuf, int t, int inlen) {
		for (int i = 0; i < inlen; i++) {
			if (inbuf[i + t] > 6350) {
				inbuf[i + t] = 12700;
			} else if (inbuf[i + t] < -6350) {
				inbuf[i + t] = -12700;
			} else {
				inbuf[i + t] = (short) (inbuf[i + t] << 1);
			}
		}
	}

	public void free() {
		// 关闭放音
		m_out_trk.stop();
		m_out_trk.release();
		// 关闭音频解码
		mSpeex.close();

	}

	public int get_abs(int a) {
		return (a < 0) ? -a : a;
	}

	public int get_min(int a, int b) {
		return (a < b) ? (a) : (b);
	}
	
	/**
	 * Averages s and s1 sample by sample with integer division, which truncates toward zero: 1000
	 * and -3001 give -1000. dataLen must not exceed 160, the length of array.
	 */
	public short[] mixVoice(short s[], short s1[], int from, int dataLen){
		for (int i = 0; i < dataLen; i++) {
			// 混音
			array[i] = (short) ((s[i] + s1[i]) / 2);// 最终声音
			if (array[i] > 32767) {
				array[i] = 32767;
			} else if (array[i] < -32768) {
				array[i] = -32768;
			}
		}
		return array;
	}

	public void release() {
		LogUtils.e("AudioPlayService", "关闭语音解码资源");
		// Clearing bRunning ends the loop in run. Joining before free keeps the track and decoder
		// open until the last write or decode finishes.
		bRunning = false;
		if (runner != null) {
			try {
				runner.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		free();
	}

	private volatile Thread runner;

	protected final int GO_TIMEOUT = 1000;
	@Override
	public void run() {
		m_out_trk.play();
		short[] audio_data = new short[160];
		short[] audio_data_ext = new short[160];
		short[] buffer_00 = new short[160];
		while (bRunning) {
			try {
				LogUtils.d("AudioDecode", " VoiceManager.mRecvBuffer size =  "+VoiceManager.mRecvBuffer.size());
				// When both queues are empty, timing and speaker state are reset and the loop
				// idles for 10 ms.
				if(VoiceManager.mRecvBuffer!=null&&VoiceManager.mRecvBuffer.size()==0&&VoiceManager.mRecvBufferExt!=null&&VoiceManager.mRecvBufferExt.size()==0){		
					Constants.iSpeakingUID = 0;
					WebRtcUtils.t_value = 0;
					WebRtcUtils.t_render = 0;
					WebRtcUtils.t_analyze = 0;
						Thread.sleep(10);
						continue;
			  }

				AudioBean sb = null;
				AudioBean sb1 = null;
				// This polls only when more than one packet is queued, so each poll leaves at
				// least one packet behind.
				if (VoiceManager.mRecvBuffer != null&&VoiceManager.mRecvBuffer.size()>1) {
							
					 sb = VoiceManager.mRecvBuffer.poll(1,TimeUnit.MILLISECONDS);
					 if(sb!=null){
						 int dataLen = mSpeex.decode(sb.m_buffer, audio_data, sb.m_buffer.length);
						 LogUtils.d("AudioDecode"," decode len ="+sb.m_buffer.length+" decoded len="+dataLen);
							// A failed decode abandons the whole pass, including any packet
							// waiting on the second stream.
							if (dataLen <= 0) {	
								WebRtcUtils.t_value = 0;
								WebRtcUtils.t_render = 0;
								WebRtcUtils.t_analyze = 0;
								Thread.sleep(10);
								Constants.iSpeakingUID = 0;
								continue;
							}
					 }
					
				
				}
				if (VoiceManager.mRecvBufferExt != null&&VoiceManager.mRecvBufferExt.size()>1) {
					sb1 = VoiceManager.mRecvBufferExt.poll(1,TimeUnit.MILLISECONDS);
					if(sb1!=null){
						int dataLen = mSpeex.decode(sb1.m_buffer, audio_data_ext, sb1.m_buffer.length);
						if (dataLen <= 0) {
							Thread.sleep(10);
							continue;
						}
					}
					
				}
				
				
				short[] mix;
				
				// Audio rooms play only the first stream; the second stream's decoded samples are
				// not used here.
				if(CacheRef.getInstance().getRoomType() == VideoProto.RoomType.S_AUDIO_N_VIDEO_ROOM||
					CacheRef.getInstance().getRoomType() == VideoProto.RoomType.S_AUDIO_M_VIDEO_ROOM	){
					
					if(sb!=null){					
						// Playback depends on Constants.isCanPlayAudio; when it is false the
						// packet is consumed without sound.
						if(Constants.isCanPlayAudio){
							//scale音频数据
							WaveScalse(audio_data, audio_data.length,2.0f);
							Constants.iSpeakingUID = sb.speaking_uid;
							Constants.audio_play_time_stamp = sb.timestamp;
							//将数据写入内存
							m_out_trk.write(audio_data, 0, audio_data.length);
						}	
					}else{
						Constants.iSpeakingUID = 0;
					}
					
				}else{
					 // A stream with no packet this pass normally holds zeros from the clearing
					 // step, so a lone stream plays at half amplitude.
					 mix = mixVoice(audio_data, audio_data_ext, 0, audio_data_ext.length);
					 WebRtcUtils.t_analyze = System.currentTimeMillis();
					 int ret = WebRtcUtils.getInstance().playback(mix,mix.length);
					 
					 // A return of -1 drops this mixed frame unplayed and resets the timing
					 // fields.
					 if(ret == -1){
						 WebRtcUtils.t_value = 0;
						 WebRtcUtils.t_render = 0;
						 WebRtcUtils.t_analyze = 0;
						 LogUtils.d("AudioDecode"," farendBuffer err");
						 Thread.sleep(10);
						 continue;
					 }
					 if( sb != null){
						 	Constants.iSpeakingUID = sb.speaking_uid;
							Constants.audio_play_time_stamp = sb.timestamp;
							m_out_trk.write(mix, 0, mix.length);
					 }else{
						 Constants.iSpeakingUID = 0;
						 if (sb1 != null) {
							 m_out_trk.write(mix, 0, mix.length);
						 }
					 }

				}
				LogUtils.d("AudioDecode", " audiodecode play len =  "+audio_data.length);				
				
				WebRtcUtils.t_render = System.currentTimeMillis();
				// t_value is render time minus t_analyze, the stamp taken just before playback in
				// the mixing branch. AudioRecordService adds it to its capture delay.
				WebRtcUtils.t_value =  WebRtcUtils.t_render-WebRtcUtils.t_analyze;			
				LogUtils.d("AudioDecode", " Audio Finish = ");
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}
			//清空
			try {
				// Zeroing both buffers keeps a stream that sends nothing next pass from replaying
				// old samples into the mix.
				System.arraycopy(buffer_00, 0, audio_data, 0, 160);
				System.arraycopy(buffer_00, 0, audio_data_ext, 0, 160);
				Thread.sleep(2);
			} catch (Exception e1) {
				LogUtils.d("AudioDecode", "Thread.sleep error");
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
