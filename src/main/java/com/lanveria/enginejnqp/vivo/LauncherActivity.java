/*
 * Launcher activity that goes fullscreen, sets notch handling from a string resource, then gates
 * entry to the game. If no privacy consent is stored, it shows a PrivacyDialog, whose confirm and
 * cancel paths call onConfirmPrivacy or onCancelPrivacy. Confirming saves the flag and continues.
 * Cancelling saves refusal and kills the process. After consent, checkSettings warns when the
 * global "always finish activities" developer option is on, and otherwise starts the Game activity
 * and finishes itself. The privacyDialog field is shared state that keeps at most one dialog open
 * and is cleared on dismiss and on destroy.
 */
package com.lanveria.enginejnqp.vivo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import com.lanveria.app.PrivacyDialog;
import com.lanveria.notch.NotchUtils;

public class LauncherActivity extends Activity {

    private void checkSettings() {
        // The setting defaults to 0 when absent, and only the value 1 triggers the warning dialog.
        int result = Settings.Global.getInt(getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0);
        if (result == 1) {
            new AlertDialog.Builder(this).setMessage("由于您已开启“不保留活动”，导致部分功能无法正常使用，我们建议您点击左下方“设置”按钮，在“开发者选项”中关闭“不保留活动”功能").setNegativeButton("取消", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    gotoGame();
                }
            }).setPositiveButton("设置", new DialogInterface.OnClickListener() {

                // The settings button only opens developer options and does not start the game, so
                // the launcher stays on screen.
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                    startActivity(intent);
                }
            }).create().show();
        } else {
            gotoGame();
        }

    }

    private void exit() {
        Process.killProcess(Process.myPid());
        System.exit(0);
    }

    private void gotoGame() {
        try {
            // Game is loaded by name. If loading or starting fails, the exception is only printed
            // and the launcher still finishes below.
            Class clazz = Class.forName("com.lanveria.enginejnqp.vivo.Game");
            Intent intent = new Intent(this, clazz);
            startActivity(intent);
        } catch(Exception e) {
            e.printStackTrace();
        }
        // A zero transition makes the switch to the game instant before finish() removes the
        // launcher.
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // System bars are hidden again each time the window regains focus, such as after a
            // dialog closes.
            NotchUtils.getInstance().hideSystemUi(getWindow());
        }
    }
    private void initView() {
        if (loadPrivacyChecked()) {
            checkSettings();
        } else {
            showPrivacyDialog();
        }
    }

    private boolean loadPrivacyChecked() {
        SharedPreferences sharedPreferences = getSharedPreferences("PrivacyConfig", MODE_PRIVATE);
        // The default of false means a first run, with no stored key, shows the privacy dialog.
        return sharedPreferences.getBoolean("checked_5.9.86", false);
    }

    private void savePrivacyChecked(boolean checked) {
        SharedPreferences.Editor editor = getSharedPreferences("PrivacyConfig", MODE_PRIVATE).edit();
        editor.putBoolean("checked_5.9.86", checked);
        // commit() writes synchronously, so the refusal saved in onCancelPrivacy is stored before
        // exit() kills the process.
        editor.commit();
    }


    public void dismissPrivacyDialog() {
        if (privacyDialog != null) {
            privacyDialog.dismiss();
            // Nulling the field makes repeated dismiss calls harmless and lets showPrivacyDialog
            // create a new dialog later.
            privacyDialog = null;
        }
    }

    public void onCancelPrivacy() {
        dismissPrivacyDialog();
        savePrivacyChecked(false);
        exit();
    }

    public void onConfirmPrivacy() {
        dismissPrivacyDialog();
        savePrivacyChecked(true);
        checkSettings();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this runs before
        // setContentView and even before super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        // Only the exact string "false" disables the switch; any other value, such as "False",
        // enables it.
        boolean notchSwitch = getResources().getString(R.string.lanveria_display_cutout_mode).equals("false") ? false : true;
        NotchUtils.getInstance().setNotchSwitch(notchSwitch);
        NotchUtils.getInstance().setNotchEnable(getWindow(), true);
        setContentView(R.layout.dfqp_launcher);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissPrivacyDialog();
    }

    public void showPrivacyDialog() {
        // The null check stops a second dialog from stacking on an open one.
        if (privacyDialog == null) {
            privacyDialog = new PrivacyDialog(this);
            privacyDialog.show();
        }
    }

    private PrivacyDialog privacyDialog;
}
