/*
 * Connects a voice SDK to the game. login creates the SDK instance with mHandler as its event
 * target, and the SDK's events return through VideoSDKHandler into handleMessage. handleMessage
 * turns each event into a small JSON object with a "cmd" field and passes it synchronously to the
 * game handler as message 1263. The microphone methods send requests back into the SDK and ask the
 * user first when the device is on a mobile network. One shared instance holds the last login
 * settings, and the microphone methods only log and return until login has created the SDK
 * instance.
 */
package com.lanveria.entity.videosdk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.lanveria.app.debug.Log;
import com.lanveria.enginejnqp.vivo.Game;
import com.lanveria.util.JsonUtil;
import com.lanveria.util.NetworkUtil;
import com.lanveria.videosdk.LanveriaVoice;
import com.lanveria.videodemo.utils.Constants;

import lanveria.speex.VoiceManager;

import java.lang.ref.WeakReference;
import java.util.TreeMap;

/**
 * Singleton bridge between the LanveriaVoice SDK and the game. SDK messages arrive on mHandler and
 * are forwarded to the game handler as a JSON string with a "cmd" field.
 */
public class VideoSDKHelper {
    /**
     * The no-argument Handler constructor binds this handler to the looper of the thread that
     * first calls getInstance, so SDK events are handled on that thread.
     */
    public Handler mHandler;
    private static VideoSDKHelper instance;
    private int mAppId;
    private int mUserId;
    private int mRoomId;
    private int mRoomType;
    private int mFrameType;
    private int mOrientation;
    private boolean mBluetooth;
    private boolean mAudioEnable;
    private boolean mSupport2G;
    private int mVersion;

    static class VideoSDKHandler extends Handler {
        /**
         * Holds the helper only weakly, so a queued SDK message never keeps it alive; once the
         * helper is gone, the message is dropped.
         */
        private final WeakReference<VideoSDKHelper> mHelper; 
        VideoSDKHandler(VideoSDKHelper helper){
            mHelper = new WeakReference<VideoSDKHelper>(helper);
        }
        @Override
        public void handleMessage(Message msg) {
            VideoSDKHelper helper = mHelper.get();
            if(helper != null){
                helper.handleMessage(msg);
            }
        }
    }

    private VideoSDKHelper() {
        mHandler = new VideoSDKHandler(this);
    }

    public static VideoSDKHelper getInstance() {
        // The unlocked check skips synchronization after the first creation; initInstance checks
        // again under the class lock, so two racing first calls still build only one instance.
        if (instance == null) {
            initInstance();
        }
        return instance;
    }

    private static synchronized void initInstance() {
        if (instance == null) {
            instance = new VideoSDKHelper();
        }
    }

    /**
     * Builds {"cmd": cmd} and calls the game handler's handleMessage directly, so the game
     * processes it on the current thread before this method returns rather than through a message
     * queue.
     */
    private void sendVideoCmd(String cmd) {
        TreeMap<Object, Object> callback = new TreeMap<Object, Object>();
        callback.put("cmd", cmd);
        JsonUtil js = new JsonUtil(callback);
        Message result = new Message();
        result.what = 1263; // video callback to the game side
        result.obj = js.toString();
        Game.getGameHandler().handleMessage(result);
    }

    private void showDialog(String warning) {
        String message = warning;
        // A null or empty warning falls back to the built-in notice about mobile data use and
        // voice quality.
        if(warning==null || warning.length()<=0){
            message = "您现在使用的是运营商网络，继续使用会" + "\n" + "消耗手机流量，且无法保证语音质量。";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(Game.mActivity);
        builder.setMessage(message);
        // Cancel only reports cmd_microphone_operate_fail to the game; nothing is sent to the SDK.
        builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                sendVideoCmd("cmd_microphone_operate_fail");
            }
        });
        // Continue only asks the SDK to enable audio; the game learns the outcome later from
        // AUDIO_CONTROL_SPEAK_SUCC or AUDIO_CONTROL_FAILED in handleMessage.
        builder.setNeutralButton("继续使用", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                LanveriaVoice.getInstance().setAudioControlInfo(true);
            }
        });
        // Sent before show, so the game hears of the dialog before either button can fire.
        sendVideoCmd("cmd_dialog_showing");
        builder.show();
    }

    /**
     * A current SDK instance, if there is one, is destroyed first. Room type 3, frame type 0,
     * orientation 2, Bluetooth off and audio on are fixed here, and only the app, user, room, 2G
     * support and version come from the caller.
     */
    public void login(int appId, int userId, int roomId,
            boolean support2G, int version) {
        if (LanveriaVoice.getInstance() != null) {
            LanveriaVoice.getInstance().Destory();
        }
        mAppId = appId;
        mUserId = userId;
        mRoomId = roomId;
        mRoomType = 3;
        mFrameType = 0;
        mOrientation = 2;
        mBluetooth = false;
        mAudioEnable = true;
        mSupport2G = support2G;
        mVersion = version;
        Log.v("VideoSdk", "appId:" + mAppId + " userId:" + mUserId
                + " roomId:" + mRoomId);
        LanveriaVoice.getInstance(Game.mActivity, mAppId, mUserId, mRoomId,
                mRoomType, mFrameType, mSupport2G, mOrientation, mBluetooth,
                mAudioEnable, false, mVersion, mHandler);
    }

    public void logout() {
        if (LanveriaVoice.getInstance() == null) {
            Log.v("VideoSdk", "LanveriaVoice未初始化");
            return;
        }
        LanveriaVoice.getInstance().Destory();
    }

    /**
     * With no SDK instance the call is only logged, and the game receives no reply.
     */
    public void openMicrophone(String warning) {
        if (LanveriaVoice.getInstance() == null) {
            Log.v("VideoSdk", "LanveriaVoice未登录");
            return;
        }
        if (NetworkUtil.isMobileNetwork(Game.mActivity)) {
            showDialog(warning);
        } else {
            LanveriaVoice.getInstance().setAudioControlInfo(true);
        }
    }

    public void closeMicrophone() {
        if (LanveriaVoice.getInstance() == null) {
            Log.v("VideoSdk", "LanveriaVoice未登录");
            return;
        }
        LanveriaVoice.getInstance().setAudioControlInfo(false);
    }


    /**
     * Every SDK message produces exactly one callback to the game. Codes without a case, and the
     * two mic-grant cases, keep cmd_undefine, so the game still receives a message for them.
     */
    public void handleMessage(Message msg) {
        Message result = null;
        TreeMap<Object, Object> callback = new TreeMap<Object,Object>();
        String subCode = "cmd_undefine";
        switch (msg.what) {
            case Constants.APPLY_MIC_SUCCESS:
                // The server gave this member the mic (single-audio rooms): capture starts.
                VoiceManager.getInstance().StartAudioRecord();
                break;
            case Constants.DOWN_MIC_SUCCESS:
                // The mic was taken back: capture stops.
                VoiceManager.getInstance().ReleaseAudioRecord();
                break;
            case Constants.LOGIN_M_AUDIO_N_VIDEO_ROOM:
                subCode = "cmd_login_success";
                break;
            case 64:
                subCode = "cmd_login_fail";
                break;
            case Constants.ERROR_MIC:
                subCode = "cmd_microphone_open_error";
                break;
            case Constants.AUDIO_CONTROL_SILENCE_SUCC:
                subCode = "cmd_microphone_close";
                // Outgoing audio is switched only on the server's confirmation, not when
                // openMicrophone or closeMicrophone is called.
                LanveriaVoice.getInstance().setAudioSend(false);
                break;
            case Constants.AUDIO_CONTROL_SPEAK_SUCC:
                subCode = "cmd_microphone_open";
                LanveriaVoice.getInstance().setAudioSend(true);
                break;
            case Constants.AUDIO_CONTROL_FAILED:
                subCode = "cmd_microphone_operate_fail";
                break;
            case Constants.WEBRTC_AUDIO_IN_INFO:
                subCode = "cmd_users_status_change";
                // These four cases expect msg.obj to be a Boolean and arg1 a user id. For example,
                // true and 42 become cmd_users_status_change with isEnable 1 and userId 42.
                // isEnable and userId are declared here and reused by the later cases through
                // switch-block scope, so this declaration must stay above them.
                int isEnable = ((Boolean) msg.obj) ? 1 : 0;
                int userId = msg.arg1;
                callback.put("isEnable", isEnable);
                callback.put("userId", userId);
                break;
            case Constants.WEBRTC_AUDIO_LEAVE:
                subCode = "cmd_users_status_change";
                isEnable = ((Boolean) msg.obj) ? 1 : 0;
                userId = msg.arg1;
                callback.put("isEnable", isEnable);
                callback.put("userId", userId);
                break;
            case Constants.AUDIO_CONTROL_NOTIFY:
                subCode = "cmd_users_status_change";
                isEnable = ((Boolean) msg.obj) ? 1 : 0;
                userId = msg.arg1;
                callback.put("isEnable", isEnable);
                callback.put("userId", userId);
                break;
            case Constants.PLAYER_AUDIO_INFO:
                subCode = "cmd_users_status_change";
                isEnable = ((Boolean) msg.obj) ? 1 : 0;
                userId = msg.arg1;
                callback.put("isEnable", isEnable);
                callback.put("userId", userId);
                break;
            default:
                break;
        }
        callback.put("cmd", subCode);
        JsonUtil js = new JsonUtil(callback);
        String resultMsg = js.toString();
        Log.v("VideoSdk result ", resultMsg);
        result = new Message();
        result.what = 1263; // video callback to the game side
        result.obj = resultMsg;
        Game.getGameHandler().handleMessage(result);

        // After the game hears of an open error, the microphone is also turned off through
        // closeMicrophone.
        if(subCode == "cmd_microphone_open_error"){
            closeMicrophone();
        } 
    }
}
