/*
 * Counts activities between onActivityStarted and onActivityStopped and logs the count on each
 * stop. It also logs each activity's class name on create; the other callbacks do nothing.
 */
package com.melnotra.melnotra_zh.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.melnotra.melnotra_zh.utils.LogUtil;

/**
 * 界面生命周期回调：记录前台可见的界面数
 */
class MyLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    /**
     * Started minus stopped activities; 0 after a stop means none is visible. Example: A starts
     * (1), B starts (2), A stops (1).
     */
    private int mStarted;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        LogUtil.i("onActivityCreated: " + activity.getLocalClassName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mStarted++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mStarted--;
        LogUtil.i("visible activities: " + mStarted);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
