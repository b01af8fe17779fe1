/*
 * SeekBar whose touch handling can be switched off. While isTouch is false, every touch is
 * reported unhandled and never reaches the SeekBar logic, so the user cannot drag it, but
 * setProgress still moves it.
 */
package com.melnotra.melnotra_zh.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * 可禁止拖动的 SeekBar（流畅度），setTouch(false) 后只显示进度
 */
public class CustomSeekbar extends AppCompatSeekBar {

    private boolean isTouch = true;

    public CustomSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTouch(boolean touch) {
        isTouch = touch;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return isTouch && super.onTouchEvent(event);
    }
}
