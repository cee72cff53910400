/*
 * Keeps one TCP connection to a server and splits the incoming byte stream into length-prefixed
 * packets. connectAsyn hands a ConnectTask to ThreadExecutorSocket; once connected, that task
 * opens the output stream used by writeData2Stream and starts a ReadTask on its own thread. Each
 * packet starts with a 4-byte length, read by ProtoBufParser.bytesToInt, that counts the header
 * too, and each payload without its header goes to TaskListener.success. A packet spread over
 * several reads is held in the VideoDataBuffer singleton: DataFin says one is pending, Data holds
 * its payload so far and DataLength its full length. DealLeftData reparses whatever follows a
 * finished packet.
 */
package com.lanveria.videodemo.data;

import android.util.Log;

import com.lanveria.videodemo.listener.TaskListener;
import com.lanveria.videodemo.utils.ApiUtils;
import com.lanveria.videodemo.utils.ByteUtils;
import com.lanveria.videodemo.utils.CacheRef;
import com.lanveria.videodemo.utils.Constants;
import com.lanveria.videodemo.utils.LogUtils;
import com.lanveria.videodemo.utils.ProtoBufParser;
import com.lanveria.videodemo.utils.StreamUtils;
import com.lanveria.videodemo.utils.ThreadExecutorSocket;
import com.lanveria.videodemo.utils.VideoDataBuffer;
import com.lanveria.videosdk.LanveriaVoice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.RejectedExecutionException;

public class ClientVedio {
   /**
    * Key passed to TaskListener.failed and TaskListener.release to name this connection.
    */
   public final static int KEY_AUDIO_SOCKET = 2;
   private static final String TAG = "ClientAudio";
   
   Socket socket;
   
   /**
    * Task of the latest connectAsyn; null before the first connect and after disconnect or
    * release, which is what writeData2Stream and isWriteReady test.
    */
   ConnectTask task;
   
   private static ClientVedio mInstance = null;
   private static byte[] mSynLock = new byte[0];
   private boolean isFirstConnect = false;
   
   private ClientVedio() {
   }
   
   /**
    * Double-checked lazy creation under mSynLock; release sets mInstance back to null, so the next
    * call builds a fresh client with no socket or task.
    */
   public static ClientVedio getInstance() {
      if(mInstance == null) {
         synchronized (mSynLock) {
            if (mInstance == null) {
               mInstance = new ClientVedio();
            }
         }
      }
      return mInstance;
   }
   
   
   /**
    * Parses leftover bytes with the same length rule as ReadTask.run. A whole packet is delivered;
    * a shorter one is delivered and the rest parsed again by recursion, one level per packet; a
    * longer one stores its payload so far. Example: 30 bytes with header 12 deliver 8 payload
    * bytes and recurse on the last 18.
    */
   public void DealLeftData(byte[] bytes, TaskListener listener){
	 try{
      // Four bytes or fewer are kept as a pending header with DataLength 0. Example: 3 stored
      // bytes give the reader an iRemain of 0 - 3 - 4 = -7, so it prepends them to its next read.
      if (bytes.length <= 4 ) { 
        LogUtils.e("Read Data", "300 dataSize = " + bytes.length + "  iRemain = " + bytes.length);
    	 VideoDataBuffer.getInstance().setDataLength(0);
		 VideoDataBuffer.getInstance().setData(bytes);
		 VideoDataBuffer.getInstance().setDataFin(true);
      }else {
	    	int PackageLength=ProtoBufParser.bytesToInt(bytes, 0);
	    	// A length under 4 cannot hold its own header; the bytes are dropped and the next read
	    	// is taken as a new header.
	    	if (PackageLength < 4) {
	    		LogUtils.e("Read Data", "310 dataSize = " + bytes.length + "  PackageLength = " + PackageLength);
	    		VideoDataBuffer.getInstance().setDataFin(false);
	    		return;
	    	}
	    	if (PackageLength == bytes.length) {
			    LogUtils.e("Read Data", "311 dataSize = " + bytes.length + "  PackageLength = " + PackageLength);
				 byte[] mChunkbyte = new byte[PackageLength - 4];
			     System.arraycopy(bytes, 4, mChunkbyte, 0, PackageLength - 4);
			     listener.success(mChunkbyte); 
				 VideoDataBuffer.getInstance().setDataFin(false); 
			 //找到了，有粘包,或者有余留数据
			   }else if (PackageLength < bytes.length) {
				     int datalength = bytes.length;
		            LogUtils.e("Read Data", "312 dataSize = " + bytes.length + "  PackageLength = " + PackageLength);
		     	    byte[] mChunkbyte = new byte[PackageLength - 4];
				     System.arraycopy(bytes, 4, mChunkbyte, 0, PackageLength - 4);
				     listener.success(mChunkbyte); 
					 VideoDataBuffer.getInstance().setDataFin(false); 
					 //还有数据
					 byte[] mChunkbyteNew = new byte[datalength - PackageLength];
				     System.arraycopy(bytes, PackageLength, mChunkbyteNew, 0, datalength - PackageLength);
				     DealLeftData(mChunkbyteNew,listener); 
				 //这是余留数据...
			   }else if (PackageLength > bytes.length) { 
			      LogUtils.e("Read Data", "313 dataSize = " + bytes.length + "  PackageLength = " + PackageLength);
			      // Data gets the bytes after the header and DataLength the full length, so the
			      // reader can work out how many bytes are still due.
			      VideoDataBuffer.getInstance().setDataFin(true);
				     byte[] mBuff = new byte[bytes.length - 4];
				     System.arraycopy(bytes, 4, mBuff, 0, bytes.length - 4);
				     VideoDataBuffer.getInstance().setData(mBuff);
				     VideoDataBuffer.getInstance().setDataLength(PackageLength);
			   } 
      } 
	 
      } catch(Exception e){
        // Any exception while splitting is logged and dropped, so the read loop that called in
        // keeps going.
        LogUtils.d("ClientVedio", "error pa"); 
      }
   }
   
   /**
    * Builds a new socket and ConnectTask on each call and returns at once, the connect running on
    * ThreadExecutorSocket. TCP_NODELAY is set so small packets go out without batching; if setting
    * it fails, the error is only printed.
    */
   public void connectAsyn(int key,String ip, int port, TaskListener listener){
	   isFirstConnect = true;
		   socket = new Socket();
	        try {
	        	socket.setTcpNoDelay(true);
			} catch (SocketException e) {
				e.printStackTrace();
			}
	        task = new ConnectTask(socket, ip, port, listener);
	        try{
               ThreadExecutorSocket.getInstance().execute(task);
	        }catch(RejectedExecutionException e){
	        	// The executor refused the task; the listener, if one was given, gets failed with
	        	// key 2 and the reconnect flag is cleared.
	        	Log.d(TAG, "RejectedExecutionException");
	        	if(listener !=null){
					listener.failed(e, 2);
					Constants.isOnRecontentAccess=false;
				}
	        	
	        }
   }
   
   /*-----------------------------------------------------------------------------*/
   /*-----------------------------------断开接口-----------------------------------*/
   /*-----------------------------------------------------------------------------*/
   /**
    * 断开连接
    */
   public void disconnect(){
      // Releasing the task first clears the reader's loop flag before the socket closes, so the
      // read error caused by the close is not reported as a drop. Unlike release, mInstance is
      // kept.
      Log.d(TAG, "disconnect");
      try {
         if(task != null){
              task.release();
              task = null;
         }
         if(socket!=null){
            socket.close();
            socket=null;
         }
         ThreadExecutorSocket.getInstance().shutdown();
      } catch (IOException e) {
      }
   }
   
   /**
    * True only once ConnectTask.run has connected and taken the output stream; false before that,
    * after a failed connect and after disconnect.
    */
   public boolean isWriteReady(){
       if(task == null){
           return false;
       }
       if( false == task.isOutStreamReady()){
           return false;
       }
       return true;
   }
   
   /*-----------------------------------------------------------------------------*/
   /*-----------------------------------释放接口-----------------------------------*/
   /*-----------------------------------------------------------------------------*/
   public void release(){
      // Besides what disconnect does, this clears mInstance so getInstance builds a new client,
      // closes the socket only if still open, and empties the play list held by CacheRef.
      Log.d(TAG, "socket disconnect");
      try {
         mInstance = null;
         if(task != null){
            task.release();
            task = null;
         }
         if(socket!=null){
            if(!socket.isClosed()){
                socket.close();
            }
            socket = null;
         }
         
         ThreadExecutorSocket.getInstance().shutdown();
         CacheRef.getInstance().CleanPlayList();
	} catch (IOException e) { 
	}   
   }
   
   /*-----------------------------------------------------------------------------*/
   /*-----------------------------------发送数据接口-----------------------------------*/
   /*-----------------------------------------------------------------------------*/
   public void writeData2Stream(byte[] data) throws IOException{

       // With no task, nothing is sent or queued; a reconnect is requested through ApiUtils
       // instead. ConnectTask.writeData2Stream catches its own IOException.
       if(null != task){
            task.writeData2Stream(data);
       } else {
           //重连
           LogUtils.d(TAG, "连接服务器失败,需要重连1..");
           ApiUtils.reconnectControlConnection();
       }
   }
   
   /*-----------------------------------------------------------------------------*/
   /*-----------------------------------连接线程-----------------------------------*/
   /*-----------------------------------------------------------------------------*/
   class ConnectTask implements Runnable {
      
      private Socket mSocket;
      /**
       * Set by run after connect succeeds; writeData2Stream and isOutStreamReady treat null as not
       * connected.
       */
      private OutputStream mOutStream;
      private String mIP;
      private int mPort;
      private TaskListener mListener;
      
      private ReadTask mReadTask;
      
      public ConnectTask(Socket socket, String ip, int port, TaskListener listener){
         mSocket = socket;
         mIP = ip;
         mPort = port;
         mListener = listener;
      }
      public boolean isOutStreamReady(){
          return ( null != mOutStream );
      }
      
      /**
       * Only the reader is stopped here; the socket is closed by ClientVedio.disconnect or
       * release.
       */
      public void release(){
         if (mReadTask != null) {
        	 mReadTask.release(); 
        }
      }
      
      /**
       * Connects with a 30 second timeout, starts the reader thread and posts Constants.CON_SUCC
       * to the LanveriaVoice handler when both exist. An empty ip or a port of zero or less
       * returns before connecting, without telling the listener.
       */
      public void run() {
         try {
			if (mIP == null || mIP.length() == 0 || mPort <= 0) {
				return;
			}
			InetSocketAddress address = new InetSocketAddress(mIP, mPort);
            mSocket.connect(address, 30000);
            mOutStream = mSocket.getOutputStream();
            
            mReadTask = new ReadTask(mSocket, mListener);
            Thread readThread = new Thread(mReadTask);
            readThread.setName("read-thread");
            readThread.start();
            if (LanveriaVoice.getInstance()!=null&&LanveriaVoice.getInstance().mHandler!=null) {
            	LanveriaVoice.getInstance().mHandler.sendEmptyMessage(Constants.CON_SUCC);
			}   
		} 
         catch (RejectedExecutionException e) {
			e.printStackTrace();
			 LogUtils.d(TAG, "连接被拒绝");
			mListener.failed(e, KEY_AUDIO_SOCKET);
			Constants.isOnRecontentAccess=false;
		}
        catch (IOException e) { 
			 e.printStackTrace();
			 // Connect timeout, refusal and other socket errors all end here and report failed
			 // with key 2.
			 LogUtils.d(TAG, "控制连接断线 需要重新连接");
           //通知连接断线
           mListener.failed(e, KEY_AUDIO_SOCKET);
		   Constants.isOnRecontentAccess=false;
         }
      }
      /**
       * The bytes are written as given and flushed, with no length header added here.
       */
      public void writeData2Stream( byte[] byteArry )
      {
          // No stream means connect has not finished or has failed; the data is dropped and a
          // reconnect is requested.
          if( null == mOutStream ){
              LogUtils.d(TAG, "连接服务器失败,需要重连1..");
              ApiUtils.reconnectControlConnection();
              return;
          }
          try 
          {
        	  mOutStream.write( byteArry );
        	  mOutStream.flush();

          } catch (IOException e) {
				e.printStackTrace();
				LogUtils.d(TAG, "控制连接断线 需要重新连接");
				// 通知连接断线
				mListener.failed(e, KEY_AUDIO_SOCKET);
				Constants.isOnRecontentAccess=false;
          }
      }
   };
   
   /*-----------------------------------------------------------------------------*/
   /*-----------------------------------读线程-----------------------------------*/
   /*-----------------------------------------------------------------------------*/
   class ReadTask implements Runnable{
      
	  /**
	   * Socket input stream taken in the constructor; release closes it to unblock a pending read.
	   */
	  public InputStream  mInStream = null;
      
      private Socket mSocket;
      
      private boolean mIsRead;
      
      /**
       * Each read takes at most 1024 bytes, so any longer packet arrives over several reads and
       * goes through VideoDataBuffer.
       */
      private byte[] receiveBuffer;
      
      private TaskListener mListener;
      
      public ReadTask(Socket socket, TaskListener listener){ 
		  mSocket = socket;
		  mListener = listener;
		  try {
			  receiveBuffer = new byte[1024];
			  if (mInStream == null) {
				  mInStream = mSocket.getInputStream();
			  }
		  } catch (IOException e) { 
			 e.printStackTrace();
			 LogUtils.d(TAG, "控制连接断线 需要重新连接");
			 mListener.failed(e, KEY_AUDIO_SOCKET);
			 Constants.isOnRecontentAccess=false;
		  }
		 mIsRead = true;
      }
      
      /**
       * mIsRead is cleared before the stream is closed: the close makes the blocked read throw,
       * and run then sees the flag false and stays silent.
       */
      public void release(){
         mIsRead = false;
         mListener.release(KEY_AUDIO_SOCKET);
         StreamUtils.closeInputStream(mInStream);
         Log.d(TAG, "ReadTask release");
      }
      
      /**
       * Each read takes one of three paths: a short piece while nothing is pending, a fresh header
       * while nothing is pending, or more bytes for the packet held in VideoDataBuffer.
       */
      public void run() { 
         try {
            while (mIsRead) {
                int iSize = mInStream.read(receiveBuffer);
                if (iSize < 0) {
                    // The server closed the connection.
                    throw new IOException("control connection closed");
                }
                if (iSize > 0) { 
                    if (  !VideoDataBuffer.getInstance().getDataFin() && iSize < 4) {
                    	// Only part of a length header came: keep it for the next read.
                    	DealLeftData(java.util.Arrays.copyOf(receiveBuffer, iSize), mListener);
                    } else if (  !VideoDataBuffer.getInstance().getDataFin()) { 
                    	
                    		// The length counts its own 4 header bytes; a value of 4 or less
                    		// matches no branch below and this read is skipped.
                    		int PackageLen = ProtoBufParser.bytesToInt(receiveBuffer, 0);
	        	      		LogUtils.e("Read Data", "000   PackageLen = " + PackageLen);
	        	      		int len = PackageLen - 4;
	    	        	
							//找到了  刚好一个完整包
	        	      		if (len > 0 && PackageLen == iSize) {	        	      			
	        	      			LogUtils.e("Read Data", "001 Read iSize = " + iSize + "  PackageLen = " + PackageLen);
	        	      			byte[] receivebyte = new byte[len];
	        	      			System.arraycopy(receiveBuffer, 4, receivebyte, 0, len);
	        	      			mListener.success(receivebyte);
	        	      			VideoDataBuffer.getInstance().setDataFin(false);
	        	      			//找到了，有粘包,或者有余留数据
	        	      		}else if (len > 0 && PackageLen < iSize) {
	        	      			// Example: 1024 bytes read with header 300 deliver 296 payload
	        	      			// bytes, and the other 724 go to DealLeftData as the start of the
	        	      			// next packet.
	        	      			LogUtils.e("Read Data", "002 Read iSize = " + iSize + "  PackageLen = " + PackageLen);
	        	      			byte[] receivebyte = new byte[len];
	        	      			System.arraycopy(receiveBuffer, 4, receivebyte, 0, len);
	        	      			mListener.success(receivebyte);
	        	      			VideoDataBuffer.getInstance().setDataFin(false); 
	        	      			//还有数据
	        	      			byte[] dealNew = new byte[iSize - PackageLen];
	        	      			System.arraycopy(receiveBuffer, PackageLen, dealNew, 0, iSize - PackageLen);
	        	      			DealLeftData(dealNew, mListener);
	        	      			
	        	      			//这是余留数据...
	        	      		}else if (len > 0 && PackageLen > iSize && iSize >= 4) {
	        	      			// Example: header 3000 with 1024 bytes read stores 1020 payload
	        	      			// bytes and DataLength 3000; later reads land in the pending
	        	      			// branch below.
	        	      			LogUtils.e("Read Data", "003 Read iSize = " + iSize + "  PackageLen = " + PackageLen);
	        	      			 VideoDataBuffer.getInstance().setDataFin(true);
	        	      			 byte[] mBuff = new byte[iSize - 4];
	        	      			 System.arraycopy(receiveBuffer, 4, mBuff, 0, iSize - 4);
	        	      			 VideoDataBuffer.getInstance().setData(mBuff);
	        	      			 VideoDataBuffer.getInstance().setDataLength(PackageLen);
	        	      		}
	        	      	//开始存数据
                    }else {
                    	
                    	  // Bytes still due: full length minus stored payload minus the header.
                    	  // Example: DataLength 3000 with 1020 stored leaves 1976.
                    	  int iRemain = VideoDataBuffer.getInstance().getDataLength() - VideoDataBuffer.getInstance().getData().length - 4;
                    	  
                    	  // A pending header stored by DealLeftData has DataLength 0, so iRemain
                    	  // is negative; the stored bytes and this read are joined and parsed
                    	  // again from the header.
                    	  if (iRemain < 0 && (VideoDataBuffer.getInstance().getDataLength() == 0)&& (VideoDataBuffer.getInstance().getData().length > 0)) { 
                    		  LogUtils.e("Read Data", "110 Read iSize = " + iSize + "  iRemain = " + iRemain);
                    		  
                    		  VideoDataBuffer.getInstance().setDataFin(false);
                    		  byte[] mBuff = new byte[VideoDataBuffer.getInstance().getData().length + iSize];
                    		  // 只拼接本次实际读到的字节
                    		  byte[] mOldData = VideoDataBuffer.getInstance().getData();
                    		  System.arraycopy(mOldData, 0, mBuff, 0, mOldData.length);
                    		  System.arraycopy(receiveBuffer, 0, mBuff, mOldData.length, iSize);
							  DealLeftData(mBuff, mListener);//递归调用
							  
                    	  }else if (iRemain > 10240) {
                    	      // A gap above 10240 bytes ends the pending state without keeping
                    	      // this read, so the next read is parsed as a new header.
                    	      VideoDataBuffer.getInstance().setDataFin(false);
                    		
                    	  }else if (iRemain == iSize) {
                    		  
                    		  LogUtils.e("Read Data", "121 Read iSize = " + iSize + "  iRemain = " + iRemain);
                    		  byte[] mChunkbyte = new byte[iRemain];
                    		  System.arraycopy(receiveBuffer, 0, mChunkbyte, 0, iRemain);
                    		  
                    		  mListener.success(ByteUtils.append(VideoDataBuffer.getInstance().getData(), mChunkbyte));
							  VideoDataBuffer.getInstance().setDataFin(false);
							  
                    	  }else if (iRemain < iSize) {
                    		
                    		  // Example: with 952 due and 1024 read, 2044 stored plus 952 give the
                    		  // 2996-byte payload of a 3000-byte packet, and the last 72 bytes go
                    		  // to DealLeftData.
                    		  LogUtils.e("Read Data", "122 Read iSize = " + iSize + "  iRemain = " + iRemain);
                    		    byte[] mChunkbyte = new byte[iRemain];
								  System.arraycopy(receiveBuffer, 0, mChunkbyte, 0, iRemain);
								  byte[] mChunkbyteNew = ByteUtils.append(VideoDataBuffer.getInstance().getData(), mChunkbyte);
						  		//找到了第一个包
						  		  mListener.success(mChunkbyteNew);
						  		  VideoDataBuffer.getInstance().setDataFin(false);
                    		  byte[] mChunkbyteNewRemain = new byte[iSize - iRemain];
					  		  System.arraycopy(receiveBuffer, iRemain, mChunkbyteNewRemain, 0, iSize - iRemain);
					  		    DealLeftData(mChunkbyteNewRemain, mListener);
                    	  }else if (iRemain > iSize) {
                    		  // This read is appended and the packet stays pending; with 1976 due,
                    		  // a 1024-byte read leaves 952.
                    		  LogUtils.e("Read Data", "123 Read iSize = " + iSize + "  iRemain = " + iRemain);
                    		  byte[] mChunkbyte = new byte[iSize];
							  System.arraycopy(receiveBuffer, 0, mChunkbyte, 0, iSize);
							  
							  VideoDataBuffer.getInstance().setData(ByteUtils.append(VideoDataBuffer.getInstance().getData(), mChunkbyte));
							  VideoDataBuffer.getInstance().setDataFin(true);
                    	  }
                    } 
                }

            }// end while
         } catch (IOException e) {
        	 e.printStackTrace();
        	 // A reader released on purpose (disconnect, logout) reports no failure.
        	 if(Constants.loginRoom && mIsRead){
        		 LogUtils.d(TAG, "控制连接断线 需要重新连接"); 
        		 mListener.failed(e, KEY_AUDIO_SOCKET);
        		 Constants.isOnRecontentAccess=false;
        	 }        	
         }
      }
   }
}
