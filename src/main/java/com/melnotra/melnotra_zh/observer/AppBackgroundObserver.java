/*
 * Turns lifecycle stop and start events into background and foreground signals. Each handler first
 * sets the shared static flag in AppBackgroundUtil and then notifies its listeners, so a listener
 * that reads isAppBackground sees the new value.
 */
package com.melnotra.melnotra_zh.observer;

import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

/**
 * 观察应用是否是后台
 */
public class AppBackgroundObserver implements LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onAppBackground() {
        Log.e("AppBackgroundObserver", "onAppBackground");
        AppBackgroundUtil.isBackground = true;
        AppBackgroundUtil.dispatchBackgroundStatus(true);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onAppForeground() {
        Log.e("AppBackgroundObserver", "onAppForeground");
        AppBackgroundUtil.isBackground = false;
        AppBackgroundUtil.dispatchBackgroundStatus(false);
    }
}
