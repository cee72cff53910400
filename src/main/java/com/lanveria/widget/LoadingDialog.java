/*
 * Shows a full-screen loading dialog with a progress bar and a text line sized in proportion to
 * the real screen height. The showDialog variants store the text, set cancelability and window
 * attributes, and show the dialog. show() hides the system UI, and when the dialog is not
 * user-cancelable it posts a runnable on the text view that dismisses the dialog after
 * mDisplayTime. onStop removes that runnable, and showDialogForever blocks cancelling without
 * starting the timer.
 */
package com.lanveria.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanveria.enginejnqp.vivo.R;
import com.lanveria.notch.NotchUtils;

public class LoadingDialog extends AlertDialog {
    private String mText;
    private TextView mTextView;

    private boolean mUserCancelAble = true;
    /**
     * Auto-dismiss delay in milliseconds, 10 s unless the second constructor gives another value;
     * used only when the dialog is not user-cancelable.
     */
    private long mDisplayTime = 10 * 1000;

    public LoadingDialog(Context context) {
        super(context, R.style.lanveria_loading_dialog);
    }

    public LoadingDialog(Context context, long displayTime) {
        super(context, R.style.lanveria_loading_dialog);
        mDisplayTime = displayTime;
    }

    /**
     * Posted on mTextView so that onStop can remove it from the same view.
     */
    private Runnable mAutoDismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotchUtils.getInstance().setNotchEnable(getWindow(), true);
        setContentView(R.layout.dfqp_loading_dialog);

        mTextView = (TextView) findViewById(R.id.text);

        Display realDisplay = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics mDisplayMetrics = new DisplayMetrics();
        realDisplay.getRealMetrics(mDisplayMetrics);

        // Holds the real screen height in pixels, since getRealMetrics includes the system bars.
        int density = mDisplayMetrics.heightPixels;

        // sizes are scaled against a reference screen height of 800px
        int textSize = 32*density/800;
        // Integer math truncates: on a 1080 px screen the text is 43 px, vertical padding 21,
        // right padding 75, left padding 43 and margin 54.
        int paddingVertical = 16*density/800;
        int paddingRight = 56*density/800;
        int paddingLeft = 32*density/800;
        int marginLeft = 40*density/800;

        View mainLayout = this.findViewById(R.id.main);
        ProgressBar progressBar = ((ProgressBar) this.findViewById(R.id.progress));
        mainLayout.setPadding(paddingLeft,paddingVertical,paddingRight,paddingVertical);
        LinearLayout.LayoutParams layoutParams= (LinearLayout.LayoutParams) progressBar.getLayoutParams();
        // The progress bar becomes a square whose side equals paddingRight.
        layoutParams.width = paddingRight;
        layoutParams.height = paddingRight;
        progressBar.setLayoutParams(layoutParams) ;
        LinearLayout.LayoutParams layoutParams1= (LinearLayout.LayoutParams) mTextView.getLayoutParams();
        layoutParams1.setMargins(marginLeft,0,0,0);
        // Set in pixel units because the size is already scaled to the screen.
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // mTextView stays null if the dialog was never created.
        if(mTextView!=null){
            mTextView.removeCallbacks(mAutoDismissRunnable);
        }
    }

    /**
     * Only stores the text, which appears on the next call to showDialog().
     */
    public void setText(String text) {
        mText = text;
    }

    @Override
    public void show() {
        // The window is non-focusable while it is shown and the system UI is hidden, and is made
        // focusable again afterwards.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        super.show();
        NotchUtils.getInstance().hideSystemUi(this.getWindow());
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        // super.show() has run onCreate by this point, so mTextView is set; only non-cancelable
        // dialogs get the timer.
        if(!mUserCancelAble){
            mTextView.postDelayed(mAutoDismissRunnable,mDisplayTime);
        }
    }

    public void showDialog() {
        showDialog(mText);
    }

    public void showDialog(String text) {
        showDialog(text, true);
    }

    public void showDialog(String text, boolean cancelAble) {
        mText = text;
        // Window attributes are set only before showing, and assigning flags replaces every
        // existing window flag with FLAG_FULLSCREEN.
        if(!isShowing()) {
            Window window = getWindow();

            WindowManager.LayoutParams wl = window.getAttributes();
            wl.width = ViewGroup.LayoutParams.FILL_PARENT;
            wl.height = ViewGroup.LayoutParams.FILL_PARENT;
            wl.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
            window.setAttributes(wl);
        }

        // Cancelability is applied even when the dialog is already showing, but a false value
        // starts the auto-dismiss timer only if this call shows it.
        mUserCancelAble = cancelAble;
        setCancelable(cancelAble);
        setCanceledOnTouchOutside(cancelAble);
        if(!isShowing()) {
            show();
        }

        // Empty or null text leaves the current label unchanged.
        if (!TextUtils.isEmpty(mText)) {
            mTextView.setText(text);
        }
    }

    public void showDialogForever(String text) {
        mText = text;

        if(!isShowing()) {
            Window window = getWindow();

            WindowManager.LayoutParams wl = window.getAttributes();
            wl.width = ViewGroup.LayoutParams.FILL_PARENT;
            wl.height = ViewGroup.LayoutParams.FILL_PARENT;
            wl.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
            window.setAttributes(wl);
        }

        // Setting true stops show() from starting the timer, while back and outside taps stay
        // disabled, so only code can dismiss this dialog.
        mUserCancelAble = true;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        if(!isShowing()) {
            show();
        }

        if (!TextUtils.isEmpty(mText)) {
            mTextView.setText(text);
        }
    }


}
