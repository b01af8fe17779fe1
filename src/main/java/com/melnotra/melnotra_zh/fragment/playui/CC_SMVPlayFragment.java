/*
 * Runs the play screen for a connected Bluetooth device that has two channels, speed and
 * vibration. Input from the sliders, the preset grids, the microphone level, phone shaking and the
 * phone being turned face down is turned into BleManager writes. Device reports arrive as
 * broadcasts, are parsed from hex and queued on mHandler, and then update the bars, the preset
 * selection and the pop-up preset panels. The fields mode, vibrationMode, isShowMode and inAnim
 * are shared by the touch, broadcast, handler and sensor paths. onCreateView binds the views,
 * lazyLoad runs init and then setListener, and onDestroy unregisters the receiver, stops recording
 * and shuts the device down.
 */
package com.melnotra.melnotra_zh.fragment.playui;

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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.melnotra.melnotra_zh.utils.DialogUtil;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.ToastUtil;
import com.melnotra.melnotra_zh.view.BothWayArrowView;
import com.melnotra.melnotra_zh.view.PlayView_Four;
import com.melnotra.melnotra_zh.view.VerticalProgressBar;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CC_SMVPlayFragment extends LazyLoadFragment implements View.OnClickListener, SensorEventListener {

    /**
     * Host activity, cast once in onCreate, so the host must be a BaseActivity or the cast throws.
     * It is the Context for every BleManager.getInstance call, the receiver registration, the
     * sensor service and the localized text lookups.
     */
    private BaseActivity baseActivity;
    private ImageView iplay_layout_bg, iplay_img_mode, iplay_img_vibrate, iplay_img_mic,
            iplay_img_mic_vibrate, iplay_img_shake, iplay_img_close_left, iplay_img_gesture_left,
            iplay_img_close_right, iplay_img_gesture_right, img_gesture, iplay_img_close_mode,
            iplay_img_close_vibration, iplay_img_shake_vibrate;
    private PlayView_Four iplay_playView, iplay_playView_vibrate;
    private VerticalProgressBar iplay_progress_speed, iplay_progress_vibrate;
    private TextView iplay_txt_speed, iplay_txt_vibrate, iplay_txt_gesture_tip, txt_sliding;
    private LinearLayout iplay_layout_mode_border, iplay_layout_vibration_border, layout_arrow;
    private FrameLayout iplay_layout_mode, iplay_layout_vibration, iplay_layout_arrow_up, iplay_layout_arrow_down, iplay_layout_vibrate_arrow_up, iplay_layout_vibrate_arrow_down, mLayoutPiuBtn;
    private ConstraintLayout mLayoutBattery;
    private RecyclerView iplay_recycler_mode, iplay_recycler_vibration;
    private List<ProductModel.Mode> mModes, mVibrationModes;
    private ImageView mBgBattery, mImgBattery, mImgPiu;
    private View mViewBattery, view_touch;
    private Sensor mSensor;
    private SensorManager mSensorManager;
    /**
     * Preset index for the speed channel, 1-based as the device reports it. A value of 0 or -1
     * means the slider controls speed. Adapter positions are mode - 1, so mode 3 selects item 2,
     * and mode 0 passes -1, which matches no list position.
     */
    private int mode = -1;
    /**
     * Same rule as mode for the vibration channel: 1-based preset, with 0 or less meaning the
     * slider value is used.
     */
    private int vibrationMode = -1;
    /**
     * The two microphone flags toggle on their own but share one RecorderVolumeManager. Recording
     * stops only when the second flag is also false, so turning off one mic mode never cuts the
     * other.
     */
    private boolean isMicMode = false;
    private boolean isMicVibrateMode = false;
    private IplayModeAdapter mAdapter, mVibrationAdapter;
    private GridLayoutManager mLayoutManager, mVibrationLayoutManager;
    /**
     * Two separate BleSpeedUtil instances, so shake-for-speed and shake-for-vibration keep their
     * own on/off state. Both are built in initSensor, so any setShake or isShake call must come
     * after init has run.
     */
    private BleSpeedUtil mBleSpeedUtil, mBleVibrateUtil;
    /**
     * Created in init. setListener attaches the amplitude listener to it, which is one reason
     * lazyLoad must call init before setListener.
     */
    private RecorderVolumeManager recorderVolumeManager;

    /**
     * Only caches the host activity. The views and all device state are set up later, in
     * onCreateView and lazyLoad.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseActivity = (BaseActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout params from XML are not applied against a
        // container. Each view is looked up once here and kept in a field for the rest of the
        // fragment's life.
        View view = inflater.inflate(R.layout.fragment_cc_smv, null);
        iplay_layout_bg = (ImageView) view.findViewById(R.id.iplay_layout_bg);
        iplay_playView = (PlayView_Four) view.findViewById(R.id.iplay_playView);
        iplay_playView_vibrate = (PlayView_Four) view.findViewById(R.id.iplay_playView_vibrate);
        iplay_progress_speed = (VerticalProgressBar) view.findViewById(R.id.iplay_progress_speed);
        iplay_progress_vibrate = (VerticalProgressBar) view.findViewById(R.id.iplay_progress_vibrate);
        iplay_txt_speed = (TextView) view.findViewById(R.id.iplay_txt_speed);
        iplay_txt_vibrate = (TextView) view.findViewById(R.id.iplay_txt_vibrate);
        iplay_img_mode = (ImageView) view.findViewById(R.id.iplay_img_mode);
        iplay_img_vibrate = (ImageView) view.findViewById(R.id.iplay_img_vibrate);
        iplay_img_mic = (ImageView) view.findViewById(R.id.iplay_img_mic);
        iplay_img_mic_vibrate = (ImageView) view.findViewById(R.id.iplay_img_mic_vibrate);
        iplay_img_shake = (ImageView) view.findViewById(R.id.iplay_img_shake);
        iplay_img_shake_vibrate = (ImageView) view.findViewById(R.id.iplay_img_shake_vibrate);
        iplay_img_close_left = (ImageView) view.findViewById(R.id.iplay_img_close_left);
        iplay_img_close_right = (ImageView) view.findViewById(R.id.iplay_img_close_right);
        iplay_layout_mode = (FrameLayout) view.findViewById(R.id.iplay_layout_mode);
        iplay_layout_vibration = (FrameLayout) view.findViewById(R.id.iplay_layout_vibration);
        iplay_layout_mode_border = (LinearLayout) view.findViewById(R.id.iplay_layout_mode_border);
        iplay_layout_vibration_border = (LinearLayout) view.findViewById(R.id.iplay_layout_vibration_border);
        iplay_recycler_mode = (RecyclerView) view.findViewById(R.id.iplay_recycler_mode);
        iplay_recycler_vibration = (RecyclerView) view.findViewById(R.id.iplay_recycler_vibration);
        iplay_layout_arrow_up = (FrameLayout) view.findViewById(R.id.iplay_layout_arrow_up);
        iplay_layout_arrow_down = (FrameLayout) view.findViewById(R.id.iplay_layout_arrow_down);
        iplay_layout_vibrate_arrow_up = (FrameLayout) view.findViewById(R.id.iplay_layout_vibrate_arrow_up);
        iplay_layout_vibrate_arrow_down = (FrameLayout) view.findViewById(R.id.iplay_layout_vibrate_arrow_down);
        iplay_img_close_mode = (ImageView) view.findViewById(R.id.iplay_img_close_mode);
        iplay_img_close_vibration = (ImageView) view.findViewById(R.id.iplay_img_close_vibration);
        mLayoutPiuBtn = (FrameLayout) view.findViewById(R.id.iplay_layout_piu_btn);
        mImgPiu = (ImageView) view.findViewById(R.id.iplay_img_piu);
        layout_arrow = (LinearLayout) view.findViewById(R.id.layout_arrow);
        arrow_both = (BothWayArrowView) view.findViewById(R.id.arrow_both);
        img_gesture = (ImageView) view.findViewById(R.id.img_gesture);
        txt_sliding = (TextView) view.findViewById(R.id.txt_sliding);
        iplay_img_gesture_left = (ImageView) view.findViewById(R.id.iplay_img_gesture_left);
        iplay_img_gesture_right = (ImageView) view.findViewById(R.id.iplay_img_gesture_right);
        iplay_txt_gesture_tip = (TextView) view.findViewById(R.id.iplay_txt_gesture_tip);
        view_touch = view.findViewById(R.id.view_touch);
        mLayoutBattery = (ConstraintLayout) view.findViewById(R.id.layout_battery);
        mViewBattery = view.findViewById(R.id.view_battery);
        mImgBattery = (ImageView) view.findViewById(R.id.img_battery);
        mBgBattery = (ImageView) view.findViewById(R.id.bg_battery);
        //设置多语言提示文案
        LanguageUtil.setText(baseActivity, txt_sliding, "slidingControlSpeed");
        LanguageUtil.setText(baseActivity, iplay_txt_gesture_tip, "exitGameNote");

        // Each slider area is paired with its own vertical bar. The move listeners in setListener
        // later compare each new position with these same bars.
        iplay_playView.setProgressBar(iplay_progress_speed);
        iplay_playView_vibrate.setProgressBar(iplay_progress_vibrate);
        // Loading with the fragment ties the background image request to the fragment's lifecycle.
        Glide.with(CC_SMVPlayFragment.this)
                .load(R.mipmap.bg_iplay)
                .into(iplay_layout_bg);
        return view;
    }

    /**
     * The order matters. init creates the recorder, adapters, sensor helpers and receiver that the
     * listeners in setListener call into, so swapping the two calls would hit null fields.
     */
    @Override
    protected void lazyLoad() {
        init();
        setListener();
    }

    private void init() {
        // The recorder is created first, and initSensor runs before the shake checks further down,
        // because the else branch there calls setShake on the helpers that initSensor builds.
        recorderVolumeManager = new RecorderVolumeManager();
        initSensor();
        // Two-column grid for each preset list. Each adapter holds a mutable ArrayList that starts
        // empty, so initProductData can clear and refill the same instance the adapter already
        // uses.
        mLayoutManager = new GridLayoutManager(baseActivity, 2);
        iplay_recycler_mode.setLayoutManager(mLayoutManager);
        mVibrationLayoutManager = new GridLayoutManager(baseActivity, 2);
        iplay_recycler_vibration.setLayoutManager(mVibrationLayoutManager);
        mModes = new ArrayList<>();
        mVibrationModes = new ArrayList<>();
        mAdapter = new IplayModeAdapter(baseActivity, mModes);
        // Tapping a preset writes that preset's command string as it is, and an empty or null
        // command is ignored. The mode field is left untouched here. It changes when a "04" report
        // reaches WHAT_MODE, when the slider moves, or when the close button is pressed.
        mAdapter.setOnItemClickListener(new IplayModeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                String command = mModes.get(position).getmCommand();
                if (!TextUtils.isEmpty(command)) {
                    BleManager.getInstance(baseActivity).writeData(command);
                }
            }
        });
        iplay_recycler_mode.setAdapter(mAdapter);
        mVibrationAdapter = new IplayModeAdapter(baseActivity, mVibrationModes);
        // Mirror of the speed preset click for the vibration list, reading from mVibrationModes.
        mVibrationAdapter.setOnItemClickListener(new IplayModeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                String command = mVibrationModes.get(position).getmCommand();
                if (!TextUtils.isEmpty(command)) {
                    BleManager.getInstance(baseActivity).writeData(command);
                }
            }
        });
        iplay_recycler_vibration.setAdapter(mVibrationAdapter);
        // Seeds the number and the bar of each channel from the connected device's last known
        // speed and vibration, so the screen opens showing the device's current levels.
        iplay_txt_speed.setText(BleManager.getInstance(baseActivity).getmConnBleDevice().getSpeed() + "");
        iplay_progress_speed.setProgress(BleManager.getInstance(baseActivity).getmConnBleDevice().getSpeed());
        iplay_txt_vibrate.setText(BleManager.getInstance(baseActivity).getmConnBleDevice().getVibration() + "");
        iplay_progress_vibrate.setProgress(BleManager.getInstance(baseActivity).getmConnBleDevice().getVibration());
        // The product's slide factor is passed to both play views. The step is skipped when no
        // product model is loaded, and the views then keep their defaults.
        if (MyApplication.getApplication().getmProductModel() != null && iplay_playView != null) {
            iplay_playView.setmScreenSpeed(MyApplication.getApplication().getmProductModel().getSlide());
        }
        if (MyApplication.getApplication().getmProductModel() != null && iplay_playView_vibrate != null) {
            iplay_playView_vibrate.setmScreenSpeed(MyApplication.getApplication().getmProductModel().getSlide());
        }
        try {
            // Arrays.asList wraps the product array, and addAll copies its elements into mModes,
            // so a later mModes.clear() leaves the product's array intact. If the device's mode is
            // above 0 (for example 2), the mode icon is set to selected and adapter position 1 is
            // marked.
            if (MyApplication.getApplication().getmProductModel() != null && MyApplication.getApplication().getmProductModel().getModes() != null) {
                List<ProductModel.Mode> temp = Arrays.asList(MyApplication.getApplication().getmProductModel().getModes());
                mModes.addAll(temp);
                mode = BleManager.getInstance(baseActivity).getmConnBleDevice().getMode();
                if (mode > 0) {
                    iplay_img_mode.setImageResource(R.mipmap.ic_iplay_mode_select);
                    if (mAdapter != null) {
                        mAdapter.setClickPosition(mode - 1);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Same as the speed presets. The else branch sets the plain icon explicitly when the
            // device reports a vibrationMode of 0 or -1.
            if (MyApplication.getApplication().getmProductModel() != null && MyApplication.getApplication().getmProductModel().getVibrations() != null) {
                List<ProductModel.Mode> temp = Arrays.asList(MyApplication.getApplication().getmProductModel().getVibrations());
                mVibrationModes.addAll(temp);
                vibrationMode = BleManager.getInstance(baseActivity).getmConnBleDevice().getVibrationMode();
                if (vibrationMode >= 1) {
                    iplay_img_vibrate.setImageResource(R.mipmap.ic_iplay_vibration_select);
                    if (mVibrationAdapter != null) {
                        mVibrationAdapter.setClickPosition(vibrationMode - 1);
                    }
                } else {
                    iplay_img_vibrate.setImageResource(R.mipmap.ic_iplay_vibration);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // A shake value above 0 shows both shake toggles. Otherwise both helpers are forced
            // off, so a hidden toggle cannot leave shake control running.
            if (MyApplication.getApplication().getmProductModel() != null && MyApplication.getApplication().getmProductModel().getShake() > 0) {
                //如果有震动
                iplay_img_shake.setVisibility(View.VISIBLE);
                iplay_img_shake_vibrate.setVisibility(View.VISIBLE);
            } else {
                //隐藏震动
                mBleSpeedUtil.setShake(false);
                mBleVibrateUtil.setShake(false);
                iplay_img_shake.setVisibility(View.GONE);
                iplay_img_shake_vibrate.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The battery box is hidden by default. It is shown only when a piu-capable device is
            // present and its connected device reports a battery above -1.
            mLayoutBattery.setVisibility(View.GONE);
            if (BleManager.getInstance(baseActivity).hasPiuFunBle()) {
                mLayoutPiuBtn.setVisibility(View.VISIBLE);
                if (BleManager.getInstance(baseActivity).getFirstFunBleProduct() != null &&
                        BleManager.getInstance(baseActivity).getFirstFunBleProduct().getConnBleDevice() != null &&
                        BleManager.getInstance(baseActivity).getFirstFunBleProduct().getConnBleDevice().getBattery() > -1) {
                    mLayoutBattery.setVisibility(View.VISIBLE);
                    // The bar width is not known until layout has run, so a global layout listener
                    // waits for the first pass and removes itself so that it runs once. Width is
                    // the container width × battery / 10.0, so a battery of 7 with a 200 px
                    // container gives 140 px.
                    mViewBattery.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            mViewBattery.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            ViewGroup.LayoutParams params = mImgBattery.getLayoutParams();
                            int width = (int) (mViewBattery.getWidth() * (BleManager.getInstance(baseActivity).getFirstFunBleProduct().getConnBleDevice().getBattery() / 10.0));
                            if (width >= 0) {
                                mImgBattery.setVisibility(View.VISIBLE);
                            } else {
                                mImgBattery.setVisibility(View.GONE);
                            }
                            params.width = width;
                            mImgBattery.setLayoutParams(params);
                        }
                    });
                }
            } else {
                mLayoutPiuBtn.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //初始化蓝牙写数据的指令
        BleManager.getInstance(baseActivity).initWriteMessage();

        // 滑动引导
        AnimUtil.translate(baseActivity, iplay_img_gesture_left);
        // The guide arrows keep animating until hideGestureTip clears their animations on the
        // first touch of the overlay.
        AnimUtil.translate(baseActivity, iplay_img_gesture_right);

        //初始化隐藏显示模式图片按钮
        scrollModeHideImg();
        //初始化隐藏显示震动模式图片
        scrollVibrateHideImg();
        //注册蓝牙广播
        registerReceiver();
    }

    /**
     * The two close buttons use touch listeners rather than clicks, because exitIPlay needs to
     * know whether each button is still held down (ACTION_DOWN) or released (ACTION_UP).
     */
    private void setListener() {
        iplay_img_close_left.setOnTouchListener(leftOnTouch);
        iplay_img_close_right.setOnTouchListener(rightOnTouch);
        iplay_img_mode.setOnClickListener(this);
        iplay_img_vibrate.setOnClickListener(this);
        iplay_img_mic.setOnClickListener(this);
        iplay_img_mic_vibrate.setOnClickListener(this);
        iplay_img_shake.setOnClickListener(this);
        iplay_img_shake_vibrate.setOnClickListener(this);
        mLayoutPiuBtn.setOnTouchListener(piuOnTouchListener);
        iplay_layout_mode.setOnClickListener(this);
        iplay_layout_vibration.setOnClickListener(this);
        iplay_layout_mode_border.setOnClickListener(this);
        iplay_layout_vibration_border.setOnClickListener(this);
        iplay_img_close_mode.setOnClickListener(this);
        iplay_img_close_vibration.setOnClickListener(this);
        iplay_layout_arrow_up.setOnClickListener(this);
        iplay_layout_arrow_down.setOnClickListener(this);
        iplay_layout_vibrate_arrow_up.setOnClickListener(this);
        iplay_layout_vibrate_arrow_down.setOnClickListener(this);
        //点击隐藏引导提示遮罩
        view_touch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returns false so this listener does not consume the touch. Every touch re-runs
                // hideGestureTip, which only acts on pieces that are still visible.
                hideGestureTip();
                return false;
            }
        });

        //滑动监听隐藏显示模式图片按钮
        iplay_recycler_mode.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Any scroll of the preset grid recomputes whether the up and down arrows should
                // show.
                scrollModeHideImg();
            }
        });
        //滑动监听隐藏显示震动模式图片
        iplay_recycler_vibration.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrollVibrateHideImg();
            }
        });

        //滑动监听控制速度
        iplay_playView.setOnMoveChangeListener(new PlayView_Four.OnMoveChangeListener() {
            @Override
            public void onMoveChange(int pos) {
                // Clamps the raw position to 0..100, so -5 becomes 0 and 130 becomes 100. A write
                // is sent only when the value differs from the bar or is 0, so a stop is never
                // dropped even when the bar already reads 0. Moving the slider also leaves preset
                // control: the icon is reset, mode is set to 0 and the adapter selection is
                // cleared.
                if (pos <= 0) {
                    pos = 0;
                } else if (pos >= 100) {
                    pos = 100;
                }
                if (pos != iplay_progress_speed.getProgress() || pos == 0) {
                    iplay_img_mode.setImageResource(R.mipmap.ic_iplay_mode);
                    if (mode != 0) {
                        mode = 0;
                        if (mAdapter != null) {
                            mAdapter.setClickPosition(mode - 1);
                        }
                    }
                    //滑动时通过蓝牙实时传值
                    BleManager.getInstance(baseActivity).writeSpeed(pos);
                }
            }
        });

        //滑动监听控制震动
        iplay_playView_vibrate.setOnMoveChangeListener(new PlayView_Four.OnMoveChangeListener() {
            @Override
            public void onMoveChange(int pos) {
                // Same clamp and send rule as the speed slider, applied to the vibration bar,
                // vibrationMode and writeVibrate.
                if (pos <= 0) {
                    pos = 0;
                } else if (pos >= 100) {
                    pos = 100;
                }
                if (pos != iplay_progress_vibrate.getProgress() || pos == 0) {
                    iplay_img_vibrate.setImageResource(R.mipmap.ic_iplay_vibration);
                    if (vibrationMode != 0) {
                        vibrationMode = 0;
                        if (mVibrationAdapter != null) {
                            mVibrationAdapter.setClickPosition(vibrationMode - 1);
                        }
                    }
                    //滑动时通过蓝牙实时传值
                    BleManager.getInstance(baseActivity).writeVibrate(pos);
                }
            }
        });

        //两边移动监听箭头旋转角度
        arrow_both.setOnValueListener(new BothWayArrowView.OnValueListener() {
            @Override
            public void onValueChange(float value) {
                // Rotates the guide image opposite to the arrow value. A value of 1 gives -45°, a
                // value of -1 gives 45°, and 0 leaves it upright.
                img_gesture.setRotation(value * -45);
            }
        });

        //声音采集分贝监听
        recorderVolumeManager.setOnMicStatusListener(new RecorderVolumeManager.OnMicStatusListener() {
            @Override
            public void onMicAmplitude(double amplitude) {
                LogUtil.i("分贝db:" + amplitude);
                // Maps the sound level to 0..100 by taking the part above 55 and doubling it. An
                // amplitude of 80 gives (80 - 55) × 2 = 50, 50 gives 0, and 110 gives 110, which
                // is capped to 100.
                int progress = (int) (((amplitude -55) < 0? 0 : (amplitude -55)) * 2);
                if (progress > 100) {
                    progress = 100;
                }
                // In microphone speed mode a level of 0 is sent as 1, so speed writes from sound
                // stay at 1 or more while the mode is on. A real 0 is written only when the mode
                // is switched off in startMicClick.
                if (isMicMode) {
                    //速度最低发送1
                    BleManager.getInstance(baseActivity).writeSpeed(progress == 0 ? 1 : progress);
                }
                if (isMicVibrateMode) {
                    final int finalProgress = progress;
                    // The vibration write goes out 50 ms later through mHandler, so with both mic
                    // modes on the speed and vibration writes are spaced apart rather than back to
                    // back. finalProgress is copied because the Runnable needs an effectively
                    // final value.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BleManager.getInstance(baseActivity).writeVibrate(finalProgress);
                        }
                    }, 50);
                }
            }
        });
    }

    /**
     * 隐藏用户滑动操作提示遮罩
     */
    private void hideGestureTip() {
        //隐藏两边双向滑动箭头
        if (layout_arrow.getVisibility() == View.VISIBLE) {
            // Detaching the value listener stops arrow_both from rotating img_gesture once the
            // guide is dismissed.
            layout_arrow.setVisibility(View.GONE);
            arrow_both.setOnValueListener(null);
        }
        //隐藏左边滑动箭头
        if (iplay_img_gesture_left.getVisibility() == View.VISIBLE) {
            // clearAnimation stops the translate animation started in init before the arrow is
            // hidden. Each guide piece is handled only while it is still VISIBLE.
            iplay_img_gesture_left.clearAnimation();
            iplay_img_gesture_left.setVisibility(View.GONE);
        }
        //隐藏右边滑动箭头
        if (iplay_img_gesture_right.getVisibility() == View.VISIBLE) {
            iplay_img_gesture_right.clearAnimation();
            iplay_img_gesture_right.setVisibility(View.GONE);
        }
        if (iplay_txt_gesture_tip.getVisibility() == View.VISIBLE) {
            iplay_txt_gesture_tip.setVisibility(View.GONE);
        }
    }

    /**
     * 初始化传感器
     */
    private void initSensor() {
        // Registers for accelerometer updates at once. onResume and onPause re-register and
        // unregister afterwards, using the same mSensor and this fragment as the listener.
        LogUtil.e("initSensor()");
        //从系统服务获取传感器管理器（SensorManager）
        mSensorManager = (SensorManager) baseActivity.getSystemService(Context.SENSOR_SERVICE);
        // 获取加速度传感器
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        //注册传感器，对其监听
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_UI);
        // Both shake helpers are created here rather than in init's body, so init must call
        // initSensor before it touches them.
        mBleSpeedUtil = new BleSpeedUtil(baseActivity);
        mBleVibrateUtil = new BleSpeedUtil(baseActivity);
    }

    /**
     * onResume can run before lazyLoad, while mSensor is still null. The null check skips
     * registration in that case.
     */
    @Override
    public void onResume() {
        super.onResume();
        LogUtil.e("onResume()");
        if (mSensor != null)
            mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onPause() {
        // Stops all sensor updates to this fragment while it is paused. onResume restores them.
        super.onPause();
        LogUtil.e("onPause()");
        if (mSensor != null)
            mSensorManager.unregisterListener(this);
    }

    @Override
    public void onDestroy() {
        // Teardown: the receiver is unregistered, pending handler work (including a repeating piu
        // write) is dropped, recording is cancelled, and a shutdown command is written to the
        // device before any open toast is cancelled.
        super.onDestroy();
        unregisterReceiver();
        mHandler.removeCallbacksAndMessages(null);
        if (recorderVolumeManager != null) {
            recorderVolumeManager.cancelRecording();
        }
        BleManager.getInstance(baseActivity).writeShutdown();
        ToastUtil.cancelToast();
    }

    /**
     * 注销蓝牙接收广播
     */
    private void unregisterReceiver() {
        // Unregistering a receiver that was never registered throws IllegalArgumentException,
        // which can happen if lazyLoad never ran. The catch keeps onDestroy going.
        try {
            baseActivity.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 注册蓝牙接收广播
     */
    private void registerReceiver() {
        // Listens for product data reloads and device data reports. RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps out.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.melnotra.melnotra_zh.action.product_info");
        filter.addAction("com.melnotra.melnotra_zh.action.ble.rece.data");
        baseActivity.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * 处理CA/CC设备的数据
     */
    private void initBleCCData(String type, String data0) {
        // type is the report code and data0 its value as a hex string. Every case turns the report
        // into a handler message, so the UI changes run in mHandler's handleMessage. A code not
        // listed here is ignored.
        switch (type) {
            case "02": //点击点动
                // "02" pushes 0 for both speed and vibration through the same paths as real
                // readings, so both bars drop to 0 and both preset selections are cleared.
                try {
                    Message speedActionMsg = new Message();
                    speedActionMsg.what = WHAT_SPEED;
                    speedActionMsg.obj = 0;
                    mHandler.sendMessage(speedActionMsg);
                    Message vibrateActionMsg = new Message();
                    vibrateActionMsg.what = WHAT_VIBRATE;
                    vibrateActionMsg.obj = 0;
                    mHandler.sendMessage(vibrateActionMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "03": //速度
                try {
                    // The value is parsed as hex: "3C" gives 60, and "FF" gives 255, which is
                    // clamped to 100. A value below 0 can only come from a leading minus sign. A
                    // string that is not hex throws, and the catch drops the report.
                    int speed = (int) (Integer.valueOf(data0, 16));
                    if (speed > 100) {
                        speed = 100;
                    } else if (speed < 0) {
                        speed = 0;
                    }
                    Message speedMsg = new Message();
                    speedMsg.what = WHAT_SPEED;
                    speedMsg.obj = speed;
                    mHandler.sendMessage(speedMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "04": //体位
                try {
                    // The preset number is not clamped here. WHAT_MODE treats 0 or less as no
                    // preset and anything else as a 1-based index.
                    int mode = (int) (Integer.valueOf(data0, 16));
                    Message mMode = new Message();
                    mMode.what = WHAT_MODE;
                    mMode.obj = mode;
                    mHandler.sendMessage(mMode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "05": //震动
                try {
                    int vibrate = (int) (Integer.valueOf(data0, 16));
                    if (vibrate > 100) {
                        vibrate = 100;
                    } else if (vibrate < 0) {
                        vibrate = 0;
                    }
                    Message vibrateMsg = new Message();
                    vibrateMsg.what = WHAT_VIBRATE;
                    vibrateMsg.obj = vibrate;
                    mHandler.sendMessage(vibrateMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "06": //震动体位
                try {
                    int vibrationModel = (int) (Integer.valueOf(data0, 16));
                    Message vibrateModeMsg = new Message();
                    vibrateModeMsg.what = WHAT_VIBRATION_MODE;
                    vibrateModeMsg.obj = vibrationModel;
                    mHandler.sendMessage(vibrateModeMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "0B": //飞机杯
                // The piu state is passed on unchanged. WHAT_PIU lights the icon only for 1.
                int piu = (int) (Integer.valueOf(data0, 16));
                Message piuMsg = new Message();
                piuMsg.what = WHAT_PIU;
                piuMsg.obj = piu;
                mHandler.sendMessage(piuMsg);
                break;
        }
    }

    /**
     * 判断模型图片是否自动弹出显示
     */
    private int isShowMode = 0;
    /**
     * Duration in milliseconds of each scale-in or scale-out. A swap runs a hide and then a show,
     * so it takes twice this long.
     */
    private int animationDuration = 300;
    /**
     * Replays the panel state that isShowMode asks for: 0 hides both panels, 1 shows the speed
     * panel over the vibration one, and 2 does the reverse. It runs when an animation ends after
     * isShowMode changed during it, because start and stop requests made mid-animation return
     * early.
     */
    private void initModeShow() {
        if (isShowMode == 0) {
            if (iplay_layout_mode != null && iplay_layout_mode.getVisibility() == View.VISIBLE) {
                stopAnimation(iplay_layout_mode);
            }
            if (iplay_layout_vibration != null && iplay_layout_vibration.getVisibility() == View.VISIBLE) {
                stopAnimation(iplay_layout_vibration);
            }
        } else if (isShowMode == 1) {
            startAnimation(iplay_layout_mode, iplay_layout_vibration);
        } else if (isShowMode == 2) {
            startAnimation(iplay_layout_vibration, iplay_layout_mode);
        }
    }

    /**
     * Set in each animation's onAnimationStart and cleared in onAnimationEnd. While it is true,
     * startAnimation and stopAnimation return at once, and onClick ignores the two panel buttons.
     */
    private boolean inAnim = false;

    /**
     * 弹出体位图片
     *
     * @param showLayout 显示的动画控件
     * @param hideLayout 隐藏的动画控件
     */
    private void startAnimation(final FrameLayout showLayout, final FrameLayout hideLayout) {
        // showNum captures isShowMode at the start. When the show finishes and the value has
        // changed (for example a speed report set it to 0 meanwhile), initModeShow applies the
        // newer state.
        if (inAnim) {
            return;
        }
        final int showNum = isShowMode;
        ObjectAnimator showScaleX = ObjectAnimator.ofFloat(showLayout, "scaleX", 0f, 1f);
        ObjectAnimator showScaleY = ObjectAnimator.ofFloat(showLayout, "scaleY", 0f, 1f);
        showScaleX.setDuration(animationDuration);
        showScaleY.setDuration(animationDuration);
        showScaleX.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                inAnim = true;
                // The panel is made visible only when its scale-in actually starts. Before that it
                // keeps its previous visibility, which the checks in the else branch below depend
                // on.
                showLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                inAnim = false;
                //动画结束检查是否弹出了其他图片
                if (showNum != isShowMode) {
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
        // If the other panel is showing, it shrinks first and is set GONE when its animation ends.
        // The requested panel then grows from scale 0 to 1.
        if (hideLayout != null && hideLayout.getVisibility() == View.VISIBLE) {
            ObjectAnimator hideScaleX = ObjectAnimator.ofFloat(hideLayout, "scaleX", 1f, 0f);
            ObjectAnimator hideScaleY = ObjectAnimator.ofFloat(hideLayout, "scaleY", 1f, 0f);
            hideScaleX.setDuration(animationDuration);
            hideScaleY.setDuration(animationDuration);
            //动画监听
            hideScaleX.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    inAnim = true;
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    inAnim = false;
                    hideLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            //隐藏最近显示的动画控件上方的图片，显示指定动画控件
            mAnimatorSet = new AnimatorSet();
            // Hide X and Y run together, show X starts only after hide X ends, and show Y runs
            // with show X. The whole swap therefore takes two durations.
            mAnimatorSet.play(hideScaleX).with(hideScaleY);//两个动画同时开始
            mAnimatorSet.play(hideScaleX).before(showScaleX);//隐藏动画放完了就开始显示动画
            mAnimatorSet.play(showScaleX).with(showScaleY);
            mAnimatorSet.start();

        } else {
            //判断动画控件是否已经显示
            if (showLayout.getVisibility() != View.VISIBLE) {
                // 显示动画控件
                mAnimatorSet = new AnimatorSet();
                // When there is nothing to hide, the panel scales in only if it is not already
                // visible, so a repeat request for an open panel does nothing.
                mAnimatorSet.playTogether(showScaleX, showScaleY);
                mAnimatorSet.start();
            }
        }
    }

    /**
     * Holds the set most recently started. Each new animation replaces the reference without
     * cancelling the previous set.
     */
    private AnimatorSet mAnimatorSet;

    /**
     * 收起体位图片
     *
     * @param frameLayout 动画控件
     */
    private void stopAnimation(final FrameLayout frameLayout) {
        // Shrinks the panel to scale 0 and sets it GONE when the animation ends. Like
        // startAnimation, it then re-runs initModeShow if isShowMode changed while it played.
        if (inAnim) {
            return;
        }
        final int showNum = isShowMode;
        ObjectAnimator hideScaleX = ObjectAnimator.ofFloat(frameLayout, "scaleX", 1f, 0f);
        ObjectAnimator hideScaleY = ObjectAnimator.ofFloat(frameLayout, "scaleY", 1f, 0f);
        hideScaleX.setDuration(animationDuration);
        hideScaleY.setDuration(animationDuration);
        //动画监听
        hideScaleX.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                inAnim = true;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                inAnim = false;
                frameLayout.setVisibility(View.GONE);
                //动画结束检查是否弹出了其他图片
                if (showNum != isShowMode) {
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
        mAnimatorSet.playTogether(hideScaleX, hideScaleY);
        mAnimatorSet.start();
    }

    /**
     * 滑动隐藏显示未选中模型图片
     */
    private void scrollModeHideImg() {
        //是否还可以上下滑动
        if (!iplay_recycler_mode.canScrollVertically(1)) {
            // canScrollVertically(1) asks whether the grid can still move toward its end. When it
            // cannot, the down arrow is made INVISIBLE, which keeps its layout space. The arrow is
            // brought back only from INVISIBLE, so an arrow that is GONE stays gone.
            LogUtil.e("direction 1: false 滑动到底部");
            iplay_layout_arrow_down.setVisibility(View.INVISIBLE);
        } else {
            LogUtil.e("direction 1: true");
            if (iplay_layout_arrow_down.getVisibility() == View.INVISIBLE)
                iplay_layout_arrow_down.setVisibility(View.VISIBLE);
        }
        // Direction -1 checks the top in the same way. With few presets both checks fail and both
        // arrows are hidden.
        if (!iplay_recycler_mode.canScrollVertically(-1)) {
            LogUtil.e("direction -1: false 滑动到顶部");
            iplay_layout_arrow_up.setVisibility(View.INVISIBLE);
        } else {
            LogUtil.e("direction -1: true");
            if (iplay_layout_arrow_up.getVisibility() == View.INVISIBLE)
                iplay_layout_arrow_up.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 滑动隐藏显示震动未选中模型图片
     */
    private void scrollVibrateHideImg() {
        //是否还可以上下滑动
        if (!iplay_recycler_vibration.canScrollVertically(1)) {
            // Same arrow rule as scrollModeHideImg, applied to the vibration grid and its arrows.
            LogUtil.e("direction 1: false 滑动到底部");
            iplay_layout_vibrate_arrow_down.setVisibility(View.INVISIBLE);
        } else {
            LogUtil.e("direction 1: true");
            if (iplay_layout_vibrate_arrow_down.getVisibility() == View.INVISIBLE)
                iplay_layout_vibrate_arrow_down.setVisibility(View.VISIBLE);
        }
        if (!iplay_recycler_vibration.canScrollVertically(-1)) {
            LogUtil.e("direction -1: false 滑动到顶部");
            iplay_layout_vibrate_arrow_up.setVisibility(View.INVISIBLE);
        } else {
            LogUtil.e("direction -1: true");
            if (iplay_layout_vibrate_arrow_up.getVisibility() == View.INVISIBLE)
                iplay_layout_vibrate_arrow_up.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 更新产品相关数据
     */
    private void initProductData() {
        // Runs on a product_info broadcast. If no product is loaded, it returns before touching
        // anything, so the old lists and toggles stay. mode and vibrationMode are not reset here,
        // so a preset number can outlast a list that became shorter.
        ProductModel product = MyApplication.getApplication().getmProductModel();
        LogUtil.e("BleManager 初始化：" + product);
        if (product == null) {
            return;
        }
        if (iplay_playView != null) {
            iplay_playView.setmScreenSpeed(product.getSlide());
        }
        if (iplay_playView_vibrate != null) {
            iplay_playView_vibrate.setmScreenSpeed(product.getSlide());
        }
        //重新初始化模式名数据
        mModes.clear();
        if (product.getModes() != null) {
            List<ProductModel.Mode> temp = Arrays.asList(product.getModes());
            mModes.addAll(temp);
        }
        mAdapter.notifyDataSetChanged();
        //初始化隐藏显示模式图片按钮
        scrollModeHideImg();
        //重新初始化震动名数据
        mVibrationModes.clear();
        if (product.getVibrations() != null) {
            List<ProductModel.Mode> temp = Arrays.asList(product.getVibrations());
            mVibrationModes.addAll(temp);
        }
        mVibrationAdapter.notifyDataSetChanged();
        //初始化隐藏显示震动图片按钮
        scrollVibrateHideImg();
        //重新处理震动
        if (product.getShake() > 0) {
            //如果有震动
            iplay_img_shake.setVisibility(View.VISIBLE);
            iplay_img_shake_vibrate.setVisibility(View.VISIBLE);
        } else {
            //隐藏震动
            mBleSpeedUtil.setShake(false);
            mBleVibrateUtil.setShake(false);
            iplay_img_shake.setVisibility(View.GONE);
            iplay_img_shake_vibrate.setVisibility(View.GONE);
        }

        // Repeats init's battery logic, including the one-shot layout listener that sizes the bar
        // as container width × battery / 10.0.
        mLayoutBattery.setVisibility(View.GONE);
        if (BleManager.getInstance(baseActivity).hasPiuFunBle()) {
            mLayoutPiuBtn.setVisibility(View.VISIBLE);
            if (BleManager.getInstance(baseActivity).getFirstFunBleProduct() != null &&
                    BleManager.getInstance(baseActivity).getFirstFunBleProduct().getConnBleDevice() != null &&
                    BleManager.getInstance(baseActivity).getFirstFunBleProduct().getConnBleDevice().getBattery() > -1) {
                mLayoutBattery.setVisibility(View.VISIBLE);
                mViewBattery.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        mViewBattery.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        ViewGroup.LayoutParams params = mImgBattery.getLayoutParams();
                        int width = (int) (mViewBattery.getWidth() * (BleManager.getInstance(baseActivity).getFirstFunBleProduct().getConnBleDevice().getBattery() / 10.0));
                        if (width >= 0) {
                            mImgBattery.setVisibility(View.VISIBLE);
                        } else {
                            mImgBattery.setVisibility(View.GONE);
                        }
                        params.width = width;
                        mImgBattery.setLayoutParams(params);
                    }
                });
            }
        } else {
            mLayoutPiuBtn.setVisibility(View.GONE);
        }
    }

    /**
     * 退出伸缩动画
     */
    public void shakeAnimation(View view) {
        // clearAnimation stops any earlier run, so repeated taps restart the effect from the
        // beginning. setFillAfter keeps the view at the animation's final frame once it ends.
        view.clearAnimation();
        Animation shakeAnimation = AnimationUtils.loadAnimation(baseActivity, R.anim.iplay_exit_anim);
        shakeAnimation.reset();
        shakeAnimation.setFillAfter(true);
        view.startAnimation(shakeAnimation);
    }

    /**
     * Each close button's state: 1 means released and 0 means held down. Both start at 1, and only
     * the touch listeners below change them.
     */
    private int leftAction = 1;
    private int rightAction = 1;

    /**
     * 监听左边控制点击事件
     */
    private View.OnTouchListener leftOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // ACTION_DOWN marks this side as held and calls exitIPlay, and ACTION_UP marks it
            // released. Returning true consumes the gesture, so UP is delivered to this listener.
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
     * 监听右边控制点击事件
     */
    private View.OnTouchListener rightOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Mirror of the left listener for the right close button.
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
     * 长按飞机杯按钮时循环发送指令，松开停止
     */
    private View.OnTouchListener piuOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Holding the button starts a chain in which WHAT_WRITE_PIU writes an open command and
            // reposts itself every 100 ms. Lifting the finger or cancelling the gesture removes
            // the pending message, which ends the chain.
            switch (event.getAction()) {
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
     * 退出游戏
     */
    private void exitIPlay() {
        // Exit needs both close buttons held at once. If the left one goes down first, leftAction
        // = 0 and rightAction = 1, so the right button shakes and the note is shown. If the right
        // one then goes down while the left is still held, both are 0 and the activity finishes.
        if (leftAction == 0 && rightAction == 0) {
            baseActivity.finish();
        }

        // Each button that is still released shakes and shows the exit note as a centered toast.
        // When both are held, neither branch runs.
        if (leftAction == 1) {
            //左边按钮抖动提示
            LogUtil.e("onTouch 左抖动");
            shakeAnimation(iplay_img_close_left);
            String tip = LanguageUtil.getLanguageByKey(baseActivity, "exitGameNote");
            ToastUtil.showShortToastCenter(baseActivity, tip);
        }
        if (rightAction == 1) {
            //右边按钮抖动提示
            LogUtil.e("onTouch 右抖动");
            shakeAnimation(iplay_img_close_right);
            String tip = LanguageUtil.getLanguageByKey(baseActivity, "exitGameNote");
            ToastUtil.showShortToastCenter(baseActivity, tip);
        }
    }

    /**
     * 权限申请提示弹框
     */
    private TopNotificationDialog mTopNotificationDialog;
    /**
     * Explains why microphone access is needed while the system permission prompt is open. It is
     * dismissed when the result arrives.
     */
    private void showTopNotificationDialog() {
        mTopNotificationDialog = new TopNotificationDialog(baseActivity, "mic", "micPermissionExplanation");
        mTopNotificationDialog.show();
    }

    /**
     * 声音采集动态权限申请
     */
    private void initRecordPermission(int recordType) {
        // recordType 1 toggles microphone speed control and any other value toggles microphone
        // vibration control. If permission is already granted, the toggle runs immediately with no
        // prompt.
        if (ContextCompat.checkSelfPermission(baseActivity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            //已经获取权限了
            if (recordType == 1) {
                //开始声音采集控制
                startMicClick();
            } else {
                //开始声音采集震动控制
                startMicVibrateClick();
            }
        } else {
            //弹窗提示用户
            showTopNotificationDialog();
            // requestEachCombined gives one combined result for the permission. A grant runs the
            // same toggle as the already-granted path. A denial that can still be asked again only
            // logs, and a permanent denial offers to open this app's system settings page.
            Disposable disposable = new RxPermissions(this)
                    .requestEachCombined(Manifest.permission.RECORD_AUDIO)
                    .subscribe(permission -> {
                        if (permission.granted) {
                            // 用户已经同意了该权限
                            LogUtil.e("获取权限成功");
                            if (recordType == 1) {
                                //开始声音采集控制
                                startMicClick();
                            } else {
                                //开始声音采集震动控制
                                startMicVibrateClick();
                            }
                        } else if (permission.shouldShowRequestPermissionRationale) {
                            // 用户拒绝了该权限，没有选中『不再询问』（Never ask again）,那么下次再次启动时，还会提示请求权限的对话框
                            LogUtil.e("获取权限失败，但是用户没有勾选“不再询问”");
                        } else {
                            // 用户拒绝了该权限，并且选中『不再询问』
                            // 提示用户需要在系统设置页面手动开启权限
                            LogUtil.e("权限申请失败，用户勾选了“不再询问”");
                            DialogUtil.showConfirmDialog(baseActivity, "prompt", "voicePermissions", null, "open", new View.OnClickListener() {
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

                        // The explanation banner is closed whatever the outcome.
                        if (mTopNotificationDialog != null && mTopNotificationDialog.isShowing()) {
                            mTopNotificationDialog.dismiss();
                        }
                    });
            // 加入Activity的订阅管理
            if (((BaseActivity) baseActivity).mCompositeDisposable != null &&
                    !((BaseActivity) baseActivity).mCompositeDisposable.isDisposed()) {
                ((BaseActivity) baseActivity).mCompositeDisposable.add(disposable);
            }
        }

    }

    /**
     * 声音采集控制
     */
    private void startMicClick() {
        // Toggles microphone speed control. Turning it on starts the shared recorder only if it is
        // not already recording. Turning it off stops the recorder only when vibration mic mode is
        // also off, and writes speed 0 so the device does not stay at the last sound level.
        isMicMode = !isMicMode;
        if (isMicMode) {
            //开始录音
            iplay_img_mic.setImageResource(R.mipmap.ic_iplay_mic_select);
            if (!recorderVolumeManager.isRecording()) {
                recorderVolumeManager.startRecording();
            }
        } else {
            //结束录音
            iplay_img_mic.setImageResource(R.mipmap.ic_iplay_mic);
            if (!isMicVibrateMode) {
                recorderVolumeManager.stopRecording();
            }
            BleManager.getInstance(baseActivity).writeSpeed(0);
        }
    }

    /**
     * 声音采集震动控制
     */
    private void startMicVibrateClick() {
        // Mirror of startMicClick for vibration: it leaves the recorder running while isMicMode is
        // on and writes vibration 0 when it is turned off.
        isMicVibrateMode = !isMicVibrateMode;
        if (isMicVibrateMode) {
            //开始录音
            iplay_img_mic_vibrate.setImageResource(R.mipmap.ic_iplay_mic_select);
            if (!recorderVolumeManager.isRecording()) {
                recorderVolumeManager.startRecording();
            }
        } else {
            //结束录音
            iplay_img_mic_vibrate.setImageResource(R.mipmap.ic_iplay_mic);
            if (!isMicMode) {
                recorderVolumeManager.stopRecording();
            }
            BleManager.getInstance(baseActivity).writeVibrate(0);
        }
    }


    /**
     * Bound in onCreateView together with the other views. Its value listener is removed once the
     * gesture guide is dismissed.
     */
    private BothWayArrowView arrow_both;
    /**
     * Both actions are handled in onReceive. For device data, the extra bleData0 carries the
     * report code and bleData1 its hex value, and they are passed to initBleCCData in that order.
     * Reports whose bleType is anything other than "CA" or "CC" are only logged.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.melnotra.melnotra_zh.action.product_info".equals(action)) {
                //产品数据
                initProductData();
            } else if ("com.melnotra.melnotra_zh.action.ble.rece.data".equals(action)) {
                //接收蓝牙数据
                String bleType = intent.getStringExtra("bleType");
                String data0 = intent.getStringExtra("bleData0");
                String data1 = intent.getStringExtra("bleData1");
                LogUtil.e("蓝牙广播数据接收：" + bleType + ", data0:" + data0 + ", data1:" + data1);
                if ("CA".equals(bleType) || "CC".equals(bleType)) {
                    //处理CA、CC类型设备数据
                    initBleCCData(data0, data1);
                }
            }
        }
    };

    /**
     * 04体位
     */
    private final int WHAT_MODE = 2;
    /**
     * 03速度
     */
    private final int WHAT_SPEED = 1;
    /**
     * 0B飞机杯状态
     */
    private final int WHAT_PIU = 11;
    /**
     * 06震动体位
     */
    private final int WHAT_VIBRATION_MODE = 5;
    /**
     * 05震动
     */
    private final int WHAT_VIBRATE = 7;
    /**
     * 长按飞机杯按钮时循环发送开启指令
     */
    private final int WHAT_WRITE_PIU = 12;
    /**
     * Receives every message built in initBleCCData, the delayed microphone vibration writes and
     * the repeating piu write, so all of this state changes one message at a time. A speed or
     * vibration level report always drops its channel out of preset control.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_MODE:
                    // A preset above 0 sets isShowMode to 1, opens the speed panel if it is
                    // closed, lights the icon and scrolls the grid to the preset, so preset 4
                    // scrolls to position 3. A value of 0 or less shows the plain icon and passes
                    // -1 or less as the selection.
                    mode = (int) (msg.obj);
                    if (mode <= 0) {
                        iplay_img_mode.setImageResource(R.mipmap.ic_iplay_mode);
                    } else {
                        //启动模式图片显示
                        isShowMode = 1;
                        if (iplay_layout_mode.getVisibility() != View.VISIBLE) {
                            startAnimation(iplay_layout_mode, iplay_layout_vibration);
                        }
                        iplay_img_mode.setImageResource(R.mipmap.ic_iplay_mode_select);
                    }
                    if (mAdapter != null) {
                        mAdapter.setClickPosition(mode - 1);
                        if (mode > 0) {
                            iplay_recycler_mode.smoothScrollToPosition(mode - 1);
                        }
                    }
                    break;
                case WHAT_SPEED:
                    // A speed level report updates the number and the bar, closes any open panel,
                    // and resets mode to 0. A device that reports a level is therefore treated as
                    // having left its preset.
                    int value = (int) msg.obj;
                    iplay_txt_speed.setText(value + "");
                    iplay_progress_speed.setProgress(value);
                    //隐藏速度模式模型
                    isShowMode = 0;
                    if (iplay_layout_mode.getVisibility() == View.VISIBLE) {
                        stopAnimation(iplay_layout_mode);
                    }
                    if (iplay_layout_vibration.getVisibility() == View.VISIBLE) {
                        stopAnimation(iplay_layout_vibration);
                    }
                    iplay_img_mode.setImageResource(R.mipmap.ic_iplay_mode);
                    mode = 0;
                    if (mAdapter != null) {
                        mAdapter.setClickPosition(mode - 1);
                    }
                    break;
                case WHAT_VIBRATION_MODE:
                    // Same logic as WHAT_MODE for the vibration channel, using isShowMode 2 and
                    // the vibration panel.
                    vibrationMode = (int) (msg.obj);
                    if (vibrationMode >= 1) {
                        //启动模式图片显示
                        isShowMode = 2;
                        if (iplay_layout_vibration.getVisibility() != View.VISIBLE) {
                            startAnimation(iplay_layout_vibration, iplay_layout_mode);
                        }
                        iplay_img_vibrate.setImageResource(R.mipmap.ic_iplay_vibration_select);
                    } else {
                        iplay_img_vibrate.setImageResource(R.mipmap.ic_iplay_vibration);
                    }
                    if (mVibrationAdapter != null) {
                        mVibrationAdapter.setClickPosition(vibrationMode - 1);
                        if (vibrationMode > 0) {
                            iplay_recycler_vibration.smoothScrollToPosition(vibrationMode - 1);
                        }
                    }
                    break;
                case WHAT_VIBRATE:
                    // Mirror of WHAT_SPEED for vibration. Both panels are closed here too, not
                    // only the vibration one.
                    int vvalue = (int) msg.obj;
                    iplay_txt_vibrate.setText(vvalue + "");
                    iplay_progress_vibrate.setProgress(vvalue);
                    //隐藏震动模式模型
                    isShowMode = 0;
                    if (iplay_layout_mode.getVisibility() == View.VISIBLE) {
                        stopAnimation(iplay_layout_mode);
                    }
                    if (iplay_layout_vibration.getVisibility() == View.VISIBLE) {
                        stopAnimation(iplay_layout_vibration);
                    }
                    iplay_img_vibrate.setImageResource(R.mipmap.ic_iplay_vibration);
                    vibrationMode = 0;
                    if (mVibrationAdapter != null) {
                        mVibrationAdapter.setClickPosition(vibrationMode - 1);
                    }
                    break;
                case WHAT_PIU:
                    // Only the value 1 shows the selected piu icon, and any other value shows the
                    // plain one.
                    int piuValue = (int) msg.obj;
                    if (piuValue == 1) {
                        mImgPiu.setImageResource(R.mipmap.ic_iplay_piu_select);
                    } else {
                        mImgPiu.setImageResource(R.mipmap.ic_iplay_piu);
                    }
                    break;
                case WHAT_WRITE_PIU:
                    // Writes one open command and queues the next in 100 ms, so holding the button
                    // for one second sends about ten writes until the touch listener removes the
                    // message.
                    BleManager.getInstance(baseActivity).writeOpenPiu();
                    mHandler.sendEmptyMessageDelayed(WHAT_WRITE_PIU, 100);
                    break;
            }
            // Returning false lets the Handler also run its own handleMessage after this callback.
            return false;
        }
    });

    /**
     * reversalTime is the wall-clock second in which the counters were last reset. reversalCount
     * and recoverCount count face-down and face-up samples within that second. isReversal records
     * whether output is currently paused because the phone is face down.
     */
    private long reversalTime = 0;
    private int reversalCount = 0;
    private int recoverCount = 0;
    private boolean isReversal = false;

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only accelerometer events are handled. x, y and z are acceleration along the device axes
        // in m/s², including gravity.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            //加速度传感器
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            //当前时间（秒）
            long newTime = System.currentTimeMillis() / 1000;
            long t = System.currentTimeMillis() / 1000;

            //手机摇动控制速度，震动单独处理
            mBleSpeedUtil.shakeSpeed(x,y,z);
            mBleVibrateUtil.shakeSpeed(x, y, z, new BleSpeedUtil.OnShakeListener() {
                @Override
                public void onShake(int progress) {
                    //获取当前震动数值
                    BleDeviceModel mBleDeviceModel = BleManager.getInstance(baseActivity).getmConnBleDevice();
                    if (mBleDeviceModel == null || progress != mBleDeviceModel.getVibration()) {
                        BleManager.getInstance(baseActivity).writeVibrate(progress);
                    }
                }
            });

            //检测到手机翻转，停止动作，直到手机翻转恢复才恢复动作
            if (z <= -9 && z > -10) {
                // A z between -10 (exclusive) and -9 means gravity points out of the screen's
                // back, so the phone lies face down. Four such samples within the same second
                // pause output once: speed 0 at once, vibration 0 after 100 ms, and voice control
                // closed after 200 ms.
                reversalCount++;
                if (reversalCount >= 4) {
                    recoverCount = 0;
                    if (!isReversal) {
                        LogUtil.e("Sensor value 翻转翻转翻转");
                        isReversal = true;
                        //发送0速度暂停
                        BleManager.getInstance(baseActivity).writeSpeed(0);
                        // The three pause writes are spaced 100 ms apart on separate Handlers.
                        // They still run after a later recovery, because nothing cancels them.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                //发送0震动暂停
                                BleManager.getInstance(baseActivity).writeVibrate(0);
                            }
                        }, 100);
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                //关闭声音控制
                                BleManager.getInstance(baseActivity).writeCloseVoice();
                            }
                        }, 200);
                    }
                }
            } else if (z > -1) {
                // A z above -1 counts as no longer face down. Four such samples in one second,
                // while paused, restore each channel.
                recoverCount++;
                if (recoverCount >= 4) {
                    reversalCount = 0;
                    if (isReversal) {
                        LogUtil.e("Sensor value 翻转恢复");
                        isReversal = false;
                        // Restoring speed: with no preset, the bar's value is rewritten. With
                        // preset 2 and at least 2 presets loaded, item 1's command is resent. If
                        // the list is shorter than the preset number, the preset number is sent
                        // directly with writeSpeedMode.
                        if (mode <= 0) {
                            BleManager.getInstance(baseActivity).writeSpeed(iplay_progress_speed.getProgress());
                        } else {
                            if (mModes.size() >= mode) {
                                //蓝牙广播写数据
                                BleManager.getInstance(baseActivity).writeData(mModes.get(mode - 1).getmCommand());
                            } else {
                                //指定的模式
                                BleManager.getInstance(baseActivity).writeSpeedMode(mode);
                            }
                        }
                        // Vibration is restored 100 ms after speed, choosing between the bar
                        // value, the preset command and writeVibrateMode in the same way.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                if (vibrationMode <= 0) {
                                    BleManager.getInstance(baseActivity).writeVibrate(iplay_progress_vibrate.getProgress());
                                } else {
                                    if (mVibrationModes.size() >= vibrationMode) {
                                        BleManager.getInstance(baseActivity).writeData(mVibrationModes.get(vibrationMode - 1).getmCommand());
                                    } else {
                                        BleManager.getInstance(baseActivity).writeVibrateMode(vibrationMode);
                                    }
                                }
                            }
                        }, 100);
                    }
                }
            }
            //每秒重置一次计数
            if (reversalTime != newTime) {
                // Because the counters reset at each second boundary, the four samples must fall
                // within one wall-clock second. A flip whose samples straddle the boundary needs
                // more samples to trigger.
                reversalTime = newTime;
                reversalCount = 0;
                recoverCount = 0;
            }
        }
    }

    /**
     * Dispatches every click registered in setListener by view id. The close, microphone, shake
     * and arrow buttons act directly, while the panel buttons go through the animation helpers.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Closing a panel's preset rewrites the current bar value, so the device returns to
            // the slider level, and clears the preset selection.
            case R.id.iplay_img_close_mode:
                //关闭体位，恢复滑动速度
                BleManager.getInstance(baseActivity).writeSpeed(iplay_progress_speed.getProgress());
                mode = 0;
                iplay_img_mode.setImageResource(R.mipmap.ic_iplay_mode);
                if (mAdapter != null) {
                    mAdapter.setClickPosition(mode - 1);
                }
                break;
            case R.id.iplay_img_close_vibration:
                //关闭震动体位，恢复滑动震动
                BleManager.getInstance(baseActivity).writeVibrate(iplay_progress_vibrate.getProgress());
                vibrationMode = 0;
                iplay_img_vibrate.setImageResource(R.mipmap.ic_iplay_vibration);
                if (mVibrationAdapter != null) {
                    mVibrationAdapter.setClickPosition(vibrationMode - 1);
                }
                break;
            // Microphone buttons go through the permission check first. 1 selects speed control
            // and 2 selects vibration control.
            case R.id.iplay_img_mic:
                initRecordPermission(1);
                break;
            case R.id.iplay_img_mic_vibrate:
                initRecordPermission(2);
                break;
            case R.id.iplay_img_mode:
                // The button is ignored while an animation runs. An open panel is closed.
                // Otherwise isShowMode becomes 1 and the panel opens, swapping out the vibration
                // panel if that one is showing.
                if (!inAnim) {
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
                }
                break;
            case R.id.iplay_img_shake:
                //切换摇动控制速度
                if (mBleSpeedUtil.isShake()) {
                    mBleSpeedUtil.setShake(false);
                    iplay_img_shake.setImageResource(R.mipmap.ic_iplay_shake);
                } else {
                    mBleSpeedUtil.setShake(true);
                    iplay_img_shake.setImageResource(R.mipmap.ic_iplay_shake_select);
                }
                break;
            case R.id.iplay_img_shake_vibrate:
                //切换摇动控制震动
                if (mBleVibrateUtil.isShake()) {
                    mBleVibrateUtil.setShake(false);
                    iplay_img_shake_vibrate.setImageResource(R.mipmap.ic_iplay_shake);
                } else {
                    mBleVibrateUtil.setShake(true);
                    iplay_img_shake_vibrate.setImageResource(R.mipmap.ic_iplay_shake_select);
                }
                break;
            case R.id.iplay_img_vibrate:
                if (!inAnim) {
                    if (iplay_layout_vibration.getVisibility() == View.VISIBLE) {
                        stopAnimation(iplay_layout_vibration);
                    } else {
                        isShowMode = 2;
                        if (iplay_layout_mode.getVisibility() == View.VISIBLE) {
                            startAnimation(iplay_layout_vibration, iplay_layout_mode);
                        } else {
                            startAnimation(iplay_layout_vibration, null);
                        }
                    }
                }
                break;
            case R.id.iplay_layout_arrow_down:
                // The arrows jump to the last or first preset, and only when there are at least
                // two items to scroll between.
                if (iplay_recycler_mode != null && mAdapter.getItemCount() > 1) {
                    iplay_recycler_mode.smoothScrollToPosition(mAdapter.getItemCount() - 1);
                }
                break;
            case R.id.iplay_layout_arrow_up:
                if (iplay_recycler_mode != null && mAdapter.getItemCount() > 1) {
                    iplay_recycler_mode.smoothScrollToPosition(0);
                }
                break;
            // Tapping the empty area of either panel closes whichever panels are visible.
            // isShowMode is not changed here.
            case R.id.iplay_layout_mode:
            case R.id.iplay_layout_vibration:
                //点击空白处收起体位图片
                if (iplay_layout_mode.getVisibility() == View.VISIBLE) {
                    stopAnimation(iplay_layout_mode);
                }
                if (iplay_layout_vibration.getVisibility() == View.VISIBLE) {
                    stopAnimation(iplay_layout_vibration);
                }
                break;
            case R.id.iplay_layout_piu_btn:
                // A single open write for a click on the piu button, separate from the repeating
                // writes driven by the touch listener.
                BleManager.getInstance(baseActivity).writeOpenPiu();
                break;
            case R.id.iplay_layout_vibrate_arrow_down:
                if (iplay_recycler_vibration != null && mVibrationAdapter.getItemCount() > 1) {
                    iplay_recycler_vibration.smoothScrollToPosition(mVibrationAdapter.getItemCount() - 1);
                }
                break;
            case R.id.iplay_layout_vibrate_arrow_up:
                if (iplay_recycler_vibration != null && mVibrationAdapter.getItemCount() > 1) {
                    iplay_recycler_vibration.smoothScrollToPosition(0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sensor accuracy changes are ignored, and only onSensorChanged drives behaviour.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }
}
