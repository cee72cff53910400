/*
 * Embeds one web page as a floating panel over the game activity, configured from a JSON string,
 * and reports page events back to the Lua side. newWebView parses the layout and parameters,
 * builds a debounced WebView inside a padded FrameLayout with a back button, and attaches it to
 * the activity. The WebView client routes custom-scheme links to other apps, drives a loading
 * overlay through showLoading and hideLoading, and posts load state to the Lua thread via
 * setWebState. The WebView is held in a static field, so every instance shares it; delView
 * destroys it and nulls it, which makes the null-checked methods do nothing until newWebView is
 * called again.
 */
package com.lanveria.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.engine.made.AppActivity;
import com.lanveria.enginejnqp.vivo.Game;
import com.lanveria.enginejnqp.vivo.GameActivity;
import com.lanveria.enginejnqp.vivo.R;
import com.lanveria.util.JsonUtil;
import com.lanveria.util.NetworkUtil;

import java.lang.reflect.Method;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebView缓存
 * SetDomStorageEnabled
 * SetAppCacheEnabled
 * Cache路径设置
 * 移除WebView
 */
public class EmbedWebView {

    /**
     * Real display size in pixels, refreshed at each newWebView; used to turn the requested width
     * and height into right and bottom padding.
     */
    public static int mScreenWidth;
    public static int mScreenHeight;

    private ImageButton btn;

    /**
     * Static, so the singleton and any other instance share the same view; null means no page is
     * open.
     */
    private static WebView mWebView = null;// 核心のwebview
    private FrameLayout mInnerlayout;
    /**
     * Built when the class is first loaded, and the constructor reads GameActivity.mActivity, so
     * that activity must already be set by then, or regetScreenSize throws a NullPointerException.
     */
    public static EmbedWebView instance = new EmbedWebView();


    // boyaa的域名
    public static String lanveriaSchemes = "lanveria://ddz/";

    private WebHanlder mWebHanlder;

    public EmbedWebView() {
        super();
        init(GameActivity.mActivity);
    }

    /**
     * Set from the optional "isNeedLoading" key in newWebView; the key defaults to 1 when it is
     * absent, and the flag gates the overlay at creation and at each page start.
     */
    int isNeedLoading = 0;// 是否需要显示loading图标,0为不需要,1为需要
    View mLoadingView;

    /**
     * Clears the shared WebView reference without destroying it; callers that need the view
     * released should use delView.
     */
    public void init(AppActivity activity) {
        regetScreenSize(activity);
        mWebView = null;
    }

    /**
     * 重新获取屏幕大小
     *
     * @param activity
     */
    private void regetScreenSize(AppActivity activity) {
        // getRealMetrics includes system bar areas, so the size matches the full window that the
        // padding math in newWebView assumes.
        DisplayMetrics mDisplayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay()
                .getRealMetrics(mDisplayMetrics);
        mScreenWidth = mDisplayMetrics.widthPixels;
        mScreenHeight = mDisplayMetrics.heightPixels;
    }

    // 设置webview渲染模式
    public static void setLayerType(WebView webview) {
        // Calls setLayerType through reflection to force software rendering; any failure is only
        // printed, and the view keeps its current layer type.
        try {
            //noinspection JavaReflectionMemberAccess
            Method method = WebView.class.getMethod("setLayerType", int.class,
                    Paint.class);
            if (method != null) {
                method.invoke(webview, View.LAYER_TYPE_SOFTWARE, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void newWebView(String json) {
        // Refreshed first, because the padding below depends on the current screen size, which can
        // change after rotation.
        regetScreenSize(GameActivity.mActivity);
        int x = 0;
        int y = 0;
        int w;
        int h;
        int dbx;
        int dby;
        int dbw;
        int dbh;
        String url = null;
        String tip = "数据加载中";
        int mid = 0;
        long money = 0;
        // Every key except isNeedLoading is required: if one is missing, the method returns before
        // any view is made, which is also what lets w, h, dbx and dby be used below without an
        // initial value.
        try {
            JSONObject jsonObj = new JSONObject(json);
            x = jsonObj.getInt("x");
            y = jsonObj.getInt("y");
            w = jsonObj.getInt("w");
            h = jsonObj.getInt("h");

            dbx = jsonObj.getInt("bx");// 回退按钮,x坐标位置
            dby = jsonObj.getInt("by");// 回退按钮,y坐标位置
            dbw = jsonObj.getInt("bw");// 回退按钮,width
            dbh = jsonObj.getInt("bh");// 回退按钮,hight
            url = jsonObj.getString("url");
            tip = jsonObj.getString("tip");
            mid = jsonObj.getInt("mid");
            money = jsonObj.getLong("money");
            try {
                isNeedLoading = jsonObj.getInt("isNeedLoading");
            } catch (JSONException e) {
                e.printStackTrace();
                isNeedLoading = 1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // Anonymous subclass so that the back key and touch timing can be intercepted before
        // WebView handles them.
        mWebView = new WebView(GameActivity.mActivity) {
            long lastTime = 0;

            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                switch (keyCode) {
                    // Back is consumed and forwarded to the game's GL view when it exists, so the
                    // game decides whether to go back in the page or close it; with no GL view,
                    // WebView's own handling runs.
                    case KeyEvent.KEYCODE_BACK:
                        //返回事件交给游戏视图处理
                        if (GameActivity.mActivity.mGLView != null) {
                            GameActivity.mActivity.mGLView.onKeyDown(keyCode, event);
                            return true;
                        }
                }
                return super.onKeyDown(keyCode, event);
            }

            //避免快速频繁点击所以增加点击时间限制
            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                // Only ACTION_DOWN is throttled: a press within 500 ms of the last accepted one is
                // dropped, and lastTime moves only on accepted presses. Example: presses at 0, 300
                // and 600 ms give accept, drop and accept, since 600 - 0 is not below 500.
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        long currentTime = System.currentTimeMillis();
                        if (currentTime - lastTime < 500) {
                            return false;
                        }
                        lastTime = currentTime;
                        break;
                }
                return super.onTouchEvent(ev);
            }
        };

                /* 设置开启本地DOM存储 */
        mWebView.getSettings().setDomStorageEnabled(true);
        // Private app directory named "cache" for the WebView application cache.
        String appCacheDir = GameActivity
                .mActivity.getApplicationContext().getDir("cache", 0).getPath();
                /* 设置应用缓存路径 */
        mWebView.getSettings().setAppCachePath(appCacheDir);
        mWebView.getSettings().setAllowFileAccess(true);// 可以读取文件缓存
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        mInnerlayout = new FrameLayout(GameActivity.mActivity);

        mInnerlayout.addView(mWebView, new ViewGroup.LayoutParams((ViewGroup.LayoutParams.MATCH_PARENT),
                (ViewGroup.LayoutParams.MATCH_PARENT)));
        btn = new ImageButton(GameActivity.mActivity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // The back button is always 93 by 93 pixels, placed by the bx and by margins inside the
        // inner layout; it starts invisible and is shown by whoever calls getBackBtn.
        params.width = 93;
        params.height = 93;
        params.leftMargin = dbx;
        params.topMargin = dby;
        btn.setBackgroundResource(R.drawable.back_btn);
        btn.setVisibility(View.INVISIBLE);


        mInnerlayout.addView(btn, params);
        btn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                goBackWebView();
            }
        });

        // Padding shrinks the full-screen layout to the requested rectangle. Example: a 1920x1080
        // screen with x=100, y=50, w=800, h=600 gives padding 100, 50, 1020 and 430, leaving an
        // 800x600 area at (100, 50).
        mInnerlayout.setPadding(x, y, mScreenWidth - w - x, mScreenHeight - h - y);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        GameActivity
                .mActivity.addContentView(mInnerlayout, lp);

        if (isNeedLoading == 1) showLoading(tip);


        mWebView.setHorizontalScrollBarEnabled(false);
        // 设置背景色透明
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        // setOverScrollMode is invoked through reflection; if it is absent or fails, the error is
        // printed and setup continues with the default overscroll.
        try {
            //noinspection JavaReflectionMemberAccess
            Method m = mWebView.getClass().getMethod("setOverScrollMode",
                    int.class);
            m.invoke(mWebView,
                    WebView.OVER_SCROLL_NEVER);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 获取webview设置...
        WebSettings mSettings = mWebView.getSettings();

        mSettings.setJavaScriptEnabled(true);// 支持JS脚本的启动
        mSettings.setSupportZoom(false);// 不支持WebViews缩放
        mSettings.setUseWideViewPort(true);
        // 使用更加宽泛的视图

        boolean state = NetworkUtil.isNetworkAvailable(GameActivity.mActivity);
        // Overrides the LOAD_DEFAULT set above: offline, cached content is used even when stale
        // before the network is tried.
        if (state) {
            mSettings.setCacheMode(WebSettings.LOAD_DEFAULT);// 有网络时使用默认缓存策略
        } else {
            mSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        mSettings.setLoadWithOverviewMode(true);
        mSettings.setBuiltInZoomControls(false);
        mSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        // The handler receives the player's mid and money before its JavaScript interface is
        // added, so the values are in place when the page first runs.
        mWebHanlder = new WebHanlder(GameActivity.mActivity, this);
        mWebHanlder.setMid(mid);
        mWebHanlder.setMoney(money);
        mWebHanlder.addJSInterface();
        mWebView.setWebViewClient(new WebViewClient() {



            // On a load error, the overlay is removed, an empty URL is loaded, a toast is shown,
            // and Lua receives STATE_ERROR.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                hideLoading();
                mWebView.loadUrl("");
                Toast.makeText(GameActivity.mActivity, "请求活动失败", Toast.LENGTH_SHORT).show();
                Log.v("Emweb", "error");
                setWebState(STATE_ERROR);
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.v("test", url);
                // indexOf(...) == 0 is a prefix test. Game-scheme and "tel" links are handed to
                // other apps, and the page stays where it is.
                if (url.indexOf(lanveriaSchemes) == 0) {
                    deeplink(url);
                    return true;
                }
                if (url.indexOf("tel") == 0) {
                    deeplink(url);
                    return true;
                }
                // QQ links are handed off, and the WebView steps back as well; a false result from
                // deeplink means no app accepted the intent, so a toast is shown.
                if (url.indexOf("mqqopensdkapi://") == 0) {
                    boolean state = deeplink(url);
                    goBackWebView();
                    if (!state)
                        Toast.makeText(GameActivity.mActivity, "未安装QQ或安装的版本不支持", Toast.LENGTH_SHORT).show();
                    return true;
                }

                // Every other URL is loaded in this same view, and true stops the system from also
                // opening it elsewhere.
                view.loadUrl(url);
                return true;
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Calls with a null tip, so the overlay shows the default text; showLoading
                // returns early if an overlay is already up, so redirects do not stack overlays.
                if (isNeedLoading == 1)
                    showLoading(null);
            }

            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);
                hideLoading();
                // Focus is only requested for a visible view so that key events, including back,
                // reach the overridden onKeyDown.
                if (view.getVisibility() == View.VISIBLE) view.requestFocus();
                Log.v("Emweb", "succes");
                setWebState(STATE_FINISHED);
            }

            @Override
            public void onReceivedSslError(WebView webview, SslErrorHandler handler, SslError error) {
                // 证书验证失败的时候 取消加载
                handler.cancel();
            }

            public void onFormResubmission(WebView view, Message dontResend,
                                           Message resend) {
                // Form resubmission is always accepted without asking the user.
                resend.sendToTarget();
            }

        });

        mWebView.setWebChromeClient(new WebChromeClient());

        if (isNeedLoading == 1) mWebView.setVisibility(View.VISIBLE);
        Log.d("webact", "网活动1：" + url);
        mWebView.loadUrl(url);
    }

    /**
     * The intent carries only a URI; startActivity throws when no activity can handle it, which is
     * reported as false rather than propagated.
     */
    public boolean deeplink(String url) {
        Intent intent = new Intent();
        intent.setData(Uri.parse(url));
        try {
            Game.mActivity.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static int STATE_FINISHED = 1;
    public static int STATE_ERROR = 2;

    /**
     * The callback is posted to the Lua thread, which serialises the map to JSON and raises
     * "onWebState" with key "state" set to STATE_FINISHED or STATE_ERROR.
     */
    public void setWebState(final int state) {
        GameActivity.mActivity.runOnLuaThread(new Runnable() {


            @Override
            public void run() {
                TreeMap<String, Object> data = new TreeMap<String, Object>();
                data.put("state", state);
                String json = new JsonUtil(data).toString();
                HandlerManager.getHandlerManager().luaCallEvent("onWebState", json);
            }
        });
    }

    public void changeWebViewPosAndSize(int x, int y, int w, int h) {
        Log.d("changeWebViewPosAndSize", "Dana: changeWebViewPosAndSize");
        // Same padding rule as in newWebView; it reads mInnerlayout directly, so it must only be
        // called while a page is open.
        mInnerlayout.setPadding(x, y, mScreenWidth - w - x, mScreenHeight - h - y);
    }

    public boolean canGoBackWebView() {
        if (mWebView != null && mWebView.canGoBack()) {
            return true;
        } else return false;
    }

    boolean flag;

    /**
     * Steps back in the page history when possible; otherwise Lua gets "GoBackWebViewUrl" with
     * State 0, so the game side learns there was nothing to go back to. flag is read when the
     * runnable runs on the Lua thread, not when it is posted.
     */
    public void goBackWebView() {
        if (canGoBackWebView()) {
            mWebView.goBack();
            flag = true;
        } else flag = false;
        GameActivity.mActivity.runOnLuaThread(new Runnable() {

            @Override
            public void run() {
                if (!flag) {
                    TreeMap<String, Object> map = new TreeMap<String, Object>();
                    map.put("State", 0);
                    String json = new JsonUtil(map).toString();
                    HandlerManager.getHandlerManager().luaCallEvent("GoBackWebViewUrl", json);
                }
            }
        });
    }

    public WebView getWebView() {
        return mWebView;
    }

    /**
     * 删除webView及实例
     *
     * @param url
     */
    public void delView(String url) {
        // The overlay goes first because it is attached to the activity, not to the inner layout.
        // Children are removed before destroy, and both references are nulled even when nothing
        // was attached.
        Log.v("Emweb", "delView");
        hideLoading();
        if (mInnerlayout != null && mWebView != null) {
            mInnerlayout.removeAllViews();
            mWebView.setVisibility(View.GONE);
            mWebView.destroy();
        }
        mWebView = null;
        mInnerlayout = null;
    }

    public void setWebViewUrl(String url) {
        String loadUrl = null;
        try {
            JSONObject jsonObj = new JSONObject(url);
            loadUrl = jsonObj.getString("url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Parsing failures are only printed; the view is shown again before loading, since it may
        // have been hidden by hideView.
        if (mWebView == null) return;
        mWebView.setVisibility(View.VISIBLE);
        mWebView.loadUrl(loadUrl);
    }


    public void showLoading(String tip) {
        // At most one overlay exists at a time; it is only cleared by hideLoading.
        if (mLoadingView != null) return;

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        mLoadingView = LayoutInflater.from(GameActivity.mActivity)
                .inflate(R.layout.dfqp_loading_dialog, null);
        TextView textView = (TextView) mLoadingView.findViewById(R.id.text);
        // A null or blank tip falls back to the default text.
        textView.setText(tip == null || tip.trim().isEmpty() ? "加载中" : tip);

        GameActivity.mActivity.addContentView(mLoadingView, lp);
        WindowManager wm = (WindowManager) GameActivity
                .mActivity.getSystemService(Context.WINDOW_SERVICE);
        int screenHeight = 0;
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay()
                .getRealMetrics(dm);
        screenHeight = dm.heightPixels;

        // 图标宽高
        int icon_width = screenHeight * 56 / 800;
        // 图标左右间距
        int icon_dis_hor = screenHeight * 32 / 800;
        // 图标上下边距
        int icon_dis_ver = screenHeight * 16 / 800;
        // 图标文字距离
        int icon_text_distance = screenHeight * 40 / 800;

        View main = mLoadingView.findViewById(R.id.main);
        ProgressBar progressBar = (ProgressBar) mLoadingView.findViewById(R.id.progress);

        main.setPadding(icon_dis_hor, icon_dis_ver, icon_width, icon_dis_ver);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) progressBar.getLayoutParams();
        layoutParams.height = icon_width;
        layoutParams.width = icon_width;
        progressBar.setLayoutParams(layoutParams);

        layoutParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
        layoutParams.setMargins(icon_text_distance, 0, 0, 0);


        // TextView 字体大小
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, icon_dis_hor);
    }

    public void hideView() {
        if (mWebView != null) {
            Log.v("Emweb", "hide");
            mWebView.setVisibility(View.GONE);
        }
    }

    public void showView() {
        Log.v("Emweb", "showView");
        if (mWebView != null)
            mWebView.setVisibility(View.VISIBLE);
    }

    /**
     * Detaches the overlay from whatever parent it was added to and clears the reference, so
     * showLoading can build a new one.
     */
    public void hideLoading() {
        if (mLoadingView != null) {
            ((ViewGroup) mLoadingView.getParent()).removeView(mLoadingView);
        }
        mLoadingView = null;
    }

    public ImageButton getBackBtn() {
        return btn;
    }
}
