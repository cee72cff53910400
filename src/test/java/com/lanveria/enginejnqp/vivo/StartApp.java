/*
 * Runs the app under Robolectric with native graphics on an 800-by-480 landscape mdpi screen and
 * dumps what is visible. show() prints each non-empty visible text and paints every open window
 * into one PNG. start() captures the launcher and, only when the start.confirm property is true,
 * confirms and captures Game built from the intent the launcher started. demo() captures another
 * activity in the same way.
 */
package com.lanveria.enginejnqp.vivo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The README's start command, not part of the test run: starts the app from LauncherActivity under
 * Robolectric, prints the texts on screen and writes target/screen.png. With -Dstart.confirm=true
 * the player then agrees and the game's first screen goes to target/screen-game.png. demo() starts
 * the voice/video SDK's demo screen instead.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        ShadowLooper.idleMainLooper();
        show("target/screen.png");
        // Boolean.getBoolean reads a system property that is false when unset, so a plain run
        // stops after the first picture.
        if (!Boolean.getBoolean("start.confirm")) {
            return;
        }
        // The player agrees; the launcher starts Game and closes.
        launcher.get().onConfirmPrivacy();
        // The intent the launcher started is reused, so Game gets whatever it carries.
        Intent game = shadowOf(launcher.get()).getNextStartedActivity();
        launcher.destroy();
        // Set as LuaSupport.startGame does before building Game.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildActivity(Game.class, game).setup();
        ShadowLooper.idleMainLooper();
        show("target/screen-game.png");
    }

    /** The voice/video SDK's demo screen, to target/screen-demo.png. */
    @Test
    public void demo() throws Exception {
        Robolectric.buildActivity(com.lanveria.videosdk.MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        show("target/screen-demo.png");
    }

    private static void show(String file) throws Exception {
        System.out.println("screen " + file + ":");
        // Copies the private mViews list of window roots, so sorting does not reorder the
        // framework's own list.
        List<View> roots = new ArrayList<>(ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews"));
        // The activity's window first, its dialogs over it.
        roots.sort(Comparator.comparingInt(root -> ((WindowManager.LayoutParams) root.getLayoutParams()).type));
        // The lowest window type, the activity's own window, sets the bitmap size. There must be
        // at least one window, or get(0) throws.
        View screen = roots.get(0);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        for (View root : roots) {
            printTexts(root);
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            canvas.save();
            // Adds half the size difference to each window's location to centre it. For example, a
            // 600-by-300 dialog at 0,0 over an 800-by-480 screen is drawn from 100,90.
            canvas.translate(at[0] + (screen.getWidth() - root.getWidth()) / 2f, at[1] + (screen.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restore();
        }
        File png = new File(file);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("written: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // Skips a hidden view together with its whole subtree. Buttons are TextViews, so their
        // labels print too.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
