package com.tallalix.zxing.activity;

import android.app.Activity;

/**
 * Shell: compiles only; the QR issue completes it.
 */
public class CaptureActivity extends Activity {
}
