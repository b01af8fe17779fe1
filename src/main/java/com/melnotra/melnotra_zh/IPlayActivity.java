/*
 * Runs the remote-control screen for a connected Bluetooth device. It turns finger slides,
 * microphone loudness, phone shaking and turning the phone face down into speed, mode, vibration
 * and music commands sent through BleManager, and it shows the state the device reports back.
 * Device reports arrive as broadcasts. initBleAAData or initBleCCData parse their hex fields and
 * post WHAT_* messages to mHandler, whose callback applies reported speed, mode, vibration and
 * music to the views. The fields mode, vibrationMode and music, together with the speed progress
 * bar, are shared state: clicks, slides and flip recovery all read them. The mode and vibration
 * panels open and close through scale animations guarded by inAnim and isShowMode, and the screen
 * can only be left by holding both close buttons at once.
 */
package com.melnotra.melnotra_zh;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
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
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.melnotra.melnotra_zh.adapter.IplayModeAdapter;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.dialog.TopNotificationDialog;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.manager.RecorderVolumeManager;
import com.melnotra.melnotra_zh.model.BleDeviceModel;
import com.melnotra.melnotra_zh.model.ProductModel;
import com.melnotra.melnotra_zh.utils.AnimUtil;
import com.melnotra.melnotra_zh.utils.BleSpeedUtil;
import com.melnotra.melnotra_zh.utils.DialogUtil;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.ToastUtil;
import com.melnotra.melnotra_zh.view.BothWayArrowView;
import com.melnotra.melnotra_zh.view.PlayView_Four;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.disposables.Disposable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 自慰珍遥控器页面
 */

public class IPlayActivity extends BaseActivity implements View.OnClickListener, BleManager.OnConnectStateListener, SensorEventListener {
    /**
     * Gesture hint views; hideGestureTip removes them the first time mViewTouch is touched, and
     * until then mArrowBoth's value drives the rotation of mImgGesture.
     */
    private LinearLayout mLayoutArrow;
    private BothWayArrowView mArrowBoth;
    private ImageView mImgGesture;
    private TextView mTxtSliding, mTxtGestureTip;
    private ImageView mImgGestureLeft, mImgGestureRight;

    /**
     * Speed display; the progress value is also what gets resent as the speed when a mode is
     * closed or the phone is turned back up after lying face down.
     */
    private ProgressBar mProgressSpeed;
    private TextView mTxtMaxSpeed, mTxtMinSpeed, mTxtSpeed;
    private LinearLayout mLayoutModeBorder, mLayoutVibrationBorder;
    private FrameLayout mLayoutModeBtn, mLayoutVibrateBtn, mLayoutMusicBtn, mLayoutMicBtn, mLayoutShakeBtn;//模式、震动、音乐、话筒、摇一摇
    private ImageView mImgMode, mImgVibrate, mImgMusic, mImgMic, mImgShake, mImgCloseLeft, mImgCloseRight;//模式、震动、音乐、话筒、摇一摇、左右关闭按钮
    private FrameLayout mLayoutMode, mLayoutVibration;//模式、震动
    private RecyclerView mRecyclerMode, mRecyclerVibration;// 模式和震动列表
    private TextView mTitleTxtName, mTitleTxtStatus;
    private PlayView_Four mPlayView;
    private ImageView mLayoutBg;//背景图
    private ImageView mImgHeart;
    private ImageView mImgCloseMode, mImgCloseVibration;//关闭模式列表、震动列表


    private RetrofitRequest baseRequest;                        // 网络请求
    /**
     * Message codes for mHandler; the speed, mode, vibration and music codes carry an Integer in
     * Message.obj, while the two heart codes are sent as empty messages.
     */
    private final int WHAT_SPEED = 0x01;                        // 速度
    private final int WHAT_MODE = 0x02;                         // 模式
    private final int WHAT_SHOW_HEART = 0x04;                   // 显示心
    private final int WHAT_HIDE_HEART = 0x03;                   // 隐藏心
    private final int WHAT_VIBRATION_MODE = 0x05;               // 震动模式
    private final int WHAT_MUSIC = 0x06;                        // 音乐状态
    /**
     * 0 means that close button is currently held and 1 means it is released; both start released,
     * and exitIPlay finishes the screen only when both read 0.
     */
    private int leftAction = 0x01, rightAction = 0x01;          // 左右全部按下去才会退出

    private GridLayoutManager mLayoutManager, mVibrationLayoutManager;
    private IplayModeAdapter mAdapter, mVibrationAdapter;
    private List<ProductModel.Mode> mModes, mVibrationModes;

    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");                         // 测试 时间格式
    private boolean isPause = false;

    /**
     * Created in init; reports microphone loudness to the listener attached in setListener while
     * recording is on.
     */
    private RecorderVolumeManager recorderVolumeManager;

    /**
     * Becomes true after four face-down accelerometer readings in one second; while true, further
     * face-down readings send nothing, and a recovery resends the saved settings and clears it.
     */
    private boolean isReversal = false;                         // 是否颠倒
    private SensorManager mSensorManager;                       // Sensor管理器
    private Sensor mSensor;                                     // 加速度感应器

    /**
     * Last known selections: mode and vibrationMode are 1-based positions in mModes and
     * mVibrationModes, with 0 or less meaning none; music above 0 means on. All stay -1 until read
     * from the connected device or set by a report.
     */
    private int mode = -1, vibrationMode = -1, music = -1;
    /**
     * Receives every accelerometer sample in onSensorChanged and holds the shake on/off flag
     * toggled by the shake button.
     */
    private BleSpeedUtil mBleSpeedUtil;                         // 摇一摇相关数据处理
    private boolean isMicMode = false;

    /**
     * Gyroscope integration state; a timestamp of 0 marks that no earlier sample exists, so the
     * first sample only records its time.
     */
    private float timestamp;                                    // 陀螺仪 上一次时间
    private float[] angle = new float[3];                       // 陀螺仪 角度值
    /**
     * Example: two samples 16,000,000 ns apart give 16,000,000 × NS2S = 0.016 s.
     */
    private static final float NS2S = 1.0f / 1000000000.0f;     // 纳秒转秒

    private TopNotificationDialog mTopNotificationDialog;

    /**
     * The Handler is created with the activity on the main thread, so each message posted by the
     * broadcast parsers updates the views on that thread; the callback returns false, so normal
     * Handler dispatch still follows.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case WHAT_SPEED://速度
                    // A reported speed means the device has left any preset mode, so the value is
                    // shown, the mode panel is closed, the mode icon is reset and mode becomes 0.
                    int speed = (Integer) message.obj;
                    mTxtSpeed.setText("" + speed);
                    mProgressSpeed.setProgress(speed);

                    // isShowMode is set before the close is attempted; if an animation is already
                    // running, stopAnimation returns early, and the running animation's end
                    // handler sees the changed isShowMode and closes the panel then.
                    isShowMode = 0;
                    if (mLayoutMode.getVisibility() == View.VISIBLE) {
                        stopAnimation(mLayoutMode);
                    }

                    // 关闭模式
                    mImgMode.setImageResource(R.mipmap.ic_iplay_mode);
                    mode = 0;
                    if (mAdapter != null) {
                        // The adapter index is mode - 1, so mode 0 passes -1.
                        mAdapter.setClickPosition(mode - 1);
                    }
                    break;
                case WHAT_MODE://模式
                    // A mode of 1 or more opens the mode panel (closing the vibration panel if it
                    // is open) and highlights index mode - 1; 0 or less only resets the icon.
                    mode = (Integer) message.obj;
                    if (mode <= 0) {
                        // 未选择模式
                        mImgMode.setImageResource(R.mipmap.ic_iplay_mode);

                    } else {
                        // 选择模式
                        isShowMode = 1;
                        if (mLayoutMode.getVisibility() != View.VISIBLE) {
                            startAnimation(mLayoutMode, mLayoutVibration);
                        }
                        mImgMode.setImageResource(R.mipmap.ic_iplay_mode_select);
                    }
                    if (mAdapter != null) {
                        mAdapter.setClickPosition(mode - 1);
                        if (mode != 0) {
                            mRecyclerMode.smoothScrollToPosition(mode);// 滑动到选中位置
                        }
                    }
                    break;
                case WHAT_HIDE_HEART://隐藏心
                    stopHeart();
                    break;
                case WHAT_SHOW_HEART://显示心
                    startHeart();
                    break;
                case WHAT_VIBRATION_MODE://震动模式
                    // Mirrors the mode case: a value of 1 or more sets isShowMode to 2 and opens
                    // the vibration panel in place of the mode panel, and 0 or less resets the
                    // vibration icon.
                    vibrationMode = (Integer) message.obj;
                    if (vibrationMode >= 1) {
                        // 选择震动模式
                        isShowMode = 2;
                        if (mLayoutVibration.getVisibility() != View.VISIBLE) {
                            startAnimation(mLayoutVibration, mLayoutMode);
                        }
                        mImgVibrate.setImageResource(R.mipmap.ic_iplay_vibration_select);

                    } else {
                        // 未选择震动模式
                        mImgVibrate.setImageResource(R.mipmap.ic_iplay_vibration);
                    }
                    if (mVibrationAdapter != null) {
                        mVibrationAdapter.setClickPosition(vibrationMode - 1);
                        if (vibrationMode != 0) {
                            mRecyclerVibration.smoothScrollToPosition(vibrationMode);// 滑动到选中位置
                        }
                    }
                    break;
                case WHAT_MUSIC://音乐状态
                    int musicState = (Integer) message.obj;
                    // Stored so the music button knows whether to send close or open next, and so
                    // flip recovery knows whether to reopen music.
                    music = musicState;
                    if (musicState > 0) {
                        //开启 状态
                        mImgMusic.setImageResource(R.mipmap.ic_iplay_voice_select);
                    } else {
                        //关闭 状态
                        mImgMusic.setImageResource(R.mipmap.ic_iplay_voice);
                    }
                    break;
            }
            return false;
        }
    });

    private FrameLayout mLayoutArrowUp, mLayoutArrowDown;
    private FrameLayout mLayoutVibrateArrowUp, mLayoutVibrateArrowDown;

    /**
     * Full-screen touch catcher used only to dismiss the gesture hints.
     */
    private View mViewTouch;    // 点击隐藏手势提示

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while this activity is shown, so the controls stay usable during a
        // session.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_iplay);
        // Order matters: initView looks up the views that init fills, and setListener attaches
        // listeners to views and adapters that the first two calls create.
        initView();
        init();
        setListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 注册加速度传感器
        if (mSensor != null) {
            // The accelerometer is registered here and unregistered in onPause, so shake and
            // face-down detection only run while this screen is in the foreground; the null check
            // covers devices without an accelerometer.
            mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 注销加速度传感器
        if (mSensor != null) {
            mSensorManager.unregisterListener(this);
        }
    }

    // 关闭、删除时 销毁
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is removed and pending mHandler messages are dropped before teardown, so no
        // late report or queued message updates views of a destroyed activity.
        unregisterReceiver();
        mHandler.removeCallbacksAndMessages(null);
        if (recorderVolumeManager != null) {
            recorderVolumeManager.cancelRecording();
        }
        // The connect-state listener is detached before the shutdown command, so this activity
        // gets no further connection callbacks.
        BleManager.getInstance(this).setOnConnectStateListener(null);
        BleManager.getInstance(this).writeShutdown();// 发送关机指令
        ToastUtil.cancelToast();
    }

    // 初始化 View
    private void initView() {
        /** 标题栏 **/
        mTitleTxtName = ((TextView) findViewById(R.id.title_txt_name));
        mTitleTxtStatus = ((TextView) findViewById(R.id.title_txt_status));

        mLayoutBg = ((ImageView) findViewById(R.id.iplay_layout_bg));
        mPlayView = ((PlayView_Four) findViewById(R.id.iplay_playView));
        mProgressSpeed = ((ProgressBar) findViewById(R.id.iplay_progress_speed));
        mTxtMaxSpeed = ((TextView) findViewById(R.id.iplay_txt_max_speed));
        mTxtMinSpeed = ((TextView) findViewById(R.id.iplay_txt_min_speed));
        mTxtSpeed = ((TextView) findViewById(R.id.iplay_txt_speed));
        mLayoutModeBtn = ((FrameLayout) findViewById(R.id.iplay_layout_mode_btn));
        mLayoutVibrateBtn = ((FrameLayout) findViewById(R.id.iplay_layout_vibrate_btn));
        mLayoutMusicBtn = ((FrameLayout) findViewById(R.id.iplay_layout_music_btn));
        mLayoutMicBtn = ((FrameLayout) findViewById(R.id.iplay_layout_mic_btn));
        mLayoutShakeBtn = ((FrameLayout) findViewById(R.id.iplay_layout_shake_btn));

        mImgMode = ((ImageView) findViewById(R.id.iplay_img_mode));
        mImgVibrate = ((ImageView) findViewById(R.id.iplay_img_vibrate));
        mImgMusic = ((ImageView) findViewById(R.id.iplay_img_music));
        mImgMic = ((ImageView) findViewById(R.id.iplay_img_mic));
        mImgShake = ((ImageView) findViewById(R.id.iplay_img_shake));
        mImgCloseLeft = ((ImageView) findViewById(R.id.iplay_img_close_left));
        mImgCloseRight = ((ImageView) findViewById(R.id.iplay_img_close_right));

        mLayoutMode = (FrameLayout) findViewById(R.id.iplay_layout_mode);
        mLayoutModeBorder = ((LinearLayout) findViewById(R.id.iplay_layout_mode_border));
        mRecyclerMode = ((RecyclerView) findViewById(R.id.iplay_recycler_mode));
        mLayoutVibration = (FrameLayout) findViewById(R.id.iplay_layout_vibration);
        mLayoutVibrationBorder = ((LinearLayout) findViewById(R.id.iplay_layout_vibration_border));
        mRecyclerVibration = ((RecyclerView) findViewById(R.id.iplay_recycler_vibration));

        mImgHeart = ((ImageView) findViewById(R.id.iplay_img_heart));

        mImgCloseMode = ((ImageView) findViewById(R.id.iplay_img_close_mode));
        mImgCloseVibration = ((ImageView) findViewById(R.id.iplay_img_close_vibration));

        mLayoutArrowUp = ((FrameLayout) findViewById(R.id.iplay_layout_arrow_up));
        mLayoutArrowDown = ((FrameLayout) findViewById(R.id.iplay_layout_arrow_down));
        mLayoutVibrateArrowUp = ((FrameLayout) findViewById(R.id.iplay_layout_vibrate_arrow_up));
        mLayoutVibrateArrowDown = ((FrameLayout) findViewById(R.id.iplay_layout_vibrate_arrow_down));

        mViewTouch = findViewById(R.id.view_touch);

        mLayoutArrow = findViewById(R.id.layout_arrow);
        mArrowBoth = findViewById(R.id.arrow_both);
        mImgGesture = findViewById(R.id.img_gesture);
        mTxtSliding = findViewById(R.id.txt_sliding);
        mImgGestureLeft = findViewById(R.id.iplay_img_gesture_left);
        mImgGestureRight = findViewById(R.id.iplay_img_gesture_right);
        mTxtGestureTip = findViewById(R.id.iplay_txt_gesture_tip);

        // Texts come from LanguageUtil by key rather than from layout strings, and the status line
        // starts out showing the disconnected text.
        LanguageUtil.setText(this, mTitleTxtName, "waitingRemoteConnection");
        LanguageUtil.setText(this, mTitleTxtStatus, "bluetoothDisconnected");
        LanguageUtil.setText(this, mTxtSliding, "slidingControlSpeed");
        LanguageUtil.setText(this, mTxtGestureTip, "exitGameNote");

        // The play view is given the progress bar directly, so sliding can move the bar as well as
        // calling onMoveChange.
        mPlayView.setProgressBar(mProgressSpeed);

        Glide.with(this).load(R.mipmap.bg_iplay).into(mLayoutBg);
    }

    // 通用初始化
    private void init() {
        recorderVolumeManager = new RecorderVolumeManager();
        baseRequest = new RetrofitRequest();

        initSensor();

        // Both lists use two-column grids; the arrow buttons and scrollModeHideImg depend on
        // vertical scrolling of these grids.
        mLayoutManager = new GridLayoutManager(this, 2);
        mRecyclerMode.setLayoutManager(mLayoutManager);
        mVibrationLayoutManager = new GridLayoutManager(this, 2);
        mRecyclerVibration.setLayoutManager(mVibrationLayoutManager);

        mModes = new ArrayList<>();
        mVibrationModes = new ArrayList<>();
        mAdapter = new IplayModeAdapter(this, mModes);
        mAdapter.setOnItemClickListener(new IplayModeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {//通用逻辑就可以
                // position is a 0-based index into mModes, and an empty command sends nothing;
                // this listener does not change mode, which in this class follows the device's
                // mode report (AA 05 or CA/CC 04) through mHandler.
                String command = mModes.get(position).getmCommand();
                if (!TextUtils.isEmpty(command)) {
                    BleManager.getInstance(IPlayActivity.this).writeData(command);
                }
            }
        });
        mRecyclerMode.setAdapter(mAdapter);

        mVibrationAdapter = new IplayModeAdapter(this, mVibrationModes);
        mVibrationAdapter.setOnItemClickListener(new IplayModeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                String command = mVibrationModes.get(position).getmCommand();
                if (!TextUtils.isEmpty(command)) {
                    BleManager.getInstance(IPlayActivity.this).writeData(command);
                }
            }
        });
        mRecyclerVibration.setAdapter(mVibrationAdapter);

        // Everything in this block needs an already connected device; without one the lists stay
        // empty until a product_info broadcast runs initProductData.
        if (BleManager.getInstance(this).getmConnBleDevice() != null) {
            // 设置速度
            mTxtSpeed.setText(BleManager.getInstance(this).getmConnBleDevice().getSpeed() + "");
            mProgressSpeed.setProgress(BleManager.getInstance(this).getmConnBleDevice().getSpeed());
            // 设置滑动最大速度
            if (MyApplication.getApplication().getmProductModel() != null && mPlayView != null) {
                // The product's slide value sets the play view's maximum sliding speed.
                mPlayView.setmScreenSpeed(MyApplication.getApplication().getmProductModel().getSlide());
            }

            // 初始化 模式
            try {
                // Each feature block sits in its own try so that a failure reading one product
                // field does not stop the later blocks.
                if (MyApplication.getApplication().getmProductModel() != null && MyApplication.getApplication().getmProductModel().getModes() != null) {
                    List<ProductModel.Mode> mModeList = Arrays.asList(MyApplication.getApplication().getmProductModel().getModes());
                    mModes.addAll(mModeList);
                    // The device's current mode is shown as selected on entry; mode 0 or below
                    // leaves the default icon and no highlight.
                    mode = BleManager.getInstance(this).getmConnBleDevice().getMode();// 获取当前模式并显示
                    if (mode > 0) {
                        mImgMode.setImageResource(R.mipmap.ic_iplay_mode_select);
                        if (mAdapter != null) {
                            mAdapter.setClickPosition(mode - 1);
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 初始化 震动
            try {
                if (MyApplication.getApplication().getmProductModel() != null && MyApplication.getApplication().getmProductModel().getVibrations() != null) {
                    // The vibration button is shown only when the product lists vibration modes,
                    // and it is hidden otherwise.
                    mLayoutVibrateBtn.setVisibility(View.VISIBLE);
                    List<ProductModel.Mode> mModeList = Arrays.asList(MyApplication.getApplication().getmProductModel().getVibrations());
                    mVibrationModes.addAll(mModeList);
                    vibrationMode = BleManager.getInstance(this).getmConnBleDevice().getVibrationMode();// 获取当前模式并显示
                    if (vibrationMode >= 1) {
                        // 选择震动模式
                        mImgVibrate.setImageResource(R.mipmap.ic_iplay_vibration_select);
                        if (mVibrationAdapter != null) {
                            mVibrationAdapter.setClickPosition(vibrationMode - 1);
                        }
                    } else {
                        // 未选择震动模式
                        mImgVibrate.setImageResource(R.mipmap.ic_iplay_vibration);
                    }
                } else {
                    mLayoutVibrateBtn.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 初始化 音乐模式
            try {
                // Music support is the product flag value 1; any other value hides the music
                // button.
                if (MyApplication.getApplication().getmProductModel() != null && MyApplication.getApplication().getmProductModel().getMusic() == 1) {
                    mLayoutMusicBtn.setVisibility(View.VISIBLE);
                    music = BleManager.getInstance(this).getmConnBleDevice().getMusic();// 获取当前状态并显示
                    if (music > 0) {
                        mImgMusic.setImageResource(R.mipmap.ic_iplay_voice_select);
                    } else {
                        mImgMusic.setImageResource(R.mipmap.ic_iplay_voice);
                    }
                } else {
                    mLayoutMusicBtn.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 初始化 摇摇相关
            try {
                // Shake support is any positive product value; otherwise the util's shake flag is
                // also turned off, so the hidden button cannot leave it on.
                if (MyApplication.getApplication().getmProductModel() != null && MyApplication.getApplication().getmProductModel().getShake() > 0) {
                    mLayoutShakeBtn.setVisibility(View.VISIBLE);
                } else {
                    mBleSpeedUtil.setShake(false);
                    mLayoutShakeBtn.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        BleManager.getInstance(this).initWriteMessage();
        AnimUtil.translate(this, mImgGestureLeft);
        AnimUtil.translate(this, mImgGestureRight);
        // Arrow visibility is set from the lists' current scroll state once and is then refreshed
        // on each scroll.
        scrollModeHideImg();// 滚动箭头
        scrollVibrateHideImg();
        // Registered last, after the lists and adapters exist, because the receiver's callbacks
        // use both.
        registerReceiver();
    }

    // 设置回调
    private void setListener() {
        // The close buttons use touch listeners rather than clicks, because exiting needs to know
        // when each one is pressed and released.
        mImgCloseLeft.setOnTouchListener(leftOnTouch);
        mImgCloseRight.setOnTouchListener(rightOnTouch);

        mLayoutModeBtn.setOnClickListener(this);
        mLayoutVibrateBtn.setOnClickListener(this);
        mLayoutMusicBtn.setOnClickListener(this);
        mLayoutMicBtn.setOnClickListener(this);
        mLayoutShakeBtn.setOnClickListener(this);
        mLayoutMode.setOnClickListener(this);
        mLayoutVibration.setOnClickListener(this);
        mLayoutModeBorder.setOnClickListener(this);
        mLayoutVibrationBorder.setOnClickListener(this);
        mImgCloseMode.setOnClickListener(this);
        mImgCloseVibration.setOnClickListener(this);
        mLayoutArrowUp.setOnClickListener(this);
        mLayoutArrowDown.setOnClickListener(this);
        mLayoutVibrateArrowUp.setOnClickListener(this);
        mLayoutVibrateArrowDown.setOnClickListener(this);

        // Returning false lets the touch continue to views underneath, so the first touch both
        // hides the hints and still reaches the controls.
        mViewTouch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideGestureTip();
                return false;
            }
        });

        // Arrows are rechecked on every scroll step, so they track the list while it moves.
        mRecyclerMode.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrollModeHideImg();
            }
        });
        mRecyclerVibration.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrollVibrateHideImg();
            }
        });

        mPlayView.setOnMoveChangeListener(new PlayView_Four.OnMoveChangeListener() {
            @Override
            public void onMoveChange(int speed) {//这里判断滑动确实是有值的才开速度
                LogUtil.e("onMoveChange speed:" + speed);
                if (speed <= 0) {
                    speed = 0;
                } else if (speed >= 100) {
                    speed = 100;
                }
                // A non-zero value equal to the bar's progress sends nothing; 0 is always sent, so
                // a stop is written even when the bar already reads 0.
                if (speed != mProgressSpeed.getProgress() || speed == 0) {
                    // 关闭模式
                    mImgMode.setImageResource(R.mipmap.ic_iplay_mode);
                    // A direct speed replaces any preset mode, so the local mode selection is
                    // cleared as well.
                    if (mode != 0) {
                        mode = 0;
                        if (mAdapter != null) {
                            mAdapter.setClickPosition(mode - 1);
                        }
                    }
                    BleManager.getInstance(IPlayActivity.this).writeSpeed(speed);
                }
            }
        });
        mArrowBoth.setOnValueListener(new BothWayArrowView.OnValueListener() {
            @Override
            public void onValueChange(float value) {
                // The arrow value sets the hand image's rotation; a value of 1 turns it to -45
                // degrees and -1 to 45 degrees.
                mImgGesture.setRotation(value * -45);
            }
        });
        BleManager.getInstance(this).setOnConnectStateListener(this);
        recorderVolumeManager.setOnMicStatusListener(new RecorderVolumeManager.OnMicStatusListener() {
            @Override
            public void onMicAmplitude(double dbRecord) {
                LogUtil.i("分贝db:" + dbRecord);
                // 低于55分贝按0处理
                if (dbRecord - 55 < 0) {
                    dbRecord = 0;
                } else {
                    dbRecord = dbRecord - 55;
                }
                int speed = (int) (dbRecord * 2);
                if (speed > 100) {// 最高100
                    speed = 100;
                }
                BleDeviceModel model = BleManager.getInstance(IPlayActivity.this).getmConnBleDevice();
                // A speed equal to the device's stored speed is not resent; with no connected
                // device model the speed is always written.
                if (model == null || speed != model.getSpeed()) {
                    BleManager.getInstance(IPlayActivity.this).writeSpeed(speed);
                }
            }
        });
    }

    // 摇一摇的传感器
    private void initSensor() {
        mSensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
        // Only the accelerometer is requested here; it can be null, which onResume and onPause
        // check.
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);// 获得加速度感应器
        mBleSpeedUtil = new BleSpeedUtil(this);
    }

    // 上下箭头显示控制
    private void scrollModeHideImg() {
        // canScrollVertically(1) is false at the bottom or when all items fit, so the down arrow
        // hides; it is set visible again only when it is currently INVISIBLE.
        if (!mRecyclerMode.canScrollVertically(1)) {
            LogUtil.e("direction 1: false 滑动到底部");
            mLayoutArrowDown.setVisibility(View.INVISIBLE);
        } else {
            LogUtil.e("direction 1: true");
            if (mLayoutArrowDown.getVisibility() == View.INVISIBLE) {
                mLayoutArrowDown.setVisibility(View.VISIBLE);
            }
        }
        // Direction -1 tests upward scrolling in the same way and controls the up arrow.
        if (!mRecyclerMode.canScrollVertically(-1)) {
            LogUtil.e("direction -1: false 滑动到顶部");
            mLayoutArrowUp.setVisibility(View.INVISIBLE);
        } else {
            LogUtil.e("direction -1: true");
            if (mLayoutArrowUp.getVisibility() == View.INVISIBLE) {
                mLayoutArrowUp.setVisibility(View.VISIBLE);
            }
        }
    }

    // 上下箭头显示控制
    private void scrollVibrateHideImg() {
        // Same arrow logic as scrollModeHideImg, applied to the vibration list and its arrows.
        if (!mRecyclerVibration.canScrollVertically(1)) {
            LogUtil.e("direction 1: false 滑动到底部");
            mLayoutVibrateArrowDown.setVisibility(View.INVISIBLE);
        } else {
            LogUtil.e("direction 1: true");
            if (mLayoutVibrateArrowDown.getVisibility() == View.INVISIBLE) {
                mLayoutVibrateArrowDown.setVisibility(View.VISIBLE);
            }
        }
        if (!mRecyclerVibration.canScrollVertically(-1)) {
            LogUtil.e("direction -1: false 滑动到顶部");
            mLayoutVibrateArrowUp.setVisibility(View.INVISIBLE);
        } else {
            LogUtil.e("direction -1: true");
            if (mLayoutVibrateArrowUp.getVisibility() == View.INVISIBLE) {
                mLayoutVibrateArrowUp.setVisibility(View.VISIBLE);
            }
        }
    }


    private void startHeart() {
        mImgHeart.setVisibility(View.VISIBLE);
        // Scales the heart between 100% and 70% around its center; 250 ms each way with REVERSE
        // and INFINITE gives one pulse every 500 ms until stopHeart clears it.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.7f, 1.0f, 0.7f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(250);
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setRepeatCount(Animation.INFINITE);
        scaleAnimation.setRepeatMode(Animation.REVERSE);
        mImgHeart.startAnimation(scaleAnimation);
    }

    private void stopHeart() {
        // Only acts when the heart is visible, so repeated hide messages have no effect.
        if (mImgHeart.getVisibility() == View.VISIBLE) {
            mImgHeart.clearAnimation();
            mImgHeart.setVisibility(View.GONE);
        }
    }

    private void hideGestureTip() {
        if (mLayoutArrow.getVisibility() == View.VISIBLE) {
            mLayoutArrow.setVisibility(View.GONE);
            // Once the hint is gone, the arrow's listener is detached so it no longer rotates the
            // hidden gesture image.
            mArrowBoth.setOnValueListener(null);
        }
        if (mImgGestureLeft.getVisibility() == View.VISIBLE) {
            mImgGestureLeft.clearAnimation();
            mImgGestureLeft.setVisibility(View.GONE);
        }
        if (mImgGestureRight.getVisibility() == View.VISIBLE) {
            mImgGestureRight.clearAnimation();
            mImgGestureRight.setVisibility(View.GONE);
        }
        if (mTxtGestureTip.getVisibility() == View.VISIBLE) {
            mTxtGestureTip.setVisibility(View.GONE);
        }
    }

    /**
     * Set by the animators' start callbacks and cleared in their end callbacks; while true,
     * startAnimation and stopAnimation return at once and the panel buttons ignore clicks.
     */
    private boolean inAnim = false;                                     // 正在属性动画状态
    /**
     * The panel state the user or a report last asked for; end-of-animation handlers compare it
     * with their snapshot and call initModeShow to catch up.
     */
    private int isShowMode = 0;                                         // 显示模式 0 全部隐藏  1 显示模式  2 显示震动
    private int animationDuration = 300;                                // 动画时长

    /**
     * <pre>
     * 模式、震动列表的缩放动画
     *  1.当开启时关闭震动，开启模式
     *  2.当开启时关闭模式，开启震动
     * </pre>
     * 先关闭另一个列表，再打开当前列表
     */
    private AnimatorSet mAnimatorSet;

    /**
     * Opens layout with a 0-to-1 scale; if stopLayout is visible it first shrinks it, otherwise
     * layout only grows when it is not already visible. currentShowMode snapshots the requested
     * state so that a request made during the animation can be applied afterwards.
     */
    private void startAnimation(final FrameLayout layout, final FrameLayout stopLayout) {
        if (inAnim) {
            return;
        }
        final int currentShowMode = isShowMode;
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(layout, "scaleX", 0f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(layout, "scaleY", 0f, 1f);

        scaleX.setDuration(animationDuration);
        scaleY.setDuration(animationDuration);

        scaleX.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                inAnim = true;
                // The panel becomes visible as the grow starts, so it appears at scale 0 and
                // grows.
                layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                inAnim = false;
                // If isShowMode changed while the animation ran (for example a report asked for
                // the other panel), initModeShow replays the latest request.
                if (currentShowMode != isShowMode) {
                    initModeShow();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // The shrink of the other panel only runs when that panel is actually visible; a null
        // stopLayout skips it.
        if (stopLayout != null && stopLayout.getVisibility() == View.VISIBLE) {
            ObjectAnimator stopScaleX = ObjectAnimator.ofFloat(stopLayout, "scaleX", 1f, 0f);
            ObjectAnimator stopScaleY = ObjectAnimator.ofFloat(stopLayout, "scaleY", 1f, 0f);


            stopScaleX.setDuration(animationDuration);
            stopScaleY.setDuration(animationDuration);

            stopScaleX.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    inAnim = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    inAnim = false;
                    // After shrinking to 0 the closed panel is set GONE, so it stops taking
                    // clicks.
                    stopLayout.setVisibility(View.GONE);

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            mAnimatorSet = new AnimatorSet();
            // Builder order: the two shrink scales run together, shrinkX runs before growX, and
            // the two grow scales run together, so the other panel closes in 300 ms and then this
            // one opens in 300 ms.
            mAnimatorSet.play(stopScaleX).with(stopScaleY);
            mAnimatorSet.play(stopScaleX).before(scaleX);
            mAnimatorSet.play(scaleX).with(scaleY);
            mAnimatorSet.start();
        } else if (layout.getVisibility() != View.VISIBLE) {
            mAnimatorSet = new AnimatorSet();
            mAnimatorSet.playTogether(scaleX, scaleY);
            mAnimatorSet.start();
        }

    }

    /**
     * Shrinks layout to 0 and sets it GONE at the end; if another animation is running the call is
     * dropped, and the running animation's end check then replays isShowMode.
     */
    private void stopAnimation(final FrameLayout layout) {
        if (inAnim) {
            return;
        }
        final int currentShowMode = isShowMode;
        ObjectAnimator stopScaleX = ObjectAnimator.ofFloat(layout, "scaleX", 1f, 0f);
        ObjectAnimator stopScaleY = ObjectAnimator.ofFloat(layout, "scaleY", 1f, 0f);

        stopScaleX.setDuration(animationDuration);
        stopScaleY.setDuration(animationDuration);

        stopScaleX.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                inAnim = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                inAnim = false;
                layout.setVisibility(View.GONE);
                // A request that changed during the shrink (for example opening the other panel)
                // is applied after this panel is gone.
                if (currentShowMode != isShowMode) {
                    initModeShow();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        mAnimatorSet = new AnimatorSet();
        mAnimatorSet.playTogether(stopScaleX, stopScaleY);
        mAnimatorSet.start();
    }

    /**
     * Turns isShowMode into animations: 0 closes whichever panels are visible, 1 shows the mode
     * panel in place of the vibration panel, and 2 does the opposite.
     */
    private void initModeShow() {
        if (isShowMode == 0) {
            if (mLayoutMode != null && mLayoutMode.getVisibility() == View.VISIBLE) {
                stopAnimation(mLayoutMode);
            }
            if (mLayoutVibration != null && mLayoutVibration.getVisibility() == View.VISIBLE) {
                stopAnimation(mLayoutVibration);
            }
        } else if (isShowMode == 1) {
            startAnimation(mLayoutMode, mLayoutVibration);
        } else if (isShowMode == 2) {
            startAnimation(mLayoutVibration, mLayoutMode);
        }
    }


    private long leftExitTime;  // 上次执行时间
    private long rightExitTime; // 上次执行时间

    /**
     * Left close button: a press marks it held and attempts an exit, and a release marks it
     * released; other actions such as MOVE leave the flag unchanged.
     */
    private View.OnTouchListener leftOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                // 按下
                case MotionEvent.ACTION_DOWN:
                    leftAction = 0;
                    exitIPlay();
                    break;
                // 抬起
                case MotionEvent.ACTION_UP:
                    leftAction = 1;
                    break;
            }
            LogUtil.e("left action:" + event.getAction());
            // Returning true consumes the gesture, so this view keeps receiving the events that
            // follow, including ACTION_UP.
            return true;
        }
    };

    private View.OnTouchListener rightOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                // 按下
                case MotionEvent.ACTION_DOWN:
                    rightAction = 0;
                    exitIPlay();
                    break;
                // 抬起
                case MotionEvent.ACTION_UP:
                    rightAction = 1;
                    break;
            }
            LogUtil.e("right action:" + event.getAction());
            return true;
        }
    };

    /**
     * 左右关闭按钮同时按下才退出，否则抖动未按下的按钮并提示
     */
    private void exitIPlay() {
        // Example: the left button is already held (0) and the right is pressed (0), so finish
        // runs and neither shakes; if only the left is held, the right still reads 1 and shakes
        // with a hint toast.
        if (leftAction == 0x00 && rightAction == 0x00) {
            finish();
        }
        if (leftAction == 0x01) {
            LogUtil.e("onTouch 左抖动");
            shakeAnimation(mImgCloseLeft);
            ToastUtil.showShortToastCenter(this, LanguageUtil.getLanguageByKey(this, "exitGameNote"));
        }
        if (rightAction == 0x01) {
            LogUtil.e("onTouch 右抖动");
            shakeAnimation(mImgCloseRight);
            ToastUtil.showShortToastCenter(this, LanguageUtil.getLanguageByKey(this, "exitGameNote"));
        }
    }

    // 抖动动画设置
    public void shakeAnimation(View view) {
        // Clearing first restarts the shake if it is already running; setFillAfter keeps the view
        // at the animation's final frame.
        view.clearAnimation();

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.iplay_exit_anim);

        animation.reset();

        animation.setFillAfter(true);

        view.startAnimation(animation);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iplay_img_close_mode:
                // Closing the mode resends the bar's current speed, which switches the device from
                // the preset mode back to plain speed.
                int progress = mProgressSpeed.getProgress();
                BleManager.getInstance(this).writeSpeed(progress);  // 发送指令

                // 清空模式
                mode = 0;
                mImgMode.setImageResource(R.mipmap.ic_iplay_mode);
                if (mAdapter != null) {
                    mAdapter.setClickPosition(mode - 1);
                }
                break;
            case R.id.iplay_img_close_vibration:
                // Closing vibration sends the close command and clears the highlight;
                // vibrationMode becomes 0, so flip recovery will not restore it.
                BleManager.getInstance(this).writeCloseVibrate();
                // 清空震动
                vibrationMode = 0;
                if (mVibrationAdapter != null) {
                    mVibrationAdapter.setClickPosition(vibrationMode - 1);
                }
                break;
            // The panel frames are the area around each list; tapping there closes any visible
            // panel, while taps on the list itself go to the list.
            case R.id.iplay_layout_mode://点击模式列表外的列表，都是收回模式列表，点击外面收回
            case R.id.iplay_layout_vibration://点击震动列表外的列表，都是收回震动列表，点击外面收回
                if (mLayoutMode.getVisibility() == View.VISIBLE) {
                    stopAnimation(mLayoutMode);
                }
                if (mLayoutVibration.getVisibility() == View.VISIBLE) {
                    stopAnimation(mLayoutVibration);
                }
                break;
            case R.id.iplay_layout_vibrate_arrow_up:
                // The arrows jump to the first or last item, and only when the list has more than
                // one item.
                if (mRecyclerVibration != null && mVibrationAdapter.getItemCount() > 1) {
                    mRecyclerVibration.smoothScrollToPosition(0);
                }
                break;
            case R.id.iplay_layout_vibrate_arrow_down:
                if (mRecyclerVibration != null && mVibrationAdapter.getItemCount() > 1) {
                    mRecyclerVibration.smoothScrollToPosition(mVibrationAdapter.getItemCount() - 1);
                }
                break;
            case R.id.iplay_layout_arrow_up://点击上箭头
                if (mRecyclerMode != null && mAdapter.getItemCount() > 1) {
                    mRecyclerMode.smoothScrollToPosition(0);
                }
                break;
            case R.id.iplay_layout_arrow_down://点击下箭头
                if (mRecyclerMode != null && mAdapter.getItemCount() > 1) {
                    mRecyclerMode.smoothScrollToPosition(mAdapter.getItemCount() - 1);
                }
                break;
            case R.id.iplay_layout_mode_btn:
                // 2个!inAnim 多注意下动画以及隐藏动画速度
                if (!inAnim) {
                    // 点击isShowMode的值和显示值
                    if (mLayoutMode.getVisibility() == View.VISIBLE) {
                        stopAnimation(mLayoutMode);
                    } else {
                        isShowMode = 1;
                        if (mLayoutVibration.getVisibility() == View.VISIBLE) {
                            startAnimation(mLayoutMode, mLayoutVibration);
                        } else {
                            startAnimation(mLayoutMode, null);
                        }
                    }
                }
                break;
            case R.id.iplay_layout_vibrate_btn:
                // 2个!inAnim 多注意下动画以及隐藏动画速度
                if (!inAnim) {
                    // 点击isShowMode的值和显示值
                    if (mLayoutVibration.getVisibility() == View.VISIBLE) {
                        stopAnimation(mLayoutVibration);
                    } else {
                        isShowMode = 2;
                        if (mLayoutMode.getVisibility() == View.VISIBLE) {
                            startAnimation(mLayoutVibration, mLayoutMode);
                        } else {
                            startAnimation(mLayoutVibration, null);
                        }
                    }
                }
                break;
            case R.id.iplay_layout_music_btn:
                // The command depends on the last known music state; the icon changes only when
                // the device reports the new state through WHAT_MUSIC.
                if (music > 0) {
                    // 开启状态，关掉！
                    BleManager.getInstance(this).writeCloseVoice();
                } else {
                    // 关闭状态，开启
                    BleManager.getInstance(this).writeOpenVoice();
                }
                break;
            case R.id.iplay_layout_mic_btn:
                // Mic mode is toggled only after the record-audio permission is confirmed or
                // granted.
                initRecordPermission();
                break;
            case R.id.iplay_layout_shake_btn:
                // Toggles the util's shake flag and swaps the icon to match it.
                if (mBleSpeedUtil.isShake()) {
                    mBleSpeedUtil.setShake(false);
                    mImgShake.setImageResource(R.mipmap.ic_iplay_shake);
                } else {
                    mBleSpeedUtil.setShake(true);
                    mImgShake.setImageResource(R.mipmap.ic_iplay_shake_select);
                }
                break;
        }
    }

    // android sensor
    private int shakeCount = 0;
    /**
     * Accelerometer bookkeeping: triggerTime is the whole second of the last strong reading,
     * reversalTime is the second currently being counted, and the counts are face-down and face-up
     * readings within that second.
     */
    private long triggerTime = 0l;
    private long triggerLastTime = 0l;
    private long reversalTime = 0;
    private int reversalCount = 0;
    private int recoverCount = 0;

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Gyroscope samples integrate angular rate over time; for example 0.5 rad/s for 0.02 s
        // adds 0.01 rad to that axis.
        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            if (timestamp != 0) {
                final float dT = (event.timestamp - timestamp) * NS2S; // 将纳秒转化为秒
                angle[0] += event.values[0] * dT;
                angle[1] += event.values[1] * dT;
                angle[2] += event.values[2] * dT;
                float anglex = (float) Math.toDegrees(angle[0]);
                float angley = (float) Math.toDegrees(angle[1]);
                float anglez = (float) Math.toDegrees(angle[2]);
            }
            timestamp = event.timestamp;
        } else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            // 记录不同的时间
            long shakeTimeTemp = System.currentTimeMillis() / 1000;
            long reverTemp = System.currentTimeMillis() / 1000;

            // 摇摇封装判断逻辑
            mBleSpeedUtil.shakeSpeed(x, y, z);

            // A strong jolt is 20 m/s² or more on x or y, about twice gravity. It only counts when
            // the product's climax flag is 1.
            if (Math.abs(x) >= 20 || Math.abs(y) >= 20) {
                if (MyApplication.getApplication().getmProductModel() != null && MyApplication.getApplication().getmProductModel().getClimax() == 1) {
                    // Three more strong readings in the same second as the one before trigger the
                    // climax command and the heart. A strong reading in a new second resets the
                    // count to 0. Either way, triggerTime moves to the current second.
                    if (triggerTime == shakeTimeTemp) {
                        // 同一秒内 计数
                        shakeCount++;
                        if (shakeCount >= 3) {
                            LogUtil.e("Sensor value 摇晃");
                            recoverCount = 0;
                            isReversal = false;

                            // Device code "1003" gets writeOpenClimax; every other code gets
                            // writeOpenClimax01.
                            if ("1003".equals(MyApplication.getApplication().getDeviceCode())) {
                                BleManager.getInstance(this).writeOpenClimax();
                            } else {
                                BleManager.getInstance(this).writeOpenClimax01();
                            }
                            startHeart();
                            triggerLastTime = shakeTimeTemp + 5;
                        }
                    } else {
                        shakeCount = 0;
                    }
                    triggerTime = shakeTimeTemp;
                }
            } else if (z <= -9 && z > -10) {
                // 机器设备翻转 数据上保持一致时间，记录并计算
                reversalCount++;
                // Four such readings within one second stop the device once: speed 0 first,
                // vibration closed 100 ms later, music closed 200 ms later.
                if (reversalCount >= 4) {
                    recoverCount = 0;
                    if (!isReversal) {
                        LogUtil.e("Sensor value 翻转翻转翻转");
                        isReversal = true;
                        BleManager.getInstance(this).writeSpeed(0);// 终止所有模式、速度
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BleManager.getInstance(IPlayActivity.this).writeCloseVibrate();
                            }
                        }, 100);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BleManager.getInstance(IPlayActivity.this).writeCloseVoice();
                            }
                        }, 200);
                    }
                }
            } else if (z > -1) {
                // 翻转恢复，重新发送之前的速度、模式、震动和音乐
                recoverCount++;
                if (recoverCount >= 4) {
                    reversalCount = 0;
                    if (isReversal) {
                        LogUtil.e("Sensor value 翻转恢复");
                        isReversal = false;

                        // Example: mode 3 with five modes listed resends mModes.get(2)'s command;
                        // mode 7 with only five listed falls back to writeSpeedMode(7); mode 0
                        // resends the bar's speed.
                        if (mode <= 0) {
                            BleManager.getInstance(this).writeSpeed(mProgressSpeed.getProgress());
                        } else if (mModes.size() >= mode) {
                            BleManager.getInstance(this).writeData(mModes.get(mode - 1).getmCommand());
                        } else {
                            BleManager.getInstance(this).writeSpeedMode(mode);
                        }

                        // Vibration and music are restored 100 ms and 200 ms after the speed or
                        // mode, the same spacing used when stopping.
                        if (vibrationMode > 0) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Re-checked when the delayed task runs, because a report may
                                    // have changed vibrationMode during the delay.
                                    if (vibrationMode > 0 && mVibrationModes.size() >= vibrationMode) {
                                        BleManager.getInstance(IPlayActivity.this).writeData(mVibrationModes.get(vibrationMode - 1).getmCommand());
                                    }
                                }
                            }, 100);
                        }
                        if (music > 0) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    BleManager.getInstance(IPlayActivity.this).writeOpenVoice();
                                }
                            }, 200);
                        }
                    }
                }
            }
            // When the second changes, both counts reset after this reading is handled; so the
            // four readings needed for a flip or a recovery must fall in the same second.
            if (reversalTime != reverTemp) {
                reversalTime = reverTemp;
                reversalCount = 0;
                recoverCount = 0;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    private void showTopNotificationDialog() {
        // The two strings are LanguageUtil keys for the title and the explanation shown while the
        // system permission prompt is up.
        mTopNotificationDialog = new TopNotificationDialog(this, "mic", "micPermissionExplanation");
        mTopNotificationDialog.show();
    }

    private void initRecordPermission() {
        /*
         *  判断权限
         */
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            startMicClick();
        } else {
            showTopNotificationDialog();
            /*
             *  通过RxPermissions对象判断权限
             */
            Disposable disposable = new RxPermissions(this).requestEachCombined(
                    Manifest.permission.RECORD_AUDIO).subscribe(permission -> {
                // Granted: mic mode toggles as if the permission had been there. Denied without
                // never-ask-again: only logged, so the next tap asks again.
                if (permission.granted) {
                    // 用户已经同意该权限
                    LogUtil.e("获取权限成功");
                    startMicClick();

                } else if (permission.shouldShowRequestPermissionRationale) {
                    // 用户拒绝了该权限，没有选中『不再询问』（Never ask again）,那么下次再次启动时，还会提示请求权限的对话框
                    LogUtil.e("获取权限失败，但是用户没有勾选“不再询问”");

                } else {
                    // 用户拒绝了该权限，并且选中『不再询问』
                    // 将权限定义为直接引导打开设置页面
                    // 权限申请失败，回调点击设置按钮事件
                    LogUtil.e("权限申请失败，用户勾选了“不再询问”");
                    // Denied with never-ask-again: a dialog offers to open this app's system
                    // settings page, where the permission can be enabled by hand.
                    DialogUtil.showConfirmDialog(this, "prompt", "voicePermissions", null, "open", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.parse("package:" + getPackageName());
                            intent.setData(uri);
                            startActivity(intent);
                            DialogUtil.dismissDialog();
                        }
                    });
                }
                // 无论拒绝还是通过，都移除弹窗
                if (mTopNotificationDialog != null && mTopNotificationDialog.isShowing()) {
                    mTopNotificationDialog.dismiss();
                }
            });
            // The subscription is added to the activity's composite disposable only while that
            // composite exists and is not disposed.
            if (mCompositeDisposable != null && !mCompositeDisposable.isDisposed()) {
                mCompositeDisposable.add(disposable);
            }
        }
    }


    private void startMicClick() {

        // Each call flips mic mode: on starts recording and loudness drives speed, off stops
        // recording.
        isMicMode = !isMicMode;
        if (isMicMode) {
            mImgMic.setImageResource(R.mipmap.ic_iplay_mic_select);
            recorderVolumeManager.startRecording();
        } else {
            mImgMic.setImageResource(R.mipmap.ic_iplay_mic);
            recorderVolumeManager.stopRecording();
            // Leaving mic mode writes speed 0, so the last loudness-driven speed does not keep
            // running.
            BleManager.getInstance(this).writeSpeed(0);// 发送00
        }
    }

    @Override
    public void onConnected(int code) {
        // Posted through runOnUiThread so the status view is changed on the main thread whatever
        // thread the callback arrives on; only codes above 0 hide it.
        if (code > 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 隐藏未连接状态
                    mTitleTxtStatus.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onDisconnected(int code) {
        // Only code 0 shows the disconnected status again.
        if (code == 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 显示未连接状态
                    mTitleTxtStatus.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    // 注销广播接收者
    private void unregisterReceiver() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException on
        // Android, so the call is wrapped and failures are only printed.
        try {
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 注册蓝牙数据的广播接收者
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        // product_info reloads the product's features, and ble.rece.data carries parsed device
        // reports.
        filter.addAction("com.melnotra.melnotra_zh.action.product_info");
        filter.addAction("com.melnotra.melnotra_zh.action.ble.rece.data");
        registerReceiver(mReceiver, filter);
    }

    // 蓝牙广播接收者实现
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 接收的广播
            final String action = intent.getAction();
            if ("com.melnotra.melnotra_zh.action.product_info".equals(action)) {
                // 设备信息更新，其中包括设备功能
                initProductData();

            } else {
                if ("com.melnotra.melnotra_zh.action.ble.rece.data".equals(action)) {
                    // Each report has a type and two data fields, all hex text; the type picks the
                    // parser, and data0 picks the kind of report.
                    String bleType = intent.getStringExtra("bleType");
                    String bleData0 = intent.getStringExtra("bleData0");
                    String bleData1 = intent.getStringExtra("bleData1");
                    LogUtil.e("蓝牙广播数据接收：" + bleType + ", data0:" + bleData0 + ", data1:" + bleData1);
                    if ("AA".equals(bleType)) {
                        initBleAAData(bleData0, bleData1);
                    } else if ("CA".equals(bleType) || "CC".equals(bleType)) {
                        initBleCCData(bleData0, bleData1);
                    }
                }
            }
        }
    };

    // 处理 AA 类型的蓝牙广播数据
    private void initBleAAData(String bleData0, String bleData1) {
        // AA reports: 02 resets speed, vibration and music to off; 03 and 04 carry a speed; 05 a
        // mode; 06 a vibration mode or heart signal; 07 a music state.
        switch (bleData0) {
            case "02":
                // 关闭所有模式
                mHandler.sendEmptyMessage(WHAT_HIDE_HEART);
                try {
                    Message message = new Message();
                    message.what = WHAT_SPEED;
                    message.obj = 0;
                    mHandler.sendMessage(message);

                    Message messageVibrate = new Message();
                    messageVibrate.what = WHAT_VIBRATION_MODE;
                    messageVibrate.obj = 0;
                    mHandler.sendMessage(messageVibrate);

                    Message messageMusic = new Message();
                    messageMusic.what = WHAT_MUSIC;
                    messageMusic.obj = 0;
                    mHandler.sendMessage(messageMusic);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // 速度
            case "03":
            case "04":
                mHandler.sendEmptyMessage(WHAT_HIDE_HEART);
                try {
                    // data1 is parsed as hex; for example "32" gives 50, and "FF" gives 255,
                    // clamped to 100. Text that is not hex throws and is only printed.
                    int speed = Integer.valueOf(bleData1, 16);
                    if (speed > 100) {
                        speed = 100;
                    } else if (speed < 0) {
                        speed = 0;
                    }
                    Message message = new Message();
                    message.what = WHAT_SPEED;
                    message.obj = speed;
                    mHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // 模式
            case "05":
                mHandler.sendEmptyMessage(WHAT_HIDE_HEART);
                try {
                    // The hex mode number is passed as-is; WHAT_MODE treats 0 or less as no mode.
                    int modeIndex = Integer.valueOf(bleData1, 16);
                    Message message = new Message();
                    message.what = WHAT_MODE;
                    message.obj = modeIndex;
                    mHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // 震动
            case "06":
                try {
                    // For device code "1003", a vibration report of "00" is taken as the heart
                    // signal and does not change the vibration state; every other case updates it.
                    if ("1003".equals(MyApplication.getApplication().getDeviceCode()) && "00".equals(bleData1)) {
                        mHandler.sendEmptyMessage(WHAT_SHOW_HEART);
                    } else {
                        int vibrationModeIndex = Integer.valueOf(bleData1, 16);
                        Message message = new Message();
                        message.what = WHAT_VIBRATION_MODE;
                        message.obj = vibrationModeIndex;
                        mHandler.sendMessage(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "07":
                // 关闭音乐
                // 开启音乐
                try {
                    // Music reports are applied only when the product supports music, so an
                    // unsupported product keeps its music state unchanged.
                    if (MyApplication.getApplication().getmProductModel() != null && MyApplication.getApplication().getmProductModel().getMusic() == 1) {
                        Message message = new Message();
                        message.what = WHAT_MUSIC;
                        message.obj = Integer.valueOf(bleData1, 16);
                        mHandler.sendMessage(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

        }
    }

    // 处理 CA/CC 类型的蓝牙广播数据
    private void initBleCCData(String bleData0, String bleData1) {
        switch (bleData0) {
            case "01":
                try {
                    Message message = new Message();
                    // CA/CC music is coded as text: "B0" means off and "B1" on; any other value
                    // sends nothing.
                    if ("B0".equals(bleData1)) {
                        // 关闭
                        message.what = WHAT_MUSIC;
                        message.obj = 0;
                        mHandler.sendMessage(message);
                    } else if ("B1".equals(bleData1)) {
                        // 开启
                        message.what = WHAT_MUSIC;
                        message.obj = 1;
                        mHandler.sendMessage(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Same reset as AA 02, except that the heart is not hidden.
            case "02":
                try {
                    // 关闭所有模式
                    Message message = new Message();
                    message.what = WHAT_SPEED;
                    message.obj = 0;
                    mHandler.sendMessage(message);

                    Message messageVibrate = new Message();
                    messageVibrate.what = WHAT_VIBRATION_MODE;
                    messageVibrate.obj = 0;
                    mHandler.sendMessage(messageVibrate);


                    Message messageMusic = new Message();
                    messageMusic.what = WHAT_MUSIC;
                    messageMusic.obj = 0;
                    mHandler.sendMessage(messageMusic);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "03"://速度
                try {
                    // Same hex parse and 0–100 clamp as the AA speed report.
                    int speed = Integer.valueOf(bleData1, 16);
                    if (speed > 100) {
                        speed = 100;
                    } else if (speed < 0) {
                        speed = 0;
                    }
                    Message message = new Message();
                    message.what = WHAT_SPEED;
                    message.obj = speed;
                    mHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "04"://模式
                try {
                    // CA/CC code 04 is a mode report, whereas AA uses 04 as a second speed code.
                    int modeIndex = Integer.valueOf(bleData1, 16);
                    Message message = new Message();
                    message.what = WHAT_MODE;
                    message.obj = modeIndex;
                    mHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "06":
                try {
                    int vibrationModeIndex = Integer.valueOf(bleData1, 16);
                    Message message = new Message();
                    message.what = WHAT_VIBRATION_MODE;
                    message.obj = vibrationModeIndex;
                    mHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

        }
    }

    // 读取的设备信息，广播接收
    private void initProductData() {
        // Rebuilds the product features from the application's current product model; a null model
        // leaves the screen unchanged.
        ProductModel mProductModel = MyApplication.getApplication().getmProductModel();
        LogUtil.e("BleManager 初始化：" + mProductModel);
        if (null == mProductModel) {
            return;
        }
        if (mPlayView != null) {
            mPlayView.setmScreenSpeed(mProductModel.getSlide());// 滑动的最大值
        }

        // 初始化模式
        mModes.clear();
        // The lists are cleared before refilling, so a repeat broadcast replaces entries rather
        // than appending duplicates.
        if (mProductModel.getModes() != null) {
            List<ProductModel.Mode> mModeList = Arrays.asList(mProductModel.getModes());
            mModes.addAll(mModeList);
        }
        // After the data changes the adapter is notified and the arrows are rechecked, since the
        // list length may now differ.
        mAdapter.notifyDataSetChanged();
        scrollModeHideImg();

        // 初始化震动模式
        mVibrationModes.clear();
        if (mProductModel.getVibrations() != null) {
            // Vibration, music and shake buttons follow the same rules as in init: shown only when
            // the product supports the feature.
            mLayoutVibrateBtn.setVisibility(View.VISIBLE);
            List<ProductModel.Mode> vibrationModeList = Arrays.asList(mProductModel.getVibrations());
            mVibrationModes.addAll(vibrationModeList);
        } else {
            mLayoutVibrateBtn.setVisibility(View.GONE);
        }
        mVibrationAdapter.notifyDataSetChanged();
        scrollVibrateHideImg();

        // 初始化音乐
        if (mProductModel.getMusic() == 1) {
            mLayoutMusicBtn.setVisibility(View.VISIBLE);
        } else {
            mLayoutMusicBtn.setVisibility(View.GONE);
        }

        // 初始化摇摇相关
        if (mProductModel.getShake() > 0) {
            mLayoutShakeBtn.setVisibility(View.VISIBLE);
        } else {
            // Without shake support the util's shake flag is also turned off, matching the hidden
            // button.
            mBleSpeedUtil.setShake(false);
            mLayoutShakeBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Back does nothing here, so holding both close buttons is the only exit this screen offers.
     */
    @Override
    public void onBackPressed() {

    }


}
