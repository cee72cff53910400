/*
 * Stand-in for the ads SDK plug-in ("topon"; an outside service, not rebuilt). Preloading succeeds
 * at once: it answers 50000 with the request's "extra" back. Showing puts a plain "AD" placeholder
 * in the request's container (ad_container_name); clicking it answers 50505. An offerwall has no
 * container: it shows a plain dialog whose close answers 50506. The special methods record what
 * they are given (CUSTOM_CONFIG, SPLASHES) and answer success.
 */
package stub.godsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanveria.godsdk.callback.ActivityLifeCycleListener;
import com.lanveria.godsdk.callback.AdsListener;
import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.SDKListener;
import com.lanveria.godsdk.callback.SpecialMethodListener;
import com.lanveria.godsdk.core.AdsType;
import com.lanveria.godsdk.core.PluginType;
import com.lanveria.godsdk.protocol.AdsPluginProtocol;
import com.lanveria.godsdk.protocol.SDKPluginProtocol;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as both the SDK and the ads plug-in: getPluginByType gives this object for those two types
 * only, initSDK returns true without calling its listener, quit and release do nothing, and no
 * lifecycle listener is given. The ad type matters only to showAds, for the offerwall.
 */
public class AdsPlugin implements SDKPluginProtocol, AdsPluginProtocol {
    public static final Map<Object, Object> CUSTOM_CONFIG = Collections.synchronizedMap(new HashMap<Object, Object>());
    public static final List<String> SPLASHES = Collections.synchronizedList(new ArrayList<String>());

    private AdsListener mListener;

    /**
     * Answers go to whichever listener setAdsListener set last, posted to the main thread; if none
     * is set, they are dropped.
     */
    private void answer(final int code, final String msg) {
        new Handler(Looper.getMainLooper()).post(() -> {
            CallbackStatus status = CallbackStatus.obtain();
            status.setMainStatus(code);
            status.setMsg(msg);
            if (mListener != null) {
                mListener.onCallBack(status, msg);
            }
        });
    }

    private static void succeed(SpecialMethodListener listener) {
        CallbackStatus status = CallbackStatus.obtain();
        status.setMainStatus(CallbackStatus.SpecialMethodStatus.CALL_SUCCESS);
        if (listener != null) {
            listener.onCallSuccess(status, null);
        }
    }

    @Override
    public ActivityLifeCycleListener getActivityLifeCycleListener() {
        return null;
    }

    @Override
    public Object getPluginByType(PluginType type) {
        return type == PluginType.SDK || type == PluginType.ADS ? this : null;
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
    public void setAdsListener(AdsListener listener) {
        mListener = listener;
    }

    /** Reads a Map's text ("{k=v, k2={...}}"), the form GodSDKAdsHelper sends, back into its values. */
    private static Map<String, String> request(String params) {
        Map<String, String> values = new HashMap<String, String>();
        String body = params.substring(1, params.length() - 1);
        int depth = 0;
        int start = 0;
        for (int i = 0; i <= body.length(); i++) {
            char c = i < body.length() ? body.charAt(i) : ',';
            if (c == '{') {
                depth++;
            } else if (c == '}') {
                depth--;
            } else if (c == ',' && depth == 0 && (i == body.length() || body.startsWith(", ", i))) {
                String entry = body.substring(start, i);
                int equals = entry.indexOf('=');
                values.put(entry.substring(0, equals), entry.substring(equals + 1));
                start = i + 2;
            }
        }
        return values;
    }

    @Override
    public void preloadAds(Activity activity, AdsType type, String params) {
        try {
            String extra = request(params).get("extra");
            answer(CallbackStatus.AdsStatus.RESULT_CODE_AdsReceived, new JSONObject().put("extra", extra).toString());
        } catch (JSONException | RuntimeException e) {
            // Malformed params end here as RESULT_CODE_Failed rather than as an exception: null,
            // fewer than two characters, or an entry without '='.
            answer(CallbackStatus.AdsStatus.RESULT_CODE_Failed, "bad request: " + params);
        }
    }

    @Override
    public void showAds(Activity activity, AdsType type, String params) {
        if (type == AdsType.AD_TYPE_OFFERWALL) {
            new AlertDialog.Builder(activity).setMessage("积分墙")
                    .setPositiveButton("关闭", (dialog, which) -> answer(CallbackStatus.AdsStatus.RESULT_CODE_AdClosed, "closed"))
                    .show();
            return;
        }
        try {
            String name = request(params).get("ad_container_name");
            FrameLayout container = activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
            TextView placeholder = new TextView(activity);
            placeholder.setText("AD");
            placeholder.setGravity(Gravity.CENTER);
            placeholder.setTextColor(Color.BLACK);
            placeholder.setBackgroundColor(Color.YELLOW);
            placeholder.setOnClickListener(view -> answer(CallbackStatus.AdsStatus.RESULT_CODE_AdClicked, "clicked"));
            container.addView(placeholder, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } catch (RuntimeException e) {
            answer(CallbackStatus.AdsStatus.RESULT_CODE_Failed, "bad request: " + params);
        }
    }

    public void initCustomMap(Map args, SpecialMethodListener listener) {
        CUSTOM_CONFIG.clear();
        CUSTOM_CONFIG.putAll(args);
        succeed(listener);
    }

    public void startADSplashActivity(Map args, SpecialMethodListener listener) {
        SPLASHES.add("splash " + args.get("app_id") + " " + args.get("ad_id"));
        succeed(listener);
    }

    public void startADNativeSplashActivity(Map args, SpecialMethodListener listener) {
        SPLASHES.add("native " + args.get("ad_id"));
        succeed(listener);
    }
}
