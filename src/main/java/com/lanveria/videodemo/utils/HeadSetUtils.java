/*
 * Tracks wired headset state two ways: isHeadsetExists reads a kernel switch file once, and
 * register installs a receiver for plug broadcasts. That receiver forwards plug and unplug as
 * messages to the SDK handler. One shared instance comes from getInstance; register must precede
 * unregister, and unregister must run before release clears the context.
 */
package com.lanveria.videodemo.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.lanveria.videosdk.LanveriaVoice;

import java.io.FileNotFoundException;
import java.io.FileReader;

public class HeadSetUtils
{
    private Context mContext;

    private static HeadSetUtils mUtils;
    private HeadSetReceiver headSet;

    private static byte[] mLock = new byte[0];

    public HeadSetUtils(Context context)
    {
        mContext = context;
    }

    /**
     * Double-checked creation under mLock; only the first context passed is kept, and later calls
     * ignore their argument until release() clears the instance.
     */
    public static HeadSetUtils getInstance(Context context)
    {
        if (mUtils == null)
        {
            synchronized(mLock)
            {
                if (mUtils == null)
                {
                    mUtils = new HeadSetUtils(context);
                }
            }
        }

        return mUtils;
    }


    private static final String HEADSET_STATE_PATH = "/sys/class/switch/h2w/state";

    /**
     * Parses the trimmed file text as an integer, so "1\n" gives true and "0" gives false. A
     * missing file, an empty file (read returns -1 and the String constructor throws) or
     * non-numeric text all end in false.
     */
    public boolean isHeadsetExists()
    {
        boolean flag = false;

        int size = 1024;
        int state = 0;
        char buffer[] = new char[size];
        try
        {
            try (FileReader localFileReader = new FileReader(HEADSET_STATE_PATH))
            {
                int len = localFileReader.read(buffer, 0, size);
                state = Integer.parseInt(new String(buffer, 0, len).trim());
            }
        } catch (FileNotFoundException localFileNotFoundException)
        {
            Log.e("FMTest", "This kernel does not have wired headset support");
        } catch (Exception localException)
        {
            Log.e("FMTest", "", localException);
        }
        if (state != 0)
            return true;

        return flag;
    }

    public void register()
    {
        // 动态注册广播接受者
        // 1.实例化以后广播接受者
        headSet = new HeadSetReceiver();
        // 2.订阅系统广播事件,话筒状态事件,在此事件是由Android 系统发送出来
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.HEADSET_PLUG");
        // 3.注册翻译 订阅事件和广播接受者
        mContext.registerReceiver(headSet, filter);

    }

    /**
     * 资源释放
     */
    public void release()
    {
        // Clears only the shared references; the receiver stays registered, so unregister must be
        // called first.
        mUtils = null;

        if (mContext != null)
            mContext = null;

    }

    public void unregister()
    {
        mContext.unregisterReceiver(headSet);
    }

    public class HeadSetReceiver extends BroadcastReceiver
    {

        private static final String TAG = "HeadsetPlugReceiver";

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only states 0 and 1 post messages; a broadcast without the extra or with another
            // value is ignored, as are both states while getInstance returns null.
            if (intent.hasExtra("state"))
            {
                if (intent.getIntExtra("state", 0) == 0)
                {
                    // 耳机拔出
                    if (LanveriaVoice.getInstance() != null)
                        LanveriaVoice.getInstance().mHandler.sendEmptyMessage(Constants.HEAD_SET_NOT_CONNECT);
                }

                else if (intent.getIntExtra("state", 0) == 1)
                {
                    // 耳机插入
                    if (LanveriaVoice.getInstance() != null)
                        LanveriaVoice.getInstance().mHandler.sendEmptyMessage(Constants.HEAD_SET_CONNECT);
                }
            }

        }
    }

}
