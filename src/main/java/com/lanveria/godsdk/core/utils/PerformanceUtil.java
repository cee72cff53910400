/*
 * Logs elapsed times between paired begin and end calls, keyed by an integer signature in one
 * static SparseArray of SystemClock.uptimeMillis stamps. begin must come before end for the same
 * key. The stamp is never removed, so repeated end calls measure from the same start, and a new
 * begin overwrites it. The no-argument pair uses key -1, sharing that slot with begin(-1).
 */
package com.lanveria.godsdk.core.utils;

import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import java.lang.reflect.Method;

public class PerformanceUtil {

	private static SparseArray<Long> timeStamp = new SparseArray<Long>();
	
	/**
	 * 监听此次方法的时间
	 * @param signature
	 */
	public static void begin(int signature){
		Log.i("performance-debug",signature+"--"+" :signature:the excute begin");
		timeStamp.put(signature, SystemClock.uptimeMillis());
	}
	
	/**
	 * 方法监听的结束
	 * @param signature
	 */
	public static void end(int signature){
		// uptimeMillis excludes deep sleep, so time spent with the device asleep is not counted in
		// the logged difference.
		Long valueBegin = timeStamp.get(signature);
		Long valueEnd = SystemClock.uptimeMillis();
		Log.i("performance-debug", signature+" :signature:the excute time:"+(valueEnd-valueBegin) +"ms");
	}
	
	
	public static void begin(){
		timeStamp.put(-1, SystemClock.uptimeMillis());
	}
	
	/**
	 * 方法监听的结束
	 */
	public static void end(){
		Long valueBegin = timeStamp.get(-1);
		Long valueEnd = SystemClock.uptimeMillis();
		Log.i("performance-debug", "the excute time:"+(valueEnd-valueBegin));
	}

	/**
	 * 输出时间点
	 */
	public static void time(int signature){
	
		// Logs an absolute uptime stamp, not a difference, and leaves timeStamp untouched.
		Log.i("performance-debug", signature+" :current excute time:"+SystemClock.uptimeMillis() +"ms");
	}
	
	/**
	 * 方法监听的结束
	 * @param signature
	 */
	public static void end(int signature,String name){
		Long valueBegin = timeStamp.get(signature);
		Long valueEnd = SystemClock.uptimeMillis();
		Log.i("performance-debug",signature+"--"+name+ " :signature:the excute time:"+(valueEnd-valueBegin) +"ms");
	}

	
	/**
	 * 打印调试信息
	 * @param msg
	 */
	public static void debug(String msg){
		Log.d("performance-debug", msg);
	}
	
	
	public static void main(String [] args){
		
		try {
			// Resolves the named class by reflection and prints the name of its no-argument begin
			// method. Any lookup failure is printed, not thrown.
			Class<?> cls = Class.forName("com.haio.camera.util.PerformanceUtil");
			Method m = cls.getDeclaredMethod("begin");
			System.out.println(m.getName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
