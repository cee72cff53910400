/*
 * Application subclass that checks at startup whether the app is debuggable, stores the result in
 * the static isDebug flag and registers a CrashHandler only in that case.
 */
package com.lanveria.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import androidx.multidex.MultiDexApplication;

import com.lanveria.app.debug.CrashHandler;

public class LanveriaApplication extends MultiDexApplication {

	public static boolean isDebug = false;

	/**
	 * Reads FLAG_DEBUGGABLE from the application info and also updates the static isDebug flag.
	 */
	private boolean isDebuggable(Context context) {
		isDebug = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
		return isDebug;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (isDebuggable(getApplicationContext())) {
			new CrashHandler(getApplicationContext()).register();
		}
	}
}
