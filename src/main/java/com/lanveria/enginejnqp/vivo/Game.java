/*
 * Hosts the Lua game engine. Lua requests arrive as Message codes on a single GameHandler and are
 * turned into Android actions such as dialogs, web views, downloads, image picking and brightness
 * changes, with results sent back to Lua through runOnLuaThread. Lifecycle callbacks forward to
 * the SDK helper and Device singletons, switch the signal-strength listeners on and off, and
 * schedule or cancel a delayed process exit. A small timer facility lets callers register message
 * ids from 1000 to 1999 with SetTimeout, and onHandleMessage turns each live one into an
 * event_system_timer call in Lua. gameHandler is static and is created in init() or in onCreate's
 * "don't keep activities" branch, so static helpers that call getGameHandler() need one of those
 * paths to have run first.
 */
package com.lanveria.enginejnqp.vivo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.lanveria.app.AppStartDialog;
import com.lanveria.app.EmbedWebView;
import com.lanveria.app.common.LanveriaProgressDialog;
import com.lanveria.app.common.LoadingSceneDialog;
import com.lanveria.app.common.SDTools;
import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.app.file.FileDownload;
import com.lanveria.app.file.FileUnZip;
import com.lanveria.app.image.ChooseImageHandler;
import com.lanveria.app.image.UploadFeedbackImage;
import com.lanveria.app.sys.SimStrengthPhoneStateListener;
import com.lanveria.app.sys.WifiStrengthBroadcastReceiver;
import com.lanveria.customerservice.IMImageUtils;
import com.lanveria.customerservice.ImageGallery;
import com.lanveria.engine.device.Device;
import com.lanveria.engine.made.Dict;
import com.lanveria.engine.patchupdate.ApkInstall;
import com.lanveria.entity.QRUtil.QRUtil;
import com.lanveria.entity.godsdk.GodSDKHelper;
import com.lanveria.entity.godsdk.GodSDKShareHelper;
import com.lanveria.entity.godsdk.GodSDKWechatHelper;
import com.lanveria.entity.secrecy.SecrecyViewUtil;
import com.lanveria.entity.service.ServiceHelper;
import com.lanveria.entity.statistics.BuglyReport;
import com.lanveria.extension.Clipboard;
import com.lanveria.extension.Telephone;
import com.lanveria.extension.WebPage;
import com.lanveria.notch.NotchUtils;
import com.lanveria.util.ImageTools;
import com.lanveria.util.JsonUtil;
import com.lanveria.util.PhoneUtil;
import com.lanveria.util.SmsUtil;
import com.lanveria.widget.LanveriaToast;
import com.lanveria.widget.LoadingDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Game extends GameActivity {
	private final static String TAG = "Game";
	public static final boolean DEBUG = true;

	// 版本名
	public static String versionName = "";
	// 版本号
	public static int versionCode;

	/**
	 * Set by the last vibrate() call so that stopVibrate() can cancel it; while vibrate() has
	 * never run it stays null and stopVibrate() does nothing.
	 */
	private static Vibrator vib;

	private static Handler gameHandler;
	/**
	 * Half-open range [1000, 2000) of ids that SetTimeout accepts; 2000 itself is rejected, and
	 * message code 2000 in onHandleMessage is a separate command.
	 */
	public static final int TIMEOUT_MSG_ID_BEGIN = 1000;
	public static final int TIMEOUT_MSG_ID_END = 2000;
	/**
	 * Fallback delay that init() uses for HANDLER_CLOSE_START_DIALOG: 120000 ms, so the start
	 * dialog is closed two minutes after init if nothing else has closed it.
	 */
	public static final int CLOSE_START_DIALOG_TIME = 120000;

	public static final int HANDLER_CLOSE_START_DIALOG = 3;
	public static final int HANDLER_EXIT_APP = 4;

	/**
	 * Pending timeout ids, each stored as both key and value; a present key means the delayed
	 * message is still live and must be delivered to Lua. Every access goes through mSyncMsgIds.
	 */
	public static HashMap<Integer, Integer> mTimeoutMsgIds = new HashMap<Integer, Integer>();
	public static Object mSyncMsgIds = new Object();
	public static Object mFeedback = new Object();
	/**
	 * Non-null while a background dialog exists, which stops showBackgroundDialog from stacking a
	 * second one.
	 */
	public static LoadingSceneDialog mBackgroundDialog = null;

	/**
	 * Together with isSetScreenOrientation, this lets changeScreenOrientation apply only the first
	 * request until setIsSetScreenOrientation(false) resets it.
	 */
	public static boolean isLandscapeState = true;
	public static boolean isSetScreenOrientation = false;

	private UploadFeedbackImage uploadFeedImage = null;

	public LoadingDialog mLoadingDialog;

	private AppStartDialog mStartDialog;

	SimStrengthPhoneStateListener simListener;
	TelephonyManager telMgr;
	WifiStrengthBroadcastReceiver wifiReceiver = null;

	public LanveriaProgressDialog progressDialog;

	/**
	 * Becomes true on the first onResume; nothing shown here sets it back to false.
	 */
	public static boolean mIsActivityCreated = false;

	/**
	 * JSON text rebuilt by checkCallAppParam on every onResume from the launching intent.
	 */
	private static String mCallAppParam = "";

	@Override
	public void OnLuaCall() {
		// Runs the base handling first, then has the LuaCallManager singleton start its Lua call.
		super.OnLuaCall();
		LuaCallManager.getInstance().startLuaCall();
	}

	public static void ClearTimeout(int msgId) {
		// Removing the key under the lock means onHandleMessage, which checks the key under the
		// same lock, cannot fire a cleared timer even if its message was already dequeued. An id
		// that was never registered is left untouched.
		synchronized (mSyncMsgIds) {
			if (mTimeoutMsgIds.containsKey(msgId)) {
				mTimeoutMsgIds.remove(msgId);
				getGameHandler().removeMessages(msgId);
			}
		}
	}

	/**
	 * 
	 * @param msgId
	 *            消息的唯一id，必须填写1000-2000之间的msgId
	 * @param delayMs
	 *            延时毫秒数
	 */
	public static void SetTimeout(int msgId, long delayMs) {
		// Ids outside the range are silently ignored; for example, SetTimeout(2000, 50) schedules
		// nothing. Registering an id again before it fires queues a second message, and whichever
		// arrives first removes the key, so the other one skips the timer step.
		if (msgId >= TIMEOUT_MSG_ID_BEGIN && msgId < TIMEOUT_MSG_ID_END) {
			synchronized (mSyncMsgIds) {
				mTimeoutMsgIds.put(msgId, msgId);
			}
			// Posted outside the lock; this needs gameHandler to exist already.
			getGameHandler().sendEmptyMessageDelayed(msgId, delayMs);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Device gets the first chance at the result; when it consumes it, everything below,
		// including super.onActivityResult, is skipped.
		if (Device.getInstance().onActivityResult(requestCode, resultCode, data)) {
			// 如果是第三方处理了，则不用管了。
			return;
		}
		// The SDK helper sees every result that Device did not consume, before the
		// request-specific cases run.
		GodSDKHelper.getInstance().onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 100:
				if (resultCode == RESULT_OK && data != null) {
					Uri uri = data.getData();
					// Below Android 10 (Q) the picked Uri is resolved to a file path directly.
					// From Q on, the image is copied into the app image directory under a 12-digit
					// yyMMddHHmmss name, and Lua is given that copy.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
						String imagePath = IMImageUtils.getPath(this, uri, 100);
						// Returning here also skips super.onActivityResult.
						if (TextUtils.isEmpty(imagePath)) {
							return;
						}
						File file = new File(imagePath);
						ImageGallery.sendFileToLua(file, ImageGallery.savePath);
					} else {
						String timestamp = new SimpleDateFormat("yyMMddHHmmss").format(new Date());
						String destImagePath = getImagePath() + "/image_gallery_" + timestamp + ".png";
						boolean isSaved = ImageTools.SavePictureFileToImagePath(this, uri, destImagePath);
						if (isSaved) {
							File file = new File(destImagePath);
							ImageGallery.sendFileToLua(file, ImageGallery.savePath);
						}

					}
				}
				break;
			case 101:
				if (resultCode == RESULT_OK) {
					// Without a saved path nothing is sent, and the return also skips
					// super.onActivityResult.
					if (TextUtils.isEmpty(ImageGallery.savePath)) {
						return;
					}
					File file = new File(ImageGallery.savePath);
					ImageGallery.sendFileToLua(file, ImageGallery.savePath);
				}
				break;
			case ChooseImageHandler.REQUEST_TAKE_PHOTO:
				if (resultCode == RESULT_OK) {
					ChooseImageHandler.getInstance(this).onTakePhotoFinish(data);
				} else {
					Toast.makeText(mActivity, "拍照失败 ", Toast.LENGTH_SHORT).show();
				}
				break;
			case ChooseImageHandler.REQUEST_PICK_PHOTO:
				if (resultCode == RESULT_OK) {
					ChooseImageHandler.getInstance(this).onPickPhotoFromGalleryFinish(data);
				} else {
					Toast.makeText(mActivity, "选择图片失败 ", Toast.LENGTH_SHORT).show();
				}
				break;
			case ChooseImageHandler.REQUEST_CROP_PHOTO:
				if (resultCode == RESULT_OK) {
					ChooseImageHandler.getInstance(this).onSaveBitmap(data);
				} else {
					Toast.makeText(mActivity, "图片裁剪失败 ", Toast.LENGTH_SHORT).show();
				}
				break;
			case 4100:
				// Failure is reported only when the result is not OK and an intent came back; a
				// cancelled result with a null intent is reported as success.
				if (resultCode != RESULT_OK && data != null) {
					GodSDKShareHelper.getInstance().onOpenQQResult(false);
				} else {
					GodSDKShareHelper.getInstance().onOpenQQResult(true);
				}
				break;
			case 4101:
				if (resultCode != RESULT_OK && data != null) {
					GodSDKWechatHelper.onOpenWeiXinResult(false);
				} else {
					GodSDKWechatHelper.onOpenWeiXinResult(true);
				}
				break;
			case 4102:
				// success depends only on RESULT_OK. data1 stays "" without an intent and is null
				// when the intent lacks a "result" extra.
				boolean success = resultCode == RESULT_OK;
				String data1 = "";
				if (data != null) {
					data1 = data.getStringExtra("result");
				}
				QRUtil.getInstance().responseScanQR(success, data1);
				break;
			default:
				// Unknown request codes go to HandlerManager as code 1225 with the request and
				// result codes attached as extras; a blank Intent is created so the extras have
				// somewhere to go.
				if (data == null) {
					data = new Intent();
				}
				data.putExtra("onRequestCode", requestCode);
				data.putExtra("onResultCode", resultCode);
				HandlerManager.getHandlerManager().handler(1225, data, "");
		}
		// Reached by every case except the early returns above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void loadScreenBrightness() {
		// Reads the stored "brightness" from the "set" preferences (default 0.8). screenBrightness
		// is written only when the stored value is below 0.1, and then it is set to 0.1; otherwise
		// the window keeps its current attribute.
		SharedPreferences sp = getSharedPreferences("set", MODE_PRIVATE);
		float light = sp.getFloat("brightness", 0.8f);
		WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
		if (light < 0.1) {
			lp.screenBrightness = 0.1f;
		}
		mActivity.getWindow().setAttributes(lp);
	}

	public static String getCallAppParam() {
		return mCallAppParam;
	}

	public static void setCallAppParam(String param) {
		mCallAppParam = param;
	}

	protected void init() {
		// Called from onCreate after the SDK helpers are set up; it creates the handler that every
		// static helper and lifecycle method here posts to.
		loadScreenBrightness();

		gameHandler = new GameHandler();

		// 关闭启动界面
		if (mStartDialog != null) {
			gameHandler.sendEmptyMessageDelayed(HANDLER_CLOSE_START_DIALOG, CLOSE_START_DIALOG_TIME);
		}

		BuglyReport.getInstance().init();

		// The listener is created here, but it is registered in onResume and unregistered in
		// onPause.
		simListener = new SimStrengthPhoneStateListener();
		telMgr = PhoneUtil.getTelephonyManager(mActivity);
	}

	/**
	 * Runs on the thread that created GameHandler. A registered timer id that also matches a
	 * switch case (for example 1010 or 1115) triggers both the Lua timer event and that command.
	 */
	protected void onHandleMessage(Message message) {
		synchronized (mSyncMsgIds) {
			if (mTimeoutMsgIds.containsKey(message.what)) {
				final int id = message.what;
				// The entry is removed before the Lua call is posted, so each registration fires
				// at most once; the id is written into Dict just before event_system_timer reads
				// it on the Lua thread.
				mTimeoutMsgIds.remove(id);
				mActivity.runOnLuaThread(new Runnable() {

					@Override
					public void run() {
						Dict.setInt("SystemTimer", "Id", id);
						GameActivity.call_lua("event_system_timer");
					}
				});
			}
		}
		switch (message.what) {
		case HANDLER_CLOSE_START_DIALOG: {
			dismissStartDialogByJavaAndLua();
			break;
		}
		case HANDLER_EXIT_APP: {
			exitApp();
			break;
		}
		// Forwarded to HandlerManager with an empty payload and no callback name.
		case 511:
		case 514:
			HandlerManager.getHandlerManager().handler(message.what, "", "");
			break;
		// 515 shows the background dialog with the bundle text; 516 schedules 517 one second
		// later; 517 dismisses the dialog.
		case 515: {
			Bundle data = message.getData();
			String msg = (String) data.get("data");
			showBackgroundDialog(msg);
			break;
		}
		case 516: {
			sendDelayMessage();
			break;
		}
		case 517: {
			dismissBackgroundDialog();
			break;
		}
		// Codes 710 to 719 pass the bundle's "data" string straight to HandlerManager.
		case 710:
		case 711:
		case 712:
		case 713:
		case 714:
		case 715:
		case 716:
		case 717:
		case 718:
		case 719:
			HandlerManager.getHandlerManager().handler(message.what, message.getData().getString("data"), "");
			break;
			case 813: {
				Bundle data = message.getData();
				ChooseImageHandler.getInstance(this).startUploadHeadImage(data);
			}
				break;
			case 1010: {
				Bundle data = message.getData();
				HandlerManager.getHandlerManager().handler(message.what, data.get("data"), ""/* lua回调函数名称 */);
			}
				break;
		case 1115: {
				SecrecyViewUtil.getInstance().init((String) message.getData().get("data"));
			}
			break;
			case 1116: {
				SecrecyViewUtil.getInstance().delView();
			}
			break;
			// These codes are accepted and deliberately do nothing.
			case 1117:
			case 1200:
			case 1201:
			case 1211:
			case 1213:
			case 1216:
			case 1217:
			case 1223:
			case 1244:
				break;
			// message.obj must be a String, or the cast throws; the JSON is handed to the named
			// Lua event on the Lua thread.
			case 1118:{
				final String json = (String) message.obj;
				mActivity.runOnLuaThread(new Runnable() {

					@Override
					public void run() {
						HandlerManager.getHandlerManager().luaCallEvent("sendFeedback", json);
					}
				});
			}
			break;
		case 1119: {
			final String json = (String) message.obj;
			mActivity.runOnLuaThread(new Runnable() {

				@Override
				public void run() {
					HandlerManager.getHandlerManager().luaCallEvent("reSendFeedback", json);
				}
			});
		}
			break;
			// Falls back to the current window brightness when the JSON cannot be parsed, and
			// values below 0.1 are ignored; for example {"brightness":0.05} leaves the screen
			// unchanged, while 0.6 applies 0.6.
			case 1202: {
				String jsonMsg = message.getData().getString("data");
				float light = mActivity.getWindow().getAttributes().screenBrightness;
				try {
					JSONObject json = new JSONObject(jsonMsg);
					light = (float) json.getDouble("brightness");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
				if (light >= 0.1) {
					lp.screenBrightness = light;
				}
				mActivity.getWindow().setAttributes(lp);
			}
				break;
			case 1203: {
				String jsonMsg = message.getData().getString("data");
				EmbedWebView.instance.newWebView(jsonMsg);
			}
				break;
			case 1204: {
				String jsonMsg = message.getData().getString("data");
				EmbedWebView.instance.setWebViewUrl(jsonMsg);
			}
				break;
			case 1205: {
				EmbedWebView.instance.goBackWebView();
			}
				break;
			case 1206: {

				String jsonMsg = message.getData().getString("data");
				EmbedWebView.instance.delView(jsonMsg);
			}
				break;
			// TreeMap gives sorted keys, so Lua receives {"isSuccess":1,"shareChannel":"..."}; any
			// exception is swallowed, and then no callback reaches Lua.
			case 1209:{
				Bundle bundle = message.getData();
				final int isSuccess = bundle.getInt("isSuccess");
				final String shareChannel = bundle.getString("shareChannel");
				mActivity.runOnLuaThread(new Runnable() {
					@Override
					public void run() {
						try {
							TreeMap<String, Object> treeMap = new TreeMap<String, Object>();
							treeMap.put("isSuccess",isSuccess);
							treeMap.put("shareChannel",shareChannel);
							String json = new JSONObject(treeMap).toString();
							HandlerManager.getHandlerManager().luaCallEvent("getWeiChatCallback", json);
						} catch (Exception e) {

						}
					}
				});
			}
				break;
			// Same JSON shape as 1209, but filled from the bundle keys resultCode and
			// openShareChannel and sent to openShareAppCallBack.
			case 1210:{
				Bundle bundle = message.getData();
				final int isSuccess = bundle.getInt("resultCode");
				final String shareChannel = bundle.getString("openShareChannel");
				mActivity.runOnLuaThread(new Runnable() {
					@Override
					public void run() {
						try {
							TreeMap<String, Object> treeMap = new TreeMap<String, Object>();
							treeMap.put("isSuccess",isSuccess);
							treeMap.put("shareChannel",shareChannel);
							String json = new JSONObject(treeMap).toString();
							HandlerManager.getHandlerManager().luaCallEvent("openShareAppCallBack", json);
						} catch (Exception e) {

						}
					}
				});
			}
				break;
			// Opens a fixed terms-of-service page through ACTION_VIEW, so the system picks the
			// viewer app.
			case 1212: {
				Uri uri = Uri.parse("http://www.studio.example/mobile/termsofservice1.html");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
				break;
		case 1215: {

			final String json = (String) message.obj;
			mActivity.runOnLuaThread(new Runnable() {

				@Override
				public void run() {
					HandlerManager.getHandlerManager().luaCallEvent("closeTicket", json);
				}
			});
		}
			break;
		// Unlike 1010, the Lua callback event name comes from the bundle's "callLuaEvent".
		case 1218: {
			Bundle data = message.getData();
			HandlerManager.getHandlerManager().handler(message.what, data.get("data"), (String) data.get("callLuaEvent"));
		}
			break;
		// Bundle.getInt returns 0 when "timeout" is missing; the Lua event name is passed to the
		// downloader for its completion callback.
		case 1219: {

			Bundle data = message.getData();
			String httpUrl = data.getString("httpUrl");
			String savePath = data.getString("savePath");
			int timeout = data.getInt("timeout");
			FileDownload fileDownload = new FileDownload();
			fileDownload.onDoDownload(httpUrl, savePath, timeout, (String) data.get("callLuaEvent"));
		}
			break;
		// Downloads and unzips into savePath; no Lua callback name is passed here.
		case 1220: {

			Bundle data = message.getData();
			String httpUrl = data.getString("httpUrl");
			String savePath = data.getString("savePath");
			int timeout = data.getInt("timeout");
			FileUnZip doZip = new FileUnZip();
			doZip.doDownLoad(httpUrl, savePath, timeout);
		}
			break;
		// Keeps the shown dialog in progressDialog so that 1222 can dismiss it.
		case 1221: {
			String strTips = message.getData().getString("tips");
			progressDialog = LanveriaProgressDialog.show(mActivity, strTips);
			break;
		}
		// The reference is dropped only after a showing dialog is dismissed; a dialog that is not
		// showing stays referenced.
		case 1222: {
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
			break;
		}
			case 1226: {
				Telephone.autoDial(this, (String) message.getData().get("data"));
			}
				break;
			case 1228: {
				WebPage.load(this, (String) message.getData().get("data"));
			}
				break;
			case 1240: {
				String newApkPath = message.getData().getString("newApkPath");
				ApkInstall apkInstall = new ApkInstall();
				apkInstall.startInstall(newApkPath);
			}
				break;
			case 1241:
				showLoadingDialog((String) message.getData().get("data"));
				break;
			case 1242:
				dismissLoadingDialog();
				break;
			case 1243:
				showToast((String) message.getData().get("data"));
				break;
			case 1246: {
				Bundle data = message.getData();
				ChooseImageHandler.getInstance(this).startUploadFeedbackImage(data);
			}
			break;
			// The uploader is kept in uploadFeedImage for the rest of the upload.
			case 1247:
				Bundle dataMessage = message.getData();
				uploadFeedImage = new UploadFeedbackImage(this, dataMessage);
				uploadFeedImage.doUploadPhotoAction();
			break;
			case 1261: {
				EmbedWebView.instance.hideView();
			}
				break;
			case 1262: {
				EmbedWebView.instance.showView();
			}
				break;
			case 1263:{
				final String result = (String) message.obj;
				mActivity.runOnLuaThread(new Runnable() {
					@Override
					public void run() {
						HandlerManager.getHandlerManager().luaCallEvent("videoResultCallback", result);
					}
				});
			}
			break;
			case 1264:{
				final String json = (String) message.obj;
				mActivity.runOnLuaThread(new Runnable() {
					@Override
					public void run() {
						HandlerManager.getHandlerManager().luaCallEvent("kImSdkResultCallBack", json);
					}
				});
			}
			break;
			case 1265:{
				SmsUtil.OpenSms(this, (String) message.getData().get("text"));
			}
				break;
			case 1269: {
				QRUtil.getInstance().scanQR();
			}
				break;
			case 1270:{
				final String json = (String) message.obj;
				mActivity.runOnLuaThread(new Runnable() {
					@Override
					public void run() {
						HandlerManager.getHandlerManager().luaCallEvent("onCreateQRCallBack", json);
					}
				});
			}
				break;
			case 1271:{
				final String json = (String) message.obj;
				mActivity.runOnLuaThread(new Runnable() {
					@Override
					public void run() {
						HandlerManager.getHandlerManager().luaCallEvent("onScanQRCallBack", json);
					}
				});
			}
				break;
			case 1272:{
				Telephone.autoSelectDial(this, (String) message.getData().get("data"));
			}
				break;
			case 1273:{
				SmsUtil.openSmsEdit(this, (String) message.getData().get("data"));
			}
				break;
			case 1274:{
				startActivity(new Intent(Settings.ACTION_SETTINGS));
			}
			break;
			case 1275:{
				changeScreenOrientation((String) message.getData().get("data"));
			}
			break;
			// Lua gets {"imagePath":...,"isSuccess":...,"photoName":...} from the bundle values;
			// exceptions are swallowed.
			case 1278:{
				final String path = message.getData().getString("path");
				final String photoName = message.getData().getString("photoName");
				final int isSaveSuccess = message.getData().getInt("isSuccess");
				mActivity.runOnLuaThread(new Runnable() {
					@Override
					public void run() {
						try {
							TreeMap<String, Object> treeMap = new TreeMap<String, Object>();
							treeMap.put("imagePath",path);
							treeMap.put("photoName",photoName);
							treeMap.put("isSuccess",isSaveSuccess);
							String json = new JSONObject(treeMap).toString();
							HandlerManager.getHandlerManager().luaCallEvent("saveImageToPhotoAlbumCallBack", json);
						} catch (Exception e) {

						}
					}
				});
			}
			break;
			case 1279:{
				final String json = (String) message.obj;
				mActivity.runOnLuaThread(new Runnable() {
					@Override
					public void run() {
						HandlerManager.getHandlerManager().luaCallEvent("onCustomerServiceCallBack", json);
					}
				});
			}
				break;
			// Posted by onRequestPermissionsResult to show a denied-permission notice as a long
			// toast.
			case 1306:
				LanveriaToast.getInstance().show(mActivity, (String) message.obj, Toast.LENGTH_LONG);
				break;
			case 2000: {
				SecrecyViewUtil.getInstance().hideWebView();
			}
				break;

		default:
			break;
		}

	}

	@SuppressLint("SourceLockedOrientationActivity")
	private void changeScreenOrientation(String json) {
		if (json != "") {
			try {
				if (!isSetScreenOrientation) {
					JSONObject jsonObject = new JSONObject(json);
					isLandscapeState = jsonObject.getBoolean("isLandscapeState");
					isSetScreenOrientation = true;
					if (isLandscapeState) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					} else {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			return;
		}
	}

	public static boolean getIsLandscapeState() {
		return isLandscapeState;
	}

	public static void setIsSetScreenOrientation(boolean value) {
		isSetScreenOrientation = value;
	}

	public static boolean getIsSetScreenOrientation() {
		return isSetScreenOrientation;
	}

	public static Handler getGameHandler() {
		return gameHandler;
	}

	/**
	 * An inner Handler built with the no-argument constructor binds to the looper of the thread
	 * that creates it; init() runs in onCreate, so messages are handled on the main thread.
	 */
	public class GameHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			onHandleMessage(message);
		}
	}

	public static void vibrate(long pattern[], int repeat) {
		// Standard Vibrator semantics apply: pattern alternates off and on durations in ms, and
		// repeat is the index to loop from, or -1 for a single run.
		vib = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
		vib.vibrate(pattern, repeat);
	}

	public static void stopVibrate() {
		if (vib != null) {
			vib.cancel();
		}
	}

	/**
	 * Auto-dismisses the background dialog one second after a 516 request.
	 */
	private void sendDelayMessage() {
		getGameHandler().sendEmptyMessageDelayed(517, 1000);
	}

	private void showBackgroundDialog(final String title) {
		// Only one dialog at a time, and never on a finishing activity. A 517 dismissal is queued
		// ten seconds out, so the dialog closes by itself even if no 517 request comes.
		if ((mBackgroundDialog == null) && mActivity != null && !mActivity.isFinishing()) {
			try {
				mBackgroundDialog = new LoadingSceneDialog(this, title);
				mBackgroundDialog.show();
				getGameHandler().sendEmptyMessageDelayed(517, 10000);
			} catch (Exception e) {
				// If building or showing the dialog throws, the half-built dialog is dropped so
				// that a later request can retry.
				dismissBackgroundDialog();
			}
		}
	}

	/**
	 * 消失dialog
	 */
	private void dismissBackgroundDialog() {
		if (mBackgroundDialog != null) {
			if (mBackgroundDialog.isShowing()) {
				mBackgroundDialog.dismiss();
			}
			mBackgroundDialog = null;
		}
	}

	private void showLoadingDialog(final String data) {
		// Expects {"msg":...,"displayTime":...}, with displayTime defaulting to 10000. An empty
		// msg does nothing. Otherwise the old dialog is dismissed and cleared first, so each call
		// builds a fresh LoadingDialog with the new duration.
		try {
			JSONObject json = new JSONObject(data);
			String title = json.optString("msg", "");
			long duration = json.optLong("displayTime", 10000);

			if (!TextUtils.isEmpty(title)) {
				dismissLoadingDialog();
				if (mLoadingDialog == null) {
					mLoadingDialog = new LoadingDialog(this, duration);
				}
				mLoadingDialog.showDialog(title, false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	private void showToast(final String data) {
		try {
			JSONObject json = new JSONObject(data);
			String title = json.optString("msg", "");
			// Only "long":1 selects LENGTH_LONG; a missing key or any other value, such as 2,
			// gives a short toast.
			int displayTime = json.optInt("long", 0);
			LanveriaToast.getInstance().show(mActivity, title, displayTime == 1 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 消失dialog
	 */
	private void dismissLoadingDialog() {
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
		// Cleared even when the dialog was not showing, so the next showLoadingDialog always
		// creates a new one.
		mLoadingDialog = null;
	}

	private void socketWakeUp() {
		// Cancels the exit that onPause scheduled, so returning within 300000 ms (five minutes)
		// keeps the process alive; Lua is then told the app woke up.
		getGameHandler().removeMessages(HANDLER_EXIT_APP);
		callLua("java2lua_socketWakeUp");
	}

	private void callLua(final String funStr) {
		// Wraps call_lua so the named global Lua function always runs on the Lua thread.
		runOnLuaThread(new Runnable() {

			@Override
			public void run() {
				call_lua(funStr);
				Log.d("jun.chen", "---------------------调用lua方法：" + funStr);
			}
		});
	}

	public void initVersion(Context context) {
		// On lookup failure versionName and versionCode keep their previous values ("" and 0 at
		// start).
		PackageManager packageManager = context.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(mActivity.getPackageName(), 0);
			versionName = packageInfo.versionName;
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.i("", e.toString());
		}
	}

	/**
	 * Kills the process outright; no lifecycle callbacks run afterwards.
	 */
	private void exitApp() {
		Process.killProcess(Process.myPid());
		System.exit(0);
	}

	protected void onBeforeInitGL(Bundle savedInstanceState) {
		// Fills versionName and versionCode before the GL setup that follows this hook.
		initVersion(this);
	}

	@Override
	@SuppressLint("SourceLockedOrientationActivity")
	protected void onCreate(Bundle savedInstanceState) {
		// Locks landscape and keeps the screen on. Notch handling is enabled unless the
		// display-cutout string resource is exactly "false", and then CreateApp builds the engine.
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// 禁止屏幕锁屏，息屏
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		boolean isNotch = !getResources().getString(R.string.lanveria_display_cutout_mode).equals("false");

		NotchUtils.getInstance().setNotchSwitch(isNotch);
		NotchUtils.getInstance().setNotchEnable(getWindow(), true);
		CreateApp(savedInstanceState);

		// A fresh launch gets the start dialog; a launch restored from saved state skips it.
		if (savedInstanceState == null) {
			showStartDialog();
		} else {
			mStartDialog = null;

			int alwaysFinish = Settings.Global.getInt(this.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0);
			// With "don't keep activities" on, this returns before the SDK setup and init(); only
			// gameHandler is created, for onResume and onPause. Confirming the dialog exits the process.
			if (alwaysFinish == 1) {
				gameHandler = new GameHandler();
				AlertDialog dialog = new AlertDialog.Builder(this).setMessage("由于您已开启“不保留活动”，导致部分功能无法正常使用，我们建议您在“开发者选项”中关闭“不保留活动”功能")
						.setNegativeButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								exitApp();
							}
						}).create();
				dialog.show();
				return;
			}
		}

		Log.d("Game------------", "oncreate");
		GodSDKHelper.getInstance().init();
		GodSDKHelper.getInstance().onCreate();
		ServiceHelper.getInstance().init();

		// Creates gameHandler and the signal listener; this must happen before onResume and
		// onPause call getGameHandler().
		init();
		GodSDKHelper.getInstance().AlipaySimpleCheckAccount(this);

		/** 初始化engine.device设备管理类 */
		Device.getInstance().init(this, 39321, 39321);

		Clipboard.init(mActivity);
	}

	/**
	 * Only creates the dialog; onStart shows it. The listener dismisses the dialog and drops the
	 * reference when loading finishes, which also stops onStart, onStop and onRestart from
	 * touching it.
	 */
	public void showStartDialog() {
		if (mStartDialog == null) {
			mStartDialog = new AppStartDialog(this);
			mStartDialog.setLoadingListener(new AppStartDialog.AppLoadingListener() {

				@Override
				public void onFinished() {
					if (mStartDialog != null && mStartDialog.isShowing()) {
						mStartDialog.dismiss();
						mStartDialog = null;
					}
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		// Dialogs are torn down before the web view and SDK helper, so none outlives the window.
		Log.d("Game------------", "onDestroy");
		dismissBackgroundDialog();
		dismissLoadingDialog();
		if (mStartDialog != null && mStartDialog.isShowing()) {
			mStartDialog.dimissDialogImmediately();
			mStartDialog = null;
		}
		EmbedWebView.instance.delView(null);
		GodSDKHelper.getInstance().onDestroy();
		super.onDestroy();
	}

	protected boolean onHandleKeyDown(final int keyCode, KeyEvent event) {
		// Back and menu keys are consumed and sent to Lua through HandlerManager, with the key
		// code as the handler code; every other key returns false and is left to the caller.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
			runOnLuaThread(new Runnable() {
				@Override
				public void run() {
					HandlerManager.getHandlerManager().handler(keyCode, "", "");
				}
			});
			return true;
		}
		return false;
	}

	protected void showdialog() {
		// The only button terminates the process, so confirming the missing-SD-card notice ends
		// the game.
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle("提示").setMessage("你的手机没有sd卡,游戏不支持").setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				GameActivity.terminateProcess();
			}

		}).create();
		dialog.show();
	}

	public void dismissStartDialogByJavaAndLua() {
		// While the start dialog is showing, it is asked to close once Lua has loaded, and the
		// reference is dropped only if it reports success. With no dialog showing, Lua is told
		// directly that the splash finished.
		if (mStartDialog != null && mStartDialog.isShowing()) {
			if (mStartDialog.dismissOnLuaLoaded()) {
				mStartDialog = null;
			}
		} else {
			splashScreenFinish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent replaces the stored intent, so the next onResume's checkCallAppParam reads the
		// new launch data.
		GodSDKHelper.getInstance().onNewIntent(intent);
		if (intent != null) {
			setIntent(intent);
			HandlerManager.getHandlerManager().handle("onNewIntent", intent);
		}
		super.onNewIntent(intent);
	}

	@Override
	protected void onPause() {
		Log.d("android---onPause", "---------------------onPause------------" + System.currentTimeMillis());

		// Schedules a process exit after 300000 ms in the background; socketWakeUp in onResume
		// cancels it.
		getGameHandler().sendEmptyMessageDelayed(HANDLER_EXIT_APP, 300000);

		Device.getInstance().onPause();

		super.onPause();
		GodSDKHelper.getInstance().onPause();
		// Stops the signal-strength and Wi-Fi RSSI updates that onResume started, and nulls the
		// receiver so that onResume registers a fresh one.
		if (telMgr != null) {
			telMgr.listen(simListener, PhoneStateListener.LISTEN_NONE);
		}

		if (wifiReceiver != null) {
			unregisterReceiver(wifiReceiver);
			wifiReceiver = null;
		}
	}

	@Override
	protected void onRestart() {
		// Lets the start dialog resume whatever it paused in onStopByParent terms via
		// restartByParent.
		Log.d("Game------------", "onRestart");
		super.onRestart();
		if (mStartDialog != null) {
			mStartDialog.restartByParent();
		}
		GodSDKHelper.getInstance().onRestart();
	}

	/**
	 * Android交互检测权限结果的回调
	 */
	@SuppressLint("Override")
	public void onRequestPermissionsResult(int requestCode, String[] strings, int[] grantResults) {
		// An empty result array, as with an interrupted request, is ignored; for each code only
		// the first permission's result is checked.
		if (grantResults.length <= 0){
			return;
		}
		switch (requestCode) {
			case 1301:
				// A storage denial posts a notice through code 1306 and then kills the process.
				if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					Message message = new Message();
					message.what = 1306;
					message.obj = "存储权限被禁用，请在权限管理修改";
					getGameHandler().sendMessage(message);
					Process.killProcess(Process.myPid());
				}
				break;

			case 1300:
				// When the camera permission is granted, the photo capture that requested it
				// continues.
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					ChooseImageHandler.getInstance(this).doTakePhoto();
				} else {
					Message message = new Message();
					message.what = 1306;
					message.obj = "拍照权限被禁用，请在权限管理修改";
					getGameHandler().sendMessage(message);
				}
				break;

			case 1302:
				if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					Message message = new Message();
					message.what = 1306;
					message.obj = "电话权限被禁用，请在权限管理修改";
					getGameHandler().sendMessage(message);
				}
				break;
			default:
				break;
		}
		Log.d("onRequestPermissionsResult", requestCode + "");
	}

	@Override
	protected void onResume() {
		Log.d("Game------------", "onResume");

		// Rebuilds the call-app parameter from the current intent, then cancels any pending
		// background exit and notifies Lua.
		checkCallAppParam();
		socketWakeUp();
		Device.getInstance().onResume();

		mIsActivityCreated = true;

		super.onResume();
		GodSDKHelper.getInstance().onResume();
		// Signal-strength listening and the Wi-Fi receiver are the counterparts of the
		// unregistering in onPause; the null check keeps the receiver from being registered twice.
		if (telMgr != null) {
			telMgr.listen(simListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		}

		if (wifiReceiver == null) {
			wifiReceiver = new WifiStrengthBroadcastReceiver();

			registerReceiver(wifiReceiver, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
		}

		// Without writable external storage a blocking prompt appears, and confirming it exits the
		// process.
		if (!SDTools.isExternalStorageWriteable()) {
			Log.v("Game onResume()", "no sd !");
			AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.lanveria_sd_prompt_title).setMessage(R.string.lanveria_sd_prompt_content)
					.setPositiveButton(R.string.lanveria_sd_prompt_confirmText, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							exitApp();
						}
					}).show();
		}
	}

	@Override
	protected void onStart() {
		Log.d("android---onStart", "------------" + System.currentTimeMillis());
		super.onStart();
		GodSDKHelper.getInstance().onStart();
		// The start dialog is shown on every start for as long as it exists, which includes
		// returning from the background before loading finishes.
		if (mStartDialog != null) {
			mStartDialog.show();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// On gaining focus the system bars are hidden again and Lua is notified; losing focus only
		// reaches the base class.
		if (hasFocus) {
			NotchUtils.getInstance().hideSystemUi(getWindow());

			//监听页面焦点发生变化
			mActivity.runOnLuaThread(new Runnable() {
				@Override
				public void run() {
					HandlerManager.getHandlerManager().luaCallEvent("onWindowFocusChanged", "onWindowFocusChanged");
				}
			});
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onStop() {
		Log.d("Game------------", "onStop");
		// Lets the start dialog pause alongside the activity; onRestart calls restartByParent to
		// resume it.
		if (mStartDialog != null) {
			mStartDialog.stopByParent();
		}
		super.onStop();
		GodSDKHelper.getInstance().onStop();

	}

	public void splashScreenFinish() {
		// Notifies Lua that the splash ended; exceptions are swallowed, so a failing call is
		// silent.
		mActivity.runOnLuaThread(new Runnable() {
			@Override
			public void run() {
				try {
					HandlerManager.getHandlerManager().luaCallEvent("splashScreenFinish", "true");
				} catch (Exception e) {

				}
			}
		});

	}

	@Override
	protected void showDialog(String title, String text) {

	}

	public void checkCallAppParam() {
		// The map stays empty unless the intent is ACTION_VIEW with a data Uri; in that case it
		// holds the Uri's "boyaadfqpcode" query value (null when absent). The result is stored as
		// JSON for getCallAppParam.
		TreeMap<String, Object> map = new TreeMap<String, Object>();
		Intent intent = mActivity.getIntent();
		String action = intent.getAction();
		if (Intent.ACTION_VIEW.equals(action)) {
			Uri uri = intent.getData();
			if (uri != null) {
				Log.v("alex", "getCallAppParam uri " + uri.toString());
				try {
					String boyaadfqpcode = uri.getQueryParameter("boyaadfqpcode");
					map.put("boyaadfqpcode", boyaadfqpcode);
					Log.v("alex", "getCallAppParam boyaadfqpcode " + boyaadfqpcode);
				} catch (Exception e) {
					Log.v("alex", "getCallAppParam error " + e.toString());
				}
			}
		}

		setCallAppParam(new JsonUtil(map).toString());
	}
}
