/*
 * Shows short toasts through one shared instance, cancelling the previous toast so rapid messages
 * replace each other instead of queueing.
 */
package com.melnotra.melnotra_zh.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Toast工具，只保留一个Toast实例
 */
public final class ToastUtil {

    private static Toast mToast;

    private ToastUtil() {
    }

    public static void showShortToast(Context context, String msg) {
        show(context, msg, Gravity.BOTTOM);
    }

    public static void showShortToastCenter(Context context, String msg) {
        show(context, msg, Gravity.CENTER);
    }

    public static void showShortToastCenter(Context context, int resId) {
        show(context, context.getString(resId), Gravity.CENTER);
    }

    public static void cancelToast() {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
    }

    private static void show(Context context, String msg, int gravity) {
        cancelToast();
        // The application context keeps the static toast from holding an Activity.
        mToast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT);
        // Bottom toasts keep the system's default position; only centered toasts set gravity.
        if (gravity == Gravity.CENTER) mToast.setGravity(Gravity.CENTER, 0, 0);
        mToast.show();
    }
}
