/*
 * Shows the live play state of a connected device and lets the user adjust it: a speed bar, a mode
 * panel, a vibration panel, a music toggle, a pulsing heart and a draggable safe-speed cap.
 * Updates come from two sources: socket JSON through onNotify, and Bluetooth broadcasts through
 * mReceiver, which pass to initBleAAData or initBleCCData. Both sources turn their data into
 * Messages on mHandler, which applies the UI changes. The required order is onCreate (sets
 * baseActivity), then onCreateView (binds views), then lazyLoad, which runs init and then
 * setListener; init registers the receiver and onDestroy unregisters it. The shared state is
 * isShowMode, inAnim, mSafeMax, music and the two press flags.
 */
package com.melnotra.melnotra_zh.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.melnotra.melnotra_zh.BaseActivity;
import com.melnotra.melnotra_zh.ControlAcceptActivity2;
import com.melnotra.melnotra_zh.ControlSponsorActivity2;
import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.adapter.IplayModeAdapter;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.http.SocketManager;
import com.melnotra.melnotra_zh.model.BleDeviceModel;
import com.melnotra.melnotra_zh.model.ProductModel;
import com.melnotra.melnotra_zh.model.SocketSpeedModel;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.ToastUtil;
import com.melnotra.melnotra_zh.view.PlayView_Four;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fragment is its own OnClickListener, so every button and panel tap goes through the single
 * onClick switch on view id.
 */
public class PlaySMUIFragment extends SocketPlayFragment implements View.OnClickListener {

    /**
     * Message types for mHandler. Each case reads message.obj as an Integer, except
     * WHAT_HIDE_HEART, which carries nothing, and WHAT_CLIMAX, which tolerates a null obj.
     */
    private final int WHAT_SPEED = 1;
    private final int WHAT_MODE = 2;
    private final int WHAT_CLIMAX = 3;
    private final int WHAT_HIDE_HEART = 4;
    private final int WHAT_VIBRATION_MODE = 5;
    private final int WHAT_MUSIC = 6;
    private final int WHAT_SAFE = 7;//更改安全速度
    /**
     * exitIPlay leaves the screen only when leftAction and rightAction are both 0, so the user has
     * to hold both close buttons at the same time.
     */
    private int leftAction = 1;// 1:放开 0：按下
    private int rightAction = 1;
    /**
     * Mirrored from the device model in init and from WHAT_MUSIC. onClick reads it to choose
     * between closing and opening the voice.
     */
    private int music = -1;//手机2.0属性： -1未接收到状态值，0关闭，1开启
    private boolean isMicMode = false;

    /**
     * Replaced with a new set on every start/stopAnimation call; the field holds only the latest
     * set.
     */
    private AnimatorSet mAnimatorSet;
    /**
     * Created in init. onNotify uses it to parse socket text, so init must have run first.
     */
    private Gson mGson;

    private IplayModeAdapter mAdapter;
    private IplayModeAdapter mVibrationAdapter;
    private GridLayoutManager mLayoutManager;
    private GridLayoutManager mVibrationLayoutManager;
    /**
     * Backing lists shared by reference with the two adapters. initProductData clears and refills
     * them in place so the adapters see the new items after notifyDataSetChanged.
     */
    private List<ProductModel.Mode> mModes;
    private List<ProductModel.Mode> mVibrationModes;

    //ui
    private PlayView_Four mPlayView;
    /**
     * Primary progress is the speed actually applied, capped by mSafeMax. Secondary progress is
     * the raw speed requested over the socket, clamped only to 0..100.
     */
    private ProgressBar mProgressSpeed;
    private TextView mTxtMaxSpeed;
    private TextView mTxtMinSpeed;
    private TextView mTxtSpeed;
    private FrameLayout mLayoutModeBtn;
    private FrameLayout mLayoutVibrateBtn;
    private FrameLayout mLayoutMusicBtn;
    private ImageView mImgMode;
    private ImageView mImgVibrate;
    private ImageView mImgMusic;
    private ImageView mImgCloseLeft;
    private ImageView mImgCloseRight;
    private FrameLayout mLayoutMode;
    private LinearLayout mLayoutModeBorder;
    private RecyclerView mRecyclerMode;
    private FrameLayout mLayoutVibration;
    private LinearLayout mLayoutVibrationBorder;
    private RecyclerView mRecyclerVibration;
    private ImageView mImgHeart;
    private FrameLayout mLayoutArrowUp;
    private FrameLayout mLayoutArrowDown;
    private FrameLayout mLayoutVibrateArrowUp;
    private FrameLayout mLayoutVibrateArrowDown;

    /**
     * The safe-speed slider. Its top margin inside a RelativeLayout encodes the cap: margin 0
     * means 100, and a margin equal to the bar height means 0.
     */
    private ViewGroup mLayoutSafeSpeed;
    private TextView mTxtSafeSpeed;

    private View mViewTouch;
    /**
     * 点击落下的Y坐标值
     */
    private float downY;

    /**
     * Snapshot of the connected device, read once in init to seed speed, mode, vibration and
     * music.
     */
    private BleDeviceModel mBleDeviceModel;

    /**
     * Set in onCreate and used as the Context for Bluetooth writes, toasts and receiver
     * registration. The host activity must extend BaseActivity.
     */
    private BaseActivity baseActivity;
    /**
     * Built without an explicit Looper, so it runs on the thread that constructs the fragment.
     * Every UI change from socket and Bluetooth data passes through this switch.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case WHAT_SPEED: {
                    // Any speed update also clears the mode selection: the mode panel collapses,
                    // the mode icon resets and the adapter highlight is cleared with -1. The
                    // vibration panel is left alone.
                    int speed = (int) message.obj;
                    mTxtSpeed.setText("" + speed);
                    mProgressSpeed.setProgress(speed);
                    // isShowMode is set before stopAnimation. If an animation is already running,
                    // stopAnimation returns early, and the running animation's end listener sees
                    // the changed isShowMode and calls initModeShow to close the panel then.
                    isShowMode = 0;
                    if (mLayoutMode.getVisibility() == View.VISIBLE) {
                        stopAnimation(mLayoutMode);
                    }
                    mImgMode.setImageResource(R.mipmap.ic_iplay_mode);

                    if (mAdapter != null) {
                        mAdapter.setClickPosition(-1);
                    }
                    break;
                }
                case WHAT_MODE: {
                    int mode = (int) message.obj;
                    // Mode is 1-based, and 0 or less means no mode. For mode 3, the panel opens if
                    // hidden, position 2 is highlighted, and the list scrolls toward position 3.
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
                        // Mode 0 gives position -1, the same value WHAT_SPEED uses to clear the
                        // highlight.
                        mAdapter.setClickPosition(mode - 1);
                        if (mode != 0) {
                            mRecyclerMode.smoothScrollToPosition(mode);
                        }
                    }
                    break;
                }
                case WHAT_VIBRATION_MODE: {
                    int mode = (int) message.obj;
                    // Mirrors WHAT_MODE for the vibration panel. isShowMode 2 swaps out the mode
                    // panel if it is showing.
                    if (mode >= 1) {
                        isShowMode = 2;
                        if (mLayoutVibration.getVisibility() != View.VISIBLE) {
                            startAnimation(mLayoutVibration, mLayoutMode);
                        }
                        mImgVibrate.setImageResource(R.mipmap.ic_iplay_vibration_select);
                    } else {
                        mImgVibrate.setImageResource(R.mipmap.ic_iplay_vibration);
                    }
                    if (mVibrationAdapter != null) {
                        mVibrationAdapter.setClickPosition(mode - 1);
                        if (mode != 0) {
                            mRecyclerVibration.smoothScrollToPosition(mode);
                        }
                    }
                    break;
                }

                case WHAT_CLIMAX: {
                    if (message.obj != null) {
                        // A climax value of 1 starts the pulse and queues a hide 10000 ms later.
                        // Any other non-null value stops the pulse at once.
                        if ((int) message.obj == 1) {
                            startHeart();
                            // Queued hide messages are not removed when a new pulse starts, so one
                            // queued by an earlier start fires at its own time.
                            mHandler.sendEmptyMessageDelayed(WHAT_HIDE_HEART, 10000);
                        } else {
                            stopHeart();
                        }
                    }
                    break;
                }
                case WHAT_HIDE_HEART: {
                    stopHeart();
                    break;
                }

                case WHAT_MUSIC: {
                    // Stored so the next music button tap sends the opposite command. The icon
                    // follows the status the device reports, not the tap.
                    int status = (int) message.obj;
                    music = status;
                    if (status > 0) {
                        mImgMusic.setImageResource(R.mipmap.ic_iplay_voice_select);
                    } else {
                        mImgMusic.setImageResource(R.mipmap.ic_iplay_voice);
                    }
                    break;
                }
                case WHAT_SAFE: {
                    int value = (int) message.obj;
                    refreshSafeUI(value);
                    break;
                }
            }
            // Returning false lets the Handler also run its own handleMessage, which does nothing
            // for a plain Handler.
            return false;
        }
    });

    /**
     * The upper limit applied to incoming socket speeds. It is 100 by default, set by the
     * one-argument constructor, and changed by dragging the slider.
     */
    private int mSafeMax = 100;

    /**
     * 拖动安全速度滑块
     */
    private View.OnTouchListener safeOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // DOWN records the finger's y inside the slider. MOVE shifts the slider by the drag
            // distance, converts the new position to a cap and pushes it to the device. UP and
            // CANCEL only log.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downY = event.getY();
                    LogUtil.e("onTouch 按下Y:" + event.getY());
                    LogUtil.e("onTouch top:" + view.getTop());
                    break;
                case MotionEvent.ACTION_MOVE: {
                    // getY is relative to the slider, and the slider moves with each MOVE, so the
                    // offset from downY added to the current top gives the new top. For example,
                    // top 100, downY 20 and y 35 give a new top of 115.
                    float offsetY = event.getY() - downY;
                    int top = (int) (view.getTop() + offsetY);
                    // Clamps top to between 0 and the bar height so the cap stays within 0..100.
                    // bottom is used only in the log line.
                    if (top < 0) {
                        top = 0;
                    } else if (top > mProgressSpeed.getHeight()) {
                        top = mProgressSpeed.getHeight();
                    }
                    int bottom = view.getHeight() + top;
                    LogUtil.e("onTouch  t:" + top + ", b:" + bottom + ", offset:" + (bottom - top));
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mLayoutSafeSpeed.getLayoutParams();
                    lp.setMargins(0, top, 0, 0);
                    mLayoutSafeSpeed.setLayoutParams(lp);
                    // 滑块位置换算为安全速度
                    int safeSpeed = 100 - (int) (top * 100.0) / mProgressSpeed.getHeight();
                    mTxtSafeSpeed.setText("" + safeSpeed);
                    mSafeMax = safeSpeed;
                    // Reports every intermediate cap during the drag, not just the final one.
                    onSetSafeMax(mSafeMax);
                    // Suppose the requested (secondary) speed is 60. Dragging the cap to 40 writes
                    // 40 to the device and shows it. Dragging back to 70 writes 60 once; after
                    // that, progress equals secondary, so the second branch is skipped.
                    if (safeSpeed >= 0 && safeSpeed < mProgressSpeed.getSecondaryProgress()) {
                        BleManager.getInstance(baseActivity).writeSpeed(safeSpeed);
                        mProgressSpeed.setProgress(safeSpeed);
                        mTxtSpeed.setText("" + safeSpeed);
                    } else if (safeSpeed >= mProgressSpeed.getSecondaryProgress()
                            && mProgressSpeed.getSecondaryProgress() != mProgressSpeed.getProgress()) {
                        BleManager.getInstance(baseActivity).writeSpeed(mProgressSpeed.getSecondaryProgress());
                        mProgressSpeed.setProgress(mProgressSpeed.getSecondaryProgress());
                        mTxtSpeed.setText("" + mProgressSpeed.getSecondaryProgress());
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    LogUtil.e("onTouch 松开Y:" + event.getY());
                    break;
            }
            // Consuming every event keeps the MOVE events coming to this listener.
            return true;
        }
    };

    /**
     * DOWN marks the left button as held and then checks for exit. UP releases it. Returning true
     * is needed so UP arrives at all.
     */
    private View.OnTouchListener leftOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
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
            return true;
        }
    };

    /**
     * Same scheme as leftOnTouch, for the right close button.
     */
    private View.OnTouchListener rightOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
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
     * Leaves mSafeMax at 100. Android recreates fragments through the empty constructor, so a cap
     * passed to the other constructor does not survive recreation.
     */
    public PlaySMUIFragment() {
    }

    /**
     * The cap given here is drawn on the slider at the first layout pass, through the listener in
     * setListener.
     */
    public PlaySMUIFragment(int safeMax) {
        this.mSafeMax = safeMax;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only binds views here; lists, listeners and the receiver are set up later in lazyLoad.
        View view = inflater.inflate(R.layout.fragment_iplay_ui, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached for the fragment's lifetime. A host that is not a BaseActivity throws
        // ClassCastException here.
        baseActivity = (BaseActivity) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver is wrapped in try because registration happens only in init.
        // Unregistering a receiver that was never registered throws IllegalArgumentException.
        unregisterReceiver();
    }

    private void initView(View view) {
        mPlayView = view.findViewById(R.id.iplay_playView);
        mProgressSpeed = view.findViewById(R.id.iplay_progress_speed);
        mTxtMaxSpeed = view.findViewById(R.id.iplay_txt_max_speed);
        mTxtMinSpeed = view.findViewById(R.id.iplay_txt_min_speed);
        mTxtSpeed = view.findViewById(R.id.iplay_txt_speed);
        mLayoutModeBtn = view.findViewById(R.id.iplay_layout_mode_btn);
        mLayoutVibrateBtn = view.findViewById(R.id.iplay_layout_vibrate_btn);
        mLayoutMusicBtn = view.findViewById(R.id.iplay_layout_music_btn);
        mImgMode = view.findViewById(R.id.iplay_img_mode);
        mImgVibrate = view.findViewById(R.id.iplay_img_vibrate);
        mImgMusic = view.findViewById(R.id.iplay_img_music);
        mImgCloseLeft = view.findViewById(R.id.iplay_img_close_left);
        mImgCloseRight = view.findViewById(R.id.iplay_img_close_right);
        mLayoutMode = view.findViewById(R.id.iplay_layout_mode);
        mLayoutModeBorder = view.findViewById(R.id.iplay_layout_mode_border);
        mRecyclerMode = view.findViewById(R.id.iplay_recycler_mode);
        mLayoutVibration = view.findViewById(R.id.iplay_layout_vibration);
        mLayoutVibrationBorder = view.findViewById(R.id.iplay_layout_vibration_border);
        mRecyclerVibration = view.findViewById(R.id.iplay_recycler_vibration);
        mImgHeart = view.findViewById(R.id.iplay_img_heart);
        mLayoutArrowUp = view.findViewById(R.id.iplay_layout_arrow_up);
        mLayoutArrowDown = view.findViewById(R.id.iplay_layout_arrow_down);
        mLayoutVibrateArrowUp = view.findViewById(R.id.iplay_layout_vibrate_arrow_up);
        mLayoutVibrateArrowDown = view.findViewById(R.id.iplay_layout_vibrate_arrow_down);
        mLayoutSafeSpeed = view.findViewById(R.id.iplay_layout_safe_speed);
        mTxtSafeSpeed = view.findViewById(R.id.iplay_txt_safe_speed);
        mViewTouch = view.findViewById(R.id.view_touch);

        // Hands the speed bar to the play view and turns its touch flag off.
        mPlayView.setProgressBar(mProgressSpeed);
        mPlayView.setTouch(false);
    }

    @Override
    protected void lazyLoad() {
        // Data and adapters are set up first, then the touch, click and scroll listeners are
        // attached.
        init();
        setListener();
    }

    private void init() {
        mGson = new Gson();

        // 选择模式
        mLayoutManager = new GridLayoutManager(baseActivity, 2);
        mRecyclerMode.setLayoutManager(mLayoutManager);
        //震动模式
        mVibrationLayoutManager = new GridLayoutManager(baseActivity, 2);
        mRecyclerVibration.setLayoutManager(mVibrationLayoutManager);

        mModes = new ArrayList<>();
        mVibrationModes = new ArrayList<>();
        // Each adapter is given the list it will keep reading; initProductData later refills these
        // same lists.
        mAdapter = new IplayModeAdapter(baseActivity, mModes);
        mRecyclerMode.setAdapter(mAdapter);
        mVibrationAdapter = new IplayModeAdapter(baseActivity, mVibrationModes);
        mRecyclerVibration.setAdapter(mVibrationAdapter);
        // Fills the lists now if the product model is already loaded. Otherwise the product_info
        // broadcast fills them later.
        initProductData();

        // Without a connected device, the views keep their layout defaults and music stays -1.
        mBleDeviceModel = BleManager.getInstance(baseActivity).getmConnBleDevice();
        if (mBleDeviceModel != null) {
            mTxtSpeed.setText("" + mBleDeviceModel.getSpeed());
            mProgressSpeed.setProgress(mBleDeviceModel.getSpeed());
            if (mBleDeviceModel.getMode() > 0) {
                mImgMode.setImageResource(R.mipmap.ic_iplay_mode_select);
                if (mAdapter != null) {
                    // The device mode is 1-based, so mode 2 highlights position 1.
                    mAdapter.setClickPosition(mBleDeviceModel.getMode() - 1);
                }
            } else {
                mImgMode.setImageResource(R.mipmap.ic_iplay_mode);
            }
            if (mBleDeviceModel.getVibrationMode() > 0) {
                mImgVibrate.setImageResource(R.mipmap.ic_iplay_vibration_select);
                if (mVibrationAdapter != null) {
                    mVibrationAdapter.setClickPosition(mBleDeviceModel.getVibrationMode() - 1);
                }
            } else {
                mImgVibrate.setImageResource(R.mipmap.ic_iplay_vibration);
            }
            music = mBleDeviceModel.getMusic();
            if (music > 0) {
                mImgMusic.setImageResource(R.mipmap.ic_iplay_voice_select);
            } else {
                mImgMusic.setImageResource(R.mipmap.ic_iplay_voice);
            }
        }
        // Sets the arrows for the lists just loaded; the scroll listeners keep them current
        // afterwards.
        scrollModeHideImg();
        scrollVibrateHideImg();
        // Registration comes last, because a product_info broadcast calls initProductData, which
        // needs the lists and adapters created above.
        registerReceiver();
    }

    private void setListener() {
        mImgCloseLeft.setOnTouchListener(leftOnTouch);
        mImgCloseRight.setOnTouchListener(rightOnTouch);
        mLayoutSafeSpeed.setOnTouchListener(safeOnTouch);
        // The bar height is 0 before layout, so refreshSafeUI would put the slider at margin 0.
        // The listener waits for the first layout, removes itself so it runs once, and then
        // positions the slider for mSafeMax.
        mLayoutSafeSpeed.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mLayoutSafeSpeed.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                refreshSafeUI(mSafeMax);
            }
        });

        mLayoutModeBtn.setOnClickListener(this);
        mLayoutVibrateBtn.setOnClickListener(this);
        mLayoutMusicBtn.setOnClickListener(this);
        mLayoutMode.setOnClickListener(this);
        mLayoutVibration.setOnClickListener(this);
        // The borders have no case in onClick. Being clickable, they absorb taps on the panel
        // contents, so those taps do not reach the panel background, whose click closes the panel.
        mLayoutModeBorder.setOnClickListener(this);
        mLayoutVibrationBorder.setOnClickListener(this);
        mLayoutArrowUp.setOnClickListener(this);
        mLayoutArrowDown.setOnClickListener(this);
        mLayoutVibrateArrowUp.setOnClickListener(this);
        mLayoutVibrateArrowDown.setOnClickListener(this);

        // Re-evaluates the up/down arrows on every scroll step of each list.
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

    }

    /**
     * 泛滥飙升效果
     */
    private void startHeart() {
        // Scales about the center from 1 to 0.7 over 250 ms, repeating forever in reverse, which
        // gives a pulse of 500 ms per in-and-out cycle.
        mImgHeart.setVisibility(View.VISIBLE);
        ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 0.7f, 1f, 0.7f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(250);
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setRepeatCount(-1);
        scaleAnimation.setRepeatMode(Animation.REVERSE);
        mImgHeart.startAnimation(scaleAnimation);
    }

    /**
     * 停止飙升效果
     */
    private void stopHeart() {
        // Only acts while the heart is visible, so repeated hide messages are harmless.
        if (mImgHeart.getVisibility() == View.VISIBLE) {
            mImgHeart.clearAnimation();
            mImgHeart.setVisibility(View.GONE);
        }
    }

    /**
     * 滚动选择模式隐藏箭头
     */
    private void scrollModeHideImg() {
        // canScrollVertically(1) is false at the bottom, or when all items fit, which hides the
        // down arrow. -1 checks the top. An arrow is re-shown only from INVISIBLE, so a GONE arrow
        // stays GONE.
        if (!mRecyclerMode.canScrollVertically(1)) {
            mLayoutArrowDown.setVisibility(View.INVISIBLE);
        } else {
            if (mLayoutArrowDown.getVisibility() == View.INVISIBLE) {
                mLayoutArrowDown.setVisibility(View.VISIBLE);
            }
        }
        if (!mRecyclerMode.canScrollVertically(-1)) {
            mLayoutArrowUp.setVisibility(View.INVISIBLE);
        } else {
            if (mLayoutArrowUp.getVisibility() == View.INVISIBLE) {
                mLayoutArrowUp.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Same arrow logic as scrollModeHideImg, for the vibration list and its two arrows.
     */
    private void scrollVibrateHideImg() {
        if (!mRecyclerVibration.canScrollVertically(1)) {
            mLayoutVibrateArrowDown.setVisibility(View.INVISIBLE);
        } else {
            if (mLayoutVibrateArrowDown.getVisibility() == View.INVISIBLE) {
                mLayoutVibrateArrowDown.setVisibility(View.VISIBLE);
            }
        }
        if (!mRecyclerVibration.canScrollVertically(-1)) {
            mLayoutVibrateArrowUp.setVisibility(View.INVISIBLE);
        } else {
            if (mLayoutVibrateArrowUp.getVisibility() == View.INVISIBLE) {
                mLayoutVibrateArrowUp.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void initProductData() {
        // Returns silently when no product is loaded; the product_info broadcast triggers another
        // call later.
        ProductModel productModel = MyApplication.getApplication().getmProductModel();
        if (productModel == null) {
            return;
        }
        mModes.clear();
        // A null modes array leaves the list empty after the clear, and the adapter is still
        // refreshed.
        if (MyApplication.getApplication().getmProductModel().getModes() != null) {
            List<ProductModel.Mode> list = Arrays.asList(productModel.getModes());
            mModes.addAll(list);
        }
        mAdapter.notifyDataSetChanged();
        scrollModeHideImg();

        /**
         * 震动模式
         */
        mVibrationModes.clear();
        // A null vibrations array hides the vibrate button. An empty array still shows it.
        if (productModel.getVibrations() != null) {
            mLayoutVibrateBtn.setVisibility(View.VISIBLE);
            List<ProductModel.Mode> list = Arrays.asList(productModel.getVibrations());
            mVibrationModes.addAll(list);
        } else {
            mLayoutVibrateBtn.setVisibility(View.GONE);
        }
        mVibrationAdapter.notifyDataSetChanged();
        scrollVibrateHideImg();

        /**
         * 音乐模式
         */
        if (productModel.getMusic() == 1) {
            // The music button appears only when the product's music flag is exactly 1.
            mLayoutMusicBtn.setVisibility(View.VISIBLE);
        } else {
            mLayoutMusicBtn.setVisibility(View.GONE);
        }
    }

    /**
     * 根据安全速度刷新UI
     */
    private void refreshSafeUI(int safeMax) {
        // The inverse of the slider's drag formula. With height 400 and safeMax 75, the margin is
        // 400 - 4 * 75 = 100.
        mTxtSafeSpeed.setText("" + safeMax);
        double height = mProgressSpeed.getHeight();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mLayoutSafeSpeed.getLayoutParams();
        lp.setMargins(0, (int) (height - (height / 100) * (safeMax)), 0, 0);
        mLayoutSafeSpeed.setLayoutParams(lp);
    }

    private void closeSocket() {
        if (SocketManager.getInstance().getWebSocket() != null) {
            LogUtil.e("WebSocket 发送：关闭");
            SocketManager.getInstance().close();
            SocketManager.getInstance().closeSocket();
        }
    }

    /**
     * 退出
     */
    private void exitIPlay() {
        // Both buttons held: exits through whichever of the two known host activities is in place.
        // Any other host does nothing here.
        if (leftAction == 0 && rightAction == 0) {
            if (baseActivity instanceof ControlSponsorActivity2) {
                ((ControlSponsorActivity2) baseActivity).exit();
            } else if (baseActivity instanceof ControlAcceptActivity2) {
                ((ControlAcceptActivity2) baseActivity).exit();
            }
        }
        // Each button not held shakes and shows the exit hint. Pressing left alone leaves right at
        // 1, so only the right button shakes; pressing right while left is held exits with no
        // shake.
        if (leftAction == 1) {
            LogUtil.e("onTouch 左抖动");
            shakeAnimation(mImgCloseLeft);
            String note = LanguageUtil.getLanguageByKey(baseActivity, "exitGameNote");
            ToastUtil.showShortToastCenter(baseActivity, note);
        }
        if (rightAction == 1) {
            LogUtil.e("onTouch 右抖动");
            shakeAnimation(mImgCloseRight);
            String note = LanguageUtil.getLanguageByKey(baseActivity, "exitGameNote");
            ToastUtil.showShortToastCenter(baseActivity, note);
        }
    }

    /**
     * Clearing first restarts the shake even if the previous one is still running. fillAfter keeps
     * the final frame.
     */
    public void shakeAnimation(View view) {
        view.clearAnimation();
        Animation anim = AnimationUtils.loadAnimation(baseActivity, R.anim.iplay_exit_anim);
        anim.reset();
        anim.setFillAfter(true);
        view.startAnimation(anim);
    }

    /**
     * The wanted panel state, which can run ahead of the on-screen state while an animation plays.
     * Animation end listeners compare against it and catch up.
     */
    private int isShowMode;//0:都隐藏 1:模式显示 2：震动模式显示
    /**
     * True while a panel animation runs. start/stopAnimation and the panel buttons ignore requests
     * while it is set.
     */
    private boolean inAnim = false;
    /**
     * Milliseconds per scale phase. A swap runs two phases, 600 ms in all.
     */
    private int animationDuration = 300;

    /**
     * Brings the panels in line with isShowMode. It is called when an animation ends and
     * isShowMode changed while it ran.
     */
    private void initModeShow() {
        switch (isShowMode) {
            case 0:
                if (mLayoutMode != null && mLayoutMode.getVisibility() == View.VISIBLE) {
                    stopAnimation(mLayoutMode);
                }
                if (mLayoutVibration != null && mLayoutVibration.getVisibility() == View.VISIBLE) {
                    stopAnimation(mLayoutVibration);
                }
                break;
            case 1:
                startAnimation(mLayoutMode, mLayoutVibration);
                break;
            case 2:
                startAnimation(mLayoutVibration, mLayoutMode);
                break;
        }
    }

    /**
     * 显示模式或者震动模式
     */
    private void startAnimation(final FrameLayout layout, final FrameLayout stopLayout) {
        // The request is dropped for now, but isShowMode already holds it, so the running
        // animation's end listener replays it through initModeShow.
        if (inAnim) {
            return;
        }
        // Captures the target at start, so the end listener can tell whether isShowMode changed
        // during the animation.
        int currentShowMode = isShowMode;
        ObjectAnimator objectAnimator_scaleX1 = ObjectAnimator.ofFloat(layout, "scaleX", 0F, 1F);
        ObjectAnimator objectAnimator_scaleY1 = ObjectAnimator.ofFloat(layout, "scaleY", 0F, 1F);
        objectAnimator_scaleX1.setDuration(animationDuration);
        objectAnimator_scaleY1.setDuration(animationDuration);
        objectAnimator_scaleX1.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                inAnim = true;
                // Made visible at the start of the scale-up, from scale 0, so the growth is seen.
                layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                inAnim = false;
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
        // Swap case: the visible other panel shrinks first, then this one grows (X2 with Y2, X2
        // before X1, X1 with Y1).
        if (stopLayout != null && stopLayout.getVisibility() == View.VISIBLE) {
            ObjectAnimator objectAnimator_scaleX2 = ObjectAnimator.ofFloat(stopLayout, "scaleX", 1F, 0F);
            ObjectAnimator objectAnimator_scaleY2 = ObjectAnimator.ofFloat(stopLayout, "scaleY", 1F, 0F);
            objectAnimator_scaleX2.setDuration(animationDuration);
            objectAnimator_scaleY2.setDuration(animationDuration);
            objectAnimator_scaleX2.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    // During a swap inAnim is cleared at the shrink's end and set again at the
                    // grow's start; both happen in the same sequence.
                    inAnim = true;
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    inAnim = false;
                    // Hidden only once fully shrunk, so its visibility reads VISIBLE until then.
                    stopLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            mAnimatorSet = new AnimatorSet();
            mAnimatorSet.play(objectAnimator_scaleX2).with(objectAnimator_scaleY2);
            mAnimatorSet.play(objectAnimator_scaleX2).before(objectAnimator_scaleX1);
            mAnimatorSet.play(objectAnimator_scaleX1).with(objectAnimator_scaleY1);
            mAnimatorSet.start();
        } else if (layout.getVisibility() != View.VISIBLE) {
            mAnimatorSet = new AnimatorSet();
            mAnimatorSet.playTogether(objectAnimator_scaleX1, objectAnimator_scaleY1);
            mAnimatorSet.start();
        }
    }

    /**
     * 隐藏模式
     */
    private void stopAnimation(final FrameLayout layout) {
        // Same guard as startAnimation; the pending state is kept in isShowMode.
        if (inAnim) {
            return;
        }
        int currentShowMode = isShowMode;
        ObjectAnimator objectAnimator_scaleX1 = ObjectAnimator.ofFloat(layout, "scaleX", 1F, 0F);
        ObjectAnimator objectAnimator_scaleY1 = ObjectAnimator.ofFloat(layout, "scaleY", 1F, 0F);
        objectAnimator_scaleX1.setDuration(animationDuration);
        objectAnimator_scaleY1.setDuration(animationDuration);
        objectAnimator_scaleX1.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                inAnim = true;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                inAnim = false;
                // GONE is set after the scale reaches 0, and then the end state is reconciled.
                layout.setVisibility(View.GONE);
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
        mAnimatorSet = new AnimatorSet();
        mAnimatorSet.playTogether(objectAnimator_scaleX1, objectAnimator_scaleY1);
        mAnimatorSet.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iplay_layout_mode_btn://点击模式
                if (inAnim) {//动画回调结束前不允许重复点击
                    return;
                }
                // A visible panel is hidden and isShowMode is left as is. Otherwise isShowMode
                // becomes 1 and the panel opens, swapping out the vibration panel if it is
                // showing.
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
                if (inAnim) {//动画回调结束前不允许重复点击
                    return;
                }
                // The same toggle as the mode button, with isShowMode 2 and the mode panel as the
                // one swapped out.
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
            case R.id.iplay_layout_music_btn://点击音乐
                // Both -1 (no status yet) and 0 send open. The icon changes only when the device
                // reports back through WHAT_MUSIC.
                if (music > 0) {
                    BleManager.getInstance(baseActivity).writeCloseVoice();
                } else {
                    BleManager.getInstance(baseActivity).writeOpenVoice();
                }
                break;
            // Tapping either panel's background closes whichever panel is visible.
            case R.id.iplay_layout_mode:
            case R.id.iplay_layout_vibration:
                if (mLayoutMode.getVisibility() == View.VISIBLE) {
                    stopAnimation(mLayoutMode);
                }
                if (mLayoutVibration.getVisibility() == View.VISIBLE) {
                    stopAnimation(mLayoutVibration);
                }
                break;
            case R.id.iplay_layout_arrow_up:
                // Scrolls to the first item, and only when there is more than one item.
                if (mRecyclerMode != null && mAdapter.getItemCount() > 1) {
                    mRecyclerMode.smoothScrollToPosition(0);
                }
                break;
            case R.id.iplay_layout_arrow_down:
                // Scrolls to the last item. With 6 items, the target is position 5.
                if (mRecyclerMode != null && mAdapter.getItemCount() > 1) {
                    int count = mAdapter.getItemCount();
                    mRecyclerMode.smoothScrollToPosition(count - 1);
                }
                break;
            case R.id.iplay_layout_vibrate_arrow_up:
                if (mRecyclerVibration != null && mVibrationAdapter.getItemCount() > 1) {
                    mRecyclerVibration.smoothScrollToPosition(0);
                }
                break;
            case R.id.iplay_layout_vibrate_arrow_down:
                if (mRecyclerVibration != null && mVibrationAdapter.getItemCount() > 1) {
                    int count = mVibrationAdapter.getItemCount();
                    mRecyclerVibration.smoothScrollToPosition(count - 1);
                }
                break;
        }
    }

    @Override
    public void onNotify(String text) {
        try {
            LogUtil.e("PlaySMFragment onNotify:" + text);
            // Malformed JSON, or missing x/y fields, throw and are caught below, dropping the
            // whole message.
            SocketSpeedModel model = mGson.fromJson(text, SocketSpeedModel.class);
            if (model != null && model.getSuccess() == 1) {
                if ("setSpeed".equals(model.getAction())) {
                    // Each key of lines maps to an object with x and y. For example
                    // {"a":{"x":3,"y":5}} becomes "a" mapped to Point(3,5), handed to the play
                    // view.
                    if (model.getLines() != null && model.getLines().isJsonObject()) {
                        JsonObject lines = (JsonObject) model.getLines();
                        Map<String, Point> mPointArr = new HashMap<>();
                        for (String key : lines.keySet()) {
                            JsonObject object = lines.getAsJsonObject(key);
                            mPointArr.put(key, new Point(object.get("x").getAsInt(), object.get("y").getAsInt()));
                            LogUtil.e("WebSocket line key:" + key + ", value:" + object);
                        }
                        mPlayView.setPointArr(mPointArr);
                    }
                    // Clamped to 0..100 for the secondary bar, then capped by mSafeMax for the
                    // applied speed. A request of 120 with a cap of 70 shows 100 as secondary and
                    // 70 as progress.
                    int speed = model.getSpeed();
                    if (speed > 100) {
                        speed = 100;
                    } else if (speed < 0) {
                        speed = 0;
                    }
                    int finalSpeed = speed;
                    // The secondary progress is posted to the UI thread directly; the capped speed
                    // goes through mHandler instead.
                    baseActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgressSpeed.setSecondaryProgress(finalSpeed);
                        }
                    });
                    if (speed > mSafeMax) {
                        speed = mSafeMax;
                    }
                    Message speedMessage = new Message();
                    speedMessage.what = WHAT_SPEED;
                    speedMessage.obj = speed;
                    mHandler.sendMessage(speedMessage);
                } else if ("setMode".equals(model.getAction())) {
                    // type selects which panel the mode value targets. Other types are ignored.
                    if ("modes".equals(model.getType())) {//模式
                        Message modeMessage = new Message();
                        modeMessage.what = WHAT_MODE;
                        modeMessage.obj = model.getMode();
                        mHandler.sendMessage(modeMessage);
                    } else if ("vibrations".equals(model.getType())) {//震动模式
                        Message vibrationMessage = new Message();
                        vibrationMessage.what = WHAT_VIBRATION_MODE;
                        vibrationMessage.obj = model.getMode();
                        mHandler.sendMessage(vibrationMessage);
                    }
                } else if ("setClimax".equals(model.getAction())) {
                    // The climax value is forwarded as is; the handler ignores null and treats
                    // only 1 as a start.
                    Message modeMessage = new Message();
                    modeMessage.what = WHAT_CLIMAX;
                    modeMessage.obj = model.getClimax();
                    mHandler.sendMessage(modeMessage);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * product_info reloads the pickers. Bluetooth data is routed by its bleType extra: AA goes to
     * initBleAAData, and CA and CC both go to initBleCCData. Other types and actions are dropped.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melnotra.melnotra_zh.action.product_info".equals(action)) {//产品详情信息
                initProductData();
            } else if ("com.melnotra.melnotra_zh.action.ble.rece.data".equals(action)) {
                String type = intent.getStringExtra("bleType");
                String data0 = intent.getStringExtra("bleData0");
                String data1 = intent.getStringExtra("bleData1");
                LogUtil.e("蓝牙广播数据接收：" + type + ", data0:" + data0 + ", data1:" + data1);
                if ("AA".equals(type)) {
                    initBleAAData(data0, data1);
                } else if ("CA".equals(type) || "CC".equals(type)) {
                    initBleCCData(type, data0, data1);
                }
            }
        }
    };

    private void unregisterReceiver() {
        try {
            // The try absorbs the exception thrown when the receiver was not registered.
            baseActivity.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.melnotra.melnotra_zh.action.product_info");//产品详情信息
        intentFilter.addAction("com.melnotra.melnotra_zh.action.ble.rece.data");//蓝牙广播数据接收
        // Called from init, so the receiver is registered only once lazyLoad has run.
        baseActivity.registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public void initBleAAData(String data0, String data1) {
        //接收到Bluetooth::AA的值
        switch (data0) {
            case "03":    //速度
            case "04": {
                // The heart is hidden before the speed update is queued; both go through mHandler
                // in order.
                mHandler.sendEmptyMessage(WHAT_HIDE_HEART);
                try {
                    // data1 is parsed as hex, so "3C" gives 60 and "FF" gives 255, clamped to 100.
                    // Non-hex text throws NumberFormatException, which is caught, and no message
                    // is sent.
                    int speed = Integer.valueOf(data1, 16);
                    if (speed > 100) {
                        speed = 100;
                    } else if (speed < 0) {
                        speed = 0;
                    }
                    Message speedMessage = new Message();
                    speedMessage.what = WHAT_SPEED;
                    speedMessage.obj = speed;
                    mHandler.sendMessage(speedMessage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case "05": {//模式
                mHandler.sendEmptyMessage(WHAT_HIDE_HEART);
                try {
                    // Hex mode value passed as is. "00" reaches WHAT_MODE as 0, which resets the
                    // icon and clears the highlight.
                    int mode = Integer.valueOf(data1, 16);
                    Message modeMessage = new Message();
                    modeMessage.what = WHAT_MODE;
                    modeMessage.obj = mode;
                    mHandler.sendMessage(modeMessage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            // Queues speed 0, vibration mode 0 and music 0 in that order. Speed 0 also collapses
            // the mode panel through WHAT_SPEED.
            case "02": {//停止
                mHandler.sendEmptyMessage(WHAT_HIDE_HEART);
                try {
                    Message speedMessage = new Message();
                    speedMessage.what = WHAT_SPEED;
                    speedMessage.obj = 0;
                    mHandler.sendMessage(speedMessage);

                    Message modeMessage = new Message();
                    modeMessage.what = WHAT_VIBRATION_MODE;
                    modeMessage.obj = 0;
                    mHandler.sendMessage(modeMessage);

                    Message vibrationMusic = new Message();
                    vibrationMusic.what = WHAT_MUSIC;
                    vibrationMusic.obj = 0;
                    mHandler.sendMessage(vibrationMusic);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case "06": {//高潮
                try {
                    // Products with climax flag 1 start the heart only on data1 "00". Otherwise,
                    // only products of type "sm2" read data1 as a hex vibration mode; other types
                    // ignore this code.
                    if (MyApplication.getApplication().getmProductModel() != null) {
                        if (MyApplication.getApplication().getmProductModel().getClimax() == 1) {
                            if ("00".equals(data1)) {
                                mHandler.obtainMessage(WHAT_CLIMAX, 1).sendToTarget();
                            }
                        } else {//手机2.0
                            if ("sm2".equals(MyApplication.getApplication().getmProductModel().getType())) {
                                int value = Integer.valueOf(data1, 16);
                                Message vibrationMessage = new Message();
                                vibrationMessage.what = WHAT_VIBRATION_MODE;
                                vibrationMessage.obj = value;
                                mHandler.sendMessage(vibrationMessage);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case "07": {//音量状态
                try {
                    if (MyApplication.getApplication().getmProductModel() != null) {
                        // Only products with music flag 1 take the hex status. Values above 0
                        // select the voice icon.
                        if (MyApplication.getApplication().getmProductModel().getMusic() == 1) {
                            Message vibrationMusic = new Message();
                            vibrationMusic.what = WHAT_MUSIC;
                            vibrationMusic.obj = Integer.valueOf(data1, 16);
                            mHandler.sendMessage(vibrationMusic);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * 手机2.0
     */
    @Override
    public void initBleCCData(String type, String data0, String data1) {
        //接收到Bluetooth::CC的值
        switch (data0) {
            case "01": {//音乐控制
                try {
                    Message vibrationMusic = new Message();
                    // "B0" maps to 0 and "B1" to 1. Any other value sends nothing.
                    if ("B0".equals(data1)) {
                        vibrationMusic.what = WHAT_MUSIC;
                        vibrationMusic.obj = 0;
                        mHandler.sendMessage(vibrationMusic);
                    } else if ("B1".equals(data1)) {
                        vibrationMusic.what = WHAT_MUSIC;
                        vibrationMusic.obj = 1;
                        mHandler.sendMessage(vibrationMusic);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case "02": {//停止
                try {
                    // The same reset sequence as the AA stop code, but without hiding the heart
                    // first.
                    Message speedMessage = new Message();
                    speedMessage.what = WHAT_SPEED;
                    speedMessage.obj = 0;
                    mHandler.sendMessage(speedMessage);

                    Message modeMessage = new Message();
                    modeMessage.what = WHAT_VIBRATION_MODE;
                    modeMessage.obj = 0;
                    mHandler.sendMessage(modeMessage);

                    Message vibrationMusic = new Message();
                    vibrationMusic.what = WHAT_MUSIC;
                    vibrationMusic.obj = 0;
                    mHandler.sendMessage(vibrationMusic);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case "03": {//速度
                try {
                    // Hex speed clamped to 0..100, as in the AA path. It is not capped by mSafeMax
                    // and does not hide the heart.
                    int speed = Integer.valueOf(data1, 16);
                    if (speed > 100) {
                        speed = 100;
                    } else if (speed < 0) {
                        speed = 0;
                    }
                    Message speedMessage = new Message();
                    speedMessage.what = WHAT_SPEED;
                    speedMessage.obj = speed;
                    mHandler.sendMessage(speedMessage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case "04": {//模式
                try {
                    // Hex value forwarded as a 1-based mode to WHAT_MODE.
                    int mode = Integer.valueOf(data1, 16);
                    Message modeMessage = new Message();
                    modeMessage.what = WHAT_MODE;
                    modeMessage.obj = mode;
                    mHandler.sendMessage(modeMessage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case "06": {//震动模式
                try {
                    // Hex value forwarded to WHAT_VIBRATION_MODE; values of 1 and up open the
                    // vibration panel.
                    int mode = Integer.valueOf(data1, 16);
                    Message vibrationMessage = new Message();
                    vibrationMessage.what = WHAT_VIBRATION_MODE;
                    vibrationMessage.obj = mode;
                    mHandler.sendMessage(vibrationMessage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

}
