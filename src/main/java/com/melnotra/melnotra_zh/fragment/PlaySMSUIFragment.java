/*
 * Drives a remote-play control screen with a speed bar and a draggable speed cap, start and end
 * position markers, a current-position bar, a smoothness bar and a pop-up grid of product modes.
 * Values arrive by three paths: the connected BLE device's cached state at load, broadcast BLE
 * frames, and socket JSON through onNotify. Each path turns its value into a Message with a
 * numeric what code, and one Handler applies it to the views. Dragging the cap handle writes
 * speeds back through BleManager. Leaving the screen requires holding both close buttons at once.
 */
package com.melnotra.melnotra_zh.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.melnotra.melnotra_zh.BaseActivity;
import com.melnotra.melnotra_zh.ControlAcceptActivity2;
import com.melnotra.melnotra_zh.ControlSponsorActivity2;
import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.adapter.IplayModeAdapter;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.http.SocketManager;
import com.melnotra.melnotra_zh.model.ProductModel;
import com.melnotra.melnotra_zh.model.SocketSpeedModel;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.ToastUtil;
import com.melnotra.melnotra_zh.view.CustomSeekbar;
import com.melnotra.melnotra_zh.view.PlayView_Four;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 模式 + 滑块速度
 */
public class PlaySMSUIFragment extends SocketPlayFragment implements View.OnClickListener {
    /**
     * Hosting activity, set in onCreate. It is the context for strings, toasts, BLE access and
     * receiver registration, and exitIPlay checks its type when leaving.
     */
    private BaseActivity baseActivity;


    private RelativeLayout iplay_layout;

    private ImageView img_run_mode;

    private FrameLayout iplay_layout_mic_btn;
    private ImageView iplay_img_mic;
    private FrameLayout iplay_layout_mode_btn;
    private ImageView iplay_img_mode;
    private TextView txt_speed;
    private ProgressBar progress_speed;
    private FrameLayout layout_speed_max;
    private TextView txt_speed_max;
    private TextView txt_position_label;
    private TextView txt_position;
    private ProgressBar progress_position;
    private FrameLayout layout_position_max;
    private TextView txt_position_max;
    private FrameLayout layout_position_min;
    private TextView txt_position_min;

    private TextView txt_smooth_label;
    private TextView txt_smooth;
    private CustomSeekbar seek_smooth;

    private PlayView_Four iplay_playView;
    private FrameLayout iplay_layout_touch_position;
    private ImageView iplay_img_position;
    private FrameLayout iplay_layout_mode;
    private RecyclerView iplay_recycler_mode;
    private FrameLayout iplay_layout_arrow_up;
    private FrameLayout iplay_layout_arrow_down;
    private ImageView iplay_img_close_mode;

    private FrameLayout iplay_layout_vibration;
    private RecyclerView iplay_recycler_vibration;
    private FrameLayout iplay_layout_vibrate_arrow_up;
    private FrameLayout iplay_layout_vibrate_arrow_down;
    private ImageView iplay_img_close_vibration;

    private ImageView img_close_left;
    private ImageView img_close_right;

    private GridLayoutManager mLayoutManager;
    /**
     * Backing list given to IplayModeAdapter. initProductData clears and refills this same
     * instance, so the adapter sees the change after notifyDataSetChanged.
     */
    private List<ProductModel.Mode> mModes;
    private IplayModeAdapter mAdapter;
    private Gson mGson;

    /**
     * Press state of the left close button: 0 while it is held, 1 once released. rightAction works
     * the same way, and exitIPlay leaves only when both are 0.
     */
    private int leftAction = 1;
    private int rightAction = 1;

    /**
     * Single point where device and socket values reach the views. The what codes match the first
     * hex byte of BLE frames, so frames, cached state and socket commands share this switch.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Every sender shown stores a boxed Integer in obj. This cast relies on that.
            int value = (int)msg.obj;
            String bleType = "";
            // getData creates an empty Bundle when none was set. bleType is then null for messages
            // posted from this fragment, and the "CC" checks below let those messages through.
            Bundle mBundle = msg.getData();
            if (mBundle != null) {
                bleType = mBundle.getString("bleType");
            }
            switch (msg.what){
                case 1: //运行模式开关
                    // 0xa0 shows the switch on and 0xa1 shows it off. Other values change nothing.
                    // initBleDataUI maps run mode 0 to 0xa0.
                    if(value == 0xa0){
                        img_run_mode.setImageResource(R.mipmap.ic_auto_switch_on);
                    }else if(value == 0xa1){
                        img_run_mode.setImageResource(R.mipmap.ic_auto_switch_off);
                    }
                    break;
                case 2:
                    // Only value 0 acts here. It shows the switch on and resets both speed and
                    // current position to 0.
                    if(value==0){
                        img_run_mode.setImageResource(R.mipmap.ic_auto_switch_on);
                        refreshSpeedUI(0);
                        refreshPositionUI(0);
                    }
                    break;
                case 3: //速度控制
                    // refreshSpeedUI also clears the mode selection and collapses the mode panel.
                    refreshSpeedUI(value);
                    break;
                case 4: //速度模式
                    refreshSpeedModeUI(value);
                    break;
                case 7: //起始位置
                    // BLE frames tagged "CC" do not move the start marker. "CA" frames, socket
                    // commands and cached state do.
                    if (!"CC".equals(bleType)) {
                        refreshStartBitUI(value);
                    }
                    break;
                case 8: //结束位置
                    if (!"CC".equals(bleType)) {
                        refreshEndBitUI(value);
                    }
                    break;
                case 9: //平滑度
                    refreshSmoothUI(value);
                    break;
                case 10: //当前位置
                    refreshPositionUI(value);
                    break;
            }
            // Returning false lets Handler also call its own handleMessage, which is empty by
            // default.
            return false;
        }
    });

    private AnimatorSet mAnimatorSet;

    public PlaySMSUIFragment() {
    }

    /**
     * Stores the cap before any view exists. refreshSafeUI places the handle for it after the
     * first layout.
     */
    public PlaySMSUIFragment(int safeMax){
        this.mSafeMax = safeMax;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseActivity = (BaseActivity) getActivity();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in init.
        unregisterReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_iplay_new_ui, container, false);
        initView(view);
        return view;
    }

    /**
     * Loads data and registers the receiver before attaching listeners. Both steps use views that
     * onCreateView already bound.
     */
    @Override
    protected void lazyLoad() {
        init();
        setListener();
    }

    private void initView(View view) {
        iplay_layout = view.findViewById(R.id.iplay_layout);
        img_run_mode = view.findViewById(R.id.img_run_mode);
        iplay_layout_mic_btn = view.findViewById(R.id.iplay_layout_mic_btn);
        iplay_img_mic = view.findViewById(R.id.iplay_img_mic);
        iplay_layout_mode_btn = view.findViewById(R.id.iplay_layout_mode_btn);
        iplay_img_mode = view.findViewById(R.id.iplay_img_mode);
        TextView txt_speed_label = view.findViewById(R.id.txt_speed_label);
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

        iplay_layout_vibration = view.findViewById(R.id.iplay_layout_vibration);
        iplay_recycler_vibration = view.findViewById(R.id.iplay_recycler_vibration);
        iplay_layout_vibrate_arrow_up = view.findViewById(R.id.iplay_layout_vibrate_arrow_up);
        iplay_layout_vibrate_arrow_down = view.findViewById(R.id.iplay_layout_vibrate_arrow_down);
        iplay_img_close_vibration = view.findViewById(R.id.iplay_img_close_vibration);

        img_close_left = view.findViewById(R.id.img_close_left);
        img_close_right = view.findViewById(R.id.img_close_right);

        LanguageUtil.setText(baseActivity, txt_speed_label, "speedTitle");
        txt_position_label.setText(LanguageUtil.getLanguageByKey(baseActivity, "position") + ":");
        txt_smooth_label.setText(LanguageUtil.getLanguageByKey(baseActivity, "smoothness") + ":");
        iplay_playView.setProgressBar(progress_speed);
        iplay_playView.setTouch(false);
        seek_smooth.setTouch(false);
    }

    private void init() {
        mGson = new Gson();

        // Modes are shown in two columns.
        mLayoutManager = new GridLayoutManager(baseActivity, 2);
        iplay_recycler_mode.setLayoutManager(mLayoutManager);
        mModes = new ArrayList();
        mAdapter = new IplayModeAdapter(baseActivity, mModes);
        iplay_recycler_mode.setAdapter(mAdapter);

        // Modes load synchronously, while initBleDataUI only queues messages. By the time the mode
        // message (what 4) is handled, the adapter already holds the list it highlights into.
        initProductData();
        initBleDataUI();

        // Registered last, so a broadcast can only arrive once the list and adapter exist.
        registerReceiver();
    }

    private void setListener() {
        iplay_layout_mode_btn.setOnClickListener(this);

        img_close_left.setOnTouchListener(leftOnTouch);
        img_close_right.setOnTouchListener(rightOnTouch);

        layout_speed_max.setOnTouchListener(safeOnTouch);
        // progress_speed reports width 0 before layout, which would place the cap handle wrongly.
        // The listener waits for layout and then removes itself so the cap is placed only once.
        layout_speed_max.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                layout_speed_max.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                refreshSafeUI(mSafeMax);
            }
        });
        iplay_recycler_mode.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Arrow hints are updated after each scroll step.
                scrollModeHideImg();
            }
        });
    }

    private void initBleDataUI() {
        // Runs only when a device is connected. Otherwise the views keep their layout defaults
        // until frames or socket commands arrive.
        if (BleManager.getInstance(baseActivity).getmConnBleDevice() != null) {
            Message message = new Message();
            message.what = 1;
            // Run mode 0 maps to 0xa0 (switch on), and any other run mode maps to 0xa1.
            message.obj = BleManager.getInstance(baseActivity).getmConnBleDevice().getRunMode() == 0 ? 0xa0 : 0xa1;
            mHandler.sendMessage(message);

            Message message3 = new Message();
            message3.what = 3;
            message3.obj = BleManager.getInstance(baseActivity).getmConnBleDevice().getSpeed();
            mHandler.sendMessage(message3);

            Message message4 = new Message();
            message4.what = 4;
            message4.obj = BleManager.getInstance(baseActivity).getmConnBleDevice().getMode();
            mHandler.sendMessage(message4);

            Message message7 = new Message();
            message7.what = 7;
            message7.obj = BleManager.getInstance(baseActivity).getmConnBleDevice().getStartPosition();
            mHandler.sendMessage(message7);

            Message message8 = new Message();
            message8.what = 8;
            message8.obj = BleManager.getInstance(baseActivity).getmConnBleDevice().getStopPosition();
            mHandler.sendMessage(message8);

            Message message9 = new Message();
            message9.what = 9;
            message9.obj = BleManager.getInstance(baseActivity).getmConnBleDevice().getSmoothness();
            mHandler.sendMessage(message9);

            // The current position is set directly rather than through message 10, so it shows
            // immediately.
            txt_position.setText("" + BleManager.getInstance(baseActivity).getmConnBleDevice().getPosition());
            progress_position.setProgress(BleManager.getInstance(baseActivity).getmConnBleDevice().getPosition());
        }

    }

      //////////////////////// 安全值 start/////////////////////////////////////////////////////////////////////

    private float downX;
    /**
     * Speed cap in percent, 100 by default. Set by the constructor, by dragging and by
     * refreshSafeUI. onNotify clamps incoming socket speeds to it.
     */
    private int mSafeMax = 100;

    /**
     * Drag handler for the cap handle. It converts the finger's horizontal offset into the
     * handle's right margin and derives the cap from that margin.
     */
    private View.OnTouchListener safeOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Only the X at press time is kept. Each MOVE measures the offset from it.
                    downX = event.getX();
                    LogUtil.e("onTouch 按下X:" + event.getX());
                    break;
                case MotionEvent.ACTION_MOVE:
                    float updX = event.getX();
                    float moveX = updX - downX;

                    // startX is the bar's right end plus half the handle width. Example: bar right
                    // 500 and handle width 40 give startX 520. With the handle's right at 520 and
                    // a move of -100, rightVal = 520 - 420 = 100.
                    int startX = progress_speed.getRight() + layout_speed_max.getWidth()/2;
                    LogUtil.e("getRight():" + layout_speed_max.getRight() + ", width:"
                            + progress_speed.getRight() + ", " + layout_speed_max.getWidth());
                    int rightVal = (int) (startX - (layout_speed_max.getRight() + moveX));
                    if(rightVal < 0){
                        rightVal = 0;
                    }else if(rightVal > progress_speed.getWidth()){
                        rightVal = progress_speed.getWidth();
                    }
                    LogUtil.e("safe right:" + rightVal);

                    RelativeLayout.LayoutParams mLayoutParams = (RelativeLayout.LayoutParams) layout_speed_max.getLayoutParams();
                    mLayoutParams.setMargins(0,0,rightVal,0);
                    layout_speed_max.setLayoutParams(mLayoutParams);

                    // 更新安全值
                    int safeMax = (int) (100 - rightVal*100/(double)progress_speed.getWidth());
                    mSafeMax = safeMax;
                    txt_speed_max.setText(safeMax + "");
                    onSetSafeMax(mSafeMax);

                    // Secondary progress holds the last socket-requested speed. Example with a
                    // request of 80: a cap of 60 writes 60 to the device. A cap of 90 writes 80
                    // once, and after that progress equals secondary, so further drags above 80
                    // write nothing.
                    if(safeMax >=0 && safeMax < progress_speed.getSecondaryProgress()){
                        BleManager.getInstance(baseActivity).writeSpeed(safeMax);
                        progress_speed.setProgress(safeMax);
                        txt_speed.setText(safeMax + "");
                    }else if(safeMax >= progress_speed.getSecondaryProgress() && progress_speed.getSecondaryProgress() != progress_speed.getProgress()){
                        BleManager.getInstance(baseActivity).writeSpeed(progress_speed.getSecondaryProgress());
                        progress_speed.setProgress(progress_speed.getSecondaryProgress());
                        txt_speed.setText(progress_speed.getSecondaryProgress() + "");
                    }
                    break;
            }
            // Consuming every event keeps the MOVE stream coming to this view.
            return true;
        }
    };

    /**
     * Places the handle for a given cap. Example: a 400 px bar with cap 75 gives a right margin of
     * 400 - 4*75 = 100, the inverse of the drag formula.
     */
    private void refreshSafeUI(int safeMax) {
        this.mSafeMax = safeMax;
        txt_speed_max.setText(safeMax + "");

        double width  = progress_speed.getWidth();
        RelativeLayout.LayoutParams mLayoutParams = (RelativeLayout.LayoutParams) layout_speed_max.getLayoutParams();
        mLayoutParams.setMargins(0,0,(int)(width - width/(double)100*safeMax),0);
        layout_speed_max.setLayoutParams(mLayoutParams);
    }

//////////////////////// 安全值 end/////////////////////////////////////////////////////////////////////

    private void closeSocket() {
        if (SocketManager.getInstance().getWebSocket() != null) {
            LogUtil.e("WebSocket 发送：关闭");
            SocketManager.getInstance().close();
            SocketManager.getInstance().closeSocket();
        }
    }

    //////////////////////// 退出事件 start/////////////////////////////////////////////////////////////////////

    private View.OnTouchListener leftOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The pressed flag is set before exitIPlay, so whichever button is pressed
                    // second triggers the exit.
                    leftAction = 0;
                    exitIPlay();
                    break;
                case MotionEvent.ACTION_MOVE:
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
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    rightAction = 0;
                    exitIPlay();
                    break;
                case MotionEvent.ACTION_MOVE:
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
     * Leaves only when both buttons are held, calling exit on whichever of the two control
     * activities hosts the fragment. Each button still released shakes and shows the exitGameNote
     * hint. Example: left held and right released shakes only the right button.
     */
    private void exitIPlay() {
        if (leftAction == 0 && rightAction == 0) {
            if (baseActivity instanceof ControlSponsorActivity2) { // 控制者结束
                ((ControlSponsorActivity2) baseActivity).exit();
            } else if (baseActivity instanceof ControlAcceptActivity2) { // 被控制者结束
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
        // Clearing first lets a repeated press restart the shake. setFillAfter keeps the final
        // frame of the animation.
        view.clearAnimation();
        // 动画资源文件,制定view的动画
        Animation anim = AnimationUtils.loadAnimation(baseActivity, R.anim.iplay_exit_anim);
        anim.reset();
        anim.setFillAfter(true);
        view.startAnimation(anim);
    }
//////////////////////// 退出事件 end/////////////////////////////////////////////////////////////////////

    ////////////////// 速度控制 start /////////////////
    private void refreshSpeedUI(int speed) {
        progress_speed.setProgress(speed);
        txt_speed.setText(speed + "");
        // Any speed update, from the device or the socket, resets the mode state to 0.
        refreshSpeedModeUI(0);
    }

    ////////////////// 速度控制 end /////////////////

    ////////////////// 速度模式 start /////////////////

    private void refreshSpeedModeUI(int selType) {
        if (selType<=0) {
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
            // Mode numbers start at 1 and adapter indexes at 0, so mode 3 highlights item 2 and
            // mode 0 passes -1. The null check covers calls made before init created the adapter.
            mAdapter.setClickPosition(selType-1);
            if (selType != 0) {
                iplay_recycler_mode.smoothScrollToPosition(selType);
            }
        }
    }

    ////////////////// 速度模式 end /////////////////

    private void  refreshEndBitUI(int end){
        txt_position_max.setText(end + "");
        double width  = progress_position.getWidth();
        RelativeLayout.LayoutParams mLayoutParams1 = (RelativeLayout.LayoutParams) layout_position_max.getLayoutParams();
        // Example: a 400 px bar with end 80 gives a right margin of 400 - 4*80 = 80.
        int right = (int)(width - width/100*end);
        mLayoutParams1.setMargins(0,0,right,0);
        layout_position_max.setLayoutParams(mLayoutParams1);
    }

    private void refreshStartBitUI(int start) {
        txt_position_min.setText(start + "");
        // Example: a 400 px bar with start 20 gives a left margin of 80.
        int left = (int)(progress_position.getWidth()/100.0*start);
        RelativeLayout.LayoutParams mLayoutParams = (RelativeLayout.LayoutParams) layout_position_min.getLayoutParams();
        mLayoutParams.setMargins(left,0,0,0);
        layout_position_min.setLayoutParams(mLayoutParams);
    }

    private void refreshSmoothUI(int value) {
        txt_smooth.setText(value + "");
        // The seekbar runs at 100 times the shown value, so 3 becomes 300. It animates linearly
        // from its current progress for 300 ms and plays once.
        ValueAnimator animator = ValueAnimator.ofInt(seek_smooth.getProgress(), value*100);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(300);
        animator.setRepeatCount(0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                LogUtil.e("refreshSmoothUI:" + (int)valueAnimator.getAnimatedValue());
                seek_smooth.setProgress((int)valueAnimator.getAnimatedValue());
            }
        });
        animator.start();
    }

    private void refreshPositionUI(int position) {
        txt_position.setText(position + "");
        progress_position.setProgress(position);
    }

    ////////////////// 产品模式 start /////////////////

    @Override
    public void initProductData() {
        // With no product model the method returns early and the current list and button stay as
        // they are.
        ProductModel productModel = MyApplication.getApplication().getmProductModel();
        if (productModel == null) {
            return;
        }
        mModes.clear();
        // A product without modes hides the mode button. The list is still cleared and the adapter
        // refreshed.
        if (null != productModel.getModes()) {
            iplay_layout_mode_btn.setVisibility(View.VISIBLE);
            List<ProductModel.Mode> modeList = Arrays.asList(productModel.getModes());
            mModes.addAll(modeList);
        } else {
            iplay_layout_mode_btn.setVisibility(View.GONE);
        }
        mAdapter.notifyDataSetChanged();
        // Arrow hints are recomputed because the content size changed.
        scrollModeHideImg();
    }

    private void scrollModeHideImg(){
        //竖直方向是否可以向下滑动,则为false时，表示滑动到底部了(true为还可以滑动)
        if (iplay_recycler_mode.canScrollVertically(1) == false) {
            LogUtil.e("direction 1: false 滑动到底部");
            iplay_layout_arrow_down.setVisibility(View.INVISIBLE);
        } else{
            LogUtil.e("direction 1: true");
            // INVISIBLE rather than GONE keeps the arrow's space, so showing or hiding it does not
            // shift the layout.
            if(iplay_layout_arrow_down.getVisibility() == View.INVISIBLE){
                iplay_layout_arrow_down.setVisibility(View.VISIBLE);
            }
        }
        //竖直方向是否可以向上滑动,则为false时，表示滑动到顶部了(true为还可以滑动)
        if (iplay_recycler_mode.canScrollVertically(-1) == false) {
            LogUtil.e("direction -1: false 滑动到顶部");
            iplay_layout_arrow_up.setVisibility(View.INVISIBLE);
        } else{
            LogUtil.e("direction -1: true");
            if(iplay_layout_arrow_up.getVisibility() == View.INVISIBLE){
                iplay_layout_arrow_up.setVisibility(View.VISIBLE);
            }
        }
    }

    ////////////////// 产品模式 end /////////////////


    ////////////////// 广播 start /////////////////
    private void unregisterReceiver() {
        try {
            // unregisterReceiver throws when the receiver was never registered, for example if
            // lazyLoad never ran. The catch keeps onDestroy from failing.
            baseActivity.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // product_info reloads the mode list. BLE data is passed on only for "CA" and "CC"
            // frames, and other types are dropped.
            if ("com.melnotra.melnotra_zh.action.product_info".equals(action)) {
                initProductData();
            } else if ("com.melnotra.melnotra_zh.action.ble.rece.data".equals(action)) {
                String bleType = intent.getStringExtra("bleType");
                String data0 = intent.getStringExtra("bleData0");
                String data1 = intent.getStringExtra("bleData1");
                LogUtil.e("蓝牙广播数据接收：" + bleType + ", data0:" + data0 + ", data1:" + data1);
                if ("CA".equals(bleType) ||
                        "CC".equals(bleType)) {
                    initBleCCData(bleType, data0, data1);
                }
            }
        }
    };

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.melnotra.melnotra_zh.action.product_info");
        filter.addAction("com.melnotra.melnotra_zh.action.ble.rece.data");
        baseActivity.registerReceiver(mReceiver, filter);
    }

    @Override
    public void initBleCCData(String bleType, String data0, String data1) {
        try {
            LogUtil.e("data0:" + data0 + ", data1:" + data1);
                Message message = new Message();
                // Non-hex text or null throws, the exception is caught, and no message is sent.
                message.what = Integer.valueOf(data0, 16);//传输int型的16进制数，转为int型的10进制数，直接使用此方法
                message.obj = Integer.valueOf(data1, 16);
                Bundle bundle = new Bundle();
                bundle.putString("bleType", bleType);
                message.setData(bundle);
                mHandler.sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    ////////////////// 广播 end /////////////////

//////////////////////// 模式列表 start/////////////////////////////////////////////////////////////////////

    private int isShowMode = 0;
    private boolean inAnim = false;
    private int animationDuration = 300;

    /**
     * Moves the panel to the wanted state once an animation ends with isShowMode changed. It also
     * covers requests that inAnim refused.
     */
    private void initModeShow() {
        if (isShowMode == 0) {
            if (iplay_layout_mode != null && iplay_layout_mode.getVisibility() == View.VISIBLE) {
                stopAnimation(iplay_layout_mode);
            }
        } else if (isShowMode == 1) {
            startAnimation(iplay_layout_mode);
        }
    }


    /**
     * Scales the panel from 0 to 1 on both axes and makes it visible when the animation starts. It
     * captures isShowMode so a change made during the animation is replayed at the end.
     */
    private void startAnimation(final FrameLayout layout) {
        if (inAnim) return;
        final int currentShowMode = isShowMode;
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(layout, "scaleX", 0f,1f);
        ObjectAnimator animatorY =  ObjectAnimator.ofFloat(layout, "scaleY", 0f,1f);
        animatorX.setDuration(animationDuration);
        animatorY.setDuration(animationDuration);

        animatorX.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                inAnim = true;
                layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                inAnim = false;
                // Example: a speed update sets isShowMode to 0 while the panel expands. The
                // captured value was 1, so the panel collapses right after.
                if(currentShowMode != isShowMode){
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
        mAnimatorSet.playTogether(animatorX,animatorY);
        mAnimatorSet.start();
    }



    /**
     * Scales the panel down and sets it GONE only at the end, so the shrink stays visible.
     */
    private void stopAnimation(final FrameLayout layout) {
        if (inAnim) return;
        final int currentShowMode = isShowMode;
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(layout, "scaleX", 1f,0f);
        ObjectAnimator animatorY =  ObjectAnimator.ofFloat(layout, "scaleY", 1f,0f);
        animatorX.setDuration(animationDuration);
        animatorY.setDuration(animationDuration);
        animatorX.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                inAnim = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                inAnim = false;
                layout.setVisibility(View.GONE);
                // Replays a state change made during the collapse, such as a mode selection
                // arriving mid-animation.
                if(currentShowMode != isShowMode){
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
        mAnimatorSet.playTogether(animatorX,animatorY);
        mAnimatorSet.start();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iplay_layout_mode_btn: // 模式
                if (!inAnim) {
                    // Collapsing leaves isShowMode unchanged. Expanding sets it to 1 first, so the
                    // value captured in startAnimation matches.
                    if (iplay_layout_mode.getVisibility() == View.VISIBLE) {
                        // 收起
                        stopAnimation(iplay_layout_mode);
                    } else {
                        // 显示
                        isShowMode = 1;
                        startAnimation(iplay_layout_mode);
                    }
                }
                break;
        }
    }


//////////////////////// 模式列表 end/////////////////////////////////////////////////////////////////////

//////////////////////// 控制 start /////////////////////////////////////////////////////////////////////

    @Override
    public void onNotify(String data) {
        try {
            LogUtil.e("PlaySMFragment onNotify:" + data);
            // A null or empty payload parses to null and is skipped. Malformed JSON throws and is
            // caught below.
            SocketSpeedModel socketSpeedModel = mGson.fromJson(data, SocketSpeedModel.class);
            if (null != socketSpeedModel) {
                String action = socketSpeedModel.getAction();
                if ("setSpeed".equals(action)) {
                    if ("S".equals(socketSpeedModel.getType())) {
                        int speed = socketSpeedModel.getSpeed();
                        // Requested speeds are clamped to 0..100 before use.
                        if (speed > 100) {
                            speed = 100;
                        } else if (speed < 0) {
                            speed = 0;
                        }
                        int finalSpeed = speed;
                        // The requested speed goes to the secondary bar on the UI thread. The
                        // applied speed goes through mHandler.
                        baseActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress_speed.setSecondaryProgress(finalSpeed);
                            }
                        });
                        // The applied speed is capped. Example: a request of 90 with cap 70 shows
                        // 90 as secondary progress and applies 70.
                        setSpeed(speed > mSafeMax ? mSafeMax : speed);
                    } else if ("V".equals(socketSpeedModel.getType())) {
                    }
                } else if ("setMode".equals(action)) {
                    int mode = socketSpeedModel.getMode();
                    if ("modes".equals(socketSpeedModel.getType())) {
                        setSpeedMode(mode);
                    } else if ("vibrations".equals(socketSpeedModel.getType())) {
                    }
                } else if ("setStroke".equals(action)) {
                    // Sent in order as messages 7 and 8, so the start marker updates before the
                    // end marker.
                    setStrokeMin(socketSpeedModel.getStrokeMin());
                    setStrokeMax(socketSpeedModel.getStrokeMax());
                } else if ("setSmooth".equals(action)) {
                    setSmooth(socketSpeedModel.getSmooth());
                } else if ("setStrokeType".equals(action)) {
                    // Stroke type reuses message 1 (the run-mode switch image), so only 0xa0 and
                    // 0xa1 change anything.
                    setStrokeType(socketSpeedModel.getStrokeType());
                } else if ("setStrokeNow".equals(action)) {
                    setStrokeNow(socketSpeedModel.getStrokeNow());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //调速
    private void setSpeed(int speed) {
        // Uses the same what code as BLE speed frames, so socket and device speeds share one
        // rendering path.
        Message message = new Message();
        message.what = 3;
        message.obj = speed;
        mHandler.sendMessage(message);
    }

    //调整模式
    private void setSpeedMode(int speedMode) {
        Message message = new Message();
        message.what = 4;
        message.obj = speedMode;
        mHandler.sendMessage(message);
    }

    //最小位置
    private void setStrokeMin(int minValue) {
        Message message = new Message();
        message.what = 7;
        message.obj = minValue;
        mHandler.sendMessage(message);
    }

    //最大位置
    private void setStrokeMax(int maxValue) {
        Message message = new Message();
        message.what = 8;
        message.obj = maxValue;
        mHandler.sendMessage(message);
    }

    //平滑度
    private void setSmooth(int smoothValue) {
        Message message = new Message();
        message.what = 9;
        message.obj = smoothValue;
        mHandler.sendMessage(message);
    }

    private void setStrokeType(int strokeTypeValue) {
        Message message = new Message();
        message.what = 1;
        message.obj = strokeTypeValue;
        mHandler.sendMessage(message);
    }

    //移动位置
    private void setStrokeNow(int strokeNowValue) {
    }


//////////////////////// 控制 end /////////////////////////////////////////////////////////////////////
}
