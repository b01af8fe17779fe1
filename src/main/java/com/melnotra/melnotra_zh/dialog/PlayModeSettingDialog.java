/*
 * A dialog for setting a start and an end position on a 0–100 bar and a smoothness level for the
 * connected Bluetooth device. Each time the window gains focus, it reads start, stop and
 * smoothness from the connected device and places the two draggable markers and the seek bar to
 * match. Dragging a marker turns its pixel offset into 0–100 and keeps it at least
 * start_stop_position_diff away from the other marker. It then moves the marker by layout margin
 * and writes the value through BleManager only when the value changes. Releasing the smoothness
 * seek bar snaps it to the nearest hundred and writes progress / 100. mPositionStart and
 * mPositionEnd are shared by the refresh methods and the touch listeners, and attach and detach
 * are reported to the optional onStatusListener.
 */
package com.melnotra.melnotra_zh.dialog;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.utils.Constans;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.view.CustomSeekbar;

public class PlayModeSettingDialog extends Dialog implements View.OnClickListener {
    private onStatusListener mOnStatusListener;
    private Activity mActivity;
    private ImageView img_back;
    /**
     * Minimum gap, in 0–100 units, kept between start and end while dragging; also used to derive
     * a displayed stop when the device reports a stop of 0 or less.
     */
    private int start_stop_position_diff = Constans.start_stop_position_diff;// 设置 开始位置 和 结束位置的间隔
    /**
     * Messages with what 7 or 8 carry the new start or end value in obj; obj is unboxed to int
     * before the switch, so every message sent here must carry an Integer.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int data = (int) msg.obj;
            switch (msg.what) {
                case 7:// 开始
                    refreshStartBitUI(data);
                    break;
                case 8:// 结束
                    refreshEndBitUI(data);
                    break;
            }
            return false;
        }
    });

    /**
     * The Activity is kept for sizing the window and for every BleManager lookup; the listener may
     * be null, and each callback checks for that.
     */
    public PlayModeSettingDialog(Activity context, onStatusListener onStatusListener) {
        super(context, R.style.MyDialog);
        mActivity = context;
        mOnStatusListener = onStatusListener;
    }

    private LinearLayout dialog_confirm_layout_content;
    private ConstraintLayout layout_position;// 进度条布局
    private ProgressBar progress_position;// 进度条
    private ConstraintLayout layout_position_max;// 最大位置
    private TextView txt_position_max;// 最大位置值
    private ConstraintLayout layout_position_min;// 最小位置
    private TextView txt_position_min;// 最小位置值
    private CustomSeekbar seek_smooth;// 流畅度

    @Override
    public void show() {
        super.show();
        LogUtil.e("显示");
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only logged; marker margins are not computed here but in initBleData, run from
        // onWindowFocusChanged.
        LogUtil.e("显示onAttachedToWindow" + progress_position.getWidth());

        // onShow is paired with onDismiss in onDetachedFromWindow, so a listener sees exactly one
        // of each per attach/detach cycle.
        if (mOnStatusListener != null) {
            mOnStatusListener.onShow();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        LogUtil.e("消失");
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LogUtil.e("消失onDetachedFromWindow");
        if (mOnStatusListener != null) {
            mOnStatusListener.onDismiss();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus gain, not once; the refresh methods derive margins from
        // progress_position.getWidth(), so values are loaded here rather than in onCreate.
        if (hasFocus) {
            LogUtil.e("显示onWindowFocusChanged " + progress_position.getWidth());
            initBleData();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_play_mode_setting);

        Window window = getWindow();
        if (window != null) {
            //页面宽度设置
            WindowManager.LayoutParams policeParams = window.getAttributes();
            Display defaultDisplay = mActivity.getWindowManager().getDefaultDisplay();
            // Dialog width is 90% of the display width, e.g. 1080 px gives 972 px.
            policeParams.width = (int) (defaultDisplay.getWidth() * 0.9); // 宽度按照屏幕大小的百分比计算
            window.setAttributes(policeParams);
        }

        img_back = (ImageView) findViewById(R.id.img_back);

        dialog_confirm_layout_content = (LinearLayout) findViewById(R.id.dialog_confirm_layout_content);
        layout_position = (ConstraintLayout) findViewById(R.id.layout_position);
        progress_position = (ProgressBar) findViewById(R.id.progress_position);
        layout_position_max = (ConstraintLayout) findViewById(R.id.layout_position_max);
        layout_position_min = (ConstraintLayout) findViewById(R.id.layout_position_min);
        txt_position_max = (TextView) findViewById(R.id.txt_position_max);
        txt_position_min = (TextView) findViewById(R.id.txt_position_min);
        seek_smooth = (CustomSeekbar) findViewById(R.id.seek_smooth);

        // A touch outside cancels the dialog, which also detaches it and triggers onDismiss.
        setCanceledOnTouchOutside(true);

        setListener();
    }

    private void initBleData() {
        // With no connected device nothing is refreshed, and markers, labels and seek bar keep
        // their layout defaults.
        if (BleManager.getInstance(mActivity).getmConnBleDevice() != null) {
            // 初始化 开始位置
            int start = BleManager.getInstance(mActivity).getmConnBleDevice().getStartPosition();
            refreshStartBitUI(start);

            // 初始化 结束位置
            int stop = BleManager.getInstance(mActivity).getmConnBleDevice().getStopPosition();
            // This fallback stop is only displayed and stored in mPositionEnd; it is not written
            // back to the device.
            if (stop <= 0) {
                // 结束位置 如果为0则 用开始位置 + 间距大小
                stop = start + start_stop_position_diff;
            }
            refreshEndBitUI(stop);

            // 流畅度
            refreshSmoothUI(BleManager.getInstance(mActivity).getmConnBleDevice().getSmoothness());
        }
    }

    private void setListener() {
        img_back.setOnClickListener(this);
        layout_position_max.setOnTouchListener(endOnTouch);
        layout_position_min.setOnTouchListener(startOnTouch);

        seek_smooth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                LogUtil.e("onProgressChanged:" + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                LogUtil.e("onStartTrackingTouch:" + seek_smooth.getProgress());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                LogUtil.e("onStopTrackingTouch:" + seek_smooth.getProgress());
                int currentProgress = seek_smooth.getProgress();
                // Rounds to the nearest hundred, with 50 rounding up: 249 gives remainder 49 and
                // 200; 250 gives remainder 50 and 300.
                int remainder = currentProgress % 100;
                int newProgress = 0;

                // 四舍五入到最近的整百
                if (remainder < 50) {
                    newProgress = currentProgress - remainder;
                    LogUtil.e("newProgress:" + newProgress);
                } else {
                    newProgress = currentProgress - remainder + 100;
                    LogUtil.e("newProgress:" + newProgress);
                }

                // The level is written before the snap animation starts, so the device gets the
                // final value at once, e.g. 300 writes 3.
                BleManager.getInstance(mActivity).writeSmooth(newProgress / 100);

                // Animates the seek bar from where it was released to the snapped value over 300
                // ms; setProgress on each frame calls onProgressChanged again with fromUser false.
                ValueAnimator valueAnimator = ValueAnimator.ofInt(currentProgress, newProgress);//属性动画，值从当前进度变化到新进度
                valueAnimator.setInterpolator(new LinearInterpolator());//线性匀速效果
                valueAnimator.setDuration(300);//动画时长，单位为毫秒(ms)
                valueAnimator.setRepeatCount(0);//动画重复的次数
                //监听动画数值
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int anprogress = (int) animation.getAnimatedValue();
                        seek_smooth.setProgress(anprogress);
                    }
                });
                valueAnimator.start();
            }
        });
    }

    private void refreshSmoothUI(int progress) {
        // Starts from the current seek bar progress, so repeated refreshes animate from wherever
        // the bar is, e.g. from 0 to 400 for level 4.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(seek_smooth.getProgress(), progress*100);//属性动画，值从当前进度变化到目标进度
        valueAnimator.setInterpolator(new LinearInterpolator());//线性匀速效果
        valueAnimator.setDuration(300);//动画时长，单位为毫秒(ms)
        valueAnimator.setRepeatCount(0);//动画重复的次数
        //监听动画数值
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                LogUtil.e("refreshSmoothUI:"+ (int) animation.getAnimatedValue());
                int anprogress = (int) animation.getAnimatedValue();
                seek_smooth.setProgress(anprogress);
            }
        });
        valueAnimator.start();
    }

    /**
     * Starts at 100 and refreshEndBitUI skips equal values, so a first device stop of 100 leaves
     * the end marker and its label as the layout set them.
     */
    private int mPositionEnd = 100;

    /**
     * Places the end marker by its right margin: with a bar width of 800 px and position 75, the
     * margin is 800 - 8 × 75 = 200 px.
     */
    private void refreshEndBitUI(int position) {
        if (mPositionEnd != position) {
            mPositionEnd = position;
            txt_position_max.setText("" + mPositionEnd);
            double progressWidth = progress_position.getWidth();
            /**
             * 结束值为 x 时, 右边距 = width - width/100*x;
             * 结束值为 100 时, 右边距 = 0
             */
            double leftMag = (progressWidth - progressWidth / 100.0 * mPositionEnd);// 剩余偏移值
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) layout_position_max.getLayoutParams();
            lp.setMargins(0, 0, (int) (leftMag), 0);// px ,left top right botton
            layout_position_max.setLayoutParams(lp);
        }
    }

    /**
     * X of the touch-down within the start marker; ACTION_MOVE measures its drag delta from this
     * point.
     */
    private float startDownX;
    // 开始位置
    private View.OnTouchListener startOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float moveX = 0;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:// 触摸屏幕时刻
                    // Brings the dragged marker in front, so it draws above the other marker where
                    // the two overlap.
                    v.bringToFront();
                    startDownX = event.getX();
                    LogUtil.e("onTouch 按下X:" + event.getX());
                    LogUtil.e("onTouch left:" + v.getLeft());
                    break;
                case MotionEvent.ACTION_MOVE:// 触摸并移动时刻
                    moveX = event.getX() - startDownX;
                    LogUtil.e("抖动：" + event.getX() + ", " + startDownX + " = " + moveX);

                    int width = progress_position.getWidth();
                    // Candidate left margin in px: the marker's current left plus the drag delta,
                    // measured from the bar's left edge less half the marker width. With bar left
                    // 40, marker width 40, marker left 120 and a delta of 10, it is 120 + 10 - (40
                    // - 20) = 110.
                    int right = (int) (layout_position_min.getLeft() + moveX - (progress_position.getLeft() - layout_position_min.getWidth() / 2));
                    LogUtil.e("onTouch moveX:" + moveX + ", left():" + right);
                    // 精确约束范围
                    if (right < 0) {
                        right = 0;
                    } else if (right > width) {
                        right = width;
                    }
                    // 将位置转成 0 到 100 ; [0, width] 到 [0, 0 - 100] ;
                    double leftX = right * 100.0 / width;
                    int position = (int) (leftX);
                    int position_safe_range = position;
                    // 离终点限制范围的安全位置
                    if (position >= mPositionEnd - start_stop_position_diff) {
                        position_safe_range = mPositionEnd - start_stop_position_diff;
                        if (position_safe_range < 0) {
                            position_safe_range = 0;
                        }
                        right = (int) (width / 100.0 * (position_safe_range));// 当两点距离小于 start_stop_position_diff - 需移动现在位置，不能超出移动
                    }

                    // 精确约束范围
                    if (position_safe_range > 100) {
                        position_safe_range = 100;
                    } else if (position_safe_range < 0) {
                        position_safe_range = 0;
                    }

                    ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) layout_position_min.getLayoutParams();
                    lp.setMargins(right, 0, 0, 0);// px ,left top right botton
                    layout_position_min.setLayoutParams(lp);

                    // 通知蓝牙 设置开始点, 值未变化时不通知
                    if (mPositionStart != position_safe_range) {
                        mPositionStart = position_safe_range;
                        LogUtil.e("开始位置：" + mPositionStart + ", left:" + right);
                        txt_position_min.setText("" + position_safe_range);

                        BleManager.getInstance(mActivity).writeStartPosition(mPositionStart);
                    }
                    break;
            }
            // Returning true consumes ACTION_DOWN too, which is needed for the following
            // ACTION_MOVE events to reach this listener.
            return true;
        }
    };

    /**
     * X of the touch-down within the end marker; the end drag measures its delta from this point.
     */
    private float endDownX;
    // 结束位置
    private View.OnTouchListener endOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float moveX = 0;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:// 触摸屏幕时刻
                    v.bringToFront();
                    endDownX = event.getX();
                    break;
                case MotionEvent.ACTION_MOVE:// 触摸并移动时刻
                    moveX = event.getX() - endDownX;

                    int width = progress_position.getWidth();
                    // Candidate right margin in px: the distance from the marker's dragged right
                    // edge to the bar's right edge plus half the marker width. Dragging right
                    // shrinks it.
                    int right = (int) (progress_position.getRight() + layout_position_max.getWidth() / 2 - (layout_position_max.getRight() + moveX));
                    LogUtil.e("onTouch moveX:" + moveX + ", right():" + right);
                    // 精确约束范围
                    if (right < 0) {
                        right = 0;
                    } else if (right > width) {
                        right = width;
                    }
                    // 将位置转成 0 到 100 ; [0, width] 到 [100 - 0] ;
                    double rightX = right * 100.0 / width;
                    // The mapping is reversed: a 200 px right margin on an 800 px bar gives 25, so
                    // the position is 100 - 25 = 75.
                    int position = (int) (100 - rightX);
                    int position_safe_range = position;
                    // 离起点限制范围的安全位置
                    if (position <= mPositionStart + start_stop_position_diff) {
                        position_safe_range = mPositionStart + start_stop_position_diff;
                        if (position_safe_range > 100) {
                            position_safe_range = 100;
                        }
                        right = (int) (width - width / 100.0 * (position_safe_range));// 当两点距离小于 start_stop_position_diff - 需移动现在位置，不能超出移动
                    }

                    // 精确约束范围
                    if (position_safe_range > 100) {
                        position_safe_range = 100;
                    } else if (position_safe_range < 0) {
                        position_safe_range = 0;
                    }

                    ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) layout_position_max.getLayoutParams();
                    lp.setMargins(0, 0, right, 0);// px ,left top right botton
                    layout_position_max.setLayoutParams(lp);

                    // 值未变化时不通知蓝牙
                    if (mPositionEnd != position_safe_range) {
                        mPositionEnd = position_safe_range;
                        LogUtil.e("结束位置：" + mPositionEnd + ", right:" + right);
                        txt_position_max.setText("" + position_safe_range);

                        BleManager.getInstance(mActivity).writeStopPosition(mPositionEnd);
                    }
                    break;
            }
            return true;
        }
    };

    /**
     * Places the start marker by left margin: with an 800 px bar and position 30, the margin is 8
     * × 30 = 240 px; an unchanged value is skipped.
     */
    private void refreshStartBitUI(int position) {
        if (mPositionStart != position) {
            mPositionStart = position;
            txt_position_min.setText("" + mPositionStart);
            // 开始值为 x 时, 左边距 = width/100*x
            int leftMag = (int) (progress_position.getWidth() / 100.0 * position);
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) layout_position_min.getLayoutParams();
            lp.setMargins(leftMag, 0, 0, 0);// px ,left top right botton
            layout_position_min.setLayoutParams(lp);
        }
    }

    /**
     * Starts at 0, so a first device start of 0 leaves the start marker and its label as the
     * layout set them.
     */
    private int mPositionStart = 0;

    @Override
    public void onClick(View v) {
        // img_back is the only view registered with this click listener, and it closes the dialog.
        switch (v.getId()) {
            case R.id.img_back:
                // 返回
                dismiss();
                break;
        }
    }

    /**
     * Callbacks fired from onAttachedToWindow and onDetachedFromWindow, so every way of closing,
     * back button or outside touch, reports onDismiss.
     */
    public interface onStatusListener {
        /**
         * 显示对话框
         */
        void onShow();

        /**
         * 消失对话框
         */
        void onDismiss();
    }
}
