/*
 * Runs Speex encoding on its own thread, fed one PCM frame at a time. A producer calls putData,
 * which copies the samples into rawdata under mutex, stores their count in leftSize and notifies.
 * run waits on that mutex while leftSize is 0, encodes the frame, queues a copy of the encoded
 * bytes in m_in_q and resets leftSize. Consumers drain the queue through isGetData and getData.
 * release stops the thread before free closes the codec.
 */
package lanveria.speex;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AudioEncoder implements Runnable {

	private byte[] processedData;

	private int frameSize = 160;

	/**
	 * Sample count of the frame waiting in rawdata, where 0 means nothing is pending; it is the
	 * handshake value between putData and run.
	 */
	private volatile int leftSize = 0;

	private short[] rawdata;

	private short[] output ;

	private int dataLen = 0;

	private volatile boolean bStartEncoder = false;

	private long ts;

	private byte[] tempData;

	public static int num_send=0;
	// Used to coordinate access to the buffer between the recording
	// and encoder threads
	private final Object mutex = new Object();

	ArrayBlockingQueue<byte[]> m_in_q = new ArrayBlockingQueue<byte[]>(300);

	private volatile Thread runner;
	private SpeexUtils mSpeex;

	public AudioEncoder() {

		processedData = new byte[frameSize + 12];
		rawdata = new short[frameSize];
		output = new short[frameSize];
		// Encoded bytes are staged here, so the copy in run needs dataLen of at most 10, or
		// System.arraycopy throws.
		tempData = new byte[10];
		// Instantiate the Speex codec
		mSpeex = new SpeexUtils(1);
		mSpeex.init();
		// The buffers above were already sized from the initial 160, so reassigning frameSize does
		// not resize them.
		frameSize = mSpeex.getFrameSize();

		bStartEncoder = true;
	}

	private void free() {
		num_send=0;
		m_in_q.clear();
		mSpeex.close();
	}

	public byte[] getData() {
		try {
			if (m_in_q.size() > 0) {
				return m_in_q.poll(1,TimeUnit.MILLISECONDS);
			}

		} catch (Exception e) {
		}
		return null;
	}
	
	public int getdataLen(){
		return dataLen;
	}

	public boolean isGetData() {
		return m_in_q.size() != 0;
	}

	/**
	 * Indicator whether AudioEncoder is idle or not.
	 * 
	 * @return True if it is idle, false otherwise.
	 */
	public boolean isIdle() {
		return leftSize == 0;
	}

	public void putData(long ts, short[] aDec, int coffset, int clen) {
		synchronized (mutex) {
			this.ts = ts;
			System.arraycopy(aDec, coffset, rawdata, 0, clen);
			// clen must not exceed 160, the length of rawdata. A second call before run takes the
			// frame overwrites it, so that frame is never encoded.
			leftSize = clen;
			mutex.notify();
		}

	}

	/**
	 * Wakes the encoder thread and waits for it to end before the codec is closed.
	 */
	public void release() {
		bStartEncoder = false;
		synchronized (mutex) {
			mutex.notify();
		}
		if (runner != null) {
			try {
				runner.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		free();
	}

	/**
	 * Main routine
	 */
	@Override
	public void run() {

		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		while (bStartEncoder) {
			synchronized (mutex) {
				while ( isIdle() && bStartEncoder) {
					try {
						mutex.wait();
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
				}
			}
			if (!bStartEncoder) {
				break;
			}
			synchronized (mutex) {
				
				output=this.rawdata.clone();
				dataLen = mSpeex.encode(output, 0, processedData, leftSize);
				System.arraycopy(processedData, 0, tempData, 0, dataLen);
				// A clone is queued because tempData is reused on every frame. add throws once all
				// 300 slots are full.
				m_in_q.add(tempData.clone());
				setIdle();
			}
		}
	}

	public void setIdle() {
		leftSize = 0;
	}

	public void startThread() {
		if (runner == null) {
			runner = new Thread(this);
			runner.start();
		}
	}
}
