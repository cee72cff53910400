/*
 * Singleton that connects QR code creation and scanning to the game. createQR parses a JSON
 * request, optionally loads a logo, and hands the work to QRCreator. Both the creator's listener
 * callback and any exception lead to responseCreateQR, which sends an isSuccess JSON with message
 * code 1270. scanQR starts CaptureActivity for a result. responseScanQR sends scan outcomes with
 * code 1271. Replies go straight to Game's handler, and Game.mActivity must be set before scanning
 * or before creating a code with an icon.
 */
package com.lanveria.entity.QRUtil;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;

import com.lanveria.app.debug.Log;
import com.lanveria.enginejnqp.vivo.Game;
import com.lanveria.enginejnqp.vivo.R;
import com.tallalix.zxing.activity.CaptureActivity;
import com.tallalix.zxing.createQR.IQRCreatorListener;
import com.tallalix.zxing.createQR.QRCreator;

import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class QRUtil {

    private static QRUtil instance = null;

    private QRUtil() {
        createListener();
    }

    /**
     * The unsynchronized null check skips locking once the instance exists, and initInstance
     * rechecks under the lock so only one instance is built.
     */
    public static QRUtil getInstance() {
        if (instance == null) {
            initInstance();
        }
        return instance;
    }

    private static synchronized void initInstance() {
        if (instance == null) {
            instance = new QRUtil();
        }
    }

    private void createListener() {
        // The listener is created once per instance and reused for every createQR call.
        m_IQRCreatorListener = new IQRCreatorListener() {

            @Override
            public void onCreateQRCallBack(boolean isCreateSucceed) {
                responseCreateQR(isCreateSucceed);
            }};
    }

    private void responseCreateQR(boolean isCreateSucceed) {
    	Log.v("QRUtil", "responseCreateQR = " + isCreateSucceed);
        JSONObject json = new JSONObject();
        try {
            json.put("isSuccess", isCreateSucceed?1:0);
            Message msg = Message.obtain();
            msg.what = 1270;
            msg.obj = json.toString();
            // handleMessage is called directly, so the game handles the reply on the current
            // thread instead of through the message queue.
            Game.getGameHandler().handleMessage(msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void responseScanQR(boolean isSuccess, String data) {
        Log.v("QRUtil", "responseScanQR = " + isSuccess + " data = " + data);
        try {
            Message msg = Message.obtain();
            msg.what = 1271;
            TreeMap<String, Object> treeMap = new TreeMap<String, Object>();
            treeMap.put("isSuccess", isSuccess?1:0);
            // A null data value omits the key, so a failed scan with no data sends only isSuccess
            // set to 0.
            if (data != null) {
                treeMap.put("data", data);
            }
            msg.obj = (new JSONObject(treeMap)).toString();
            Game.getGameHandler().handleMessage(msg);
        } catch (Exception e) {
        }
    }

    public void createQR(String qrContent) {
        try {
            JSONObject json = new JSONObject(qrContent);
            String qrFilePath = json.optString("imagePath");
            String tickString = json.optString("extParams");
            // Missing keys fall back to optInt's 0 and optBoolean's false, so an omitted needIcon
            // produces a code with no logo.
            int sideLength = json.optInt("sideLength");
            boolean isNeedIcon = json.optBoolean("needIcon");
            Log.v("QRUtil", "createQR params = " + json.toString());
         // 传入logo图片，为null表示中央不加图片
    		Bitmap qrBitmap = isNeedIcon?BitmapFactory.decodeResource(Game.mActivity.getResources(), R.drawable.push):null;
    		QRCreator.getInstance().createQR(tickString, sideLength, qrFilePath, qrBitmap, m_IQRCreatorListener);
        } catch (Exception e) {
            // Malformed JSON or an exception thrown by the creator is reported as a failed
            // creation through the same 1270 reply.
            responseCreateQR(false);
        }
    }

    public void scanQR() {
        Intent intent = new Intent();  
        intent.setClass(Game.mActivity, CaptureActivity.class); 
        // 4102 is the request code that identifies this scan's result when it returns to the
        // activity.
        Game.mActivity.startActivityForResult(intent, 4102);
    }

    private IQRCreatorListener m_IQRCreatorListener = null;
}
