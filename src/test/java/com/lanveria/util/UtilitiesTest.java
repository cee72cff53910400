/*
 * Robolectric tests for the helpers that report to Lua or act on the device. Most tests start a
 * game through LuaSupport, call one helper and let the main looper run. They then check the event
 * string Lua got, or the effect on broadcast receivers, bitmaps, files, permissions or the clock.
 * ContactsProvider is registered under the contacts authority so the contacts helper reads its
 * fixed rows, and the two frame-rate tests use no game and only watch how FPSController moves
 * SystemClock.uptimeMillis.
 */
package com.lanveria.util;

import static com.lanveria.enginejnqp.vivo.LuaSupport.awaitLuaEvent;
import static com.lanveria.enginejnqp.vivo.LuaSupport.luaEvent;
import static com.lanveria.enginejnqp.vivo.LuaSupport.startGame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;

import com.lanveria.app.AppStartDialog;
import com.lanveria.engine.made.AppActivity;
import com.lanveria.engine.made.SystemInfo;
import com.lanveria.enginejnqp.vivo.Game;
import com.lanveria.entity.common.FPSController;
import com.lanveria.extension.Contacts;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** The helpers Lua calls for battery, contacts, sounds, screenshots, files, frames and permissions. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilitiesTest {

    /**
     * Answers every query with the same four rows, in whatever column order the caller projects;
     * MatrixCursor.addRow throws if the projection does not have exactly four columns. The test
     * expects the contacts helper to keep only the first and fourth rows: the third has a null
     * name and the second a short service number.
     */
    public static class ContactsProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // The leading +86 must be stripped: the helper reports this number as 13800000000.
            cursor.addRow(new Object[]{"张三", "zhang", 1, "+8613800000000"});
            cursor.addRow(new Object[]{"李四", "li", 2, "10086"});
            cursor.addRow(new Object[]{null, "", 3, "13900000000"});
            cursor.addRow(new Object[]{"王五", "wang", 4, "13700000000"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void batteryLevelIsToldToLuaOnce() throws Exception {
        Game game = startGame();
        // Level 45 on a scale of 50 is reported as a percentage: 45 * 100 / 50 = 90.
        game.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50));
        BatteryUtil.getBatteryLevel("onBattery");
        ShadowLooper.idleMainLooper();
        assertEquals("{\"Level\":90}", luaEvent("onBattery"));
        // The lookup must be one-shot: once it has reported, no receiver of BatteryUtil or of a
        // class nested in it may stay registered, which the name-prefix check covers.
        assertTrue(shadowOf(game.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(wrapper -> wrapper.broadcastReceiver.getClass().getName().startsWith(BatteryUtil.class.getName())));

        // A sticky intent with neither level nor scale must yield an empty event string, not a
        // number.
        game.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        BatteryUtil.getBatteryLevel("onBatteryFailed");
        ShadowLooper.idleMainLooper();
        assertEquals("", luaEvent("onBatteryFailed"));
    }

    @Test
    public void contactsWithMobileNumbersAndNamesAreToldToLua() throws Exception {
        startGame();
        // Binds the provider to the com.android.contacts authority, so queries on contact URIs
        // reach it.
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        new Contacts().execute("onContacts");
        // contract_list holds the list as a JSON string, so it is read with getString and parsed a
        // second time.
        JSONArray list = new JSONArray(new JSONObject(awaitLuaEvent("onContacts")).getString("contract_list"));
        assertEquals(2, list.length());
        assertEquals("13800000000", list.getJSONObject(0).getString("phone_number"));
        assertEquals("张三", list.getJSONObject(0).getString("name"));
        assertEquals("王五", list.getJSONObject(1).getString("name"));
    }

    @Test
    public void preloadSoundsThenTellLuaAndCloseTheSplash() throws Exception {
        Game game = startGame();
        // The null music entry is skipped; the preloaded list keeps music before effects, as the
        // assert below expects.
        new ThreadUtil().doPreloadSound("{\"music\":[\"bg.mp3\",null],\"effect\":[\"click.ogg\"]}");
        // Polls for up to about 2 s, 100 rounds of 20 ms, running the main looper each round, and
        // stops as soon as no AppStartDialog is still showing.
        for (int i = 0; i < 100 && ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AppStartDialog && d.isShowing()); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(java.util.Arrays.asList("bg.mp3", "click.ogg"), AppActivity.PRELOADED_SOUNDS);
        // preloadSound must reach Lua with an empty payload.
        assertEquals("", luaEvent("preloadSound"));
        luaEvent("splashScreenFinish");
    }

    @Test
    public void screenshotAndBitmapsAreSavedAsPictures() {
        Game game = startGame();
        String shot = ScreenShotUtil.saveScreenShot("shot.png");
        Bitmap saved = BitmapFactory.decodeFile(shot);
        // The screenshot file decodes to the width of the window's decor view.
        assertEquals(game.getWindow().getDecorView().getWidth(), saved.getWidth());

        Bitmap red = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // Scaling keeps the aspect ratio inside the 100x100 bound: 400x200 is scaled by 0.25 to
        // 100x50.
        Bitmap small = ScreenShotUtil.compress(red, 100, 100);
        assertEquals(100, small.getWidth());
        assertEquals(50, small.getHeight());
        String dir = SystemInfo.getOuterStoragePath() + "/";
        String jpeg = ScreenShotUtil.saveBitmap(small, dir, "small.jpg");
        assertEquals(50, BitmapFactory.decodeFile(jpeg).getHeight());
        // An empty file name makes saveBitmap return null instead of a path.
        assertNull(ScreenShotUtil.saveBitmap(small, dir, ""));
        File png = ScreenShotUtil.saveBitmapAsFile(red, "red.png");
        // PNG is lossless, so a sampled pixel must come back exactly red.
        assertEquals(Color.RED, BitmapFactory.decodeFile(png.getPath()).getPixel(10, 10));
    }

    @Test
    public void sdCardFoldersAndFilesAreCreatedAndDeleted() throws Exception {
        startGame();
        String root = SDCardUtil.getExternalStorageRootDirectory() + "/game/";
        SDCardUtil.createDirectoryIfNotExist(root + "a/b");
        File file = SDCardUtil.createFileIfNotExist(root + "a/b/c.txt");
        assertTrue(file.isFile());
        assertFalse(SDCardUtil.deleteFile(root + "missing.txt"));
        // clearDirectory deletes the file two levels down but keeps the folder it was given.
        assertTrue(SDCardUtil.clearDirectory(root + "a"));
        assertFalse(file.exists());
        assertTrue(new File(root + "a").isDirectory());
        assertTrue(SDCardUtil.deleteDirectory(root));
        assertFalse(new File(root).exists());
        // Deleting a folder that no longer exists returns false.
        assertFalse(SDCardUtil.deleteDirectory(root));
    }

    @Test
    public void framesAreHeldToTheSetRate() {
        FPSController.setFPS(30);
        FPSController.onSurfaceCreated();
        long start = SystemClock.uptimeMillis();
        // At 30 fps the 29 frames after onSurfaceCreated pass without waiting, leaving
        // uptimeMillis unchanged; the 30th waits at least 30 ms.
        for (int i = 0; i < 29; i++) {
            FPSController.onDrawFrame();
        }
        assertEquals(start, SystemClock.uptimeMillis());
        FPSController.onDrawFrame();
        assertTrue(SystemClock.uptimeMillis() - start >= 30);

        // Changing the rate without calling onSurfaceCreated again must not make the very next
        // frame wait.
        FPSController.setFPS(60);
        start = SystemClock.uptimeMillis();
        FPSController.onDrawFrame();
        assertEquals(start, SystemClock.uptimeMillis());
    }

    @Test
    public void slowFramesStillSleepOffTheRestOfTheFrame() throws Exception {
        // 30 frames of 75 ms add up to more than 2^31 ns.
        FPSController.setFPS(5);
        FPSController.onSurfaceCreated();
        for (int i = 0; i < 29; i++) {
            Thread.sleep(75);
            FPSController.onDrawFrame();
        }
        Thread.sleep(75);
        long start = SystemClock.uptimeMillis();
        FPSController.onDrawFrame();
        // The 30th frame must still wait at least 100 ms after the 2.25 s of real sleeps above (30
        // × 75 ms).
        assertTrue(SystemClock.uptimeMillis() - start >= 100);
    }

    @Test
    public void permissionIsAskedForOnlyWhenMissing() {
        Game game = startGame();
        String[] list = {Manifest.permission.READ_CONTACTS};
        // Without a grant both checks return false, and the request recorded afterwards must carry
        // the given list and request code 1303.
        assertFalse(PermissionUtil.checkPrimissionValid(Manifest.permission.READ_CONTACTS, list, 1303));
        assertFalse(PermissionUtil.checkPrimission(Manifest.permission.READ_CONTACTS, list, 1303));
        assertArrayEquals(list, shadowOf(game).getLastRequestedPermission().requestedPermissions);
        assertEquals(1303, shadowOf(game).getLastRequestedPermission().requestCode);

        // Granting at the application level is enough for both checks to pass.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        assertTrue(PermissionUtil.checkPrimission(Manifest.permission.READ_CONTACTS, list, 1303));
        assertTrue(PermissionUtil.checkPrimissionValid(Manifest.permission.READ_CONTACTS, list, 1303));
    }
}
