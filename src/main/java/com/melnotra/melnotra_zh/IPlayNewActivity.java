/*
 * Runs a control screen for a connected Bluetooth device: the user sets speed by dragging on the
 * play view, by microphone loudness or by picking a mode from a grid, and drags markers to set a
 * speed cap and start and stop positions, with each change written through the BleManager
 * singleton. Device state comes in two ways: initBleDataUI reads the connected device model once
 * at creation, and a broadcast receiver turns later hex packets into Handler messages. Both paths
 * feed the same Handler switch, whose message codes pick the refresh method that redraws speed,
 * mode, positions or smoothness. Fields such as mMode, mSpeed, mSafeMax, mPositionStart and
 * mPositionEnd are shared by the touch handlers, the refresh methods and the accelerometer
 * callback, which stops the device when the phone lies face down in automatic run mode. onCreate
 * must call initView before init and setListener, because both use the views it looks up.
 */
package com.melnotra.melnotra_zh;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.melnotra.melnotra_zh.adapter.IplayModeAdapter;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.dialog.TopNotificationDialog;
import com.melnotra.melnotra_zh.manager.RecorderVolumeManager;
import com.melnotra.melnotra_zh.model.BleDeviceModel;
import com.melnotra.melnotra_zh.model.ProductModel;
import com.melnotra.melnotra_zh.utils.AnimUtil;
import com.melnotra.melnotra_zh.utils.BleSpeedUtil;
import com.melnotra.melnotra_zh.utils.Constans;
import com.melnotra.melnotra_zh.utils.DialogUtil;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.ToastUtil;
import com.melnotra.melnotra_zh.view.CustomSeekbar;
import com.melnotra.melnotra_zh.view.PlayView_Four;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Iplay 产品页面
 * 使用this.mPosition 显示位置用，this.mPositionEnd 结束位置， this.mPositionStart，开始位置。
 */
public class IPlayNewActivity extends BaseActivity implements View.OnClickListener, BleManager.OnConnectStateListener,
        SensorEventListener {

    /**
     * Speed row: label, current value, the bar that is also handed to the play view, and the
     * draggable cap marker with its number.
     */
    private TextView txt_speed_label;
    private TextView txt_speed;
    private ProgressBar progress_speed;
    private FrameLayout layout_speed_max;
    private TextView txt_speed_max;
    /**
     * Position row: a bar for the current position plus two draggable markers whose numbers are
     * the start and stop limits on a 0 to 100 scale.
     */
    private TextView txt_position_label;
    private TextView txt_position;
    private ProgressBar progress_position;
    private FrameLayout layout_position_max;
    private TextView txt_position_max;
    private FrameLayout layout_position_min;
    private TextView txt_position_min;
    /**
     * Smoothness row; the seek bar uses 100 progress units per smoothness step, so a smoothness of
     * 3 shows as progress 300.
     */
    private TextView txt_smooth_label;
    private TextView txt_smooth;
    private CustomSeekbar seek_smooth;

    /**
     * Touch on the play view is enabled only while handler case 1 reports automatic run mode, and
     * its move callback becomes speed writes.
     */
    private PlayView_Four iplay_playView;
    /**
     * Drag pad for manual position control; it is shown only in manual run mode and hidden in
     * automatic mode.
     */
    private FrameLayout iplay_layout_touch_position;
    private ImageView iplay_img_position;
    /**
     * Mode popup with a two-column grid and up and down arrows that hint the grid can scroll.
     */
    private FrameLayout iplay_layout_mode;
    private RecyclerView iplay_recycler_mode;
    private FrameLayout iplay_layout_arrow_up;
    private FrameLayout iplay_layout_arrow_down;
    private TextView title_txt_status;

    /**
     * Second popup, opened by initModeShow when isShowMode is 2 and closed whenever the mode popup
     * opens.
     */
    private FrameLayout iplay_layout_vibration;
    private RecyclerView iplay_recycler_vibration;
    private FrameLayout iplay_layout_vibrate_arrow_up;
    private FrameLayout iplay_layout_vibrate_arrow_down;


    private ImageView iplay_img_close_mode;

    private ImageView iplay_img_close_vibration;

    /**
     * The two exit buttons have to be held down together to leave; the gesture images and tip
     * point at them until the first touch on view_touch.
     */
    private ImageView img_close_left;
    private ImageView img_close_right;
    private ImageView img_gesture_left;
    private ImageView img_gesture_right;

    private TextView txt_gesture_tip;
    private View view_touch;

    /**
     * Accelerometer from initSensor, or null if the phone has none; it is listened to only between
     * onResume and onPause.
     */
    private Sensor mSensor;
    /**
     * Gyroscope rotation integrated over time, one radian total per axis; timestamp holds the
     * previous gyroscope event time, and 0 means no sample yet.
     */
    private float[] angle = new float[3];//陀螺仪三个轴累计的旋转弧度
    private float timestamp;
    /**
     * Converts sensor event timestamps from nanoseconds to seconds.
     */
    private static final float NS2S = 1.0f / 1000000000.0f;
    /**
     * True while the device has been stopped because the phone was face down; it keeps the stop
     * from being written twice and gates the resume.
     */
    private boolean isReversal = false;

    private long triggerTime = 0L;
    private long triggerLastTime = 0L;
    private int shakeCount = 0;
    /**
     * Wall-clock second in which reversalCount and recoverCount are counted; both counters restart
     * whenever the second changes.
     */
    private long reversalTime = 0L;
    private int reversalCount = 0;
    private int recoverCount = 0;
    private int i = 0;

    private SensorManager mSensorManager;

    private BleSpeedUtil mBleSpeedUtil;

    /**
     * Values of 0 or below mean plain speed control; a positive value is a 1-based index into
     * mModes.
     */
    private int mMode = -1; //当前选择的模式
    /**
     * Last speed written from touch, microphone or a cap clamp; safeOnTouch compares it against a
     * new cap.
     */
    private int mSpeed = 0;
    /**
     * Minimum gap kept between the start and stop positions by both marker drags and by
     * initBleDataUI.
     */
    private int start_stop_position_diff = Constans.start_stop_position_diff;
    /**
     * True for automatic run (handler value 0xA0), false for manual (0xA1).
     */
    private boolean runMode = false;
    private boolean isMicMode = false;

    private RelativeLayout iplay_layout;
    private ImageView iplay_layout_bg;
    private ImageView img_run_mode;
    private FrameLayout iplay_layout_mic_btn;
    private ImageView iplay_img_mic;
    private FrameLayout iplay_layout_mode_btn;
    private ImageView iplay_img_mode;

    /**
     * The adapter and the grid share mModes, which initProductData refills in place so the adapter
     * keeps seeing the same list object.
     */
    private IplayModeAdapter mAdapter;
    private GridLayoutManager mLayoutManager;

    private List<ProductModel.Mode> mModes;

    private RecorderVolumeManager recorderVolumeManager;


    /**
     * 0 while that exit button is held down, 1 otherwise; exitIPlay reads both.
     */
    private int leftAction = 1;
    private int rightAction = 1;

    /**
     * Built during field initialisation on the main thread, so it uses the main looper and every
     * refresh below runs on the main thread, whatever posted the message.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            // Every sender puts an Integer in obj: the broadcast path parses it from hex, and
            // onClick and initBleDataUI box an int.
            int data = (Integer) msg.obj;
            Bundle bundle = msg.getData();
            String bleType = "";
            if (bundle != null) {
                // getData returns an empty Bundle for locally built messages, so bleType is null
                // there and the CC checks below let those messages through.
                bleType = bundle.getString("bleType");
            }

            switch (msg.what) {
                case 1:
                    // 0xA0 switches to automatic run: the manual position pad is hidden and the
                    // play view takes touch; 0xA1 reverses all three.
                    if (data == 0xA0) {
                        runMode = true;
                        img_run_mode.setImageResource(R.mipmap.ic_auto_switch_on);
                        iplay_layout_touch_position.setVisibility(View.GONE);
                        iplay_playView.setTouch(true);
                    } else if (data == 0xA1) {
                        runMode = false;
                        img_run_mode.setImageResource(R.mipmap.ic_auto_switch_off);
                        iplay_layout_touch_position.setVisibility(View.VISIBLE);
                        iplay_playView.setTouch(false);
                    }
                    break;
                // Codes match the first hex field of a CA or CC packet: 3 speed, 4 mode, 7 and 8
                // start and stop, 9 smoothness, 10 position.
                case 3:
                    refreshSpeedUI(data);
                    break;
                case 4:
                    refreshSpeedModeUI(data);
                    break;
                case 7:
                    // Start and stop markers are moved for CA packets and local messages but not
                    // for CC packets.
                    if (!"CC".equals(bleType)) {
                        refreshStartBitUI(data);
                    }
                    break;
                case 8:
                    if (!"CC".equals(bleType)) {
                        refreshEndBitUI(data);
                    }
                    break;
                case 9: //平滑
                    refreshSmoothUI(data);
                    break;
                case 10: //位置
                    refreshPositionUI(data);
                    break;
            }
            // Returning false lets the Handler also call its own handleMessage, which does nothing
            // by default.
            return false;
        }
    });

    private TopNotificationDialog mTopNotificationDialog;
    private AnimatorSet mAnimatorSet;


    /**
     * While true, startAnimation, stopAnimation and the mode button return early, so only one
     * popup animation runs at a time.
     */
    private boolean inAnim = false;//是否在执行动画，true:是，false：否
    /**
     * Target state for the popups; each animation end handler compares it with the value captured
     * at its start and calls initModeShow again if it changed.
     */
    private int isShowMode = 0;// 0:不显示任何选， 1：显示模式选择，2：显示震动选择。
    private int animationDuration = 300;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_iplay_new);

        initView();
        init();
        setListener();


    }

    @Override
    protected void onResume() {
        super.onResume();

        // With no accelerometer, no listener is registered and face-down detection stays off.
        if (mSensor != null) {
            // 为传感器管理器指定监听器
            mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_UI);

        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mSensor != null) {
            mSensorManager.unregisterListener(this);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver();
        // Drops queued refresh messages so none runs after the views are torn down.
        mHandler.removeCallbacksAndMessages(null);
        if (recorderVolumeManager != null) {
            recorderVolumeManager.cancelRecording();
        }
        // Detaches this activity from connection callbacks before the shutdown command is written.
        BleManager.getInstance(this).setOnConnectStateListener(null);

        BleManager.getInstance(this).writeShutdown();

        ToastUtil.cancelToast();

    }

    private void initView() {

        title_txt_status = (TextView) findViewById(R.id.title_txt_status);
        iplay_layout = (RelativeLayout) findViewById(R.id.iplay_layout);
        iplay_layout_bg = (ImageView) findViewById(R.id.iplay_layout_bg);
        img_run_mode = (ImageView) findViewById(R.id.img_run_mode);
        iplay_layout_mic_btn = (FrameLayout) findViewById(R.id.iplay_layout_mic_btn);
        iplay_img_mic = (ImageView) findViewById(R.id.iplay_img_mic);
        iplay_layout_mode_btn = (FrameLayout) findViewById(R.id.iplay_layout_mode_btn);
        iplay_img_mode = (ImageView) findViewById(R.id.iplay_img_mode);

        txt_speed_label = (TextView) findViewById(R.id.txt_speed_label);
        txt_speed = (TextView) findViewById(R.id.txt_speed);
        progress_speed = (ProgressBar) findViewById(R.id.progress_speed);
        layout_speed_max = (FrameLayout) findViewById(R.id.layout_speed_max);
        txt_speed_max = (TextView) findViewById(R.id.txt_speed_max);

        txt_position_label = (TextView) findViewById(R.id.txt_position_label);
        txt_position = (TextView) findViewById(R.id.txt_position);
        progress_position = (ProgressBar) findViewById(R.id.progress_position);
        layout_position_max = (FrameLayout) findViewById(R.id.layout_position_max);
        txt_position_max = (TextView) findViewById(R.id.txt_position_max);
        layout_position_min = (FrameLayout) findViewById(R.id.layout_position_min);
        txt_position_min = (TextView) findViewById(R.id.txt_position_min);

        txt_smooth_label = (TextView) findViewById(R.id.txt_smooth_label);
        txt_smooth = (TextView) findViewById(R.id.txt_smooth);
        seek_smooth = (CustomSeekbar) findViewById(R.id.seek_smooth);

        iplay_playView = (PlayView_Four) findViewById(R.id.iplay_playView);
        iplay_layout_touch_position = (FrameLayout) findViewById(R.id.iplay_layout_touch_position);
        iplay_img_position = (ImageView) findViewById(R.id.iplay_img_position);

        iplay_layout_mode = (FrameLayout) findViewById(R.id.iplay_layout_mode);
        iplay_recycler_mode = (RecyclerView) findViewById(R.id.iplay_recycler_mode);
        iplay_layout_arrow_up = (FrameLayout) findViewById(R.id.iplay_layout_arrow_up);
        iplay_layout_arrow_down = (FrameLayout) findViewById(R.id.iplay_layout_arrow_down);
        iplay_img_close_mode = (ImageView) findViewById(R.id.iplay_img_close_mode);

        iplay_layout_vibration = (FrameLayout) findViewById(R.id.iplay_layout_vibration);
        iplay_recycler_vibration = (RecyclerView) findViewById(R.id.iplay_recycler_vibration);
        iplay_layout_vibrate_arrow_up = (FrameLayout) findViewById(R.id.iplay_layout_vibrate_arrow_up);
        iplay_layout_vibrate_arrow_down = (FrameLayout) findViewById(R.id.iplay_layout_vibrate_arrow_down);
        iplay_img_close_vibration = (ImageView) findViewById(R.id.iplay_img_close_vibration);

        img_close_left = (ImageView) findViewById(R.id.img_close_left);
        img_close_right = (ImageView) findViewById(R.id.img_close_right);
        img_gesture_left = (ImageView) findViewById(R.id.img_gesture_left);
        img_gesture_right = (ImageView) findViewById(R.id.img_gesture_right);
        txt_gesture_tip = (TextView) findViewById(R.id.txt_gesture_tip);
        view_touch = findViewById(R.id.view_touch);

        // The status line starts with the disconnected text; onConnected hides it and
        // onDisconnected shows it again.
        LanguageUtil.setText(this, title_txt_status, "bluetoothDisconnected");

        LanguageUtil.setText(this, txt_speed_label, "speedTitle");
        txt_position_label.setText(LanguageUtil.getLanguageByKey(this, "position") + ":");
        txt_smooth_label.setText(LanguageUtil.getLanguageByKey(this, "smoothness") + ":");
        LanguageUtil.setText(this, txt_gesture_tip, "exitGameNote");

        iplay_playView.setProgressBar(progress_speed);
        // Touch stays off until handler case 1 reports automatic run mode.
        iplay_playView.setTouch(false);

        Glide.with(this).load(R.mipmap.bg_iplay).into(iplay_layout_bg);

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
                // Rounds the released progress to the nearest multiple of 100: 349 becomes 300 and
                // 350 becomes 400, so the value written is a whole step.
                int progress = seek_smooth.getProgress();
                int newProgress = 0;
                if (progress % 100 < 50) {
                    newProgress = progress - progress % 100;
                    LogUtil.e("newProgress:" + newProgress);
                } else {
                    newProgress = progress - progress % 100 + 100;
                    LogUtil.e("newProgress:" + newProgress);
                }
                // The text and the device get the snapped step at once; the animator below only
                // slides the thumb there.
                txt_smooth.setText(newProgress / 100 + "");
                BleManager.getInstance(IPlayNewActivity.this).writeSmooth(newProgress / 100);
                // Moves the thumb from the release point to the snapped value in 300 ms.
                ValueAnimator animator = ValueAnimator.ofInt(progress, newProgress);
                animator.setInterpolator(new LinearInterpolator()); // 插值器
                animator.setDuration(300); // 持续时间 ms
                animator.setRepeatCount(0); // 重复次数
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        seek_smooth.setProgress((int) animation.getAnimatedValue());
                    }
                });
                animator.start();
            }
        });
    }

    /**
     * Order matters: the sensor and adapter are set up before initBleDataUI posts messages, and
     * the receiver is registered last, after the mode list is filled.
     */
    private void init() {

        //录音
        recorderVolumeManager = new RecorderVolumeManager();

        //手机传感器
        initSensor();

        //模式
        mLayoutManager = new GridLayoutManager(this, 2); //两列
        iplay_recycler_mode.setLayoutManager(mLayoutManager);

        mModes = new ArrayList<>();
        mAdapter = new IplayModeAdapter(this, mModes);
        mAdapter.setOnItemClickListener(new IplayModeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // position is the 0-based index in mModes; an empty command is not written.
                String command = mModes.get(position).getmCommand();
                if (!TextUtils.isEmpty(command)) {
                    BleManager.getInstance(IPlayNewActivity.this).writeData(command);
                }
            }
        });
        iplay_recycler_mode.setAdapter(mAdapter);
        BleManager.getInstance(IPlayNewActivity.this).initWriteMessage();

        AnimUtil.translate(this, img_gesture_left);
        AnimUtil.translate(this, img_gesture_right);

        // Only queues messages; the refresh methods run after onCreate has returned.
        initBleDataUI();

        //产品参数
        initProductData();

        registerReceiver();
    }

    private void setListener() {
        img_run_mode.setOnClickListener(this);
        iplay_layout_mic_btn.setOnClickListener(this);
        iplay_layout_mode_btn.setOnClickListener(this);
        // Exit buttons, speed cap marker, both position markers and the position pad each get
        // their own touch listener.
        img_close_left.setOnTouchListener(leftOnTouch);
        img_close_right.setOnTouchListener(rightOnTouch);
        layout_speed_max.setOnTouchListener(safeOnTouch);
        layout_position_max.setOnTouchListener(endOnTouch);
        layout_position_min.setOnTouchListener(startOnTouch);
        iplay_layout_touch_position.setOnTouchListener(positionOnTouch);
        iplay_playView.setOnMoveChangeListener(new PlayView_Four.OnMoveChangeListener() {
            @Override
            public void onMoveChange(int speed) {

                // Clamped to 0..100 and then to the cap: with mSafeMax 60, a value of 130 becomes
                // 60.
                if (speed < 0) {
                    speed = 0;
                } else if (speed > 100) {
                    speed = 100;
                }

                if (speed > mSafeMax) {
                    speed = mSafeMax;
                }
                // A nonzero value equal to the bar is skipped, but zero is always written so a
                // stop is never dropped.
                if ((speed == progress_speed.getProgress()) && (speed != 0)) {
                    return;
                }

                // Touch speed leaves mode control: the icon is reset, mMode becomes 0 and the
                // adapter gets selection -1.
                iplay_img_mode.setImageResource(R.mipmap.ic_iplay_mode);
                if (mMode != 0) {
                    mMode = 0;

                    if (mAdapter != null)
                        mAdapter.setClickPosition(mMode - 1);
                }

                BleManager.getInstance(IPlayNewActivity.this).writeSpeed(speed);

                // Stored for the comparison safeOnTouch makes when the cap is lowered.
                mSpeed = speed;

            }
        });

        view_touch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Any touch on the overlay hides the gesture hints; returning false lets the touch
                // continue to other views.
                hideGestureTip();
                return false;
            }
        });

        BleManager.getInstance(IPlayNewActivity.this).setOnConnectStateListener(this);

        // 获取分贝大小回调方法
        recorderVolumeManager.setOnMicStatusListener(new RecorderVolumeManager.OnMicStatusListener() {
            @Override
            public void onMicAmplitude(double amplitude) {

                // Loudness minus 55, floored at 0, times 2, then capped: 80 gives 25 and speed 50,
                // while 40 gives speed 0.
                amplitude -= 55;

                if (amplitude < 0) {
                    amplitude = 0;
                }

                int speed = (int) (amplitude * 2);
                if (speed > mSafeMax) {
                    speed = mSafeMax;
                }

                mSpeed = speed;

                BleDeviceModel model1 = BleManager.getInstance(IPlayNewActivity.this).getmConnBleDevice();
                // Written only when the stored device speed differs, or when there is no connected
                // device model.
                if (model1 == null || speed != model1.getSpeed()) {
                    BleManager.getInstance(IPlayNewActivity.this).writeSpeed(speed);
                }
            }

        });
    }

    /**
     * 隐藏动画手势提示
     */
    private void hideGestureTip() {

        // Each hint is hidden only if visible, and its animation from AnimUtil.translate is
        // cleared first.
        if (img_gesture_left.getVisibility() == View.VISIBLE) {
            img_gesture_left.clearAnimation();
            img_gesture_left.setVisibility(View.GONE);
        }
        if (img_gesture_right.getVisibility() == View.VISIBLE) {
            img_gesture_right.clearAnimation();
            img_gesture_right.setVisibility(View.GONE);
        }
        if (txt_gesture_tip.getVisibility() == View.VISIBLE) {
            txt_gesture_tip.setVisibility(View.GONE);
        }
    }

    /**
     * getDefaultSensor returns null on phones without an accelerometer; onResume and onPause check
     * for that.
     */
    private void initSensor() {

        // 获取传感器管理器的实例
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // 得到一个加速传感器
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);


        // Receives every accelerometer sample in onSensorChanged.
        mBleSpeedUtil = new BleSpeedUtil(this);
    }


    /**
     * 根据模式列表能否上下滚动，显示或隐藏上下的箭头提示
     */
    private void scrollModeHideImg() {
        //1为检测是否可以向下翻页，false为已经滑动到底部，true为没有滑动到底部
        if (!iplay_recycler_mode.canScrollVertically(1)) {
            LogUtil.e("direction 1: false 滑动到底部");

            // At the bottom the down arrow is hidden; it is shown again only from INVISIBLE, so an
            // arrow set to GONE stays GONE.
            iplay_layout_arrow_down.setVisibility(View.INVISIBLE);

        } else {
            LogUtil.e("direction 1: true");

            if (iplay_layout_arrow_down.getVisibility() == View.INVISIBLE)
                iplay_layout_arrow_down.setVisibility(View.VISIBLE);
        }

        //-1检测是否可以向上翻页，false为已经滑动到顶部，true为没有滑动到顶部
        if (!iplay_recycler_mode.canScrollVertically(-1)) {
            LogUtil.e("direction -1: false 滑动到顶部");

            // The up arrow follows the same rule for the top of the list.
            iplay_layout_arrow_up.setVisibility(View.INVISIBLE);
        } else {
            LogUtil.e("direction -1: true");

            if (iplay_layout_arrow_up.getVisibility() == View.INVISIBLE)
                iplay_layout_arrow_up.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 显示系统弹框前，先提示用户的弹框
     */
    private void showTopNotificationDialog() {

        // Explains why the microphone is needed while the system prompt is up; the permission
        // subscriber dismisses it.
        mTopNotificationDialog = new TopNotificationDialog(this, "mic", "micPermissionExplanation");
        mTopNotificationDialog.show();
    }

    // 测试是否已授权该权限
    private void initRecordPermission() {
        // Already granted: the microphone is toggled at once with no dialogs.
        if (ContextCompat.checkSelfPermission(IPlayNewActivity.this, android.Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED)
            startMicClick();
        else {//申请授权

            showTopNotificationDialog();

            // requestEachCombined emits one combined result; the subscriber branches on granted,
            // denied with rationale, and denied for good.
            Disposable disposable = new RxPermissions(IPlayNewActivity.this)
                    .requestEachCombined(android.Manifest.permission.RECORD_AUDIO)
                    .subscribe(permission -> {
                        if (permission.granted) {
                            // 用户已经同意该权限
                            LogUtil.e("获取权限成功");
                            startMicClick();

                        } else if (permission.shouldShowRequestPermissionRationale) {
                            // 用户拒绝了该权限，没有选中『不再询问』（Never ask again）,那么下次再次启动时，还会提示请求权限的对话框
                            LogUtil.e("获取权限失败，但是用户没有勾选“不再询问”");
                        } else {
                            // 用户拒绝了该权限，并且选中『不再询问』
                            LogUtil.e("权限申请失败，用户勾选了“不再询问”");

                            // Denied for good: a confirm dialog whose button opens this app's
                            // system settings page so the user can grant it there.
                            DialogUtil.showConfirmDialog(IPlayNewActivity.this, "prompt", "voicePermissions", null, "open", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // 通过跳转权限设置界面，让用户手动授权
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.parse("package:" + getPackageName());
                                    intent.setData(uri);
                                    startActivity(intent);
                                    DialogUtil.dismissDialog();
                                }
                            });

                        }

                        // The explanation dialog is closed after any outcome.
                        if (mTopNotificationDialog != null && mTopNotificationDialog.isShowing())
                            mTopNotificationDialog.dismiss();

                    });

            // The subscription is kept in the BaseActivity disposable set only while that set
            // exists and is not disposed.
            if (mCompositeDisposable != null && !mCompositeDisposable.isDisposed()) {
                mCompositeDisposable.add(disposable);
            }
        }
    }


    private void startMicClick() {
        // Toggles microphone control; turning it off stops recording and writes speed 0, turning
        // it on starts recording, and speed then comes from onMicAmplitude.
        if (isMicMode) {
            //关闭模式
            isMicMode = false;
            iplay_img_mic.setImageResource(R.mipmap.ic_iplay_mic);

            recorderVolumeManager.stopRecording();

            BleManager.getInstance(this).writeSpeed(0);
        } else {
            //开启模式
            isMicMode = true;
            iplay_img_mic.setImageResource(R.mipmap.ic_iplay_mic_select);

            recorderVolumeManager.startRecording();
        }
    }


    private void initModeShow() {
        // State 0 closes whichever popup is visible; 1 and 2 open one popup and close the other
        // first if it is visible.
        if (isShowMode == 0) {
            if (iplay_layout_mode != null && iplay_layout_mode.getVisibility() == View.VISIBLE) {
                stopAnimation(iplay_layout_mode);
            }
            if (iplay_layout_vibration != null && iplay_layout_vibration.getVisibility() == View.VISIBLE) {
                stopAnimation(iplay_layout_vibration);
            }
        } else if (isShowMode == 1) { //显示模式
            startAnimation(iplay_layout_mode, iplay_layout_vibration);
        } else if (isShowMode == 2) { //显示震动
            startAnimation(iplay_layout_vibration, iplay_layout_mode);
        }
    }

    private void startAnimation(FrameLayout viewLayout, FrameLayout stopViewLayout) {
        // Ignored during an animation; the running animation's end handler catches up through
        // isShowMode.
        if (inAnim) return;

        // Snapshot of the target state, compared in the end handler to spot a change made while
        // animating.
        int currentShowMode = isShowMode;

        // Opening scales both axes from 0 to 1; only the X animator carries the listener, since
        // both share one duration.
        ObjectAnimator openAnimX = ObjectAnimator.ofFloat(viewLayout, "scaleX", new float[]{0F, 1.0F});
        ObjectAnimator openAnimY = ObjectAnimator.ofFloat(viewLayout, "scaleY", new float[]{0F, 1.0F});

        openAnimX.setDuration(animationDuration);
        openAnimY.setDuration(animationDuration);

        openAnimX.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                inAnim = true;
                // Made visible as the opening starts so the scale-up can be seen.
                viewLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                inAnim = false;

                // Example: if isShowMode went from 1 to 0 during opening, this calls initModeShow,
                // which then closes the popup.
                if (currentShowMode != isShowMode) {
                    initModeShow();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });


        // If the other popup is visible it is closed first and this one opened after; otherwise
        // this one opens only if not already visible.
        if (stopViewLayout != null && stopViewLayout.getVisibility() == View.VISIBLE) {

            ObjectAnimator stopCloseAnimX = ObjectAnimator.ofFloat(stopViewLayout, "scaleX", new float[]{1F, 0.0F});
            ObjectAnimator stopCloseAnimY = ObjectAnimator.ofFloat(stopViewLayout, "scaleY", new float[]{1F, 0.0F});

            stopCloseAnimX.setDuration(animationDuration);
            stopCloseAnimY.setDuration(animationDuration);

            stopCloseAnimX.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    inAnim = true;
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    inAnim = false;
                    stopViewLayout.setVisibility(View.GONE);

                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });

            // Close X runs with close Y, close X comes before open X, and open X runs with open Y,
            // so opening starts when closing ends.
            mAnimatorSet = new AnimatorSet(); //组合动画
            mAnimatorSet.play(stopCloseAnimX).with(stopCloseAnimY);//两个动画同时开始
            mAnimatorSet.play(stopCloseAnimX).before(openAnimX);  //closeAnimX执行完后，执行openAnimX
            mAnimatorSet.play(openAnimX).with(openAnimY);   //打开动画
            mAnimatorSet.start();
        } else if (viewLayout.getVisibility() != View.VISIBLE) {
            // If viewLayout is already visible and the other popup is not, nothing is started.
            mAnimatorSet = new AnimatorSet(); //组合动画
            mAnimatorSet.playTogether(openAnimX, openAnimY);  //一起显示
            mAnimatorSet.start();
        }

    }

    private void stopAnimation(FrameLayout viewLayout) {
        if (inAnim) return;

        int currentShowMode = isShowMode;

        ObjectAnimator closeAnimX = ObjectAnimator.ofFloat(viewLayout, "scaleX", new float[]{1F, 0.0F});
        ObjectAnimator closeAnimY = ObjectAnimator.ofFloat(viewLayout, "scaleY", new float[]{1F, 0.0F});

        closeAnimX.setDuration(animationDuration);
        closeAnimY.setDuration(animationDuration);

        closeAnimX.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                inAnim = true;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                inAnim = false;

                // The view is set to GONE only after the scale-down ends.
                viewLayout.setVisibility(View.GONE);

                if (currentShowMode != isShowMode) {
                    initModeShow();
                }

            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        mAnimatorSet = new AnimatorSet(); //组合动画
        mAnimatorSet.playTogether(closeAnimX, closeAnimY);
        mAnimatorSet.start();
    }

    @Override
    public void onClick(View v) {

        // The UI switches through handler case 1 first, then the matching run command is written.
        if (v.getId() == R.id.img_run_mode) {
            if (runMode) {
                Message msg1 = new Message();
                msg1.what = 1;
                msg1.obj = 0xA1;
                mHandler.sendMessage(msg1);

                BleManager.getInstance(IPlayNewActivity.this).writeRunManual();
            } else {
                Message msg1 = new Message();
                msg1.what = 1;
                msg1.obj = 0xA0;
                mHandler.sendMessage(msg1);

                BleManager.getInstance(IPlayNewActivity.this).writeRunAuto();
            }
        } else if (v.getId() == R.id.iplay_layout_mode_btn) { //模式按钮
            // A visible mode popup closes without changing isShowMode; a hidden one opens, closing
            // the vibration popup if it is showing.
            if (inAnim) return;

            if (iplay_layout_mode.getVisibility() == View.VISIBLE) {
                stopAnimation(iplay_layout_mode);
            } else {
                isShowMode = 1;

                if (iplay_layout_vibration.getVisibility() == View.VISIBLE) {
                    startAnimation(iplay_layout_mode, iplay_layout_vibration);
                } else {
                    startAnimation(iplay_layout_mode, null);
                }
            }
        } else if (v.getId() == R.id.iplay_layout_mic_btn) { //声音按钮
            // The microphone button goes through the permission check before toggling.
            initRecordPermission();
        }
    }

    private void refreshSpeedModeUI(int mode) {
        // A mode of 0 or below means no mode: plain icon and closed popup; a positive mode selects
        // the icon and opens the popup.
        mMode = mode;

        if (mode <= 0) {//无模式
            iplay_img_mode.setImageResource(R.mipmap.ic_iplay_mode);
            isShowMode = 0;
            if (iplay_layout_mode.getVisibility() == View.VISIBLE) {
                stopAnimation(iplay_layout_mode);
            }
        } else {
            iplay_img_mode.setImageResource(R.mipmap.ic_iplay_mode_select);
            isShowMode = 1;

            if (iplay_layout_mode.getVisibility() != View.VISIBLE) {
                startAnimation(iplay_layout_mode, iplay_layout_vibration);
            }
        }

        if (mAdapter != null) {
            // The adapter selection is 0-based, so mode 3 selects item 2 and mode 0 gives -1.
            mAdapter.setClickPosition(mode - 1);
            if (mode != 0)
                iplay_recycler_mode.smoothScrollToPosition(mode);
        }
    }

    // 刷新速度
    private void refreshSpeedUI(int speed) {

        // A speed update also resets the mode to 0, because device speed and mode affect each
        // other.
        progress_speed.setProgress(speed);
        txt_speed.setText(speed + "");

        refreshSpeedModeUI(0); //速度和模式关联影响
    }


    // 刷新结束位置
    private void refreshEndBitUI(int endBit) {
        this.mPositionEnd = endBit;
        txt_position_max.setText(mPositionEnd + "");
        // Right margin is width minus width/100 times end: a 600 px bar with end 75 gives a margin
        // of 150.
        double moveDistance = progress_position.getWidth();
        RelativeLayout.LayoutParams lps2 = (RelativeLayout.LayoutParams) layout_position_max.getLayoutParams();
        lps2.setMargins(0, 0, (int) (moveDistance - moveDistance / 100 * mPositionEnd), 0);
        layout_position_max.setLayoutParams(lps2);
    }

    // 刷新开始位置
    private void refreshStartBitUI(int startBit) {
        this.mPositionStart = startBit;
        txt_position_min.setText(mPositionStart + "");
        // Left margin is width/100 times start: a 600 px bar with start 20 gives 120.
        int left = (int) (progress_position.getWidth() / 100.0 * mPositionStart);
        RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) layout_position_min.getLayoutParams();
        lps.setMargins(left, 0, 0, 0);
        layout_position_min.setLayoutParams(lps);
    }

    // 刷新平滑
    private void refreshSmoothUI(int smoothness) {
        txt_smooth.setText(smoothness + "");

        // Animates toward smoothness times 100, so smoothness 3 slides the thumb to 300.
        ValueAnimator animator = ValueAnimator.ofInt(seek_smooth.getProgress(), smoothness * 100);
        animator.setInterpolator(new LinearInterpolator()); // 插值器
        animator.setDuration(300); // 持续时间 ms
        animator.setRepeatCount(0); // 重复次数
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                LogUtil.e("refreshSmoothUI:" + (int) animation.getAnimatedValue());
                seek_smooth.setProgress((int) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    // 刷新位置
    private int mPosition;

    private void refreshPositionUI(int position) {

        // Last position the device reported (case 10); the drag pad writes through BleManager and
        // does not change this field.
        this.mPosition = position;
        txt_position.setText(position + "");
        progress_position.setProgress(position);
    }

    /**
     * 把 view 移到触摸点（限制在 viewGroup 内），返回按高度比例换算的位置 0~100
     */
    private int changeUIPosition(View viewGroup, View view, float x, float y) {
        // Centres the view on the touch point, then shifts it back inside viewGroup without
        // changing its size.
        int l = (int) (x - view.getWidth() / 2.0f);
        int t = (int) (y - view.getHeight() / 2.0f);
        int r = l + view.getWidth();
        int b = t + view.getHeight();
        if (l < 0) {
            l = 0;
            r = l + view.getWidth();
        }
        if (r > viewGroup.getWidth()) {
            r = viewGroup.getWidth();
            l = r - view.getWidth();
        }
        if (t < 0) {
            t = 0;
            b = t + view.getHeight();
        }
        if (b > viewGroup.getHeight()) {
            b = viewGroup.getHeight();
            t = b - view.getHeight();
        }
        view.layout(l, t, r, b);
        // Inverted scale from the top edge: t 0 gives 100 and the lowest spot gives 0; a pad of
        // 500 with a thumb of 100 and t 200 gives 100 - 50 = 50.
        return (100 - (int) (1.0f * t / (iplay_layout_touch_position.getHeight() - view.getHeight()) * 100));
    }

    private int downPosition;
    private int currentPosition;

    private View.OnTouchListener positionOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // On down, the thumb position and the device's last written position become
                    // the base for relative moves.
                    downPosition = changeUIPosition(iplay_layout_touch_position, iplay_img_position,
                            event.getX(), event.getY());
                    currentPosition = BleManager.getInstance(IPlayNewActivity.this).getmConnBleDevice().getWritePosition();
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                // Up, cancel and other actions are consumed without a write.
                default:
                    return true;
            }
            int position = changeUIPosition(iplay_layout_touch_position, iplay_img_position,
                    event.getX(), event.getY());

            // Relative drag: the change since the last sample is added to the base, so base 40,
            // down at 50 and a move to 60 writes 50.
            int temp = position - downPosition;

            currentPosition += temp;
            if (currentPosition > 100) {
                currentPosition = 100;
            } else if (currentPosition < 0) {
                currentPosition = 0;
            }

            BleManager.getInstance(IPlayNewActivity.this).writePosition(currentPosition);

            LogUtil.e("downPosition:" + downPosition + ", ");
            // The reference moves so the next move event adds only its own change.
            downPosition = position;

            return true;
        }
    };

    /**
     * Speed cap from 0 to 100, set by dragging layout_speed_max; touch and microphone speeds are
     * clamped to it.
     */
    private int mSafeMax = 100;
    //设置速度最大值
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

                    // width is the bar's right edge plus half the marker; the new right margin is
                    // width minus the marker's moved right edge, clamped to 0..bar width.
                    int width = progress_speed.getRight() + layout_speed_max.getWidth() / 2;
                    LogUtil.e("getRight():" + layout_speed_max.getRight() + ", width:" + progress_speed.getRight() + ", " + layout_speed_max.getWidth());

                    int right = (int) (width - (layout_speed_max.getRight() + moveX));

                    if (right < 0) {
                        right = 0;
                    } else if (right > progress_speed.getWidth()) {
                        right = progress_speed.getWidth();
                    }
                    LogUtil.e("safe right:" + right);
                    RelativeLayout.LayoutParams lps2 = (RelativeLayout.LayoutParams) layout_speed_max.getLayoutParams();
                    lps2.setMargins(0, 0, right, 0);
                    layout_speed_max.setLayoutParams(lps2);

                    // Cap is 100 minus margin as a share of the bar: bar 400 with margin 100 gives
                    // 75.
                    int speedMax = (int) (100D - right * 100D / progress_speed.getWidth());
                    mSafeMax = speedMax;
                    txt_speed_max.setText(speedMax + "");
                    // If the new cap is below the current speed, the speed drops to the cap and is
                    // written and shown at once.
                    if (speedMax >= 0 && speedMax < mSpeed) {
                        BleManager.getInstance(IPlayNewActivity.this).writeSpeed(speedMax);

                        mSpeed = speedMax;
                        progress_speed.setProgress(speedMax);
                        txt_speed.setText(speedMax + "");
                    }

                    break;
            }
            return true;
        }
    };

    private float endDownX;
    private int mPositionEnd = 100;
    private View.OnTouchListener endOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    //放在上面
                    v.bringToFront();

                    // bringToFront lets the dragged marker draw above the other one where they
                    // overlap.
                    endDownX = event.getX();
                    break;
                case MotionEvent.ACTION_MOVE:

                    float moveX = event.getX() - endDownX;

                    // Same margin maths as the speed cap marker, but against the position bar.
                    int width = progress_position.getRight() + layout_position_max.getWidth() / 2;
                    LogUtil.e("getRight:" + layout_position_max.getRight());

                    int right = (int) (width - (layout_position_max.getRight() + moveX));
                    LogUtil.e("onTouch moveX:" + moveX + ", right():" + right);
                    if (right < 0) {
                        right = 0;
                    } else if (right > progress_position.getWidth()) {
                        right = progress_position.getWidth();
                    }

                    // End is 100 minus margin as a share of the bar, kept at least start plus the
                    // gap: with start 30 and a gap of 10, a computed 35 becomes 40 and the margin
                    // is recomputed for 40.
                    int endbit = (int) (100D - right * 100D / progress_position.getWidth());
                    if (endbit <= (mPositionStart + start_stop_position_diff)) {
                        endbit = (mPositionStart + start_stop_position_diff);
                        if (endbit > 100) {
                            endbit = 100;
                        }

                        right = (int) (progress_position.getWidth() - progress_position.getWidth()
                                / 100D * endbit);
                    }

                    if (endbit > 100) {
                        endbit = 100;
                    } else if (endbit < 0) {
                        endbit = 0;
                    }

                    RelativeLayout.LayoutParams lps2 = (RelativeLayout.LayoutParams) layout_position_max.getLayoutParams();
                    lps2.setMargins(0, 0, right, 0);
                    layout_position_max.setLayoutParams(lps2);

                    mPositionEnd = endbit;

                    LogUtil.e("结束位置：" + mPositionEnd + ", right:" + right);
                    txt_position_max.setText(endbit + "");

                    // The stop position is written on every move event, not only on release.
                    BleManager.getInstance(IPlayNewActivity.this).writeStopPosition(mPositionEnd);

                    break;
            }
            return true;
        }
    };

    private float startDownX;
    private int mPositionStart = 0;
    private View.OnTouchListener startOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    //放在上面
                    v.bringToFront();

                    startDownX = event.getX();
                    LogUtil.e("onTouch 按下X:" + event.getX());
                    LogUtil.e("onTouch left:" + v.getLeft());
                    break;
                case MotionEvent.ACTION_MOVE:

                    float moveX = event.getX() - startDownX;

                    // The start marker is placed by its left margin, clamped to 0..bar width.
                    int width = progress_position.getWidth();
                    int left = (int) (layout_position_min.getLeft() + moveX);
                    LogUtil.e("onTouch moveX:" + moveX + ", left():" + left);
                    if (left < 0) {
                        left = 0;
                    } else if (left > width) {
                        left = width;
                    }

                    // Start is left as a share of the bar, kept at most end minus the gap and not
                    // below 0; left is recomputed when that limit applies.
                    int startbit = (int) (left * 100D / width);
                    if (startbit >= (mPositionEnd - start_stop_position_diff)) {
                        startbit = (mPositionEnd - start_stop_position_diff);
                        if (startbit < 0) startbit = 0;

                        left = (int) (width / 100D * startbit);
                    }

                    if (startbit > 100) {
                        startbit = 100;
                    } else if (startbit < 0) {
                        startbit = 0;
                    }

                    RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) layout_position_min.getLayoutParams();
                    lps.setMargins(left, 0, 0, 0);
                    layout_position_min.setLayoutParams(lps);

                    mPositionStart = startbit;

                    LogUtil.e("开始位置：" + mPositionStart + ", left:" + left);
                    txt_position_min.setText(startbit + "");

                    BleManager.getInstance(IPlayNewActivity.this).writeStartPosition(mPositionStart);

                    break;
            }
            return true;
        }
    };


    private View.OnTouchListener leftOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Down marks this side held and checks for exit; up releases it; other actions
                    // leave the flag as it is.
                    leftAction = 0;
                    exitIPlay();
                    break;
                case MotionEvent.ACTION_UP:
                    leftAction = 1;
                    break;
            }
            LogUtil.e("left action:" + event.getAction());
            return true;
        }
    };

    private View.OnTouchListener rightOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    rightAction = 0;
                    exitIPlay();
                    break;
                case MotionEvent.ACTION_UP:
                    rightAction = 1;
                    break;
            }
            LogUtil.e("right action:" + event.getAction());
            return true;
        }
    };

    // 左右两个按钮同时按下才退出，否则抖动未按下的按钮并提示
    private void exitIPlay() {

        // Both held finishes the activity; any side not held shakes and shows the exit hint as a
        // toast.
        if (leftAction == 0 && rightAction == 0) {
            finish();
        }

        if (leftAction == 1) {
            LogUtil.e("onTouch 左抖动");
            shakeAnimation(img_close_left);
            ToastUtil.showShortToastCenter(IPlayNewActivity.this, LanguageUtil.getLanguageByKey(IPlayNewActivity.this, "exitGameNote"));
        }
        if (rightAction == 1) {
            LogUtil.e("onTouch 右抖动");
            shakeAnimation(img_close_right);
            ToastUtil.showShortToastCenter(IPlayNewActivity.this, LanguageUtil.getLanguageByKey(IPlayNewActivity.this, "exitGameNote"));
        }
    }

    public void shakeAnimation(View editText) {
        editText.clearAnimation();
        // Plays the iplay_exit_anim resource; fillAfter keeps the view in the final frame.
        Animation shake = AnimationUtils.loadAnimation(this, R.anim.iplay_exit_anim);
        shake.reset();
        shake.setFillAfter(true);
        editText.startAnimation(shake);
    }


    // 返回键不退出页面
    @Override
    public void onBackPressed() {
    }


    @Override
    public void onConnected(int connectionState) {
        // A positive state hides the disconnected banner; runOnUiThread runs the change at once on
        // the main thread or posts it there from another thread.
        if (connectionState > 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    title_txt_status.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onDisconnected(int disconnectionState) {
        // Only a state of 0 shows the banner again.
        if (disconnectionState == 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    title_txt_status.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void unregisterReceiver() {
        try {
            // unregisterReceiver throws if the receiver was never registered; that is caught and
            // logged.
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.melnotra.melnotra_zh.action.product_info");
        filter.addAction("com.melnotra.melnotra_zh.action.ble.rece.data");
        registerReceiver(mReceiver, filter);
    }

    /**
     * Product info reloads the mode list; Bluetooth data is passed on only for CA and CC types,
     * and other types are ignored.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.melnotra.melnotra_zh.action.product_info".equals(action)) {
                //产品通信
                initProductData();
            } else if ("com.melnotra.melnotra_zh.action.ble.rece.data".equals(action)) {
                //蓝牙通用数据
                String bleType = intent.getStringExtra("bleType");
                String data0 = intent.getStringExtra("bleData0");
                String data1 = intent.getStringExtra("bleData1");
                LogUtil.e("蓝牙广播数据接收：" + bleType + ", data0:" + data0 + ", data1:" + data1);
                if ("CA".equals(bleType) || "CC".equals(bleType)) {
                    //控制命令具体数据通信
                    initBleCCData(bleType, data0, data1);
                }
            }
        }
    };


    /**
     * 刷新CC数据UI
     */
    private void initBleCCData(String bleType, String data0, String data1) {
        try {
            LogUtil.e("data0:" + data0 + ", data1:" + data1);

            Message msgG = new Message();
            // data0 as hex becomes the handler code and data1 becomes the value: "03" with "32"
            // gives case 3 and speed 50; bad or null hex is caught and dropped.
            msgG.what = Integer.valueOf(data0, 16);
            msgG.obj = Integer.valueOf(data1, 16);
            Bundle bundle = new Bundle();
            bundle.putString("bleType", bleType);
            msgG.setData(bundle);
            mHandler.sendMessage(msgG);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 产品对象获取并初始化列表
     */
    private void initProductData() {
        //产品对象
        ProductModel model = MyApplication.getApplication().getmProductModel();
        LogUtil.e("BleManager 初始化：" + model);

        // With no product model the list and mode button are left as they were.
        if (model == null) return;

        // The product's slide value goes to the play view.
        if (iplay_playView != null) iplay_playView.setmScreenSpeed(model.getSlide());

        // The same list is cleared and refilled, and the mode button is hidden when the product
        // has no modes.
        mModes.clear();
        if (model.getModes() != null) {
            iplay_layout_mode_btn.setVisibility(View.VISIBLE);

            List<ProductModel.Mode> modes = Arrays.asList(model.getModes());
            mModes.addAll(modes);
        } else {
            iplay_layout_mode_btn.setVisibility(View.GONE);

        }
        // The adapter is told before the arrow check so the check sees the new item count.
        mAdapter.notifyDataSetChanged();

        scrollModeHideImg(); //model列表显示后，检查是否显示箭头提示用户上下滑动
    }

    /**
     * UI显示蓝牙传送过来的数据
     */
    private void initBleDataUI() {
        // No connected device model means no messages, and the views keep their layout defaults.
        BleDeviceModel model1 = BleManager.getInstance(IPlayNewActivity.this).getmConnBleDevice();
        if (model1 != null) {
            Message msg1 = new Message();
            msg1.what = 1;
            // Run mode 0 maps to automatic (0xA0); anything else maps to manual.
            msg1.obj = (model1.getRunMode() == 0) ? 0xA0 : 0xA1;
            mHandler.sendMessage(msg1);

            // Speed is queued before mode because the speed refresh resets the mode to 0, so the
            // real mode is applied after it.
            Message msg3 = new Message();
            msg3.what = 3;
            msg3.obj = model1.getSpeed();
            mHandler.sendMessage(msg3);

            Message msg2 = new Message();
            msg2.what = 4;
            msg2.obj = model1.getMode();
            mHandler.sendMessage(msg2);

            int startPosition = model1.getStartPosition();
            Message msg7 = new Message();
            msg7.what = 7;
            msg7.obj = startPosition;
            mHandler.sendMessage(msg7);

            int stopPosition = model1.getStopPosition();

            Message msg8 = new Message();
            msg8.what = 8;
            // A stop position of 0 or below is replaced by start plus the gap.
            msg8.obj = (stopPosition <= 0) ? (start_stop_position_diff + startPosition) : stopPosition;
            mHandler.sendMessage(msg8);

            Message msg9 = new Message();
            msg9.what = 9;
            msg9.obj = model1.getSmoothness();
            mHandler.sendMessage(msg9);

            Message msg10 = new Message();
            msg10.what = 10;
            msg10.obj = model1.getPosition();
            mHandler.sendMessage(msg10);

        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // Gyroscope: angular velocity times the time since the last sample is added per axis; the
        // first sample only stores its timestamp.
        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            // 三个参数分别代表环绕 x, y, z 轴旋转的角速度，单位为弧度/秒

            if (timestamp != 0) {

                final float dT = (event.timestamp - timestamp) * NS2S;
                // 将手机在各个轴上的旋转角度相加，即可得到当前位置相对于初始位置的旋转弧度
                angle[0] += event.values[0] * dT;
                angle[1] += event.values[1] * dT;
                angle[2] += event.values[2] * dT;

                // 将弧度转化为角度
                float anglex = (float) Math.toDegrees(angle[0]);
                float angley = (float) Math.toDegrees(angle[1]);
                float anglez = (float) Math.toDegrees(angle[2]);
            }
            timestamp = event.timestamp;

        } else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            // Seconds since the epoch, used to count samples per second.
            long timeMillis = System.currentTimeMillis() / 1000;

            long mTimeMillis = System.currentTimeMillis() / 1000;
            // Every accelerometer sample goes to mBleSpeedUtil before the face-down check.
            mBleSpeedUtil.shakeSpeed(x, y, z);

            // 屏幕朝下翻转，连续多次后停止；恢复后按之前的速度或模式继续
            if (z <= -9.0f && z > -10.0f) {
                // z between -10 and -9 means gravity points out of the back, so the screen faces
                // down; 4 such samples in one second stop the device once in automatic mode.
                reversalCount++;

                if (reversalCount >= 4) {
                    recoverCount = 0;

                    if (!isReversal && runMode) {
                        LogUtil.e("Sensor value 翻转翻转翻转");

                        isReversal = true;

                        BleManager.getInstance(IPlayNewActivity.this).writeSpeed(0);


                    }
                }
            } else if (z > -1.0f) {
                // z above -1 counts toward recovery; values from -9 up to -1, or -10 and below,
                // move neither counter.
                recoverCount++;

                if (recoverCount >= 4) {
                    reversalCount = 0;

                    if (isReversal && runMode) {
                        LogUtil.e("Sensor value 翻转恢复");
                        isReversal = false;
                        // Resume: with no mode, the speed bar value is written again; with a mode
                        // inside mModes, its command is written; otherwise writeSpeedMode gets the
                        // mode number.
                        if (mMode <= 0) {
                            BleManager.getInstance(IPlayNewActivity.this).writeSpeed(progress_speed.getProgress());
                        } else {
                            if (mModes.size() >= mMode) {
                                BleManager.getInstance(IPlayNewActivity.this).writeData(mModes.get(mMode - 1).getmCommand());
                            } else {
                                BleManager.getInstance(IPlayNewActivity.this).writeSpeedMode(mMode);
                            }
                        }
                    }
                }

            }

            // 每秒重新计数
            if (reversalTime != mTimeMillis) {
                // The counters reset when the second changes, so the 4 samples must fall within
                // one wall-clock second; the sample that opens a new second is counted and then
                // cleared.
                reversalTime = mTimeMillis;
                reversalCount = 0;
                recoverCount = 0;
            }

        }

    }

    /**
     * Accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

}
