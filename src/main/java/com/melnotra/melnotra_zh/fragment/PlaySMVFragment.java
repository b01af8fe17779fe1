/*
 * Drives one control screen with two channels, speed and vibration, for a device reached through
 * SocketManager. Each channel can be set by sliding on a PlayView_Four, by picking a numbered
 * preset in a grid popup, by microphone loudness, or by shaking the phone. Each input path sends
 * the value to SocketManager, writes it into the SocketProductModel returned by getBinderProduct,
 * and refreshes the on-screen readout, often by queuing an Integer message on mHandler. The two
 * preset popups share isShowMode and inAnim so that one is hidden before the other scales in, and
 * a switch requested mid-animation is replayed when it ends. Views are bound in onCreateView, but
 * state and listeners are set up only in lazyLoad, where init must run before setListener; leaving
 * the screen needs both close buttons held down at once.
 */
package com.melnotra.melnotra_zh.fragment;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.melnotra.melnotra_zh.BaseActivity;
import com.melnotra.melnotra_zh.ControlAcceptActivity2;
import com.melnotra.melnotra_zh.ControlSponsorActivity2;
import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.adapter.SocketIplayModeAdapter;
import com.melnotra.melnotra_zh.dialog.TopNotificationDialog;
import com.melnotra.melnotra_zh.http.SocketManager;
import com.melnotra.melnotra_zh.manager.RecorderVolumeManager;
import com.melnotra.melnotra_zh.model.SocketProductModel;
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

/**
 * @describe 传感器+麦克风+震动的模式
 */
public class PlaySMVFragment extends SocketPlayFragment implements View.OnClickListener, SensorEventListener {

    /**
     * Sliding surface for the speed channel; initView links it to iplay_progress_speed, and its
     * line-change listener in setListener sets the speed readout and socket speed.
     */
    private PlayView_Four iplay_playView;
    /**
     * Sliding surface for the vibration channel, linked to iplay_progress_vibrate and handled by
     * the second line-change listener in setListener.
     */
    private PlayView_Four iplay_playView_vibrate;
    private VerticalProgressBar iplay_progress_speed;
    private TextView iplay_txt_max_speed;
    private TextView iplay_txt_min_speed;
    private TextView iplay_txt_speed;
    private VerticalProgressBar iplay_progress_vibrate;
    private TextView iplay_txt_max_vibrate;
    private TextView iplay_txt_min_vibrate;
    private TextView iplay_txt_vibrate;
    /**
     * Popup holding the speed preset grid, scaled in and out by startAnimation and stopAnimation;
     * isShowMode value 1 means this popup is the one to show.
     */
    private FrameLayout iplay_layout_mode;
    private LinearLayout iplay_layout_mode_border;
    private RecyclerView iplay_recycler_mode;
    private FrameLayout iplay_layout_arrow_up;
    private FrameLayout iplay_layout_arrow_down;
    private ImageView iplay_img_close_mode;
    /**
     * Popup holding the vibration preset grid; isShowMode value 2 means this popup is the one to
     * show.
     */
    private FrameLayout iplay_layout_vibration;
    private LinearLayout iplay_layout_vibration_border;
    private RecyclerView iplay_recycler_vibration;
    private FrameLayout iplay_layout_vibrate_arrow_up;
    private FrameLayout iplay_layout_vibrate_arrow_down;
    private ImageView iplay_img_close_vibration;
    /**
     * Toggles the shake flag of mBleSpeedUtil, so phone shakes can drive the speed channel.
     */
    private ImageView iplay_img_shake;
    /**
     * Toggles isMicMode after the record permission check; the selected image shows that loudness
     * drives speed.
     */
    private ImageView iplay_img_mic;
    private ImageView iplay_img_mode;
    private ImageView iplay_img_vibrate;
    private ImageView iplay_img_mic_vibrate;
    private ImageView iplay_img_shake_vibrate;
    /**
     * Gesture tip group; hidden together with the other hints on the first touch of view_touch.
     */
    private LinearLayout layout_arrow;
    private BothWayArrowView arrow_both;
    private ImageView img_gesture;
    private TextView txt_sliding;
    private ImageView iplay_img_close_left;
    private ImageView iplay_img_close_right;
    private ImageView iplay_img_gesture_left;
    private ImageView iplay_img_gesture_right;
    private TextView iplay_txt_gesture_tip;
    /**
     * Touch layer whose only job here is to call hideGestureTip on any touch.
     */
    private View view_touch;

    private GridLayoutManager mLayoutManager;
    /**
     * Preset names for the speed grid, cleared and refilled by initProductData, which then
     * notifies mAdapter.
     */
    private List<String> mModes;
    private SocketIplayModeAdapter mAdapter;
    private GridLayoutManager mVibrationLayoutManager;
    private List<String> mVibrationModes;
    private SocketIplayModeAdapter mVibrationAdapter;

    /**
     * Product state read from the arguments under the key ProductModel; it supplies the slide
     * setting, starting values, preset lists and shake strength, and stays null when no arguments
     * were given.
     */
    private SocketProductModel mProductModel;
    /**
     * Host activity, cast once in onCreate; getBinderProduct and exitIPlay test it against the two
     * control activity types.
     */
    private BaseActivity baseActivity;
    private SensorManager mSensorManager;
    /**
     * Default accelerometer, or null on a device without one, in which case onResume and onPause
     * skip the listener calls.
     */
    private Sensor mSensor;

    /**
     * Banner explaining the microphone request; shown just before the system prompt and dismissed
     * once a result arrives.
     */
    private TopNotificationDialog mTopNotificationDialog;

    /**
     * When true, microphone loudness drives the speed channel.
     */
    private boolean isMicMode = false;
    /**
     * When true, microphone loudness drives the vibration channel; both flags share one recorder.
     */
    private boolean isMicVibrateMode = false;

    /**
     * Speed and vibration use separate BleSpeedUtil instances so each keeps its own shake on/off
     * state while both receive the same accelerometer samples.
     */
    private BleSpeedUtil mBleSpeedUtil;
    private BleSpeedUtil mBleVibrateUtil;

    private RecorderVolumeManager recorderVolumeManager;//录音管理器

    // 0 按下，1 抬起
    private int leftAction = 1;
    private int rightAction = 1;

    /**
     * Message codes for mHandler: 1 carries a speed value, 2 a mode number, 3 a vibration value
     * and 4 a vibration mode number; the senders and the handler use the matching literal numbers.
     */
    private final int WHAT_SPEED = 1;
    private final int WHAT_MODE = 2;
    private final int WHAT_VIBRATE = 3;
    private final int WHAT_VIBRATION_MODE = 4;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so baseActivity is already set when initView uses it
        // for language text.
        baseActivity = (BaseActivity) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        // mSensor is set only by initSensor inside lazyLoad, so a resume before that registers
        // nothing; SENSOR_DELAY_UI sets the sampling rate.
        if (mSensor != null) {
            mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mSensor != null) {
            // Pairs with onResume so accelerometer samples stop arriving while the fragment is
            // paused.
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A mic toggle left on keeps the recorder running, so recording is cancelled when the
        // fragment is destroyed.
        if (recorderVolumeManager != null) {
            recorderVolumeManager.cancelRecording();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_iplay_smv, container, false);
        initView(view);
        return view;
    }

    /**
     * Caches every view, sets the translated tip texts and links each sliding surface to its bar;
     * no listeners or data are set here.
     */
    private void initView(View view) {
        this.iplay_playView = view.findViewById(R.id.iplay_playView);
        this.iplay_playView_vibrate = view.findViewById(R.id.iplay_playView_vibrate);
        this.iplay_progress_speed = view.findViewById(R.id.iplay_progress_speed);
        this.iplay_txt_max_speed = view.findViewById(R.id.iplay_txt_max_speed);
        this.iplay_txt_min_speed = view.findViewById(R.id.iplay_txt_min_speed);
        this.iplay_txt_speed = view.findViewById(R.id.iplay_txt_speed);
        this.iplay_progress_vibrate = view.findViewById(R.id.iplay_progress_vibrate);
        this.iplay_txt_max_vibrate = view.findViewById(R.id.iplay_txt_max_vibrate);
        this.iplay_txt_min_vibrate = view.findViewById(R.id.iplay_txt_min_vibrate);
        this.iplay_txt_vibrate = view.findViewById(R.id.iplay_txt_vibrate);
        this.iplay_layout_mode = view.findViewById(R.id.iplay_layout_mode);
        this.iplay_layout_mode_border = view.findViewById(R.id.iplay_layout_mode_border);
        this.iplay_recycler_mode = view.findViewById(R.id.iplay_recycler_mode);
        this.iplay_layout_arrow_up = view.findViewById(R.id.iplay_layout_arrow_up);
        this.iplay_layout_arrow_down = view.findViewById(R.id.iplay_layout_arrow_down);
        this.iplay_img_close_mode = view.findViewById(R.id.iplay_img_close_mode);
        this.iplay_layout_vibration = view.findViewById(R.id.iplay_layout_vibration);
        this.iplay_layout_vibration_border = view.findViewById(R.id.iplay_layout_vibration_border);
        this.iplay_recycler_vibration = view.findViewById(R.id.iplay_recycler_vibration);
        this.iplay_layout_vibrate_arrow_up = view.findViewById(R.id.iplay_layout_vibrate_arrow_up);
        this.iplay_layout_vibrate_arrow_down = view.findViewById(R.id.iplay_layout_vibrate_arrow_down);
        this.iplay_img_close_vibration = view.findViewById(R.id.iplay_img_close_vibration);
        this.iplay_img_shake = view.findViewById(R.id.iplay_img_shake);
        this.iplay_img_mic = view.findViewById(R.id.iplay_img_mic);
        this.iplay_img_mode = view.findViewById(R.id.iplay_img_mode);
        this.iplay_img_vibrate = view.findViewById(R.id.iplay_img_vibrate);
        this.iplay_img_mic_vibrate = view.findViewById(R.id.iplay_img_mic_vibrate);
        this.iplay_img_shake_vibrate = view.findViewById(R.id.iplay_img_shake_vibrate);
        this.layout_arrow = view.findViewById(R.id.layout_arrow);
        this.arrow_both = view.findViewById(R.id.arrow_both);
        this.img_gesture = view.findViewById(R.id.img_gesture);
        this.txt_sliding = view.findViewById(R.id.txt_sliding);
        this.iplay_img_close_left = view.findViewById(R.id.iplay_img_close_left);
        this.iplay_img_close_right = view.findViewById(R.id.iplay_img_close_right);
        this.iplay_img_gesture_left = view.findViewById(R.id.iplay_img_gesture_left);
        this.iplay_img_gesture_right = view.findViewById(R.id.iplay_img_gesture_right);
        this.iplay_txt_gesture_tip = view.findViewById(R.id.iplay_txt_gesture_tip);
        this.view_touch = view.findViewById(R.id.view_touch);

        // 语言设置
        LanguageUtil.setText(baseActivity, this.txt_sliding, "slidingControlSpeed");
        LanguageUtil.setText(baseActivity, this.iplay_txt_gesture_tip, "exitGameNote");

        // Each sliding surface gets the bar it fills; the line listeners set in setListener also
        // write text and progress to the same bars.
        this.iplay_playView.setProgressBar(iplay_progress_speed);
        this.iplay_playView_vibrate.setProgressBar(iplay_progress_vibrate);
    }

    /**
     * init must run first: setListener attaches to recorderVolumeManager and reads mAdapter and
     * mVibrationAdapter, all created in init.
     */
    @Override
    protected void lazyLoad() {
        init();
        setListener();
    }

    private void init() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            // The model is read here rather than in onCreate; when arguments are missing it stays
            // null and the restore block below is skipped.
            mProductModel = (SocketProductModel) arguments.getSerializable("ProductModel");
        }
        // Created before setListener registers its amplitude listener on it.
        recorderVolumeManager = new RecorderVolumeManager();
        // 初始化RecyclerView
        mLayoutManager = new GridLayoutManager(baseActivity, 2);
        // Both preset grids use two columns.
        iplay_recycler_mode.setLayoutManager(mLayoutManager);
        mVibrationLayoutManager = new GridLayoutManager(baseActivity, 2);
        iplay_recycler_vibration.setLayoutManager(mVibrationLayoutManager);
        mModes = new ArrayList<>();
        mVibrationModes = new ArrayList<>();
        mAdapter = new SocketIplayModeAdapter(baseActivity, mModes);
        // Mode numbers are 1-based and 0 means no preset, so tapping the first cell (position 0)
        // sends mode 1 to the socket and the binder model and lights the mode icon.
        mAdapter.setOnItemClickListener(new SocketIplayModeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                iplay_img_mode.setImageResource(R.mipmap.ic_iplay_mode_select);
                SocketManager.getInstance().setMode(position + 1);
                getBinderProduct().setMode(position + 1);
            }
        });
        iplay_recycler_mode.setAdapter(mAdapter);

        mVibrationAdapter = new SocketIplayModeAdapter(baseActivity, mVibrationModes);
        // Same 1-based numbering for vibration presets: position 2 is sent as vibration mode 3.
        mVibrationAdapter.setOnItemClickListener(new SocketIplayModeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                iplay_img_vibrate.setImageResource(R.mipmap.ic_iplay_vibration_select);
                SocketManager.getInstance().setVibrateMode(position + 1);
                getBinderProduct().setVibration(position + 1);
            }
        });
        iplay_recycler_vibration.setAdapter(mVibrationAdapter);
        // Restores the screen from the stored model; without a model the grids stay empty and the
        // readouts keep their layout values.
        if (mProductModel != null) {
            if (this.iplay_playView != null) {
                // The stored slide setting is handed to both sliding surfaces.
                this.iplay_playView.setmScreenSpeed(mProductModel.getSlide());
            }
            if (this.iplay_playView_vibrate != null) {
                this.iplay_playView_vibrate.setmScreenSpeed(mProductModel.getSlide());
            }
            // 设置模式列表
            initProductData();

            iplay_txt_speed.setText(mProductModel.getSpeed() + "");
            iplay_txt_vibrate.setText(mProductModel.getVspeed() + "");
            iplay_progress_speed.setProgress(mProductModel.getSpeed());
            iplay_progress_vibrate.setProgress(mProductModel.getVspeed());
            // A positive mode means a preset is active; getMode 3 highlights cell index 2 and
            // shows the selected icon.
            if (mProductModel.getMode() > 0) {
                iplay_img_mode.setImageResource(R.mipmap.ic_iplay_mode_select);

                if (mAdapter != null) {
                    mAdapter.setClickPosition(mProductModel.getMode() - 1);
                }
            } else {
                iplay_img_mode.setImageResource(R.mipmap.ic_iplay_mode);
            }
            // Same restore for the vibration preset: getVibration 1 highlights cell index 0.
            if (mProductModel.getVibration() > 0) {
                iplay_img_vibrate.setImageResource(R.mipmap.ic_iplay_vibration_select);
                if (mVibrationAdapter != null) {
                    mVibrationAdapter.setClickPosition(mProductModel.getVibration() - 1);
                }
            } else {
                iplay_img_vibrate.setImageResource(R.mipmap.ic_iplay_vibration);
            }
        }

        // 手势位移动画
        AnimUtil.translate(baseActivity, iplay_img_gesture_left);
        // Starts the hint animations on both gesture images; hideGestureTip clears them on the
        // first touch.
        AnimUtil.translate(baseActivity, iplay_img_gesture_right);

        // 初始化箭头
        scrollModeHideImg();
        // Sets the initial arrow state after the lists are filled; a list that cannot scroll
        // either way ends with both arrows INVISIBLE.
        scrollVibrateHideImg();

        // Runs last in init; the sensor listener is registered by onResume, not here.
        initSensor();
    }

    private void initSensor() {
        mSensorManager = (SensorManager)baseActivity.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null when the device has no accelerometer.
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Two instances so the speed and vibration shake toggles stay independent.
        mBleSpeedUtil = new BleSpeedUtil(baseActivity);
        mBleVibrateUtil = new BleSpeedUtil(baseActivity);
    }

    /**
     * Wires every control; it relies on the objects created in init, so it must run after init.
     */
    private void setListener() {
        // The close buttons use touch listeners rather than clicks so that press and release are
        // tracked separately for the two-hand exit.
        this.iplay_img_close_left.setOnTouchListener(leftOnTouch);
        this.iplay_img_close_right.setOnTouchListener(rightOnTouch);
        this.iplay_img_mode.setOnClickListener(this);
        this.iplay_img_vibrate.setOnClickListener(this);
        this.iplay_img_mic.setOnClickListener(this);
        this.iplay_img_mic_vibrate.setOnClickListener(this);
        this.iplay_img_shake.setOnClickListener(this);
        this.iplay_img_shake_vibrate.setOnClickListener(this);
        this.iplay_layout_mode.setOnClickListener(this);
        this.iplay_layout_vibration.setOnClickListener(this);
        this.iplay_layout_mode_border.setOnClickListener(this);
        this.iplay_layout_vibration_border.setOnClickListener(this);
        this.iplay_img_close_mode.setOnClickListener(this);
        this.iplay_img_close_vibration.setOnClickListener(this);
        this.iplay_layout_arrow_up.setOnClickListener(this);
        this.iplay_layout_arrow_down.setOnClickListener(this);
        this.iplay_layout_vibrate_arrow_up.setOnClickListener(this);
        this.iplay_layout_vibrate_arrow_down.setOnClickListener(this);
        this.view_touch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideGestureTip();
                // Returning false leaves the touch unconsumed after the tips are hidden.
                return false;
            }
        });
        this.iplay_recycler_mode.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Recomputes the mode arrows after every scroll step, so an arrow disappears once
                // its end of the list is reached.
                scrollModeHideImg();
            }
        });
        this.iplay_recycler_vibration.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Same arrow update for the vibration grid.
                scrollVibrateHideImg();
            }
        });
        // Clamps the reported progress to 0..100 (for example -5 becomes 0 and 120 becomes 100),
        // then treats sliding as manual control: any highlighted preset is cleared and the binder
        // model's mode is set to 0.
        this.iplay_playView.setOnLineChangeListener(new PlayView_Four.OnLineChangeListener() {
            @Override
            public void onLineChange(int progress, JsonObject lineJson) {
                int countProgress = progress;
                if (countProgress <= 0) {
                    countProgress = 0;
                } else if (countProgress >= 100) {
                    countProgress = 100;
                }
                // The readout and bar are rewritten only when the value changed, or when it is 0,
                // so a repeated 0 still resets the preset selection.
                if (countProgress != iplay_progress_speed.getProgress() || countProgress == 0) {
                    iplay_txt_speed.setText(countProgress + "");
                    iplay_progress_speed.setProgress(countProgress);
                    if (mAdapter.getClickPosition() != -1) {
                        iplay_img_mode.setImageResource(R.mipmap.ic_iplay_mode);
                        mAdapter.setClickPosition(-1);
                    }
                }
                // The socket receives every report, changed or not, together with the line data
                // from the sliding surface.
                SocketManager.getInstance().setSpeed(countProgress, lineJson);
                getBinderProduct().setSpeed(countProgress);
                getBinderProduct().setMode(0);
            }
        });
        // Same clamp and manual-control rule for vibration: a progress of 130 is sent as 100 and
        // clears any vibration preset.
        this.iplay_playView_vibrate.setOnLineChangeListener(new PlayView_Four.OnLineChangeListener() {
            @Override
            public void onLineChange(int progress, JsonObject lineJson) {
                int countProgress = progress;
                if (progress <= 0) {
                    countProgress = 0;
                } else if (countProgress >= 100) {
                    countProgress = 100;
                }
                if (countProgress != iplay_progress_vibrate.getProgress() || countProgress == 0) {
                    iplay_txt_vibrate.setText(countProgress + "");
                    iplay_progress_vibrate.setProgress(countProgress);
                    if (mVibrationAdapter.getClickPosition() != -1) {
                        iplay_img_vibrate.setImageResource(R.mipmap.ic_iplay_vibration);
                        mVibrationAdapter.setClickPosition(-1);
                    }
                }
                SocketManager.getInstance().setVibrate(countProgress, lineJson);
                getBinderProduct().setVspeed(countProgress);
                getBinderProduct().setVibration(0);
            }
        });
        // Maps the arrow value to a rotation of -45 degrees per unit, so 1 tilts the gesture image
        // to -45 and -1 to 45; hideGestureTip removes this listener.
        arrow_both.setOnValueListener(new BothWayArrowView.OnValueListener() {
            @Override
            public void onValueChange(float value) {
                img_gesture.setRotation(value * -45);
            }
        });
        // Converts loudness to a 0..100 level: subtract 55, floor at 0, double and cap at 100,
        // then feed it to whichever mic modes are on.
        recorderVolumeManager.setOnMicStatusListener(new RecorderVolumeManager.OnMicStatusListener() {
            @Override
            public void onMicAmplitude(double db) {
                LogUtil.i("分贝db:" + db);
                // Example: 80 dB gives 25, then 50; 110 dB gives 55, then 110, capped to 100; 50
                // dB gives -5, floored to 0.
                double defDb = db - 55;
                if (defDb < 0) {
                    defDb = 0;
                }
                int value = (int) (defDb * 2);
                if (value > 100) {
                    value = 100;
                }
                if (isMicMode) {
                    // The speed path lifts 0 to 1, so while the mic drives speed it never sends 0;
                    // the vibration path below keeps 0.
                    int speedValue = value;
                    if (speedValue == 0) {
                        speedValue = 1;
                    }
                    final int finalValue = speedValue;
                    // Message 1 updates the speed readout and closes the mode popup on mHandler;
                    // the socket and binder writes happen right here.
                    Message message = new Message();
                    message.what = 1;
                    message.obj = finalValue;
                    mHandler.sendMessage(message);
                    SocketManager.getInstance().setSpeed(finalValue);
                    getBinderProduct().setSpeed(finalValue);
                    getBinderProduct().setMode(0);
                }
                if (isMicVibrateMode) {
                    final int finalValue = value;
                    // The vibration update is posted 50 ms later, and its socket and binder writes
                    // run inside that delayed Runnable on mHandler's thread.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Message message = new Message();
                            message.what = 3;
                            message.obj = finalValue;
                            mHandler.sendMessage(message);
                            SocketManager.getInstance().setVibrate(finalValue);
                            getBinderProduct().setVspeed(finalValue);
                            getBinderProduct().setVibration(0);
                        }
                    } , 50);
                }
            }
        });
    }

    /**
     * Returns the live model held by the binder of either control activity, so writes here reach
     * the state that activity keeps.
     */
    private SocketProductModel getBinderProduct() {
        if (baseActivity instanceof ControlSponsorActivity2) {
            return ((ControlSponsorActivity2)baseActivity).getBinder().getSocketProductModel();
        }
        if (baseActivity instanceof ControlAcceptActivity2) {
            return ((ControlAcceptActivity2)baseActivity).getBinder().getSocketProductModel();
        }
        // Any other host gets a fresh model that nothing else holds, so writes to it are not kept.
        return new SocketProductModel();
    }

    /**
     * Hides every hint; the visibility checks make repeat calls cheap, and the animations started
     * in init are cleared before hiding.
     */
    private void hideGestureTip() {
        if (layout_arrow.getVisibility() == View.VISIBLE) {
            layout_arrow.setVisibility(View.GONE);
            arrow_both.setOnValueListener(null);
        }
        if (iplay_img_gesture_left.getVisibility() == View.VISIBLE) {
            iplay_img_gesture_left.clearAnimation();
            iplay_img_gesture_left.setVisibility(View.GONE);
        }
        if (iplay_img_gesture_right.getVisibility() == View.VISIBLE) {
            iplay_img_gesture_right.clearAnimation();
            iplay_img_gesture_right.setVisibility(View.GONE);
        }
        if (iplay_txt_gesture_tip.getVisibility() == View.VISIBLE) {
            iplay_txt_gesture_tip.setVisibility(View.GONE);
        }
    }

    /**
     * 列表滑动控制箭头的显示
     */
    private void scrollModeHideImg() {
        // canScrollVertically(1) asks whether the list can move down; INVISIBLE keeps the arrow's
        // layout space so the popup does not shift.
        if (!this.iplay_recycler_mode.canScrollVertically(1)) {
            this.iplay_layout_arrow_down.setVisibility(View.INVISIBLE);
        } else {
            if (this.iplay_layout_arrow_down.getVisibility() == View.INVISIBLE) {
                this.iplay_layout_arrow_down.setVisibility(View.VISIBLE);
            }
        }
        // canScrollVertically(-1) asks whether the list can move up.
        if (!this.iplay_recycler_mode.canScrollVertically(-1)) {
            this.iplay_layout_arrow_up.setVisibility(View.INVISIBLE);
        } else {
            if (this.iplay_layout_arrow_up.getVisibility() == View.INVISIBLE) {
                this.iplay_layout_arrow_up.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 列表滑动控制箭头的显示
     */
    private void scrollVibrateHideImg() {
        // Same down-arrow rule for the vibration grid.
        if (!this.iplay_recycler_vibration.canScrollVertically(1)) {
            this.iplay_layout_vibrate_arrow_down.setVisibility(View.INVISIBLE);
        } else {
            if (this.iplay_layout_vibrate_arrow_down.getVisibility() == View.INVISIBLE) {
                this.iplay_layout_vibrate_arrow_down.setVisibility(View.VISIBLE);
            }
        }
        // Same up-arrow rule for the vibration grid.
        if (!this.iplay_recycler_vibration.canScrollVertically(-1)) {
            this.iplay_layout_vibrate_arrow_up.setVisibility(View.INVISIBLE);
        } else {
            if (this.iplay_layout_vibrate_arrow_up.getVisibility() == View.INVISIBLE) {
                this.iplay_layout_vibrate_arrow_up.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Requested popup: 0 none, 1 the mode popup, 2 the vibration popup; animations compare it with
     * the value captured at their start.
     */
    private int isShowMode = 0;
    /**
     * Duration in milliseconds for each scale step; a swap runs a hide and then a show, 600 ms in
     * total.
     */
    private int animationDuration = 300;

    /**
     * Brings the popups in line with isShowMode; it is called when an animation ends after
     * isShowMode changed, to replay the request that was ignored.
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

    // 开启动画
    private AnimatorSet mAnimatorSet;
    /**
     * Set when a popup animation starts and cleared when it ends; while true, startAnimation,
     * stopAnimation and the two popup icons do nothing.
     */
    private boolean inAnim = false;
    /**
     * Scales layout in from 0 to full size; if stopLayout is visible it is first scaled out and
     * hidden, then layout scales in. If layout is already visible and stopLayout is not, nothing
     * runs.
     */
    private void startAnimation(final FrameLayout layout, FrameLayout stopLayout) {
        if (inAnim) {
            return;
        }
        // Captured so the end listener can tell whether isShowMode changed while this animation
        // ran.
        final int currentShowMode = isShowMode;
        ObjectAnimator layout_show_scaleX = ObjectAnimator.ofFloat(layout, "scaleX", 0f, 1f);
        ObjectAnimator layout_show_scaleY = ObjectAnimator.ofFloat(layout, "scaleY", 0f, 1f);
        layout_show_scaleX.setDuration(animationDuration);
        layout_show_scaleY.setDuration(animationDuration);
        layout_show_scaleX.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                inAnim = true;
                // The popup becomes visible only when the animation starts, so it grows from scale
                // 0 instead of flashing at full size.
                layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                inAnim = false;
                // Example: the vibration icon is tapped during a mode show, setting isShowMode to
                // 2; it was ignored because inAnim was true, and it is replayed here.
                if (currentShowMode != isShowMode) {
                    // 动画尚未执行完时，切换其他动画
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
        // Swap case: the other popup's X and Y scales shrink together, and only then do layout's X
        // and Y scales grow together.
        if (stopLayout != null && stopLayout.getVisibility() == View.VISIBLE) {
            ObjectAnimator layout_stop_scaleX = ObjectAnimator.ofFloat(stopLayout, "scaleX", 1f, 0f);
            ObjectAnimator layout_stop_scaleY = ObjectAnimator.ofFloat(stopLayout, "scaleY", 1f, 0f);
            layout_stop_scaleX.setDuration(animationDuration);
            layout_stop_scaleY.setDuration(animationDuration);
            layout_stop_scaleX.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    inAnim = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    inAnim = false;
                    // GONE only after the shrink ends, so the panel stays visible while it scales
                    // down.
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
            mAnimatorSet.play(layout_stop_scaleX).with(layout_stop_scaleY);
            // before() orders the show animators after the hide animators; with() keeps each X and
            // Y pair in step.
            mAnimatorSet.play(layout_stop_scaleX).before(layout_show_scaleX);
            mAnimatorSet.play(layout_show_scaleX).with(layout_show_scaleY);
            mAnimatorSet.start();
        } else {
            // Plain show, skipped when the popup is already visible.
            if (layout.getVisibility() != View.VISIBLE) {
                mAnimatorSet = new AnimatorSet();
                mAnimatorSet.playTogether(layout_show_scaleX, layout_show_scaleY);
                mAnimatorSet.start();
            }
        }
    }

    /**
     * Scales layout out and sets it GONE at the end; isShowMode is not changed here, so callers
     * that want a popup closed for good set it themselves.
     */
    private void stopAnimation(final FrameLayout layout) {
        if (inAnim) {
            return;
        }
        final int currentShowMode = isShowMode;
        ObjectAnimator layout_stop_scaleX = ObjectAnimator.ofFloat(layout, "scaleX", 1f, 0f);
        ObjectAnimator layout_stop_scaleY = ObjectAnimator.ofFloat(layout, "scaleY", 1f, 0f);
        layout_stop_scaleX.setDuration(animationDuration);
        layout_stop_scaleY.setDuration(animationDuration);
        layout_stop_scaleX.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                inAnim = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                inAnim = false;
                // The scale is left at 0, which is the start value of the next show animation.
                layout.setVisibility(View.GONE);
                if (currentShowMode != isShowMode) {
                    // 动画尚未执行完时，切换其他动画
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
        mAnimatorSet.playTogether(layout_stop_scaleX, layout_stop_scaleY);
        mAnimatorSet.start();
    }

    /**
     * 退出
     */
    private void exitIPlay() {
        // Exits only when both close buttons are down: each ACTION_DOWN sets its flag to 0 before
        // calling this, so pressing right while left is held gives 0 and 0 and calls the host's
        // exit.
        if (leftAction == 0 && rightAction == 0) {
            if (baseActivity instanceof ControlSponsorActivity2) {
                ((ControlSponsorActivity2) baseActivity).exit();
            } else if (baseActivity instanceof ControlAcceptActivity2) {
                ((ControlAcceptActivity2) baseActivity).exit();
            }
        }
        // A button not held is shaken and the exit hint is shown; pressing only the left button
        // shakes the right one, because rightAction is still 1.
        if (leftAction == 1) {
            LogUtil.e("onTouch 左抖动");
            shakeAnimation(this.iplay_img_close_left);
            String exitModeContent = LanguageUtil.getLanguageByKey(baseActivity, "exitGameNote");
            ToastUtil.showShortToastCenter(baseActivity, exitModeContent);
        }
        if (rightAction == 1) {
            LogUtil.e("onTouch 右抖动");
            shakeAnimation(this.iplay_img_close_right);
            String exitModeContent = LanguageUtil.getLanguageByKey(baseActivity, "exitGameNote");
            ToastUtil.showShortToastCenter(baseActivity, exitModeContent);
        }
    }

    /**
     * 退出动画
     *
     * @param view 需要动画的视图
     */
    public void shakeAnimation(View view) {
        // Clearing first restarts the shake on repeated presses; setFillAfter keeps the view at
        // the animation's last frame.
        view.clearAnimation();
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(baseActivity, R.anim.iplay_exit_anim);
        hyperspaceJumpAnimation.reset();
        hyperspaceJumpAnimation.setFillAfter(true);
        view.startAnimation(hyperspaceJumpAnimation);
    }

    @Override
    public void initProductData() {
        if (mProductModel == null || mProductModel.getModesUrl() == null) {
            return;
        }
        mModes.clear();
        if (mProductModel.getModesUrl().getModes() != null) {
            List<String> modes = Arrays.asList(mProductModel.getModesUrl().getModes());
            mModes.addAll(modes);
        }
        // After the adapter is notified, the arrows are recomputed for the new item count.
        mAdapter.notifyDataSetChanged();
        scrollModeHideImg();

        mVibrationModes.clear();
        // Same refill for the vibration preset names, reusing the cleared list.
        if (mProductModel.getModesUrl().getVibrations() != null) {
            List<String> modes = Arrays.asList(mProductModel.getModesUrl().getVibrations());
            mVibrationModes.addAll(modes);
        }
        mVibrationAdapter.notifyDataSetChanged();
        scrollVibrateHideImg();
    }

    @Override
    public void onNotify(String command) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        switch(event.sensor.getType()){
            case Sensor.TYPE_ACCELEROMETER:
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];
                long currentUpdateTime = System.currentTimeMillis()/1000;
                long timeInterval = System.currentTimeMillis()/1000;
                int speed;
                // Shake strength comes from the product model when positive, otherwise 100.
                if (mProductModel != null && mProductModel.getShake() > 0) {
                    speed = mProductModel.getShake();
                } else {
                    speed = 100;
                }
                // Speed route: message 1 updates the readout and closes the mode popup, then the
                // value goes to the socket and the binder model with mode 0.
                mBleSpeedUtil.shakeSpeed(x, y, z, speed, new BleSpeedUtil.OnShakeListener() {
                    @Override
                    public void onShake(int speed) {
                        Message message = new Message();
                        message.what = 1;
                        message.obj = speed;
                        mHandler.sendMessage(message);
                        SocketManager.getInstance().setSpeed(speed);
                        getBinderProduct().setSpeed(speed);
                        getBinderProduct().setMode(0);
                    }
                });
                // Vibration route gets the same sample and strength: message 3 updates its
                // readout, then the value goes to the socket and the binder model with vibration
                // mode 0.
                mBleVibrateUtil.shakeSpeed(x, y, z, speed, new BleSpeedUtil.OnShakeListener() {
                    @Override
                    public void onShake(int speed) {
                        Message message = new Message();
                        message.what = 3;
                        message.obj = speed;
                        mHandler.sendMessage(message);
                        SocketManager.getInstance().setVibrate(speed);
                        getBinderProduct().setVspeed(speed);
                        getBinderProduct().setVibration(0);
                    }
                });
            break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    private void showTopNotificationDialog() {
        // Passes the text keys for the title and explanation of the microphone banner.
        mTopNotificationDialog = new TopNotificationDialog(baseActivity, "mic", "micPermissionExplanation");
        mTopNotificationDialog.show();
    }

    /**
     * Runs the mic toggle at once if RECORD_AUDIO is granted; otherwise it asks first. Type 1
     * toggles the speed mic, any other value the vibration mic.
     */
    private void initRecordPermission(final int type) {
        boolean granted = ContextCompat.checkSelfPermission(baseActivity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        if (granted) {
            if (type == 1) {
                startMicClick();
            } else {
                startMicVibrateClick();
            }
        } else {
            showTopNotificationDialog();
            // requestEachCombined yields one combined result for the listed permission, and the
            // subscriber reads granted and shouldShowRequestPermissionRationale.
            Disposable disposable = new RxPermissions(this).requestEachCombined(Manifest.permission.RECORD_AUDIO)
                    .subscribe(permission -> {
                        if (permission.granted) {
                            // `permission.name` is granted !
                            LogUtil.e("获取权限成功");
                            // After the grant, the same toggle runs as in the already-granted
                            // case.
                            if (type == 1) {
                                startMicClick();
                            } else {
                                startMicVibrateClick();
                            }
                        } else if (permission.shouldShowRequestPermissionRationale) {
                            // Denied permission without ask never again
                            LogUtil.e("获取权限失败，但是用户没有勾选“不再询问”");
                        } else {
                            // Denied permission with ask never again
                            // Need to go to the settings
                            LogUtil.e("权限申请失败，用户勾选了“不再询问”");
                            // When the rationale flag is false after a denial, the system prompt
                            // will not appear again, so this dialog offers the app's details page
                            // in system settings.
                            DialogUtil.showConfirmDialog(baseActivity, "prompt", "voicePermissions", null, "open", new View.OnClickListener() {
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
                        // The explanation banner is dismissed after every outcome.
                        if (mTopNotificationDialog != null && mTopNotificationDialog.isShowing()) {
                            mTopNotificationDialog.dismiss();
                        }
                    });
            // The subscription is added to the activity's composite only while that composite
            // exists and is not disposed.
            if (((BaseActivity)baseActivity).mCompositeDisposable != null && !((BaseActivity)baseActivity).mCompositeDisposable.isDisposed()) {
                ((BaseActivity)baseActivity).mCompositeDisposable.add(disposable);
            }
        }
    }

    /**
     * Toggles the speed mic. Turning it on starts the shared recorder if it is idle; turning it
     * off stops the recorder only when the vibration mic is also off, then sends speed 0.
     */
    private void startMicClick() {
        isMicMode = !isMicMode;
        if (isMicMode) {
            iplay_img_mic.setImageResource(R.mipmap.ic_iplay_mic_select);
            if (! recorderVolumeManager.isRecording()) {
                recorderVolumeManager.startRecording();
            }
        } else {
            iplay_img_mic.setImageResource(R.mipmap.ic_iplay_mic);
            if (!isMicVibrateMode) {
                recorderVolumeManager.stopRecording();
            }
            // Turning the mic off sends speed 0 to the socket and the binder model, and message 1
            // resets the readout and preset state.
            SocketManager.getInstance().setSpeed(0);
            getBinderProduct().setSpeed(0);
            getBinderProduct().setMode(0);
            Message message = new Message();
            message.what = 1;
            message.obj = 0;
            mHandler.sendMessage(message);
        }
    }

    /**
     * Vibration twin of startMicClick; it sends vibration 0 when switched off.
     */
    private void startMicVibrateClick() {
        isMicVibrateMode = !isMicVibrateMode;
        if (isMicVibrateMode) {
            iplay_img_mic_vibrate.setImageResource(R.mipmap.ic_iplay_mic_select);
            if (! recorderVolumeManager.isRecording()) {
                recorderVolumeManager.startRecording();
            }
        } else {
            iplay_img_mic_vibrate.setImageResource(R.mipmap.ic_iplay_mic);
            // The recorder is shared, so it keeps running while the speed mic still needs it.
            if (!isMicMode) {
                recorderVolumeManager.stopRecording();
            }
            SocketManager.getInstance().setVibrate(0);
            getBinderProduct().setVspeed(0);
            getBinderProduct().setVibration(0);
            Message message = new Message();
            message.what = 3;
            message.obj = 0;
            mHandler.sendMessage(message);
        }
    }

    @Override
    public void onClick(View v) {
        // All click targets registered in setListener come through here.
        switch (v.getId()) {
            case R.id.iplay_img_mode:
                // Taps during a popup animation are dropped.
                if (inAnim) {
                    return;
                }
                if (this.iplay_layout_mode.getVisibility() == View.VISIBLE) {
                    stopAnimation(this.iplay_layout_mode);
                } else {
                    // isShowMode is set before the animation starts so a switch requested
                    // mid-animation can be replayed from the end listener.
                    isShowMode = 1;
                    if (this.iplay_layout_vibration.getVisibility() == View.VISIBLE) {
                        startAnimation(this.iplay_layout_mode, this.iplay_layout_vibration);
                    } else {
                        startAnimation(this.iplay_layout_mode, null);
                    }
                }
                break;
            case R.id.iplay_img_vibrate:
                if (inAnim) {
                    return;
                }
                if (this.iplay_layout_vibration.getVisibility() == View.VISIBLE) {
                    stopAnimation(this.iplay_layout_vibration);
                } else {
                    isShowMode = 2;
                    if (this.iplay_layout_mode.getVisibility() == View.VISIBLE) {
                        startAnimation(this.iplay_layout_vibration, this.iplay_layout_mode);
                    } else {
                        startAnimation(this.iplay_layout_vibration, null);
                    }
                }
                break;
            case R.id.iplay_img_shake:
                // Flips this channel's shake flag and swaps the icon to match.
                if (mBleSpeedUtil.isShake()) {
                    mBleSpeedUtil.setShake(false);
                    this.iplay_img_shake.setImageResource(R.mipmap.ic_iplay_shake);
                } else {
                    mBleSpeedUtil.setShake(true);
                    this.iplay_img_shake.setImageResource(R.mipmap.ic_iplay_shake_select);
                }
                break;
            case R.id.iplay_img_shake_vibrate:
                if (mBleVibrateUtil.isShake()) {
                    mBleVibrateUtil.setShake(false);
                    this.iplay_img_shake_vibrate.setImageResource(R.mipmap.ic_iplay_shake);
                } else {
                    mBleVibrateUtil.setShake(true);
                    this.iplay_img_shake_vibrate.setImageResource(R.mipmap.ic_iplay_shake_select);
                }
                break;
            case R.id.iplay_img_mic:
                // Code 1 selects the speed mic; 2 selects the vibration mic.
                initRecordPermission(1);
                break;
            case R.id.iplay_img_mic_vibrate:
                initRecordPermission(2);
                break;
            // A tap on a popup's own layout closes whichever popup is visible.
            case R.id.iplay_layout_mode:
            case R.id.iplay_layout_vibration:
                if (this.iplay_layout_mode.getVisibility() == View.VISIBLE) {
                    stopAnimation(this.iplay_layout_mode);
                }
                if (this.iplay_layout_vibration.getVisibility() == View.VISIBLE) {
                    stopAnimation(this.iplay_layout_vibration);
                }
                break;
            case R.id.iplay_img_close_mode:
                // Leaves preset control: the current bar value is sent again with mode 0, and
                // message 1 closes the mode popup and clears the highlighted preset.
                int speed = this.iplay_progress_speed.getProgress();
                SocketManager.getInstance().setSpeed(speed);
                getBinderProduct().setSpeed(speed);
                getBinderProduct().setMode(0);
                Message message = new Message();
                message.what = 1;
                message.obj = speed;
                mHandler.sendMessage(message);
                break;
            case R.id.iplay_img_close_vibration:
                // Same exit from vibration presets, using the vibration bar value.
                int vibrate = this.iplay_progress_vibrate.getProgress();
                SocketManager.getInstance().setVibrate(vibrate);
                getBinderProduct().setVspeed(vibrate);
                getBinderProduct().setVibration(0);
                Message message2 = new Message();
                message2.what = 3;
                message2.obj = vibrate;
                mHandler.sendMessage(message2);
                break;
            case R.id.iplay_layout_arrow_up:
                // Arrows jump to the first or last cell, only when there is more than one item.
                if (this.iplay_recycler_mode != null && this.mAdapter.getItemCount() > 1) {
                    this.iplay_recycler_mode.smoothScrollToPosition(0);
                }
                break;
            case R.id.iplay_layout_arrow_down:
                if (this.iplay_recycler_mode != null && this.mAdapter.getItemCount() > 1) {
                    this.iplay_recycler_mode.smoothScrollToPosition(this.mAdapter.getItemCount() - 1);
                }
                break;
            case R.id.iplay_layout_vibrate_arrow_up:
                if (this.iplay_recycler_vibration != null && this.mVibrationAdapter.getItemCount() > 1) {
                    this.iplay_recycler_vibration.smoothScrollToPosition(0);
                }
                break;
            case R.id.iplay_layout_vibrate_arrow_down:
                if (this.iplay_recycler_vibration != null && this.mVibrationAdapter.getItemCount() > 1) {
                    this.iplay_recycler_vibration.smoothScrollToPosition(this.mVibrationAdapter.getItemCount() - 1);
                }
                break;
        }
    }

    /**
     * Tracks the left close button: ACTION_DOWN sets 0 and checks for exit, ACTION_UP sets it back
     * to 1.
     */
    private View.OnTouchListener leftOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    leftAction = 0;
                    exitIPlay();
                    break;
                case MotionEvent.ACTION_UP:
                    leftAction = 1;
                    break;
            }
            LogUtil.e("left action:" + event.getAction());
            // Returning true consumes the gesture, so this view keeps getting the later events,
            // including ACTION_UP.
            return true;
        }
    };

    /**
     * Right-hand twin of leftOnTouch, writing rightAction.
     */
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

    /**
     * Applies queued readout and popup updates; each sender in this class puts an Integer in obj.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Case 1 shows a manual speed value: isShowMode becomes 0 so an ending
                    // animation does not reopen a popup, and the mode selection is cleared.
                    int speed = (int) msg.obj;
                    iplay_txt_speed.setText(speed + "");
                    iplay_progress_speed.setProgress(speed);
                    isShowMode = 0;
                    if (iplay_layout_mode.getVisibility() == View.VISIBLE) {
                        stopAnimation(iplay_layout_mode);
                    }
                    iplay_img_mode.setImageResource(R.mipmap.ic_iplay_mode);
                    if (null != mAdapter) {
                        mAdapter.setClickPosition(-1);
                    }
                    break;
                case 2:
                    // Case 2 carries a 1-based mode number; a value above 0 opens the mode popup
                    // (hiding the vibration one) and highlights the matching preset.
                    int progress = (int) msg.obj;
                    if (progress <= 0) {
                        iplay_img_mode.setImageResource(R.mipmap.ic_iplay_mode);
                    } else {
                        isShowMode = 1;
                        if (iplay_layout_mode.getVisibility() != View.VISIBLE) {
                            startAnimation(iplay_layout_mode, iplay_layout_vibration);
                        }
                        iplay_img_mode.setImageResource(R.mipmap.ic_iplay_mode_select);
                    }
                    if (null != mAdapter) {
                        // Mode 3 highlights and scrolls to cell index 2; mode 0 gives -1, which
                        // clears the highlight without scrolling.
                        mAdapter.setClickPosition(progress - 1);
                        if (progress > 0) {
                            iplay_recycler_mode.smoothScrollToPosition(progress - 1);
                        }
                    }
                    break;
                case 3:
                    // Case 3 is the vibration twin of case 1: readout, bar, closed popup, cleared
                    // selection.
                    int vibrate = (int) msg.obj;
                    iplay_txt_vibrate.setText(vibrate + "");
                    iplay_progress_vibrate.setProgress(vibrate);
                    isShowMode = 0;
                    if (iplay_layout_vibration.getVisibility() == View.VISIBLE) {
                        stopAnimation(iplay_layout_vibration);
                    }
                    iplay_img_vibrate.setImageResource(R.mipmap.ic_iplay_vibration);
                    if (null != mVibrationAdapter) {
                        mVibrationAdapter.setClickPosition(-1);
                    }
                    break;
                case 4:
                    // Case 4 is the vibration twin of case 2: vibration mode 2 opens the vibration
                    // popup and highlights cell index 1.
                    int vibrateMode = (int) msg.obj;
                    if (vibrateMode <= 0) {
                        iplay_img_vibrate.setImageResource(R.mipmap.ic_iplay_vibration);
                    } else {
                        isShowMode = 2;
                        if (iplay_layout_vibration.getVisibility() != View.VISIBLE) {
                            startAnimation(iplay_layout_vibration, iplay_layout_mode);
                        }
                        iplay_img_vibrate.setImageResource(R.mipmap.ic_iplay_vibration_select);
                    }
                    if (null != mVibrationAdapter) {
                        mVibrationAdapter.setClickPosition(vibrateMode - 1);
                        if (vibrateMode > 0) {
                            iplay_recycler_vibration.smoothScrollToPosition(vibrateMode - 1);
                        }
                    }
                    break;
            }

            // Returning false lets Handler.handleMessage run after this callback; the plain
            // Handler here does nothing in it.
            return false;
        }
    });
}
