/*
 * Inflates plug_sms_position and makes two ConstraintLayout handles over progress_position into a
 * start/end range picker. Dragging a handle turns the finger movement into a margin clamped to the
 * bar width. It converts that margin to a 0–100 value, keeps start and end
 * start_stop_position_diff apart, and repositions the handle. When the value changes, the handle
 * also updates its text and writes the value through BleManager. Values set from outside go
 * through setmPositionStart and setmPositionEnd. These post message 7 or 8 to mHandler after 100
 * ms, and its callback calls refreshStartBitUI or refreshEndBitUI, which place the handle from the
 * value without writing to the device. The touch path and the refresh path share mPositionStart
 * and mPositionEnd.
 */
package com.melnotra.melnotra_zh.view.plug;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.utils.Constans;
import com.melnotra.melnotra_zh.utils.LogUtil;

public class PlugSMSPosition {
    private Context mContext;
    private View baseView;

    public View getBaseView() {
        return baseView;
    }

    public PlugSMSPosition(Context mContext) {
        this.mContext = mContext;
        // With no parent, the root's layout_ attributes are dropped; the container that receives
        // getBaseView() provides its params.
        baseView = LayoutInflater.from(mContext).inflate(R.layout.plug_sms_position, null, false);
        initView();
        init();
        setListener();
    }

    private TextView txt_position_max, txt_position_min;
    private ProgressBar progress_position;
    // 结束位置
    private ConstraintLayout layout_position_max;
    private ConstraintLayout layout_position_min;

    private void initView() {
        // 初始化 位置
        progress_position = baseView.findViewById(R.id.progress_position);
        // 结束位置
        layout_position_max = baseView.findViewById(R.id.layout_position_max);
        txt_position_max = baseView.findViewById(R.id.txt_position_max);
        // 开始位置
        layout_position_min = baseView.findViewById(R.id.layout_position_min);
        txt_position_min = baseView.findViewById(R.id.txt_position_min);
    }

    private void setListener() {
        // 结束位置
        layout_position_max.setOnTouchListener(endOnTouch);
        // 开始位置
        layout_position_min.setOnTouchListener(startOnTouch);
    }

    /**
     * Minimum gap between the start and end values, in the same 0–100 units.
     */
    private int start_stop_position_diff = Constans.start_stop_position_diff;
    private float endDownX;
    /**
     * Built without an explicit Looper, so the Handler binds to the constructing thread's Looper,
     * and the delayed UI refreshes run on that thread.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // obj is the boxed int put there by setmPositionStart or setmPositionEnd; what 7 means
            // start and 8 means end.
            int msgValue = (int) message.obj;
            switch (message.what) {
                case 7:
                    refreshStartBitUI(msgValue);
                    break;
                case 8:
                    refreshEndBitUI(msgValue);
                    break;
                default:
                    break;
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });
    private int mPositionEnd = 100;

    private View.OnTouchListener endOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.bringToFront();
                    endDownX = event.getX();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float moveX = event.getX() - endDownX;
                    int maxWidth = progress_position.getWidth();
                    int center = progress_position.getRight() + layout_position_max.getWidth() / 2;
                    // center is the handle's right edge when its right margin is 0, with the
                    // handle's middle on the bar's right end; offset is the right margin that
                    // follows the finger.
                    int offset = (int) (center - (layout_position_max.getRight() + moveX)); // 移动的距离
                    // 此处margin为0，右侧为全部加上的margin值
                    LogUtil.e("onTouch moveX:" + moveX + ", right():" + offset);
                    if (offset < 0) {
                        offset = 0;
                    } else if (offset > maxWidth) {
                        offset = maxWidth;
                    }
                    // Inverted mapping: a right margin of 0 is 100, and a margin of the full width
                    // is 0.
                    int itemValue = (int) (100.0 - ((offset * 100.0) / maxWidth));
                    // The end is pinned to the start plus the gap, capped at 100, and the margin
                    // is recomputed. For example, with a width of 300 and a pinned value of 30,
                    // the margin is 300 - 90 = 210.
                    if (itemValue <= mPositionStart + start_stop_position_diff) {
                        itemValue = mPositionStart + start_stop_position_diff;
                        if (itemValue > 100) {
                            itemValue = 100;
                        }
                        offset = (int) (maxWidth - maxWidth / 100.0 * itemValue);
                    }
                    if (itemValue > 100) {
                        itemValue = 100;
                    } else if (itemValue < 0) {
                        itemValue = 0;
                    }

                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) layout_position_max.getLayoutParams();
                    layoutParams.setMargins(0, 0, offset, 0);
                    layout_position_max.setLayoutParams(layoutParams);

                    // The handle moves on every event, but text and device writes happen only when
                    // the whole-number value changes, so small finger jitter within one step sends
                    // nothing.
                    if (mPositionEnd != itemValue) {
                        mPositionEnd = itemValue;
                        LogUtil.e("结束位置：" + mPositionEnd + ", right:" + offset);
                        txt_position_max.setText(itemValue + "");

                        BleManager.getInstance(mContext).writeStopPosition(mPositionEnd);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    break;
            }
            return true;
        }
    };
    private int mPositionStart = 0;

    // 按给定位置刷新UI
    private void refreshEndBitUI(int end_bit) {
        // An unchanged value skips the relayout. The right margin is width minus its share: with a
        // width of 300 and an end of 80, the margin is 300 - 240 = 60.
        if (mPositionEnd != end_bit) {
            mPositionEnd = end_bit;
            txt_position_max.setText(mPositionEnd + "");
            double maxWidth = progress_position.getWidth();
            int offset = (int) (maxWidth - maxWidth / 100.0 * end_bit);
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) layout_position_max.getLayoutParams();
            layoutParams.setMargins(0, 0, offset, 0);
            layout_position_max.setLayoutParams(layoutParams);
        }
    }

    private void refreshStartBitUI(int start_bit) {
        if (mPositionStart != start_bit) {
            mPositionStart = start_bit;
            txt_position_min.setText(mPositionStart + "");
            double maxWidth = progress_position.getWidth();
            // The left margin is the value's share of the bar: with a width of 300 and a start of
            // 25, the margin is 75.
            int offset = (int) (maxWidth / 100.0 * start_bit);
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) layout_position_min.getLayoutParams();
            layoutParams.setMargins(offset, 0, 0, 0);
            layout_position_min.setLayoutParams(layoutParams);
        }
    }

    public int getmPositionEnd() {
        return mPositionEnd;
    }

    public void setmPositionEnd(int mPositionEnd) {
        Message message = new Message();
        message.what = 8;
        message.obj = mPositionEnd;
        // The 100 ms delay gives the layout time to measure progress_position; before measuring,
        // its width is 0 and the handle would be placed at margin 0.
        mHandler.sendMessageDelayed(message, 100);
    }

    public int getmPositionStart() {
        return mPositionStart;
    }

    public void setmPositionStart(int mPositionStart) {
        Message message = new Message();
        message.what = 7;
        message.obj = mPositionStart;
        mHandler.sendMessageDelayed(message, 100);
    }

    private float startDownX;
    private View.OnTouchListener startOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.bringToFront();
                    startDownX = event.getX();
                    LogUtil.e("onTouch 按下X:" + event.getX());
                    LogUtil.e("onTouch left:" + v.getLeft());
                    break;
                case MotionEvent.ACTION_MOVE:
                    float moveX = event.getX() - startDownX;
                    LogUtil.e("抖动：" + event.getX() + ", " + startDownX + " = " + moveX);
                    int maxWidth = (int) progress_position.getWidth();
                    // center is the handle's left edge when its middle is on the bar's left end,
                    // so offset counts from the bar's start. For example, with the bar's left at
                    // 40 and a handle 40 wide, center is 20, and a handle left of 20 dragged 30
                    // gives offset 30.
                    int center = (progress_position.getLeft() - layout_position_min.getWidth() / 2);
                    int offset = (int) (layout_position_min.getLeft() + moveX - center); // 移动的距离
                    LogUtil.e("onTouch moveX:" + moveX + ", left():" + offset);
                    if (offset < 0) {
                        offset = 0;
                    } else if (offset > maxWidth) {
                        offset = maxWidth;
                    }
                    // For example, an offset of 90 on a 300-wide bar gives 30.
                    int itemValue = (int) (100 * (offset * 1.0) / maxWidth);
                    // The start is pinned to end minus the gap, floored at 0, and the margin is
                    // recomputed so the handle lands on that value.
                    if (itemValue >= mPositionEnd - start_stop_position_diff) {
                        itemValue = mPositionEnd - start_stop_position_diff;
                        if (itemValue < 0) {
                            itemValue = 0;
                        }
                        offset = (int) (maxWidth / 100.0 * itemValue);
                    }
                    if (itemValue > 100) {
                        itemValue = 100;
                    } else if (itemValue < 0) {
                        itemValue = 0;
                    }
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) layout_position_min.getLayoutParams();
                    layoutParams.setMargins(offset, 0, 0, 0);
                    layout_position_min.setLayoutParams(layoutParams);

                    // Like the end handle, the device and text change only when the start value
                    // actually changes.
                    if (mPositionStart != itemValue) {
                        mPositionStart = itemValue;
                        LogUtil.e("开始位置：" + mPositionStart + ", left:" + offset);
                        txt_position_min.setText(itemValue + "");
                        BleManager.getInstance(mContext).writeStartPosition(mPositionStart);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    break;
            }
            return true;
        }
    };

    private void init() {
    }
}
