/*
 * Wraps a native voice engine as a singleton and keeps one engine channel per remote user in
 * channelList. initWebRtcVoice builds the engine, either directly or through startWebRtcAudio with
 * the users from CacheRef playInfoList. It binds each channel to a fixed local port and to the
 * proxy from CacheRef, then turns on audio processing. addIndexWebrtcVoice and
 * stopIndexWebrtcVoice later add or remove single users. After each change the list is sorted by
 * channel number, the lowest channel becomes the main channel, and the per-channel user id slots
 * in CacheRef are passed to native SetParam. bEnableSendTag decides whether channels send and play
 * out, while release, onDestroy or removing the last user delete the engine.
 */
package com.example.webrtc;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.lanveria.videodemo.utils.CacheRef;
import com.lanveria.videodemo.utils.LogUtils;
import com.lanveria.videosdk.LanveriaVoice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AudioActivity {

    /**
     * Indexed by the channel number the engine returns, so every channel used here must be 0 to 6;
     * channel 2, for example, listens on 12350.
     */
    private int[] _receivePort = new int[] {12345, 12347, 12350, 12352, 12354, 12356, 12358};// one port per channel, 7 channels

    /**
     * Read whenever a channel is opened, so channels added later follow the last value given to
     * setAudioSend.
     */
    private boolean bEnableSendTag = false;
    /**
     * Set only at the end of initWebRtcVoice and cleared by onDestroy and release;
     * addIndexWebrtcVoice checks it so the engine is built before the first channel is created.
     */
    private boolean bWebRTCInitSuc = false;
    private static final String TAG = "WebRTC_Voice";

    int currVolume;
    private int _maxVolume = 0;
    /**
     * 0.8 * 255 is truncated to 204.
     */
    private int _volumeLevel = (int) (0.8 * 255);
    private AudioManager _audioManager;
    private boolean _bIsSpeakerOn = true;

    /**
     * Re-sorted by channel_num after each add, remove or init, so index 0 holds the lowest
     * channel, which is used as the main channel.
     */
    public ArrayList<UserChannelBean> channelList = new ArrayList<UserChannelBean>();

    private int _ecIndex = 0;
    private int _nsIndex = 0;
    private int _agcIndex = 0;
    private int _vadIndex = 0;

    /*
      * modes for the Echo Control
      */
    private int ECmode = 4;

    /*
     * modes for the Noise Suppression
     */
    private int NSmode = 4;

    /*
     * modes for the Automatic Gain Control
     */
    private int AGCmode = 3;

    /**
     * Read once when the singleton is constructed; SetPlayoutSpeaker obtains its AudioManager from
     * it.
     */
    private Context _context = LanveriaVoice.getInstance().mActivity;

    private static AudioActivity mInstance;

    /**
     * A zero-length array whose only role is to be the monitor for getInstance.
     */
    private static byte[] mLock = new byte[0];

    static {
        // Load the native audio wrapper library
        System.loadLibrary("audio_wrapper");
    }

    /*
     * native interfaces of WebRTC Voice Engine
     */
    private native boolean Create();

    private native int Init(boolean bTrace, Context context);

    private native int CreateChannel();

    private native int SetSpeakerVolume(int volume);

    private native String[] GetAllCodecs();

    private native int SetSendCodec(int channel, int index);

    private native int SetConnectInfo(int channel, int port, String proxyIP,
                                      int proxyPort, int SSRC);

    private native int StartListen(int channel);

    private native int StartSend(int channel);

    private native int StopSend(int channel);

    private native int StartPlayout(int channel);

    private native int StopPlayout(int channel);

    private native int StopListen(int channel);

    private native int DeleteChannel(int channel);

    private native int Terminate();

    private native boolean Delete();

    private native int NumOfCodecs();
    private native int SetAecmMode(int mode, boolean enableCNG);
    private native int SetAGCStatus(boolean enable, int mode);
    private native int SetECStatus(boolean enable, int mode);
    private native int SetNSStatus(boolean enable, int mode);

    private native int SetHighPassFilter(boolean enable);
    private native int SetVADStatus(int channel, boolean enable, int mode);
    private native int SetRxAgcStatus(int channel, boolean enable, int mode);
    private native int SetRxNsStatus(int channel, boolean enable, int mode);


    /**
     * SortComparator orders by ascending channel_num, so channels 3, 0, 1 become 0, 1, 3.
     */
    private void OrderChannelUserID() {
        SortComparator oc = new SortComparator();
        Collections.sort(channelList, oc);
    }

    /**
     * Stores the user id in the CacheRef slot for channel 0 to 6, and any other channel number is
     * ignored. stopIndexWebrtcVoice passes 0 to clear a slot, and SetParam reads these slots
     * later.
     */
    private void ConfigureUserID(int iChannelNum, int iUserID)
    {
        //从小到大，按照ulUserID排列
        switch (iChannelNum)
        {
            case 0:
                CacheRef.getInstance().setFUserID(iUserID);
                break;

            case 1:
                CacheRef.getInstance().setSUserID(iUserID);
                break;

            case 2:
                CacheRef.getInstance().set3UserID(iUserID);
                break;

            case 3:
                CacheRef.getInstance().set4UserID(iUserID);
                break;

            case 4:
                CacheRef.getInstance().set5UserID(iUserID);
                break;

            case 5:
                CacheRef.getInstance().set6UserID(iUserID);
                break;

            case 6:
                CacheRef.getInstance().set7UserID(iUserID);
                break;

            default:
                break;
        }
    }

    /**
     * After 200 ms, on the looper of the calling thread, samples getSendSuccValue six times (i
     * from 0 to 5), sleeping 50 ms after each result of 1. Two or more other results send empty
     * message 87 to the LanveriaVoice message handler, and exceptions are swallowed.
     */
    private void getSendStatus(){
        new Handler().postDelayed(new Runnable() {
            public void run() {
                int iSendFail = 0;
                try{
                    for(int i =0;i<=5;i++){
                        if (getSendSuccValue() == 1){
                            Thread.sleep(50);
                        }else{
                            iSendFail++;
                        }
                    }
                    if (iSendFail >=2) {
                        if(LanveriaVoice.getInstance()!=null){
                            LanveriaVoice.getInstance().mMessageHandler.sendEmptyMessage(87);
                        }
                    }
                }catch (Exception e) {
                }
            }
        }, 200);
    }
    /**
     * Asks native code about the first listed channel, which is the lowest channel number after
     * sorting; returns 1 when no channel exists.
     */
    public int getSendSuccValue() {

        if (channelList.size() > 0) {
            //调用jni来判断SendCount是否一直上升,上升视为发送成功的证明
            return GetSendSuccValue(channelList.get(0).channel_num);
        } else {
            //定义该值为1的原因：当前无发送时，也要为成功,防止一直出提示
            return 1;
        }


    }

    public native int GetSendSuccValue(int channelnum);

    /**
     * Matches by user_id only, so a different bean object for the same user counts as present.
     */
    private boolean CheckIsExist(UserChannelBean user) {
        UserChannelBean bean = getUserChannelBean(user.user_id);
        if (bean == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Linear scan that returns the first bean with this user_id, or null when the list is empty or
     * nothing matches.
     */
    public UserChannelBean getUserChannelBean(int userid) {
        int findpos = -1;
        if (channelList.size() == 0) /* not init yet */{
            return null;
        } else {
            for (int i = 0; i < channelList.size(); i++) {
                if (userid == channelList.get(i).user_id) {
                    findpos = i;
                    break;
                }
            }

            if (findpos == -1) {/* not found */
                return null;
            } else /* found */ {
                return channelList.get(findpos);
            }
        }
    }
    /**
     * Each bean gets only its user_id here; channel numbers are assigned inside initWebRtcVoice.
     */
    public void startWebRtcAudio() {
        for (int i = 0; i < CacheRef.getInstance().playInfoList.size(); i++) {
            UserChannelBean user = new UserChannelBean();
            user.user_id = CacheRef.getInstance().playInfoList.get(i).getUserId();
            channelList.add(user);
        }
        initWebRtcVoice();
    }
    /**
     * A user_id already present returns at once. The engine is started lazily. If channel creation
     * or listening fails, the user is not added (a channel that cannot listen is deleted); a
     * connect-info failure is only logged.
     */
    public void addIndexWebrtcVoice(UserChannelBean user){
        if (CheckIsExist(user)) {
            return;
        }
        if (!bWebRTCInitSuc) {
            initWebRtcVoice();
        }

        Log.v(TAG, " ####### CreateChannel() ######## ");
        user.channel_num = CreateChannel();
        if (user.channel_num < 0) {
            WebrtcLog(" ##### VoE create channel failed ########");
            return;
        }

        // The slot must be filled before SetParam below reads it.
        ConfigureUserID(user.channel_num, user.user_id);

        Log.v(TAG, " ####### setConnectInfo ######## ");
        Log.v(TAG, " ####### setConnectInfo ########  Channel num is" + user.channel_num + " _receivePort is " + _receivePort[user.channel_num]);
        // Binds the channel to its fixed local port and to the proxy address from CacheRef, with
        // 103 passed as the SSRC argument; a nonzero result is only logged and setup continues.
        int resSendConnectInfo = SetConnectInfo(user.channel_num, _receivePort[user.channel_num], CacheRef.getInstance().getProxyIP(), CacheRef.getInstance().getProxyPort(), 103);

        if (resSendConnectInfo != 0) {
            WebrtcLog("VoE set setConnectInfo failed");
        }
        //开启listen
        Log.v(TAG, " ####### StartListen(bean.channel_num) ######## ");
        int resStartListen = StartListen(user.channel_num);

        // The channel is deleted and the user is never added, so beans added here always belong to
        // a listening channel.
        if (resStartListen != 0) {
            WebrtcLog("VoE start listen failed");
            DeleteChannel(user.channel_num);
            return;
        }
        // 是否发送和播放
        if (bEnableSendTag) {
            StartSend(user.channel_num);
            StartPlayout(user.channel_num);
            getSendStatus();
        } else {
            StopSend(user.channel_num);
            StopPlayout(user.channel_num);
        }

        channelList.add(user);
        //轨道从小到大排列
        OrderChannelUserID();

        // Re-sorting and taking index 0 makes the lowest channel number the main channel; SetParam
        // receives the local user id, that channel and all seven slot ids.
        if (channelList.size() > 0) {
            if (channelList.get(0).channel_num >= 0) {
                int mainchannel = channelList.get(0).channel_num;
                SetMainConnect(mainchannel, mainchannel);
                SetParam(CacheRef.getInstance().getUserID(),
                        mainchannel,
                        CacheRef.getInstance().getFUserID(),
                        CacheRef.getInstance().getSUserID(),
                        CacheRef.getInstance().get3UserID(),
                        CacheRef.getInstance().get4UserID(),
                        CacheRef.getInstance().get5UserID(),
                        CacheRef.getInstance().get6UserID(),
                        CacheRef.getInstance().get7UserID());
            }
        }
    }
    /**
     * Builds the engine and opens a channel for each bean already in channelList. An Init failure
     * is only logged and the method carries on.
     */
    public void initWebRtcVoice()
    {
        Log.v("TAG ", " ####### Create() ######## ");

        Create();

        Log.v(TAG, " ####### Init(false, false) ######## ");
        int resInit = Init(false, LanveriaVoice.getInstance().mActivity);

        if (resInit != 0) {
            WebrtcLog("VoE init failed");
        }


        Log.v(" TAG ", " ########## setVolumeControlStream() #########");

        // The returned codec names are discarded.
        GetAllCodecs();

        WebrtcLog(" ############ onCreate() finish ############ ");

        for (int i = 0; i < channelList.size(); i++) {
            // channelList 中存储的值最大上限是7
            Log.v("WebRTC_Voice", " ####### CreateChannel() ######## ");
            // A bean whose channel creation fails keeps its previous channel_num and stays in the
            // list.
            int iChannelNum = CreateChannel();
            if (iChannelNum < 0) {
                WebrtcLog(" ##### VoE create channel failed ########");
            } else {
                channelList.get(i).channel_num = iChannelNum;
                ConfigureUserID(iChannelNum, channelList.get(i).user_id);



                Log.v(TAG, " ### IP = " + CacheRef.getInstance().getProxyIP() + " ###");
                Log.v(TAG, " ####### setConnectInfo ######## ");
                Log.v(TAG, " ####### setConnectInfo ########  Channel num is" + iChannelNum + " _receivePort is " + _receivePort[iChannelNum]);
                int resSendConnectInfo = SetConnectInfo(iChannelNum, _receivePort[iChannelNum], CacheRef.getInstance().getProxyIP(), CacheRef.getInstance().getProxyPort(), 103);

                if (resSendConnectInfo != 0) {
                    WebrtcLog("VoE set setConnectInfo failed");
                }

                Log.v(TAG, " ####### StartListen(_channel) ######## ");
                int resStartListen = StartListen(iChannelNum);

                // Unlike addIndexWebrtcVoice, a channel that fails to listen stays in the list and
                // is neither started nor stopped.
                if (resStartListen != 0) {
                    WebrtcLog("VoE start listen failed");
                } else {
                    // 是否开启发送&& 播放
                    if (bEnableSendTag) {
                        StartSend(iChannelNum);
                        StartPlayout(iChannelNum);
                        getSendStatus();
                    } else {
                        StopSend(iChannelNum);
                        StopPlayout(iChannelNum);
                    }
                }
            }
        }

        //轨道从小到大排列
        OrderChannelUserID();

        if (channelList.size() > 0) {
            if (channelList.get(0).channel_num >= 0) {
                int mainchannel = channelList.get(0).channel_num;
                SetMainConnect(mainchannel, mainchannel);
                SetParam(CacheRef.getInstance().getUserID(),
                        mainchannel,
                        CacheRef.getInstance().getFUserID(),
                        CacheRef.getInstance().getSUserID(),
                        CacheRef.getInstance().get3UserID(),
                        CacheRef.getInstance().get4UserID(),
                        CacheRef.getInstance().get5UserID(),
                        CacheRef.getInstance().get6UserID(),
                        CacheRef.getInstance().get7UserID());
            }
        }

        // NS and EC take the mode fields (4 each), while AECM mode 3 with comfort noise and AGC
        // mode 3 are literals; these are applied after all channels are set up.
        SetNSStatus(true, NSmode);
        SetECStatus(true, ECmode);
        SetAecmMode(3, true);
        SetAGCStatus(true, 3);

        // Set even when Init or a channel creation failed, so a later addIndexWebrtcVoice will not
        // build the engine again.
        bWebRTCInitSuc = true;
    }

    /**
     * Returns -1 when o1 has the lower channel_num and 1 otherwise, which gives ascending order;
     * as a raw Comparator it casts, so a non-bean element throws ClassCastException.
     */
    public class SortComparator  implements Comparator {
        public int compare(Object o1, Object o2) {
            UserChannelBean A1 = (UserChannelBean)o1;
            UserChannelBean A2 = (UserChannelBean)o2;
            return A2.channel_num > A1.channel_num?-1:1;
        }

    }

    /**
     * Creates the shared instance on first use, and repeats the null check inside the lock on
     * mLock so two racing callers do not both construct it; release sets it back to null.
     */
    public static AudioActivity getInstance()
    {
        if ( mInstance == null ) {
            synchronized ( mLock ) {
                if ( mInstance == null ) {
                    mInstance = new AudioActivity();
                }
            }
        }

        return mInstance;
    }
    /**
     * Unlike release, leaves bEnableSendTag and the singleton in place, so the same instance
     * builds the engine again on the next addIndexWebrtcVoice.
     */
    protected void onDestroy() {
        channelList.clear();
        bWebRTCInitSuc = false;
        Delete(); // Delete the Voice Engine
    }
    public void stopIndexWebrtcVoice(UserChannelBean user){
        // Do the stop
        int res = StopListen(user.channel_num);

        // A StopListen failure returns at once, leaving both the engine channel and the bean in
        // place.
        if (res != 0) {
            WebrtcLog("VoE stop listen failed");
            return;
        }

        res = DeleteChannel(user.channel_num);
        if (res != 0) {
            WebrtcLog("VoE delete channel failed");
        }
        // Clears this channel's CacheRef slot with 0 before SetParam is called again.
        ConfigureUserID(user.channel_num, 0);
        // ArrayList.remove matches with equals, so the argument must be the listed bean or equal
        // to it.
        channelList.remove(user);
        // Removing the last user tears down the engine through onDestroy; otherwise the lowest
        // remaining channel becomes the main channel.
        if(channelList.size() <=0){
            onDestroy();
        }else{
            //轨道从小到大排列
            OrderChannelUserID();

           if (channelList.size() > 0) {
                if (channelList.get(0).channel_num >= 0) {
                    int mainchannel = channelList.get(0).channel_num;
                    SetMainConnect(mainchannel, mainchannel);
                    SetParam(CacheRef.getInstance().getUserID(),
                            mainchannel,
                            CacheRef.getInstance().getFUserID(),
                            CacheRef.getInstance().getSUserID(),
                            CacheRef.getInstance().get3UserID(),
                            CacheRef.getInstance().get4UserID(),
                            CacheRef.getInstance().get5UserID(),
                            CacheRef.getInstance().get6UserID(),
                            CacheRef.getInstance().get7UserID());
                }
            }
        }
    }
    /**
     * Drops the singleton reference so the next getInstance builds a fresh object, and resets the
     * send flag along with the list and init flag before deleting the engine.
     */
    public void release() {
        LogUtils.f("WebRTC_Voice","\u95b2\u5a43\u6581webrtc\u7487\ue162\u7176\u95ab\u6c36\u4ebe\u74a7\u52ec\u7c2e");
        mInstance = null;
        channelList.clear();
        bWebRTCInitSuc = false;
        bEnableSendTag = false;
        Delete(); // Delete the Voice Engine

        WebrtcLog(" ############ onDestroy() finish ############ ");
    }
    /**
     * Applies to every listed channel at once; getSendStatus is scheduled once per channel, and
     * each run checks the lowest channel.
     */
    public void setAudioSend(boolean flag) {
        bEnableSendTag = flag;
        if (bEnableSendTag) {
            for (int i = 0; i < channelList.size(); i++) {
                StartSend(channelList.get(i).channel_num);
                getSendStatus();
                StartPlayout(channelList.get(i).channel_num);
            }
        } else {
            for (int i = 0; i < channelList.size(); i++) {
                StopSend(channelList.get(i).channel_num);
                StopPlayout(channelList.get(i).channel_num);
            }
        }
    }
    /**
     * Returns -1 when no AudioManager can be obtained from _context, and 0 otherwise;
     * Build.VERSION.SDK is the API level as a string.
     */
    public int SetPlayoutSpeaker(boolean loudspeakerOn) {
        if (_audioManager == null) {
            if (_context != null) {
                _audioManager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
            }
        }

        if (_audioManager == null) {
            return -1;
        }

        int apiLevel = Integer.parseInt(android.os.Build.VERSION.SDK);
        // On API 3 and 4 routing uses the mode alone: MODE_NORMAL for the loudspeaker and
        // MODE_IN_CALL for the earpiece.
        if ((3 == apiLevel) || (4 == apiLevel)) {
            if (loudspeakerOn) {
                _audioManager.setMode(AudioManager.MODE_NORMAL);
            } else {
                _audioManager.setMode(AudioManager.MODE_IN_CALL);
            }
        } else if (((android.os.Build.BRAND.equals("Samsung")) || (android.os.Build.BRAND.equals("samsung")))
                && ((5 == apiLevel) || (6 == apiLevel) || (7 == apiLevel))) {
            // Turning the speaker on sets MODE_IN_CALL before enabling speakerphone, and turning
            // it off reverses that order; the final else branch follows the same sequence.
            if (loudspeakerOn) {
                _audioManager.setMode(AudioManager.MODE_IN_CALL);
                _audioManager.setSpeakerphoneOn(loudspeakerOn);
            } else {
                _audioManager.setSpeakerphoneOn(loudspeakerOn);
                _audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        } else {
            if (loudspeakerOn) {
                _audioManager.setMode(AudioManager.MODE_IN_CALL);
                _audioManager.setSpeakerphoneOn(loudspeakerOn);
            } else {
                _audioManager.setSpeakerphoneOn(loudspeakerOn);
                _audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        }

        return 0;
    }

    private void WebrtcLog(String strTag) {

        Log.d("*Webrtc*", strTag);
    }

    /**
     * Called after each change to the channel set with the local user id, the main channel and the
     * seven per-channel user ids from CacheRef.
     */
    public native int SetParam(int mainChannelID, int channel, int ParticipantsID1,
                               int ParticipantsID2, int ParticipantsID3, int ParticipantsID4,
                               int ParticipantsID5, int ParticipantsID6, int ParticipantsID7);
    public native int SetMainConnect(int callnum, int mainLocal);
}
