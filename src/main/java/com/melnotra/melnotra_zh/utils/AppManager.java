/*
 * Tracks activities in one static stack so code can find the top or a given activity and finish
 * activities in groups. An activity is tracked only after a caller passes it to addActivity. It
 * leaves the stack through removeActivity or a finish method, and finishing here both calls
 * Activity.finish and drops the entry.
 */
package com.melnotra.melnotra_zh.utils;

import android.app.Activity;
import android.os.Process;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Activity栈管理
 */
public class AppManager {

    /**
     * Static, so every instance sees the same stack; the lazily created singleton holds no state
     * of its own.
     */
    private static final Stack<Activity> activityStack = new Stack<>();
    private static AppManager instance;

    private AppManager() {
    }

    public static AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    public void removeActivity(Activity activity) {
        activityStack.remove(activity);
    }

    /**
     * 当前Activity（栈顶）
     */
    public Activity currentActivity() {
        // The top is the activity added most recently; this returns null when nothing is tracked.
        return activityStack.isEmpty() ? null : activityStack.lastElement();
    }

    /**
     * 获取指定类的Activity，没有时返回null
     */
    public Activity getActivity(Class<?> cls) {
        for (Activity activity : activityStack) {
            // Uses exact class equality, so subclasses do not match. When several match, the
            // earliest-added one is returned.
            if (activity.getClass().equals(cls)) {
                return activity;
            }
        }
        return null;
    }

    /**
     * 结束当前Activity
     */
    public void finishActivity() {
        finishActivity(currentActivity());
    }

    public void finishActivity(Activity activity) {
        if (activity != null) {
            activityStack.remove(activity);
            activity.finish();
        }
    }

    /**
     * 结束指定类的所有Activity
     */
    public void finishActivity(Class<?> cls) {
        // Iterates over a copy because finishActivity removes entries from the stack. Removing
        // during iteration of the stack itself would throw ConcurrentModificationException.
        for (Activity activity : new ArrayList<>(activityStack)) {
            if (activity.getClass().equals(cls)) {
                finishActivity(activity);
            }
        }
    }

    public void finishAllActivity() {
        // Iterates the stack directly, since nothing in the loop removes entries, and clears it
        // only afterwards.
        for (Activity activity : activityStack) {
            activity.finish();
        }
        activityStack.clear();
    }

    /**
     * 结束除指定类以外的所有Activity
     */
    public void finishAllOtherActivity(Class<?> cls) {
        for (Activity activity : new ArrayList<>(activityStack)) {
            if (!activity.getClass().equals(cls)) {
                finishActivity(activity);
            }
        }
    }

    /**
     * 退出应用
     */
    public void AppExit() {
        finishAllActivity();
        // Kills this app's own process right after requesting the finishes, so code after this
        // call does not run.
        Process.killProcess(Process.myPid());
    }
}
