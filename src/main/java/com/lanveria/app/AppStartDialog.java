/*
 * Shows the start screen as a full-screen dialog over the host activity. It plays the raw start
 * video when one exists, and otherwise shows the start picture, title and description images,
 * scaled to the screen, followed by a loading dialog. The splash ends when dismissOnLuaLoaded is
 * called and, for the video path, the video's closing animation has also ended, whichever comes
 * last. The flags isVideo, isVideoPlaying, isLuaLoaded and isPlayingOver carry that handshake
 * between the video callbacks and the outside caller.
 */
package com.lanveria.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.lanveria.enginejnqp.vivo.Game;
import com.lanveria.enginejnqp.vivo.R;
import com.lanveria.notch.NotchUtils;
import com.lanveria.widget.CustomVideoView;
import com.lanveria.widget.LoadingDialog;

public class AppStartDialog extends AlertDialog {

    private Activity activity;
    private ImageView mImageViewPicture;
    private CustomVideoView mVideoView;
    private ImageView mImageTittle;
    private ImageView mImageDesc;
    private LoadingDialog mLoadingDialog;

    //video expand
    private boolean isVideoPlaying = false;
    /**
     * Set once in playVedio; it tells dismissOnLuaLoaded whether it must wait for the video to
     * end.
     */
    private boolean isVideo = false;
    /**
     * Set by dismissOnLuaLoaded and read when the video's closing animation ends.
     */
    private boolean isLuaLoaded = false;
    /**
     * Set when the video's closing animation ends; dismissOnLuaLoaded only dismisses a video
     * splash after this is true.
     */
    private boolean isPlayingOver = false;

    /**
     * When set, the end-of-animation paths call it instead of dismissing the dialog themselves.
     */
    private AppLoadingListener listener;

    /**
     * Ratio of the real screen size to a 1280x720 design; it stays 1.0 until onCreate replaces it.
     */
    private float m_layoutScale = 1.0f;

    public AppStartDialog(Activity activity) {
        super(activity, R.style.lanveria_loading_scene_dialog);
        this.activity = activity;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotchUtils.getInstance().setNotchEnable(getWindow(), true);
        View view = LayoutInflater.from(activity).inflate(R.layout.dfqp_start_screen, null);
        setContentView(view);

        m_layoutScale = getLayoutScale();

        mImageViewPicture = (ImageView) findViewById(R.id.imageviewpicture);
        mImageTittle = (ImageView) findViewById(R.id.tittle);
        mImageDesc = (ImageView) findViewById(R.id.desc);

        mVideoView = (CustomVideoView) findViewById(R.id.startVideo);

        // getIdentifier returns 0 for a missing resource, so the video path is taken only when a
        // raw resource named startvedio exists.
        if (getResID("startvedio", "raw") > 0) {
            playVedio();
        } else {
            showStartScreenImage();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the first Back event (repeat count 0) so Back does not close the splash;
        // repeated Back events fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getRepeatCount() == 0) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Hides the loading dialog together with this one so it is not left on screen after the
        // splash stops.
        closeLoadingDialog();
        super.onStop();
    }

    /**
     * 关闭加载框
     */
    private void closeLoadingDialog() {
        try {
            if (mLoadingDialog != null) {
                if (mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                }
                // Cleared so that a later showLoading creates a new dialog.
                mLoadingDialog = null;
            }
        } catch (Exception e) {
        }
    }


    /**
     * 显示开场图片
     */
    private void showStartScreenImage() {
        int startImageId = getResID("start_screen_pricture", "drawable");
        mImageViewPicture.setBackgroundResource(startImageId);
        mImageViewPicture.setVisibility(View.VISIBLE);

        int img = getResID("tittle", "drawable");
        mImageTittle.setBackgroundResource(img);
        mImageTittle.setVisibility(View.VISIBLE);
        adapterScreen(mImageTittle);
        int img_desc = getResID("desc", "drawable");
        mImageDesc.setBackgroundResource(img_desc);
        mImageDesc.setVisibility(View.VISIBLE);
        adapterScreen(mImageDesc);

        // A one-millisecond timer runs showLoading through the timer's handler shortly afterwards
        // instead of calling it directly inside onCreate.
        new CountDownTimer(1, 1) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                showLoading();
            }
        }.start();
    }

    /**
     * Sizes the view to its background bitmap in dp times m_layoutScale and scales its margins by
     * the same factor. For example, a 300x100 px bitmap at density 2 gives 150x50; with a scale of
     * 2.0 the view becomes 300x100 px.
     */
    private void adapterScreen(ImageView layout) {
        // Assumes the background set just before is a BitmapDrawable; any other drawable type
        // fails this cast.
        Bitmap b = ((BitmapDrawable) layout.getBackground()).getBitmap();
        float scale = activity.getResources().getDisplayMetrics().density;
        final int width = (int) (b.getWidth() / scale);
        final int height = (int) (b.getHeight() / scale);
        Log.v("StartScreen", "width:" + width + "height:" + height + "scale:" + m_layoutScale);

        // Views whose params carry no margins are left unchanged.
        if (layout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) layout.getLayoutParams();
            layoutParams.leftMargin = (int) (layoutParams.leftMargin * m_layoutScale);
            layoutParams.rightMargin = (int) (layoutParams.rightMargin * m_layoutScale);
            layoutParams.topMargin = (int) (layoutParams.topMargin * m_layoutScale);
            layoutParams.bottomMargin = (int) (layoutParams.bottomMargin * m_layoutScale);
            layoutParams.width = (int) (width * m_layoutScale);
            layoutParams.height = (int) (height * m_layoutScale);
            layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);
            layout.requestLayout();
        }
    }

    /**
     * Looks up a resource by name in this app's package and returns 0 when it is not found.
     */
    public int getResID(String name, String type) {
        return activity.getResources().getIdentifier(name, type, getContext().getPackageName());
    }

    private void playVedio() {
        isVideo = true;
        isVideoPlaying = true;
        mVideoView.setVisibility(View.VISIBLE);
        // When playback completes, the playing flag is cleared before the closing animation
        // starts, so pause and resume from the parent stop acting on the video.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                isVideoPlaying = false;
                onVideoOver();
            }
        });
        int videoId = getResID("startvedio", "raw");
        // Builds an android.resource URI from the numeric resource id so the video view can load
        // the raw resource.
        String path = "android.resource://" + getContext().getPackageName() + "/" + videoId;
        mVideoView.setVideoPath(path);
        mVideoView.start();
    }

    private void onVideoOver() {
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_start_over);
        anim.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            // If loading has already finished, the splash ends here; otherwise the loading dialog
            // is shown and dismissOnLuaLoaded ends the splash later.
            @Override
            public void onAnimationEnd(Animation animation) {
                isPlayingOver = true;
                if (isLuaLoaded) {
                    if (listener != null) {
                        listener.onFinished();
                    } else {
                        AppStartDialog.this.dismiss();
                    }
                    ((Game) activity).splashScreenFinish();
                } else {
                    showLoading();
                }
            }
        });
        mVideoView.startAnimation(anim);
    }

    /**
     * Resumes the video only while it has been started and has not yet completed.
     */
    public void restartByParent() {
        if (mVideoView != null && isVideo && isVideoPlaying) {
            mVideoView.start();
        }
    }

    /**
     * Pauses the video only while it is still playing; once completion has run this does nothing.
     */
    public void stopByParent() {
        if (mVideoView != null && isVideo && isVideoPlaying) {
            mVideoView.pause();
        }
    }

    private void showLoading() {
        if (mLoadingDialog == null) {
            // A finishing activity cannot host a new dialog, so nothing is shown in that case.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            mLoadingDialog = new LoadingDialog(activity);
        }
        mLoadingDialog.showDialogForever("游戏玩命加载中，请稍等片刻~");
    }

    /**
     * Runs the title and description animations at the same time, and each view is hidden when its
     * own animation ends.
     */
    private void playTittleAnim() {
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_tittle);
        mImageTittle.startAnimation(anim);
        anim.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hideImage(mImageTittle);
            }
        });

        Animation anim_desc = AnimationUtils.loadAnimation(getContext(), R.anim.anim_desc);
        mImageDesc.startAnimation(anim_desc);
        anim_desc.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hideImage(mImageDesc);
            }
        });
    }




    /**
     * Closes the loading dialog, then animates the start picture and the text images; when the
     * picture's animation ends, the splash finishes as in the video path.
     */
    private void toGameAndPlayAnim() {
        closeLoadingDialog();
        /**
         * 开始进入游戏动画
         */
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.start_screen_anim_over_new);
        anim.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (listener != null) {
                    listener.onFinished();
                } else {
                    AppStartDialog.this.dismiss();
                }
                ((Game) activity).splashScreenFinish();
            }
        });

        mImageViewPicture.startAnimation(anim);
        playTittleAnim();
    }

    private void hideImage(ImageView view) {
        view.setVisibility(View.INVISIBLE);
    }

    @Override
    public void show() {
        // The window is made non-focusable while it is shown and the system UI is hidden, then
        // focus is allowed again.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        super.show();
        NotchUtils.getInstance().hideSystemUi(getWindow());
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Returns true when it dismissed the splash. For a video splash that is still playing or
     * animating it returns false, and the video's closing animation finishes the splash once it
     * sees isLuaLoaded.
     */
    public boolean dismissOnLuaLoaded() {
        isLuaLoaded = true;
        if (isVideo) {
            if (isPlayingOver) {
                this.dismiss();
                ((Game) activity).splashScreenFinish();
                return true;
            } else {
                return false;
            }
        } else {
            this.dismiss();
            ((Game) activity).splashScreenFinish();
            return true;
        }
    }

    /**
     * Calls the base dismiss directly and skips splashScreenFinish and the listener.
     */
    public void dimissDialogImmediately() {
        super.dismiss();
    }

    public interface AppLoadingListener {
        void onFinished();
    }

    public void setLoadingListener(AppLoadingListener listener) {
        this.listener = listener;
    }

    /**
     * Uses the smaller of the two axis ratios so that the 1280x720 design fits. For example,
     * 2340x1080 gives 1.828 and 1.5, so the result is 1.5.
     */
    private float getLayoutScale() {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        float widthScale = screenWidth / 1280f;
        float heightScale = screenHeight / 720f;
        widthScale = widthScale < heightScale ? widthScale : heightScale;
        return widthScale;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }
}
