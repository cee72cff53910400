/*
 * Stand-in for the Lua game engine's Java side (the engine itself can't be had). It does only what
 * the game's code asks of the engine: it remembers the running activity, shows a plain view where
 * the GL surface would be and hands its keys on, runs work on a Lua thread, records every call into
 * Lua and every sound it is asked to preload.
 */
package com.lanveria.engine.made;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppActivity extends Activity {
    public static AppActivity mActivity;

    /** The names of the Lua functions called, in order. */
    public static final List<String> LUA_CALLS = Collections.synchronizedList(new ArrayList<String>());

    /** For each call in LUA_CALLS, the Dict table of the function's name as Lua found it. */
    public static final List<Map<String, Object>> LUA_CALL_TABLES = new ArrayList<Map<String, Object>>();

    /** The sound files Lua asked to preload, in order. */
    public static final List<String> PRELOADED_SOUNDS = Collections.synchronizedList(new ArrayList<String>());

    private static final ExecutorService LUA_THREAD = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "LuaThread");
        thread.setDaemon(true);
        return thread;
    });

    /** Where the engine draws; keys that reach it go to onHandleKeyDown. */
    public View mGLView;

    public void CreateApp(Bundle savedInstanceState) {
        mActivity = this;
        onBeforeInitGL(savedInstanceState);
        mGLView = new View(this) {
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                return AppActivity.this.onKeyDown(keyCode, event);
            }
        };
        mGLView.setBackgroundColor(Color.BLACK);
        mGLView.setFocusable(true);
        mGLView.setFocusableInTouchMode(true);
        setContentView(mGLView);
        mGLView.requestFocus();
    }

    protected void onBeforeInitGL(Bundle savedInstanceState) {
    }

    public void runOnLuaThread(Runnable runnable) {
        LUA_THREAD.execute(runnable);
    }

    public static void call_lua(String functionName) {
        synchronized (LUA_CALLS) {
            LUA_CALLS.add(functionName);
            LUA_CALL_TABLES.add(Dict.copyOf(functionName));
        }
    }

    /** Called by the engine when Lua calls into Java. */
    public void OnLuaCall() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return onHandleKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    protected boolean onHandleKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    protected void showDialog(String title, String text) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
    }

    public static void terminateProcess() {
        Process.killProcess(Process.myPid());
        System.exit(0);
    }

    /** The folder the engine loads pictures from. */
    public String getImagePath() {
        File dir = new File(getFilesDir(), "images");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static void preloadBackgroundMusic(String path) {
        PRELOADED_SOUNDS.add(path);
    }

    public static void preloadEffect(String path) {
        PRELOADED_SOUNDS.add(path);
    }
}
