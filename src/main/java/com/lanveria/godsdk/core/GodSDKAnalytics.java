/*
 * Singleton facade that forwards analytics calls to one plugin chosen from GodSDK's plugin list.
 * On first use it scans the configured plugins and keeps the class names whose numeric type has
 * the ANALYTICS bits set. Each call then resolves the first of those names to a plugin object
 * through GodSDK and invokes the matching method by reflection. Every forwarding method catches
 * and logs exceptions, so failures show up only as null or false results, or, for
 * callSpecialMethod, as a failed callback on the main thread.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.SpecialMethodListener;
import com.lanveria.godsdk.core.utils.Debug;
import com.lanveria.godsdk.core.utils.ReflectUtils;
import com.lanveria.godsdk.protocol.AnalyticsPluginProtocol;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * SDK外部可以通过 {@link GodSDKAnalytics#getInstance()} 方法获得此对象
 * 通过反射调用默认统计SDK插件的相应方法完成操作
 */
public class GodSDKAnalytics implements IAnalyticsPlugin {
	
	private static final String TAG = "GodSDKAnalytics";
	
	/**
	 * Reflective lookup target for the standard analytics methods, so the plugin object must
	 * implement this protocol; callSpecialMethod and isSupportMethod look on the plugin's concrete
	 * class instead.
	 */
	private static final Class ANALYTICS_PLUGIN_PROTOCOL = AnalyticsPluginProtocol.class;
	
	/**
	 * Only stored and returned here; setDebugMode does not pass it on to the plugin.
	 */
	private boolean mDebugMode = false;
	
	/**
	 * 调试输出
	 */
	private Debug mDebug = new Debug(this);
	
	/**
	 * Volatile so the unlocked null check in getInstance sees an instance that syncInit has fully
	 * constructed.
	 */
	private static volatile GodSDKAnalytics instance;

	/**
	 * Class names of analytics-capable plugins in plugin-list order; index 0 is the one every call
	 * uses. It stays null or empty until initDefaultAnalyticPriorityList fills it.
	 */
	private List<String> mAnalyticClassNamePriorityList;
	
	private GodSDKAnalytics () {}
	
	/**
	 * 获取可以使用的统计SDK的类名
	 * 通过查询插件列表中各个SDK类的类名及SDK支持的功能类型来确定默认的统计SDK
	 * @return
	 */
	private String getDefaultAnalyticClassName() {
		String className = null;
		
		// An empty list triggers a fresh scan, so if no analytics plugin is configured, the scan
		// repeats on every call.
		if (mAnalyticClassNamePriorityList == null || mAnalyticClassNamePriorityList.size() == 0) {
			initDefaultAnalyticPriorityList();
		}
		
		mDebug.i("getDefaultAnalyticClassName mAnalyticClassNamePriorityList == " + mAnalyticClassNamePriorityList);
		if (mAnalyticClassNamePriorityList != null && mAnalyticClassNamePriorityList.size() > 0) {
			return mAnalyticClassNamePriorityList.get(0);
		}
		
		// Still null here, meaning no analytics plugin was found.
		return className;
	}

	/**
	 * 根据优先级中的第一类名获得SDK实例
	 * @return
	 * @throws Exception
	 */
	private Object getDefaultAnalyticObject() throws Exception {
		Object sdkObject;
		
		String  className = getDefaultAnalyticClassName();	
		
		// A null or unknown class name reaches GodSDK as is. Any exception thrown during
		// resolution propagates to the public method, which logs it and gives up.
		sdkObject = GodSDK.getInstance().getPluginObjectByClassName(className).getPluginByType(PluginType.ANALYTICS);
		
		return sdkObject;
	}
	
	/**
	 * 获得此对象的单例
	 * @return
	 */
	public static GodSDKAnalytics getInstance() {
		// Double-checked locking: once the instance exists, the fast path skips the lock, and
		// syncInit checks again under the class lock.
		if (instance == null) {
			syncInit();
		}
		return instance;
	}
	
	/**
	 * 查询出当前可以使用的统计SDK 其类名放入 mAnalyticClassNamePriorityList 列表中
	 */
	private void initDefaultAnalyticPriorityList () {
		// Locking on the instance keeps concurrent first calls from both appending, which would
		// put duplicate names in the list.
		synchronized (this) {
			if (mAnalyticClassNamePriorityList == null) {
				mAnalyticClassNamePriorityList = new ArrayList<String>();
			}
			// Another thread may have filled it while this one waited.
			if (mAnalyticClassNamePriorityList.size() > 0) {
				return;
			}
			
			List<GodSDKConfigParser.Plugin> pluginList = null;
			try {
				pluginList = GodSDK.getInstance().getPluginList();
			
				//查询可用的统计SDK
				for (GodSDKConfigParser.Plugin plugin : pluginList) {
					try {
						//判断插件是否是统计SDK
						int pluginTypeFromConfig = Integer.valueOf(plugin.getPluginType());
						int analyticType = this.getPluginType().getType();
						// Bit test. For example, if the analytics type were 2, a config type of 6
						// passes (6 & 2 == 2) and 5 fails (5 & 2 == 0).
						if ((pluginTypeFromConfig & analyticType) == analyticType) {
							//获得统计SDK的类名
							String className = plugin.getClassName();
							//保存到列表中
							if (!TextUtils.isEmpty(className)) {
								mAnalyticClassNamePriorityList.add(className);
							}
						}
					} catch (NumberFormatException e) {
						mDebug.e("initDefaultAnalyticPriorityList Plugin Type NumberFormatException plugin.getPluginType() = "+plugin.getPluginType(), e);
					}
				}
			} catch (Exception e) {
				// If getPluginList itself fails, the list stays empty and the next call retries
				// the scan.
				mDebug.e("initDefaultAnalyticPriorityList Exception", e);
			}
		}		
	}
	
	/**
	 * 同步初始化此对象的单例
	 */
	private synchronized static void syncInit() {
		if (instance == null) {
			instance = new GodSDKAnalytics();
		}
	}

	@Override
	public Object callSpecialMethod(String pluginName, String methodName,
			Map map, SpecialMethodListener listener) {
		// pluginName is ignored; calls always go to the default analytics plugin.
		return callSpecialMethod(methodName, map, listener);
	}

	@Override
	public Object callSpecialMethod(final String methodName,
			Map map, final SpecialMethodListener listener) {
		Object success = null;
		try {
			Object obj = getDefaultAnalyticObject ();
			Object[] args = {map, listener};
			// Special methods must take exactly (Map, SpecialMethodListener) and are looked up on
			// the plugin's concrete class by name.
			Class[] parameterTypes = {Map.class, SpecialMethodListener.class};
			success = ReflectUtils.invokeMethod(obj.getClass().getName(), methodName, parameterTypes, obj, args);
		} catch (Exception e) {
			mDebug.e("callSpecialMethod " + methodName + " Exception ", e);
			if (listener != null) {
				// The failure callback is posted to the main thread, while this method returns
				// null straight away.
				GodSDK.runOnMainThread(new Runnable() {
					
					@Override
					public void run() {
						CallbackStatus status = CallbackStatus.obtain();
						status.setMainStatus(CallbackStatus.SpecialMethodStatus.CALL_FAILED);
						status.setSubStatus(CallbackStatus.BaseCallbackStatus.EXCEPTION);
						status.setMsg("callSpecialMethod发生异常");
						listener.onCallFailed(status, null);
					}
				});
			}
		}
		return success;
	}

	@Override
	public String getAnalyticName() {
		String analyticName = null;
		try {
			Object obj = getDefaultAnalyticObject ();
			// Null parameter types and args select the no-argument getAnalyticName; a non-String
			// result fails the cast and is caught as well.
			analyticName = (String) ReflectUtils.invokeMethod(ANALYTICS_PLUGIN_PROTOCOL, "getAnalyticName",null, obj, null);
		} catch (Exception e) {
			mDebug.e("getAnalyticName Exception", e);
		}
		return analyticName;
	}

	@Override
	public boolean getDebugMode() {
		return mDebugMode;
	}

	@Override
	public String getDebugTag() {
		return TAG;
	}

	@Override
	public PluginType getPluginType() {
		return PluginType.ANALYTICS;
	}

	@Override
	public boolean isSupportMethod(String methodName) {
		boolean isSupport = false;
		try {
			Class cls = getDefaultAnalyticObject().getClass();
			// Uses the same signature as callSpecialMethod, so true means that call would find a
			// method; any error yields false.
			Method method = ReflectUtils.getMethod(cls.getName(), methodName, new Class[]{Map.class, SpecialMethodListener.class});
			if (method != null) {
				isSupport = true;
			}
		} catch (Exception e) {
			mDebug.e("isSupportMethod Exception", e);
		}
		return isSupport;
	}

	@Override
	public boolean isSupportMethod(String pluginName, String methodName) {
		// pluginName is ignored, as in callSpecialMethod.
		return isSupportMethod(methodName);
	}

	@Override
	public void onEvent(Activity context, String event) {
		try {
			Object obj = getDefaultAnalyticObject ();
			
			// The two onEvent overloads are told apart only by these parameter type arrays.
			ReflectUtils.invokeMethod(ANALYTICS_PLUGIN_PROTOCOL, "onEvent", new Class[]{Activity.class, String.class}, obj, new Object[]{context,event});
		} catch (Exception e) {
			mDebug.e("GodSDKAnalytics.onEvent Exception", e);
		}
	}

	@Override
	public void onEvent(Activity context, String event, Map<String, String> map) {
		try {
			Object obj = getDefaultAnalyticObject ();
			
			ReflectUtils.invokeMethod(ANALYTICS_PLUGIN_PROTOCOL, "onEvent", new Class[]{Activity.class, String.class, Map.class}, obj, new Object[]{context,event,map});
		} catch (Exception e) {
			mDebug.e("GodSDKAnalytics.onEvent Exception", e);
		}
	}

	@Override
	public void onKillProcess(Context context) {
		try {
			Object obj = getDefaultAnalyticObject ();
			
			ReflectUtils.invokeMethod(ANALYTICS_PLUGIN_PROTOCOL, "onKillProcess", new Class[]{Context.class}, obj, new Object[]{context});
		} catch (Exception e) {
			mDebug.e("GodSDKAnalytics.onKillProcess Exception", e);
		}
	}

	@Override
	public void onPauseSession(Activity context) {
		try {
			Object obj = getDefaultAnalyticObject ();
			
			ReflectUtils.invokeMethod(ANALYTICS_PLUGIN_PROTOCOL, "onPauseSession", new Class[]{Activity.class}, obj, new Object[]{context});
		} catch (Exception e) {
			mDebug.e("GodSDKAnalytics.onPauseSession Exception", e);
		}
	}

	@Override
	public void onResumeSession(Activity context) {
		try {
			Object obj = getDefaultAnalyticObject ();
			
			ReflectUtils.invokeMethod(ANALYTICS_PLUGIN_PROTOCOL, "onResumeSession", new Class[]{Activity.class}, obj, new Object[]{context});
		} catch (Exception e) {
			mDebug.e("GodSDKAnalytics.onResumeSession Exception", e);
		}
	}

	@Override
	public void reportError(Context context, String tag, String errorMsg) {
		try {
			Object obj = getDefaultAnalyticObject ();
			
			ReflectUtils.invokeMethod(ANALYTICS_PLUGIN_PROTOCOL, "reportError", new Class[]{Context.class, String.class, String.class}, obj, new Object[]{context, tag, errorMsg});
		} catch (Exception e) {
			mDebug.e("GodSDKAnalytics.reportError Exception", e);
		}
	}

	@Override
	public void reportError(Context context, String tag, Throwable error) {
		try {
			Object obj = getDefaultAnalyticObject ();
			
			ReflectUtils.invokeMethod(ANALYTICS_PLUGIN_PROTOCOL, "reportError", new Class[]{Context.class, String.class, Throwable.class}, obj, new Object[]{context, tag, error});
		} catch (Exception e) {
			mDebug.e("GodSDKAnalytics.reportError Exception", e);
		}
	}

	@Override
	public void setCatchUncaughtExceptions(Context context, boolean enabled) {
		try {
			Object obj = getDefaultAnalyticObject ();
			
			// The lookup uses primitive boolean.class; the boxed enabled argument is unboxed by
			// reflection when invoked.
			ReflectUtils.invokeMethod(ANALYTICS_PLUGIN_PROTOCOL, "setCatchUncaughtExceptions", new Class[]{Context.class, boolean.class}, obj, new Object[]{context, enabled});
		} catch (Exception e) {
			mDebug.e("GodSDKAnalytics.setCatchUncaughtExceptions Exception", e);
		}
	}

	@Override
	public void setDebugMode(boolean debug) {
		// Only this facade's flag changes; the plugin is not told.
		mDebugMode = debug;
	}

	@Override
	public void setSessionContinueMillis(long millis) {
		try {
			Object obj = getDefaultAnalyticObject ();
			
			// The primitive long.class must match the protocol's signature, since a Long.class
			// lookup would not find the method.
			ReflectUtils.invokeMethod(ANALYTICS_PLUGIN_PROTOCOL, "setSessionContinueMillis", new Class[]{long.class}, obj, new Object[]{millis});
		} catch (Exception e) {
			mDebug.e("GodSDKAnalytics.setSessionContinueMillis Exception", e);
		}
	}

	
}
