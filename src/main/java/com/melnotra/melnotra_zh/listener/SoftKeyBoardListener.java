/*
 * Watches the decor view's global layouts and compares the visible window height with the last
 * height it recorded. It calls keyBoardShow or keyBoardHide with the size of the change. Changes
 * before setListener are tracked but not reported.
 */
package com.melnotra.melnotra_zh.listener;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * 软键盘弹出/隐藏监听：根据窗口可见区域高度的变化判断
 */
public class SoftKeyBoardListener {

    // 可见高度变化超过该值才算软键盘变化
    private static final int MIN_KEYBOARD_HEIGHT = 200;

    private int mVisibleHeight;
    private OnSoftKeyBoardChangeListener mListener;

    public SoftKeyBoardListener(Activity activity) {
        View rootView = activity.getWindow().getDecorView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int visibleHeight = r.height();
                // The first layout only records the baseline height.
                if (mVisibleHeight == 0) {
                    mVisibleHeight = visibleHeight;
                    return;
                }
                int diff = mVisibleHeight - visibleHeight;
                // Example: a baseline of 1920 and a new height of 1100 give diff 820, so
                // keyBoardShow(820) runs and the baseline becomes 1100. Back at 1920, diff is -820
                // and keyBoardHide(820) follows. Changes of 200 or less leave the baseline as it
                // is.
                if (diff > MIN_KEYBOARD_HEIGHT) {
                    mVisibleHeight = visibleHeight;
                    if (mListener != null) {
                        mListener.keyBoardShow(diff);
                    }
                } else if (-diff > MIN_KEYBOARD_HEIGHT) {
                    mVisibleHeight = visibleHeight;
                    if (mListener != null) {
                        mListener.keyBoardHide(-diff);
                    }
                }
            }
        });
    }

    public void setListener(OnSoftKeyBoardChangeListener listener) {
        mListener = listener;
    }

    public interface OnSoftKeyBoardChangeListener {
        void keyBoardShow(int height);

        void keyBoardHide(int height);
    }
}
