/*
 * Inflates the plug_line_sms layout and turns three handles into draggable markers: a speed safe
 * line over progress_speed, and end and start handles over progress_position. Each touch listener
 * records the finger X on ACTION_DOWN. On every ACTION_MOVE it turns the drag into a pixel offset
 * clamped to the bar width, converts that offset to a 0–100 value, moves the handle by rewriting
 * its RelativeLayout margins, shows the value and writes it through BleManager. The start and end
 * listeners share mPositionStart and mPositionEnd, so the end is held at or above start plus
 * start_stop_position_diff and the start at or below end minus it, within 0–100.
 */
package com.melnotra.melnotra_zh.view.plug;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.utils.Constans;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.view.CustomSeekbar;

public class PlugLineSMS {
    private Context mContext;
    private View baseView;

    public View getBaseView() {
        return baseView;
    }

    public PlugLineSMS(Context mContext) {
        this.mContext = mContext;
        // With a null parent, the inflated root's own layout_ attributes are not applied; whoever
        // adds getBaseView() to a container supplies its layout params.
        baseView = LayoutInflater.from(mContext).inflate(R.layout.plug_line_sms, null, false);
        // initView must run before setListener, because the listeners are attached to the views it
        // looks up.
        initView();
        init();
        setListener();
    }

    private ImageView img_run_mode;
    // 节奏
    private TextView txt_speed_label, txt_speed;
    private ProgressBar progress_speed;
    // 安全线
    private FrameLayout layout_speed_max;
    private TextView txt_speed_max;
    /**
     * Current speed that the safe line is compared against; it is only lowered, never raised, by
     * the safe-line drag.
     */
    private int mSpeed = 0;
    /**
     * Safe-line cap as a 0–100 share of the speed bar, starting at 100, the full bar.
     */
    private int mSafeMax = 100;
    private TextView txt_position_label, txt_position, txt_position_max, txt_position_min;
    private ProgressBar progress_position;
    // 结束位置
    private FrameLayout layout_position_max;
    /**
     * Finger X inside the end handle at ACTION_DOWN; getX is relative to the handle, so each move
     * is measured from where the finger first landed on it.
     */
    private float endDownX;
    private FrameLayout layout_position_min;
    private float startDownX;
    private TextView txt_smooth_label, txt_smooth;
    private CustomSeekbar seek_smooth;

    private void initView() {
        // 初始化 运动模式图标
        img_run_mode = baseView.findViewById(R.id.img_run_mode);
        // 初始化 节奏
        txt_speed_label = baseView.findViewById(R.id.txt_speed_label);
        txt_speed = baseView.findViewById(R.id.txt_speed);
        progress_speed = baseView.findViewById(R.id.progress_speed);
        layout_speed_max = baseView.findViewById(R.id.layout_speed_max);
        txt_speed_max = baseView.findViewById(R.id.txt_speed_max);
        // 初始化 位置
        txt_position_label = baseView.findViewById(R.id.txt_position_label);
        txt_position = baseView.findViewById(R.id.txt_position);
        txt_position_max = baseView.findViewById(R.id.txt_position_max);
        txt_position_min = baseView.findViewById(R.id.txt_position_min);
        progress_position = baseView.findViewById(R.id.progress_position);
        // 结束位置
        layout_position_max = baseView.findViewById(R.id.layout_position_max);
        // 开始位置
        layout_position_min = baseView.findViewById(R.id.layout_position_min);
        // 平滑度
        txt_smooth_label = baseView.findViewById(R.id.txt_smooth_label);
        txt_smooth = baseView.findViewById(R.id.txt_smooth);
        seek_smooth = baseView.findViewById(R.id.seek_smooth);
    }

    private void setListener() {
        // 速度安全线
        layout_speed_max.setOnTouchListener(safeOnTouch);
        // 结束位置
        layout_position_max.setOnTouchListener(endOnTouch);
        // 开始位置
        layout_position_min.setOnTouchListener(startOnTouch);
    }

    /**
     * Minimum gap kept between the start and end values, in the same 0–100 units.
     */
    private int start_stop_position_diff = Constans.start_stop_position_diff;
    /**
     * Finger X inside the safe-line handle at ACTION_DOWN, used only by safeOnTouch.
     */
    private float downX;

    private View.OnTouchListener safeOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    LogUtil.e("onTouch 按下X:" + event.getX());
                    break;
                case MotionEvent.ACTION_MOVE:
                    float moveX = event.getX() - downX;
                    // center is where the handle's right edge sits when its right margin is 0,
                    // that is the bar's right end plus half the handle, so the handle's middle
                    // lines up with the bar's end; offset is then the right margin that puts the
                    // dragged handle under the finger.
                    int center = progress_speed.getRight() + layout_speed_max.getWidth() / 2;
                    LogUtil.e("getRight():" + layout_speed_max.getRight() + ", width:" + progress_speed.getRight() + ", " + layout_speed_max.getWidth());
                    int offset = (int) (center - (layout_speed_max.getRight() + moveX)); // 移动的距离
                    // Clamping to 0..bar width keeps the handle between the two ends of the bar.
                    if (offset < 0) {
                        offset = 0;
                    } else if (offset > progress_speed.getWidth()) {
                        offset = progress_speed.getWidth();
                    }
                    LogUtil.e("safe right:" + offset);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layout_speed_max.getLayoutParams();
                    layoutParams.setMargins(0, 0, offset, 0);
                    layout_speed_max.setLayoutParams(layoutParams);
                    // 处理当前安全线
                    int value = (int) (100.0 - ((offset * 100.0) / progress_speed.getWidth()));
                    mSafeMax = value;
                    txt_speed_max.setText(value + "");
                    // Only a cap below the current speed, and not negative, pulls the speed down
                    // to the cap; the new speed is then written to the device and shown on the bar
                    // and its text.
                    if (value < mSpeed && value >= 0) {
                        BleManager.getInstance(mContext).writeSpeed(value);
                        mSpeed = value;
                        progress_speed.setProgress(value);
                        txt_speed.setText("" + value);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    break;
            }
            // Returning true consumes ACTION_DOWN, so the ACTION_MOVE events of the same gesture
            // keep coming to this listener.
            return true;
        }
    };
    private int mPositionEnd = 100;

    private View.OnTouchListener endOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Drawing the dragged handle on top keeps it visible, and it keeps getting the
                    // touches where the two position handles overlap.
                    v.bringToFront();
                    endDownX = event.getX();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float moveX = event.getX() - endDownX;
                    int center = progress_position.getRight() + layout_position_max.getWidth() / 2;
                    LogUtil.e("getRight:" + layout_position_max.getRight());
                    int offset = (int) (center - (layout_position_max.getRight() + moveX)); // 移动的距离
                    // 此处margin为0，右侧为全部加上的margin值
                    LogUtil.e("onTouch moveX:" + moveX + ", right():" + offset);
                    if (offset < 0) {
                        offset = 0;
                    } else if (offset > progress_position.getWidth()) {
                        offset = progress_position.getWidth();
                    }
                    // Same inverted conversion as the safe line: a right margin of 0 is 100, a
                    // margin of the full bar width is 0.
                    int itemValue = (int) (100.0 - ((offset * 100.0) / progress_position.getWidth()));
                    // If the end would reach the start plus the gap, it is pinned there and the
                    // offset is recomputed from the pinned value. For example, with a width of
                    // 300, a start of 20 and a gap of 10, the value is 30 and the offset is 300 -
                    // 3*30 = 210.
                    if (itemValue <= mPositionStart + start_stop_position_diff) {
                        itemValue = mPositionStart + start_stop_position_diff;
                        if (itemValue > 100) {
                            itemValue = 100;
                        }
                        offset = (int) (progress_position.getWidth() - progress_position.getWidth() / 100.0 * itemValue);
                    }
                    // Final clamp to 0–100 after the gap rule.
                    if (itemValue > 100) {
                        itemValue = 100;
                    } else if (itemValue < 0) {
                        itemValue = 0;
                    }

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layout_position_max.getLayoutParams();
                    layoutParams.setMargins(0, 0, offset, 0);
                    layout_position_max.setLayoutParams(layoutParams);
                    mPositionEnd = itemValue;
                    LogUtil.e("结束位置：" + mPositionEnd + ", right:" + offset);
                    txt_position_max.setText(itemValue + "");

                    // Sent on every move event, even when the value has not changed since the last
                    // one.
                    BleManager.getInstance(mContext).writeStopPosition(mPositionEnd);
                    break;
                case MotionEvent.ACTION_UP:
                    break;
            }
            return true;
        }
    };
    private int mPositionStart = 0;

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
                    int maxWidth = (int) progress_position.getWidth();
                    // Offset is the handle's current left plus the drag, used directly as the new
                    // left margin, so the left margin counts from the start of the bar.
                    int offset = (int) (layout_position_min.getLeft() + moveX); // 移动的距离
                    LogUtil.e("onTouch moveX:" + moveX + ", left():" + offset);
                    if (offset < 0) {
                        offset = 0;
                    } else if (offset > maxWidth) {
                        offset = maxWidth;
                    }
                    // Left margin maps straight to the value: with a width of 300 and an offset of
                    // 90, the value is 30.
                    int itemValue = (int) (100 * (offset * 1.0) / maxWidth);
                    // Mirror of the end rule: the start is pinned to end minus the gap, with a
                    // floor of 0, and the margin is recomputed so the handle sits on that value.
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
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layout_position_min.getLayoutParams();
                    layoutParams.setMargins(offset, 0, 0, 0);
                    layout_position_min.setLayoutParams(layoutParams);
                    mPositionStart = itemValue;
                    LogUtil.e("开始位置：" + mPositionStart + ", left:" + offset);
                    txt_position_min.setText(itemValue + "");
                    // The new start value goes to the device on every move event.
                    BleManager.getInstance(mContext).writeStartPosition(mPositionStart);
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
