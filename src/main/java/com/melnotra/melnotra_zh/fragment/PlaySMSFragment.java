/*
 * Turns the user's input on a remote play screen into SocketManager commands and mirrors each
 * value into the product model held by the hosting activity's binder. Inputs are the play view's
 * speed line, two stroke-range handles, a position slider, a snapping smoothness seekbar, a
 * preset-mode grid and the microphone level. Starting state comes from a SocketProductModel passed
 * as the "ProductModel" argument; it is posted to mHandler as int messages keyed by code (1 stroke
 * type, 3 speed, 4 mode, 7 start, 8 end, 9 smoothness, 10 position). lazyLoad must run init before
 * setListener, because the listeners use the recorder and adapter that init builds. onNotify
 * parses incoming JSON and reacts only to read-only setStrokeNow reports. The mode panel opens and
 * closes through scale animations guarded by inAnim, and they re-check isShowMode when they end.
 */
package com.melnotra.melnotra_zh.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.melnotra.melnotra_zh.BaseActivity;
import com.melnotra.melnotra_zh.ControlAcceptActivity2;
import com.melnotra.melnotra_zh.ControlSponsorActivity2;
import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.adapter.SocketIplayModeAdapter;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.dialog.TopNotificationDialog;
import com.melnotra.melnotra_zh.http.SocketManager;
import com.melnotra.melnotra_zh.manager.RecorderVolumeManager;
import com.melnotra.melnotra_zh.model.SocketProductModel;
import com.melnotra.melnotra_zh.model.SocketSpeedModel;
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
 * Handles clicks for three controls: the run-mode switch, the mode-panel button and the microphone
 * button. Touch gestures go to dedicated OnTouchListener fields instead.
 */
public class PlaySMSFragment extends SocketPlayFragment implements View.OnClickListener {

    //init
    private BaseActivity baseActivity;

    private RelativeLayout iplay_layout;

    /**
     * The run-mode switch's image follows runMode. Both are changed only by handler message 1.
     */
    private ImageView img_run_mode;
    private FrameLayout iplay_layout_mic_btn;
    private ImageView iplay_img_mic;
    private FrameLayout iplay_layout_mode_btn;
    private ImageView iplay_img_mode;

    //频率
    private TextView txt_speed_label;
    /**
     * Speed is always 0–100 here. The play view also receives progress_speed through
     * setProgressBar, so it can move that bar itself.
     */
    private TextView txt_speed;
    private ProgressBar progress_speed;
    //百分比
    private TextView txt_position_label;
    /**
     * Shows the actual position reported by the device. It is written only by refreshPositionUI,
     * never by the local position slider.
     */
    private TextView txt_position;
    private ProgressBar progress_position;
    //接收百分比
    private FrameLayout layout_position_max;
    /**
     * These two draggable handles mark the stroke range over progress_position. Each handle is
     * placed by its margin, computed as a share of that bar's width.
     */
    private TextView txt_position_max;
    private FrameLayout layout_position_min;
    private TextView txt_position_min;
    //润滑度
    private TextView txt_smooth_label;
    /**
     * txt_smooth shows whole steps, while seek_smooth works in units of 100 per step. For example,
     * a progress of 300 displays as 3.
     */
    private TextView txt_smooth;
    private CustomSeekbar seek_smooth;

    private PlayView_Four iplay_playView;
    /**
     * Vertical track on which iplay_img_position is dragged to set the current position. It is
     * visible only while runMode is false.
     */
    private FrameLayout iplay_layout_touch_position;
    private ImageView iplay_img_position;

    /**
     * Panel holding the two-column mode grid. Its up and down arrows are shown or hidden by
     * scrollModeHideImg.
     */
    private FrameLayout iplay_layout_mode;
    private RecyclerView iplay_recycler_mode;
    private FrameLayout iplay_layout_arrow_up,iplay_layout_arrow_down;//箭头
    private ImageView iplay_img_close_mode;
    //自动震动
    private FrameLayout iplay_layout_vibration;
    private RecyclerView iplay_recycler_vibration;
    private FrameLayout iplay_layout_vibrate_arrow_up,iplay_layout_vibrate_arrow_down;
    private ImageView iplay_img_close_vibration;

    /**
     * Both close buttons must be held at the same time to leave the screen; see exitIPlay.
     */
    private ImageView img_close_left;
    private ImageView img_close_right;
    private View view_touch;

    /**
     * Built in init, so onNotify can parse only after lazyLoad has run. Before that, the failure
     * is caught by onNotify's catch block.
     */
    private Gson mGson;
    private GridLayoutManager mLayoutManager;
    /**
     * The same list instance is handed to the adapter. initProductData refills it in place and
     * then notifies the adapter, instead of replacing it.
     */
    private List<String> mModes;
    private SocketIplayModeAdapter mAdapter;

    /**
     * Stays null when the fragment has no arguments. In that case the product setup in init is
     * skipped entirely.
     */
    private SocketProductModel mProductModel;

    /**
     * Created in init and cancelled in onDestroy. It stays null if lazyLoad never ran, which is
     * why onDestroy checks it.
     */
    private RecorderVolumeManager recorderVolumeManager;

    private TopNotificationDialog mTopNotificationDialog;

    //定义标记
    private int mMode = -1;//模式
    /**
     * The last speed sent, whether it came from the play view's line or from the mic amplitude
     * mapping.
     */
    private int mSpeed = 0;//速度
    private int mPosition;//当前位置
    /**
     * True while stroke type 0 is active. In that state the touch track is hidden and the play
     * view accepts touch.
     */
    private boolean runMode = false;
    /**
     * Flipped on every successful mic toggle in startMicClick. It decides whether recording starts
     * or stops.
     */
    private boolean isMicMode = false;//音频模式

    /**
     * A value of 1 means the left button is released and 0 means it is held. The same holds for
     * rightAction. exitIPlay exits only when both are 0.
     */
    private int leftAction = 1;
    private int rightAction = 1;

    /**
     * A Handler built from a Callback, bound to the Looper of the thread that constructs the
     * fragment. Every sender puts an Integer in obj, and each what code picks one refresh routine.
     * Codes the switch lacks are ignored.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Unboxes obj directly, so a message with a null or non-Integer obj throws here.
            int type = (int) msg.obj;

            switch (msg.what) {
                case 1:
                    // Stroke type 0 switches to auto run mode and type 1 back to manual. Any other
                    // value leaves the state unchanged.
                    if (type == 0) {
                        runMode = true;
                        img_run_mode.setImageResource(R.mipmap.ic_auto_switch_on);
                        iplay_layout_touch_position.setVisibility(View.GONE);
                        //设置触摸
                        iplay_playView.setTouch(true);
                    } else if (type == 1) {
                        // Manual mode shows the position track again and stops the play view from
                        // reacting to touch.
                        runMode = false;
                        img_run_mode.setImageResource(R.mipmap.ic_auto_switch_off);
                        iplay_layout_touch_position.setVisibility(View.VISIBLE);
                        //设置触摸
                        iplay_playView.setTouch(false);
                    }
                    break;
                case 3:
                    refreshSpeedUI(type);
                    break;
                case 4:
                    refreshSpeedModeUI(type);
                    break;
                case 7:
                    refreshStartBitUI(type);
                    break;
                case 8:
                    refreshEndBitUI(type);
                    break;
                case 9:
                    refreshSmoothUI(type);
                    break;
                case 10:
                    refreshPositionUI(type);
                    break;
            }

            // Returning false lets the Handler also run its own handleMessage, which does nothing
            // because it is not overridden.
            return false;
        }
    });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only looks up views here. Data setup waits for lazyLoad, which runs the first time the
        // fragment becomes visible.
        View mView = inflater.inflate(R.layout.fragment_iplay_new, container, false);

        initView(mView);

        return mView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so baseActivity is already set when initView passes
        // it to LanguageUtil. A host that is not a BaseActivity fails this cast.
        baseActivity = (BaseActivity) getActivity();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // recorderVolumeManager is null if lazyLoad never ran, hence the check.
        if (recorderVolumeManager != null) {
            recorderVolumeManager.cancelRecording();
        }
    }

    /**
     * Binds every view field and sets the localized labels. It also links the speed bar to the
     * play view, starts with play-view touch off, and installs the smoothness snapping listener.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initView(View v) {

        iplay_layout = v.findViewById(R.id.iplay_layout);

        img_run_mode = v.findViewById(R.id.img_run_mode);
        iplay_layout_mic_btn = v.findViewById(R.id.iplay_layout_mic_btn);
        iplay_img_mic = v.findViewById(R.id.iplay_img_mic);
        iplay_layout_mode_btn = v.findViewById(R.id.iplay_layout_mode_btn);
        iplay_img_mode = v.findViewById(R.id.iplay_img_mode);

        txt_speed_label = v.findViewById(R.id.txt_speed_label);
        txt_speed = v.findViewById(R.id.txt_speed);
        progress_speed = v.findViewById(R.id.progress_speed);

        txt_position_label = v.findViewById(R.id.txt_position_label);
        txt_position = v.findViewById(R.id.txt_position);
        progress_position = v.findViewById(R.id.progress_position);
        layout_position_max = v.findViewById(R.id.layout_position_max);
        txt_position_max = v.findViewById(R.id.txt_position_max);
        layout_position_min = v.findViewById(R.id.layout_position_min);
        txt_position_min = v.findViewById(R.id.txt_position_min);

        txt_smooth_label = v.findViewById(R.id.txt_smooth_label);
        txt_smooth = v.findViewById(R.id.txt_smooth);
        seek_smooth = v.findViewById(R.id.seek_smooth);

        iplay_playView = v.findViewById(R.id.iplay_playView);
        iplay_layout_touch_position = v.findViewById(R.id.iplay_layout_touch_position);
        iplay_img_position = v.findViewById(R.id.iplay_img_position);

        iplay_layout_mode = v.findViewById(R.id.iplay_layout_mode);
        iplay_recycler_mode = v.findViewById(R.id.iplay_recycler_mode);
        iplay_layout_arrow_up = v.findViewById(R.id.iplay_layout_arrow_up);
        iplay_layout_arrow_down = v.findViewById(R.id.iplay_layout_arrow_down);
        iplay_img_close_mode = v.findViewById(R.id.iplay_img_close_mode);

        iplay_layout_vibration = v.findViewById(R.id.iplay_layout_vibration);
        iplay_recycler_vibration = v.findViewById(R.id.iplay_recycler_vibration);
        iplay_layout_vibrate_arrow_up = v.findViewById(R.id.iplay_layout_vibrate_arrow_up);
        iplay_layout_vibrate_arrow_down = v.findViewById(R.id.iplay_layout_vibrate_arrow_down);
        iplay_img_close_vibration = v.findViewById(R.id.iplay_img_close_vibration);

        img_close_left = v.findViewById(R.id.img_close_left);
        img_close_right = v.findViewById(R.id.img_close_right);
        view_touch = v.findViewById(R.id.view_touch);

        // Labels are fetched by key through LanguageUtil, and the position and smoothness labels
        // get a trailing colon.
        LanguageUtil.setText(baseActivity, txt_speed_label, "speedTitle");
        txt_position_label.setText(LanguageUtil.getLanguageByKey(baseActivity, "position") + ":");

        txt_smooth_label.setText(LanguageUtil.getLanguageByKey(baseActivity, "smoothness") + ":");

        iplay_playView.setProgressBar(progress_speed);
        // Touch stays off until handler message 1 with type 0 turns auto mode on.
        iplay_playView.setTouch(false);

        // Only releasing the thumb sends anything. The progress and start-touch callbacks just
        // log, so the snapping animation's setProgress calls never resend.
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
                int smooth = seek_smooth.getProgress();
                // Rounds to the nearest multiple of 100, with a remainder of 50 rounding up. For
                // example, 347 gives a remainder of 47 and becomes 300 (step 3), while 351 gives
                // 51 and becomes 400 (step 4).
                int last = smooth % 100;

                int newSmooth = 0;
                if (last < 50) {
                    newSmooth = smooth - last;
                    LogUtil.e("newProgress:" + newSmooth);
                } else {
                    newSmooth = smooth - last + 100;
                    LogUtil.e("newProgress:" + newSmooth);
                }

                // Only the whole step goes out: it is shown, sent through SocketManager and stored
                // in the binder's model.
                txt_smooth.setText("" + newSmooth / 100);
                SocketManager.getInstance().setSmooth(newSmooth / 100);
                getBinderProduct().setSmooth(newSmooth / 100);

                // Slides the thumb from the released value to the snapped one over 300 ms, so the
                // seekbar ends exactly on a step boundary.
                ValueAnimator anim = ValueAnimator.ofInt(smooth, newSmooth);
                anim.setInterpolator(new LinearInterpolator());
                anim.setDuration(300);
                anim.setRepeatCount(0);
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        seek_smooth.setProgress((int) valueAnimator.getAnimatedValue());
                    }
                });
                anim.start();
            }
        });

    }

    //第一次可见初始化数据
    @Override
    protected void lazyLoad() {

        // init must come first, because setListener registers on recorderVolumeManager, which init
        // creates.
        init();

        setListener();

    }

    private void init() {
        mGson = new Gson();

        Bundle args = getArguments();
        // Without arguments mProductModel stays null, so the mode list stays empty and no state is
        // applied.
        if (args != null) {
            mProductModel = (SocketProductModel) args.getSerializable("ProductModel");
        }

        recorderVolumeManager = new RecorderVolumeManager();

        //初始化mode选择
        mLayoutManager = new GridLayoutManager(baseActivity, 2);
        iplay_recycler_mode.setLayoutManager(mLayoutManager);

        mModes = new ArrayList<String>();
        mAdapter = new SocketIplayModeAdapter(baseActivity, mModes);
        mAdapter.setOnItemClickListener(new SocketIplayModeAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(int position) {
                iplay_img_mode.setImageResource(R.mipmap.ic_iplay_mode_select);

                SocketManager.getInstance().setMode(position + 1);
                getBinderProduct().setMode(position + 1);

            }
        });
        iplay_recycler_mode.setAdapter(mAdapter);

        //初始化馬達
        if (mProductModel != null) {
            // Fills the mode list first, so the grid has items by the time the queued mode message
            // selects and scrolls to one.
            initProductData();
            initBleDataUI(mProductModel);
        }
    }

    /**
     * 初始化蓝牙馬達
     * 展示固定模式和播放画面
     */
    private void initBleDataUI(SocketProductModel productModel) {

        // Issues writeShutdown through BleManager every time, before any socket state is applied.
        BleManager.getInstance(baseActivity).writeShutdown();

        if (productModel != null) {

            // The seven messages are queued in order and handled later on the handler's Looper.
            // Speed (3) is handled before mode (4), because refreshSpeedUI resets the mode display
            // to unselected; the model's mode must then override that reset.
            Message message = new Message();
            message.what = 1;
            message.obj = productModel.getStrokeType();
            mHandler.sendMessage(message);

            Message message2 = new Message();
            message2.what = 3;
            message2.obj = productModel.getSpeed();
            mHandler.sendMessage(message2);

            Message message3 = new Message();
            message3.what = 4;
            message3.obj = productModel.getMode();
            mHandler.sendMessage(message3);

            Message message4 = new Message();
            message4.what = 7;
            message4.obj = productModel.getStrokeMin();
            mHandler.sendMessage(message4);

            Message message5 = new Message();
            message5.what = 8;
            message5.obj = productModel.getStrokeMax();
            mHandler.sendMessage(message5);

            Message message6 = new Message();
            message6.what = 9;
            message6.obj = productModel.getSmooth();
            mHandler.sendMessage(message6);

            Message message7 = new Message();
            message7.what = 10;
            message7.obj = productModel.getStrokeNow();
            mHandler.sendMessage(message7);

        }
    }

    /**
     * Looks up the model held by the host activity's binder on every call. If the host is neither
     * control activity, a new SocketProductModel is returned, so setter calls on it affect nothing
     * shared.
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
     * Wires the click and touch listeners, the play-view line callback, the mic amplitude callback
     * and the mode-grid scroll listener.
     */
    private void setListener() {

        img_run_mode.setOnClickListener(this);

        iplay_layout_mic_btn.setOnClickListener(this);

        iplay_layout_mode_btn.setOnClickListener(this);

        img_close_left.setOnTouchListener(leftOnTouch);

        img_close_right.setOnTouchListener(rightOnTouch);

        layout_position_max.setOnTouchListener(endOnTouch);

        layout_position_min.setOnTouchListener(startOnTouch);

        iplay_layout_touch_position.setOnTouchListener(positionOnTouch);

        iplay_playView.setOnLineChangeListener(new PlayView_Four.OnLineChangeListener() {
            @Override
            public void onLineChange(int i, JsonObject jsonObject) {
                LogUtil.e("onLineChange speed:" + i);
                // Clamps the play view's value to 0–100. For example, -5 becomes 0 and 130 becomes
                // 100.
                if (i < 0) {
                    i = 0;
                } else if (i > 100) {
                    i = 100;
                }

                // Skips a value equal to what the bar already shows, except 0. For example, 50
                // followed by 50 sends once, while 0 followed by 0 sends both times.
                if (i == progress_speed.getProgress() && i != 0) {//速度没有改变
                    return;
                }

                txt_speed.setText("" + i);
                progress_speed.setProgress(i);

                iplay_img_mode.setImageResource(R.mipmap.ic_iplay_mode);
                // Any manual speed cancels the preset mode. mMode becomes 0, and
                // setClickPosition(-1) clears the grid selection.
                if (mMode != 0) {
                    mMode = 0;
                    if (mAdapter != null) {
                        mAdapter.setClickPosition(mMode - 1);
                    }
                }

                // Sends the speed together with the JsonObject supplied by the play view. The
                // binder records mode 0 so its model matches.
                SocketManager.getInstance().setSpeed(i, jsonObject);
                getBinderProduct().setSpeed(i);
                getBinderProduct().setMode(0);

                mSpeed = i;
            }
        });

        recorderVolumeManager.setOnMicStatusListener(new RecorderVolumeManager.OnMicStatusListener() {
            @Override
            public void onMicAmplitude(double amplitude) {


                // Maps amplitude to speed by subtracting 55, flooring at 0, doubling and capping
                // at 100. For example, 80 gives 50, 40 gives 0 and 110 gives 100.
                double volumeStatus = amplitude - 55;
                if (volumeStatus < 0) {
                    volumeStatus = 0;
                }
                int status = (int) (volumeStatus * 2);
                if (status > 100) {
                    status = 100;
                }

                mSpeed = status;

                // Only the UI updates are posted to the main thread; the socket and binder updates
                // below run on the calling thread. The runnable reads mSpeed when it runs, so a
                // newer sample may have replaced it by then.
                baseActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        txt_speed.setText("" + mSpeed);
                        progress_speed.setProgress(mSpeed);

                        iplay_img_mode.setImageResource(R.mipmap.ic_iplay_mode);
                        if (mMode != 0) {
                            mMode = 0;
                            if (mAdapter != null) {
                                mAdapter.setClickPosition(mMode - 1);
                            }
                        }

                    }
                });

                SocketManager.getInstance().setSpeed(status);
                getBinderProduct().setSpeed(status);
                getBinderProduct().setMode(0);
            }

        });

        // Re-evaluates the arrows after every scroll of the mode grid.
        iplay_recycler_mode.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrollModeHideImg();
            }
        });
    }

    /**
     * Applies mProductModel's slide value and mode list. It needs init to have run, because mModes
     * and mAdapter are used without null checks; only iplay_playView is guarded.
     */
    @Override
    public void initProductData() {
        if (mProductModel == null) {
            return;
        }

        if (iplay_playView != null) {
            iplay_playView.setmScreenSpeed(mProductModel.getSlide());
        }

        mModes.clear();
        if (mProductModel.getModesUrl() != null) {
            iplay_layout_mode_btn.setVisibility(View.VISIBLE);
            // The mode button is shown only when the model has a modes URL object. Its getModes
            // array is copied into the shared list.
            List<String> tempList = Arrays.asList(mProductModel.getModesUrl().getModes());
            mModes.addAll(tempList);
        } else {
            iplay_layout_mode_btn.setVisibility(View.GONE);
        }
        mAdapter.notifyDataSetChanged();

        // Arrows are recomputed after the data change, so a short list starts with both arrows
        // hidden.
        scrollModeHideImg();
    }

    /**
     * 箭头处理
     */
    private void scrollModeHideImg() {
        // canScrollVertically(1) is false once the list is at its bottom, which hides the down
        // arrow. The arrow is made visible again only if it was INVISIBLE, which is the only other
        // state this method sets.
        boolean directionDown = iplay_recycler_mode.canScrollVertically(1);
        if (!directionDown) {
            LogUtil.e("direction 1: false 滑动到底部");
            iplay_layout_arrow_down.setVisibility(View.INVISIBLE);
        } else {
            LogUtil.e("direction 1: true");
            if (iplay_layout_arrow_down.getVisibility() == View.INVISIBLE) {
                iplay_layout_arrow_down.setVisibility(View.VISIBLE);
            }
        }

        // Same rule for the top: the up arrow hides while the list cannot scroll up.
        boolean directionTop = iplay_recycler_mode.canScrollVertically(-1);
        if (!directionTop) {
            LogUtil.e("direction -1: false 滑动到顶部");
            iplay_layout_arrow_up.setVisibility(View.INVISIBLE);
        } else {
            LogUtil.e("direction -1: true");
            if (iplay_layout_arrow_up.getVisibility() == View.INVISIBLE) {
                iplay_layout_arrow_up.setVisibility(View.VISIBLE);
            }
        }
    }

    private void closeSocket() {
        if (SocketManager.getInstance().getWebSocket() != null) {
            LogUtil.e("WebSocket 发送：关闭");
            SocketManager.getInstance().close();
            SocketManager.getInstance().closeSocket();
        }
    }

    /**
     * Runs on every ACTION_DOWN of either close button. With both held, it calls the host's exit
     * and neither button shakes. Otherwise every released button shakes and shows the hint toast.
     * For example, pressing only the left button leaves rightAction at 1, so the right button
     * shakes.
     */
    private void exitIPlay() {
        if (leftAction == 0 && rightAction == 0) {
            if (baseActivity instanceof ControlSponsorActivity2) {
                ((ControlSponsorActivity2) baseActivity).exit();
            } else if (baseActivity instanceof ControlAcceptActivity2) {
                ((ControlAcceptActivity2) baseActivity).exit();
            }
        }
        if (leftAction == 1) {
            LogUtil.e("onTouch 左抖动");
            shakeAnimation(img_close_left);
            String msg = LanguageUtil.getLanguageByKey(baseActivity, "exitGameNote");
            ToastUtil.showShortToastCenter(baseActivity, msg);
        }
        if (rightAction == 1) {
            LogUtil.e("onTouch 右抖动");
            shakeAnimation(img_close_right);
            String msg = LanguageUtil.getLanguageByKey(baseActivity, "exitGameNote");
            ToastUtil.showShortToastCenter(baseActivity, msg);
        }
    }

    public void shakeAnimation(View view) {
        // Clears any running animation first, so repeated presses restart the shake instead of
        // stacking it. setFillAfter keeps the final frame.
        view.clearAnimation();
        Animation translateAnimation = AnimationUtils.loadAnimation(baseActivity, R.anim.iplay_exit_anim);
        translateAnimation.reset();
        translateAnimation.setFillAfter(true);
        view.startAnimation(translateAnimation);
    }

    /**
     * 变换图片布局位置
     * return 当前百分比
     */
    private int changeUIPosition(View parent, View dragView, float downX, float downY) {
        // Centers dragView on the touch point, then clamps each edge inside parent. Each clamp
        // recomputes the opposite edge, so the view's size never changes.
        int left = (int) (downX - dragView.getWidth() / 2f);
        int top = (int) (downY - dragView.getHeight() / 2f);

        int right = dragView.getWidth() + left;
        int buttom = dragView.getHeight() + top;

        if (left < 0) {
            left = 0;
            right = dragView.getWidth() + left;
        }

        if (right > parent.getWidth()) {
            right = parent.getWidth();
            left = right - dragView.getWidth();
        }

        if (top < 0) {
            top = 0;
            buttom = dragView.getHeight() + top;
        }

        if (buttom > parent.getHeight()) {
            buttom = parent.getHeight();
            top = buttom - dragView.getHeight();
        }

        dragView.layout(left, top, right, buttom);

        // Converts top into a percent counted from the bottom. For example, with a track 500 tall
        // and a handle 100 tall, a touch at y 300 gives top 250. 250/400 is 62.5, truncated to 62,
        // and the method returns 38. Top returns 100 and bottom returns 0.
        return 100 - (int) (top * 1f / (iplay_layout_touch_position.getHeight() - dragView.getHeight()) * 100);
    }

    private void refreshSpeedUI(int speed) {

        // Shows the speed and then clears the mode display, because a direct speed means no preset
        // is active.
        progress_speed.setProgress(speed);
        txt_speed.setText("" + speed);

        refreshSpeedModeUI(0);//默认不选中
    }

    private void refreshSpeedModeUI(int mode) {
        // A mode of 0 or less shows the unselected icon and hides the panel; any positive mode
        // selects and shows it. isShowMode is set before animating, so a running animation's end
        // handler will reconcile to the new target.
        if (mode <= 0) {
            iplay_img_mode.setImageResource(R.mipmap.ic_iplay_mode);

            //隐藏模式选择
            isShowMode = 0;//false 不展示
            if (iplay_layout_mode.getVisibility() == View.VISIBLE) {
                stopAnimation(iplay_layout_mode);
            }
        } else {
            iplay_img_mode.setImageResource(R.mipmap.ic_iplay_mode_select);

            //展示模式选择
            isShowMode = 1;//true 展示
            if (iplay_layout_mode.getVisibility() != View.VISIBLE) {
                startAnimation(iplay_layout_mode);
            }
        }

        if (mAdapter != null) {
            // Converts the 1-based mode to a grid index, so mode 0 clears the selection with -1.
            // Scrolling happens only for a non-zero mode, to adapter index mode.
            mAdapter.setClickPosition(mode - 1);
            if (mode!=0) {
                iplay_recycler_mode.smoothScrollToPosition(mode);
            }
        }
    }

    /**
     * Places the end handle by its right margin, computed as width - width/100 × end. For example,
     * a bar 400 px wide with an end of 80 gives an 80 px margin. Before layout the width is 0, so
     * the margin is 0.
     */
    private void refreshEndBitUI(int strokeMax) {

        mPositionEnd = strokeMax;
        txt_position_max.setText("" + mPositionEnd);

        double translationX3 = progress_position.getWidth();
        double marginRight = translationX3 - translationX3 / 100 * mPositionEnd;
        RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) layout_position_max.getLayoutParams();
        layoutParams2.setMargins(0, 0, (int) marginRight, 0);
        layout_position_max.setLayoutParams(layoutParams2);
    }

    /**
     * Places the start handle by its left margin, computed as width/100 × start. For example, a
     * bar 400 px wide with a start of 25 gives a 100 px margin.
     */
    private void refreshStartBitUI(int strokeMin) {

        mPositionStart = strokeMin;

        txt_position_min.setText("" + mPositionStart);

        double translationX3 = progress_position.getWidth();
        int marginLeft = (int) (translationX3 / 100 * mPositionStart);
        RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) layout_position_min.getLayoutParams();
        layoutParams2.setMargins(marginLeft, 0, 0, 0);
        layout_position_min.setLayoutParams(layoutParams2);
    }

    /**
     * Shows the step and animates the seekbar from its current progress to smooth × 100 over 300
     * ms. For example, 3 animates to 300.
     */
    private void refreshSmoothUI(int smooth) {

        txt_smooth.setText("" + smooth);

        ValueAnimator anim = ValueAnimator.ofInt(seek_smooth.getProgress(), smooth * 100);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(300);
        anim.setRepeatCount(0);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                LogUtil.e("refreshSmoothUI:" + (int) valueAnimator.getAnimatedValue());
                seek_smooth.setProgress((int) valueAnimator.getAnimatedValue());
            }
        });
        anim.start();
    }

    /**
     * Only displays the reported position. It sends nothing back, which keeps a remote report from
     * echoing.
     */
    private void refreshPositionUI(int strokeNow) {
        //接收实际的位置
        mPosition = strokeNow;

        txt_position.setText("" + mPosition);
        progress_position.setProgress(mPosition);
    }

    /**
     * The explanation dialog is shown while the system permission prompt is open. The subscriber
     * dismisses it whatever the result.
     */
    private void showTopNotificationDialog() {
        mTopNotificationDialog = new TopNotificationDialog(baseActivity, "mic", "micPermissionExplanation");
        mTopNotificationDialog.show();
    }

    private void initRecordPermission() {
        // If the permission is already granted, the mic toggles at once. Otherwise it toggles only
        // from the request callback on a grant.
        if (ContextCompat.checkSelfPermission(baseActivity, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            startMicClick();
        } else {
            showTopNotificationDialog();
            // A denial that can still be asked again only logs. A permanent denial offers a dialog
            // whose "open" action launches this app's system settings page.
            Disposable disposable = new RxPermissions(this).requestEachCombined(android.Manifest.permission.RECORD_AUDIO).subscribe(permission -> {
                if (permission.granted) {
                    LogUtil.e("获取权限成功");
                    startMicClick();
                } else if (permission.shouldShowRequestPermissionRationale) {
                    LogUtil.e("获取权限失败，但是用户没有勾选“不再询问”");
                } else {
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
                if (mTopNotificationDialog != null && mTopNotificationDialog.isShowing()) {
                    mTopNotificationDialog.dismiss();
                }
            });
            // The subscription is handed to the activity's composite disposable only while that
            // container exists and is not yet disposed.
            if (((BaseActivity) baseActivity).mCompositeDisposable != null && !((BaseActivity) baseActivity).mCompositeDisposable.isDisposed()) {
                ((BaseActivity) baseActivity).mCompositeDisposable.add(disposable);
            }
        }
    }

    private void startMicClick() {
        // Each call flips the mic state, so callers must reach it exactly once per button press.
        isMicMode = !isMicMode;
        if (isMicMode) {//录音
            iplay_img_mic.setImageResource(R.mipmap.ic_iplay_mic_select);

            recorderVolumeManager.startRecording();
        } else {//暂停
            iplay_img_mic.setImageResource(R.mipmap.ic_iplay_mic);

            recorderVolumeManager.stopRecording();

            //数值还原
            SocketManager.getInstance().setSpeed(0);
            // Turning the mic off resets speed to 0 on the socket and in the binder. The queued
            // speed message then refreshes the bar and clears the mode display.
            getBinderProduct().setSpeed(0);
            getBinderProduct().setMode(0);

            Message message2 = new Message();
            message2.what = 3;
            message2.obj = 0;
            mHandler.sendMessage(message2);
        }
    }

    /**
     * 控制模式显示
     */
    private void initModeShow() {
        // Brings the panel into line with isShowMode once an animation ends with a different
        // target than it started with. It hides only if the panel is visible.
        if (isShowMode == 0) {//不展示
            if (iplay_layout_mode != null && iplay_layout_mode.getVisibility() == View.VISIBLE) {
                stopAnimation(iplay_layout_mode);
            }
        } else if (isShowMode == 1) {//展示
            startAnimation(iplay_layout_mode);
        }
    }

    /**
     * Holds the most recently started show or hide animation set.
     */
    private AnimatorSet mAnimatorSet = null;
    /**
     * The desired panel state, where 0 means hidden and 1 means shown. It is compared with a
     * snapshot taken when each animation starts.
     */
    private int isShowMode = 0;//0 不展示模式，1 展示模式
    /**
     * True from an animation's start callback until its end. While true, startAnimation and
     * stopAnimation return immediately, and mode-button taps are ignored.
     */
    private boolean inAnim = false;
    private int animationDuration = 300;

    /**
     * Grows the panel from scale 0 to 1, making it visible as the animation starts. Only oa1
     * carries the listener; oa2 has the same duration, so both finish together.
     */
    private void startAnimation(final FrameLayout layout) {
        if (inAnim)
            return;

        final int startIsShowMode = isShowMode;
        ObjectAnimator oa1 = ObjectAnimator.ofFloat(layout, "scaleX", 0f, 1f);
        ObjectAnimator oa2 = ObjectAnimator.ofFloat(layout, "scaleY", 0f, 1f);
        oa1.setDuration(animationDuration);
        oa2.setDuration(animationDuration);
        oa1.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(@NonNull Animator animator) {
                inAnim = true;
                layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(@NonNull Animator animator) {
                inAnim = false;
                // If isShowMode changed during the animation, the end handler runs initModeShow so
                // the final state matches the latest request.
                if (startIsShowMode != isShowMode) {//比较两次动画时，状态是否一致
                    initModeShow();
                }
            }

            @Override
            public void onAnimationCancel(@NonNull Animator animator) {

            }

            @Override
            public void onAnimationRepeat(@NonNull Animator animator) {

            }
        });
        mAnimatorSet = new AnimatorSet();
        mAnimatorSet.playTogether(oa1, oa2);
        mAnimatorSet.start();
    }

    /**
     * Shrinks the panel from scale 1 to 0. The panel becomes GONE only at the end, so it stays
     * visible while it shrinks.
     */
    private void stopAnimation(final FrameLayout layout) {
        if (inAnim)
            return;

        final int startIsShowMode = isShowMode;
        ObjectAnimator oa1 = ObjectAnimator.ofFloat(layout, "scaleX", 1f, 0f);
        ObjectAnimator oa2 = ObjectAnimator.ofFloat(layout, "scaleY", 1f, 0f);
        oa1.setDuration(animationDuration);
        oa2.setDuration(animationDuration);
        oa1.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(@NonNull Animator animator) {
                inAnim = true;
            }

            @Override
            public void onAnimationEnd(@NonNull Animator animator) {
                inAnim = false;
                layout.setVisibility(View.GONE);
                if (startIsShowMode != isShowMode) {//比较两次动画时，状态是否一致
                    initModeShow();
                }
            }

            @Override
            public void onAnimationCancel(@NonNull Animator animator) {

            }

            @Override
            public void onAnimationRepeat(@NonNull Animator animator) {

            }
        });
        mAnimatorSet = new AnimatorSet();
        mAnimatorSet.playTogether(oa1, oa2);
        mAnimatorSet.start();
    }

    /**
     * The run-mode switch posts handler message 1 and sends the matching stroke type, 1 when
     * leaving auto mode and 0 when entering it. The mode button toggles the panel, and the mic
     * button goes through the permission check first.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_run_mode) {
            if (runMode) {
                Message message = new Message();
                message.what = 1;
                message.obj = 1;
                mHandler.sendMessage(message);

                SocketManager.getInstance().setStrokeType(1);
                getBinderProduct().setStrokeType(1);

            } else {
                Message message = new Message();
                message.what = 1;
                message.obj = 0;
                mHandler.sendMessage(message);

                SocketManager.getInstance().setStrokeType(0);
                getBinderProduct().setStrokeType(0);
            }
        } else if (v.getId() == R.id.iplay_layout_mode_btn) {
            // Taps are ignored during an animation, because start and stop would return early
            // anyway.
            if (inAnim)
                return;
            if (iplay_layout_mode.getVisibility() == View.VISIBLE) {
                stopAnimation(iplay_layout_mode);
            } else {
                isShowMode = 1;
                startAnimation(iplay_layout_mode);
            }
        } else if (v.getId() == R.id.iplay_layout_mic_btn) {
            initRecordPermission();
        }
    }

    //左按钮：触摸退出
    private View.OnTouchListener leftOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // ACTION_DOWN marks the left button held and checks for exit, and ACTION_UP
                    // marks it released. Returning true claims the whole gesture, so the UP event
                    // arrives here.
                    leftAction = 0;
                    exitIPlay();
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_UP:
                    leftAction = 1;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    break;
            }

            LogUtil.e("left action:" + motionEvent.getAction());

            return true;
        }
    };
    //右按钮：触摸退出
    private View.OnTouchListener rightOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Mirrors the left button's handling. The two flags together decide in
                    // exitIPlay whether both buttons are held.
                    rightAction = 0;
                    exitIPlay();
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_UP:
                    rightAction = 1;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    break;
            }

            LogUtil.e("right action:" + motionEvent.getAction());

            return true;
        }
    };

    //接收结束位置
    private float endDownX;
    /**
     * Starts at 100, the full range, and is updated by drags and by refreshEndBitUI.
     */
    private int mPositionEnd = 100;
    private View.OnTouchListener endOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    view.bringToFront();

                    // The x position is relative to the handle, so each move is measured against
                    // where the finger first touched the handle.
                    endDownX = motionEvent.getX();

                    break;
                case MotionEvent.ACTION_MOVE:

                    float moveX = motionEvent.getX() - endDownX;
                    // Computes the right margin from the handle's right edge shifted by the drag.
                    // The half-width term means a handle whose right edge sits half its width past
                    // the bar's end, with no drag, gives a margin of 0. The margin is then clamped
                    // to 0 through the bar's width.
                    int marginRight = (int) (progress_position.getRight() + layout_position_max.getWidth() / 2 - (layout_position_max.getRight() + moveX));
                    LogUtil.e("getRight:" + layout_position_max.getRight());
                    LogUtil.e("onTouch moveX:" + moveX + ", right():" + marginRight);
                    if (marginRight < 0) {
                        marginRight = 0;
                    } else if (marginRight > progress_position.getWidth()) {
                        marginRight = progress_position.getWidth();
                    }

                    // Converts the margin into an end percent. For example, a 400 px bar with a
                    // 100 px margin gives 100 - 25 = 75.
                    int mLeftTemp = (int) (100 - ((marginRight) * 100 / (progress_position.getWidth() * 1.0)));
                    // Keeps the end at least 10 above the start. For example, with a start of 70,
                    // an end of 75 becomes 80 and the margin is reset to 400 - 320 = 80 px.
                    if (mLeftTemp <= mPositionStart + 10) {
                        mLeftTemp = mPositionStart + 10;
                        marginRight = (int) (progress_position.getWidth() - progress_position.getWidth() / 100.0 * mLeftTemp);
                    }

                    if (mLeftTemp > 100) {
                        mLeftTemp = 100;
                    } else if (mLeftTemp < 0) {
                        mLeftTemp = 0;
                    }

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layout_position_max.getLayoutParams();
                    layoutParams.setMargins(0, 0, marginRight, 0);
                    layout_position_max.setLayoutParams(layoutParams);

                    //赋值
                    mPositionEnd = mLeftTemp;
                    LogUtil.e("结束位置：" + mPositionEnd + ", right:" + marginRight);

                    txt_position_max.setText("" + mLeftTemp);

                    //发送给馬達
                    SocketManager.getInstance().setStroke(mPositionStart, mPositionEnd);

                    // Each move event sends the start and end together and stores both in the
                    // binder's model.
                    getBinderProduct().setStrokeMin(mPositionStart);
                    getBinderProduct().setStrokeMax(mPositionEnd);

                    // Recomputes the margin from the whole-number percent, so the handle snaps to
                    // exact percent positions.
                    refreshEndBitUI(mPositionEnd);


                    break;
                case MotionEvent.ACTION_UP:

                    break;
            }

            return true;
        }
    };

    //接收开始位置
    private int mPositionStart = 0;
    private float startDownX;
    /**
     * Drags the start handle. The new left edge is its current left plus the drag distance,
     * clamped to the bar. For example, 120 px on a 400 px bar gives 30.
     */
    private View.OnTouchListener startOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    view.bringToFront();

                    startDownX = motionEvent.getX();
                    LogUtil.e("onTouch 按下X:" + motionEvent.getX());
                    LogUtil.e("onTouch left:" + view.getLeft());

                    break;
                case MotionEvent.ACTION_MOVE:

                    float moveX = motionEvent.getX() - startDownX;
                    int progressPositionW = progress_position.getWidth();
                    int left = (int) (layout_position_min.getLeft() + moveX);
                    LogUtil.e("onTouch moveX:" + moveX + ", left():" + left);
                    if (left < 0) {
                        left = 0;
                    } else if (left > progressPositionW) {
                        left = progressPositionW;
                    }

                    int mLeftTemp = (int) (left * 100 / (progressPositionW * 1.0));
                    // Keeps the start at least 10 below the end. For example, with an end of 35, a
                    // start of 30 becomes 25 and left becomes 100 px.
                    if (mLeftTemp >= mPositionEnd - 10) {
                        mLeftTemp = mPositionEnd - 10;
                        left = (int) (progressPositionW / 100.0 * mLeftTemp);
                    }

                    if (mLeftTemp > 100) {
                        mLeftTemp = 100;
                    } else if (mLeftTemp < 0) {
                        mLeftTemp = 0;
                    }

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layout_position_min.getLayoutParams();
                    layoutParams.setMargins(left, 0, 0, 0);
                    layout_position_min.setLayoutParams(layoutParams);


                    //赋值
                    mPositionStart = mLeftTemp;
                    LogUtil.e("开始位置：" + mPositionStart + ", left:" + left);

                    txt_position_min.setText("" + mLeftTemp);

                    //发送给馬達
                    SocketManager.getInstance().setStroke(mPositionStart, mPositionEnd);

                    getBinderProduct().setStrokeMin(mPositionStart);
                    getBinderProduct().setStrokeMax(mPositionEnd);

                    // Re-places the handle from the rounded percent, replacing the raw margin set
                    // just above.
                    refreshStartBitUI(mPositionStart);

                    break;
                case MotionEvent.ACTION_UP:

                    break;
            }

            return true;
        }
    };

    //拖动百分比位置
    private View.OnTouchListener positionOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                // Both press and move update the slider, so a single tap also jumps to a position.
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:

                    //更新UI
                    int speedNow = changeUIPosition(iplay_layout_touch_position, iplay_img_position, event.getX(), event.getY());

                    // The percent is clamped to 0–100 as a guard, for example when the track and
                    // handle are the same height.
                    if (speedNow > 100) {
                        speedNow = 100;
                    } else if (speedNow < 0) {
                        speedNow = 0;
                    }

                    // Sends the position only. The binder and the position display are not updated
                    // here; the display changes when onNotify receives a read-only report.
                    SocketManager.getInstance().setStrokeNow(speedNow);

                    break;
                case MotionEvent.ACTION_UP:

                    break;
            }

            return true;
        }
    };

    /**
     * Parses each JSON message with the Gson built in init. Only a "setStrokeNow" action with
     * onlyRead equal to 1 updates the position display; all other actions are ignored.
     */
    @Override
    public void onNotify(String data) {
        try {
            SocketSpeedModel tempModel = mGson.fromJson(data, SocketSpeedModel.class);
            if (tempModel != null) {
                if ("setStrokeNow".equals(tempModel.getAction())) {
                    if (tempModel.getOnlyRead() == 1) {
                        refreshPositionUI(tempModel.getStrokeNow());
                    }
                }
            }

        } catch (Exception e) {
            // Parse errors and any exception from the refresh are caught and printed, so one
            // malformed message does not stop later ones.
            e.printStackTrace();
        }

    }
}
