/*
 * Runs a full-screen play screen for a connected Bluetooth device. User gestures, the phone's
 * microphone and its accelerometer become speed, mode, position, stroke-range and smoothness
 * writes through BleManager, and device reports arrive as broadcasts that update the same widgets.
 * Broadcast packets and replayed device state become Message objects, whose what code picks the
 * field (1 run mode, 3 speed, 4 mode, 7 and 8 start and end, 9 smoothness, 10 position, 11 piu
 * state), and mHandler applies them. lazyLoad must build helpers in init before setListener
 * attaches listeners to them. Shared fields such as mSpeed, mMode, mSafeMax, mPositionStart and
 * mPositionEnd hold the last known values, and several listeners read them to clamp or restore
 * what is sent.
 */
package com.melnotra.melnotra_zh.fragment.playui;

import android.Manifest;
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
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
 * Implements the click and accelerometer callbacks itself; the touch listeners are kept in fields
 * so setListener can attach them after lazy loading.
 */
public class CC_SMSPlayFragment extends LazyLoadFragment implements View.OnClickListener, SensorEventListener {

    /**
     * Host activity, cast once in onCreate and used as the Context for BleManager, dialogs,
     * language lookups and receiver registration, so it must be set before lazyLoad runs.
     */
    private BaseActivity baseActivity;
    private RelativeLayout iplay_layout;
    private ImageView iplay_layout_bg;
    private ImageView img_run_mode;
    private FrameLayout iplay_layout_mic_btn;
    private ImageView iplay_img_mic;
    private FrameLayout iplay_layout_mode_btn;
    private ImageView iplay_img_mode;
    private TextView txt_speed_label;
    private TextView txt_speed;
    private ProgressBar progress_speed;
    private FrameLayout layout_speed_max;
    private TextView txt_speed_max;
    private TextView txt_position_label;
    private TextView txt_position;
    private ProgressBar progress_position;
    private ConstraintLayout layout_position_max;
    private TextView txt_position_max;
    private ConstraintLayout layout_position_min;
    private TextView txt_position_min;
    private TextView txt_smooth_label;
    private TextView txt_smooth;
    private CustomSeekbar seek_smooth;
    /**
     * Swipe surface for speed; it is given progress_speed and accepts touch only while run mode is
     * on (message 1 with 160).
     */
    private PlayView_Four iplay_playView;
    private FrameLayout iplay_layout_touch_position;
    private ImageView iplay_img_position;
    private FrameLayout iplay_layout_mode;
    private RecyclerView iplay_recycler_mode;
    private FrameLayout iplay_layout_arrow_up;
    private FrameLayout iplay_layout_arrow_down;
    private ImageView iplay_img_close_mode;
    private ImageView img_close_left;
    private ImageView img_close_right;
    private ImageView img_gesture_left;
    private ImageView img_gesture_right;
    private TextView txt_gesture_tip;
    private View view_touch;
    /**
     * Battery track, fill and background; the fill image's width is set from the device's level in
     * initProductData.
     */
    private ConstraintLayout mLayoutBattery;
    private View mViewBattery;
    private ImageView mImgBattery;
    private ImageView mBgBattery;
    /**
     * Piu button; its image reflects message 11 and holding it repeats writes through
     * piuOnTouchListener.
     */
    private FrameLayout mLayoutPiuBtn;
    private ImageView mImgPiu;
    //模式适配器
    private IplayModeAdapter mAdapter;
    private GridLayoutManager mLayoutManager;
    //手机的重力感应
    private SensorManager mSensorManager;
    private Sensor mSensor;
    private static final float NS2S = 1.0f / 1000000000.0f;
    private float timestamp;
    private float[] angle = new float[3];
    /**
     * True after a face-down flip has stopped the device in run mode; cleared when the phone is
     * turned back, which resends the previous speed or mode.
     */
    private boolean isReversal = false;

    //当前模式
    private int mMode = -1;
    //当前速度
    private int mSpeed = 0;
    /**
     * Last position reported through message 10.
     */
    private int mPosition;
    //开始结束位置差距
    private int start_stop_position_diff = Constans.start_stop_position_diff;

    /**
     * True while the last message 1 carried 160, the value paired with writeRunAuto; it enables
     * swipe speed, hides the position pad and arms flip-to-stop.
     */
    private boolean runMode = false;

    private List<ProductModel.Mode> mModes;
    /**
     * Flipped by startMicClick; while true, microphone amplitude drives speed.
     */
    private boolean isMicMode = false;

    /**
     * Created in init; its amplitude callback set in setListener turns sound level into speed.
     */
    private RecorderVolumeManager recorderVolumeManager;

    //点击退出次数(左右)
    private int leftAction = 1, rightAction = 1;

    /**
     * Kept in a field so the permission result callback can dismiss it.
     */
    private TopNotificationDialog mTopNotificationDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseActivity = (BaseActivity) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        // mSensor stays null until init runs in lazyLoad, and also on phones without an
        // accelerometer, so listening resumes only once it exists.
        if (mSensor != null) {
            mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mSensor != null) {
            // Stops accelerometer events while the screen is paused, so flips are not acted on in
            // the background.
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is registered only once lazyLoad has run, and unregistering one that was
        // never registered throws, so the helper catches the exception.
        unregisterReceiver();
        // Drops pending messages, including the self-reposting WHAT_WRITE_PIU loop, so no piu
        // writes run after the fragment is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        if (recorderVolumeManager != null) {
            recorderVolumeManager.cancelRecording();
        }
        // Sends a shutdown write to the device whenever this screen is destroyed.
        BleManager.getInstance(baseActivity).writeShutdown();
        ToastUtil.cancelToast();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the XML root is not attached to or sized against the
        // container here.
        View view = inflater.inflate(R.layout.fragment_cc_sms, null);
        iplay_layout = view.findViewById(R.id.iplay_layout);
        iplay_layout_bg = view.findViewById(R.id.iplay_layout_bg);
        img_run_mode = view.findViewById(R.id.img_run_mode);
        iplay_layout_mic_btn = view.findViewById(R.id.iplay_layout_mic_btn);
        iplay_img_mic = view.findViewById(R.id.iplay_img_mic);
        iplay_layout_mode_btn = view.findViewById(R.id.iplay_layout_mode_btn);
        iplay_img_mode = view.findViewById(R.id.iplay_img_mode);
        txt_speed_label = view.findViewById(R.id.txt_speed_label);
        txt_speed = view.findViewById(R.id.txt_speed);
        progress_speed = view.findViewById(R.id.progress_speed);
        layout_speed_max = view.findViewById(R.id.layout_speed_max);
        txt_speed_max = view.findViewById(R.id.txt_speed_max);
        txt_position_label = view.findViewById(R.id.txt_position_label);
        txt_position = view.findViewById(R.id.txt_position);
        progress_position = view.findViewById(R.id.progress_position);
        layout_position_max = view.findViewById(R.id.layout_position_max);
        txt_position_max = view.findViewById(R.id.txt_position_max);
        layout_position_min = view.findViewById(R.id.layout_position_min);
        txt_position_min = view.findViewById(R.id.txt_position_min);
        txt_smooth_label = view.findViewById(R.id.txt_smooth_label);
        txt_smooth = view.findViewById(R.id.txt_smooth);
        seek_smooth = view.findViewById(R.id.seek_smooth);
        iplay_playView = view.findViewById(R.id.iplay_playView);
        iplay_layout_touch_position = view.findViewById(R.id.iplay_layout_touch_position);
        iplay_img_position = view.findViewById(R.id.iplay_img_position);
        iplay_layout_mode = view.findViewById(R.id.iplay_layout_mode);
        iplay_recycler_mode = view.findViewById(R.id.iplay_recycler_mode);
        iplay_layout_arrow_up = view.findViewById(R.id.iplay_layout_arrow_up);
        iplay_layout_arrow_down = view.findViewById(R.id.iplay_layout_arrow_down);
        iplay_img_close_mode = view.findViewById(R.id.iplay_img_close_mode);
        img_close_left = view.findViewById(R.id.img_close_left);
        img_close_right = view.findViewById(R.id.img_close_right);
        img_gesture_left = view.findViewById(R.id.img_gesture_left);
        img_gesture_right = view.findViewById(R.id.img_gesture_right);
        txt_gesture_tip = view.findViewById(R.id.txt_gesture_tip);
        view_touch = view.findViewById(R.id.view_touch);
        mLayoutBattery = view.findViewById(R.id.layout_battery);
        mViewBattery = view.findViewById(R.id.view_battery);
        mImgBattery = view.findViewById(R.id.img_battery);
        mBgBattery = view.findViewById(R.id.bg_battery);
        mLayoutPiuBtn = view.findViewById(R.id.iplay_layout_piu_btn);
        mImgPiu = view.findViewById(R.id.iplay_img_piu);

        // Labels come from LanguageUtil by key; position and smoothness get a colon appended to
        // the looked-up text.
        LanguageUtil.setText(baseActivity, txt_speed_label, "speedTitle");
        txt_position_label.setText(LanguageUtil.getLanguageByKey(baseActivity, "position") + ":");
        txt_smooth_label.setText(LanguageUtil.getLanguageByKey(baseActivity, "smoothness") + ":");
        LanguageUtil.setText(baseActivity, txt_gesture_tip, "exitGameNote");
        // The play view reports swipes through setOnMoveChangeListener and drives the speed bar it
        // is given; touch stays off until message 1 with 160 enables it.
        iplay_playView.setProgressBar(progress_speed);
        iplay_playView.setTouch(false);
        Glide.with(this).load(R.mipmap.bg_iplay).into(iplay_layout_bg);

        // The smoothness bar works in hundredths of a step; only the release handler acts, and the
        // other two callbacks just log.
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
                // Snaps to the nearest whole step: 349 leaves remainder 49 and becomes 300 (step
                // 3), while 350 leaves 50 and becomes 400 (step 4).
                int progress = seek_smooth.getProgress();
                int newProgress;
                //进行出触发动画
                int proInt = progress % 100;
                //点点点0.5,则减去小数点
                if (proInt < 50) {
                    newProgress = progress - proInt;
                    LogUtil.e("newProgress:" + newProgress);
                } else {
                    //否则就加上0.5
                    newProgress = progress - proInt + 100;
                    LogUtil.e("newProgress:" + newProgress);
                }
                // Only the whole step is shown and written, e.g. 400 sends smoothness 4.
                txt_smooth.setText(newProgress / 100 + "");
                BleManager.getInstance(baseActivity).writeSmooth(newProgress / 100);
                // Animates the thumb from where the finger left it to the snapped value over 300
                // ms; these setProgress calls reach only the logging callback, so nothing is
                // written again.
                ValueAnimator valueAnimator = ValueAnimator.ofInt(progress, newProgress);
                valueAnimator.setInterpolator(new LinearInterpolator());
                valueAnimator.setDuration(300);
                valueAnimator.setRepeatCount(0);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        int values = (int) valueAnimator.getAnimatedValue();
                        seek_smooth.setProgress(values);
                    }
                });
                valueAnimator.start();
            }
        });

        return view;
    }

    @Override
    protected void lazyLoad() {
        // init must come first, because setListener attaches a listener to the
        // RecorderVolumeManager that init creates.
        init();
        setListener();
    }

    private void init() {
        recorderVolumeManager = new RecorderVolumeManager();
        initSensor();
        // Mode tiles are laid out in two columns; scrollModeHideImg relies on this list's scroll
        // state for the arrows.
        mLayoutManager = new GridLayoutManager(baseActivity, 2);
        iplay_recycler_mode.setLayoutManager(mLayoutManager);
        mModes = new ArrayList<>();
        mAdapter = new IplayModeAdapter(baseActivity, mModes);
        // Mode numbers are 1-based, with 0 meaning plain speed control, so the tile at index 2
        // sets mode 3; a tile with an empty command is ignored and leaves mMode as it was.
        mAdapter.setOnItemClickListener(new IplayModeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                String cmd = mModes.get(position).getmCommand();
                if (!TextUtils.isEmpty(cmd)) {
                    mMode = position + 1;
                    BleManager.getInstance(baseActivity).writeData(cmd);
                }
            }
        });
        iplay_recycler_mode.setAdapter(mAdapter);
        BleManager.getInstance(baseActivity).initWriteMessage();
        AnimUtil.translate(baseActivity, img_gesture_left);
        AnimUtil.translate(baseActivity, img_gesture_right);
        // initBleDataUI only queues messages on mHandler, and they run after init returns, by
        // which time initProductData has filled mModes for the selection and scroll they trigger.
        initBleDataUI();
        initProductData();
        // Registered last, so broadcasts only reach a fragment whose adapter and views are set up.
        registerReceiver();
    }

    private void setListener() {
        img_run_mode.setOnClickListener(this);
        iplay_layout_mic_btn.setOnClickListener(this);
        iplay_layout_mode_btn.setOnClickListener(this);
        iplay_img_close_mode.setOnClickListener(this);
        // The exit buttons use touch listeners rather than clicks, so press and release are
        // tracked separately for the two-button exit.
        img_close_left.setOnTouchListener(leftOnTouch);
        img_close_right.setOnTouchListener(rightOnTouch);
        //attack
        mLayoutPiuBtn.setOnTouchListener(piuOnTouchListener);

        // Drag handles for the speed cap, the stroke end and the stroke start, plus the relative
        // position pad.
        layout_speed_max.setOnTouchListener(safeOnTouch);
        layout_position_max.setOnTouchListener(endOnTouch);
        layout_position_min.setOnTouchListener(startOnTouch);
        iplay_layout_touch_position.setOnTouchListener(positionOnTouch);
        iplay_playView.setOnMoveChangeListener(new PlayView_Four.OnMoveChangeListener() {
            @Override
            public void onMoveChange(int progress) {
                // Clamps the swipe result to 0–100 and then to the user's speed cap; a swipe
                // reporting 90 with mSafeMax 70 writes 70.
                if (progress < 0) {
                    progress = 0;
                } else if (progress > 100) {
                    progress = 100;
                }
                if (progress > mSafeMax) {
                    progress = mSafeMax;
                }
                // Writes only when the value differs from the bar, except that 0 is sent on each
                // report of 0. Any such write also leaves pattern mode: the icon resets, mMode
                // becomes 0 and the adapter selection becomes -1.
                if (progress != progress_speed.getProgress() || progress == 0) {
                    iplay_img_mode.setImageResource(R.mipmap.ic_iplay_mode);
                    if (mMode != 0) {
                        mMode = 0;
                        if (mAdapter != null) {
                            mAdapter.setClickPosition(mMode - 1);
                        }
                    }
                    BleManager.getInstance(baseActivity).writeSpeed(progress);
                    mSpeed = progress;
                }
            }
        });

        // Any touch on the overlay hides the hint; returning false lets the touch reach views
        // underneath.
        view_touch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideGestureTip();
                return false;
            }
        });

        recorderVolumeManager.setOnMicStatusListener(new RecorderVolumeManager.OnMicStatusListener() {
            @Override
            public void onMicAmplitude(double amplitude) {
                // Maps sound level to speed by subtracting 55, flooring at 0, doubling and capping
                // at 100; a reading of 80 gives 50, and 110 gives 110, capped to 100.
                amplitude = amplitude - 55;
                if (amplitude < 0) {
                    amplitude = 0;
                }
                int i = (int) (amplitude * 2);
                if (i > 100) {
                    i = 100;
                }
                mSpeed = i;
                BleDeviceModel bleDeviceModel = BleManager.getInstance(baseActivity).getmConnBleDevice();
                // Writes only when the connected device's stored speed differs, or when no device
                // model is available; mSpeed is updated in either case so the speed cap sees it.
                if (bleDeviceModel == null || i != bleDeviceModel.getSpeed()) {
                    BleManager.getInstance(baseActivity).writeSpeed(i);
                }
            }
        });

        // Arrow visibility is rechecked on each scroll of the mode list.
        iplay_recycler_mode.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrollModeHideImg();
            }
        });
    }

    /**
     * 隐藏提示
     */
    private void hideGestureTip() {
        // Each hint is touched only if still visible, so later touches on the overlay do nothing
        // after the first hides them.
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
     * Registers the accelerometer immediately as well as in onResume, and creates BleSpeedUtil,
     * which onSensorChanged feeds each accelerometer reading.
     */
    private void initSensor() {
        // 获取传感器管理器的实例
        mSensorManager = (SensorManager) baseActivity.
                getSystemService(Context.SENSOR_SERVICE);
        // 加速度传感器
        mSensor = mSensorManager.
                getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_UI);
        mBleSpeedUtil = new BleSpeedUtil(baseActivity);
    }

    /**
     * Shows each arrow only while the list can still scroll that way: canScrollVertically(1) tests
     * downward and -1 tests upward. It runs after the list changes and on each scroll.
     */
    private void scrollModeHideImg() {
        if (!iplay_recycler_mode.canScrollVertically(1)) {
            LogUtil.e("direction 1: false 滑动到底部");
            iplay_layout_arrow_down.setVisibility(View.INVISIBLE);
        } else {
            LogUtil.e("direction 1: true");
            if (iplay_layout_arrow_down.getVisibility() == View.INVISIBLE) {
                iplay_layout_arrow_down.setVisibility(View.VISIBLE);
            }
        }
        if (!iplay_recycler_mode.canScrollVertically(-1)) {
            LogUtil.e("direction -1: false 滑动到顶部");
            iplay_layout_arrow_up.setVisibility(View.INVISIBLE);
        } else {
            LogUtil.e("direction -1: true");
            if (iplay_layout_arrow_up.getVisibility() == View.INVISIBLE) {
                iplay_layout_arrow_up.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Explains the microphone request while the system prompt is up; the request callback
     * dismisses it.
     */
    private void showTopNotificationDialog() {
        mTopNotificationDialog = new TopNotificationDialog(baseActivity, "mic", "micPermissionExplanation");
        mTopNotificationDialog.show();
    }

    /**
     * 开启手机麦克风权限
     */
    private void initRecordPermission() {
        // When the permission is already granted, the microphone is toggled at once and no dialog
        // is shown.
        if (ContextCompat.checkSelfPermission(baseActivity,
                Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            startMicClick();
        } else {
            showTopNotificationDialog();

            // One combined result is handled in three ways: granted toggles the microphone, denied
            // with a rationale only logs, and permanently denied offers a dialog whose button
            // opens this app's system settings page.
            Disposable disposable = new RxPermissions(this).requestEachCombined(
                    Manifest.permission.RECORD_AUDIO
            )
                    .subscribe(permission -> {
                        if (permission.granted) {
                            LogUtil.e("获取权限成功");
                            startMicClick();
                        } else if (permission.shouldShowRequestPermissionRationale) {
                            LogUtil.e("获取权限失败，但是用户没有勾选“不再询问”");
                        } else {
                            LogUtil.e("权限申请失败，用户勾选了“不再询问”");
                            DialogUtil.showConfirmDialog(baseActivity,
                                    "prompt",
                                    "voicePermissions",
                                    null,
                                    "open",
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent();
                                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            intent.setData(Uri.parse("package:" + baseActivity.getPackageName()));
                                            startActivity(intent);
                                            DialogUtil.dismissDialog();
                                        }
                                    });
                        }

                        // The explanation dialog is dismissed after any of the three outcomes.
                        if (mTopNotificationDialog != null && mTopNotificationDialog.isShowing()) {
                            mTopNotificationDialog.dismiss();
                        }
                    });
            // The subscription is added to the activity's CompositeDisposable when that exists and
            // is not disposed, so it is cleared with the activity's other subscriptions.
            if (((BaseActivity) baseActivity).mCompositeDisposable != null
                    && !((BaseActivity) baseActivity).mCompositeDisposable.isDisposed()) {
                ((BaseActivity) baseActivity).mCompositeDisposable.add(disposable);
            }
        }
    }

    private void startMicClick() {
        // Each call flips mic mode; turning it off stops recording and writes speed 0, so the
        // device does not keep the last sound-driven speed.
        isMicMode = !isMicMode;
        if (isMicMode) {
            iplay_img_mic.setImageResource(R.mipmap.ic_iplay_mic_select);
            recorderVolumeManager.startRecording();
        } else {
            iplay_img_mic.setImageResource(R.mipmap.ic_iplay_mic);
            recorderVolumeManager.stopRecording();
            BleManager.getInstance(baseActivity).writeSpeed(0);
        }
    }

    /**
     * 1展 0收
     */
    private int isShowMode = 0;

    /**
     * 初始化模式
     */
    private void initModeShow() {
        // Brings the panel to the wanted state: it shrinks only if currently visible, otherwise it
        // grows.
        if (isShowMode == 0) {
            if (iplay_layout_mode != null && iplay_layout_mode.getVisibility() == View.VISIBLE) {
                stopAnimation(iplay_layout_mode);
            }
        } else if (isShowMode == 1) {
            startAnimation(iplay_layout_mode);
        }
    }

    /**
     * True from the start to the end of a panel animation; both animation methods return at once
     * while it is set, so only one runs at a time.
     */
    private boolean inAnim = false;

    private AnimatorSet mAnimatorSet;
    private int animationDuration = 300;

    /**
     * Grows the panel from scale 0 to 1 over animationDuration ms, making it visible as the
     * animation starts. The wanted state is captured first. If it changes before the end,
     * initModeShow follows it; a mode-off report during the grow shrinks the panel right after.
     */
    private void startAnimation(FrameLayout frameLayout) {
        if (inAnim) {
            return;
        }
        int mode = isShowMode;
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(frameLayout, "scaleX", 0.0f, 1f);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(frameLayout, "scaleY", 0.0f, 1f);
        animatorX.setDuration(animationDuration);
        animatorY.setDuration(animationDuration);
        // Only animatorX carries the listener; both animators share one duration, so its start and
        // end stand for the pair.
        animatorX.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                inAnim = true;
                frameLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                inAnim = false;
                if (mode != isShowMode) {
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
        mAnimatorSet.playTogether(animatorX, animatorY);
        mAnimatorSet.start();
    }

    /**
     * Shrinks the panel from scale 1 to 0 and sets it GONE only at the end, so it stays visible
     * while shrinking; like the grow, it rechecks isShowMode when done.
     */
    private void stopAnimation(FrameLayout frameLayout) {
        if (inAnim) {
            return;
        }
        int mode = isShowMode;
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(frameLayout, "scaleX", 1.0f, 0f);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(frameLayout, "scaleY", 1.0f, 0f);
        animatorX.setDuration(animationDuration);
        animatorY.setDuration(animationDuration);
        animatorX.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                inAnim = true;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                inAnim = false;
                frameLayout.setVisibility(View.GONE);
                if (mode != isShowMode) {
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
        mAnimatorSet.playTogether(animatorX, animatorY);
        mAnimatorSet.start();
    }

    @Override
    public void onClick(View v) {
        // Toggles run mode. The UI change is queued on mHandler as message 1, with 161 to leave
        // run mode or 160 to enter it, the same path device reports take, and the matching command
        // is written.
        if (v.getId() == R.id.img_run_mode) {
            if (runMode) {
                Message message = new Message();
                message.what = 1;
                message.obj = 161;
                mHandler.sendMessage(message);
                BleManager.getInstance(baseActivity).writeRunManual();
            } else {
                Message message = new Message();
                message.what = 1;
                message.obj = 160;
                mHandler.sendMessage(message);
                BleManager.getInstance(baseActivity).writeRunAuto();
            }
        } else if (v.getId() == R.id.iplay_layout_mode_btn) {
            // Taps during a panel animation are ignored.
            if (inAnim) {
                return;
            }
            // A visible panel shrinks without changing isShowMode; a hidden one is marked wanted
            // (1) and grows.
            if (iplay_layout_mode.getVisibility() == View.VISIBLE) {
                stopAnimation(iplay_layout_mode);
            } else {
                isShowMode = 1;
                startAnimation(iplay_layout_mode);
            }
        } else if (v.getId() == R.id.iplay_layout_mic_btn) {
            initRecordPermission();
        } else if (v.getId() == R.id.iplay_img_close_mode) {
            //关闭
            int progress = progress_speed.getProgress();
            // Closing pattern mode returns to manual speed: mMode becomes 0 and the speed bar's
            // current value is written, so the device carries on at that speed.
            mMode = 0;
            BleManager.getInstance(baseActivity).writeSpeed(progress);
            //更新进度条和模式集合
            iplay_img_mode.setImageResource(R.mipmap.ic_iplay_mode);
            if (mAdapter != null) {
                mAdapter.setClickPosition(-1);
            }

        } else if (v.getId() == R.id.iplay_layout_piu_btn) {
            BleManager.getInstance(baseActivity).writeOpenPiu();
        }
    }

    /**
     * Built without a Looper argument, so it runs on the thread that constructs the fragment.
     * Widget updates from device reports, replayed state and the run-mode button all pass through
     * here.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message message) {
            // getData creates an empty Bundle when none was set, so locally built messages read a
            // null bleType, which cases 7 and 8 treat as not CC.
            String bleType = "";
            if (message.getData() != null) {
                Bundle bundle = message.getData();
                bleType = bundle.getString("bleType");
            }
            switch (message.what) {
                case 1:
                    // obj is 160 for run mode, which turns on swipe speed and hides the position
                    // pad, or 161 to turn it off; other values change nothing.
                    int i = (int) message.obj;
                    if (i == 160) {
                        runMode = true;
                        img_run_mode.setImageResource(R.mipmap.ic_auto_switch_on);
                        iplay_layout_touch_position.setVisibility(View.GONE);
                        iplay_playView.setTouch(true);
                    } else if (i == 161) {
                        runMode = false;
                        img_run_mode.setImageResource(R.mipmap.ic_auto_switch_off);
                        iplay_layout_touch_position.setVisibility(View.VISIBLE);
                        iplay_playView.setTouch(false);
                    }
                    break;
                case 3:
                    //速度
                    int speed = (int) message.obj;
                    // A speed report also closes the mode UI; see refreshSpeedUI.
                    refreshSpeedUI(speed);
                    break;
                case 4:
                    //模式
                    int mode = (int) message.obj;
                    // The reported mode becomes the one resent after a flip recovery.
                    mMode = mode;
                    refreshSpeedModeUI(mode);
                    break;
                case 7:
                    //开始位置
                    int start = (int) message.obj;
                    // Start and end reports from a CC device are ignored; CA reports and replayed
                    // values move the handles.
                    if (!"CC".equals(bleType)) {
                        refreshStartBitUI(start);
                    }
                    break;
                case 8:
                    //结束位置
                    int end = (int) message.obj;
                    if (!"CC".equals(bleType)) {
                        refreshEndBitUI(end);
                    }
                    break;
                case 9:
                    //流畅度度
                    int smooth = (int) message.obj;
                    refreshSmoothUI(smooth);
                    break;
                case 10:
                    //位置
                    int position = (int) message.obj;
                    refreshPositionUI(position);
                    break;
                case WHAT_PIU:
                    // piu
                    int piu = (int) message.obj;
                    // A value of 1 shows the active piu image; anything else shows the idle one.
                    if (piu == 1) {
                        mImgPiu.setImageResource(R.mipmap.ic_iplay_piu_select);
                    } else {
                        mImgPiu.setImageResource(R.mipmap.ic_iplay_piu);
                    }
                    break;
                case WHAT_WRITE_PIU:
                    // Writes once and re-posts itself 100 ms later, so a held piu button writes
                    // about ten times a second until release or onDestroy removes the message.
                    BleManager.getInstance(baseActivity).writeOpenPiu();
                    mHandler.sendEmptyMessageDelayed(WHAT_WRITE_PIU, 100);
                    break;
            }
            return false;
        }
    });

    /**
     * Handler codes placed after 10, the highest field code a device report uses here.
     */
    private final int WHAT_PIU = 11, WHAT_WRITE_PIU = 12;

    private View.OnTouchListener piuOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Press starts the repeat loop; returning true keeps the gesture, so UP or
                    // CANCEL arrives here to end it.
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
     * 退出SMS
     */
    private void exitIPlay() {
        // Finishes only when both flags are 0, meaning both exit buttons are held at once. Each
        // button not held is shaken and the exit hint is shown; pressing only the left button
        // shakes the right one.
        if (leftAction == 0 && rightAction == 0) {
            baseActivity.finish();
        }
        if (leftAction == 1) {
            LogUtil.e("onTouch 左抖动");
            shakeAnimation(img_close_left);
            String content = LanguageUtil.getLanguageByKey(baseActivity, "exitGameNote");
            ToastUtil.showShortToastCenter(baseActivity, content);
        }
        if (rightAction == 1) {
            LogUtil.e("onTouch 右抖动");
            shakeAnimation(img_close_right);
            String content = LanguageUtil.getLanguageByKey(baseActivity, "exitGameNote");
            ToastUtil.showShortToastCenter(baseActivity, content);
        }
    }

    private View.OnTouchListener leftOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // 0 marks the left button as held; only ACTION_UP sets it back to 1.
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
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Same as the left button: 0 while held, back to 1 only on ACTION_UP.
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

    /**
     * 左右抖动动画
     */
    public void shakeAnimation(View view) {
        // Clears any earlier shake before starting a freshly loaded one, so quick repeated presses
        // restart it.
        view.clearAnimation();
        Animation animation =
                AnimationUtils.loadAnimation(baseActivity, R.anim.iplay_exit_anim);
        animation.reset();
        //设置为true，动画转化结束后被应用
        animation.setFillAfter(true);
        view.startAnimation(animation);
    }

    /**
     * Sets the bar and label, then turns the mode icon and panel off through refreshSpeedModeUI(0)
     * without touching mMode; replayed state therefore sends the mode message after the speed one.
     */
    private void refreshSpeedUI(int speed) {
        progress_speed.setProgress(speed);
        txt_speed.setText(speed + "");
        refreshSpeedModeUI(0);
    }

    /**
     * 刷新模式并且改变UI
     */
    private void refreshSpeedModeUI(int mode) {
        // Mode 0 or below shows the plain icon and shrinks a visible panel; a positive mode
        // selects the icon and grows a hidden panel. Both paths set isShowMode so animations in
        // flight follow.
        if (mode <= 0) {
            //关闭模式
            iplay_img_mode.setImageResource(R.mipmap.ic_iplay_mode);
            isShowMode = 0;
            if (iplay_layout_mode.getVisibility() == View.VISIBLE) {
                stopAnimation(iplay_layout_mode);
            }
        } else {
            iplay_img_mode.setImageResource(R.mipmap.ic_iplay_mode_select);
            isShowMode = 1;
            if (iplay_layout_mode.getVisibility() != View.VISIBLE) {
                startAnimation(iplay_layout_mode);
            }
        }
        if (mAdapter != null) {
            // The adapter index is mode - 1, so mode 0 clears the selection and mode 3 selects
            // index 2.
            mAdapter.setClickPosition(mode - 1);
            //将要选中的置顶
            if (mode != 0) {
                // Scrolls to adapter index mode, one past the selected index mode - 1.
                iplay_recycler_mode.smoothScrollToPosition(mode);
            }
        }
    }

    /**
     * Stroke end percent, starting at 100; the start drag keeps below it by
     * start_stop_position_diff.
     */
    private int mPositionEnd = 100;

    private void refreshEndBitUI(int end) {
        // Unchanged values are skipped. The right margin covers the part of the bar past end: a
        // 600 px bar with end 80 gives 600 - 480 = 120 px.
        if (mPositionEnd != end) {
            mPositionEnd = end;
            txt_position_max.setText(mPositionEnd + "");
            double realPro = progress_position.getWidth();
            //百分比*进度
            double l = realPro / 100 * end;
            int left = (int) (realPro - l);
            ConstraintLayout.LayoutParams leftParams = (ConstraintLayout.LayoutParams) layout_position_max.getLayoutParams();
            leftParams.setMargins(0, 0, left, 0);
            layout_position_max.setLayoutParams(leftParams);
        }
    }

    /**
     * Stroke start percent, starting at 0; the end drag keeps above it.
     */
    private int mPositionStart;

    private void refreshStartBitUI(int start) {
        if (mPositionStart != start) {
            mPositionStart = start;
            txt_position_min.setText(mPositionStart + "");
            // The left margin is the bar width times start percent: a 600 px bar with start 25
            // gives 150 px.
            double progress_width = progress_position.getWidth();
            double l = progress_width / 100 * start;
            int left = (int) l;
            ConstraintLayout.LayoutParams leftParams = (ConstraintLayout.LayoutParams) layout_position_min.getLayoutParams();
            leftParams.setMargins(left, 0, 0, 0);
            layout_position_min.setLayoutParams(leftParams);
        }
    }

    private void refreshSmoothUI(int smooth) {
        txt_smooth.setText(smooth + "");
        // Device smoothness is a whole step while the bar uses hundredths, so step 3 animates the
        // thumb to 300 over 300 ms from its current position.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(seek_smooth.getProgress(), smooth * 100);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.setDuration(300);
        valueAnimator.setRepeatCount(0);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int values = (int) valueAnimator.getAnimatedValue();
                LogUtil.e("refreshSmoothUI:" + values);
                seek_smooth.setProgress(values);
            }
        });
        valueAnimator.start();
    }

    private void refreshPositionUI(int position) {
        // Label and bar show the reported position.
        mPosition = position;
        txt_position.setText(position + "");
        progress_position.setProgress(position);
    }

    /**
     * Press x for the speed cap drag.
     */
    private float downX;
    /**
     * Press x for the stroke end drag.
     */
    private float endDownX;

    /**
     * 点击最大位置
     */
    private View.OnTouchListener endOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Raised above the start handle so overlapping handles still take touches
                    // here.
                    v.bringToFront();
                    endDownX = event.getX();
                    break;
                // right is the gap between the bar's right end and the handle's centre after the
                // move, and it becomes the handle's right margin; it is clamped to the bar width.
                case MotionEvent.ACTION_MOVE:
                    // 偏移量
                    float moveX = event.getX() - endDownX;
                    //宽度
                    int width = progress_position.getWidth();
                    //减去
                    int right = (int) (progress_position.getRight() + layout_position_max.getWidth() / 2 - (layout_position_max.getRight() + moveX));
                    LogUtil.e("onTouch moveX:" + moveX + ", right():" + right);
                    if (right < 0) {
                        right = 0;
                    } else if (right > width) {
                        right = width;
                    }
                    //计算百分比
                    double rightDouble = width;
                    // The percent is measured from the left: a 600 px bar with right 150 gives 75.
                    int pro = (int) (100.0 - right * 100.0 / rightDouble);
                    // Keeps end at least start_stop_position_diff above start. With start 70 and a
                    // gap of 10, anything at or below 80 becomes 80, and right is recomputed as
                    // 600 - 480 = 120 so the handle sits on that value.
                    if (pro <= mPositionStart + start_stop_position_diff) {
                        pro = mPositionStart + start_stop_position_diff;
                        if (pro > 100) {
                            pro = 100;
                        }
                        right = (int) (rightDouble - rightDouble / 100 * pro);
                    }

                    if (pro > 100) {
                        pro = 100;
                    } else if (pro < 0) {
                        pro = 0;
                    }
                    //设置
                    ConstraintLayout.LayoutParams rightParams = (ConstraintLayout.LayoutParams) layout_position_max.getLayoutParams();
                    rightParams.setMargins(0, 0, right, 0);
                    layout_position_max.setLayoutParams(rightParams);
                    // The stop position is written only when the whole percent changes, so a drag
                    // within one percent sends nothing.
                    if (mPositionEnd != pro) {
                        mPositionEnd = pro;
                        LogUtil.e("结束位置：" + mPositionEnd + ", right:" + right);
                        txt_position_max.setText(mPositionEnd + "");
                        BleManager.getInstance(baseActivity).writeStopPosition(mPositionEnd);
                    }
                    break;
            }
            return true;
        }
    };

    private float startDownX;

    /**
     * 点击最小位置
     */
    private View.OnTouchListener startOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Raised above the end handle so overlapping handles still take touches here.
                    v.bringToFront();
                    startDownX = event.getX();
                    LogUtil.e("onTouch 按下X:" + event.getX());
                    LogUtil.e("onTouch left:" + v.getLeft());
                    break;
                // pro_start is the handle centre's offset from the bar's left end after the move,
                // used as the left margin and clamped to the bar width.
                case MotionEvent.ACTION_MOVE:
                    // 偏移量
                    float moveX = event.getX() - startDownX;
                    LogUtil.e("抖动：" + event.getX() + ", " + startDownX + " = " + moveX);
                    //宽度
                    int width = progress_position.getWidth();
                    //加上
                    int pro_start = (int) (layout_position_min.getLeft() + moveX - (progress_position.getLeft() - layout_position_min.getWidth() / 2));
                    LogUtil.e("onTouch moveX:" + moveX + ", left():" + pro_start);
                    if (pro_start < 0) {
                        pro_start = 0;
                    } else if (pro_start > width) {
                        pro_start = width;
                    }
                    //计算百分比
                    int pro = (int) (pro_start * 100.0 / width);
                    // Keeps start at least start_stop_position_diff below end. With end 80 and a
                    // gap of 10, the start stops at 70 and the margin is recomputed as 6 px per
                    // percent times 70 = 420 px.
                    if (pro >= mPositionEnd - start_stop_position_diff) {
                        pro = mPositionEnd - start_stop_position_diff;
                        if (pro < 0) {
                            pro = 0;
                        }
                        double v1 = width;
                        v1 = v1 / 100;
                        double v2 = pro * v1;
                        pro_start = (int) (v2);
                    }

                    if (pro > 100) {
                        pro = 100;
                    } else if (pro < 0) {
                        pro = 0;
                    }
                    //设置
                    ConstraintLayout.LayoutParams leftParams = (ConstraintLayout.LayoutParams) layout_position_min.getLayoutParams();
                    leftParams.setMargins(pro_start, 0, 0, 0);
                    layout_position_min.setLayoutParams(leftParams);
                    // The start position is written only when the whole percent changes.
                    if (mPositionStart != pro) {
                        mPositionStart = pro;
                        LogUtil.e("开始位置：" + mPositionStart + ", left:" + pro_start);
                        txt_position_min.setText(mPositionStart + "");
                        BleManager.getInstance(baseActivity).writeStartPosition(mPositionStart);

                    }
                    break;
            }
            return true;
        }
    };

    /**
     * Speed cap set by the cap handle, starting at 100; swipe speeds are clamped to it.
     */
    private int mSafeMax = 100;

    private View.OnTouchListener safeOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    LogUtil.e("onTouch 按下X:" + event.getX());
                    break;
                case MotionEvent.ACTION_MOVE:
                    // 偏移量
                    float moveX = event.getX() - downX;
                    //加上
                    int pro_start = (int) (progress_speed.getRight() + layout_speed_max.getWidth() / 2);
                    LogUtil.e("getRight():" + layout_speed_max.getRight() + ", width:" + progress_speed.getRight() + ", " + layout_speed_max.getWidth());
                    int left = (int) (pro_start - (layout_speed_max.getRight() + moveX));
                    if (left < 0) {
                        left = 0;
                    } else if (left > progress_speed.getWidth()) {
                        left = progress_speed.getWidth();
                    }
                    LogUtil.e("safe right:" + left);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout_speed_max.getLayoutParams();
                    params.setMargins(0, 0, left, 0);
                    layout_speed_max.setLayoutParams(params);

                    //计算百分比
                    //宽度 - 移动的 / 宽度 * 100
                    int pro = (int) ((100 - ((double) left * 100 / (double) progress_speed.getWidth())));
                    mSafeMax = pro;
                    txt_speed_max.setText(pro + "");
                    if (pro >= 0) {
                        // Lowering the cap below the current speed pulls the speed down to it and
                        // writes it, e.g. speed 90 with cap 80 writes 80; raising the cap never
                        // raises speed.
                        if (pro < mSpeed) {
                            BleManager.getInstance(baseActivity).writeSpeed(pro);
                            mSpeed = pro;
                            progress_speed.setProgress(pro);
                            txt_speed.setText(pro + "");
                        }
                    }
                    break;
            }
            return true;
        }
    };

    /**
     * downPosition is the pad reading at the previous event.
     */
    private int downPosition;
    /**
     * currentPosition is the value being sent, seeded on each press from the device's last written
     * position.
     */
    private int currentPosition;

    private View.OnTouchListener positionOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    //按下，获取到Y轴位置
                    downPosition = changeUIPosition(iplay_layout_touch_position, iplay_img_position, event.getX(), event.getY());
                    currentPosition = BleManager.getInstance(baseActivity).getmConnBleDevice().getWritePosition();
                    // falls through: the press position is also written
                case MotionEvent.ACTION_MOVE:
                    //移动
                    int position = changeUIPosition(iplay_layout_touch_position, iplay_img_position, event.getX(), event.getY());
                    // Relative drag: the change since the previous event is added, so with the
                    // device at 40, moving from pad value 30 to 45 sends 55; the result is clamped
                    // to 0–100.
                    int p = position - downPosition;
                    currentPosition += p;
                    if (currentPosition > 100) {
                        currentPosition = 100;
                    } else if (currentPosition < 0) {
                        currentPosition = 0;
                    }
                    BleManager.getInstance(baseActivity).writePosition(currentPosition);
                    LogUtil.e("downPosition:" + downPosition + ", ");
                    // The next change is measured from this reading.
                    downPosition = position;

                    break;
            }
            return true;
        }
    };


    private int i = 0;

    /**
     * 计算UI位置
     */
    private int changeUIPosition(View parent, View child, final float touch_x, final float touch_y) {

        int left = (int) (touch_x - child.getWidth() / 2.0f);
        int top = (int) (touch_y - child.getHeight() / 2.0f);
        int right = (int) (left + child.getWidth());
        int bottom = (int) (top + child.getHeight());
        // Moving both edges together keeps the child full size when it meets a side.
        if (left < 0) {
            left = 0;
            right = left + child.getWidth();
        }

        if (right > parent.getWidth()) {
            right = parent.getWidth();
            left = right - child.getWidth();
        }
        if (top < 0) {
            top = 0;
            bottom = top + child.getHeight();
        }
        if (bottom > parent.getHeight()) {
            bottom = parent.getHeight();
            top = bottom - child.getHeight();
        }


        //对left、right进行删检，防止超出边界
        child.layout(left, top, right, bottom);

        // 获得新的方位
        // 设置刷新UI
        int progress = (int) (top * 1.0f / (iplay_layout_touch_position.getHeight() - child.getHeight()) * 100);
        return 100 - progress;
    }

    /**
     * 上次翻转时间
     */
    private long reversalTime = 0;
    /**
     * Readings counted as face-down and as turned back within the current second.
     */
    private int reversalCount = 0;
    private int recoverCount = 0;

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float xaxis = event.values[0];
            float yaxis = event.values[1];
            float zaxis = event.values[2];
            long timestamp = System.currentTimeMillis() / 1000;
            //获取秒
            long time = System.currentTimeMillis() / 1000;
            // Each accelerometer reading goes to BleSpeedUtil.shakeSpeed before the flip check.
            mBleSpeedUtil.shakeSpeed(xaxis, yaxis, zaxis);
            // A z reading above -10 and at most -9 counts as face-down. Four in one second, with
            // run mode on and no flip already active, write speed 0 once and set isReversal.
            if (zaxis <= -9 && zaxis > -10) {
                reversalCount++;
                if (reversalCount >= 4) {
                    recoverCount = 0;
                    if (!isReversal && runMode) {
                        LogUtil.e("Sensor value 翻转翻转翻转");
                        isReversal = true;
                        //在翻转的时候停止运行
                        BleManager.getInstance(baseActivity).writeSpeed(0);
                    }
                }
            } else if (zaxis > -1) {
                // Readings with z above -1 count as turned back; four in one second after a flip,
                // with run mode still on, resend what was running.
                recoverCount++;
                if (recoverCount >= 4) {
                    reversalCount = 0;
                    if (isReversal && runMode) {
                        LogUtil.e("Sensor value 翻转恢复");
                        isReversal = false;
                        //运行原来的模式
                        if (mMode <= 0) {
                            // mMode 0 or below means manual speed, so the speed bar's current
                            // value is resent.
                            BleManager.getInstance(baseActivity).writeSpeed(progress_speed.getProgress());
                        } else {
                            // A mode number within the loaded list resends that entry's command
                            // (mode 2 is index 1); a larger number is sent through writeSpeedMode.
                            if (mModes.size() >= mMode) {
                                BleManager.getInstance(baseActivity).writeData(mModes.get(mMode - 1).getmCommand());
                            } else {
                                BleManager.getInstance(baseActivity).writeSpeedMode(mMode);
                            }
                        }
                    }
                }
            }
            // The counters are cleared after the checks, so a reading in a new second can still
            // complete a count begun in the previous one before both restart. Readings outside
            // both ranges count for neither.
            if (reversalTime != time) {
                reversalTime = time;
                //清空次数
                reversalCount = 0;
                recoverCount = 0;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Created in initSensor and fed each accelerometer reading.
     */
    private BleSpeedUtil mBleSpeedUtil;

    private void unregisterReceiver() {
        // Failure, such as a receiver that was never registered, is logged and ignored.
        try {
            baseActivity.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Listens for product updates and for device data packets.
     */
    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.melnotra.melnotra_zh.action.product_info");
        intentFilter.addAction("com.melnotra.melnotra_zh.action.ble.rece.data");
        baseActivity.registerReceiver(mReceiver, intentFilter);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A product update reloads the mode list, piu button and battery display.
            if ("com.melnotra.melnotra_zh.action.product_info".equals(intent.getAction())) {
                initProductData();
            } else if ("com.melnotra.melnotra_zh.action.ble.rece.data".equals(intent.getAction())) {
                //蓝牙广播数据
                String bleType = intent.getStringExtra("bleType");
                String data0 = intent.getStringExtra("bleData0");
                String data1 = intent.getStringExtra("bleData1");
                LogUtil.e("蓝牙广播数据接收：" + bleType + ", data0:" + data0 + ", data1:" + data1);
                // Only CA and CC packets are passed on; other types are logged and dropped.
                if ("CA".equals(bleType) || "CC".equals(bleType)) {
                    initBleCCData(bleType, data0, data1);
                }
            }
        }
    };

    private void initBleCCData(final String type, final String data0, final String data1) {
        try {
            LogUtil.e("data0:" + data0 + ", data1:" + data1);
            Message message = new Message();
            // Both fields are hex text: data0 picks the handler case and data1 its value, so "0A"
            // and "64" become message 10 with 100, a position of 100. Null or non-hex text throws,
            // and the packet is dropped.
            message.what = Integer.valueOf(data0, 16);
            message.obj = Integer.valueOf(data1, 16);
            Bundle bundle = new Bundle();
            // Carries the packet type so cases 7 and 8 can skip CC start and end reports.
            bundle.putString("bleType", type);
            message.setData(bundle);
            mHandler.sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 初始化产品数据
     */
    private void initProductData() {
        // Does nothing until the application holds a product model; the product_info broadcast
        // runs this again.
        ProductModel productModel = MyApplication.getApplication().getmProductModel();
        LogUtil.e("BleManager 初始化：" + productModel);
        if (productModel == null) {
            return;
        }
        if (iplay_playView != null) {
            // The product's slide value sets the play view's swipe scaling.
            iplay_playView.setmScreenSpeed(productModel.getSlide());
        }
        mModes.clear();
        if (productModel.getModes() != null) {
            // The mode button is shown whenever the product defines a modes array, even an empty
            // one, and hidden otherwise.
            iplay_layout_mode_btn.setVisibility(View.VISIBLE);
            List<ProductModel.Mode> modes = Arrays.asList(productModel.getModes());
            mModes.addAll(modes);
        } else {
            iplay_layout_mode_btn.setVisibility(View.GONE);
        }
        mAdapter.notifyDataSetChanged();

        //attack 电量
        try {
            // The battery stays hidden unless a piu-capable product's connected device reports a
            // level above -1.
            mLayoutBattery.setVisibility(View.GONE);
            if (BleManager.getInstance(baseActivity).hasPiuFunBle()) {
                mLayoutPiuBtn.setVisibility(View.VISIBLE);
                //电量显示
                if (BleManager.getInstance(baseActivity).getFirstFunBleProduct() != null &&
                        BleManager.getInstance(baseActivity).getFirstFunBleProduct().getConnBleDevice() != null &&
                        BleManager.getInstance(baseActivity).getFirstFunBleProduct().getConnBleDevice().getBattery() > -1) {
                    mLayoutBattery.setVisibility(View.VISIBLE);
                    // The track width is known only after layout, so the listener waits for one
                    // layout pass, removes itself and sizes the fill as tenths of the track: level
                    // 7 on a 200 px track gives 140 px.
                    mViewBattery.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            mViewBattery.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            ViewGroup.LayoutParams layoutParams = mImgBattery.getLayoutParams();
                            int batteryWidth
                                    = (int) (mViewBattery.getWidth() * ((BleManager.getInstance(baseActivity).getFirstFunBleProduct().getConnBleDevice().getBattery()) / 10.0));
                            if (batteryWidth >= 0) {
                                mImgBattery.setVisibility(View.VISIBLE);
                            } else {
                                mImgBattery.setVisibility(View.GONE);
                            }
                            layoutParams.width = batteryWidth;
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
        // Rechecks the arrows now that the list contents have changed.
        scrollModeHideImg();
    }

    /**
     * 初始化蓝牙数据状态
     */
    private void initBleDataUI() {
        //获取连接的蓝牙
        if (BleManager.getInstance(baseActivity).getmConnBleDevice() != null) {
            // Replays the connected device's stored state through mHandler in a fixed order: run
            // mode, speed, mode, start, end, smoothness, position. Mode must follow speed because
            // a speed message resets the mode UI. A stored run mode of 0 maps to 160.
            Message message = new Message();
            message.what = 1;
            message.obj = BleManager.getInstance(baseActivity).getmConnBleDevice().getRunMode() == 0 ? 160 : 161;
            mHandler.sendMessage(message);
            Message message1 = new Message();
            message1.what = 3;
            message1.obj = BleManager.getInstance(baseActivity).getmConnBleDevice().getSpeed();
            mHandler.sendMessage(message1);
            Message message7 = new Message();
            message7.what = 4;
            message7.obj = BleManager.getInstance(baseActivity).getmConnBleDevice().getMode();
            mHandler.sendMessage(message7);

            int start = BleManager.getInstance(baseActivity).getmConnBleDevice().getStartPosition();
            Message message2 = new Message();
            message2.what = 7;
            message2.obj = start;
            mHandler.sendMessage(message2);

            int end = BleManager.getInstance(baseActivity).getmConnBleDevice().getStopPosition();
            Message message3 = new Message();
            message3.what = 8;
            // A stored end of 0 or below is replaced by start plus the minimum gap.
            message3.obj = end > 0 ? end : start + start_stop_position_diff;
            mHandler.sendMessage(message3);
            Message message4 = new Message();
            message4.what = 9;
            message4.obj = BleManager.getInstance(baseActivity).getmConnBleDevice().getSmoothness();
            mHandler.sendMessage(message4);

            Message message5 = new Message();
            message5.what = 10;
            message5.obj = BleManager.getInstance(baseActivity).getmConnBleDevice().getPosition();
            mHandler.sendMessage(message5);
        }
    }

}
