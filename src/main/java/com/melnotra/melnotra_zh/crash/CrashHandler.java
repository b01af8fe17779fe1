/*
 * Installs itself as the process default uncaught-exception handler and keeps the previous one. On
 * a crash it turns the stack trace into text and posts it through RetrofitRequest, with the saved
 * token, the platform name and the app version name. It waits for the reply, then passes the crash
 * on to the previous handler.
 */
package com.melnotra.melnotra_zh.crash;

import android.content.Context;

import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.utils.AppUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;

import io.reactivex.schedulers.Schedulers;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 崩溃处理：把崩溃信息提交到服务器，再交给系统默认处理
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static CrashHandler instance;
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private Context mContext;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
        // Without this check, a second init would store this handler as its own previous one and
        // loop on a crash.
        if (Thread.getDefaultUncaughtExceptionHandler() == this) return;
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter writer = new StringWriter();
        ex.printStackTrace(new PrintWriter(writer));
        try {
            // 系统默认处理会结束进程：在 IO 线程上报，等上报完成后再交出
            String token = (String) SharedPreferencesUtil.get(mContext, "token");
            new RetrofitRequest().getApi().submitError(token, "android", AppUtil.getAppVersionName(mContext), writer.toString())
                    .subscribeOn(Schedulers.io()).blockingFirst();
        } catch (Exception e) {
            // Any failure while reporting is swallowed, so the previous handler still runs.
            e.printStackTrace();
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
