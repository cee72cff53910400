/*
 * Manages banner, native, native-banner and offerwall ads for the game activity on top of
 * GodSDKAds, driven by JSON config strings and reporting outcomes to Lua as "showADS" events.
 * initAds must run first: it registers the SDK listener, records the real screen size and overlays
 * the container layout, registering twenty container names per container-backed type. showADS
 * claims a free container, positions it, records the request under its tag in paramMap and asks
 * the SDK to preload. When the SDK reports the ad received, the listener pulls the tag from the
 * echoed extra JSON and onPreloaded shows it. removeAds and setAdsVisible act on recorded tags,
 * and a splash ad runs once through notifyLuaDone.
 */
package com.lanveria.entity.godsdk;

import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.enginejnqp.vivo.Game;
import com.lanveria.enginejnqp.vivo.R;
import com.lanveria.godsdk.callback.AdsListener;
import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.SpecialMethodListener;
import com.lanveria.godsdk.core.AdsType;
import com.lanveria.godsdk.core.GodSDKAds;
import com.lanveria.util.JsonUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GodSDKAdsHelper {
    private final String TAG = GodSDKAdsHelper.class.getSimpleName();
    /**
     * Created lazily by getInstance on the first call and reused by every later call.
     */
    private static GodSDKAdsHelper instance;

    /**
     * Real display size in pixels, filled by initAds; w is the default container width when a
     * config gives no "w".
     */
    private int w = 0;
    private int h = 0;
    /**
     * Ads requested for display (not preload-only), keyed by tag; each value holds the SDK params
     * plus "view_id", "ad_type" and "isShow", and is the map whose toString is sent to the SDK.
     */
    private Map<String, Map<String, Object>> paramMap = new HashMap<>();
    /**
     * Tag reported with every result sent to Lua; only the offerwall branch of onPreloaded sets it
     * to a real tag, and a state-0 result or removeAllAdsView clears it.
     */
    private String cur_vedio_tag = "";
    /**
     * Per ad type, container resource name to an in-use flag; offerwall has no entry because it
     * needs no container.
     */
    private Map<Integer, Map<String, Boolean>> viewList = new HashMap<>();
    /**
     * Set by notifyLuaDone so the splash runs only on its first call.
     */
    private boolean hasShowAds = false;

    private AdsListener mAdsListener = new AdsListener() {
        @Override
        public void onCallBack(CallbackStatus status, String customMsg) {
            Log.d(TAG, " main status : " + status.getMainStatus() + " msg === " + ((status.getMsg() != null) ? status.getMsg() : customMsg));
            int mainStatus = status.getMainStatus();
            String msg = status.getMsg();
            switch (mainStatus) {
                case CallbackStatus.BaseCallbackStatus.EXCEPTION:
                case CallbackStatus.AdsStatus.RESULT_CODE_VideoAdPlayFailed:
                case CallbackStatus.AdsStatus.RESULT_CODE_NetworkError:
                case CallbackStatus.AdsStatus.RESULT_CODE_UnknownError:
                case CallbackStatus.AdsStatus.RESULT_CODE_Failed:
                    showAdlResult(-3, msg);
                    break;
                case CallbackStatus.AdsStatus.RESULT_CODE_AdsReceived:
                    // preload finished: the tag is carried in the "extra" json
                    if (msg != null && !msg.isEmpty()) {
                        try {
                            JSONObject json = new JSONObject(msg);
                            String extra = json.optString("extra", "");
                            // The "extra" value is itself a JSON string, the one showADS built
                            // from tag and view id; a missing or malformed one ends in the catch
                            // and nothing is shown.
                            JSONObject extraJson = new JSONObject(extra);
                            String tag = extraJson.optString("tag", "");
                            onPreloaded(tag);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // A click reports 1 and then 0, so Lua sees the ad as finished and the offerwall
                // tag is cleared; a later close reports 0 again with an empty tag.
                case CallbackStatus.AdsStatus.RESULT_CODE_AdClicked:
                    showAdlResult(1, msg);
                    // falls through
                case CallbackStatus.AdsStatus.RESULT_CODE_AdClosed:
                    showAdlResult(0, msg);
                    break;
            }
        }
    };

    /**
     * The second null check inside the synchronized method keeps two racing first callers from
     * each creating an instance.
     */
    private static synchronized void initInstance() {
        if (null == instance) {
            instance = new GodSDKAdsHelper();
        }
    }

    public static GodSDKAdsHelper getInstance() {
        if (instance == null) {
            initInstance();
        }
        return instance;
    }

    /**
     * Resolves a container name to its resource id in the activity's package; returns 0 when there
     * is no activity or no id of that name, so an empty name from a failed claim gives 0.
     */
    private int getViewId(String name) {
        int id = 0;
        if (Game.mActivity != null) {
            id = Game.mActivity.getResources().getIdentifier(name, "id", Game.mActivity.getPackageName());
        }
        return id;
    }

    /**
     * Builds prefix1 through prefix20, all free; for example "dfqp_banner_ad_area" yields
     * dfqp_banner_ad_area1 … dfqp_banner_ad_area20, which must match ids in the inflated layout.
     */
    private HashMap<String, Boolean> getViewMap(String prefix) {
        HashMap<String, Boolean> map = new HashMap<>();
        for (int i = 1; i <= 20; i++) {
            map.put(prefix + i, false);
        }
        return map;
    }


    /**
     * Overlays the container layout on the whole activity content and
     * registers the banner, native and native-banner container groups.
     */
    private void initAdsView() {
        // The overlay fills the whole content area so the containers can be placed anywhere by
        // pixel margins.
        RelativeLayout mRootView = (RelativeLayout) LayoutInflater.from(Game.mActivity)
                .inflate(R.layout.dfqp_ads, null);
        RelativeLayout.LayoutParams adContentParmas = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        Game.mActivity.addContentView(mRootView, adContentParmas);
        // viewList is keyed by AdsType.getType(), while showADS looks it up with the raw "ad_type"
        // number from the config, so these values must agree for a container to be found.
        viewList.put(AdsType.AD_TYPE_BANNER.getType(), getViewMap("dfqp_banner_ad_area"));
        viewList.put(AdsType.AD_TYPE_NATIVE.getType(), getViewMap("dfqp_native_ad_area"));
        viewList.put(AdsType.AD_TYPE_NATIVE_BANNER.getType(), getViewMap("dfqp_native_banner_ad_area"));

    }

    /**
     * Empties and hides a container; the container's in-use flag is left to the caller to reset.
     */
    private boolean delAdsView(int viewId) {

        FrameLayout view = Game.mActivity.findViewById(viewId);
        if (view != null) {
            view.removeAllViews();
            view.setVisibility(View.INVISIBLE);
            return true;
        } else {
            return false;
        }
    }


    // takes the first free container of the given ad type and marks it as used
    private String getViewName(int adsType) {
        Map<String, Boolean> map = viewList.get(adsType);

        if (map != null) {
            // HashMap iteration order decides which free name is taken, so containers are not
            // handed out in numeric order.
            for (Map.Entry<String, Boolean> mapEntity : map.entrySet()) {
                if (!mapEntity.getValue()) {
                    map.put(mapEntity.getKey(), true);
                    return mapEntity.getKey();
                }
            }
        }
        return "";

    }

    /**
     * Claims a container for the type and sizes it from the config; for example
     * {"w":600,"h":100,"x":0,"y":1820} gives a 600×100 box with left margin 0 and top margin 1820.
     * The box stays invisible until onPreloaded shows it. Returns the claimed name, or "" when the
     * type has no free container or the config is not JSON.
     */
    private String initAdsView(String ads_config, int adsType) {
        String viewName = getViewName(adsType);
        try {
            if (!viewName.equals("")) {
                JSONObject json = new JSONObject(ads_config);
                // Width falls back to the screen width, while height and position fall back to 0.
                int w = json.optInt("w", this.w);
                int h = json.optInt("h", 0);
                int x = json.optInt("x", 0);
                int y = json.optInt("y", 0);
                RelativeLayout.LayoutParams adContentParmas = new RelativeLayout.LayoutParams(w, h);
                adContentParmas.leftMargin = x;
                adContentParmas.topMargin = y;
                FrameLayout view = Game.mActivity.findViewById(getViewId(viewName));
                view.setLayoutParams(adContentParmas);
                view.setVisibility(View.INVISIBLE);
            }
        } catch (JSONException e) {
            viewName = "";
            e.printStackTrace();
        }
        return viewName;
    }


    /**
     * Clears and hides the container of every recorded ad, forgets all tags and frees every
     * container of every type.
     */
    private void removeAllAdsView() {
        for (Map.Entry<String, Map<String, Object>> entry : paramMap.entrySet()) {
            Map<String, Object> value = entry.getValue();
            if (value == null) {
                continue;
            }
            if (value.containsKey("view_id")) {
                delAdsView((Integer) value.get("view_id"));
            }
        }
        cur_vedio_tag = null;
        paramMap.clear();
        resetViewList(0, 0);
    }

    // frees the container with the given view id, or all containers when viewid <= 0
    private void resetViewList(int viewid, int adsType) {
        // Finds the name whose resource id equals viewid by resolving each name in turn, then
        // frees it.
        if (viewid > 0) {
            Map<String, Boolean> map = viewList.get(adsType);
            if (map != null) {
                for (Map.Entry<String, Boolean> mapEntity : map.entrySet()) {
                    int id = getViewId(mapEntity.getKey());

                    if (id == viewid) {
                        map.put(mapEntity.getKey(), false);
                        break;
                    }
                }
            }
        } else {

            // Also frees containers claimed by preload-only requests, which never enter paramMap.
            for (Map.Entry<Integer, Map<String, Boolean>> viewListEntry : viewList.entrySet()) {
                Map<String, Boolean> map = viewListEntry.getValue();
                for (Map.Entry<String, Boolean> mapEntity : map.entrySet()) {
                    map.put(mapEntity.getKey(), false);
                }
            }

        }
    }

    /**
     * Translates the config's numeric "ad_type" into the SDK enum; any other number, such as 1 or
     * 2, gives null and showADS rejects the request with -1.
     */
    private AdsType getAdType(int adsType) {
        AdsType type = null;
        switch (adsType) {
            case 0:
                type = AdsType.AD_TYPE_BANNER;
                break;
            case 3:
                type = AdsType.AD_TYPE_OFFERWALL;
                break;
            case 4:
                type = AdsType.AD_TYPE_NATIVE;
                break;
            case 5:
                type = AdsType.AD_TYPE_NATIVE_BANNER;
                break;
            default:
                break;
        }
        return type;
    }

    /**
     * Picks the native splash when the config's tag is exactly "native" and the regular splash
     * otherwise; an unparsable config shows nothing.
     */
    private void showSplashADS(String ads_config) {
        try {
            JSONObject json = new JSONObject(ads_config);
            String tag = json.optString("tag", "");
            if (tag.equals("native")) {
                showNativeSplash(ads_config);
            } else {
                showSplash(ads_config);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run on an activity that is already set, before any showADS; until it has run viewList
     * is empty and every non-offerwall request fails with -1.
     */
    public void initAds(boolean isDebug) {
        GodSDKAds.getInstance().setAdsListener(mAdsListener);
        GodSDKAds.getInstance().setDebugMode(isDebug);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // getRealMetrics measures the full display including system bars, so the default container
        // width is the physical screen width.
        Game.mActivity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        w = displayMetrics.widthPixels;
        h = displayMetrics.heightPixels;
        initAdsView();
    }

    /**
     * Entry point for showing or preloading an ad from a JSON config; every rejected or failed
     * request is answered through showAdlResult with the config as param.
     */
    public void showADS(String ads_config) {
        Log.d(TAG, "showADS str : " + ads_config);
        try {
            JSONObject jsonObject = new JSONObject(ads_config);
            int adsType = jsonObject.optInt("ad_type", -1);
            Map<String, Object> params = new HashMap<>();
            String ad_id = jsonObject.optString("ad_id", "");
            String platform = jsonObject.optString("AdsChannel", "topon");
            params.put("ad_id", ad_id);
            params.put("AdsChannel", platform);
            boolean isPreload = jsonObject.optBoolean("isPreload", false);
            params.put("isShow", jsonObject.optBoolean("isShow", true));
            String tag = jsonObject.optString("tag", "");
            AdsType type = getAdType(adsType);

            // Missing ad_id or tag, or an unsupported ad_type, reports -1 before any container is
            // claimed.
            if (ad_id.isEmpty() || tag.isEmpty() || type == null) {
                showAdlResult(-1, ads_config);
                return;
            }
            String viewName = initAdsView(ads_config, adsType);
            // Offerwall is exempt because it has no container; its empty name resolves to view id
            // 0.
            if (viewName.isEmpty() && type != AdsType.AD_TYPE_OFFERWALL) {
                showAdlResult(-1, ads_config);
                return;
            }
            int viewId = getViewId(viewName);
            // Each container-backed type tells the SDK which container to fill by its resource
            // name; offerwall gets only the scenario id. Banner height defaults to 300 here when
            // the config has no "h".
            switch (adsType) {
                case 0:
                    params.put("banner_height", jsonObject.optInt("h", 300));
                    params.put("ad_container_name", viewName);
                    break;
                case 3:
                    params.put("scenario_id", jsonObject.optString("scenario_id", ""));
                    break;
                case 4:
                    params.put("ad_container_name", viewName);
                    params.put("native_ad_image_width", jsonObject.optInt("w", 0));
                    params.put("native_ad_image_height", jsonObject.optInt("h", 0));
                    break;
                case 5:
                    params.put("ad_container_name", viewName);
                    type = AdsType.AD_TYPE_NATIVE_BANNER;
                    int bannertype = jsonObject.optInt("native_type", 0);
                    params.put("native_banner_wh_ratio_type", bannertype);
                    params.put("native_banner_width", jsonObject.optInt("w", 0));
                    params.put("native_banner_height", jsonObject.optInt("h", 0));
                    break;
            }
            // type is non-null after the earlier check, so this branch always runs for a parsed
            // config and returns; the -2 result below follows only a JSONException.
            if (type != null) {
                params.put("ad_type", type);
                JsonUtil extraJson = new JsonUtil();
                extraJson.put("tag", tag);
                extraJson.put("id", viewId);
                // The SDK echoes this extra string back with the received callback; the listener
                // reads the tag from it to find the recorded params.
                params.put("extra", extraJson.toString());

                // Preload-only requests are not recorded, so onPreloaded finds no entry for their
                // tag and does not show them.
                if (!isPreload) {
                    params.put("view_id", viewId);
                    // The new container was claimed above, before the old entry for this tag is
                    // released, so the two never share a container. Removing the last recorded
                    // ad frees every container, so the new one is claimed again.
                    if (paramMap.containsKey(tag)) {
                        removeAds(ads_config);
                        if (viewList.get(adsType) != null) {
                            viewList.get(adsType).put(viewName, true);
                        }
                    }
                    paramMap.put(tag, params);
                }

                Log.d(TAG, "preloadAds:" + params.toString());

                // params is the same map stored in paramMap, and its toString runs only when the
                // posted task executes, so an isShow change made in between is included.
                AdsType finalAdsType = type;
                FrameLayout view = Game.mActivity.findViewById(viewId);
                if (view != null) {
                    // wait until the container is laid out before loading into it
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            GodSDKAds.getInstance().preloadAds(Game.mActivity, finalAdsType, params.toString());
                        }
                    });
                } else {
                    // With no container view found, the SDK is asked to preload at once.
                    GodSDKAds.getInstance().preloadAds(Game.mActivity, type, params.toString());
                }
                return;
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        showAdlResult(-2, ads_config);
    }

    /**
     * An empty tag removes every ad; an unknown tag or unparsable config changes nothing.
     */
    public void removeAds(String ads_config) {
        try {
            JSONObject json = new JSONObject(ads_config);
            String tag = json.optString("tag", "");
            Log.d(TAG, "removeAds----tag:" + tag);
            if (tag.isEmpty()) {
                Log.d(TAG, "removeAds----fail");
                removeAllAdsView();
                return;
            }
            Map<String, Object> param = paramMap.get(tag);
            if (param != null) {
                if (param.containsKey("view_id")) {
                    Log.d(TAG, "removeAds----param=" + param.toString());
                    AdsType type = (AdsType) param.get("ad_type");
                    // An offerwall has no container (view id 0), so it has none to free.
                    if ((Integer) param.get("view_id") > 0) {
                        resetViewList((Integer) param.get("view_id"), type.getType());
                    }
                    delAdsView((Integer) param.get("view_id"));
                    paramMap.remove(tag);
                    // When the last recorded ad goes, every container is freed, including ones
                    // held by preload-only requests.
                    if (paramMap.size() == 0) {
                        resetViewList(0, 0);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "removeAds----剩余的广告配置paramMap=" + paramMap.toString());
    }

    public void onResume() {

    }

    public void onPause() {

    }


    /**
     * Reports user attributes to the SDK, sending each one as a string with a default when absent;
     * nothing is sent unless the SDK reports the "initCustomMap" method as supported, and the
     * outcome is only logged.
     */
    public void reportCustomConfig(String customValue) {
        try {
            Log.d(TAG, "reportCustomConfig==" + customValue);
            JSONObject json = new JSONObject(customValue);
            Map<String, Object> map = new HashMap<>();
            map.put("is_pay", json.optString("is_pay", "0"));
            map.put("sex", json.optString("sex", "male"));
            map.put("is_vip", json.optString("is_vip", "0"));
            map.put("age", json.optString("age", ":0"));
            map.put("login_day", json.optString("login_day", "1"));
            map.put("bankruptcy_num", json.optString("bankruptcy_num", "0"));
            map.put("is_new", json.optString("is_new", "0"));
            map.put("user_type", json.optString("user_type", "0"));
            map.put("real_name", json.optString("real_name", "0"));
            map.put("is_recall", json.optString("is_recall", "0"));
            map.put("vip_user", json.optString("vip_user", "0"));

            if (GodSDKAds.getInstance().isSupportMethod("initCustomMap") == false) {
                return;
            }
            // The call goes to the "topon" channel whatever channel the ads use.
            GodSDKAds.getInstance().callSpecialMethod("topon", "initCustomMap", map, new SpecialMethodListener() {
                @Override
                public void onCallFailed(CallbackStatus status, Map map) {
                    Log.d(TAG, "上报失败--" + status.getSubStatus() + ((status.getMsg() == null) ? "" : status.getMsg()));
                }

                @Override
                public void onCallSuccess(CallbackStatus status, Map map) {
                    Log.d(TAG, "上报成功--" + status.getSubStatus() + ((status.getMsg() == null) ? "" : status.getMsg()));
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows or hides one recorded ad's container, or every recorded one when tag is "all";
     * "visible" defaults to true, and empty or unknown tags change nothing.
     */
    public void setAdsVisible(String ads_config) {
        try {
            JSONObject json = new JSONObject(ads_config);
            String tag = json.optString("tag", "");
            Log.d(TAG, "setAdsVisible----tag:" + tag);
            if (tag.isEmpty()) {
                return;
            }
            Boolean isShow = json.optBoolean("visible", true);
            if (tag.equals("all")) {
                for (Map.Entry<String, Map<String, Object>> entry : paramMap.entrySet()) {
                    Map<String, Object> value = entry.getValue();
                    if (value == null) {
                        continue;
                    }
                    if (!value.containsKey("view_id")) {
                        continue;
                    }
                    FrameLayout view = Game.mActivity.findViewById((Integer) value.get("view_id"));
                    if (view != null) {
                        if (isShow) {
                            view.setVisibility(View.VISIBLE);
                        } else {
                            view.setVisibility(View.INVISIBLE);
                        }
                        // Storing the flag in the params means an ad still loading is shown or
                        // kept hidden by onPreloaded according to the latest request.
                        value.put("isShow", isShow);
                    }
                }
            } else {
                Map<String, Object> param = paramMap.get(tag);
                if (param != null) {
                    if (param.containsKey("view_id")) {
                        FrameLayout view = Game.mActivity.findViewById((Integer) param.get("view_id"));
                        if (view != null) {
                            if (isShow) {
                                view.setVisibility(View.VISIBLE);
                            } else {
                                view.setVisibility(View.INVISIBLE);
                            }
                            param.put("isShow", isShow);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when the SDK has finished loading the ad for tag; only ads recorded in paramMap are
     * shown.
     */
    private void onPreloaded(String tag) {
        Log.d(TAG, "onPreloaded tag : " + tag);
        if (paramMap.size() > 0) {
            if (tag.isEmpty()) {
                return;
            }
            Map<String, Object> adsParam = paramMap.get(tag);
            if (adsParam == null || !adsParam.containsKey("ad_type")) {
                return;
            }
            Log.d(TAG, "adsParam:" + adsParam.toString());
            AdsType type = (AdsType) adsParam.get("ad_type");
            // An offerwall is dropped from paramMap before it is shown, and its tag becomes the
            // one reported with the results that follow.
            if (type == AdsType.AD_TYPE_OFFERWALL) {
                paramMap.remove(tag);
                cur_vedio_tag = tag;
                GodSDKAds.getInstance().showAds(Game.mActivity, type, adsParam.toString());
                return;
            }
            FrameLayout view = Game.mActivity.findViewById((Integer) adsParam.get("view_id"));
            Log.d(TAG, "onPreloaded view : " + view);
            if (view != null) {
                Log.d(TAG, "adsParam: 找到对应的view，显示广告内容");
                // The container is made visible only when isShow is true, but the SDK is asked to
                // show into it either way, so a hidden ad can be revealed later by setAdsVisible.
                if ((boolean) adsParam.get("isShow")) {
                    view.setVisibility(View.VISIBLE);
                }
                GodSDKAds.getInstance().showAds(Game.mActivity, type, adsParam.toString());
            } else {
                Log.d(TAG, "adsParam: 找不到对应的view");
            }
        }
    }

    /**
     * Sends a result to Lua as a "showADS" event. States used: -3 SDK failure, -2 unparsable
     * config, -1 rejected request or no free container, 1 click, 0 close. A null param is sent as
     * "{}".
     */
    private void showAdlResult(int state, String param) {
        Log.v(TAG, "showAdlResult state= " + state);
        Map<String, Object> result = new HashMap<>();
        result.put("state", state);
        // The tag is copied into the result before the event is posted, so clearing cur_vedio_tag
        // below does not change what Lua receives.
        String tag = cur_vedio_tag == null ? "" : cur_vedio_tag;
        result.put("tag", tag);
        String resultParam = param == null ? "{}" : param;
        result.put("param", resultParam);
        // Lua handlers run on their own thread, so the event is posted there rather than called
        // from the SDK callback thread.
        Game.mActivity.runOnLuaThread(new Runnable() {
            @Override
            public void run() {
                HandlerManager.getHandlerManager().luaCallEvent("showADS", new JsonUtil(result).toString());
            }
        });
        if (state == 0) {
            cur_vedio_tag = null;
        }
    }

    /**
     * Starts a full-screen splash through the "topon" channel; it needs both app_id and ad_id,
     * otherwise nothing happens. Height ratio and template use are fixed, and the outcome is only
     * logged.
     */
    private void showSplash(String spalshStr) {
        if (spalshStr.isEmpty()) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(spalshStr);
            Map<String, Object> params = new HashMap<>();
            String app_id = jsonObject.optString("app_id", "");
            String ad_id = jsonObject.optString("ad_id", "");
            if (!app_id.isEmpty() && !ad_id.isEmpty()) {
                String platform = jsonObject.optString("platform", "Pangle");
                params.put("platform", platform);
                params.put("app_id", app_id);
                params.put("ad_id", ad_id);
                String source_id = jsonObject.optString("ad_source_id", "");
                params.put("ad_source_id", source_id);
                double height_ratio = 1.0;
                params.put("height_ratio", height_ratio);
                boolean use_template = false;
                params.put("use_template", use_template);
                params.put("activity", Game.mActivity);
                Log.d(TAG, "-------showFlash");
                GodSDKAds.getInstance().callSpecialMethod("topon", "startADSplashActivity", params, new SpecialMethodListener() {

                    @Override
                    public void onCallFailed(CallbackStatus status, Map map) {
                        Log.d(TAG, "-------onCallFailed==" + (map == null ? "" : map.toString()));
                    }

                    @Override
                    public void onCallSuccess(CallbackStatus status, Map map) {
                        Log.d(TAG, "-------onCallSuccess" + (map == null ? "" : map.toString()));
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Starts the native splash; only ad_id is required, and both the fetch delay and request
     * timeout are fixed at 3000. Failures are only logged.
     */
    private void showNativeSplash(String spalshStr) {
        try {
            JSONObject jsonObject = new JSONObject(spalshStr);
            Map<String, Object> params = new HashMap<>();
            String ad_id = jsonObject.optString("ad_id", "");
            if (ad_id.isEmpty()) {
                return;
            }
            params.put("ad_id", ad_id);
            params.put("activity", Game.mActivity);
            long fetch_delay = 3000;
            params.put("fetch_delay", fetch_delay);
            long time = 3000;
            params.put("request_time_out", time);
            params.put("ad_native_splash_activity_enter_anim", "native_splash_activity_zoom_in");
            GodSDKAds.getInstance().callSpecialMethod("topon", "startADNativeSplashActivity", params, new SpecialMethodListener() {

                @Override
                public void onCallFailed(CallbackStatus status, Map map) {
                    Log.d(TAG, "showNativeSplash-------onCallFailed==" + (map == null ? "" : map.toString()));
                }

                @Override
                public void onCallSuccess(CallbackStatus status, Map map) {
                    Log.d(TAG, "showNativeSplash-------onCallSuccess==" + (map == null ? "" : map.toString()));
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // the splash ad is shown only once per run
    public void notifyLuaDone(String param) {
        if (hasShowAds) {
            return;
        }

        showSplashADS(param);
        // The flag is set after the attempt whatever its outcome, so a malformed config or failed
        // splash is not retried.
        hasShowAds = true;
    }


}
