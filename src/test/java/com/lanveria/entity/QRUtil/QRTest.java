/*
 * Tests QR scanning and QR creation end to end. For scanning, scanFor() has Lua ask Game to scan,
 * and the tests either feed the capture activity a synthetic camera frame from frame() or cancel
 * it. The capture result is then handed back to Game, and the tests check what Lua hears. Creation
 * calls QRUtil directly, waits with awaitLuaEvent because its answer arrives from other threads,
 * and decodes the written image with ZXing.
 */
package com.lanveria.entity.QRUtil;

import static com.lanveria.enginejnqp.vivo.LuaSupport.awaitLuaEvent;
import static com.lanveria.enginejnqp.vivo.LuaSupport.luaCall;
import static com.lanveria.enginejnqp.vivo.LuaSupport.luaEvent;
import static com.lanveria.enginejnqp.vivo.LuaSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lanveria.enginejnqp.vivo.Game;
import com.tallalix.zxing.R;
import com.tallalix.zxing.activity.CaptureActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

/** Scanning a QR code for Lua and making one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRTest {

    /** An NV21 camera frame showing text as a QR code in its middle. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        // The code is encoded at 150 by 150, so both preview dimensions must be at least 150 or
        // the drawing below indexes outside the frame.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 150, 150);
        // NV21 is a full luminance plane followed by chroma at half that size. For example, 640 by
        // 480 needs 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // Every luminance byte starts white.
        Arrays.fill(frame, (byte) 255);
        // Chroma is set to the neutral 128, so the frame has no colour.
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        // At 640 by 480 the code's top-left corner lands at 245,165.
        int left = (width - code.getWidth()) / 2;
        int top = (height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Dark modules become black pixels in the luminance plane only.
                    frame[(top + y) * width + left + x] = 0;
                }
            }
        }
        return frame;
    }

    private static ShadowActivity.IntentForResult scanFor(Game game) {
        // Message 1269 must start CaptureActivity for a result with request code 4102. The
        // returned record's intent is what receiveResult later matches.
        luaCall(game, 1269, "{}");
        ShadowActivity.IntentForResult scan = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(4102, scan.requestCode);
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        return scan;
    }

    @Test
    public void scannedCodeIsToldToLua() throws Exception {
        Game game = startGame();
        ShadowActivity.IntentForResult scan = scanFor(game);
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        SurfaceView preview = capture.findViewById(R.id.capture_preview);
        // Calls each surface callback by hand, since the fake holder only collects them. The
        // capture screen then proceeds as if its preview surface had appeared.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        ShadowLooper.idleMainLooper();
        // Reads the private camera so that the frame matches the preview size the camera was set
        // up with.
        Camera camera = ReflectionHelpers.getField(capture, "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frame("room 8848", size.width, size.height));
        // Decoding ends asynchronously. The loop polls up to 250 × 20 ms = 5 s and runs
        // main-looper tasks each time until capture finishes.
        for (int i = 0; i < 250 && !capture.isFinishing(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());

        // Hands the capture result to Game as the answer to its scan. Game must pass it on to Lua
        // as onScanQRCallBack with isSuccess 1 and the decoded text.
        shadowOf(game).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        JSONObject result = new JSONObject(luaEvent("onScanQRCallBack"));
        assertEquals(1, result.getInt("isSuccess"));
        assertEquals("room 8848", result.getString("data"));
    }

    @Test
    public void backCancelsTheScan() throws Exception {
        Game game = startGame();
        ShadowActivity.IntentForResult scan = scanFor(game);
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        // The back view must end the scan with RESULT_CANCELED.
        capture.findViewById(R.id.back).performClick();
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());

        // With null data, Game must still tell Lua isSuccess 0.
        shadowOf(game).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, new JSONObject(luaEvent("onScanQRCallBack")).getInt("isSuccess"));
    }

    @Test
    public void createdCodeIsWrittenAndDecodesBack() throws Exception {
        Game game = startGame();
        // Placed in the app's files directory, so its folder exists.
        File image = new File(game.getFilesDir(), "qr.jpg");
        // The request carries the path, the text to encode in extParams, the side length and
        // needIcon. Only the isSuccess flag comes back to Lua.
        QRUtil.getInstance().createQR("{\"imagePath\":\"" + image + "\",\"extParams\":\"invite=42\",\"sideLength\":300,\"needIcon\":true}");
        assertEquals("{\"isSuccess\":1}", awaitLuaEvent("onCreateQRCallBack"));

        // The saved image must decode to extParams unchanged, even with needIcon set.
        Bitmap bitmap = BitmapFactory.decodeFile(image.getPath());
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        assertEquals("invite=42", new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
    }

    @Test
    public void badRequestsAreToldAsFailures() throws Exception {
        startGame();
        // A path in a folder that does not exist must come back as isSuccess 0.
        QRUtil.getInstance().createQR("{\"imagePath\":\"/no/such/dir/qr.jpg\",\"extParams\":\"x\",\"sideLength\":100}");
        assertEquals("{\"isSuccess\":0}", awaitLuaEvent("onCreateQRCallBack"));
        // Clears the first callback, so the next await cannot be satisfied by it.
        com.lanveria.enginejnqp.vivo.LuaSupport.forgetLuaCalls();
        // Input that is not JSON at all must also come back as a failure.
        QRUtil.getInstance().createQR("not json");
        assertEquals("{\"isSuccess\":0}", awaitLuaEvent("onCreateQRCallBack"));
    }
}
