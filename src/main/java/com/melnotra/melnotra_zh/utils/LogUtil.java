/*
 * Writes error, info and warning logs under one tag, only in debug builds.
 */
package com.melnotra.melnotra_zh.utils;

import android.util.Log;

import com.melnotra.melnotra_zh.BuildConfig;

/**
 * 日志工具，仅调试包输出
 */
public final class LogUtil {

    private static final String TAG = "melnotra";

    private LogUtil() {
    }

    public static void e(String msg) {
        // String.valueOf makes a null message print as "null".
        if (BuildConfig.DEBUG) Log.e(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        if (BuildConfig.DEBUG) Log.i(TAG, String.valueOf(msg));
    }

    public static void w(String msg) {
        if (BuildConfig.DEBUG) Log.w(TAG, String.valueOf(msg));
    }
}
