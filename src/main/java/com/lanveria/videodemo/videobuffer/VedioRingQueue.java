/*
 * A FIFO of VedioBean items guarded by one lock. push_back appends only beans whose message is
 * non-null and non-empty, and get_first_data returns a copy of the head and removes it.
 */
package com.lanveria.videodemo.videobuffer;

import com.lanveria.videodemo.bean.VedioBean;
import com.lanveria.videodemo.utils.LogUtils;

import java.util.ArrayList;

public class VedioRingQueue {
	
	private final String TAG = "VedioRingQueue";
	
	private ArrayList<VedioBean> m_ring; //存放待取出的视频数据
 
	/**
	 * The lock is static, so every instance locks on the same monitor.
	 */
	private static byte [] mSynlock = new byte[0];
	
	
	public VedioRingQueue(){
		m_ring = new ArrayList<VedioBean>();
	}
	
	public void clear()
	{
		synchronized (mSynlock) {
			m_ring.clear();
		}
	}
	public int getSize(){
		synchronized (mSynlock) {
			return m_ring.size();
		}
	}
	
	/**
	 * Returns null when the queue is empty. The head's fields and a fresh copy of its message
	 * array go into a new bean before the head is removed.
	 */
	public VedioBean get_first_data(){
		synchronized (mSynlock) {
			VedioBean vedioBean = new VedioBean();
			if(m_ring == null || m_ring.size() == 0)
				return null;
			else{
				int len = m_ring.get(0).message.length;
				vedioBean.bShow = m_ring.get(0).bShow;
				vedioBean.timestamp = m_ring.get(0).timestamp;
				vedioBean.recording_uid = m_ring.get(0).recording_uid;
				byte[] resdata = new byte[len];
				System.arraycopy(m_ring.get(0).message, 0, resdata, 0, len);
				vedioBean.message = resdata;
				if(m_ring.get(0).message.length != 0)
				m_ring.remove(0);
			}
			return vedioBean;
		}
	}
	
	public void push_back(VedioBean data){
		synchronized (mSynlock) {
			if( data.message != null && data.message.length > 0)
			{
				m_ring.add(data);
				LogUtils.d(TAG, "push_back size : " + m_ring.size());
			}
				
		}	
	}
}
