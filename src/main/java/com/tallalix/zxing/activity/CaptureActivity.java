/*
 * Opens the camera in onResume and starts a decode thread. surfaceCreated attaches the preview and
 * sends restart_preview, which asks the camera for a single frame. Each frame goes to the decode
 * thread, is cropped to the scan window and decoded by ZXing, and the answer comes back to
 * mHandler. A failure asks for one more frame, so at most one frame is in flight. A success beeps
 * and ends the activity with the text. onPause empties the UI queue, stops the decode thread and
 * releases the camera.
 */
package com.tallalix.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.tallalix.zxing.R;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * QR code scanner. The camera preview fills the screen; each frame is decoded on a decode thread
 * inside the crop window. A code found beeps and returns RESULT_OK with its text in the extra
 * "result"; back returns RESULT_CANCELED. The layout is landscape, like the camera's frames.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Set in onResume, released and set to null in onPause. Null means no camera is open.
     */
    private Camera mCamera;
    private Handler mDecodeHandler;
    /**
     * Made again on each onResume, because onPause ends the previous thread's looper.
     */
    private HandlerThread mDecodeThread;
    private View mContainer;
    /**
     * Their sizes and positions give the scale from screen to frame in cropInFrame.
     */
    private View mCropView;

    /** Receives the decode thread's answers on the UI thread. */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if (message.what == R.id.decode_succeeded) {
                // create returns null when the sound can't be prepared. In that case the result is
                // still returned, with no beep.
                MediaPlayer beep = MediaPlayer.create(CaptureActivity.this, R.raw.beep);
                if (beep != null) {
                    // Each beep releases its own player when it finishes.
                    beep.setOnCompletionListener(MediaPlayer::release);
                    beep.start();
                }
                // The text in obj goes to the return_scan_result branch below, which sets the
                // result and finishes.
                obtainMessage(R.id.return_scan_result, message.obj).sendToTarget();
            } else if (message.what == R.id.return_scan_result) {
                setResult(RESULT_OK, new Intent().putExtra("result", (String) message.obj));
                finish();
            } else if (message.what == R.id.decode_failed) {
                // Asks for the next frame only after this one is done, which keeps one frame in
                // flight.
                sendEmptyMessage(R.id.restart_preview);
            } else if (message.what == R.id.restart_preview && mCamera != null) {
                // Skipped when no camera is open. A one-shot callback is cleared after a single
                // frame, so each frame has to be asked for again.
                mCamera.setOneShotPreviewCallback(CaptureActivity.this);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        mContainer = findViewById(R.id.capture_container);
        mCropView = findViewById(R.id.capture_crop_view);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // Moves the scan line from the top to 95% of its parent's height, for 2 seconds per pass,
        // with no end.
        TranslateAnimation scan = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0.95f);
        scan.setDuration(2000);
        scan.setRepeatCount(Animation.INFINITE);
        findViewById(R.id.capture_scan_line).startAnimation(scan);
        ((SurfaceView) findViewById(R.id.capture_preview)).getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mDecodeThread = new HandlerThread("decode");
        mDecodeThread.start();
        mDecodeHandler = new Handler(mDecodeThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == R.id.decode) {
                    decode((byte[]) message.obj, message.arg1, message.arg2);
                } else if (message.what == R.id.quit) {
                    // Quitting the looper drops any decode messages still queued behind this one.
                    getLooper().quit();
                }
            }
        };
        // Opens the first back-facing camera.
        mCamera = Camera.open();
    }

    @Override
    protected void onPause() {
        // Drops queued results and frame requests, so none reach the camera after it is released
        // or finish the activity after pause.
        mHandler.removeCallbacksAndMessages(null);
        mDecodeHandler.sendEmptyMessage(R.id.quit);
        // Clears the callback and stops the preview before release, so no more frames are
        // delivered once the camera is gone.
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Cancels with no data, so the caller gets no "result" extra.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The camera is null after onPause, and then there is nothing to attach.
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        mCamera.startPreview();
        // Starts the one-frame-at-a-time loop through mHandler.
        mHandler.sendEmptyMessage(R.id.restart_preview);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Reads the size from the camera each time and passes width and height in arg1 and arg2,
        // with the frame bytes as obj.
        Camera.Size size = camera.getParameters().getPreviewSize();
        mDecodeHandler.obtainMessage(R.id.decode, size.width, size.height, data).sendToTarget();
    }

    /** The crop window in the frame's pixels; the whole frame before the layout is measured. */
    private Rect cropInFrame(int width, int height) {
        // Before layout the sizes are 0 and the scales would divide by zero, so the whole frame is
        // used.
        if (mContainer.getWidth() == 0 || mContainer.getHeight() == 0) {
            return new Rect(0, 0, width, height);
        }
        // A 1280x720 frame in a 1920x1080 container gives scales of 2/3. A crop view at 660,240 to
        // 1260,840 then maps to Rect(440,160,840,560).
        float scaleX = (float) width / mContainer.getWidth();
        float scaleY = (float) height / mContainer.getHeight();
        return new Rect((int) (mCropView.getLeft() * scaleX), (int) (mCropView.getTop() * scaleY),
                (int) (mCropView.getRight() * scaleX), (int) (mCropView.getBottom() * scaleY));
    }

    /** Runs on the decode thread. */
    private void decode(byte[] data, int width, int height) {
        // Runs on the decode thread and reads the view geometry from there.
        Rect crop = cropInFrame(width, height);
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
                crop.left, crop.top, crop.width(), crop.height(), false);
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // Tries only QR codes and reads their text as UTF-8.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
        try {
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            mHandler.obtainMessage(R.id.decode_succeeded, result.getText()).sendToTarget();
        } catch (ReaderException e) {
            // ZXing throws ReaderException subclasses when no code is found, or when a code fails
            // to decode.
            mHandler.sendEmptyMessage(R.id.decode_failed);
        }
    }
}
