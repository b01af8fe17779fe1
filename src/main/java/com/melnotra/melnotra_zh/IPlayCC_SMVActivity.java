/*
 * Drives a two-channel control screen for a connected Bluetooth device: a speed channel and a
 * vibration channel, each set by dragging a PlayView_Four, by picking a preset from a grid panel,
 * by microphone loudness or by shaking or flipping the phone. User actions go out through the
 * write methods of the BleManager singleton. Device reports arrive as app broadcasts, are parsed
 * in initBleCCData and handed to mHandler, which updates the bars, icons and panels on the main
 * looper. Product data from MyApplication decides which buttons and presets exist, first in init()
 * and again whenever a product_info broadcast arrives. The fields mode, vibrationMode, music and
 * isShowMode are shared by the click, sensor, broadcast and animation paths, and onCreate must run
 * initView, init and setListener in that order.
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

import androidx.annotation.NonNull;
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
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * @describe: iplay智能震模界面
 */
public class IPlayCC_SMVActivity extends BaseActivity implements View.OnClickListener, BleManager.OnConnectStateListener, SensorEventListener {

    /**
     * Views of the speed half: the drag view, its bar and three labels; the vibration half below
     * mirrors them one for one.
     */
    private ImageView mLayoutBg;
    private PlayView_Four mPlayView;
    private ProgressBar mProgressSpeed;
    private TextView mTxtMinSpeed;
    private TextView mTxtSpeed;
    private TextView mTxtMaxSpeed;

    private PlayView_Four mPlayViewVibrate;
    private ProgressBar mProgressVibrate;
    private TextView mTxtMinVibrate;
    private TextView mTxtVibrate;
    private TextView mTxtMaxVibrate;

    private FrameLayout mLayoutModeBtn;
    private FrameLayout mLayoutVibrateBtn;
    private FrameLayout mLayoutMusicBtn;
    private FrameLayout mLayoutMicBtn;
    private FrameLayout mLayoutMicVibrateBtn;
    private FrameLayout mLayoutShakeBtn;
    private FrameLayout mLayoutShakeVibrateBtn;
    private ImageView mImgMode;
    private ImageView mImgVibrate;
    private ImageView mImgMusic;
    private ImageView mImgMic;
    private ImageView mImgMicVibrate;
    private ImageView mImgShake;
    private ImageView mImgShakeVibrate;
    private ImageView mImgCloseLeft;
    private ImageView mImgCloseRight;

    private FrameLayout mLayoutMode;
    private LinearLayout mLayoutModeBorder;
    private RecyclerView mRecyclerMode;
    private FrameLayout mLayoutVibration;
    private LinearLayout mLayoutVibrationBorder;
    private RecyclerView mRecyclerVibration;

    private ImageView mImgHeart;
    private ImageView mImgCloseMode;
    private ImageView mImgCloseVibration;

    private FrameLayout mLayoutArrowUp;
    private FrameLayout mLayoutArrowDown;

    private FrameLayout mLayoutVibrateArrowUp;
    private FrameLayout mLayoutVibrateArrowDown;

    private View mViewTouch;
    private LinearLayout mLayoutArrow;
    private BothWayArrowView mArrowBoth;
    private ImageView mImgGesture;
    private TextView mTxtSliding;
    private ImageView mImgGestureLeft;
    private ImageView mImgGestureRight;
    private TextView mTxtGestureTip;

    /**
     * Message codes for mHandler. initBleCCData sends the parsed value boxed as an Integer in obj,
     * except for the two heart codes, which carry nothing.
     */
    private final int WHAT_SPEED = 1;
    private final int WHAT_MODE = 2;
    private final int WHAT_HIDE_HEART = 3;
    private final int WHAT_SHOW_HEART = 4;
    private final int WHAT_VIBRATION_MODE = 5;
    private final int WHAT_MUSIC = 6;
    private final int WHAT_VIBRATE = 7;
    private TextView mTitleTxtName, mTitleTxtStatus;

    /**
     * Press state of the two exit buttons: 0 while a finger is down on that button, 1 otherwise.
     * exitIPlay finishes only when both are 0 at the same time.
     */
    private int leftAction = 1;
    private int rightAction = 1;
    private long leftExitTime, rightExitTime;

    /**
     * mic权限弹框
     */
    private TopNotificationDialog mTopNotificationDialog;

    private IplayModeAdapter mAdapter;
    private GridLayoutManager mLayoutManager;
    /**
     * Preset lists backing the two grids, filled from the product model in init() and rebuilt in
     * initProductData. A 1-based preset number n maps to index n - 1 in these lists and in the
     * adapters.
     */
    private List<ProductModel.Mode> mModes;
    private IplayModeAdapter mVibrationAdapter;
    private GridLayoutManager mVibrationLayoutManager;
    private List<ProductModel.Mode> mVibrationModes;

    /**
     * 麦克风分贝相关类
     */
    private RecorderVolumeManager recorderVolumeManager;
    /**
     * 访问网络相关类
     */
    private RetrofitRequest baseRequest;

    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");

    private AnimatorSet mAnimatorSet;

    private boolean isPause = false;
    /**
     * Set once the phone has been held face down long enough for onSensorChanged to pause output;
     * cleared on recovery or by a climax trigger, so the pause writes and the resume writes each
     * go out once per flip.
     */
    private boolean isReversal = false;

    /**
     * Last known speed preset, 1-based. 0 or less means the slider value is in control; it stays
     * -1 until init() or a device report sets it. Dragging, the close button and direct speed
     * reports reset it to 0.
     */
    private int mode = -1;
    /**
     * Same convention as mode, applied to the vibration preset list and its grid.
     */
    private int vibrationMode = -1;
    /**
     * Voice state as read in init() or last reported by the device; above 0 means on. The music
     * button reads it to pick open or close, and flip recovery reopens voice only when it is above
     * 0.
     */
    private int music = -1;
    /**
     * Independent toggles for driving speed and vibration from microphone loudness. Both share the
     * one recorder, which keeps running while either flag is true.
     */
    private boolean isMicMode = false;
    private boolean isMicVibrateMode = false;

    /**
     * One shake helper per channel, created in initSensor. The shake buttons toggle their flags,
     * and products without shake support force both flags off.
     */
    private BleSpeedUtil mBleSpeedUtil;
    private BleSpeedUtil mBleVibrateUtil;

    private BroadcastReceiver mReceiver;

    private SensorManager mSensorManager;
    private Sensor mSensor;
    /**
     * Converts nanosecond event timestamps to seconds for integrating gyroscope rates.
     */
    private static final float NS2S = 1.0f / 1000000000.0f;
    private float timestamp;
    private float[] angle = new float[3];

    /**
     * Applies device reports on the main looper, so views are only touched here and not on the
     * broadcast path that produced the message.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case WHAT_SPEED:
                    // A direct speed report means no preset is active: the value goes to the label
                    // and bar, the mode panel collapses if open, and mode becomes 0, so the
                    // adapter gets position -1, which matches no list index.
                    int speed = (int) msg.obj;
                    mTxtSpeed.setText(speed + "");
                    mProgressSpeed.setProgress(speed);
                    isShowMode = 0;
                    if (mLayoutMode.getVisibility() == View.VISIBLE) {
                        stopAnimation(mLayoutMode);
                    }
                    mImgMode.setImageResource(R.mipmap.ic_iplay_mode);

                    mode = 0;
                    if (mAdapter != null) {
                        mAdapter.setClickPosition(mode - 1);
                    }
                    break;
                case WHAT_MODE:
                    // A mode report n above 0 opens the mode panel, closing the vibration panel
                    // first when it is open, and selects index n - 1; 0 or less only resets the
                    // icon. Example: report 3 selects index 2.
                    mode = (int) msg.obj;
                    if (mode <= 0) {
                        mImgMode.setImageResource(R.mipmap.ic_iplay_mode);
                    } else {
                        isShowMode = 1;
                        if (mLayoutMode.getVisibility() != View.VISIBLE) {
                            startAnimation(mLayoutMode, mLayoutVibration);
                        }
                        mImgMode.setImageResource(R.mipmap.ic_iplay_mode_select);
                    }
                    if (mAdapter != null) {
                        mAdapter.setClickPosition(mode - 1);
                        if (mode != 0) {
                            mRecyclerMode.smoothScrollToPosition(mode);
                        }
                    }
                    break;
                case WHAT_HIDE_HEART:
                    stopHeart();
                    break;
                case WHAT_SHOW_HEART:
                    startHeart();
                    break;
                case WHAT_VIBRATION_MODE:
                    // Vibration preset report, handled like WHAT_MODE but opening the vibration
                    // panel and closing the mode panel.
                    vibrationMode = (int) msg.obj;
                    if (vibrationMode >= 1) {
                        isShowMode = 2;
                        if (mLayoutVibration.getVisibility() != View.VISIBLE) {
                            startAnimation(mLayoutVibration, mLayoutMode);
                        }
                        mImgVibrate.setImageResource(R.mipmap.ic_iplay_vibration_select);
                    } else {
                        mImgVibrate.setImageResource(R.mipmap.ic_iplay_vibration);
                    }
                    if (mVibrationAdapter != null) {
                        mVibrationAdapter.setClickPosition(vibrationMode - 1);
                        if (vibrationMode != 0) {
                            mRecyclerVibration.smoothScrollToPosition(vibrationMode);
                        }
                    }
                    break;
                case WHAT_MUSIC:
                    // Stores the reported voice state and updates the icon; the music button
                    // depends on this report to switch its next action from open to close or back.
                    int value = (int) msg.obj;
                    music = value;
                    if (value > 0) {
                        mImgMusic.setImageResource(R.mipmap.ic_iplay_voice_select);
                    } else {
                        mImgMusic.setImageResource(R.mipmap.ic_iplay_voice);
                    }
                    break;
                case WHAT_VIBRATE:
                    // Direct vibration report, mirroring WHAT_SPEED for the vibration bar, label,
                    // panel and preset selection.
                    int vibrate = (int) msg.obj;
                    mTxtVibrate.setText(vibrate + "");
                    mProgressVibrate.setProgress(vibrate);
                    isShowMode = 0;
                    if (mLayoutVibration.getVisibility() == View.VISIBLE) {
                        stopAnimation(mLayoutVibration);
                    }
                    mImgVibrate.setImageResource(R.mipmap.ic_iplay_vibration);

                    vibrationMode = 0;
                    if (mVibrationAdapter != null) {
                        mVibrationAdapter.setClickPosition(vibrationMode - 1);
                    }
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen from dimming while this activity is in the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_iplay_cc_smv);
        // Order matters: init() writes into views that initView() found, and setListener()
        // attaches to the recorder that init() creates.
        initView();
        init();
        setListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mSensor is null when the phone has no accelerometer, and then no sensor events arrive.
        // Listening is limited to the time between onResume and onPause.
        if (mSensor != null) {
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
        // Tear-down: stop the receiver, drop queued messages and runnables on mHandler, stop the
        // recorder, detach this screen from BleManager and send its shutdown write.
        unregisterReceiver();
        mHandler.removeCallbacksAndMessages(null);
        if (recorderVolumeManager != null) {
            recorderVolumeManager.cancelRecording();
        }
        BleManager.getInstance(this).setOnConnectStateListener(null);
        BleManager.getInstance(this).writeShutdown();
        ToastUtil.cancelToast();
    }

    /**
     * Binds every view, sets the localized texts by LanguageUtil key, and gives each drag view its
     * progress bar before any listener is attached.
     */
    private void initView() {
        mTitleTxtName = findViewById(R.id.title_txt_name);
        mTitleTxtStatus = findViewById(R.id.title_txt_status);
        mLayoutBg = findViewById(R.id.iplay_layout_bg);
        mPlayView = findViewById(R.id.iplay_playView);
        mProgressSpeed = findViewById(R.id.iplay_progress_speed);
        mTxtMaxSpeed = findViewById(R.id.iplay_txt_max_speed);
        mTxtMinSpeed = findViewById(R.id.iplay_txt_min_speed);
        mTxtSpeed = findViewById(R.id.iplay_txt_speed);

        mPlayViewVibrate = findViewById(R.id.iplay_playView_vibrate);
        mProgressVibrate = findViewById(R.id.iplay_progress_vibrate);
        mTxtMaxVibrate = findViewById(R.id.iplay_txt_max_vibrate);
        mTxtMinVibrate = findViewById(R.id.iplay_txt_min_vibrate);
        mTxtVibrate = findViewById(R.id.iplay_txt_vibrate);

        mLayoutModeBtn = findViewById(R.id.iplay_layout_mode_btn);
        mLayoutVibrateBtn = findViewById(R.id.iplay_layout_vibrate_btn);
        mLayoutMusicBtn = findViewById(R.id.iplay_layout_music_btn);
        mLayoutMicBtn = findViewById(R.id.iplay_layout_mic_btn);
        mLayoutMicVibrateBtn = findViewById(R.id.iplay_layout_mic_vibrate_btn);
        mImgMode = findViewById(R.id.iplay_img_mode);
        mImgVibrate = findViewById(R.id.iplay_img_vibrate);
        mImgMusic = findViewById(R.id.iplay_img_music);
        mImgMic = findViewById(R.id.iplay_img_mic);
        mImgMicVibrate = findViewById(R.id.iplay_img_mic_vibrate);
        mLayoutShakeBtn = findViewById(R.id.iplay_layout_shake_btn);
        mLayoutShakeVibrateBtn = findViewById(R.id.iplay_layout_shake_vibrate_btn);
        mImgShake = findViewById(R.id.iplay_img_shake);
        mImgShakeVibrate = findViewById(R.id.iplay_img_shake_vibrate);
        mImgCloseLeft = findViewById(R.id.iplay_img_close_left);
        mImgCloseRight = findViewById(R.id.iplay_img_close_right);


        mLayoutMode = findViewById(R.id.iplay_layout_mode);
        mLayoutModeBorder = findViewById(R.id.iplay_layout_mode_border);
        mRecyclerMode = findViewById(R.id.iplay_recycler_mode);

        mLayoutVibration = findViewById(R.id.iplay_layout_vibration);
        mLayoutVibrationBorder = findViewById(R.id.iplay_layout_vibration_border);
        mRecyclerVibration = findViewById(R.id.iplay_recycler_vibration);


        mImgHeart = findViewById(R.id.iplay_img_heart);
        mImgCloseMode = findViewById(R.id.iplay_img_close_mode);
        mImgCloseVibration = findViewById(R.id.iplay_img_close_vibration);
        mLayoutArrowUp = findViewById(R.id.iplay_layout_arrow_up);
        mLayoutArrowDown = findViewById(R.id.iplay_layout_arrow_down);
        mLayoutVibrateArrowUp = findViewById(R.id.iplay_layout_vibrate_arrow_up);
        mLayoutVibrateArrowDown = findViewById(R.id.iplay_layout_vibrate_arrow_down);
        mViewTouch = findViewById(R.id.view_touch);
        mLayoutArrow = findViewById(R.id.layout_arrow);
        mArrowBoth = findViewById(R.id.arrow_both);
        mImgGesture = findViewById(R.id.img_gesture);
        mTxtSliding = findViewById(R.id.txt_sliding);
        mImgGestureLeft = findViewById(R.id.iplay_img_gesture_left);
        mImgGestureRight = findViewById(R.id.iplay_img_gesture_right);
        mTxtGestureTip = findViewById(R.id.iplay_txt_gesture_tip);

        LanguageUtil.setText(this, mTitleTxtName, "waitingRemoteConnection");
        LanguageUtil.setText(this, mTitleTxtStatus, "bluetoothDisconnected");
        LanguageUtil.setText(this, mTxtSliding, "slidingControlSpeed");
        LanguageUtil.setText(this, mTxtGestureTip, "exitGameNote");

        mPlayView.setProgressBar(mProgressSpeed);
        mPlayViewVibrate.setProgressBar(mProgressVibrate);

        Glide.with(this)
                .load(R.mipmap.bg_iplay)
                .into(mLayoutBg);
    }

    private void init() {
        // initSensor must run before the shake section further down, which calls setShake on the
        // helpers that initSensor creates.
        recorderVolumeManager = new RecorderVolumeManager();
        baseRequest = new RetrofitRequest();
        initSensor();
        // Both preset grids use two columns.
        mLayoutManager = new GridLayoutManager(this, 2);
        mRecyclerMode.setLayoutManager(mLayoutManager);

        mVibrationLayoutManager = new GridLayoutManager(this, 2);
        mRecyclerVibration.setLayoutManager(mVibrationLayoutManager);

        mModes = new ArrayList<>();
        mVibrationModes = new ArrayList<>();

        mAdapter = new IplayModeAdapter(this, mModes);
        // Tapping a preset writes its stored command to the device; a preset with an empty command
        // sends nothing. In this class the mode field follows only device reports and resets, not
        // the tap itself.
        mAdapter.setOnItemClickListener(new IplayModeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                String command = mModes.get(position).getmCommand();
                if (!TextUtils.isEmpty(command)) {
                    BleManager.getInstance(IPlayCC_SMVActivity.this).writeData(command);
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
                    BleManager.getInstance(IPlayCC_SMVActivity.this).writeData(command);
                }
            }
        });
        mRecyclerVibration.setAdapter(mVibrationAdapter);

        // Seeds both bars and labels from the values held by the connected device model, so the
        // screen opens on the device's current speed and vibration.
        mTxtSpeed.setText(BleManager.getInstance(this).getmConnBleDevice().getSpeed() + "");
        mProgressSpeed.setProgress(BleManager.getInstance(this).getmConnBleDevice().getSpeed());

        mTxtVibrate.setText(BleManager.getInstance(this).getmConnBleDevice().getVibration() + "");
        mProgressVibrate.setProgress(BleManager.getInstance(this).getmConnBleDevice().getVibration());

        //以下根据产品信息初始化各种模式
        if (MyApplication.getApplication().getmProductModel() != null && mPlayView != null) {
            // The product's slide value goes to both drag views; without a product model they are
            // not given one here.
            mPlayView.setmScreenSpeed(MyApplication.getApplication().getmProductModel().getSlide());
        }
        if (MyApplication.getApplication().getmProductModel() != null && mPlayViewVibrate != null) {
            mPlayViewVibrate.setmScreenSpeed(MyApplication.getApplication().getmProductModel().getSlide());
        }

        //震动模式初始化
        try {
            // Each product section sits in its own try block, so an exception in one is printed
            // and the later sections still run. Presets come from the product's array, and the
            // device's current mode, if above 0, is highlighted at index mode - 1.
            if (MyApplication.getApplication().getmProductModel() != null &&
                    MyApplication.getApplication().getmProductModel().getModes() != null) {
                List<ProductModel.Mode> tempList = Arrays.asList(MyApplication.getApplication().getmProductModel().getModes());
                mModes.addAll(tempList);
                mode = BleManager.getInstance(this).getmConnBleDevice().getMode();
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

        //脉冲模式初始化
        try {
            if (MyApplication.getApplication().getmProductModel() != null &&
                    MyApplication.getApplication().getmProductModel().getVibrations() != null) {

                // The vibration button appears only when the product defines vibration presets;
                // the current vibration preset then sets the icon and highlight.
                mLayoutVibrateBtn.setVisibility(View.VISIBLE);
                List<ProductModel.Mode> tempList = Arrays.asList(MyApplication.getApplication().getmProductModel().getVibrations());
                mVibrationModes.addAll(tempList);
                vibrationMode = BleManager.getInstance(this).getmConnBleDevice().getVibrationMode();
                if (vibrationMode >= 1) {
                    mImgVibrate.setImageResource(R.mipmap.ic_iplay_vibration_select);
                    if (mVibrationAdapter != null) {
                        mVibrationAdapter.setClickPosition(vibrationMode - 1);
                    }
                } else {
                    mImgVibrate.setImageResource(R.mipmap.ic_iplay_vibration);
                }
            } else {
                mLayoutVibrateBtn.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //音乐模式初始化
        try {
            // Music support is flagged by getMusic() == 1; any other value hides the button and
            // leaves music at -1.
            if (MyApplication.getApplication().getmProductModel() != null &&
                    MyApplication.getApplication().getmProductModel().getMusic() == 1) {
                mLayoutMusicBtn.setVisibility(View.VISIBLE);
                music = BleManager.getInstance(this).getmConnBleDevice().getMusic();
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

        //摇一摇模式初始化
        try {
            // Shake buttons appear when getShake() is positive; otherwise both helpers have shake
            // switched off and both buttons are hidden.
            if (MyApplication.getApplication().getmProductModel() != null &&
                    MyApplication.getApplication().getmProductModel().getShake() > 0) {
                mLayoutShakeBtn.setVisibility(View.VISIBLE);
                mLayoutShakeVibrateBtn.setVisibility(View.VISIBLE);
            } else {
                mBleSpeedUtil.setShake(false);
                mBleVibrateUtil.setShake(false);
                mLayoutShakeBtn.setVisibility(View.GONE);
                mLayoutShakeVibrateBtn.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // After the product sections, BleManager's initWriteMessage runs and the two gesture hint
        // images start the AnimUtil translate animation, which runs until the first touch hides
        // them.
        BleManager.getInstance(this).initWriteMessage();
        AnimUtil.translate(this, mImgGestureLeft);
        AnimUtil.translate(this, mImgGestureRight);

        // Sets the initial arrow visibility for both grids; the scroll listeners keep it current
        // afterwards.
        scrollModeHideImg();
        scrollVibrateHideImg();

        // Registered last, so broadcasts cannot reach the lists, adapters or views before they are
        // set up.
        registerReceiver();
    }

    private void startHeart() {
        mImgHeart.setVisibility(View.VISIBLE);
        // Pulses the heart between full and 70% size around its centre, 250 ms each way, reversing
        // without end until stopHeart clears it.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 0.7f, 1f, 0.7f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(250);
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setRepeatCount(Animation.INFINITE);
        scaleAnimation.setRepeatMode(Animation.REVERSE);
        mImgHeart.startAnimation(scaleAnimation);
    }

    private void stopHeart() {
        // Acts only while the heart is showing, so repeated hide messages do nothing.
        if (mImgHeart.getVisibility() == View.VISIBLE) {
            mImgHeart.clearAnimation();
            mImgHeart.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on every touch of the overlay; each part is hidden only if still visible, and the arrow
     * listener is removed so rotation updates stop.
     */
    private void hideGestureTip() {
        if (mLayoutArrow.getVisibility() == View.VISIBLE) {
            mLayoutArrow.setVisibility(View.GONE);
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

    private void setListener() {
        // The close buttons use raw touch listeners rather than clicks because exit needs both
        // held at once, which needs the separate down and up events.
        mImgCloseLeft.setOnTouchListener(leftOnTouch);
        mImgCloseRight.setOnTouchListener(rightOnTouch);
        mLayoutModeBtn.setOnClickListener(this);
        mLayoutVibrateBtn.setOnClickListener(this);
        mLayoutMusicBtn.setOnClickListener(this);
        mLayoutMicBtn.setOnClickListener(this);
        mLayoutMicVibrateBtn.setOnClickListener(this);
        mLayoutShakeBtn.setOnClickListener(this);
        mLayoutShakeVibrateBtn.setOnClickListener(this);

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

        // Returning false leaves the event unconsumed by this view.
        mViewTouch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideGestureTip();
                return false;
            }
        });
        // Re-evaluates the arrow buttons after every scroll step of each grid.
        mRecyclerMode.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrollModeHideImg();
            }
        });
        mRecyclerVibration.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrollVibrateHideImg();
            }
        });
        mPlayView.setOnMoveChangeListener(new PlayView_Four.OnMoveChangeListener() {
            @Override
            public void onMoveChange(int speed) {
                // Clamps the dragged value to 0..100, e.g. 130 becomes 100 and -4 becomes 0. A
                // write happens when the value differs from the bar or is 0, so zero is re-sent
                // even when the bar already shows 0. Dragging drops any preset: the icon resets
                // and mode becomes 0.
                if (speed <= 0) {
                    speed = 0;
                } else if (speed >= 100) {
                    speed = 100;
                }
                if (speed != mProgressSpeed.getProgress() || speed == 0) {
                    mImgMode.setImageResource(R.mipmap.ic_iplay_mode);
                    if (mode != 0) {
                        mode = 0;
                        if (mAdapter != null) {
                            mAdapter.setClickPosition(mode - 1);
                        }
                    }
                    BleManager.getInstance(IPlayCC_SMVActivity.this).writeSpeed(speed);
                }
            }
        });
        mPlayViewVibrate.setOnMoveChangeListener(new PlayView_Four.OnMoveChangeListener() {
            @Override
            public void onMoveChange(int speed) {
                // Same clamping and write rule for the vibration drag view, resetting
                // vibrationMode instead of mode.
                if (speed <= 0) {
                    speed = 0;
                } else if (speed >= 100) {
                    speed = 100;
                }
                if (speed != mProgressVibrate.getProgress() || speed == 0) {
                    mImgVibrate.setImageResource(R.mipmap.ic_iplay_vibration);
                    if (vibrationMode != 0) {
                        vibrationMode = 0;
                        if (mVibrationAdapter != null) {
                            mVibrationAdapter.setClickPosition(vibrationMode - 1);
                        }
                    }
                    BleManager.getInstance(IPlayCC_SMVActivity.this).writeVibrate(speed);
                }
            }
        });
        mArrowBoth.setOnValueListener(new BothWayArrowView.OnValueListener() {
            @Override
            public void onValueChange(float value) {
                // Tilts the gesture image by -45 degrees per unit of the arrow view's value, e.g.
                // 0.5 gives -22.5 degrees.
                mImgGesture.setRotation(value * -45);
            }
        });

        // Connection changes come back through onConnected and onDisconnected below.
        BleManager.getInstance(this).setOnConnectStateListener(this);

        recorderVolumeManager.setOnMicStatusListener(new RecorderVolumeManager.OnMicStatusListener() {
            @Override
            public void onMicAmplitude(double amplitude) {
                LogUtil.i("分贝db:" + amplitude);

                // Maps loudness to 0..100: 55 or less gives 0, then 2 per unit above 55, capped.
                // Example: 70 gives (70 - 55) * 2 = 30; 110 gives 110, capped to 100.
                double d = amplitude - 55;
                if (d < 0){
                    d = 0;
                }
                int value = (int) (2 * d);
                if (value > 100) {
                    value = 100;
                }
                if (isMicMode) {
                    // In mic speed mode a quiet reading sends 1 instead of 0.
                    int speed = value == 0 ? 1 : value;
                    BleManager.getInstance(IPlayCC_SMVActivity.this).writeSpeed(speed);
                }
                if (isMicVibrateMode) {
                    // The vibration write is posted on mHandler 50 ms later, so with both mic
                    // modes on, the speed and vibration writes are 50 ms apart; onDestroy clears
                    // any still pending.
                    int finalValue = value;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BleManager.getInstance(IPlayCC_SMVActivity.this).writeVibrate(finalValue);
                        }
                    }, 50);
                }
            }
        });
    }

    /**
     * Only the accelerometer is requested and registered, so onSensorChanged receives
     * accelerometer events; both shake helpers are created even when no accelerometer exists.
     */
    private void initSensor() {
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        mBleSpeedUtil = new BleSpeedUtil(this);
        mBleVibrateUtil = new BleSpeedUtil(this);
    }


    /**
     * 根据模式列表能否继续滚动显示或隐藏上下滑按钮
     */
    private void scrollModeHideImg() {
        // canScrollVertically(1) is false at the bottom, which hides the down arrow; -1 checks the
        // top. An arrow is restored only from INVISIBLE, so one set to GONE stays gone.
        if (!mRecyclerMode.canScrollVertically(1)) {
            LogUtil.e("direction 1: false 滑动到底部");
            mLayoutArrowDown.setVisibility(View.INVISIBLE);
        } else {
            LogUtil.e("direction 1: true");
            if (mLayoutArrowDown.getVisibility() == View.INVISIBLE) {
                mLayoutArrowDown.setVisibility(View.VISIBLE);
            }
        }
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

    /**
     * Same top and bottom check for the vibration grid and its two arrows.
     */
    private void scrollVibrateHideImg() {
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

    /**
     * Brings the panels in line with isShowMode: 0 collapses whichever is open, 1 opens the mode
     * panel and 2 the vibration panel, closing the other first. Animation end listeners call it
     * when the requested state changed during the animation.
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

    /**
     * Shows the microphone explanation while the system permission prompt is up; the permission
     * result handler dismisses it.
     */
    private void showTopNotificationDialog() {
        mTopNotificationDialog = new TopNotificationDialog(this, "mic", "micPermissionExplanation");
        mTopNotificationDialog.show();
    }

    /**
     * type 1 toggles mic speed mode and any other value toggles mic vibration mode. With
     * permission already granted the toggle happens at once; otherwise it happens only when the
     * request result comes back granted.
     */
    private void initRecordPermission(int type) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            if (type == 1) {
                startMicClick();
            } else {
                startMicVibrateClick();
            }
        } else {
            showTopNotificationDialog();
            Disposable disposable = new RxPermissions(IPlayCC_SMVActivity.this).requestEachCombined(
                    Manifest.permission.RECORD_AUDIO).subscribe(new Consumer<Permission>() {
                @Override
                public void accept(Permission permission) {
                    if (permission.granted) {// 用户已经同意该权限
                        LogUtil.e("获取权限成功");
                        if (type == 1) {
                            startMicClick();
                        } else {
                            startMicVibrateClick();
                        }
                    } else if (permission.shouldShowRequestPermissionRationale) {
                        // 用户拒绝了该权限，但没有选中『不再询问』
                        LogUtil.e("获取权限失败，但是用户没有勾选“不再询问”");
                    } else {
                        // 用户拒绝了该权限，并且选中『不再询问』
                        LogUtil.e("权限申请失败，用户勾选了“不再询问”");

                        // After a refusal with "don't ask again", the confirm dialog's open action
                        // takes the user to this app's system settings page.
                        DialogUtil.showConfirmDialog(IPlayCC_SMVActivity.this, "prompt",
                                "voicePermissions", null, "open", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.parse("package:" + getPackageName());
                                        intent.setData(uri);
                                        startActivity(intent);
                                        DialogUtil.dismissDialog();
                                    }
                                });
                    }
                    // The explanation banner is closed whatever the result was.
                    if (mTopNotificationDialog != null && mTopNotificationDialog.isShowing()) {
                        mTopNotificationDialog.dismiss();
                    }
                }
            });
            // The subscription is added to the composite inherited from the base class so it is
            // disposed with it; if that composite is null or already disposed, the subscription is
            // not tracked.
            if (mCompositeDisposable != null && !mCompositeDisposable.isDisposed()) {
                mCompositeDisposable.add(disposable);
            }
        }
    }


    private void startMicClick() {
        // Toggle. Turning on starts the shared recorder if it is idle; turning off stops it only
        // when mic vibration mode is also off, then writes speed 0.
        isMicMode = !isMicMode;
        if (isMicMode) {
            //开启
            mImgMic.setImageResource(R.mipmap.ic_iplay_mic_select);
            if (!recorderVolumeManager.isRecording()) {
                recorderVolumeManager.startRecording();
            }
        } else {
            //关闭
            mImgMic.setImageResource(R.mipmap.ic_iplay_mic);
            if (!isMicVibrateMode) {
                recorderVolumeManager.stopRecording();
            }
            BleManager.getInstance(this).writeSpeed(0);
        }
    }

    private void startMicVibrateClick() {
        // Mirror of startMicClick for vibration: stops recording only when mic speed mode is off,
        // then writes vibration 0.
        isMicVibrateMode = !isMicVibrateMode;
        if (isMicVibrateMode) {
            //开启
            mImgMicVibrate.setImageResource(R.mipmap.ic_iplay_mic_select);
            if (!recorderVolumeManager.isRecording()) {
                recorderVolumeManager.startRecording();
            }
        } else {
            //关闭
            mImgMicVibrate.setImageResource(R.mipmap.ic_iplay_mic);
            if (!isMicMode) {
                recorderVolumeManager.stopRecording();
            }
            BleManager.getInstance(this).writeVibrate(0);
        }
    }

    /**
     * Scale animation length in ms for both panels. inAnim is true while a panel animation runs
     * and makes further open or close calls return without effect.
     */
    private int animationDuration = 300;
    private boolean inAnim = false;

    //展开view，若stopView正在显示则先将其收起
    private void startAnimation(FrameLayout view, FrameLayout stopView) {
        // Calls made during a running animation are dropped; the end listener's initModeShow call
        // catches up with them through isShowMode.
        if (inAnim) {
            //动画还没结束时不处理
            return;
        }
        // isShowMode is captured here; if a click or report changes it while the animation runs,
        // the end listener calls initModeShow to reach the newer state.
        int currentMode = isShowMode;
        //收缩和展开都用的缩放动画，只不过缩放的值不同。
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX",
                0.0f, 1.0f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY",
                0.0f, 1.0f);
        scaleX.setDuration(animationDuration);
        scaleY.setDuration(animationDuration);

        // Only the X animator carries the listener; the Y animator runs the same duration beside
        // it. The panel becomes visible as scaling starts from 0.
        scaleX.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                inAnim = true;
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                inAnim = false;
                if (currentMode != isShowMode) {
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

        // When the other panel is open, the set shrinks it first and then grows the target:
        // stopScaleX is tied to stopScaleY and placed before scaleX, which is tied to scaleY, so
        // the whole switch takes 600 ms.
        if (stopView != null && stopView.getVisibility() == View.VISIBLE) {
            ObjectAnimator stopScaleX = ObjectAnimator.ofFloat(stopView, "scaleX",
                    1.0f, 0.0f);
            ObjectAnimator stopScaleY = ObjectAnimator.ofFloat(stopView, "scaleY",
                    1.0f, 0.0f);

            stopScaleX.setDuration(animationDuration);
            stopScaleY.setDuration(animationDuration);

            stopScaleX.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    inAnim = true;
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    inAnim = false;
                    // The shrunk panel is set to GONE so the visibility checks elsewhere treat it
                    // as closed.
                    stopView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

            mAnimatorSet = new AnimatorSet();
            mAnimatorSet.play(stopScaleX).with(stopScaleY);
            mAnimatorSet.play(stopScaleX).before(scaleX);
            mAnimatorSet.play(scaleX).with(scaleY);
            mAnimatorSet.start();
        } else if (view.getVisibility() != View.VISIBLE) {
            mAnimatorSet = new AnimatorSet();
            mAnimatorSet.playTogether(scaleX, scaleY);
            mAnimatorSet.start();
        }

    }

    //收起view
    private void stopAnimation(FrameLayout view) {
        // Shrinks a panel to zero scale and then hides it; like startAnimation it ignores calls
        // during an animation.
        if (inAnim) {
            //动画还没结束时不处理
            return;
        }
        // As in startAnimation, a change of isShowMode during the shrink makes the end listener
        // call initModeShow.
        int currentMode = isShowMode;
        //收缩和展开都用的缩放动画，只不过缩放的值不同。
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX",
                1.0f, 0.0f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY",
                1.0f, 0.0f);
        scaleX.setDuration(animationDuration);
        scaleY.setDuration(animationDuration);

        scaleX.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                inAnim = true;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                inAnim = false;
                view.setVisibility(View.GONE);
                if (currentMode != isShowMode) {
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

        mAnimatorSet = new AnimatorSet();
        mAnimatorSet.playTogether(scaleX, scaleY);
        mAnimatorSet.start();
    }

    /**
     * Replays the exit shake resource on a close button; clearAnimation runs first so a press
     * during a running shake restarts it.
     */
    public void shakeAnimation(View view) {
        view.clearAnimation();
        Animation shakeAnim = AnimationUtils.loadAnimation(this, R.anim.iplay_exit_anim);
        shakeAnim.reset();
        shakeAnim.setFillAfter(true);
        view.startAnimation(shakeAnim);
    }

    /**
     * Finishes only when both close buttons are held. A lone press shakes the other button and
     * shows the exit hint: pressing left sets leftAction to 0 while rightAction is still 1, so the
     * right button shakes.
     */
    private void exitIPlay() {
        if (leftAction == 0 && rightAction == 0) {
            finish();
        }
        if (leftAction == 1) {
            LogUtil.e("onTouch 左抖动");
            shakeAnimation(mImgCloseLeft);
            ToastUtil.showShortToastCenter(this, LanguageUtil.getLanguageByKey(this, "exitGameNote"));
        }
        if (rightAction == 1) {
            LogUtil.e("onTouch 右抖动");
            shakeAnimation(mImgCloseRight);
            ToastUtil.showShortToastCenter(this, LanguageUtil.getLanguageByKey(this, "exitGameNote"));
        }
    }

    /**
     * Down marks the left button as pressed and tries to exit; up releases it. Returning true
     * keeps the rest of the gesture, including the up event, coming to this listener.
     */
    private View.OnTouchListener leftOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    leftAction = 1;
                    break;
                case MotionEvent.ACTION_DOWN:
                    leftAction = 0;
                    exitIPlay();
                    break;
            }
            LogUtil.e("left action:" + event.getAction());
            return true;
        }
    };
    /**
     * Same handling for the right button, using rightAction.
     */
    private View.OnTouchListener rightOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    rightAction = 1;
                    break;
                case MotionEvent.ACTION_DOWN:
                    rightAction = 0;
                    exitIPlay();
                    break;
            }
            LogUtil.e("right action:" + event.getAction());
            return true;
        }
    };

    /**
     * Which panel should be shown: 0 none, 1 the mode panel, 2 the vibration panel. Clicks and
     * device reports set it, and the animation end listeners compare it with their starting value.
     */
    private int isShowMode;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iplay_layout_mode_btn:
                // Ignored mid-animation. Toggles the mode panel; opening sets isShowMode to 1 and
                // closes the vibration panel first if it is open.
                if (inAnim) return;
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
                break;
            case R.id.iplay_layout_vibrate_btn:
                if (inAnim) return;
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
                break;
            case R.id.iplay_img_close_mode:
                // Leaving the preset selection re-sends the bar's current speed, so the device
                // returns to plain speed control, and resets mode to 0.
                int speed = mProgressSpeed.getProgress();
                BleManager.getInstance(this).writeSpeed(speed);

                mode = 0;
                mImgMode.setImageResource(R.mipmap.ic_iplay_mode);
                if (mAdapter != null) {
                    mAdapter.setClickPosition(mode - 1);
                }
                break;
            case R.id.iplay_layout_mode:
            case R.id.iplay_layout_vibration:
                // A tap on either panel's background collapses whichever panel is open.
                if (mLayoutMode.getVisibility() == View.VISIBLE) {
                    stopAnimation(mLayoutMode);
                }
                if (mLayoutVibration.getVisibility() == View.VISIBLE) {
                    stopAnimation(mLayoutVibration);
                }
                break;
            case R.id.iplay_img_close_vibration:
                // Same as the mode close button, but re-sends the vibration bar value and resets
                // vibrationMode.
                int vibration = mProgressVibrate.getProgress();
                BleManager.getInstance(this).writeVibrate(vibration);

                vibrationMode = 0;
                mImgVibrate.setImageResource(R.mipmap.ic_iplay_vibration);
                if (mVibrationAdapter != null) {
                    mVibrationAdapter.setClickPosition(vibrationMode - 1);
                }
                break;
            case R.id.iplay_layout_music_btn:
                // Chooses the write from the last known voice state; music itself changes only
                // when the device reports back through WHAT_MUSIC.
                if (music > 0) {
                    BleManager.getInstance(this).writeCloseVoice();
                } else {
                    BleManager.getInstance(this).writeOpenVoice();
                }
                break;
            case R.id.iplay_layout_mic_btn:
                initRecordPermission(1);
                break;
            case R.id.iplay_layout_mic_vibrate_btn:
                initRecordPermission(2);
                break;
            case R.id.iplay_layout_shake_btn:
                // Toggles the speed helper's shake flag and switches the icon to match.
                if (mBleSpeedUtil.isShake()) {
                    mBleSpeedUtil.setShake(false);
                    mImgShake.setImageResource(R.mipmap.ic_iplay_shake);
                } else {
                    mBleSpeedUtil.setShake(true);
                    mImgShake.setImageResource(R.mipmap.ic_iplay_shake_select);
                }
                break;
            // Same toggle for the vibration helper and its own icon.
            case R.id.iplay_layout_shake_vibrate_btn:
                if (mBleVibrateUtil.isShake()) {
                    mBleVibrateUtil.setShake(false);
                    mImgShakeVibrate.setImageResource(R.mipmap.ic_iplay_shake);
                } else {
                    mBleVibrateUtil.setShake(true);
                    mImgShakeVibrate.setImageResource(R.mipmap.ic_iplay_shake_select);
                }
                break;
            case R.id.iplay_layout_arrow_up://模式列表滚动到顶部
                // Does nothing for a list of one or no items; otherwise scrolls smoothly to the
                // first item.
                if (mRecyclerMode == null || mAdapter.getItemCount() <= 1) {
                    return;
                }
                mRecyclerMode.smoothScrollToPosition(0);
                break;
            case R.id.iplay_layout_arrow_down://模式列表滚动到底部
                if (mRecyclerMode == null || mAdapter.getItemCount() <= 1) {
                    return;
                }
                // Scrolls to the last index, e.g. 6 presets give position 5.
                mRecyclerMode.smoothScrollToPosition(mAdapter.getItemCount() - 1);
                break;
            case R.id.iplay_layout_vibrate_arrow_up://脉冲列表滚动到顶部
                if (mRecyclerVibration == null || mVibrationAdapter.getItemCount() <= 1) {
                    return;
                }
                mRecyclerVibration.smoothScrollToPosition(0);
                break;
            case R.id.iplay_layout_vibrate_arrow_down://脉冲列表滚动到底部
                if (mRecyclerVibration == null || mVibrationAdapter.getItemCount() <= 1) {
                    return;
                }
                mRecyclerVibration.smoothScrollToPosition(mVibrationAdapter.getItemCount() - 1);
                break;
        }

    }

    /**
     * Back presses are consumed without calling super, so the back key does not close this screen.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            // 从 x、y、z 轴的正向位置观看处于原始方位的设备，如果设备逆时针旋转，将会收到正值；否则，为负值
            if (timestamp != 0) {
                final float dT = (event.timestamp - timestamp) * NS2S;
                angle[0] += event.values[0] * dT;
                angle[1] += event.values[1] * dT;
                angle[2] += event.values[2] * dT;
                float anglex = (float) Math.toDegrees(angle[0]);
                float angley = (float) Math.toDegrees(angle[1]);
                float anglez = (float) Math.toDegrees(angle[2]);
            }
            timestamp = event.timestamp;

        } else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Axis readings in m/s²; a phone lying flat with its screen down reads about -9.8 on
            // z.
            float x = event.values[SensorManager.DATA_X];
            float y = event.values[SensorManager.DATA_Y];
            float z = event.values[SensorManager.DATA_Z];
            // Both values are whole wall-clock seconds; the shake and flip counters are grouped by
            // second.
            long currentSecond = System.currentTimeMillis() / 1000;
            long reversalNowSecond = System.currentTimeMillis() / 1000;

            // Each channel's helper gets every reading. The vibration helper's callback writes its
            // value only when no device model exists or the value differs from the device's stored
            // vibration.
            mBleSpeedUtil.shakeSpeed(x, y, z);
            mBleVibrateUtil.shakeSpeed(x, y, z, new BleSpeedUtil.OnShakeListener() {
                @Override
                public void onShake(int value) {
                    BleDeviceModel mBleDeviceModel = BleManager.getInstance(IPlayCC_SMVActivity.this).getmConnBleDevice();
                    if (mBleDeviceModel == null || value != mBleDeviceModel.getVibration()) {
                        BleManager.getInstance(IPlayCC_SMVActivity.this).writeVibrate(value);
                    }
                }
            });

            // A reading of 20 or more on x or y counts as a hard shake; flip handling is checked
            // only when the reading is not one.
            if (Math.abs(x) >= 20 || Math.abs(y) >= 20) {
                //同一秒内连续摇晃3次触发高潮模式
                if (MyApplication.getApplication().getmProductModel() != null &&
                        MyApplication.getApplication().getmProductModel().getClimax() == 1) {
                    // Counts hard shakes within one second. The first in a new second resets
                    // shakeCount to 0, so for readings in seconds 10, 10, 10, 10 the counts run 0,
                    // 1, 2, 3 and the climax write fires on the fourth and on each later one in
                    // that second.
                    if (triggerTime == currentSecond) {
                        shakeCount++;
                        if (shakeCount >= 3) {
                            LogUtil.e("Sensor value 摇晃");
                            recoverCount = 0;
                            isReversal = false;
                            // The device code string selects which of the two climax writes is
                            // sent.
                            if ("1003".equals(MyApplication.getApplication().getDeviceCode())) {
                                BleManager.getInstance(IPlayCC_SMVActivity.this).writeOpenClimax();
                            } else {
                                BleManager.getInstance(IPlayCC_SMVActivity.this).writeOpenClimax01();
                            }

                            triggerLastTime = currentSecond + 5;
                        }
                    } else {
                        shakeCount = 0;
                    }
                    triggerTime = currentSecond;
                }
            } else if (z <= -9 && z > -10) {
                // z in (-10, -9] counts as face down. Four such readings within one second pause
                // output once: speed 0 at once, vibration 0 after 100 ms, voice off after 200 ms.
                reversalCount++;
                if (reversalCount >= 4) {
                    recoverCount = 0;
                    if (!isReversal) {
                        LogUtil.e("Sensor value 翻转翻转翻转");
                        isReversal = true;
                        BleManager.getInstance(IPlayCC_SMVActivity.this).writeSpeed(0);
                        // These delays use new Handlers on the main looper rather than mHandler,
                        // so onDestroy's removeCallbacksAndMessages does not cancel them.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BleManager.getInstance(IPlayCC_SMVActivity.this).writeVibrate(0);
                            }
                        }, 100);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BleManager.getInstance(IPlayCC_SMVActivity.this).writeCloseVoice();
                            }
                        }, 200);
                    }
                }
            } else if (z > -1) {
                // z above -1 counts as not face down; four such readings within one second after a
                // flip restore the earlier output.
                recoverCount++;
                if (recoverCount >= 4) {
                    reversalCount = 0;
                    if (isReversal) {
                        LogUtil.e("Sensor value 翻转恢复");
                        isReversal = false;
                        // Speed is restored from the bar when no preset is active, from the stored
                        // preset command when the list holds at least mode items, or by
                        // writeSpeedMode(mode) otherwise, e.g. mode 5 with 3 presets.
                        if (mode <= 0) {
                            //速度
                            BleManager.getInstance(IPlayCC_SMVActivity.this).writeSpeed(mProgressSpeed.getProgress());
                        } else {
                            if (mModes.size() >= mode) {
                                //模式已赋值
                                BleManager.getInstance(IPlayCC_SMVActivity.this).writeData(mModes.get(mode - 1).getmCommand());
                            } else {
                                BleManager.getInstance(IPlayCC_SMVActivity.this).writeSpeedMode(mode);
                            }
                        }
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Vibration is restored 100 ms later with the same three-way
                                // choice against the vibration preset list.
                                if (vibrationMode <= 0) {
                                    BleManager.getInstance(IPlayCC_SMVActivity.this).writeVibrate(mProgressVibrate.getProgress());
                                } else {
                                    if (mVibrationModes.size() >= vibrationMode) {
                                        BleManager.getInstance(IPlayCC_SMVActivity.this).writeData(mVibrationModes.get(vibrationMode - 1).getmCommand());
                                    } else {
                                        BleManager.getInstance(IPlayCC_SMVActivity.this).writeVibrateMode(vibrationMode);
                                    }
                                }
                            }
                        }, 100);

                        // Voice is reopened 200 ms after the restore, only if it was on.
                        if (music > 0) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    BleManager.getInstance(IPlayCC_SMVActivity.this).writeOpenVoice();
                                }
                            }, 200);
                        }

                    }
                }
            }
            // When the second changes, both flip counters reset, so four matching readings must
            // fall within one wall-clock second. This runs after the checks, so the first reading
            // of a new second still counts toward the old totals.
            if (reversalTime != reversalNowSecond) {
                reversalTime = reversalNowSecond;
                reversalCount = 0;
                recoverCount = 0;
            }
        } else if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {

        }
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Shake and flip bookkeeping used only by onSensorChanged; triggerTime and reversalTime hold
     * whole seconds.
     */
    private long triggerTime = 0, triggerLastTime = 0;
    private int shakeCount = 0;
    private long reversalTime = 0;
    private int reversalCount = 0;
    private int recoverCount = 0;

    @Override
    public void onConnected(int type) {
        // Any positive type hides the disconnected label; runOnUiThread keeps the view change on
        // the UI thread whichever thread calls this.
        if (type > 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTitleTxtStatus.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onDisconnected(int type) {
        // Only type 0 shows the disconnected label again.
        if (type == 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTitleTxtStatus.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void unregisterReceiver() {
        // Wrapped because unregistering a receiver that is not registered throws an exception.
        try {
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void registerReceiver() {
        // Routes the two app actions: product info refreshes the product-driven UI, and device
        // data of type CA or CC is parsed; other types are only logged.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.melnotra.melnotra_zh.action.product_info".equals(action)) {
                    initProductData();
                } else if ("com.melnotra.melnotra_zh.action.ble.rece.data".equals(action)) {
                    String bleType = intent.getStringExtra("bleType");
                    String bleData0 = intent.getStringExtra("bleData0");
                    String bleData1 = intent.getStringExtra("bleData1");
                    LogUtil.e("蓝牙广播数据接收：" + bleType + ", data0:" + bleData0 + ", data1:" + bleData1);
                    if ("CA".equals(bleType) || "CC".equals(bleType)) {
                        initBleCCData(bleData0, bleData1);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.melnotra.melnotra_zh.action.product_info");
        filter.addAction("com.melnotra.melnotra_zh.action.ble.rece.data");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        this.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * CA,CC类型蓝牙数据接收处理
     */
    private void initBleCCData(String bleData0, String bleData1) {
        // bleData0 picks the report kind and bleData1 carries its value as hex text; results go to
        // mHandler. Unknown kinds are ignored.
        switch (bleData0) {
            case "01":
                //蓝牙普通按键广播
                try {
                    // Button report: B0 becomes voice off (0) and B1 voice on (1), handled only
                    // for products with music support.
                    if (("B0".equals(bleData1) || "B1".equals(bleData1)) && MyApplication.getApplication().getmProductModel() != null &&
                            MyApplication.getApplication().getmProductModel().getMusic() == 1) {
                        Message music = new Message();
                        music.what = WHAT_MUSIC;
                        music.obj = "B0".equals(bleData1) ? 0 : 1;
                        mHandler.sendMessage(music);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "02":
                //速度模式广播
                mHandler.sendEmptyMessage(WHAT_HIDE_HEART);
                // Kind 02 resets speed, vibration and voice to 0 in the UI, which also clears both
                // preset selections through WHAT_SPEED and WHAT_VIBRATE.
                try {
                    Message message = new Message();
                    message.what = WHAT_SPEED;
                    message.obj = 0;
                    mHandler.sendMessage(message);

                    Message vibrateMessage = new Message();
                    vibrateMessage.what = WHAT_VIBRATE;
                    vibrateMessage.obj = 0;
                    mHandler.sendMessage(vibrateMessage);
                    Message msMessage = new Message();
                    msMessage.what = WHAT_MUSIC;
                    msMessage.obj = 0;
                    mHandler.sendMessage(msMessage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "03":
                //速度广播
                mHandler.sendEmptyMessage(WHAT_HIDE_HEART);
                try {
                    // Hex speed clamped to 0..100: "3C" gives 60, "FF" gives 255 and then 100.
                    // Non-hex text throws and is printed, and nothing is sent.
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
            case "04":
                //模式广播
                mHandler.sendEmptyMessage(WHAT_HIDE_HEART);
                try {
                    // Mode numbers are passed on unclamped; this local hides the mode field, which
                    // the handler sets later.
                    int mode = Integer.valueOf(bleData1, 16);
                    Message message = new Message();
                    message.what = WHAT_MODE;
                    message.obj = mode;
                    mHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "05":
                //脉冲广播
                try {
                    // Hex vibration level, clamped to 0..100 the same way as speed.
                    int vibration = Integer.valueOf(bleData1, 16);
                    if (vibration > 100) {
                        vibration = 100;
                    } else if (vibration < 0) {
                        vibration = 0;
                    }
                    Message message = new Message();
                    message.what = WHAT_VIBRATE;
                    message.obj = vibration;
                    mHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "06":
                //脉冲模式广播
                try {
                    // Vibration preset number, passed on unclamped; the local hides the field of
                    // the same name, which the handler sets.
                    int vibrationMode = Integer.valueOf(bleData1, 16);
                    Message message = new Message();
                    message.what = WHAT_VIBRATION_MODE;
                    message.obj = vibrationMode;
                    mHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * 根据产品信息刷新界面
     */
    private void initProductData() {
        // Unlike init(), this rebuilds only the lists and buttons; it does not reread mode,
        // vibration mode or music from the device, so current selections stay as they are.
        ProductModel mProductModel = MyApplication.getApplication().getmProductModel();
        LogUtil.e("BleManager 初始化：" + mProductModel);
        if (mProductModel == null) {
            return;
        }
        if (mProductModel != null && mPlayView != null) {
            mPlayView.setmScreenSpeed(mProductModel.getSlide());
        }
        if (mProductModel != null && mPlayViewVibrate != null) {
            mPlayViewVibrate.setmScreenSpeed(mProductModel.getSlide());
        }
        // The lists are cleared and refilled in place because the adapters hold these same list
        // objects; notifyDataSetChanged and the arrow checks then follow.
        mModes.clear();
        if (mProductModel.getModes() != null) {
            List<ProductModel.Mode> tempList = Arrays.asList(mProductModel.getModes());
            mModes.addAll(tempList);
        }
        mAdapter.notifyDataSetChanged();
        scrollModeHideImg();

        mVibrationModes.clear();
        //处理脉冲模式
        if (mProductModel.getVibrations() != null) {
            mLayoutVibrateBtn.setVisibility(View.VISIBLE);
            List<ProductModel.Mode> tempList = Arrays.asList(mProductModel.getVibrations());
            mVibrationModes.addAll(tempList);
        } else {
            mLayoutVibrateBtn.setVisibility(View.GONE);
        }
        mVibrationAdapter.notifyDataSetChanged();
        scrollVibrateHideImg();

        if (mProductModel.getMusic() == 1) {
            mLayoutMusicBtn.setVisibility(View.VISIBLE);
        } else {
            mLayoutMusicBtn.setVisibility(View.GONE);
        }

        // Shake buttons follow getShake() as in init(); a product without shake support switches
        // both helpers off.
        if (mProductModel.getShake() > 0) {
            mLayoutShakeBtn.setVisibility(View.VISIBLE);
            mLayoutShakeVibrateBtn.setVisibility(View.VISIBLE);
        } else {
            mBleSpeedUtil.setShake(false);
            mBleVibrateUtil.setShake(false);
            mLayoutShakeBtn.setVisibility(View.GONE);
            mLayoutShakeVibrateBtn.setVisibility(View.GONE);
        }
    }
}
