package com.lanveria.videodemo.utils;

import android.util.Log;

/**
 * 日志信息工具类
 */
public class LogUtils
{

    // 日志开关
    private static boolean isLog = false;

    /**
     * Send a DEBUG log messages.
     * @param tag  Used to identify the source of a log message.  It usually identifies the class or activity where the log call occurs.
     * @param msg  The message you would like logged.
     */
    public static void d(String tag, String msg)
    {
        // d, e, i, v and w log only after setLog(true); logging starts off. A null message is
        // never logged.
        if(isLog)
        {
            if(msg != null)
                Log.d(tag, msg);
        }

    }

    /**
     * Send an ERROR log messages.
     * @param tag  Used to identify the source of a log message.  It usually identifies the class or activity where the log call occurs.
     * @param msg  The message you would like logged.
     */
    public static void e(String tag, String msg)
    {
        if(isLog)
        {
            if(msg != null)
                Log.e(tag, msg);
        }

    }

    /**
     * Send a DEBUG log messages.
     * @param tag  Used to identify the source of a log message.  It usually identifies the class or activity where the log call occurs.
     * @param msg  The message you would like logged.
     */
    public static void f(String tag, String msg)
    {
        // Logs at debug level whether or not logging is enabled; only a null message is skipped.
        if(msg != null)
            Log.d(tag, msg);

    }

    /**
     * Send a INFO log messages.
     * @param tag  Used to identify the source of a log message.  It usually identifies the class or activity where the log call occurs.
     * @param msg  The message you would like logged.
     */
    public static void i(String tag, String msg)
    {
        if(isLog)
        {
            if(msg != null)
                Log.i(tag, msg);
        }

    }

    /**
     * Send a DEBUG log messages.
     * @param tag  Used to identify the source of a log message.  It usually identifies the class or activity where the log call occurs.
     * @param msg  The message you would like logged.
     */
    public static void s(String tag, String msg)
    {

        // Like f, logs at debug level regardless of the switch.
        if(msg != null)
            Log.d(tag, msg);

    }

    /**
     * Enable or disable logging
     * @param flag  true to enable logging
     */
    public static void setLog(boolean flag)
    {
        // Affects only the switchable methods; f and s always log.
        if(flag)
            isLog = true;
        else
            isLog = false;
    }

    /**
     * Send a VERBOSE log messages.
     * @param tag  Used to identify the source of a log message.  It usually identifies the class or activity where the log call occurs.
     * @param msg  The message you would like logged.
     */
    public static void v(String tag, String msg)
    {
        if(isLog)
        {
            if(msg != null)
                Log.v(tag, msg);
        }

    }

    /**
     * Send a WARN log message.
     * @param tag  Used to identify the source of a log message.  It usually identifies the class or activity where the log call occurs.
     * @param msg  The message you would like logged.
     */
    public static void w(String tag, String msg)
    {
        if(isLog)
        {
            if(msg != null)
                Log.w(tag, msg);
        }
    }


}
