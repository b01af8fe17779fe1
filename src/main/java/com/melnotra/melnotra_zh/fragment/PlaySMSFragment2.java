/*
 * Runs a two-panel remote-play screen. One child fragment is chosen from the application-wide
 * product type and another from the "ProductModel" argument, and both are surrounded by speed and
 * vibration controls. Speed and vibration values come from taps in two mode grids, microphone
 * loudness and accelerometer shaking. Those paths send the value through the SocketManager
 * singleton and refresh the icons through mHandler, which also writes the mode into the activity's
 * binder product. Setup waits for lazyLoad: views are bound in onCreateView, then init builds
 * adapters, sensor, child fragments, receiver and product UI, and only then are listeners
 * attached. Socket text and broadcasts are forwarded to whichever child fragments are added, and
 * both pop-up mode lists share one animation guard, inAnim.
 */
package com.melnotra.melnotra_zh.fragment;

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
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.melnotra.melnotra_zh.BaseActivity;
import com.melnotra.melnotra_zh.ControlAcceptActivity2;
import com.melnotra.melnotra_zh.ControlSponsorActivity2;
import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.adapter.SocketIplayModeAdapter;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.dialog.TopNotificationDialog;
import com.melnotra.melnotra_zh.fragment.webfragment.PlaySMMyFragment;
import com.melnotra.melnotra_zh.fragment.webfragment.PlaySMSMyFragment;
import com.melnotra.melnotra_zh.fragment.webfragment.PlaySMSYouFragment;
import com.melnotra.melnotra_zh.fragment.webfragment.PlaySMVMyFragment;
import com.melnotra.melnotra_zh.fragment.webfragment.PlaySMVYouFragment;
import com.melnotra.melnotra_zh.fragment.webfragment.PlaySMYouFragment;
import com.melnotra.melnotra_zh.http.SocketManager;
import com.melnotra.melnotra_zh.manager.RecorderVolumeManager;
import com.melnotra.melnotra_zh.model.SocketProductModel;
import com.melnotra.melnotra_zh.model.SocketSpeedModel;
import com.melnotra.melnotra_zh.utils.AnimUtil;
import com.melnotra.melnotra_zh.utils.BleSpeedUtil;
import com.melnotra.melnotra_zh.utils.DialogUtil;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.ToastUtil;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as the click listener for the control buttons and as the accelerometer listener for shake
 * control.
 */
public class PlaySMSFragment2 extends SocketPlayFragment implements View.OnClickListener, SensorEventListener {
    /**
     * Set in onCreate by casting the host activity; dialogs, the sensor service, the receiver and
     * the binder lookups all go through it.
     */
    private BaseActivity baseActivity;
    private Gson mGson;
    /**
     * Product read from the "ProductModel" argument in init. It selects the right-hand child
     * fragment, supplies the shake ceiling and fills the mode lists. It stays null when no
     * arguments were given.
     */
    private SocketProductModel mProductModel;
    private ConstraintLayout layout_root;
    private FrameLayout layout_frame_my;
    private FrameLayout layout_frame_you;
    private ImageView img_close_left;
    private ImageView img_close_right;
    private ImageView img_speed_mode;
    private ImageView img_speed_mic;
    private ImageView img_speed_shake;
    private ImageView img_vibrate_mode;
    private ImageView img_vibrate_mic;
    private ImageView img_vibrate_shake;
    private ConstraintLayout layout_mode_list;
    private RecyclerView recycler_mode;
    private FrameLayout layout_arrow_up;
    private FrameLayout layout_arrow_down;
    private ImageView img_close_mode;
    private ConstraintLayout layout_vibrate_mode_list;
    private RecyclerView recycler_vibrate_mode;
    private FrameLayout layout_vibrate_arrow_up;
    private FrameLayout layout_vibrate_arrow_down;
    private ImageView img_close_vibrate_mode;

    /**
     * A single recorder serves both microphone toggles, so it is stopped only when neither mode
     * still needs it.
     */
    private RecorderVolumeManager recorderVolumeManager;
    /**
     * True while microphone loudness drives speed; flipped only by startMicClick.
     */
    private boolean isMicMode = false;
    /**
     * True while microphone loudness drives vibration; flipped only by startMicVibrateClick.
     */
    private boolean isMicVibrateMode = false;

    private GridLayoutManager mLayoutManager;
    private SocketIplayModeAdapter mAdapter;
    /**
     * The same list object is handed to mAdapter, so initProduct appends to it and then calls
     * notifyDataSetChanged instead of building a new adapter.
     */
    private List<String> mModes;

    private GridLayoutManager mVibrateLayoutManager;
    private SocketIplayModeAdapter mVibrateAdapter;
    /**
     * Backing list for mVibrateAdapter, filled the same way from the product's vibration entries.
     */
    private List<String> mVibrateModes;

    /**
     * Right-hand child fragment, built from mProductModel; null when that product has no type.
     */
    private SocketPlayFragment YouFragment;
    /**
     * Left-hand child fragment, built from the application's product type; null when the type
     * matches none of the known strings.
     */
    private SocketPlayFragment mFragment;

    /**
     * Replaced by every startAnimation or stopAnimation call; it holds only the latest set.
     */
    private AnimatorSet mAnimatorSet;

    /**
     * 0 while the left close button is pressed and 1 once it is released. exitIPlay leaves only
     * when both this and rightAction are 0.
     */
    private int leftAction = 1;
    private int rightAction = 1;
    /**
     * Default ceiling of 100, overridden by the constructors and passed to the left child fragment
     * when it is created.
     */
    private int mSafeMax = 100;
    private int mVibrateSafeMax = 100;

    private SensorManager mSensorManager;
    /**
     * Stays null on devices without an accelerometer; onResume and onPause then skip listener
     * registration.
     */
    private Sensor mSensor;
    /**
     * Two separate instances keep the speed and vibration shake switches independent, even though
     * both receive every sensor event.
     */
    private BleSpeedUtil mBleSpeedUtil;
    private BleSpeedUtil mBleVibrateUtil;

    private TopNotificationDialog mTopNotificationDialog;

    public PlaySMSFragment2() {
    }

    /**
     * Sets only the speed ceiling; the vibration ceiling keeps its default of 100.
     */
    public PlaySMSFragment2(int mSafeMax) {
        this.mSafeMax = mSafeMax;
    }

    /**
     * Sets both ceilings; they matter only when initFragment builds a PlaySMVMyFragment or a
     * fragment that takes mSafeMax.
     */
    public PlaySMSFragment2(int mSafeMax, int mVibrateSafeMax) {
        this.mSafeMax = mSafeMax;
        this.mVibrateSafeMax = mVibrateSafeMax;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout and binds the views only; adapters and listeners wait for lazyLoad,
        // so the views exist before init touches them.
        View view = inflater.inflate(R.layout.fragment_hudong_sms, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured before onCreateView, so baseActivity is set by the time lazyLoad runs.
        baseActivity = (BaseActivity) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration happens only after initSensor, called from lazyLoad, has set mSensor. A
        // resume that comes before lazyLoad registers nothing.
        if (mSensor != null) {
            mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mSensor != null) {
            // Unregistering on pause stops shake readings, and the speed and vibration commands
            // they trigger, while the screen is not in front.
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the broadcast receiver and releases the shared recorder so loudness callbacks
        // stop after the fragment is gone.
        unregisterReceiver();
        if (recorderVolumeManager != null) {
            recorderVolumeManager.cancelRecording();
        }
    }

    /**
     * Only looks up views. Listeners are attached later in setListener so that no click can reach
     * an adapter that init has not yet built.
     */
    private void initView(View view) {
        layout_root = view.findViewById(R.id.layout_root);
        layout_frame_my = view.findViewById(R.id.layout_frame_my);
        layout_frame_you = view.findViewById(R.id.layout_frame_you);
        img_close_left = view.findViewById(R.id.img_close_left);
        img_close_right = view.findViewById(R.id.img_close_right);
        img_speed_mode = view.findViewById(R.id.img_speed_mode);
        img_speed_mic = view.findViewById(R.id.img_speed_mic);
        img_speed_shake = view.findViewById(R.id.img_speed_shake);
        img_vibrate_mode = view.findViewById(R.id.img_vibrate_mode);
        img_vibrate_mic = view.findViewById(R.id.img_vibrate_mic);
        img_vibrate_shake = view.findViewById(R.id.img_vibrate_shake);
        layout_mode_list = view.findViewById(R.id.layout_mode_list);
        recycler_mode = view.findViewById(R.id.recycler_mode);
        layout_arrow_up = view.findViewById(R.id.layout_arrow_up);
        layout_arrow_down = view.findViewById(R.id.layout_arrow_down);
        img_close_mode = view.findViewById(R.id.img_close_mode);
        layout_vibrate_mode_list = view.findViewById(R.id.layout_vibrate_mode_list);
        recycler_vibrate_mode = view.findViewById(R.id.recycler_vibrate_mode);
        layout_vibrate_arrow_up = view.findViewById(R.id.layout_vibrate_arrow_up);
        layout_vibrate_arrow_down = view.findViewById(R.id.layout_vibrate_arrow_down);
        img_close_vibrate_mode = view.findViewById(R.id.img_close_vibrate_mode);
    }

    @Override
    protected void lazyLoad() {
        // init must run before setListener, because setListener uses recorderVolumeManager and the
        // adapters that init creates.
        init();
        setListener();
    }

    private void init() {
        mGson = new Gson();
        Bundle bundle = getArguments();
        // Without arguments, mProductModel stays null; initFragment then hides the right-hand
        // panel and initProduct hides every mode and mic button.
        if (bundle != null) {
            mProductModel = (SocketProductModel) bundle.getSerializable("ProductModel");
        }
        recorderVolumeManager = new RecorderVolumeManager();
        initSensor();
        // Two-column grid. The arrow buttons and scroll listeners below track whether this grid
        // can scroll up or down.
        mLayoutManager = new GridLayoutManager(baseActivity, 2);
        recycler_mode.setLayoutManager(mLayoutManager);
        mModes = new ArrayList<>();
        mAdapter = new SocketIplayModeAdapter(baseActivity, mModes);
        mAdapter.setOnItemClickListener(new SocketIplayModeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The adapter position is zero-based, but mode ids start at 1, so the first cell
                // sends 1; id 0 is what img_close_mode sends to clear a mode.
                SocketManager.getInstance().setMode(position + 1);
                refreshSpeedModeUI(position + 1);
            }
        });
        recycler_mode.setAdapter(mAdapter);
        mVibrateLayoutManager = new GridLayoutManager(baseActivity, 2);
        recycler_vibrate_mode.setLayoutManager(mVibrateLayoutManager);
        mVibrateModes = new ArrayList<>();
        mVibrateAdapter = new SocketIplayModeAdapter(baseActivity, mVibrateModes);
        mVibrateAdapter.setOnItemClickListener(new SocketIplayModeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                SocketManager.getInstance().setVibrateMode(position + 1);
                refreshVibrateModeUI(position + 1);
            }
        });
        recycler_vibrate_mode.setAdapter(mVibrateAdapter);
        // Child fragments and the receiver are set up before initProduct, which fills the adapters
        // created just above and therefore must come after them.
        initFragment();
        registerReceiver();
        initProduct(mProductModel);
    }

    private void initSensor() {
        // getDefaultSensor returns null when no accelerometer exists; onResume and onPause handle
        // that case.
        mSensorManager = (SensorManager) baseActivity.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mBleSpeedUtil = new BleSpeedUtil(baseActivity);
        mBleVibrateUtil = new BleSpeedUtil(baseActivity);
    }

    /**
     * Reads the live product from whichever control activity hosts this fragment. For any other
     * host it returns a fresh SocketProductModel, so setters called on the result are lost.
     */
    private SocketProductModel getBinderProduct() {
        if (baseActivity instanceof ControlSponsorActivity2) {
            return ((ControlSponsorActivity2) baseActivity).getBinder().getSocketProductModel();
        } else if (baseActivity instanceof ControlAcceptActivity2) {
            return ((ControlAcceptActivity2) baseActivity).getBinder().getSocketProductModel();
        }
        return new SocketProductModel();
    }

    /**
     * Picks the child fragments and the divider position, and is called again when a product_info
     * broadcast arrives. Because replace is used, each call swaps in new child instances rather
     * than adding more.
     */
    private void initFragment() {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // Each branch reads the application product again; a null product falls through to the
        // else branch and hides the left panel.
        if (MyApplication.getApplication().getmProductModel() != null && "CC_SMS".equals(MyApplication.getApplication().getmProductModel().getType())) {
            mFragment = new PlaySMSMyFragment(mSafeMax);
        } else if (MyApplication.getApplication().getmProductModel() != null && "CC_SMV".equals(MyApplication.getApplication().getmProductModel().getType())) {
            mFragment = new PlaySMVMyFragment(mSafeMax, mVibrateSafeMax);
        } else if (MyApplication.getApplication().getmProductModel() != null
                && ("CC_SM".equals(MyApplication.getApplication().getmProductModel().getType())
                || "CC_SM2".equals(MyApplication.getApplication().getmProductModel().getType())
                || "sm".equals(MyApplication.getApplication().getmProductModel().getType())
                || "sm2".equals(MyApplication.getApplication().getmProductModel().getType()))) {
            mFragment = new PlaySMMyFragment(mSafeMax);
        } else {
            // The left panel is hidden and mFragment is null, so onNotify, onSetSafeMax and the
            // Bluetooth broadcasts skip forwarding to it.
            mFragment = null;
            layout_frame_my.setVisibility(View.GONE);
        }
        if (mFragment != null) {
            layout_frame_my.setVisibility(View.VISIBLE);
            fragmentTransaction.replace(R.id.layout_frame_my, mFragment);
        }

        // Any product type other than "CC_SMS" or "CC_SMV", such as "sm", gets the generic
        // PlaySMYouFragment.
        if (mProductModel != null && !TextUtils.isEmpty(mProductModel.getType())) {
            layout_frame_you.setVisibility(View.VISIBLE);
            if (mProductModel.getType().equals("CC_SMS")) {
                YouFragment = new PlaySMSYouFragment();
            } else if (mProductModel.getType().equals("CC_SMV")) {
                YouFragment = new PlaySMVYouFragment();
            } else {
                YouFragment = new PlaySMYouFragment();
            }
            Bundle bundle = new Bundle();
            // The right child receives the same product object under the same key that this
            // fragment read it from.
            bundle.putSerializable("ProductModel", mProductModel);
            YouFragment.setArguments(bundle);
            fragmentTransaction.replace(R.id.layout_frame_you, YouFragment);
        } else {
            YouFragment = null;
            layout_frame_you.setVisibility(View.GONE);
        }
        // The divider line_1 is re-anchored only when both products report the svg name
        // "01device"; otherwise it sits below the vibration mode button.
        if (MyApplication.getApplication().getmProductModel() != null &&
                mProductModel != null &&
                "01device".equals(MyApplication.getApplication().getmProductModel().getSvgName()) &&
                "01device".equals(mProductModel.getSvgName())
        ) {
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(layout_root);
            constraintSet.connect(R.id.line_1, ConstraintSet.TOP, R.id.layout_frame_my, ConstraintSet.TOP);
            constraintSet.connect(R.id.line_1, ConstraintSet.BOTTOM, R.id.layout_frame_my, ConstraintSet.BOTTOM);
            // Both ends of line_1 are tied to layout_frame_my, so a bias of 0.73 places it 73% of
            // the way down that frame instead of centring it.
            constraintSet.setVerticalBias(R.id.line_1, 0.73f);
            constraintSet.applyTo(layout_root);
        } else {
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(layout_root);
            constraintSet.connect(R.id.line_1, ConstraintSet.TOP, R.id.img_vibrate_mode, ConstraintSet.BOTTOM);
            // Clearing the bottom link leaves line_1 hanging directly below img_vibrate_mode,
            // undoing a centring set by an earlier call with both products at "01device".
            constraintSet.clear(R.id.line_1, ConstraintSet.BOTTOM);
            constraintSet.applyTo(layout_root);
        }
        // commitAllowingStateLoss lets the swap go through even when initFragment runs from the
        // broadcast after the activity has saved its state, where commit would throw.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Message codes for mHandler; the WHAT_MODE and WHAT_VIBRATION_MODE case labels must match
     * them exactly.
     */
    private final int WHAT_MODE = 2;
    private final int WHAT_VIBRATION_MODE = 4;
    /**
     * Created with the Looper of the thread that builds the fragment. The refresh methods post
     * here so view changes run on that thread, not on the thread of the mic, sensor or socket
     * callback.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_MODE:
                    int modeId = (int) msg.obj;
                    LogUtil.e("Handler mode:" + modeId);
                    // An id of 0 or below shows the unselected icon. The mic, shake and read-only
                    // socket paths send 0 on purpose to clear the highlighted mode when speed is
                    // set directly.
                    if (modeId <= 0) {
                        img_speed_mode.setImageResource(R.mipmap.ic_iplay_mode);
                    } else {
                        img_speed_mode.setImageResource(R.mipmap.ic_iplay_mode_select);
                    }
                    if (mAdapter != null) {
                        // For modeId 0 this passes -1 and skips scrolling; for modeId 3 it marks
                        // cell 2 and scrolls the grid to it.
                        mAdapter.setClickPosition(modeId - 1);
                        if (modeId > 0) {
                            recycler_mode.smoothScrollToPosition(modeId - 1);
                        }
                    }
                    // Writes the id into the binder product after the UI update, so the activity's
                    // copy follows every refresh, including resets to 0.
                    getBinderProduct().setMode(modeId);
                    break;
                case WHAT_VIBRATION_MODE:
                    int vmodeId = (int) msg.obj;
                    // Same scheme as WHAT_MODE, with the comparison written as >= 1. The vibration
                    // id goes to the binder product through setVibration.
                    if (vmodeId >= 1) {
                        img_vibrate_mode.setImageResource(R.mipmap.ic_iplay_vibration_select);
                    } else {
                        img_vibrate_mode.setImageResource(R.mipmap.ic_iplay_vibration);
                    }
                    if (mVibrateAdapter != null) {
                        mVibrateAdapter.setClickPosition(vmodeId - 1);
                        if (vmodeId > 0) {
                            recycler_vibrate_mode.smoothScrollToPosition(vmodeId - 1);
                        }
                    }
                    getBinderProduct().setVibration(vmodeId);
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Boxes the id into a Message instead of touching views directly, so it can be called from the
     * recorder, sensor and socket callbacks.
     */
    public void refreshSpeedModeUI(int modeId) {
        Message message = new Message();
        message.what = WHAT_MODE;
        message.obj = modeId;
        mHandler.sendMessage(message);
    }

    public void refreshVibrateModeUI(int vmodeId) {
        Message message = new Message();
        message.what = WHAT_VIBRATION_MODE;
        message.obj = vmodeId;
        mHandler.sendMessage(message);
    }

    /**
     * Forwarded only while the left child is added; otherwise the value is dropped, and that child
     * keeps the mSafeMax it was created with.
     */
    @Override
    public void onSetSafeMax(int safeMax) {
        if (mFragment != null && mFragment.isAdded()) {
            mFragment.onSetSafeMax(safeMax);
        }
    }

    @Override
    public void onSetVibrateSafeMax(int vibrateSafeMax) {
        // Same forwarding rule as onSetSafeMax, for the vibration ceiling.
        if (mFragment != null && mFragment.isAdded()) {
            mFragment.onSetVibrateSafeMax(vibrateSafeMax);
        }
    }

    /**
     * Called from lazyLoad after init, since it reaches into recorderVolumeManager and the
     * recycler views that init set up.
     */
    private void setListener() {
        img_close_left.setOnTouchListener(leftOnTouch);
        img_close_right.setOnTouchListener(rightOnTouch);
        img_speed_mode.setOnClickListener(this);
        img_vibrate_mode.setOnClickListener(this);

        img_close_mode.setOnClickListener(this);
        img_close_vibrate_mode.setOnClickListener(this);

        recycler_mode.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Each scroll step updates the arrow buttons so they show only in directions the
                // grid can still move.
                scrollModeHideImg();
            }
        });

        recycler_vibrate_mode.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrollVibrateHideImg();
            }
        });

        img_speed_mic.setOnClickListener(this);
        img_speed_shake.setOnClickListener(this);
        img_vibrate_mic.setOnClickListener(this);
        img_vibrate_shake.setOnClickListener(this);

        layout_arrow_up.setOnClickListener(this);
        layout_arrow_down.setOnClickListener(this);

        layout_vibrate_arrow_up.setOnClickListener(this);
        layout_vibrate_arrow_down.setOnClickListener(this);

        // One loudness callback feeds both mic modes. Each flag decides whether this reading
        // becomes a speed command, a vibration command, or both.
        recorderVolumeManager.setOnMicStatusListener(new RecorderVolumeManager.OnMicStatusListener() {
            @Override
            public void onMicAmplitude(double volume) {
                LogUtil.i("分贝db:" + volume);
                // The loudness is shifted down by 55, clamped at 0, doubled and capped at 100. For
                // example, 80 gives 25, then 50; 110 gives 55, then 110, capped to 100; and 50
                // gives 0.
                volume = volume - 55.0;
                if (volume < 0) {
                    volume = 0;
                }
                final int finalVolume = Math.min((int) (volume * 2), 100);
                if (isMicMode) {
                    int speed = finalVolume;
                    // A reading of 0 is sent as speed 1 in speed-mic mode, so quiet sound never
                    // sends speed 0. The vibration path below still sends 0.
                    if (finalVolume == 0) {
                        speed = 1;
                    }
                    SocketManager.getInstance().setSpeed(speed);
                    getBinderProduct().setSpeed(speed);
                    refreshSpeedModeUI(0);
                }
                if (isMicVibrateMode) {
                    // The vibration command goes out 50 ms after the speed command. When both mic
                    // modes are on, the two socket writes for one reading are therefore spaced
                    // apart.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SocketManager.getInstance().setVibrate(finalVolume);
                            getBinderProduct().setVspeed(finalVolume);
                            refreshVibrateModeUI(0);
                        }
                    }, 50L);
                }
            }
        });
    }

    /**
     * Tracks whether the left close button is pressed. Every press asks exitIPlay whether the
     * right button is also held.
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
            // Returning true consumes the gesture; without it the view would not receive the
            // ACTION_UP that sets leftAction back to 1.
            return true;
        }
    };

    private View.OnTouchListener rightOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    rightAction = 0;
                    // Sets this side to held before checking, so a press on the right while the
                    // left is already held meets the two-button exit condition.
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
     * Leaves only while both close buttons are pressed at once. Otherwise it shakes the button
     * that is not pressed and shows the "exitGameNote" hint. For example, pressing left alone sets
     * leftAction to 0, and since rightAction is still 1 the right icon shakes.
     */
    private void exitIPlay() {
        if (leftAction == 0 && rightAction == 0) {
            if (baseActivity instanceof ControlSponsorActivity2) {
                ((ControlSponsorActivity2) baseActivity).exit();
            } else if (baseActivity instanceof ControlAcceptActivity2) {
                ((ControlAcceptActivity2) baseActivity).exit();
            }
        }
        // When both are held, neither action is 1, so no shake or toast follows the exit call.
        if (leftAction == 1) {
            LogUtil.e("onTouch 左抖动");
            AnimUtil.shakeAnimation(baseActivity, img_close_left);
            String exitGameNote = LanguageUtil.getLanguageByKey(baseActivity, "exitGameNote");
            ToastUtil.showShortToastCenter(baseActivity, exitGameNote);
        }
        if (rightAction == 1) {
            LogUtil.e("onTouch 右抖动");
            AnimUtil.shakeAnimation(baseActivity, img_close_right);
            String exitGameNote = LanguageUtil.getLanguageByKey(baseActivity, "exitGameNote");
            ToastUtil.showShortToastCenter(baseActivity, exitGameNote);
        }
    }

    /**
     * Sets the arrow buttons from the grid's scroll limits. canScrollVertically(1) is false at the
     * bottom and canScrollVertically(-1) is false at the top.
     */
    private void scrollModeHideImg() {
        //不能向下滑动
        if (!recycler_mode.canScrollVertically(1)) {
            LogUtil.e("direction 1: false 滑动到底部");
            // INVISIBLE keeps the arrow's space in the layout, so the grid does not shift when an
            // arrow hides.
            layout_arrow_down.setVisibility(View.INVISIBLE);
        } else {
            LogUtil.e("direction 1: true");
            // Only an INVISIBLE arrow is shown again, so an arrow set to GONE elsewhere stays
            // hidden.
            if (layout_arrow_down.getVisibility() == View.INVISIBLE) {
                layout_arrow_down.setVisibility(View.VISIBLE);
            }
        }
        if (!recycler_mode.canScrollVertically(-1)) {
            LogUtil.e("direction -1: false 滑动到顶部");
            layout_arrow_up.setVisibility(View.INVISIBLE);
        } else {
            LogUtil.e("direction -1: true");
            if (layout_arrow_up.getVisibility() == View.INVISIBLE) {
                layout_arrow_up.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Mirrors scrollModeHideImg for the vibration grid and its two arrows.
     */
    private void scrollVibrateHideImg() {
        //不能向下滑动
        if (!recycler_vibrate_mode.canScrollVertically(1)) {
            LogUtil.e("direction 1: false 滑动到底部");
            layout_vibrate_arrow_down.setVisibility(View.INVISIBLE);
        } else {
            LogUtil.e("direction 1: true");
            if (layout_vibrate_arrow_down.getVisibility() == View.INVISIBLE) {
                layout_vibrate_arrow_down.setVisibility(View.VISIBLE);
            }
        }
        if (!recycler_vibrate_mode.canScrollVertically(-1)) {
            LogUtil.e("direction -1: false 滑动到顶部");
            layout_vibrate_arrow_up.setVisibility(View.INVISIBLE);
        } else {
            LogUtil.e("direction -1: true");
            if (layout_vibrate_arrow_up.getVisibility() == View.INVISIBLE) {
                layout_vibrate_arrow_up.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Records which list the user last asked for: 1 for speed modes, 2 for vibration modes, 0 for
     * neither. Animation callbacks compare it with their starting value to catch taps that arrived
     * mid-animation.
     */
    private int isShowMode = 0;

    @Override
    public void onClick(View view) {
        // Closes whichever mode list is open. No listener for layout_content is set in
        // setListener, so only a listener attached elsewhere reaches this branch.
        if (view.getId() == R.id.layout_content) {
            if (layout_mode_list.getVisibility() == View.VISIBLE) {
                stopAnimation(layout_mode_list);
            }
            if (layout_vibrate_mode_list.getVisibility() == View.VISIBLE) {
                stopAnimation(layout_vibrate_mode_list);
            }
        } else if (view.getId() == R.id.img_speed_mode) {
            // Taps are ignored while an animation runs. isShowMode is updated only for taps that
            // get through, before the animation starts.
            if (!inAnim) {
                if (layout_mode_list.getVisibility() == View.VISIBLE) {
                    stopAnimation(layout_mode_list);
                } else {
                    isShowMode = 1;
                    if (layout_vibrate_mode_list.getVisibility() == View.VISIBLE) {
                        // When the other list is open, it shrinks first and this one grows after
                        // it, so only one list is shown at a time.
                        startAnimation(layout_mode_list, layout_vibrate_mode_list);
                    } else {
                        startAnimation(layout_mode_list, null);
                    }
                }
            }
        } else if (view.getId() == R.id.img_vibrate_mode) {
            if (!inAnim) {
                if (layout_vibrate_mode_list.getVisibility() == View.VISIBLE) {
                    stopAnimation(layout_vibrate_mode_list);
                } else {
                    isShowMode = 2;
                    if (layout_mode_list.getVisibility() == View.VISIBLE) {
                        startAnimation(layout_vibrate_mode_list, layout_mode_list);
                    } else {
                        startAnimation(layout_vibrate_mode_list, null);
                    }
                }
            }
        } else if (view.getId() == R.id.img_close_mode) {
            // Sends mode 0 to the socket only; the icon and selection are not reset here.
            SocketManager.getInstance().setMode(0);
        } else if (view.getId() == R.id.img_close_vibrate_mode) {
            SocketManager.getInstance().setVibrateMode(0);
        } else if (view.getId() == R.id.img_speed_mic) {
            initRecordPermission(1);
        } else if (view.getId() == R.id.img_speed_shake) {
            // Flips the speed shake switch read by mBleSpeedUtil and swaps the icon to match.
            // Vibration shake has its own switch.
            if (mBleSpeedUtil.isShake()) {
                mBleSpeedUtil.setShake(false);
                img_speed_shake.setImageResource(R.mipmap.ic_iplay_shake);
            } else {
                mBleSpeedUtil.setShake(true);
                img_speed_shake.setImageResource(R.mipmap.ic_iplay_shake_select);
            }
        } else if (view.getId() == R.id.img_vibrate_mic) {
            initRecordPermission(2);
        } else if (view.getId() == R.id.img_vibrate_shake) {
            if (mBleVibrateUtil.isShake()) {
                mBleVibrateUtil.setShake(false);
                img_vibrate_shake.setImageResource(R.mipmap.ic_iplay_shake);
            } else {
                mBleVibrateUtil.setShake(true);
                img_vibrate_shake.setImageResource(R.mipmap.ic_iplay_shake_select);
            }
        } else if (view.getId() == R.id.layout_arrow_up) {
            // Scrolling needs at least two items. The down arrow jumps to the last cell, for
            // example position 7 when there are 8 modes.
            if (recycler_mode != null && mAdapter.getItemCount() > 1) {
                recycler_mode.smoothScrollToPosition(0);
            }
        } else if (view.getId() == R.id.layout_arrow_down) {
            if (recycler_mode != null && mAdapter.getItemCount() > 1) {
                recycler_mode.smoothScrollToPosition(mAdapter.getItemCount() - 1);
            }
        } else if (view.getId() == R.id.layout_vibrate_arrow_up) {
            if (recycler_vibrate_mode != null && mVibrateAdapter.getItemCount() > 1) {
                recycler_vibrate_mode.smoothScrollToPosition(0);
            }
        } else if (view.getId() == R.id.layout_vibrate_arrow_down) {
            if (recycler_vibrate_mode != null && mVibrateAdapter.getItemCount() > 1) {
                recycler_vibrate_mode.smoothScrollToPosition(mVibrateAdapter.getItemCount() - 1);
            }
        }
    }

    private void showTopNotificationDialog(){
        // Shows the microphone explanation banner at the top of the screen while the system
        // permission prompt is up; the subscriber below dismisses it.
        mTopNotificationDialog = new TopNotificationDialog(baseActivity,"mic","micPermissionExplanation");
        mTopNotificationDialog.show();
    }

    /**
     * type 1 toggles the speed mic and any other value toggles the vibration mic. The toggle runs
     * at once when RECORD_AUDIO is already granted, and otherwise only after the user grants it.
     */
    private void initRecordPermission(final int type) {
        if (ContextCompat.checkSelfPermission(baseActivity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // 申请一个（或多个）权限，并注册一个结果回调监听
            showTopNotificationDialog();
            Disposable disposable = new RxPermissions(this).requestEachCombined(Manifest.permission.RECORD_AUDIO)
                    .subscribe(permission -> {
                        if (permission.granted) {
                            // 用户已经同意该权限
                            LogUtil.e("获取权限成功");
                            // Runs only after a grant, so the recorder is never started without
                            // permission.
                            if (type == 1) {
                                startMicClick();
                            } else {
                                startMicVibrateClick();
                            }
                        } else if (permission.shouldShowRequestPermissionRationale) {
                            // 用户拒绝了该权限，没有选中『不再询问』（Never ask again）,那么下次再次启动时，还会提示请求权限的对话框
                            LogUtil.e("获取权限失败，但是用户没有勾选“不再询问”");
                        } else {
                            // 用户拒绝了该权限，并且选中『不再询问』
                            LogUtil.e("权限申请失败，用户勾选了“不再询问”");
                            // The prompt can no longer appear after "never ask again", so this
                            // dialog's "open" button sends the user to this app's system settings
                            // page.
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
                        // Runs for every outcome, so the explanation banner closes whether the
                        // permission was granted, denied, or permanently denied.
                        if (mTopNotificationDialog != null && mTopNotificationDialog.isShowing()) {
                            mTopNotificationDialog.dismiss();
                        }
                    });
            // The subscription is tied to the activity's composite disposable when that is still
            // live, so it is disposed of together with the activity.
            if (((BaseActivity) baseActivity).mCompositeDisposable != null && !((BaseActivity) baseActivity).mCompositeDisposable.isDisposed()) {
                ((BaseActivity) baseActivity).mCompositeDisposable.add(disposable);
            }
        } else {
            if (type == 1) {
                startMicClick();
            } else {
                startMicVibrateClick();
            }
        }
    }

    /**
     * Toggles speed-mic mode. Starting calls startRecording only when the recorder is idle,
     * because the vibration mic may already be running it.
     */
    private void startMicClick() {
        isMicMode = !isMicMode;
        if (isMicMode) {
            img_speed_mic.setImageResource(R.mipmap.ic_iplay_mic_select);
            if (!recorderVolumeManager.isRecording()) {
                recorderVolumeManager.startRecording();
            }
        } else {
            img_speed_mic.setImageResource(R.mipmap.ic_iplay_mic);
            // The recorder is left running while vibration-mic mode still depends on it.
            if (!isMicVibrateMode) {
                recorderVolumeManager.stopRecording();
            }
            // Turning the mic mode off sends speed 0 and stores it in the binder product, so the
            // last loudness-based speed does not persist.
            SocketManager.getInstance().setSpeed(0);
            getBinderProduct().setSpeed(0);
        }
    }

    /**
     * Mirror of startMicClick for vibration, sharing the same recorder and sending vibration 0
     * when switched off.
     */
    private void startMicVibrateClick() {
        isMicVibrateMode = !isMicVibrateMode;
        if (isMicVibrateMode) {
            img_vibrate_mic.setImageResource(R.mipmap.ic_iplay_mic_select);
            if (!recorderVolumeManager.isRecording()) {
                recorderVolumeManager.startRecording();
            }
        } else {
            img_vibrate_mic.setImageResource(R.mipmap.ic_iplay_mic);
            if (!isMicMode) {
                recorderVolumeManager.stopRecording();
            }
            SocketManager.getInstance().setVibrate(0);
            getBinderProduct().setVspeed(0);
        }
    }

    /**
     * Brings the lists in line with isShowMode after an animation finishes. It is reached from the
     * animation end callbacks when the user changed the choice while inAnim blocked the tap.
     */
    private void initModeShow() {
        if (isShowMode == 0) {
            if (layout_mode_list != null && layout_mode_list.getVisibility() == View.VISIBLE) {
                stopAnimation(layout_mode_list);
            }
            if (layout_vibrate_mode_list != null && layout_vibrate_mode_list.getVisibility() == View.VISIBLE) {
                stopAnimation(layout_vibrate_mode_list);
            }
        } else if (isShowMode == 1) {
            startAnimation(layout_mode_list, layout_vibrate_mode_list);
        } else if (isShowMode == 2) {
            startAnimation(layout_vibrate_mode_list, layout_mode_list);
        }
    }

    /**
     * True from an animator's start callback until its end callback; startAnimation and
     * stopAnimation return at once while it is set.
     */
    private boolean inAnim = false;
    private int animationDuration = 300;

    /**
     * Grows layout from zero scale. When stop is visible, stop shrinks first and layout grows
     * afterwards. When stop is absent or hidden and layout is already visible, no animation
     * starts.
     */
    private void startAnimation(ViewGroup layout, ViewGroup stop) {
        if (inAnim) {
            return;
        }
        // Captures the choice at start, so the end callback can tell whether isShowMode changed
        // while this animation ran.
        int isShow = isShowMode;
        final ObjectAnimator animator1 = ObjectAnimator.ofFloat(layout, "scaleX", 0f, 1f);
        final ObjectAnimator animator2 = ObjectAnimator.ofFloat(layout, "scaleY", 0f, 1f);
        animator1.setDuration(animationDuration);
        animator2.setDuration(animationDuration);
        animator1.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                inAnim = true;
                // Made visible at the start of the grow so the scale from 0 to 1 can be seen;
                // stopAnimation sets it to GONE at the end of a shrink.
                layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                inAnim = false;
                // On a mismatch, initModeShow runs so the later choice takes effect once inAnim
                // has been cleared.
                if (isShow != isShowMode) {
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
        // The swap path runs only when the other list is actually visible; otherwise it would
        // animate a hidden view.
        if (stop != null && stop.getVisibility() == View.VISIBLE) {
            final ObjectAnimator animator3 = ObjectAnimator.ofFloat(stop, "scaleX", 1f, 0f);
            final ObjectAnimator animator4 = ObjectAnimator.ofFloat(stop, "scaleY", 1f, 0f);
            animator3.setDuration(animationDuration);
            animator4.setDuration(animationDuration);
            animator3.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    inAnim = true;
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    inAnim = false;
                    // The shrunk list is set to GONE at the end, so visibility checks in onClick
                    // see it as closed.
                    stop.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            // animator3 and animator4 shrink together; animator1 and animator2 start after
            // animator3 ends. Total time is two durations, 600 ms with the default of 300.
            mAnimatorSet = new AnimatorSet();
            mAnimatorSet.play(animator3).with(animator4);
            mAnimatorSet.play(animator3).before(animator1);
            mAnimatorSet.play(animator1).with(animator2);
            mAnimatorSet.start();
        } else if (layout.getVisibility() != View.VISIBLE) {
            mAnimatorSet = new AnimatorSet();
            mAnimatorSet.playTogether(animator1, animator2);
            mAnimatorSet.start();
        }
    }

    /**
     * Shrinks layout to zero scale, then sets it to GONE. It is skipped while another animation
     * holds inAnim.
     */
    private void stopAnimation(ViewGroup layout) {
        if (inAnim) {
            return;
        }
        int isShow = isShowMode;
        final ObjectAnimator animator1 = ObjectAnimator.ofFloat(layout, "scaleX", 1f, 0f);
        final ObjectAnimator animator2 = ObjectAnimator.ofFloat(layout, "scaleY", 1f, 0f);
        animator1.setDuration(animationDuration);
        animator2.setDuration(animationDuration);
        animator1.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                inAnim = true;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                inAnim = false;
                layout.setVisibility(View.GONE);
                // As in startAnimation, a choice made during the shrink is applied by initModeShow
                // afterwards.
                if (isShow != isShowMode) {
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
        mAnimatorSet.playTogether(animator1, animator2);
        mAnimatorSet.start();
    }

    /**
     * Passes the raw socket text to each added child fragment, then reads it here for mode-icon
     * updates. Any exception is caught, so one bad message does not stop later ones.
     */
    @Override
    public void onNotify(String data) {

        try {
            if (mFragment != null && mFragment.isAdded()) {
                mFragment.onNotify(data);
            }
            if (YouFragment != null && YouFragment.isAdded()) {
                YouFragment.onNotify(data);
            }

            // Runs after both children have seen the message, so child handling and this
            // fragment's icon reset share the same input.
            initSocketData(data);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Parses the message as a SocketSpeedModel. A read-only setSpeed of type "S" or "V" clears the
     * matching mode icon. A switchMode status of 1 shows the mode buttons the product has lists
     * for, and 0 hides both.
     */
    private void initSocketData(String data) {
        try {
            SocketSpeedModel bean = mGson.fromJson(data, SocketSpeedModel.class);
            // Read-only messages are checked first; such a message never reaches the switchMode
            // branch, even if its action matches.
            if (bean != null && bean.getOnlyRead() == 1) {
                if ("setSpeed".equals(bean.getAction())) {
                    if ("S".equals(bean.getType())) {
                        refreshSpeedModeUI(0);
                    } else if ("V".equals(bean.getType())) {
                        refreshVibrateModeUI(0);
                    }
                }
            } else if (bean != null && "switchMode".equals(bean.getAction())) {
                if (bean.getStatus() == 1) {
                    // The buttons reappear only for lists the product actually has, for example
                    // only the speed button when getVibrations() is null.
                    if (mProductModel != null && !TextUtils.isEmpty(mProductModel.getType())) {
                        if (mProductModel.getModesUrl() != null) {
                            if (mProductModel.getModesUrl().getModes() != null) {
                                img_speed_mode.setVisibility(View.VISIBLE);
                            }
                            if (mProductModel.getModesUrl().getVibrations() != null) {
                                img_vibrate_mode.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } else if (bean.getStatus() == 0) {
                    // INVISIBLE, not GONE, so the layout keeps its positions while mode switching
                    // is off.
                    img_speed_mode.setVisibility(View.INVISIBLE);
                    img_vibrate_mode.setVisibility(View.INVISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets shake, mic and mode button visibility and fills both grids from the product. A null
     * product hides every mode and mic button but leaves the shake buttons as they were.
     */
    public void initProduct(SocketProductModel productModel) {
        if (productModel != null) {
            // A positive shake value shows speed shake. Vibration shake is shown only for
            // "CC_SMV".
            if (productModel.getShake() > 0) {
                img_speed_shake.setVisibility(View.VISIBLE);
                if (productModel.getType().equals("CC_SMV")) {
                    img_vibrate_shake.setVisibility(View.VISIBLE);
                } else {
                    img_vibrate_shake.setVisibility(View.GONE);
                }

            } else {
                // Both shake switches are turned off as well as hidden, so a hidden button cannot
                // leave shaking still active.
                mBleSpeedUtil.setShake(false);
                mBleVibrateUtil.setShake(false);
                img_speed_shake.setVisibility(View.GONE);
                img_vibrate_shake.setVisibility(View.GONE);
            }
        }
        // Mode lists need a typed product with a modes URL object; otherwise all four mode and mic
        // buttons are hidden.
        if (productModel != null && !TextUtils.isEmpty(productModel.getType()) && productModel.getModesUrl() != null) {
            if (productModel.getModesUrl().getModes() != null) {
                // modeStatus 1 shows the button and 0 hides it. Any other value leaves its
                // visibility as it was.
                if (productModel.getModeStatus() == 1) {
                    img_speed_mode.setVisibility(View.VISIBLE);
                } else if (productModel.getModeStatus() == 0) {
                    img_speed_mode.setVisibility(View.INVISIBLE);
                }
                img_speed_mic.setVisibility(View.VISIBLE);
                // Appends rather than replaces, so the adapter shows whatever the list already
                // held plus these entries.
                mModes.addAll(Arrays.asList(productModel.getModesUrl().getModes()));
                mAdapter.notifyDataSetChanged();
                // Sets the arrows for the first time. Before any scroll, whether they show depends
                // on the new content fitting in the grid.
                scrollModeHideImg();
            } else {
                img_speed_mode.setVisibility(View.INVISIBLE);
                img_speed_mic.setVisibility(View.GONE);
            }
            if (productModel.getModesUrl().getVibrations() != null) {
                if (productModel.getModeStatus() == 1) {
                    img_vibrate_mode.setVisibility(View.VISIBLE);
                } else if (productModel.getModeStatus() == 0) {
                    img_vibrate_mode.setVisibility(View.INVISIBLE);
                }
                // The vibration mic is offered only for "CC_SMV", even when the product lists
                // vibration modes.
                if (productModel.getType().equals("CC_SMV")) {
                    img_vibrate_mic.setVisibility(View.VISIBLE);
                } else {
                    img_vibrate_mic.setVisibility(View.GONE);
                }
                mVibrateModes.addAll(Arrays.asList(productModel.getModesUrl().getVibrations()));
                mVibrateAdapter.notifyDataSetChanged();
                scrollVibrateHideImg();
            } else {
                img_vibrate_mode.setVisibility(View.INVISIBLE);
                img_vibrate_mic.setVisibility(View.GONE);
            }
        } else {
            img_speed_mode.setVisibility(View.INVISIBLE);
            img_speed_mic.setVisibility(View.GONE);
            img_vibrate_mode.setVisibility(View.INVISIBLE);
            img_vibrate_mic.setVisibility(View.GONE);
        }
    }

    /**
     * Listens for two app-private actions: a product-info update rebuilds the child fragments, and
     * a Bluetooth data broadcast is routed to the left child by frame type.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melnotra.melnotra_zh.action.product_info".equals(action)) {
                // initFragment replaces the children, and the replacement is committed
                // asynchronously. The isAdded check below may therefore skip initProductData on a
                // new instance that is not yet attached.
                initFragment();
                if (mFragment != null && mFragment.isAdded()) {
                    mFragment.initProductData();
                }
            } else if ("com.melnotra.melnotra_zh.action.ble.rece.data".equals(action)) {
                String bleType = intent.getStringExtra("bleType");
                String bleData0 = intent.getStringExtra("bleData0");
                String bleData1 = intent.getStringExtra("bleData1");
                LogUtil.e("蓝牙广播数据接收：" + bleType + ", data0:" + bleData0 + ", data1:" + bleData1);
                if (mFragment != null && mFragment.isAdded()) {
                    // "AA" frames go to initBleAAData; "CA" and "CC" share initBleCCData, which
                    // also receives the type. Other types are ignored.
                    if ("AA".equals(bleType)) {
                        mFragment.initBleAAData(bleData0, bleData1);
                    }
                    if ("CA".equals(bleType) || "CC".equals(bleType)) {
                        mFragment.initBleCCData(bleType, bleData0, bleData1);
                    }
                }
            }
        }
    };

    /**
     * The catch covers the case where lazyLoad never ran and the receiver was never registered,
     * since unregisterReceiver throws IllegalArgumentException then.
     */
    private void unregisterReceiver() {
        try {
            baseActivity.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void registerReceiver() {
        IntentFilter intent = new IntentFilter();
        intent.addAction("com.melnotra.melnotra_zh.action.product_info");
        intent.addAction("com.melnotra.melnotra_zh.action.ble.rece.data");
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this receiver.
        baseActivity.registerReceiver(mReceiver, intent, Context.RECEIVER_NOT_EXPORTED);

    }

    /**
     * Hands each accelerometer reading to both shake helpers. When a helper reports a score, it is
     * sent as speed or vibration, stored in the binder product, and the matching mode icon is
     * cleared.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float valueX = event.values[0];
            float valueY = event.values[1];
            float valueZ = event.values[2];
            // The shake ceiling defaults to 100 and is replaced by the product's shake value when
            // that is positive, so both helpers scale scores against the same limit.
            int shakeMax = 100;
            if (mProductModel != null && mProductModel.getShake() > 0) {
                shakeMax = mProductModel.getShake();
            }
            // A fresh listener is created for every sensor event, and the speed helper is called
            // before the vibration helper on the same three axis values.
            mBleSpeedUtil.shakeSpeed(valueX, valueY, valueZ, shakeMax, new BleSpeedUtil.OnShakeListener() {
                @Override
                public void onShake(int score) {

                    SocketManager.getInstance().setSpeed(score);
                    getBinderProduct().setSpeed(score);
                    refreshSpeedModeUI(0);
                }
            });
            mBleVibrateUtil.shakeSpeed(valueX, valueY, valueZ, shakeMax, new BleSpeedUtil.OnShakeListener() {
                @Override
                public void onShake(int score) {

                    SocketManager.getInstance().setVibrate(score);
                    getBinderProduct().setVspeed(score);
                    refreshVibrateModeUI(0);
                }
            });

        }
    }

    /**
     * Accuracy changes are ignored; only the raw axis values are used.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
