/*
 * Robolectric tests that drive the game's Lua bridge to download a file, unpack a zip, hand an APK
 * to the installer, and take, crop and upload pictures. setUp starts a fresh Game, a loopback HTTP
 * server with two fixed bodies, and an UploadServer that stores what it receives under the game's
 * cache folder; tearDown stops both servers. Each test sends a JSON request with luaCall and plays
 * the camera, album and crop screens itself by feeding results back through
 * shadowOf(game).receiveResult. It then reads the outcome from the Lua event named in the request
 * with awaitLuaEvent, or from the files written to disk.
 */
package com.lanveria.app.file;

import static com.lanveria.enginejnqp.vivo.LuaSupport.awaitLuaEvent;
import static com.lanveria.enginejnqp.vivo.LuaSupport.luaCall;
import static com.lanveria.enginejnqp.vivo.LuaSupport.startGame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.lanveria.customerservice.ImageGallery;
import com.lanveria.enginejnqp.vivo.Game;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stub.server.UploadServer;

/** Downloads, unzip and APK install; pictures chosen, cropped and uploaded. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilesAndImagesTest {
    /**
     * Serves only /file.bin and /pack.zip, answering every other path with 404.
     */
    private HttpServer files;
    /**
     * Tests inspect what this server stored by reading files from uploadFolder; the first upload
     * in a test is expected as upload-1.
     */
    private UploadServer uploads;
    private String filesUrl;
    private String uploadUrl;
    /**
     * Lives under the game's cache directory, so it belongs to the game started for this test.
     */
    private File uploadFolder;
    private Game game;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps its folders in a static cache; each test has new folders.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        game = startGame();
        // The zip is built once in memory with the single entry res/level1.txt, so a successful
        // unpack shows up as that file under the target folder.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("res/level1.txt"));
            out.write("level one".getBytes(StandardCharsets.UTF_8));
        }
        files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        files.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only the two known paths get a body; any other path leaves body null.
            byte[] body = path.equals("/file.bin") ? "hello file".getBytes(StandardCharsets.UTF_8)
                    : path.equals("/pack.zip") ? zip.toByteArray() : null;
            // A null body sends 404 with length -1, which means no response body; the missing-file
            // half of the download test depends on this.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            // Closing here ends the exchange for both the 200 and the 404 case.
            exchange.close();
        });
        files.start();
        filesUrl = "http://127.0.0.1:" + files.getAddress().getPort();
        uploadFolder = new File(game.getCacheDir(), "uploads");
        uploads = new UploadServer(0, uploadFolder);
        // start returns the port the upload server bound, which becomes part of the upload URL.
        uploadUrl = "http://127.0.0.1:" + uploads.start() + "/upload";
    }

    @After
    public void tearDown() {
        files.stop(0);
        uploads.stop();
    }

    /**
     * Resolves a name against the game's files directory, so path("dl/file.bin") gives the
     * absolute path <filesDir>/dl/file.bin.
     */
    private String path(String name) {
        return new File(game.getFilesDir(), name).getAbsolutePath();
    }

    @Test
    public void downloadWritesTheFileAndTellsLua() throws Exception {
        // The two %s slots take the URL and the save path; callLuaEvent names the event the test
        // then waits for.
        String data = "{\"httpUrl\":\"%s\",\"savePath\":\"%s\",\"timeout\":5,\"callLuaEvent\":\"onDownload\"}";
        luaCall(game, 1219, String.format(data, filesUrl + "/file.bin", path("dl/file.bin")));
        JSONObject result = new JSONObject(awaitLuaEvent("onDownload"));
        assertEquals(1, result.getInt("isSuccess"));
        assertEquals("hello file", new String(Files.readAllBytes(new File(path("dl/file.bin")).toPath()), StandardCharsets.UTF_8));

        // Reuses the template, but renames the event to onMissing so the failure result is awaited
        // apart from the earlier success.
        luaCall(game, 1219, String.format(data, filesUrl + "/missing", path("dl/missing")).replace("onDownload", "onMissing"));
        assertEquals(0, new JSONObject(awaitLuaEvent("onMissing")).getInt("isSuccess"));
        // A failed download must leave nothing at the save path.
        assertFalse(new File(path("dl/missing")).exists());
    }

    @Test
    public void zipIsDownloadedAndUnpacked() throws Exception {
        // This request names no Lua event, so the test instead polls the file system, up to 250
        // times at 20 ms, about 5 seconds in all.
        luaCall(game, 1220, String.format("{\"httpUrl\":\"%s\",\"savePath\":\"%s\",\"timeout\":5}", filesUrl + "/pack.zip", path("unz")));
        File unpacked = new File(path("unz/res/level1.txt"));
        for (int i = 0; i < 250 && !unpacked.isFile(); i++) {
            Thread.sleep(20);
        }
        // isFile turns true as soon as the file is created, so the extra 50 ms gives the unpacker
        // time to finish writing before the content is read.
        Thread.sleep(50);
        assertEquals("level one", new String(Files.readAllBytes(unpacked.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void apkIsHandedToTheInstaller() {
        // update.apk is never created; the test checks only the Intent that is built for the path.
        luaCall(game, 1240, String.format("{\"newApkPath\":\"%s\"}", path("update.apk")));
        Intent install = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // A file directly under filesDir maps to this FileProvider authority with the files root,
        // so <filesDir>/update.apk becomes .../files/update.apk.
        assertEquals("content://com.lanveria.enginejnqp.vivo.fileprovider/files/update.apk", install.getDataString());
        // Without the read grant, the installer could not open the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /**
     * Stands in for the crop screen: it checks the crop action, then answers RESULT_OK with a
     * 20x20 bitmap in the data extra for the game to save and upload.
     */
    private Intent cropAndUpload(ShadowActivity.IntentForResult crop) throws Exception {
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        Bitmap cropped = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        shadowOf(game).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        return crop.intent;
    }

    @Test
    public void headImageFromTheCameraIsCroppedSquareAndUploaded() throws Exception {
        luaCall(game, 813, String.format("{\"uploadUrl\":\"%s\",\"callLuaEvent\":\"onHead\"}", uploadUrl));
        // Item 0 of the chooser dialog is the camera; the feedback test picks item 1, the album.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The camera path first asks for the camera permission with code 1300, and the test grants
        // it by calling onRequestPermissionsResult directly.
        assertEquals(1300, shadowOf(game).getLastRequestedPermission().requestCode);
        game.onRequestPermissionsResult(1300, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});

        ShadowActivity.IntentForResult camera = shadowOf(game).getNextStartedActivityForResult();
        // The camera is started with request code 4097, and its EXTRA_OUTPUT URI is kept to
        // compare with the crop input.
        assertEquals(4097, camera.requestCode);
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A null result Intent is enough, because the photo is expected at the EXTRA_OUTPUT URI.
        shadowOf(game).receiveResult(camera.intent, Activity.RESULT_OK, null);

        ShadowActivity.IntentForResult crop = shadowOf(game).getNextStartedActivityForResult();
        // The head crop must take the camera's output URI and ask for aspectX 1, a square crop.
        assertEquals(photo, crop.intent.getData());
        assertEquals(1, crop.intent.getIntExtra("aspectX", 0));
        cropAndUpload(crop);

        JSONObject result = new JSONObject(awaitLuaEvent("onHead"));
        assertEquals(1, result.getInt("isSuccess"));
        // The server's JSON reply names the stored file, and the bytes saved at imagePath must
        // equal upload-1 byte for byte.
        assertEquals("upload-1", new JSONObject(result.getString("response")).getString("name"));
        assertArrayEquals(Files.readAllBytes(new File(result.getString("imagePath")).toPath()),
                Files.readAllBytes(new File(uploadFolder, "upload-1").toPath()));
    }

    @Test
    public void feedbackPictureFromTheAlbumIsUploaded() throws Exception {
        luaCall(game, 1246, String.format("{\"uploadUrl\":\"%s\",\"callLuaEvent\":\"onFeedback\"}", uploadUrl));
        // The album path starts its picker without a permission step.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult album = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(4098, album.requestCode);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(game).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(picked));

        ShadowActivity.IntentForResult crop = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(picked, crop.intent.getData());
        // Unlike the head image, the feedback crop sets no aspect ratio.
        assertFalse(crop.intent.hasExtra("aspectX"));
        cropAndUpload(crop);
        assertEquals(1, new JSONObject(awaitLuaEvent("onFeedback")).getInt("isSuccess"));
    }

    @Test
    public void pictureIsUploadedOrTheFailureToldToLua() throws Exception {
        Files.write(new File(path("shot.jpg")).toPath(), new byte[]{1, 2, 3});
        String data = "{\"imagePath\":\"%s\",\"uploadUrl\":\"%s\",\"callLuaEvent\":\"%s\"}";
        luaCall(game, 1247, String.format(data, path("shot.jpg"), uploadUrl, "onUpload"));
        assertEquals(1, new JSONObject(awaitLuaEvent("onUpload")).getInt("isSuccess"));
        assertEquals(3, new File(uploadFolder, "upload-1").length());

        // With the upload server stopped, the second upload cannot connect and must report
        // isSuccess 0.
        uploads.stop();
        luaCall(game, 1247, String.format(data, path("shot.jpg"), uploadUrl, "onUploadFailed"));
        assertEquals(0, new JSONObject(awaitLuaEvent("onUploadFailed")).getInt("isSuccess"));
    }

    @Test
    public void customerServicePicturesReachLua() throws Exception {
        Uri picked = Uri.parse("content://media/external/images/media/9");
        // Registers content for the picked URI so that the game can copy exactly the bytes 9, 8, 7
        // from it.
        shadowOf(game.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[]{9, 8, 7}));
        // ImageGallery is called directly, without luaCall; its album request uses code 100 and
        // its camera request uses code 101.
        ImageGallery.pickFromAlbum(path("cs/picked.png"));
        ShadowActivity.IntentForResult album = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(100, album.requestCode);
        shadowOf(game).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // Runs the work the result posts to the main thread before the test waits for the Lua
        // event.
        ShadowLooper.idleMainLooper();
        JSONObject result = new JSONObject(awaitLuaEvent("onCustomerServiceCallBack"));
        assertEquals(1, result.getInt("isSuccess"));
        assertArrayEquals(new byte[]{9, 8, 7}, Files.readAllBytes(new File(result.getString("imagePath")).toPath()));

        ImageGallery.takePhoto(path("cs/camera.jpg"));
        ShadowActivity.IntentForResult camera = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(101, camera.requestCode);
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes one byte to the output URI, as a real camera app would, before reporting success.
        try (OutputStream out = game.getContentResolver().openOutputStream(photo)) {
            out.write(5);
        }
        shadowOf(game).receiveResult(camera.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        JSONObject shot = new JSONObject(awaitLuaEvent("onCustomerServiceCallBack"));
        assertEquals(1, shot.getInt("isSuccess"));
        // The camera result reports the path passed to takePhoto itself.
        assertEquals(path("cs/camera.jpg"), shot.getString("imagePath"));
    }
}
