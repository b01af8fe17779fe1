/*
 * Drives the play screen for a connected Bluetooth device. Touch sliding, mode and vibration
 * lists, music, microphone, shake, tilt and press-and-hold controls all end up as writes through
 * BleManager. Device replies arrive as local broadcasts that are parsed from hex and posted to
 * mHandler, which updates the speed readout, panel visibility and button icons from them.
 * onCreateView only finds views; lazyLoad then runs init and setListener, which fill the lists
 * from the product model, read the connected device's last known state and register the receiver.
 * The fields mode, vibrationMode, music and isReversal are shared by the message handler, the
 * click handlers and the accelerometer callback, which uses them to restore output after the phone
 * is turned back over.
 */
package com.melnotra.melnotra_zh.fragment.playui;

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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.melnotra.melnotra_zh.BaseActivity;
import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.adapter.IplayModeAdapter;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.dialog.TopNotificationDialog;
import com.melnotra.melnotra_zh.fragment.LazyLoadFragment;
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
 * Besides handling clicks, the fragment is its own accelerometer listener, so sensor registration
 * in initSensor, onResume and onPause all pass this same object.
 */
public class SMPlayFragment extends LazyLoadFragment implements View.OnClickListener, SensorEventListener {
    private BaseActivity baseActivity;
    private ImageView mLayoutBg;
    private PlayView_Four mPlayView;
    private ProgressBar mProgressSpeed;
    private TextView mTxtMaxSpeed, mTxtMinSpeed, mTxtSpeed;
    private FrameLayout mLayoutModeBtn, mLayoutVibrateBtn, mLayoutMusicBtn, mLayoutMicBtn, mLayoutShakeBtn, mLayoutPiuBtn;
    private ImageView mImgMode, mImgVibrate, mImgMusic, mImgMic, mImgShake, mImgPiu;
    private ImageView mImgCloseLeft, mImgCloseRight;
    private FrameLayout mLayoutMode;
    private LinearLayout mLayoutModeBorder;
    private RecyclerView mRecyclerMode;
    private FrameLayout mLayoutVibration;
    private LinearLayout mLayoutVibrationBorder;
    private RecyclerView mRecyclerVibration;
    private ImageView mImgHeart;
    private ImageView mImgCloseMode, mImgCloseVibration;
    private FrameLayout mLayoutArrowUp, mLayoutArrowDown;
    private FrameLayout mLayoutVibrateArrowUp, mLayoutVibrateArrowDown;
    private GridLayoutManager mLayoutManager, mVibrationLayoutManager;
    /**
     * Backing lists for the two adapters. init fills them, and initProductData clears and refills
     * them in place, so each adapter keeps working on the same list object.
     */
    private List<ProductModel.Mode> mModes, mVibrationModes;
    /**
     * Both adapters take 0-based positions, so every 1-based mode value is passed to
     * setClickPosition minus one, and 0 becomes -1.
     */
    private IplayModeAdapter mAdapter, mVibrationAdapter;

    private View mViewTouch;
    private LinearLayout mLayoutArrow;
    private BothWayArrowView mArrowBoth;
    private ImageView mImgGesture;
    private TextView mTxtSliding;

    private ImageView mImgGestureLeft, mImgGestureRight;
    private TextView mTxtGestureTip;

    private RetrofitRequest baseRequest;

    private ConstraintLayout layout_action;
    private ImageView img_reversal;

    private ConstraintLayout mLayoutBattery;
    private View mViewBattery;
    private ImageView mImgBattery, mBgBattery;

    /**
     * Message codes for mHandler. Each what value picks one branch of its callback, and the
     * numbers only need to be distinct from one another.
     */
    private final int WHAT_SPEED = 1;
    private final int WHAT_MODE = 2;
    private final int WHAT_SHOW_HEART = 4, WHAT_HIDE_HEART = 3;
    private final int WHAT_VIBRATION = 5, WHAT_VIBRATION_MODE = 6;
    private final int WHAT_MUSIC = 7;
    private final int WHAT_PIU = 11, WHAT_WRITE_PIU = 12;

    /**
     * Press state of the two close buttons: 0 while a finger is down on that button, 1 otherwise.
     * exitIPlay finishes the activity only when both are 0 at once.
     */
    private int leftAction = 1, rightAction = 1;
    private long leftExitTime, rightExitTime;

    private boolean isPause;
    private boolean isReversal;

    /**
     * mode and vibrationMode are 1-based indexes into mModes and mVibrationModes, with 0 meaning
     * none selected and -1 meaning not yet read from the device. music above 0 means sound is on.
     */
    private int mode = -1, vibrationMode = -1, music = -1;
    private boolean isMicMode = false;

    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");

    //麦克风分贝检测
    private RecorderVolumeManager recorderVolumeManager;

    //弹窗
    private TopNotificationDialog mTopNotificationDialog;

    //传感器管理者
    private SensorManager mSensorManager;
    //传感器类型
    private Sensor mSensor;

    /**
     * Created in initSensor and handed every accelerometer sample. Its shake flag is toggled by
     * the shake button and cleared when the product model has no shake support.
     */
    private BleSpeedUtil mBleSpeedUtil;

    /**
     * Bound to the thread that creates the fragment, so broadcasts parsed below can post here and
     * have the view changes applied in the order they were queued. Each branch keeps a stored
     * state field and its matching icon in step. Returning false lets the Handler go on to its own
     * handleMessage, which does nothing here.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_SPEED:
                    // A new absolute speed means manual speed control, so any mode selection is
                    // cleared: the mode panel closes if open, the icon resets, mode becomes 0 and
                    // the adapter gets position -1.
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
                    // Mode numbers are 1-based: mode 3 highlights adapter position 2. A value of 0
                    // or less only resets the icon and leaves the panels as they are.
                    mode = (int) msg.obj;
                    if (mode <= 0) {
                        mImgMode.setImageResource(R.mipmap.ic_iplay_mode);
                    } else {
                        // isShowMode is set before startAnimation so that, if another panel
                        // animation is still running, its end handler sees the change and opens
                        // this panel afterwards.
                        isShowMode = 1;
                        if (mLayoutMode.getVisibility() != View.VISIBLE) {
                            startAnimation(mLayoutMode, mLayoutVibration);
                        }
                        mImgMode.setImageResource(R.mipmap.ic_iplay_mode_select);
                    }
                    if (mAdapter != null) {
                        mAdapter.setClickPosition(mode - 1);
                        // The list is scrolled only for a nonzero mode.
                        if(mode != 0)
                            mRecyclerMode.smoothScrollToPosition(mode);
                    }
                    break;
                case WHAT_SHOW_HEART:
                    startHeart();
                    break;
                case WHAT_HIDE_HEART:
                    stopHeart();
                    break;
                case WHAT_VIBRATION:
                    // Mirrors WHAT_SPEED for the vibration side. msg.obj is not read, so any value
                    // clears the vibration selection and closes its panel.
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
                case WHAT_VIBRATION_MODE:
                    // Same 1-based rule as WHAT_MODE: vibrationMode 2 selects adapter position 1;
                    // values below 1 only reset the icon.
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
                        if(vibrationMode != 0)
                            mRecyclerVibration.smoothScrollToPosition(vibrationMode);
                    }
                    break;
                case WHAT_MUSIC:
                    // Any positive value counts as sound on and picks the highlighted icon; 0 or
                    // less counts as off.
                    music = (int) msg.obj;
                    if (music > 0) {
                        mImgMusic.setImageResource(R.mipmap.ic_iplay_voice_select);
                    } else {
                        mImgMusic.setImageResource(R.mipmap.ic_iplay_voice);
                    }
                    break;
                case WHAT_PIU:
                    // Only the exact value 1 selects the highlighted piu icon; every other value
                    // shows the plain one.
                    int status2 = (int) msg.obj;
                    if (status2 == 1) {
                        mImgPiu.setImageResource(R.mipmap.ic_iplay_piu_select);
                    } else {
                        mImgPiu.setImageResource(R.mipmap.ic_iplay_piu);
                    }

                    break;
                case WHAT_WRITE_PIU:
                    // Sends one write and queues itself again 100 ms later, so holding the button
                    // repeats the write about ten times a second until piuOnTouchListener removes
                    // the queued message or onDestroy clears the handler.
                    BleManager.getInstance(baseActivity).writeOpenPiu();
                    mHandler.sendEmptyMessageDelayed(WHAT_WRITE_PIU, 100);
                    break;
            }
            return false;
        }
    });

    /**
     * Hold-to-repeat control. ACTION_DOWN starts the WHAT_WRITE_PIU loop in mHandler; ACTION_UP or
     * ACTION_CANCEL removes the next queued message, which ends the loop. Returning true keeps the
     * rest of the gesture, including the up event, coming to this listener.
     */
    private View.OnTouchListener piuOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    mHandler.sendEmptyMessage(WHAT_WRITE_PIU);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mHandler.removeMessages(WHAT_WRITE_PIU);
                    break;
            }
            return true;
        }
    };

    /**
     * Last animator set started by startAnimation or stopAnimation; each call replaces it.
     */
    private AnimatorSet mAnimatorSet;
    /**
     * True while a panel scale animation is running. startAnimation, stopAnimation and the two
     * panel buttons in onClick do nothing while it is set.
     */
    private boolean inAnim = false;
    private int isShowMode = 0;//0无动画，1mode，2vibration
    /**
     * Length in milliseconds of one scale step. Swapping from one panel to the other runs two
     * steps back to back, 600 ms in all.
     */
    private int animationDuration = 300;

    /**
     * Each close button records its own press in leftAction or rightAction before calling
     * exitIPlay, so pressing the second button while the first is still held finds both at 0 and
     * finishes the activity. Releasing sets the flag back to 1.
     */
    private View.OnTouchListener leftOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    leftAction = 0;
                    exitIPlay();
                    break;
                case MotionEvent.ACTION_UP:
                    leftAction = 1;
                    break;
            }
            return true;
        }
    };
    /**
     * Mirror of leftOnTouch for the right close button, using rightAction.
     */
    private View.OnTouchListener rightOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    rightAction = 0;
                    exitIPlay();
                    break;
                case MotionEvent.ACTION_UP:
                    rightAction = 1;
                    break;
            }
            return true;
        }
    };

    public SMPlayFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached because nearly every call below needs a BaseActivity, including
        // BleManager.getInstance and the activity's composite disposable.
        baseActivity = (BaseActivity) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.e("onResume()");
        // mSensor is null until initSensor runs from lazyLoad, and also on a device with no
        // accelerometer; in both cases resume registers nothing.
        if (mSensor != null) {
            //对传感器进行监听
            mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtil.e("onPause()");
        // Same null check as onResume, so pausing before lazyLoad has run does not touch the
        // sensor manager.
        if (null != mSensor) {
            //取消传感器的监听
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is registered only in init, so if lazyLoad never ran, unregisterReceiver
        // throws; the helper catches that.
        unregisterReceiver();
        // Clearing every pending message also stops a running WHAT_WRITE_PIU repeat loop.
        mHandler.removeCallbacksAndMessages(null);

        if (recorderVolumeManager != null) {
            recorderVolumeManager.cancelRecording();
        }

        // Leaving the screen sends the shutdown write whatever the current mode or speed.
        BleManager.getInstance(baseActivity).writeShutdown();
        ToastUtil.cancelToast();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only view lookup happens here. Listeners and data are set up in lazyLoad, so none of
        // these views react to input until it has run.
        View view = inflater.inflate(R.layout.fragment_sm, null);

        mLayoutBg = view.findViewById(R.id.iplay_layout_bg);
        mPlayView = view.findViewById(R.id.iplay_playView);
        mProgressSpeed = view.findViewById(R.id.iplay_progress_speed);
        mTxtMaxSpeed = view.findViewById(R.id.iplay_txt_max_speed);
        mTxtMinSpeed = view.findViewById(R.id.iplay_txt_min_speed);
        mTxtSpeed = view.findViewById(R.id.iplay_txt_speed);

        mLayoutModeBtn = view.findViewById(R.id.iplay_layout_mode_btn);
        mLayoutVibrateBtn = view.findViewById(R.id.iplay_layout_vibrate_btn);
        mLayoutMusicBtn = view.findViewById(R.id.iplay_layout_music_btn);
        mLayoutMicBtn = view.findViewById(R.id.iplay_layout_mic_btn);
        mLayoutShakeBtn = view.findViewById(R.id.iplay_layout_shake_btn);
        mLayoutPiuBtn = view.findViewById(R.id.iplay_layout_piu_btn);
        mImgMode = view.findViewById(R.id.iplay_img_mode);
        mImgVibrate = view.findViewById(R.id.iplay_img_vibrate);
        mImgMusic = view.findViewById(R.id.iplay_img_music);
        mImgMic = view.findViewById(R.id.iplay_img_mic);
        mImgShake = view.findViewById(R.id.iplay_img_shake);
        mImgPiu = view.findViewById(R.id.iplay_img_piu);
        mImgCloseLeft = view.findViewById(R.id.iplay_img_close_left);
        mImgCloseRight = view.findViewById(R.id.iplay_img_close_right);
        mLayoutMode = view.findViewById(R.id.iplay_layout_mode);
        mLayoutModeBorder = view.findViewById(R.id.iplay_layout_mode_border);
        mRecyclerMode = view.findViewById(R.id.iplay_recycler_mode);
        mLayoutVibration = view.findViewById(R.id.iplay_layout_vibration);
        mLayoutVibrationBorder = view.findViewById(R.id.iplay_layout_vibration_border);
        mRecyclerVibration = view.findViewById(R.id.iplay_recycler_vibration);
        mImgHeart = view.findViewById(R.id.iplay_img_heart);
        mImgCloseMode = view.findViewById(R.id.iplay_img_close_mode);
        mImgCloseVibration = view.findViewById(R.id.iplay_img_close_vibration);
        mLayoutArrowUp = view.findViewById(R.id.iplay_layout_arrow_up);
        mLayoutArrowDown = view.findViewById(R.id.iplay_layout_arrow_down);
        mLayoutVibrateArrowUp = view.findViewById(R.id.iplay_layout_vibrate_arrow_up);
        mLayoutVibrateArrowDown = view.findViewById(R.id.iplay_layout_vibrate_arrow_down);

        mViewTouch = view.findViewById(R.id.view_touch);
        mLayoutArrow = view.findViewById(R.id.layout_arrow);
        mArrowBoth = view.findViewById(R.id.arrow_both);
        mImgGesture = view.findViewById(R.id.img_gesture);
        mTxtSliding = view.findViewById(R.id.txt_sliding);

        mImgGestureLeft = view.findViewById(R.id.iplay_img_gesture_left);
        mImgGestureRight = view.findViewById(R.id.iplay_img_gesture_right);
        mTxtGestureTip = view.findViewById(R.id.iplay_txt_gesture_tip);

        layout_action = view.findViewById(R.id.layout_action);
        img_reversal = view.findViewById(R.id.img_reversal);

        mLayoutBattery = view.findViewById(R.id.layout_battery);
        mViewBattery = view.findViewById(R.id.view_battery);
        mImgBattery = view.findViewById(R.id.img_battery);
        mBgBattery = view.findViewById(R.id.bg_battery);

        LanguageUtil.setText(baseActivity, mTxtSliding, "slidingControlSpeed");
        LanguageUtil.setText(baseActivity, mTxtGestureTip, "exitGameNote");
        mPlayView.setProgressBar(mProgressSpeed);

        Glide.with(this).load(R.mipmap.bg_iplay).into(mLayoutBg);

        return view;
    }

    /**
     * 定义了数据预加载的操作（数据加载放在这里）
     */
    @Override
    protected void lazyLoad() {
        // init must run first: setListener attaches a listener to recorderVolumeManager, which
        // init creates.
        init();
        setListener();
    }

    /**
     * Builds the managers and adapters. Then, only when BleManager has a connected device, it
     * copies the product's lists and the device's last reported speed, mode, vibration, music,
     * battery and reversal state into the views. Each feature has its own try block, so a failure
     * in one still lets the others be set up.
     */
    private void init() {
        recorderVolumeManager = new RecorderVolumeManager();
        baseRequest = new RetrofitRequest();
        // Must run before the shake block below, which calls mBleSpeedUtil created in initSensor.
        initSensor();

        // Both lists use a two-column grid.
        mLayoutManager = new GridLayoutManager(baseActivity, 2);
        mRecyclerMode.setLayoutManager(mLayoutManager);
        mVibrationLayoutManager = new GridLayoutManager(baseActivity, 2);
        mRecyclerVibration.setLayoutManager(mVibrationLayoutManager);

        mModes = new ArrayList<>();
        mVibrationModes = new ArrayList<>();

        mAdapter = new IplayModeAdapter(baseActivity, mModes);
        mAdapter.setOnItemClickListener(new IplayModeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // position is the adapter's 0-based index into mModes. An empty or null command
                // sends nothing.
                String command = mModes.get(position).getmCommand();
                if (!TextUtils.isEmpty(command)) {
                    BleManager.getInstance(baseActivity).writeData(command);
                }
            }
        });
        mRecyclerMode.setAdapter(mAdapter);

        mVibrationAdapter = new IplayModeAdapter(baseActivity, mVibrationModes);
        mVibrationAdapter.setOnItemClickListener(new IplayModeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                String command = mVibrationModes.get(position).getmCommand();
                if (!TextUtils.isEmpty(command)) {
                    BleManager.getInstance(baseActivity).writeData(command);
                }
            }
        });
        mRecyclerVibration.setAdapter(mVibrationAdapter);

        // Without a connected device none of the feature buttons are adjusted and the layout's own
        // visibility stays.
        if (BleManager.getInstance(baseActivity).getmConnBleDevice() != null) {
            // Speed text and bar start from the device's last known speed.
            mTxtSpeed.setText(BleManager.getInstance(baseActivity).getmConnBleDevice().getSpeed() + "");
            mProgressSpeed.setProgress(BleManager.getInstance(baseActivity).getmConnBleDevice().getSpeed());
            if (MyApplication.getApplication().getmProductModel() != null) {
                if (mPlayView != null) {
                    // The product's slide setting goes to the play view; it is skipped when there
                    // is no product model.
                    mPlayView.setmScreenSpeed(MyApplication.getApplication().getmProductModel().getSlide());
                }
            }

            //Mode
            try {
                if (MyApplication.getApplication().getmProductModel() != null) {
                    if (MyApplication.getApplication().getmProductModel().getModes() != null) {
                        // Arrays.asList only wraps the product's array; addAll copies its elements
                        // into mModes, the list the adapter holds.
                        List<ProductModel.Mode> modes = Arrays.asList(MyApplication.getApplication().getmProductModel().getModes());
                        mModes.addAll(modes);

                        // A device mode of 3 selects the mode icon and adapter position 2; 0 or
                        // less leaves the icon and adapter untouched.
                        mode = BleManager.getInstance(baseActivity).getmConnBleDevice().getMode();
                        if (mode > 0) {
                            mImgMode.setImageResource(R.mipmap.ic_iplay_mode_select);
                            if (mAdapter != null) {
                                mAdapter.setClickPosition(mode - 1);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            //Vibrate
            try {
                if (MyApplication.getApplication().getmProductModel() != null
                        && MyApplication.getApplication().getmProductModel().getVibrations() != null) {
                    // The vibration button appears only when the product lists vibrations, and its
                    // selection follows the same 1-based rule as mode, with the plain icon for
                    // anything below 1.
                    mLayoutVibrateBtn.setVisibility(View.VISIBLE);
                    List<ProductModel.Mode> vibrations = Arrays.asList(MyApplication.getApplication().getmProductModel().getVibrations());
                    mVibrationModes.addAll(vibrations);

                    vibrationMode = BleManager.getInstance(baseActivity).getmConnBleDevice().getVibrationMode();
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
            //Music
            try {
                // The music button shows only when the product's music flag is exactly 1; the
                // device's music value above 0 then picks the highlighted icon.
                if (MyApplication.getApplication().getmProductModel() != null
                        && MyApplication.getApplication().getmProductModel().getMusic() == 1) {
                    mLayoutMusicBtn.setVisibility(View.VISIBLE);
                    music = BleManager.getInstance(baseActivity).getmConnBleDevice().getMusic();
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
            //Shake
            try {
                if (MyApplication.getApplication().getmProductModel() != null
                        && MyApplication.getApplication().getmProductModel().getShake() > 0) {
                    mLayoutShakeBtn.setVisibility(View.VISIBLE);
                } else {
                    // The shake flag is turned off as well as the button hidden, so it cannot stay
                    // on while there is no button to turn it off.
                    mBleSpeedUtil.setShake(false);
                    mLayoutShakeBtn.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            //PIU
            try {
                // The battery bar starts hidden and is shown only when the first device from
                // getFirstFunBleProduct reports a battery value of 0 or more.
                mLayoutBattery.setVisibility(View.GONE);
                if (BleManager.getInstance(baseActivity).hasPiuFunBle()) {
                    mLayoutPiuBtn.setVisibility(View.VISIBLE);
                    if (BleManager.getInstance(baseActivity).getFirstFunBleProduct() != null
                            && BleManager.getInstance(baseActivity).getFirstFunBleProduct().getConnBleDevice() != null
                            && BleManager.getInstance(baseActivity).getFirstFunBleProduct().getConnBleDevice().getBattery() > -1) {
                        mLayoutBattery.setVisibility(View.VISIBLE);
                        //动态计算电池宽度
                        mViewBattery.getViewTreeObserver()
                                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        mViewBattery.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                        ViewGroup.LayoutParams layoutParams = mImgBattery.getLayoutParams();
                                        // The battery value is used as tenths of the full bar: a
                                        // 200 px bar with battery 7 gives 200 * 0.7 = 140 px, and
                                        // the cast drops any fraction.
                                        int width = (int) (mViewBattery.getWidth()
                                                * (BleManager.getInstance(baseActivity)
                                                .getFirstFunBleProduct().getConnBleDevice().getBattery() / 10.0));
                                        if (width >= 0) {
                                            mImgBattery.setVisibility(View.VISIBLE);
                                        } else {
                                            mImgBattery.setVisibility(View.GONE);
                                        }
                                        layoutParams.width = width;
                                        mImgBattery.setLayoutParams(layoutParams);
                                    }
                                });
                    }
                } else {
                    mLayoutPiuBtn.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            //Reversal
            try {
                if (MyApplication.getApplication().getmProductModel() != null
                        && MyApplication.getApplication().getmProductModel().getReversal() == 1) {
                    // Any running rotation is cleared before showing the button; then both the
                    // animated and the static Y rotation match the device: reversal 1 means
                    // flipped to 180 degrees, anything else 0.
                    img_reversal.clearAnimation();
                    img_reversal.setVisibility(View.VISIBLE);
                    int reversal = BleManager.getInstance(baseActivity).getmConnBleDevice().getReversal();
                    if (reversal == 1) {
                        AnimUtil.rotate(img_reversal, 1);
                        img_reversal.setRotationY(180);
                    } else {
                        AnimUtil.rotate(img_reversal, 0);
                        img_reversal.setRotationY(0);
                    }
                } else {
                    img_reversal.clearAnimation();
                    img_reversal.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Prepares BleManager's write messages once the screen's state has been read.
        BleManager.getInstance(baseActivity).initWriteMessage();

        AnimUtil.translate(baseActivity, mImgGestureLeft);
        AnimUtil.translate(baseActivity, mImgGestureRight);

        // Sets the up and down arrows for the lists' starting scroll state.
        scrollModeHideImg();
        scrollVibrateHideImg();

        // Registered last, so when a broadcast is handled the lists, adapters and views it touches
        // already exist.
        registerReceiver();
    }

    /**
     * Pulses the heart between full size and 70 percent around its centre, 250 ms each way,
     * repeating until stopHeart clears it.
     */
    private void startHeart() {
        mImgHeart.setVisibility(View.VISIBLE);
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.7f, 1.0f, 0.7f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(250);
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setRepeatCount(-1);
        scaleAnimation.setRepeatMode(Animation.REVERSE);
        mImgHeart.startAnimation(scaleAnimation);
    }

    /**
     * Does nothing when the heart is already hidden, so repeated WHAT_HIDE_HEART messages have no
     * further effect.
     */
    private void stopHeart() {
        if (mImgHeart.getVisibility() == View.VISIBLE) {
            mImgHeart.clearAnimation();
            mImgHeart.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on every touch of the touch overlay. Each hint is removed only if still visible, so
     * after the first touch later calls change nothing. Clearing the arrow's value listener also
     * stops it from rotating mImgGesture.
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

    /**
     * The close, piu and reversal controls use touch listeners because they act on press and
     * release separately; the other controls go through this fragment's onClick.
     */
    private void setListener() {
        mImgCloseLeft.setOnTouchListener(leftOnTouch);
        mImgCloseRight.setOnTouchListener(rightOnTouch);

        mLayoutModeBtn.setOnClickListener(this);
        mLayoutVibrateBtn.setOnClickListener(this);
        mLayoutMusicBtn.setOnClickListener(this);
        mLayoutMicBtn.setOnClickListener(this);
        mLayoutShakeBtn.setOnClickListener(this);
        mLayoutPiuBtn.setOnTouchListener(piuOnTouchListener);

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

        mViewTouch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideGestureTip();
                // Returning false leaves the touch unconsumed, so the view's normal touch handling
                // still runs after the hints are hidden.
                return false;
            }
        });
        // Rechecks the up and down arrows after every scroll step.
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
                // Clamps the reported value to 0..100: a move reporting 130 becomes 100 and -5
                // becomes 0.
                LogUtil.e("onMoveChange speed:" + speed);
                if (speed >= 100) {
                    speed = 100;
                } else if (speed <= 0) {
                    speed = 0;
                }

                // Writes only when the clamped speed differs from the progress bar, or is 0 so a
                // stop is always sent. Any such write is manual speed, so the mode icon resets and
                // a selected mode is cleared to 0.
                if (speed != mProgressSpeed.getProgress() || speed == 0) {
                    mImgMode.setImageResource(R.mipmap.ic_iplay_mode);
                    if (mode != 0) {
                        mode = 0;
                        if (mAdapter != null) {
                            mAdapter.setClickPosition(mode - 1);
                        }
                    }
                    BleManager.getInstance(baseActivity).writeSpeed(speed);
                }
            }
        });

        mArrowBoth.setOnValueListener(new BothWayArrowView.OnValueListener() {
            @Override
            public void onValueChange(float value) {
                // The value times -45 gives the gesture image's rotation in degrees: value 1 turns
                // it 45 degrees counter-clockwise, value -1 45 degrees clockwise.
                mImgGesture.setRotation(value * 45 * (-1));
            }
        });

        recorderVolumeManager.setOnMicStatusListener(new RecorderVolumeManager.OnMicStatusListener() {
            @Override
            public void onMicAmplitude(double db) {
                // Loudness maps to speed as (db - 55) * 2, clamped to 0..100: 80 dB gives 50, 50
                // dB gives 0, and 110 dB gives 110, cut to 100. A write is skipped when the device
                // already reports that speed; with no connected device it is always attempted.
                LogUtil.i("分贝db:" + db);
                double amplitude = db - 55;
                if (amplitude < 0) {
                    amplitude = 0;
                }
                int speed = (int) (amplitude * 2);
                if (speed > 100) {
                    speed = 100;
                }

                BleDeviceModel bleDeviceModel = BleManager.getInstance(baseActivity).getmConnBleDevice();
                if (bleDeviceModel == null || speed != bleDeviceModel.getSpeed()) {
                    BleManager.getInstance(baseActivity).writeSpeed(speed);
                }
            }
        });

        // Press-and-hold reversal: down flips the icon to 180 degrees and sends the open write, up
        // flips it back and sends the close write. Returning true keeps the up event coming to
        // this listener.
        img_reversal.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        LogUtil.e("ACTION_DOWN");
                        AnimUtil.rotate(v, 1);
                        v.setRotationY(180);
                        BleManager.getInstance(baseActivity).writeOpenReversal();
                        break;
                    case MotionEvent.ACTION_UP:
                        LogUtil.e("ACTION_UP");
                        AnimUtil.rotate(v, 0);
                        v.setRotationY(0);
                        BleManager.getInstance(baseActivity).writeCloseReversal();
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Registering here starts sensor events as soon as lazyLoad runs, without waiting for the next
     * onResume. getDefaultSensor gives null when the device has no accelerometer, which is why
     * onResume and onPause check mSensor.
     */
    private void initSensor() {
        //获取传感器管理者
        mSensorManager = (SensorManager) baseActivity.getSystemService(Context.SENSOR_SERVICE);
        //获取传感器类型
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        //对传感器进行监听
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_UI);

        mBleSpeedUtil = new BleSpeedUtil(baseActivity);
    }

    /**
     * 滑动隐藏 indicator 图片
     */
    private void scrollModeHideImg() {
        //是否可以向上或向下滑动 true-可以滑动 false-滑动到头部
        boolean down = mRecyclerMode.canScrollVertically(1);
        // canScrollVertically(1) is false at the bottom and canScrollVertically(-1) at the top.
        // Each arrow is made INVISIBLE at its end, keeping its space in the layout, and shown
        // again only if it was INVISIBLE, so an arrow that is GONE stays gone.
        if (!down) {
            LogUtil.e("direction 1: false 滑动到底部");
            mLayoutArrowDown.setVisibility(View.INVISIBLE);
        } else {
            LogUtil.e("direction 1: true");
            if (mLayoutArrowDown.getVisibility() == View.INVISIBLE) {
                mLayoutArrowDown.setVisibility(View.VISIBLE);
            }
        }
        boolean up = mRecyclerMode.canScrollVertically(-1);
        if (!up) {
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
     * 滑动隐藏 indicator 图片
     */
    private void scrollVibrateHideImg() {
        //是否可以向上或向下滑动 true-可以滑动 false-滑动到头部
        boolean down = mRecyclerVibration.canScrollVertically(1);
        // Same rules as scrollModeHideImg, applied to the vibration list's arrows.
        if (!down) {
            LogUtil.e("direction 1: false 滑动到底部");
            mLayoutVibrateArrowDown.setVisibility(View.INVISIBLE);
        } else {
            LogUtil.e("direction 1: true");
            if (mLayoutVibrateArrowDown.getVisibility() == View.INVISIBLE) {
                mLayoutVibrateArrowDown.setVisibility(View.VISIBLE);
            }
        }
        boolean up = mRecyclerVibration.canScrollVertically(-1);
        if (!up) {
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
     * Brings the panels in line with isShowMode: 0 closes whichever are open, 1 opens the mode
     * panel and closes vibration, 2 the reverse. It is called from animation end handlers only
     * when isShowMode changed while that animation ran.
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
     * The dialog explains the microphone request while the system prompt is up; it is dismissed
     * when the permission result arrives.
     */
    private void showTopNotificationDialog() {
        mTopNotificationDialog = new TopNotificationDialog(baseActivity,
                "mic", "micPermissionExplanation");
        mTopNotificationDialog.show();
    }

    /**
     * With the permission already granted the mic toggles at once. Otherwise the request result
     * decides: granted toggles it, denied with the rationale flag only logs, and a permanent
     * denial offers a dialog whose button opens this app's page in system settings.
     */
    private void initRecordPermission() {
        if (ContextCompat.checkSelfPermission(baseActivity,
                android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            startMicClick();
        } else {
            showTopNotificationDialog();

            Disposable disposable = new RxPermissions(this).requestEachCombined(android.Manifest.permission.RECORD_AUDIO)
                    .subscribe(permission -> {
                        if (permission.granted) {
                            // 用户已经同意该权限
                            LogUtil.e("获取权限成功");
                            startMicClick();
                        } else if (permission.shouldShowRequestPermissionRationale) {
                            // 用户拒绝了该权限，没有选中『不再询问』（Never ask again）,那么下次再次启动时，还会提示请求权限的对话框
                            LogUtil.e("获取权限失败，但是用户没有勾选“不再询问”");
                        } else {
                            // 用户拒绝了该权限，并且选中『不再询问』（全局 Never ask again 选项被开启的情况除外）
                            LogUtil.e("权限申请失败，用户勾选了“不再询问”");
                            DialogUtil.showConfirmDialog(baseActivity, "prompt", "voicePermissions", null,
                                    "open", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent();
                                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            Uri uri = Uri.parse("package:" + baseActivity.getPackageName());
                                            intent.setData(uri);
                                            startActivity(intent);
                                            DialogUtil.dismissDialog();
                                        }
                                    });
                        }

                        if (mTopNotificationDialog != null && mTopNotificationDialog.isShowing()) {
                            mTopNotificationDialog.dismiss();
                        }
                    });
            // The subscription joins the activity's composite disposable, if that is still open,
            // so it is released along with the activity.
            if (((BaseActivity) baseActivity).mCompositeDisposable != null && !((BaseActivity) baseActivity).mCompositeDisposable.isDisposed()) {
                ((BaseActivity) baseActivity).mCompositeDisposable.add(disposable);
            }
        }
    }

    /**
     * Each call flips the mic state. Turning it off stops recording and writes speed 0, so the
     * device does not keep the last speed set from loudness.
     */
    private void startMicClick() {
        isMicMode = !isMicMode;
        if (isMicMode) {
            mImgMic.setImageResource(R.mipmap.ic_iplay_mic_select);
            recorderVolumeManager.startRecording();
        } else {
            mImgMic.setImageResource(R.mipmap.ic_iplay_mic);
            recorderVolumeManager.stopRecording();
            BleManager.getInstance(baseActivity).writeSpeed(0);
        }
    }

    /**
     * Opens layout1 by scaling it from 0 to 1. If layout2 is visible it is first scaled down to 0
     * and set GONE, and only then does layout1 grow, all in one AnimatorSet. Returns at once while
     * inAnim is set.
     */
    private void startAnimation(FrameLayout layout1, FrameLayout layout2) {
        if (inAnim)
            return;

        // Snapshot of the requested panel. If a tap or device message changes isShowMode while
        // this animation runs, the end handler calls initModeShow to follow the newer request.
        int isShowModeTemp = isShowMode;
        final ObjectAnimator layout1_X = ObjectAnimator.ofFloat(layout1, "scaleX", 0, 1);
        final ObjectAnimator layout1_Y = ObjectAnimator.ofFloat(layout1, "scaleY", 0, 1);
        layout1_X.setDuration(animationDuration);
        layout1_Y.setDuration(animationDuration);
        layout1_X.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                inAnim = true;
                // layout1 becomes VISIBLE only when its own scale-up starts, so during a swap it
                // stays hidden while layout2 shrinks.
                layout1.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                inAnim = false;
                if (isShowModeTemp != isShowMode) {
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

        if (layout2 != null && layout2.getVisibility() == View.VISIBLE) {
            final ObjectAnimator mLayout2X = ObjectAnimator.ofFloat(layout2, "scaleX", 1, 0);
            final ObjectAnimator mLayout2Y = ObjectAnimator.ofFloat(layout2, "scaleY", 1, 0);
            mLayout2X.setDuration(animationDuration);
            mLayout2Y.setDuration(animationDuration);
            mLayout2X.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    inAnim = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    inAnim = false;
                    layout2.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            // Order: layout2's X and Y shrink together, then layout1's X and Y grow together. With
            // a 300 ms duration the swap lasts 600 ms.
            mAnimatorSet = new AnimatorSet();
            mAnimatorSet.play(mLayout2X).with(mLayout2Y);
            mAnimatorSet.play(mLayout2X).before(layout1_X);
            mAnimatorSet.play(layout1_X).with(layout1_Y);
            mAnimatorSet.start();
        } else {
            // With no panel to close, nothing starts when layout1 is already open, so an open
            // panel is not replayed from size 0.
            if (layout1.getVisibility() != View.VISIBLE) {
                mAnimatorSet = new AnimatorSet();
                mAnimatorSet.playTogether(layout1_X, layout1_Y);
                mAnimatorSet.start();
            }
        }
    }

    /**
     * Shrinks the panel from full size to 0 on both axes and sets it GONE at the end; ignored
     * while another panel animation runs.
     */
    private void stopAnimation(FrameLayout layout) {
        if (inAnim)
            return;

        int isShowModeTemp = isShowMode;
        final ObjectAnimator layout_X = ObjectAnimator.ofFloat(layout, "scaleX", 1, 0);
        final ObjectAnimator layout_Y = ObjectAnimator.ofFloat(layout, "scaleY", 1, 0);
        layout_X.setDuration(animationDuration);
        layout_Y.setDuration(animationDuration);

        layout_X.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                inAnim = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                inAnim = false;
                layout.setVisibility(View.GONE);
                if (isShowModeTemp != isShowMode) {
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
        mAnimatorSet.playTogether(layout_X, layout_Y);
        mAnimatorSet.start();
    }

    /**
     * Clears any running animation, then loads the exit shake fresh each time; setFillAfter keeps
     * its final state.
     */
    public void shakeAnimation(View view) {//左右抖动
        view.clearAnimation();
        Animation shakeAnimation = AnimationUtils.loadAnimation(baseActivity,
                R.anim.iplay_exit_anim);
        shakeAnimation.reset();
        shakeAnimation.setFillAfter(true);
        view.startAnimation(shakeAnimation);
    }

    /**
     * Called on each close-button press after that button's flag is set to 0. With both flags 0
     * the activity finishes. Otherwise the button not being held is shaken and the exit hint
     * shown: pressing only the left sets leftAction 0, leaves rightAction 1, and shakes the right
     * button.
     */
    private void exitIPlay() {
        if (leftAction == 0 && rightAction == 0) {
            baseActivity.finish();
        }
        if (leftAction == 1) {
            LogUtil.e("onTouch 左抖动");
            shakeAnimation(mImgCloseLeft);
            String um = LanguageUtil.getLanguageByKey(baseActivity, "exitGameNote");
            ToastUtil.showShortToastCenter(baseActivity, um);
        }
        if (rightAction == 1) {
            LogUtil.e("onTouch 右抖动");
            shakeAnimation(mImgCloseRight);
            String um = LanguageUtil.getLanguageByKey(baseActivity, "exitGameNote");
            ToastUtil.showShortToastCenter(baseActivity, um);
        }
    }


    /**
     * State for onSensorChanged. triggerTime is the second of the last strong shake sample and
     * shakeCount counts strong samples in that second; reversalTime is the second that
     * reversalCount and recoverCount belong to.
     */
    private long triggerTime = 0;
    private long triggerLastTime = 0;
    private int shakeCount = 0;
    private long reversalTime = 0;
    private int reversalCount = 0;
    private int recoverCount = 0;

    /**
     * Runs for each accelerometer sample while registered. It drives three gestures: shaking sends
     * the climax write and starts the heart, turning the phone face down stops output, and turning
     * it back up restores output from mode, vibrationMode, music and the progress bar.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // 判断事件类型是否为加速度计变化
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // 获取加速度计三方向的加速度值
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            // Both values are whole seconds since the epoch, so all counters below work in
            // one-second buckets.
            long time = System.currentTimeMillis() / 1000;
            long timeSecond = System.currentTimeMillis() / 1000;

            // 当X轴或Y轴加速度大于等于20m/s²时触发效果
            mBleSpeedUtil.shakeSpeed(x, y, z);
            // The three branches exclude one another: a strong X or Y sample never counts toward
            // turning over, even when Z also reads face down.
            if ((Math.abs(x) >= 20 || Math.abs(y) >= 20)) {
                if (MyApplication.getApplication().getmProductModel() != null
                        && MyApplication.getApplication().getmProductModel().getClimax() == 1) {
                    // A strong sample in the same second as the previous one adds to shakeCount;
                    // one in a new second resets it to 0. The first strong sample of a second only
                    // sets triggerTime, so the fourth in that second reaches 3 and triggers, and
                    // each further one in that second triggers again.
                    if (triggerTime == time) {
                        shakeCount += 1;
                        if (shakeCount >= 3) {
                            LogUtil.e("Sensor value 摇晃");
                            recoverCount = 0;
                            isReversal = false;
                            // The open write depends on the device code string: one specific code
                            // uses writeOpenClimax and every other code uses writeOpenClimax01.
                            if ("1003".equals(MyApplication.getApplication().getDeviceCode())) {
                                BleManager.getInstance(baseActivity).writeOpenClimax();
                            } else {
                                BleManager.getInstance(baseActivity).writeOpenClimax01();
                            }
                            startHeart();

                            triggerLastTime = time + 5;
                        }
                    } else {
                        shakeCount = 0;
                    }
                    triggerTime = time;
                }
            } else if (z > -10 && z <= -9) {
                //翻转启动
                reversalCount += 1;
                // Four face-down samples within one second put the screen in the reversed state:
                // speed 0 is written at once, vibration closed 100 ms later and sound 200 ms
                // later. isReversal keeps this from repeating while the phone stays down.
                if (reversalCount >= 4) {
                    recoverCount = 0;
                    if (!isReversal) {
                        LogUtil.e("Sensor value 翻转翻转翻转");
                        isReversal = true;
                        BleManager.getInstance(baseActivity).writeSpeed(0);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BleManager.getInstance(baseActivity).writeCloseVibrate();
                            }
                        }, 100);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BleManager.getInstance(baseActivity).writeCloseVoice();
                            }
                        }, 200);
                    }
                }
            } else if (z > -1) {
                //翻转恢复
                recoverCount += 1;
                // Four samples with Z above -1 within one second undo a reversal. With no mode,
                // the progress bar's speed is resent; with mode n, the n-th command from mModes is
                // sent, or writeSpeedMode(n) when the list has fewer than n items.
                if (recoverCount >= 4) {
                    reversalCount = 0;
                    if (isReversal) {
                        LogUtil.e("Sensor value 翻转恢复");
                        isReversal = false;

                        if (mode <= 0) {
                            BleManager.getInstance(baseActivity).writeSpeed(mProgressSpeed.getProgress());
                        } else {
                            if (mModes.size() >= mode) {
                                // mode 2 sends the command stored at index 1.
                                BleManager.getInstance(baseActivity).writeData(mModes.get(mode - 1).getmCommand());
                            } else {
                                BleManager.getInstance(baseActivity).writeSpeedMode(mode);
                            }
                        }

                        // Vibration and sound are resent 100 and 200 ms later only if they were
                        // on; the vibration runnable checks its index again because vibrationMode
                        // may change before it runs.
                        if (vibrationMode > 0) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (vibrationMode > 0 && mVibrationModes.size() >= vibrationMode) {
                                        BleManager.getInstance(baseActivity).writeData(mVibrationModes.get(vibrationMode - 1).getmCommand());
                                    }
                                }
                            }, 100);
                        }
                        if (music > 0) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    BleManager.getInstance(baseActivity).writeOpenVoice();
                                }
                            }, 200);
                        }
                    }
                }
            }

            // Runs after the checks, so the first sample of a new second is counted with the
            // previous second's total and may complete it; then both counters drop to 0 and the
            // new second starts from zero.
            if (reversalTime != timeSecond) {
                reversalTime = timeSecond;
                reversalCount = 0;
                recoverCount = 0;
            }
        }
    }

    /**
     * Accuracy changes are not used.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * The two panel buttons set isShowMode before animating so a running animation's end handler
     * can follow the latest choice; taps during an animation are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iplay_layout_mode_btn:
                if (!inAnim) {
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
                if (!inAnim) {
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
            // This click only sends the open or close write; the music icon and the music field
            // change only when a WHAT_MUSIC message is handled.
            case R.id.iplay_layout_music_btn:
                if (music > 0) {
                    BleManager.getInstance(baseActivity).writeCloseVoice();
                } else {
                    BleManager.getInstance(baseActivity).writeOpenVoice();
                }
                break;
            case R.id.iplay_layout_mic_btn:
                initRecordPermission();
                break;
            // The shake on/off state lives only in mBleSpeedUtil; the icon mirrors it.
            case R.id.iplay_layout_shake_btn:
                if (mBleSpeedUtil.isShake()) {
                    mBleSpeedUtil.setShake(false);
                    mImgShake.setImageResource(R.mipmap.ic_iplay_shake);
                } else {
                    mBleSpeedUtil.setShake(true);
                    mImgShake.setImageResource(R.mipmap.ic_iplay_shake_select);
                }
                break;
            case R.id.iplay_layout_piu_btn:
                BleManager.getInstance(baseActivity).writeOpenPiu();
                break;

            // Clearing the mode resends the progress bar's speed as plain speed and sets mode to
            // 0, which is adapter position -1.
            case R.id.iplay_img_close_mode:
                BleManager.getInstance(baseActivity).writeSpeed(mProgressSpeed.getProgress());
                mode = 0;
                mImgMode.setImageResource(R.mipmap.ic_iplay_mode);
                if(mAdapter != null){
                    mAdapter.setClickPosition(mode - 1);
                }
                break;
            // Clears the vibration selection locally after the close write; the icon itself
            // changes only when a WHAT_VIBRATION or WHAT_VIBRATION_MODE message is handled.
            case R.id.iplay_img_close_vibration:
                BleManager.getInstance(baseActivity).writeCloseVibrate();
                vibrationMode = 0;
                if(mVibrationAdapter != null){
                    mVibrationAdapter.setClickPosition(vibrationMode - 1);
                }
                break;
            // A tap on either panel's background closes whichever panels are open, without
            // changing isShowMode.
            case R.id.iplay_layout_mode:
            case R.id.iplay_layout_vibration:
                if (mLayoutMode.getVisibility() == View.VISIBLE) {
                    stopAnimation(mLayoutMode);
                }
                if (mLayoutVibration.getVisibility() == View.VISIBLE) {
                    stopAnimation(mLayoutVibration);
                }
                break;
            // The arrows jump to the first or last item; lists with one item or fewer are left
            // alone.
            case R.id.iplay_layout_arrow_up:
                if (mRecyclerMode != null) {
                    if (mAdapter.getItemCount() > 1) {
                        mRecyclerMode.smoothScrollToPosition(0);
                    }
                }
                break;
            case R.id.iplay_layout_arrow_down:
                if (mRecyclerMode != null) {
                    if (mAdapter.getItemCount() > 1) {
                        mRecyclerMode.smoothScrollToPosition(mAdapter.getItemCount() - 1);
                    }
                }
                break;
            case R.id.iplay_layout_vibrate_arrow_up:
                if (mRecyclerVibration != null) {
                    if (mVibrationAdapter.getItemCount() > 1) {
                        mRecyclerVibration.smoothScrollToPosition(0);
                    }
                }
                break;
            case R.id.iplay_layout_vibrate_arrow_down:
                if (mRecyclerVibration != null) {
                    if (mVibrationAdapter.getItemCount() > 1) {
                        mRecyclerVibration.smoothScrollToPosition(mVibrationAdapter.getItemCount() - 1);
                    }
                }
                break;
        }
    }

    private void unregisterReceiver() {
        try {
            baseActivity.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Listens for two in-app actions, a product-info update and received device data.
     * RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching it.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.melnotra.melnotra_zh.action.product_info");
        filter.addAction("com.melnotra.melnotra_zh.action.ble.rece.data");
        baseActivity.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Runs on the main thread. It either reloads product data or routes device data by its bleType
     * extra, passing bleData0 as the case selector and bleData1 as the value to initBleAAData or
     * initBleCCData. Other types are ignored.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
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
                if ("AA".equals(bleType)) {
                    initBleAAData(bleData0, bleData1);
                } else if ("CA".equals(bleType) || "CC".equals(bleType)) {
                    initBleCCData(bleData0, bleData1);
                }
            }
        }
    };

    /**
     * bleType here holds the bleData0 extra and selects the case; bleData holds bleData1, read as
     * hex where a number is needed. View changes go through mHandler messages, and parse failures
     * are caught per case and only printed.
     */
    private void initBleAAData(String bleType, String bleData) {
        switch (bleType) {
            case "01":
                try {
                    // The heart is shown only when bleData is exactly A1 and the product's climax
                    // flag is 1.
                    if ("A1".equals(bleData)) {
                        if (MyApplication.getApplication().getmProductModel() != null) {
                            if (MyApplication.getApplication().getmProductModel().getClimax() == 1) {
                                //显示心跳动画
                                mHandler.sendEmptyMessage(WHAT_SHOW_HEART);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "02":
                // Hides the heart, then queues three resets in order: speed 0, vibration cleared,
                // music off.
                mHandler.sendEmptyMessage(WHAT_HIDE_HEART);
                try {
                    Message message1 = new Message();
                    message1.what = WHAT_SPEED;
                    message1.obj = 0;
                    mHandler.sendMessage(message1);

                    Message message2 = new Message();
                    message2.what = WHAT_VIBRATION;
                    message2.obj = 0;
                    mHandler.sendMessage(message2);

                    Message message3 = new Message();
                    message3.what = WHAT_MUSIC;
                    message3.obj = 0;
                    mHandler.sendMessage(message3);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "03":
            case "04":
                mHandler.sendEmptyMessage(WHAT_HIDE_HEART);
                try {
                    // bleData is read as hex: 32 gives 50, and FF gives 255, which is clamped to
                    // 100. A non-hex value throws and is only printed.
                    int speed = Integer.valueOf(bleData, 16);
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
            case "05":
                mHandler.sendEmptyMessage(WHAT_HIDE_HEART);
                try {
                    // The parsed mode goes to WHAT_MODE unchanged, where 0 or less resets the mode
                    // icon.
                    int mode = Integer.valueOf(bleData, 16);
                    Message message = new Message();
                    message.what = WHAT_MODE;
                    message.obj = mode;
                    mHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "06":
                try {
                    int vibrationMode = 0;
                    // For one specific device code, a value of 00 shows the heart instead; the
                    // break leaves the switch, so no WHAT_VIBRATION_MODE message is sent.
                    if ("1003".equals(MyApplication.getApplication().getDeviceCode())) {
                        if ("00".equals(bleData)) {
                            mHandler.sendEmptyMessage(WHAT_SHOW_HEART);
                            break;
                        }
                    }
                    vibrationMode = Integer.valueOf(bleData, 16);
                    Message message = new Message();
                    message.what = WHAT_VIBRATION_MODE;
                    message.obj = vibrationMode;
                    mHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "07":
                try {
                    if (MyApplication.getApplication().getmProductModel() != null) {
                        // Music updates are dropped unless the product's music flag is 1.
                        if (MyApplication.getApplication().getmProductModel().getMusic() == 1) {
                            Message message = new Message();
                            message.what = WHAT_MUSIC;
                            message.obj = Integer.valueOf(bleData, 16);
                            mHandler.sendMessage(message);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Same routing as initBleAAData for the CA and CC types, without heart handling. Here case 01
     * carries a music state and 0B the piu state.
     */
    private void initBleCCData(String bleType, String bleData) {
        switch (bleType) {
            case "05":
                try {
                    int mode = Integer.valueOf(bleData, 16);
                    Message message = new Message();
                    message.what = WHAT_MODE;
                    message.obj = mode;
                    mHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "01":
                try {
                    Message message = new Message();
                    // Only B0 and B1 are mapped, to off and on; any other value sends nothing.
                    if ("B0".equals(bleData)) {
                        message.what = WHAT_MUSIC;
                        message.obj = 0;
                        mHandler.sendMessage(message);
                    } else if ("B1".equals(bleData)) {
                        message.what = WHAT_MUSIC;
                        message.obj = 1;
                        mHandler.sendMessage(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "02":
                try {
                    Message message1 = new Message();
                    message1.what = WHAT_SPEED;
                    message1.obj = 0;
                    mHandler.sendMessage(message1);

                    Message message2 = new Message();
                    message2.what = WHAT_VIBRATION;
                    message2.obj = 0;
                    mHandler.sendMessage(message2);

                    Message message3 = new Message();
                    message3.what = WHAT_MUSIC;
                    message3.obj = 0;
                    mHandler.sendMessage(message3);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "03":
                try {
                    int speed = Integer.valueOf(bleData, 16);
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
                try {
                    // Parsed and clamped like speed and attached as msg.obj; the WHAT_VIBRATION
                    // branch then resets the vibration selection and closes its panel.
                    int speed = Integer.valueOf(bleData, 16);
                    if (speed > 100) {
                        speed = 100;
                    } else if (speed < 0) {
                        speed = 0;
                    }
                    Message message = new Message();
                    message.what = WHAT_VIBRATION;
                    message.obj = speed;
                    mHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "06":
                try {
                    int vibrationMode = Integer.valueOf(bleData, 16);
                    Message message = new Message();
                    message.what = WHAT_VIBRATION_MODE;
                    message.obj = vibrationMode;
                    mHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "0B":
                try {
                    // WHAT_PIU highlights the piu icon only for the value 1, which is what 01
                    // parses to.
                    int piu = Integer.valueOf(bleData, 16);
                    Message message = new Message();
                    message.what = WHAT_PIU;
                    message.obj = piu;
                    mHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Reloads what depends on the product model when a new one is announced. Unlike init it does
     * not read the device's saved mode, vibration, music or reversal state: lists are refilled,
     * adapters refreshed, arrows rechecked, reversal shown unflipped and feature buttons shown or
     * hidden by the model's flags. A null model leaves the screen unchanged.
     */
    private void initProductData() {
        ProductModel productModel = MyApplication.getApplication().getmProductModel();
        LogUtil.e("BleManager 初始化：" + productModel);
        if (productModel == null)
            return;

        if (mPlayView != null) {
            mPlayView.setmScreenSpeed(productModel.getSlide());
        }
        // Cleared in place because the adapter holds this same list; notifyDataSetChanged then
        // redraws it, empty when the model has no modes.
        mModes.clear();
        if (productModel.getModes() != null) {
            List<ProductModel.Mode> modes = Arrays.asList(productModel.getModes());
            mModes.addAll(modes);
        }
        mAdapter.notifyDataSetChanged();
        scrollModeHideImg();

        mVibrationModes.clear();
        if (productModel.getVibrations() != null) {
            mLayoutVibrateBtn.setVisibility(View.VISIBLE);
            List<ProductModel.Mode> vibrations = Arrays.asList(productModel.getVibrations());
            mVibrationModes.addAll(vibrations);
        } else {
            mLayoutVibrateBtn.setVisibility(View.GONE);
        }
        mVibrationAdapter.notifyDataSetChanged();
        scrollVibrateHideImg();

        if (productModel.getMusic() == 1) {
            mLayoutMusicBtn.setVisibility(View.VISIBLE);
        } else {
            mLayoutMusicBtn.setVisibility(View.GONE);
        }

        // As in init, hiding the shake button also turns the shake flag off.
        if (productModel.getShake() > 0) {
            mLayoutShakeBtn.setVisibility(View.VISIBLE);
        } else {
            mBleSpeedUtil.setShake(false);
            mLayoutShakeBtn.setVisibility(View.GONE);
        }

        // The reversal button is always reset to the unflipped state here, whatever the device
        // last reported.
        if (productModel.getReversal() == 1) {
            img_reversal.clearAnimation();
            img_reversal.setVisibility(View.VISIBLE);
            AnimUtil.rotate(img_reversal, 0);
            img_reversal.setRotationY(0);
        } else {
            img_reversal.clearAnimation();
            img_reversal.setVisibility(View.GONE);
        }

        // Battery handling repeats init's: hidden unless the first device reports a battery value
        // of 0 or more, with the width set once after layout.
        mLayoutBattery.setVisibility(View.GONE);
        if (BleManager.getInstance(baseActivity).hasPiuFunBle()) {
            mLayoutPiuBtn.setVisibility(View.VISIBLE);
            if (BleManager.getInstance(baseActivity).getFirstFunBleProduct() != null
                && BleManager.getInstance(baseActivity).getFirstFunBleProduct().getConnBleDevice() != null
                    && BleManager.getInstance(baseActivity).getFirstFunBleProduct().getConnBleDevice().getBattery() > -1) {
                mLayoutBattery.setVisibility(View.VISIBLE);
                //动态计算电池宽度
                mViewBattery.getViewTreeObserver()
                        .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                mViewBattery.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                ViewGroup.LayoutParams layoutParams = mImgBattery.getLayoutParams();
                                // Same tenths rule as init: a 300 px bar with battery 4 gives 300
                                // * 0.4 = 120 px.
                                int width = (int) (mViewBattery.getWidth()
                                        * (BleManager.getInstance(baseActivity)
                                        .getFirstFunBleProduct().getConnBleDevice().getBattery() / 10.0));
                                if (width >= 0) {
                                    mImgBattery.setVisibility(View.VISIBLE);
                                } else {
                                    mImgBattery.setVisibility(View.GONE);
                                }
                                layoutParams.width = width;
                                mImgBattery.setLayoutParams(layoutParams);
                            }
                        });
            }
        } else {
            mLayoutPiuBtn.setVisibility(View.GONE);
        }
    }
}
