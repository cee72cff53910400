package com.lanveria.entity.godsdk.channel;

import com.lanveria.app.debug.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelManager {
	private static ChannelManager instance;
	private String channelName="";
	
	private boolean callNativeClass(String method,String param){
		Log.d("ChannelManager","methodName="+method+"---param="+param);
		if(channelName==null||channelName.isEmpty())
			return false;
		// The helper is looked up by name. For example, channelName "Vivo_online" resolves to
		// com.lanveria.entity.godsdk.channel.Vivo_onlineHelper, so renaming or moving a helper class
		// breaks dispatch.
		String newPackageName="com.lanveria.entity.godsdk.channel."+channelName+"Helper";
		
		return runReflectObject(newPackageName, method, param);
	}
	
	public static ChannelManager getInstance(){
		if(instance == null){
			initInstance();
		}
		return instance;
	}
	
	private static synchronized void initInstance(){
		if(instance==null){
			instance = new ChannelManager();
		}
	}
	
	// Instantiates the channel helper class by name and invokes methodName(String) on it
	private boolean runReflectObject(String className, String methodName, String param) {

		boolean bl = false;
		try {
			Class<?> helperClass = Class.forName(className);
			// A new helper object is created on every call, so helpers need a public no-argument
			// constructor and keep no state between calls made here.
			Object instance = helperClass.newInstance();
			Method method = helperClass.getMethod(methodName, String.class);
			method.invoke(instance, param);
			bl = true;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		// True only when the invoke completed; every lookup or invocation failure is printed and
		// reported as false.
		return bl;
	}
	

	public boolean callChannelMethod(String str) {
		try {
			JSONObject json = new JSONObject(str);
			// Each call goes to the channel it names; lifecycle calls go to the last one named.
			// Until a channel is named every lifecycle call returns without doing anything.
			channelName = json.optString("channelName", channelName);
			String param = json.optString("param", "");
			return callNativeClass("callChannelMethod", param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	public void onDestroy() {
		callNativeClass("onDestroy", "{}");
	}

	public void onPause() {
	}

	public void onRestart() {
	}

	public void onResume() {
	}

	public void onStart() {
		callNativeClass("onStart", "{}");
	}

	public void onStop() {
		callNativeClass("onStop", "{}");
	}
}
