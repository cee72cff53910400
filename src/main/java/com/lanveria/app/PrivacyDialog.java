/*
 * Shows a modal dialog with two tabs, the user agreement and the privacy policy, each loaded from
 * a fixed URL into one shared WebView, and passes the confirm and cancel choices to the launching
 * LauncherActivity. onCreate inflates the layout, makes the dialog non-cancelable, and sets up the
 * WebView before the buttons; show() then opens the agreement tab. JavaScript is disabled for the
 * loaded pages.
 */
package com.lanveria.app;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.lanveria.enginejnqp.vivo.LauncherActivity;
import com.lanveria.enginejnqp.vivo.R;
import com.lanveria.notch.NotchUtils;

import java.lang.reflect.Method;

public class PrivacyDialog extends AlertDialog {
    private Button btnLeft;
    private Button btnRight;

    private View tabLeftSelect;
    private View tabRightSelect;

    private WebView webView;

    /**
     * Chooses which page and which tab indicator showTabView displays.
     */
    enum TabType { AGREEMENT, PRIVACY }

    private LauncherActivity activity;

    public PrivacyDialog(LauncherActivity activity) {
        super(activity, R.style.lanveria_privacy_dialog);
        this.activity = activity;
    }

    /**
     * Hides the WebView while a new page is requested, so the previous page is not seen.
     */
    private void dismissWebView()
    {
        webView.setVisibility(View.INVISIBLE);
    }

    /**
     * Must run after setContentView, since every view comes from the inflated layout. Confirm and
     * cancel only call back into the activity; dismissing the dialog is left to it.
     */
    private void initButton() {
        Button confirmBtn = findViewById(R.id.confirmBtn);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onConfirmPrivacy();
            }
        });

        Button cancelBtn = findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onCancelPrivacy();
            }
        });

        tabLeftSelect = findViewById(R.id.tabLeftSelect);
        tabRightSelect = findViewById(R.id.tabRightSelect);

        btnLeft = findViewById(R.id.btnLeft);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("carol", "btnLeft onClick");
                showTabView(TabType.AGREEMENT);
            }
        });

        btnRight = findViewById(R.id.btnRight);
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("carol", "btnRight onClick");
                showTabView(TabType.PRIVACY);
            }
        });
    }

    private void initWebView() {
        webView = findViewById(R.id.webView);
        // Hidden until a tab is selected and showWebView makes it visible.
        webView.setVisibility(View.INVISIBLE);

        webView.setHorizontalScrollBarEnabled(false);
        // 设置背景色透明
        webView.setBackgroundColor(Color.TRANSPARENT);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(false);// 禁用JS脚本
        settings.setSupportZoom(false);// 不支持WebViews缩放
        settings.setUseWideViewPort(true);// 使用更加宽泛的视图
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(false);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        try {
            //noinspection JavaReflectionMemberAccess
            Method m = webView.getClass().getMethod("setOverScrollMode", int.class);
            m.invoke(webView, WebView.OVER_SCROLL_NEVER);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showTabView(TabType type)
    {
        // Looked up again on each call; the result is the same as the fields set in initButton.
        tabLeftSelect = findViewById(R.id.tabLeftSelect);
        tabRightSelect = findViewById(R.id.tabRightSelect);

        // Each tab button is hidden while its own tab is active, so only the other tab's button
        // can be pressed, and only the active tab's indicator is visible.
        if(type == TabType.AGREEMENT)
        {
            tabRightSelect.setVisibility(View.INVISIBLE);
            tabLeftSelect.setVisibility(View.VISIBLE);

            btnLeft.setVisibility(View.INVISIBLE);
            btnRight.setVisibility(View.VISIBLE);

            showWebView("https://game.example/docs/agreement.html");
        }
        else if(type == TabType.PRIVACY)
        {
            tabLeftSelect.setVisibility(View.INVISIBLE);
            tabRightSelect.setVisibility(View.VISIBLE);

            btnLeft.setVisibility(View.VISIBLE);
            btnRight.setVisibility(View.INVISIBLE);

            showWebView("https://game.example/docs/privacy.html");
        }
    }

    /**
     * The page is requested after hiding and then the view is shown at once, so visibility does
     * not wait for the load to finish.
     */
    private void showWebView(String url) {
        dismissWebView();
        webView.loadUrl(url);
        webView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NotchUtils.getInstance().setNotchEnable(this.getWindow(),true);

        View view = LayoutInflater.from(activity).inflate(R.layout.dfqp_privacy_dialog, null);
        setContentView(view);

        // Back and outside touches cannot close the dialog; only the two buttons lead out of it.
        setCancelable(false);

        initWebView();
        initButton();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void show() {
        // Not focusable while it is shown, so the window does not bring back the system bars;
        // system UI is hidden, and focus is restored by clearing the flag afterwards.
        this.getWindow().setFlags(
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        );
        super.show();
        NotchUtils.getInstance().hideSystemUi(this.getWindow());
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        // Every call to show reopens the agreement tab and reloads its page.
        showTabView(TabType.AGREEMENT);
    }
}
