/*
 * A fragment that drives one connected product's speed, mode and vibration from touch sliding,
 * microphone loudness, phone shaking and two selectable lists. Each control path ends the same
 * way: it sends the value through the SocketManager singleton and writes the same value into the
 * host activity's SocketProductModel via getBinderProduct. Background threads post display updates
 * through mHandler instead of touching views directly. The mode and vibration panels share one
 * flag, inAnim, and one target state, isShowMode, so at most one show or hide animation runs at a
 * time and a request blocked mid-animation is replayed when it ends.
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.melnotra.melnotra_zh.BaseActivity;
import com.melnotra.melnotra_zh.ControlAcceptActivity2;
import com.melnotra.melnotra_zh.ControlSponsorActivity2;
import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.adapter.SocketIplayModeAdapter;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.dialog.TopNotificationDialog;
import com.melnotra.melnotra_zh.http.SocketManager;
import com.melnotra.melnotra_zh.manager.RecorderVolumeManager;
import com.melnotra.melnotra_zh.model.SocketProductModel;
import com.melnotra.melnotra_zh.utils.BleSpeedUtil;
import com.melnotra.melnotra_zh.utils.DialogUtil;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.view.BothWayArrowView;
import com.melnotra.melnotra_zh.view.PlayView_Four;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlaySMFragment extends SocketPlayFragment implements View.OnClickListener, SensorEventListener {

    private ProgressBar mProgressSpeed;
    private TextView mTxtMaxSpeed;
    private TextView mTxtMinSpeed;
    private TextView mTxtSpeed;
    private FrameLayout mLayoutModeBtn;
    private FrameLayout mLayoutVibrateBtn;
    private FrameLayout mLayoutMicBtn;
    private FrameLayout mLayoutShakeBtn;
    private ImageView mImgMode;
    private ImageView mImgVibrate;
    private ImageView mImgMic;
    private ImageView mImgShake;
    private FrameLayout mLayoutMode;
    private FrameLayout mLayoutVibration;

    private PlayView_Four mPlayView;
    private LinearLayout mLayoutModeBorder;
    private RecyclerView mRecyclerMode;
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
    private TextView mTxtSliding;
    private ImageView mImgGesture;

    private BaseActivity baseActivity;
    private SocketIplayModeAdapter mAdapter;
    private SocketIplayModeAdapter mVibrationAdapter;
    private GridLayoutManager mLayoutManager;
    private GridLayoutManager mVibrationLayoutManager;
    private AnimatorSet mAnimatorSet;

    private List<String> mModes;
    private List<String> mVibrationModes;
    private SensorManager mSensorManager;
    private Sensor mSensor;
    private RecorderVolumeManager recorderVolumeManager;
    private BleSpeedUtil mBleSpeedUtil;

    /**
     * Message codes read by mHandler. WHAT_SPEED carries a 0–100 speed. WHAT_MODE and
     * WHAT_VIBRATION_MODE carry a 1-based list position, where 0 or less means nothing is
     * selected.
     */
    private final int WHAT_SPEED = 1;
    private final int WHAT_MODE = 2;
    private final int WHAT_VIBRATION_MODE = 5;
    private int leftAction = 1;
    private int rightAction = 1;
    private boolean isMicMode = false;

    private SocketProductModel mProductModel;
    /**
     * Created during field initialisation, so it is bound to the Looper of the thread that builds
     * the fragment. The mic and shake callbacks post here so that text, progress and icon changes
     * run on that thread.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case WHAT_SPEED:
                    // 速度更新
                    int screenSpeed = (int) msg.obj;
                    mTxtSpeed.setText(screenSpeed + "");
                    mProgressSpeed.setProgress(screenSpeed);

                    // A new speed cancels any running mode. The target state goes back to 0, the
                    // mode panel shrinks if it is open, the mode icon returns to its plain form
                    // and the list highlight is cleared with -1.
                    isShowMode = 0;
                    if (mLayoutMode.getVisibility() == View.VISIBLE) {
                        stopAnimation(mLayoutMode);
                    }
                    mImgMode.setImageResource(R.mipmap.ic_iplay_mode);
                    if (mAdapter != null) {
                        mAdapter.setClickPosition(-1);
                    }
                    break;
                case WHAT_MODE:
                    // 模式，点击
                    int mPosition = (int) msg.obj;
                    // The position is 1-based and the adapter index is position - 1. For example,
                    // 3 highlights adapter row 2, while 0 gives -1, which clears the highlight.
                    // Only a positive position opens the panel and sets isShowMode, which lets a
                    // running animation replay the open when it finishes.
                    if (mPosition <= 0) {
                        mImgMode.setImageResource(R.mipmap.ic_iplay_mode);
                    } else {
                        isShowMode = 1;
                        if (mLayoutMode.getVisibility() != View.VISIBLE) {
                            startAnimation(mLayoutMode, mLayoutVibration);
                        }
                        mImgMode.setImageResource(R.mipmap.ic_iplay_mode_select);
                    }
                    if (mAdapter != null) {
                        mAdapter.setClickPosition(mPosition - 1);
                        if (mPosition != 0) {
                            mRecyclerMode.smoothScrollToPosition(mPosition);
                        }
                    }
                    break;
                case WHAT_VIBRATION_MODE:
                    // 振动，点击
                    int mVibrationPosition = (int) msg.obj;
                    // Mirrors the mode branch for the vibration list. A position of 1 or more
                    // opens the vibration panel and highlights row position - 1. Any lower value
                    // only resets the icon and clears the highlight.
                    if (mVibrationPosition >= 1) {
                        isShowMode = 2;
                        if (mLayoutVibration.getVisibility() != View.VISIBLE) {
                            startAnimation(mLayoutVibration, mLayoutMode);
                        }
                        mImgVibrate.setImageResource(R.mipmap.ic_iplay_vibration_select);
                    } else {
                        mImgVibrate.setImageResource(R.mipmap.ic_iplay_vibration);
                    }
                    if (mVibrationAdapter != null) {
                        mVibrationAdapter.setClickPosition(mVibrationPosition - 1);
                        if (mVibrationPosition != 0) {
                            mRecyclerVibration.smoothScrollToPosition(mVibrationPosition);
                        }
                    }
                    break;
            }
            return false;
        }
    });
    /**
     * True while a panel scale animation is running. startAnimation, stopAnimation and the two
     * panel buttons return early while it is set, so overlapping animations never fight over
     * scaleX and scaleY.
     */
    private boolean inAnim = false;
    // 是否显示模式,0不显示，1显示模式，2显示振动
    private int isShowMode = 0;
    /**
     * Length in milliseconds of each grow or shrink step. Switching directly between panels takes
     * two steps in sequence, 600 ms in total.
     */
    private int animationDuration = 300;
    private TopNotificationDialog mTopNotificationDialog;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Only finds the views here. Adapters, listeners and sensors are attached later in
        // lazyLoad, so touches before then do nothing.
        View view = inflater.inflate(R.layout.fragment_iplay,container,false);
        initView(view);
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host is cast to BaseActivity once. getBinderProduct, the permission flow and every
        // dialog and adapter depend on this reference, which is null if the fragment has no host
        // at creation.
        baseActivity = (BaseActivity) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        // mSensor stays null until initSensor runs from init, and also on devices without an
        // accelerometer. In both cases registration is skipped. Registration happens only here and
        // is undone in onPause, so readings arrive only while the fragment is resumed.
        if (mSensor != null) {
            mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mSensor != null) {
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any recording still running when the fragment is destroyed, so the microphone is
        // not left open after the screen goes.
        if (recorderVolumeManager != null) {
            recorderVolumeManager.cancelRecording();
        }
    }

    private void initView(View view){
        mPlayView = view.findViewById(R.id.iplay_playView);
        mProgressSpeed = view.findViewById(R.id.iplay_progress_speed);
        mTxtMaxSpeed = view.findViewById(R.id.iplay_txt_max_speed);
        mTxtMinSpeed = view.findViewById(R.id.iplay_txt_min_speed);
        mTxtSpeed = view.findViewById(R.id.iplay_txt_speed);
        mLayoutModeBtn = view.findViewById(R.id.iplay_layout_mode_btn);
        mLayoutVibrateBtn = view.findViewById(R.id.iplay_layout_vibrate_btn);
        mLayoutMicBtn = view.findViewById(R.id.iplay_layout_mic_btn);
        mLayoutShakeBtn = view.findViewById(R.id.iplay_layout_shake_btn);
        mImgMode = view.findViewById(R.id.iplay_img_mode);
        mImgVibrate = view.findViewById(R.id.iplay_img_vibrate);
        mImgMic = view.findViewById(R.id.iplay_img_mic);
        mImgShake = view.findViewById(R.id.iplay_img_shake);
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
        LanguageUtil.setText(baseActivity,mTxtSliding,"slidingControlSpeed");
        // Gives the play view the speed bar so the view can read or move the bar itself while the
        // user slides.
        mPlayView.setProgressBar(mProgressSpeed);
    }

    @Override
    protected void lazyLoad() {
        // Order matters: setListener registers a callback on recorderVolumeManager, which init
        // creates. It also attaches scroll listeners to recyclers whose adapters init installs.
        init();
        setListener();
    }

    private void init(){
        Bundle arguments = getArguments();
        if (arguments != null) {
            // The starting product state comes in through the fragment arguments. Without it,
            // mProductModel stays null and the speed, mode and vibration displays keep their
            // layout defaults.
            mProductModel = (SocketProductModel) arguments.getSerializable("ProductModel");
        }
        recorderVolumeManager = new RecorderVolumeManager();
        mLayoutManager = new GridLayoutManager(baseActivity, 2);
        mRecyclerMode.setLayoutManager(mLayoutManager);
        mVibrationLayoutManager = new GridLayoutManager(baseActivity, 2);
        mRecyclerVibration.setLayoutManager(mVibrationLayoutManager);
        mModes = new ArrayList<>();
        mVibrationModes = new ArrayList<>();

        mAdapter = new SocketIplayModeAdapter(baseActivity, mModes);
        mAdapter.setOnItemClickListener(new SocketIplayModeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                mImgMode.setImageResource(R.mipmap.ic_iplay_mode_select);

                // The adapter index is 0-based, but the value sent out is 1-based. For example,
                // tapping the first row sends mode 1, and mode 0 is kept for "no mode" by the
                // slider, mic and close paths.
                SocketManager.getInstance().setMode(position + 1);
                getBinderProduct().setMode(position + 1);
            }
        });
        mRecyclerMode.setAdapter(mAdapter);

        mVibrationAdapter = new SocketIplayModeAdapter(baseActivity, mVibrationModes);
        mVibrationAdapter.setOnItemClickListener(new SocketIplayModeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                mImgVibrate.setImageResource(R.mipmap.ic_iplay_vibration_select);

                SocketManager.getInstance().setVibrateMode(position + 1);
                getBinderProduct().setVibration(position + 1);
            }
        });
        mRecyclerVibration.setAdapter(mVibrationAdapter);
        if(mProductModel!=null) {
            if (mPlayView != null) {
                // Restores the saved product state. The stored mode and vibration are 1-based, so
                // a value of 2 highlights adapter row 1, and 0 or less leaves the plain icon with
                // no highlight.
                mPlayView.setmScreenSpeed(mProductModel.getSlide());
            }
            initProductData();
            mTxtSpeed.setText(mProductModel.getSpeed() + "");
            mProgressSpeed.setProgress(mProductModel.getSpeed());
            if (mProductModel.getMode() > 0) {
                mImgMode.setImageResource(R.mipmap.ic_iplay_mode_select);
                if (mAdapter != null) {
                    mAdapter.setClickPosition(mProductModel.getMode() - 1);
                }
            } else {
                mImgMode.setImageResource(R.mipmap.ic_iplay_mode);
            }
            if (mProductModel.getVibration() > 0) {
                mImgVibrate.setImageResource(R.mipmap.ic_iplay_vibration_select);
                if (mVibrationAdapter != null) {
                    mVibrationAdapter.setClickPosition(mProductModel.getVibration() - 1);
                }
            } else {
                mImgVibrate.setImageResource(R.mipmap.ic_iplay_vibration);
            }
        }
        // Run once after the lists are filled so the up and down arrows match whether each list
        // can scroll before the user touches it.
        scrollModeHideImg();
        scrollVibrateHideImg();
        initSensor();
    }

    private void initSensor() {
        mSensorManager = (SensorManager) baseActivity.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null when the device has no accelerometer. onResume and onPause
        // then skip the listener, and shaking has no effect.
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mBleSpeedUtil = new BleSpeedUtil(baseActivity);
    }

    private void setListener(){
        mLayoutModeBtn.setOnClickListener(this);
        mLayoutVibrateBtn.setOnClickListener(this);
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
        // Returns false so the touch is not consumed and still reaches the view's own handling.
        // The listener's only job is to dismiss the gesture hint on first contact.
        mViewTouch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideGestureTip();
                return false;
            }
        });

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

        mPlayView.setOnLineChangeListener(new PlayView_Four.OnLineChangeListener() {
            @Override
            public void onLineChange(int speed, JsonObject data) {
                // The play view's value is clamped to 0–100. For example, -7 becomes 0 and 130
                // becomes 100.
                if (speed <= 0) {
                    speed = 0;
                } else if (speed >= 100) {
                    speed = 100;
                }
                // 滑动控制速度
                if (speed != mProgressSpeed.getProgress() || speed == 0) {
                    mTxtSpeed.setText(speed + "");
                    mProgressSpeed.setProgress(speed);
                    if (mAdapter.getClickPosition() != -1) {
                        mImgMode.setImageResource(R.mipmap.ic_iplay_mode);
                        mAdapter.setClickPosition(-1);
                    }
                }
                // The speed is sent on every callback, even when the display did not change. The
                // gesture data from the play view travels with it, and the binder model records a
                // speed with mode 0.
                SocketManager.getInstance().setSpeed(speed, data);
                getBinderProduct().setSpeed(speed);
                getBinderProduct().setMode(0);
            }
        });

        mArrowBoth.setOnValueListener(new BothWayArrowView.OnValueListener() {
            @Override
            public void onValueChange(float value) {
                // Tilts the hint image in step with the arrow view. For example, a value of 1
                // gives -45 degrees and -0.5 gives 22.5 degrees.
                mImgGesture.setRotation(-45 * value);
            }
        });
        recorderVolumeManager.setOnMicStatusListener(new RecorderVolumeManager.OnMicStatusListener() {
            @Override
            public void onMicAmplitude(double amplitude) {
                LogUtil.i("分贝db:" + amplitude);
                // Turns microphone loudness into a 0–100 speed. Readings at or below 55 give 0,
                // and every unit above 55 adds 2, capped at 100. For example, 80 gives (80-55)*2 =
                // 50, 40 gives 0, and 120 gives 130, capped to 100.
                amplitude = amplitude - 55;
                amplitude = amplitude < 0 ? 0 : amplitude;
                int speed = (int) (amplitude * 2f);
                speed = speed > 100 ? 100 : speed;
                // The display update goes through mHandler, while the socket and binder writes
                // below run right away on the callback's thread.
                Message msg = new Message();
                msg.what = WHAT_SPEED;
                msg.obj = speed;
                mHandler.sendMessage(msg);

                SocketManager.getInstance().setSpeed(speed);
                getBinderProduct().setSpeed(speed);
                getBinderProduct().setMode(0);
            }
        });
    }

    /**
     * Both control hosts expose a binder holding the live SocketProductModel. Any other host gets
     * a fresh model that nothing keeps, so the setters called on it have no lasting effect.
     */
    private SocketProductModel getBinderProduct() {
        if (baseActivity instanceof ControlSponsorActivity2) {
            return ((ControlSponsorActivity2) baseActivity).getBinder().getSocketProductModel();
        } else if (baseActivity instanceof ControlAcceptActivity2) {
            return ((ControlAcceptActivity2) baseActivity).getBinder().getSocketProductModel();
        }
        else{
            return new SocketProductModel();
        }
    }

    private void startHeart(){
        mImgHeart.setVisibility(View.VISIBLE);
        // Pulses the heart between full size and 70% around its centre. Each half cycle lasts 250
        // ms, and REVERSE with INFINITE repeats it until stopHeart clears it.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.7f, 1.0f, 0.7f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(250);
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setRepeatCount(Animation.INFINITE);
        scaleAnimation.setRepeatMode(Animation.REVERSE);
        mImgHeart.startAnimation(scaleAnimation);
    }

    private void stopHeart(){
        // Runs only while the heart is visible, so calling it repeatedly or before startHeart does
        // nothing.
        if(mImgHeart.getVisibility() == View.VISIBLE){
            mImgHeart.clearAnimation();
            mImgHeart.setVisibility(View.GONE);
        }
    }

    private void hideGestureTip(){
        // Runs only the first time, while the hint is visible. Removing the arrow view's listener
        // also stops the gesture image from rotating afterwards.
        if(mLayoutArrow.getVisibility() ==View.VISIBLE){
            mLayoutArrow.setVisibility(View.GONE);
            mArrowBoth.setOnValueListener(null);
        }
    }

    private void scrollModeHideImg() {
        // canScrollVertically(1) asks whether more rows lie below, and -1 asks whether more lie
        // above. An arrow is shown only when there is more to reach in its direction. Arrows are
        // only switched between INVISIBLE and VISIBLE, so an arrow set to GONE elsewhere stays
        // hidden.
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

    private void scrollVibrateHideImg() {
        // Same arrow logic as scrollModeHideImg, applied to the vibration list and its two arrows.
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
        // Rebuilds both lists in place from the product's mode description. The adapters were
        // built on these same list objects, so clearing and refilling them and then calling
        // notifyDataSetChanged is enough. If there is no mode description, nothing changes,
        // including the vibration button's visibility.
        if (mProductModel != null && mProductModel.getModesUrl() != null) {
            mModes.clear();
            if (mProductModel.getModesUrl().getModes() != null) {
                List modeLists = Arrays.asList(mProductModel.getModesUrl().getModes());
                mModes.addAll(modeLists);
            }
            mAdapter.notifyDataSetChanged();
            scrollModeHideImg();

            mVibrationModes.clear();
            if (mProductModel.getModesUrl().getVibrations() != null) {
                // The vibration button appears only when the product lists vibration patterns. An
                // absent array hides it and leaves the vibration list empty.
                mLayoutVibrateBtn.setVisibility(View.VISIBLE);
                List modeVibration = Arrays.asList(mProductModel.getModesUrl().getVibrations());
                mVibrationModes.addAll(modeVibration);
            } else {
                mLayoutVibrateBtn.setVisibility(View.GONE);
            }
            mVibrationAdapter.notifyDataSetChanged();
            scrollVibrateHideImg();
        }
    }

    private void closeSocket() {
        // Closes only when a socket exists. Both close calls are made, in this order, on the
        // shared SocketManager.
        if (SocketManager.getInstance().getWebSocket() != null) {
            LogUtil.e("WebSocket 发送：关闭");
            SocketManager.getInstance().close();
            SocketManager.getInstance().closeSocket();
        }
    }

    private void initModeShow() {
        // Brings the panels in line with isShowMode: 0 shrinks whichever panel is open, 1 shows
        // the mode panel and 2 shows the vibration panel, closing the other panel first if it is
        // open. The animation end handlers call it when isShowMode changed while they ran.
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

    private void startAnimation(final FrameLayout layout, final FrameLayout stopLayout) {
        if (inAnim) {
            return;
        }
        // The target state is captured at start so the end handler can tell whether a click or
        // message changed isShowMode during the animation and then replay it through initModeShow.
        final int currentShowMode = isShowMode;
        ObjectAnimator animatorModeX = ObjectAnimator.ofFloat(layout, "scaleX", 0f, 1f);
        ObjectAnimator animatorModeY = ObjectAnimator.ofFloat(layout, "scaleY", 0f, 1f);
        animatorModeX.setDuration(animationDuration);
        animatorModeY.setDuration(animationDuration);
        animatorModeX.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                inAnim = true;
                layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                inAnim = false;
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

        // When the other panel is open, the animator set first shrinks it over one duration, then
        // grows this panel over the next. The shrink end hides the other panel, and the grow start
        // sets this panel visible.
        if (stopLayout != null && stopLayout.getVisibility() == View.VISIBLE) {
            ObjectAnimator animatorOtherModeX = ObjectAnimator.ofFloat(stopLayout, "scaleX", 1f, 0f);
            ObjectAnimator animatorOtherModeY = ObjectAnimator.ofFloat(stopLayout, "scaleY", 1f, 0f);
            animatorOtherModeX.setDuration(animationDuration);
            animatorOtherModeY.setDuration(animationDuration);
            animatorOtherModeX.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    inAnim = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    inAnim = false;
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
            mAnimatorSet.play(animatorOtherModeX).with(animatorOtherModeY);
            mAnimatorSet.play(animatorOtherModeX).before(animatorModeX);
            mAnimatorSet.play(animatorModeX).with(animatorModeY);
            mAnimatorSet.start();
        } else if (layout.getVisibility() != View.VISIBLE) {
            mAnimatorSet = new AnimatorSet();
            mAnimatorSet.playTogether(animatorModeX, animatorModeY);
            mAnimatorSet.start();
        }
    }

    private void stopAnimation(final FrameLayout layout) {
        if (inAnim) {
            return;
        }
        final int currentShowMode = isShowMode;
        ObjectAnimator animatorModeX = ObjectAnimator.ofFloat(layout, "scaleX", 1f, 0f);
        ObjectAnimator animatorModeY = ObjectAnimator.ofFloat(layout, "scaleY", 1f, 0f);
        animatorModeX.setDuration(animationDuration);
        animatorModeY.setDuration(animationDuration);
        animatorModeX.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                inAnim = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                inAnim = false;
                // The panel is set to GONE only after the shrink ends, so its visibility still
                // reads VISIBLE during the animation.
                layout.setVisibility(View.GONE);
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
        mAnimatorSet.playTogether(animatorModeX, animatorModeY);
        mAnimatorSet.start();
    }

    private void showTopNotificationDialog() {
        // A banner explaining why the microphone is needed, shown while the system permission
        // prompt is open and dismissed after any answer.
        mTopNotificationDialog = new TopNotificationDialog(baseActivity, "mic", "micPermissionExplanation");
        mTopNotificationDialog.show();
    }

    private void initRecordPermission() {
        // With permission already granted, the mic toggles at once. Otherwise permission is
        // requested, and the mic toggles only if the user grants it.
        if (ContextCompat.checkSelfPermission(baseActivity, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            startMicClick();
        } else {
            showTopNotificationDialog();
            RxPermissions rxPermissions = new RxPermissions(this);
            Disposable disposable = rxPermissions
                    .requestEachCombined(Manifest.permission.RECORD_AUDIO)
                    .subscribe(permission -> {
                        if (permission.granted) {
                            //用户已经同意该权限
                            LogUtil.e("获取权限成功");
                            startMicClick();
                        } else if (permission.shouldShowRequestPermissionRationale) {
                            //用户拒绝了该权限，没有选中『不再询问』
                            LogUtil.e("获取权限失败，但是用户没有勾选“不再询问”");
                        } else {
                            //用户拒绝了该权限，并且选中『不再询问』
                            LogUtil.e("权限申请失败，用户勾选了“不再询问”");
                            // Denied with "don't ask again": the system will no longer prompt, so
                            // a confirm dialog offers to open this app's settings page where the
                            // permission can be granted by hand.
                            DialogUtil.showConfirmDialog(baseActivity, "prompt",
                                    "voicePermissions", null,
                                    "open", new View.OnClickListener() {
                                        public void onClick(View v) {
                                            Intent intent = new Intent();
                                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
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
            // The subscription is tied to the activity's disposable container so it is released
            // with the activity. It is not added if the container is missing or already disposed.
            if (((BaseActivity) baseActivity).mCompositeDisposable != null &&
                    !((BaseActivity) baseActivity).mCompositeDisposable.isDisposed()) {
                ((BaseActivity) baseActivity).mCompositeDisposable.add(disposable);
            }

        }
    }

    private void startMicClick() {
        // Each call flips the mic state. Turning it off stops recording, sends speed 0 with mode
        // 0, and posts a 0 speed to the handler so the display and mode panel reset too.
        isMicMode = !isMicMode;
        if (isMicMode) {
            mImgMic.setImageResource(R.mipmap.ic_iplay_mic_select);
            recorderVolumeManager.startRecording();
        } else {
            mImgMic.setImageResource(R.mipmap.ic_iplay_mic);
            recorderVolumeManager.stopRecording();
            SocketManager.getInstance().setSpeed(0);
            getBinderProduct().setSpeed(0);
            getBinderProduct().setMode(0);

            Message msg = new Message();
            msg.what = WHAT_SPEED;
            msg.obj = 0;
            mHandler.sendMessage(msg);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iplay_layout_mode_btn:
                // A tap during an animation is ignored and not queued. A tap on an open panel
                // closes it, and otherwise the target becomes the mode panel, and the vibration
                // panel is closed first if it is open.
                if (inAnim) {
                    return;
                }
                if (mLayoutMode.getVisibility() == View.VISIBLE) {
                    stopAnimation(mLayoutMode);
                }else{
                    isShowMode = 1;
                    if (mLayoutVibration.getVisibility() == View.VISIBLE) {
                        startAnimation(mLayoutMode, mLayoutVibration);
                    }else{
                        startAnimation(mLayoutMode, null);
                    }
                }
                break;
            case R.id.iplay_layout_vibrate_btn:
                if (inAnim) {
                    return;
                }
                if (mLayoutVibration.getVisibility() == View.VISIBLE) {
                    stopAnimation(mLayoutVibration);
                }else{
                    isShowMode = 2;
                    if (mLayoutMode.getVisibility() == View.VISIBLE) {
                        startAnimation(mLayoutVibration,mLayoutMode);
                    }else{
                        startAnimation(mLayoutVibration,null);
                    }
                }
                break;
            case R.id.iplay_layout_mic_btn:
                initRecordPermission();
                break;
            case R.id.iplay_layout_shake_btn:
                // Toggles whether BleSpeedUtil turns accelerometer readings into speed and swaps
                // the icon to match. The sensor listener keeps running either way.
                if (mBleSpeedUtil.isShake()) {
                    mBleSpeedUtil.setShake(false);
                    mImgShake.setImageResource(R.mipmap.ic_iplay_shake);
                } else {
                    mBleSpeedUtil.setShake(true);
                    mImgShake.setImageResource(R.mipmap.ic_iplay_shake_select);
                }
                break;
            case R.id.iplay_layout_mode:
            case R.id.iplay_layout_vibration:
                // A tap on the panel backdrop closes whichever panel is open. isShowMode is not
                // reset here.
                if (mLayoutMode.getVisibility() == View.VISIBLE) {
                    stopAnimation(mLayoutMode);
                }
                if (mLayoutVibration.getVisibility() == View.VISIBLE) {
                    stopAnimation(mLayoutVibration);
                }
                break;
            case R.id.iplay_layout_arrow_down:
                // The arrows jump straight to the last or first row, and only when the list holds
                // more than one item.
                if (mRecyclerMode != null && mAdapter.getItemCount() > 1) {
                    mRecyclerMode.smoothScrollToPosition(mAdapter.getItemCount() - 1);
                }
                break;
            case R.id.iplay_layout_arrow_up:
                if (mRecyclerMode != null && mAdapter.getItemCount() > 1) {
                    mRecyclerMode.smoothScrollToPosition(0);
                }
                break;
            case R.id.iplay_layout_vibrate_arrow_down:
                if (mRecyclerVibration != null && mVibrationAdapter.getItemCount() > 1) {
                    mRecyclerVibration.smoothScrollToPosition(mVibrationAdapter.getItemCount() - 1);
                }
                break;
            case R.id.iplay_layout_vibrate_arrow_up:
                if (mRecyclerVibration != null && mVibrationAdapter.getItemCount() > 1) {
                    mRecyclerVibration.smoothScrollToPosition(0);
                }
                break;
            case R.id.iplay_img_close_mode:
                // Closing the mode keeps the current bar value as a plain speed. That speed is
                // sent with mode 0, and the list highlight and icon are reset.
                int sliSpeed = mProgressSpeed.getProgress();
                SocketManager.getInstance().setSpeed(sliSpeed);
                getBinderProduct().setSpeed(sliSpeed);
                getBinderProduct().setMode(0);
                mImgMode.setImageResource(R.mipmap.ic_iplay_mode);
                if (mAdapter != null) {
                    mAdapter.setClickPosition(-1);
                }
                break;
            case R.id.iplay_img_close_vibration:
                // Sends vibration 0, which the list-selection code reserves for "no pattern", and
                // clears the vibration highlight.
                SocketManager.getInstance().setVibrateMode(0);
                getBinderProduct().setVibration(0);
                mImgVibrate.setImageResource(R.mipmap.ic_iplay_vibration);
                if (mVibrationAdapter != null) {
                    mVibrationAdapter.setClickPosition(-1);
                }
                break;
        }
    }

    /**
     * State for climax detection: the number of strong readings seen in the current second, and
     * the second, in epoch seconds, of the last strong reading.
     */
    private int shakeCount = 0;
    private long triggerTime = 0;
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float xValue = event.values[0];
            float yValue = event.values[1];
            float zValue = event.values[2];
            // The times are whole seconds since the epoch, so "the same second" below means the
            // same integer second, not a sliding one-second window.
            long currTime = System.currentTimeMillis()/1000;
            long time = System.currentTimeMillis()/1000;
            // The sensitivity passed to BleSpeedUtil defaults to 100. The product's shake setting
            // replaces it only when it is positive.
            int alize = 100;
            if (mProductModel != null && mProductModel.getShake() > 0) {
                alize = mProductModel.getShake();
            }
            // BleSpeedUtil decides whether this reading yields a speed. When it does, the speed is
            // posted for display and sent with mode 0, exactly like the mic path.
            mBleSpeedUtil.shakeSpeed(xValue, yValue, zValue, alize, new BleSpeedUtil.OnShakeListener() {
                @Override
                public void onShake(int speed) {
                    Message msg = new Message();
                    msg.what = WHAT_SPEED;
                    msg.obj = speed;
                    mHandler.sendMessage(msg);
                    SocketManager.getInstance().setSpeed(speed);
                    getBinderProduct().setSpeed(speed);
                    getBinderProduct().setMode(0);
                }
            });

            // 同一秒内多次剧烈摇晃时触发高潮
            if((Math.abs(xValue) >= 20 || Math.abs(yValue) >= 20) && MyApplication.getApplication().getmProductModel() != null && MyApplication.getApplication().getmProductModel().getClimax()==1){
                // Only readings with an x or y value of at least 20 count, and only when the
                // application's product has climax set to 1. The first strong reading in a new
                // second resets the count to 0, and each further one in that second adds 1. For
                // example, four strong readings in one second give counts 0, 1, 2 and 3, so the
                // fourth sends climax, and any later ones in that second send it again.
                if(triggerTime==currTime){
                    shakeCount++;
                    if(shakeCount>=3){
                        LogUtil.e("Sensor value 摇晃");
                        SocketManager.getInstance().setClimax();
                    }
                }else{
                    shakeCount = 0;
                }
                triggerTime = currTime;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onNotify(String message) {
        // Notifications from the socket layer are only logged here and do not change the display
        // or product state.
        LogUtil.e("PlaySMFragment onNotify:"+message);
    }
}
