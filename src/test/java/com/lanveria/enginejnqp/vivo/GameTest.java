/*
 * Robolectric tests of the Game activity: the boot splash and loading dialog, Lua requests routed
 * through luaCall, handler messages, keys and activity callbacks turned into Lua events, timers,
 * dialogs, vibration, permissions, lifecycle and the crash log. The Lua side is seen through
 * LuaSupport, where luaEvent reads the payload of a named event, AppActivity.LUA_CALLS records
 * calls and drainLua flushes pending ones. Much of Game's work is posted to its static
 * gameHandler, so many checks idle the main looper, some by a set time, before asserting. Tests
 * that need lifecycle control use startGame(null) to get the ActivityController.
 */
package com.lanveria.enginejnqp.vivo;

import static com.lanveria.enginejnqp.vivo.LuaSupport.drainLua;
import static com.lanveria.enginejnqp.vivo.LuaSupport.luaCall;
import static com.lanveria.enginejnqp.vivo.LuaSupport.luaEvent;
import static com.lanveria.enginejnqp.vivo.LuaSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.Process;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanveria.app.AppStartDialog;
import com.lanveria.app.LanveriaApplication;
import com.lanveria.app.common.LanveriaProgressDialog;
import com.lanveria.app.common.LoadingSceneDialog;
import com.lanveria.app.debug.CrashHandler;
import com.lanveria.engine.made.AppActivity;
import com.lanveria.engine.made.Dict;
import com.lanveria.extension.Clipboard;
import com.lanveria.widget.LoadingDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

    /**
     * Scans the shown dialogs from newest to oldest and returns the latest one of the type,
     * including subclasses, or null when none was shown.
     */
    private static Dialog latestDialogOf(Class<? extends Dialog> type) {
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog dialog = ShadowDialog.getShownDialogs().get(i);
            if (type.isInstance(dialog)) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void bootShowsImageSplashWithLoadingTextUntilMessage3ThenLuaHearsSplashFinished() throws Exception {
        Game game = startGame();
        // Starting the game must register it as the static AppActivity.mActivity.
        assertSame(game, AppActivity.mActivity);
        assertEquals("1.0", Game.versionName);
        Dialog splash = latestDialogOf(AppStartDialog.class);
        assertTrue(splash.isShowing());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.imageviewpicture).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.tittle).getVisibility());
        Dialog loading = latestDialogOf(LoadingDialog.class);
        // The loading dialog must show this exact text during boot.
        assertEquals("游戏玩命加载中，请稍等片刻~", ((TextView) loading.findViewById(R.id.text)).getText().toString());

        // This one message must close both the splash and the loading dialog, and Lua then hears
        // splashScreenFinish with "true".
        Game.getGameHandler().sendEmptyMessage(Game.HANDLER_CLOSE_START_DIALOG);
        ShadowLooper.idleMainLooper();
        assertFalse(splash.isShowing());
        assertFalse(loading.isShowing());
        assertEquals("true", luaEvent("splashScreenFinish"));
    }

    @Test
    public void splashClosesByItselfAfter120Seconds() {
        Game game = startGame();
        Dialog splash = latestDialogOf(AppStartDialog.class);
        // At 119 seconds the splash is still up; one more second, 120 in all, closes it without
        // any message.
        ShadowLooper.idleMainLooper(119, TimeUnit.SECONDS);
        assertTrue(splash.isShowing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(splash.isShowing());
        luaEvent("splashScreenFinish");
    }

    @Test
    public void luaRequestThroughOnLuaCallReachesGameCases() {
        Game game = startGame();
        // data may be a JSON object or a string holding JSON; "long":1 gives LENGTH_LONG, and
        // without it the toast is LENGTH_SHORT.
        luaCall(game, 1243, "{\"data\":{\"msg\":\"hello\",\"long\":1}}");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        luaCall(game, 1243, "{\"data\":\"{\\\"msg\\\":\\\"short\\\"}\"}");
        assertEquals("short", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());

        luaCall(game, 1306, "{\"data\":\"obj text\"}");
        assertEquals("obj text", ShadowToast.getTextOfLatestToast());

        // An empty request is enough to open the terms-of-service page in a VIEW activity.
        luaCall(game, 1212, "{}");
        assertEquals(Uri.parse("http://www.studio.example/mobile/termsofservice1.html"),
                shadowOf(game).getNextStartedActivity().getData());
    }

    @Test
    public void luaRequestWhoseDataIsNotJsonIsDropped() {
        Game game = startGame();
        // Requests whose body is not JSON are ignored without a toast or an exception.
        luaCall(game, 1243, "msg=hello");
        luaCall(game, 1202, "msg=hello");
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void javaEventsReachLua() throws Exception {
        Game game = startGame();
        // The message's obj string is passed on as the sendFeedback payload unchanged.
        Message relay = Message.obtain(null, 1118, "{\"ticket\":7}");
        Game.getGameHandler().sendMessage(relay);
        ShadowLooper.idleMainLooper();
        assertEquals("{\"ticket\":7}", luaEvent("sendFeedback"));

        // The Bundle's resultCode and openShareChannel reach Lua as isSuccess and shareChannel.
        Message share = Message.obtain(null, 1210);
        Bundle bundle = new Bundle();
        bundle.putInt("resultCode", 1);
        bundle.putString("openShareChannel", "qq");
        share.setData(bundle);
        Game.getGameHandler().sendMessage(share);
        ShadowLooper.idleMainLooper();
        assertEquals("{\"isSuccess\":1,\"shareChannel\":\"qq\"}", luaEvent("openShareAppCallBack"));

        // Back does not finish the game; keys go to Lua as handler events whose id is the Android
        // key code, 4 for BACK and 82 for MENU.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(game.isFinishing());
        assertEquals(4, new JSONObject(luaEvent("handler")).getInt("id"));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals(82, new JSONObject(luaEvent("handler")).getInt("id"));

        // Activity results are forwarded as handler id 1225 with both codes in data.
        game.onActivityResult(77, 5, null);
        JSONObject result = new JSONObject(luaEvent("handler"));
        assertEquals(1225, result.getInt("id"));
        assertEquals(77, result.getJSONObject("data").getInt("onRequestCode"));
        assertEquals(5, result.getJSONObject("data").getInt("onResultCode"));

        // onNewIntent passes the action and the full data URI string to Lua.
        game.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("lanveria://ddz/?boyaadfqpcode=42")));
        JSONObject intent = new JSONObject(luaEvent("onNewIntent"));
        assertEquals(Intent.ACTION_VIEW, intent.getString("action"));
        assertEquals("lanveria://ddz/?boyaadfqpcode=42", intent.getString("data"));
    }

    @Test
    public void timersFireOnceToLuaUnlessCleared() {
        startGame();
        // Three timers of 1000 ms are set and 1600 is cleared; after one second exactly one timer
        // event reaches Lua, the published Id is 1500, and nothing is left queued for 999.
        Game.SetTimeout(1500, 1000);
        Game.SetTimeout(1600, 1000);
        Game.SetTimeout(999, 1000);
        Game.ClearTimeout(1600);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        drainLua();
        assertEquals(1, Collections.frequency(AppActivity.LUA_CALLS, "event_system_timer"));
        assertEquals(1500, Dict.getInt("SystemTimer", "Id"));
        assertFalse(Game.getGameHandler().hasMessages(999));
    }

    @Test
    public void brightnessAndOrientationFollowLua() {
        Game game = startGame();
        luaCall(game, 1202, "{\"data\":{\"brightness\":0.5}}");
        assertEquals(0.5f, game.getWindow().getAttributes().screenBrightness, 0.001f);
        // A value of 0.05 is not applied, so the brightness stays at 0.5.
        luaCall(game, 1202, "{\"data\":{\"brightness\":0.05}}");
        assertEquals(0.5f, game.getWindow().getAttributes().screenBrightness, 0.001f);

        luaCall(game, 1275, "{\"data\":{\"isLandscapeState\":false}}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.getRequestedOrientation());
        assertFalse(Game.getIsLandscapeState());
        // Asking for landscape still leaves the requested orientation portrait.
        luaCall(game, 1275, "{\"data\":{\"isLandscapeState\":true}}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.getRequestedOrientation());
    }

    @Test
    public void focusHidesSystemUiAndTellsLua() {
        ActivityController<Game> controller = startGame(null);
        controller.windowFocusChanged(true);
        // Gaining focus must set immersive-sticky system UI and tell Lua with the event's own name
        // as payload.
        assertTrue((controller.get().getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        assertEquals("onWindowFocusChanged", luaEvent("onWindowFocusChanged"));
    }

    @Test
    public void sceneProgressAndLoadingDialogsOpenAndClose() {
        Game game = startGame();
        luaCall(game, 515, "{\"data\":\"进入房间\"}");
        Dialog scene = latestDialogOf(LoadingSceneDialog.class);
        assertTrue(scene.isShowing());
        assertEquals("进入房间", ((TextView) scene.findViewById(R.id.text)).getText().toString());
        // Closing the scene dialog is delayed: it is still showing right after the request and
        // gone after one second.
        luaCall(game, 516, "{}");
        assertTrue(scene.isShowing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(scene.isShowing());

        luaCall(game, 1221, "{\"tips\":\"请稍候\"}");
        Dialog progress = latestDialogOf(LanveriaProgressDialog.class);
        assertEquals("请稍候", ((TextView) progress.findViewById(R.id.text)).getText().toString());
        // The progress dialog closes at once, without idling the looper.
        luaCall(game, 1222, "{}");
        assertFalse(progress.isShowing());

        // With displayTime 2000, the loading dialog closes itself after 2 seconds.
        luaCall(game, 1241, "{\"data\":{\"msg\":\"加载\",\"displayTime\":2000}}");
        Dialog loading = game.mLoadingDialog;
        assertTrue(loading.isShowing());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(loading.isShowing());
        // Without displayTime, it stays open until the close request, which also clears
        // mLoadingDialog to null.
        luaCall(game, 1241, "{\"data\":{\"msg\":\"加载\"}}");
        loading = game.mLoadingDialog;
        luaCall(game, 1242, "{}");
        assertFalse(loading.isShowing());
        assertNull(game.mLoadingDialog);
    }

    @Test
    public void clipboardCopiesAndPastesForLua() {
        startGame();
        // Before anything is copied, the clipboard reads as an empty string.
        assertEquals("", Clipboard.getText());
        Clipboard.setText("房间号 8848");
        assertEquals("房间号 8848", Clipboard.getText());
    }

    @Test
    public void vibrateAndStop() {
        Game game = startGame();
        // With repeat index 0 the pattern repeats, so the vibrator stays on until stopVibrate.
        Game.vibrate(new long[]{0, 100, 50, 100}, 0);
        Vibrator vibrator = (Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        Game.stopVibrate();
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void pauseQueuesExitAndResumeCancelsItAndWakesLua() {
        ActivityController<Game> controller = startGame(null);
        // Pausing queues HANDLER_EXIT_APP, and resuming must remove it.
        controller.pause();
        assertTrue(Game.getGameHandler().hasMessages(Game.HANDLER_EXIT_APP));
        // Old Lua calls are forgotten so that the wake-up event seen next comes from this resume.
        LuaSupport.forgetLuaCalls();
        controller.resume();
        assertFalse(Game.getGameHandler().hasMessages(Game.HANDLER_EXIT_APP));
        luaEvent("java2lua_socketWakeUp");
    }

    @Test
    public void recreatedInANewProcessWithDontKeepActivitiesOnlyWarns() {
        // Always-finish-activities, mounted storage, a null gameHandler and a saved-state Bundle
        // together look like a recreation in a new process, which must only show a warning dialog.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 1);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ReflectionHelpers.setStaticField(Game.class, "gameHandler", null);
        Robolectric.buildActivity(Game.class).setup(new Bundle());
        AlertDialog warning = (AlertDialog) latestDialogOf(AlertDialog.class);
        assertTrue(warning.isShowing());
    }

    @Test
    public void deepLinkCodeIsKeptForLua() throws Exception {
        // The boyaadfqpcode query value is kept as JSON, and a later launch without an Intent
        // resets it to "{}".
        startGame(new Intent(Intent.ACTION_VIEW, Uri.parse("lanveria://ddz/?boyaadfqpcode=abc")));
        assertEquals("abc", new JSONObject(Game.getCallAppParam()).getString("boyaadfqpcode"));
        startGame();
        assertEquals("{}", Game.getCallAppParam());
    }

    @Test
    public void deniedPermissionsAreToldAndStorageDenialEndsTheProcess() {
        Game game = startGame();
        // Denials for 1300 and 1302 each show their own toast after the looper runs, while a
        // denial for 1301 kills the process at once.
        game.onRequestPermissionsResult(1300, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        assertEquals("拍照权限被禁用，请在权限管理修改", ShadowToast.getTextOfLatestToast());
        game.onRequestPermissionsResult(1302, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        assertEquals("电话权限被禁用，请在权限管理修改", ShadowToast.getTextOfLatestToast());
        game.onRequestPermissionsResult(1301, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void missingStorageShowsTheExitDialog() {
        ActivityController<Game> controller = startGame(null);
        controller.pause();
        // Storage removed between pause and resume must raise the exit dialog with the asserted
        // title.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        controller.resume();
        AlertDialog dialog = (AlertDialog) latestDialogOf(AlertDialog.class);
        assertTrue(dialog.isShowing());
        assertEquals("提示", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void debuggableBuildWritesCrashLog() throws Exception {
        // The previous handler is restored in finally so that later tests keep their default.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        LanveriaApplication app = (LanveriaApplication) RuntimeEnvironment.getApplication();
        try {
            // The debuggable flag must be set before onCreate, because that is when the
            // application installs CrashHandler.
            app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
            app.onCreate();
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            assertTrue(handler instanceof CrashHandler);
            // One uncaught exception must leave exactly one log under files/crash that contains
            // its message.
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            File[] logs = new File(app.getFilesDir(), "crash").listFiles();
            assertEquals(1, logs.length);
            assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
