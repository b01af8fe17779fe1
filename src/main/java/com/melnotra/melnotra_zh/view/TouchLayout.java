/*
 * Frame layout that turns the finger's height inside its padded area into a value from 0 to 100,
 * with the top at 100 and the bottom at 0. The value goes to a listener only when it changes, and
 * lifting or cancelling the touch reports 0.
 */
package com.melnotra.melnotra_zh.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * 手动录制的触摸区：手指高度换算成 0~100 的速度（顶部 100，底部 0），抬起归 0
 */
public class TouchLayout extends FrameLayout {

    private OnScaleChangeListener mListener;
    private int mScale;

    public TouchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScaleChangeListener(OnScaleChangeListener listener) {
        mListener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                int h = getHeight() - getPaddingTop() - getPaddingBottom();
                float y = event.getY() - getPaddingTop();
                // y is clamped to [0, h] and inverted. With h = 400, a touch at y = 100 gives 100
                // − 25 = 75. Above the area gives 100, below gives 0, and a zero content height
                // always gives 0.
                changeScale(h <= 0 ? 0 : Math.round(100 - Math.max(0, Math.min(y, h)) * 100 / h));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                changeScale(0);
                return true;
        }
        // Other actions, such as extra pointers going down, fall through to the default handling.
        return super.onTouchEvent(event);
    }

    private void changeScale(int scale) {
        // mScale starts at 0, so a first touch at the very bottom fires nothing, and repeated
        // values are dropped. mScale is still updated when no listener is set.
        if (scale != mScale && mListener != null) {
            mListener.onScaleChange(scale);
        }
        mScale = scale;
    }

    public interface OnScaleChangeListener {
        void onScaleChange(int scale);
    }
}
