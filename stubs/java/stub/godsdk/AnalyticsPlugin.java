/*
 * Stand-in for the analytics SDK plug-in (an outside service, not rebuilt): it records what it is
 * told in EVENTS.
 */
package stub.godsdk;

import android.app.Activity;
import android.content.Context;

import com.lanveria.godsdk.callback.ActivityLifeCycleListener;
import com.lanveria.godsdk.callback.SDKListener;
import com.lanveria.godsdk.core.PluginType;
import com.lanveria.godsdk.protocol.AnalyticsPluginProtocol;
import com.lanveria.godsdk.protocol.SDKPluginProtocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Serves as both the SDK and the analytics plug-in, and getPluginByType answers for those two
 * only. initSDK returns true without calling its listener, quit and release do nothing, and the
 * exception-catching and session-length settings are only recorded, never acted on.
 */
public class AnalyticsPlugin implements SDKPluginProtocol, AnalyticsPluginProtocol {
    public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

    @Override
    public ActivityLifeCycleListener getActivityLifeCycleListener() {
        return null;
    }

    @Override
    public Object getPluginByType(PluginType type) {
        return type == PluginType.SDK || type == PluginType.ANALYTICS ? this : null;
    }

    @Override
    public boolean initSDK(Activity activity, Map<String, String> initSDKInfo, SDKListener listener) {
        return true;
    }

    @Override
    public boolean isQuitRequired() {
        return false;
    }

    @Override
    public void quit(Activity activity, SDKListener listener) {
    }

    @Override
    public void release(Activity activity) {
    }

    @Override
    public String getAnalyticName() {
        return "stub";
    }

    @Override
    public void onEvent(Activity activity, String event) {
        EVENTS.add("event " + event);
    }

    @Override
    public void onEvent(Activity activity, String event, Map map) {
        EVENTS.add("event " + event + " " + map);
    }

    @Override
    public void onKillProcess(Context context) {
        EVENTS.add("kill");
    }

    @Override
    public void onPauseSession(Activity activity) {
        EVENTS.add("pause");
    }

    @Override
    public void onResumeSession(Activity activity) {
        EVENTS.add("resume");
    }

    @Override
    public void reportError(Context context, String tag, String errorMsg) {
        EVENTS.add("error " + tag + " " + errorMsg);
    }

    @Override
    public void reportError(Context context, String tag, Throwable error) {
        EVENTS.add("error " + tag + " " + error);
    }

    @Override
    public void setCatchUncaughtExceptions(Context context, boolean enabled) {
        EVENTS.add("catch " + enabled);
    }

    @Override
    public void setSessionContinueMillis(long millis) {
        EVENTS.add("session " + millis);
    }
}
