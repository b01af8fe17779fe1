/*
 * Shows the interactive-mode settings dialog: a shared-mode switch, draggable speed and vibration
 * limit handles, and a smoothness seekbar for the connected device. onCreate binds the views,
 * sizes the window to 90% of the display width, lets initProduct choose which sections to show
 * from the current product model, then wires the listeners. Each time the window gains focus,
 * initBleData restores the saved shared-mode state and places the handles and seekbar from the
 * stored limits and the device's smoothness. Dragging a handle turns its offset into a 0–100
 * limit, reports it to OnSafeMaxListener and lowers the device's live value when it is above the
 * new limit.
 */
package com.melnotra.melnotra_zh.dialog;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.http.SocketManager;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.melnotra.melnotra_zh.view.CustomSeekbar;

/**
 * 互动模式设置：速度、强度限制与平滑
 */
public class HudongSettingDialog extends Dialog implements View.OnClickListener{
    /**
     * The hosting activity is used for the display width, localized text, preferences and the
     * BleManager instance.
     */
    private Activity mActivity;
    private ImageView img_back;
    private FrameLayout layout_speed_max,layout_vibrate_max;
    private RelativeLayout layout_speed_safe,layout_vibrate_safe;
    private ProgressBar progress_speed,progress_vibrate;
    private LinearLayout dialog_confirm_layout_content;
    private TextView txt_no_connected,txt_speed_max,txt_vibrate_max,txt_mode_label;
    private ImageView img_mode_switch;
    private ConstraintLayout layout_mode;
    private CustomSeekbar seek_smooth;
    /**
     * X position inside the speed handle at ACTION_DOWN; every later move measures its drag
     * distance from this point.
     */
    private float downX;
    /**
     * Current speed limit as a percentage of the track, where 100 means no limit. It comes from
     * the constructor and is replaced on every drag move.
     */
    private int mSafeMax = 100;
    /**
     * When false, initProduct hides the speed, vibration and smoothness sections whatever the
     * product type is.
     */
    private boolean isShowHudongView = true;

    private int mVibrateSafeMax = 100;
    private float vibrateDownX;
    /**
     * Shared-mode flag. It defaults to true, is reloaded from the "RemoteShareMode" preference in
     * initBleData, and is flipped by the mode switch.
     */
    private boolean isModeSwitch = true;
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int speed = (int) msg.obj;

            return false;
        }
    });
    /**
     * Receives each new limit while a handle is being dragged, so it is called many times during
     * one gesture.
     */
    public interface OnSafeMaxListener{
        /**
         * 限制速度
         */
        void onSafeMax(int safeMax);

        /**
         * 限制震动强度
         */
        void onVibrateSafeMax(int vibrateSafeMax);
    }
    protected OnSafeMaxListener onSafeMaxListener;

    /**
     * The sections stay visible by default; use the other constructor to hide them.
     */
    public HudongSettingDialog(Activity activity, int safeMax, int vibrateSafeMax,OnSafeMaxListener onSafeMaxListener){
        super(activity, R.style.MyDialog);
        mActivity = activity;
        mSafeMax = safeMax;
        mVibrateSafeMax = vibrateSafeMax;
        this.onSafeMaxListener = onSafeMaxListener;
    }

    /**
     * Same as the other constructor, plus a flag that can hide every limit section in initProduct.
     */
    public HudongSettingDialog(Activity activity, int safeMax,boolean isShowHudongView, int vibrateSafeMax,OnSafeMaxListener onSafeMaxListener){
        super(activity, R.style.MyDialog);
        mActivity = activity;
        mSafeMax = safeMax;
        mVibrateSafeMax = vibrateSafeMax;
        this.onSafeMaxListener = onSafeMaxListener;
        this.isShowHudongView = isShowHudongView;
    }

    @Override
    public void show() {
        super.show();

        LogUtil.e("显示");
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        LogUtil.e("消失");
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LogUtil.e("消失onDetachedFromWindow");
    }

    /**
     * initBleData runs here, after layout, because refreshSafeUI and refreshVibrateSafeUI need the
     * real progress bar widths; before layout getWidth is 0 and every margin would come out as 0.
     * It runs again each time focus comes back, so the switch image, handles and smoothness are
     * synced again each time.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus){
            initBleData();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_hu_dong_setting);
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            int width = mActivity.getWindowManager().getDefaultDisplay().getWidth();
            // The dialog is 90% of the display width, e.g. 1080 px gives a 972 px window.
            lp.width = (int)(width*0.9);
            window.setAttributes(lp);
        }
        img_back = (ImageView)findViewById(R.id.img_back);

        dialog_confirm_layout_content = (LinearLayout)findViewById(R.id.dialog_confirm_layout_content);
        txt_no_connected = (TextView)findViewById(R.id.txt_no_connected);
        LanguageUtil.setText(mActivity,txt_no_connected,"noConnectedDevice");
        //模式
        layout_mode = (ConstraintLayout)findViewById(R.id.layout_mode);
        txt_mode_label = (TextView)findViewById(R.id.txt_mode_label);
        LanguageUtil.setText(mActivity,txt_mode_label,"modeControl");
        img_mode_switch = (ImageView)findViewById(R.id.img_mode_switch);
        //速度限制
        layout_speed_safe = (RelativeLayout)findViewById(R.id.layout_speed_safe);
        progress_speed = (ProgressBar)findViewById(R.id.progress_speed);
        layout_speed_max = (FrameLayout) findViewById(R.id.layout_speed_max);
        txt_speed_max = (TextView)findViewById(R.id.txt_speed_max);
        //强度限制
        layout_vibrate_safe = (RelativeLayout)findViewById(R.id.layout_vibrate_safe);
        progress_vibrate = (ProgressBar)findViewById(R.id.progress_vibrate);
        layout_vibrate_max = (FrameLayout) findViewById(R.id.layout_vibrate_max);
        txt_vibrate_max = (TextView)findViewById(R.id.txt_vibrate_max);
        //平滑
        seek_smooth = (CustomSeekbar)findViewById(R.id.seek_smooth);


        // Needs the views found above, because it only toggles their visibility.
        initProduct();
        setCanceledOnTouchOutside(true);
        setListener();
    }

    /**
     * Reads the saved shared-mode flag, with true as the default, and sets the switch image to
     * match. If the read or the cast throws, the exception is only printed, isModeSwitch keeps its
     * value and the image is left as it was. Both limit handles are then placed from the stored
     * limits.
     */
    private void initBleData() {
        try {
            Object o = SharedPreferencesUtil.get(mActivity, "RemoteShareMode",true);
            if (o != null){
                isModeSwitch = (boolean)o;
            }
            if (isModeSwitch){
                img_mode_switch.setImageResource(R.mipmap.ic_setting_switch_on);
            }else {
                img_mode_switch.setImageResource(R.mipmap.ic_setting_switch_off);
            }
        }catch (Exception e){
            e.printStackTrace();
        }


        refreshSafeUI(mSafeMax);
        refreshVibrateSafeUI(mVibrateSafeMax);

        // Smoothness is only synced when BleManager reports a connected device; otherwise the
        // seekbar keeps its current position.
        if(BleManager.getInstance(mActivity).getmConnBleDevice()!= null){
            refreshSmoothUI(BleManager.getInstance(mActivity).getmConnBleDevice().getSmoothness());
        }

    }
    /**
     * With no product model, the settings content is hidden and the no-device text is shown.
     * Otherwise the speed limit is always shown while isShowHudongView is true. The type "CC_SMS"
     * adds the smoothness seekbar, "CC_SMV" adds the vibration limit, and any other type shows
     * only the speed limit.
     */
    private void initProduct() {
        if (MyApplication.getApplication().getmProductModel() == null){
            dialog_confirm_layout_content.setVisibility(View.GONE);
            txt_no_connected.setVisibility(View.VISIBLE);
        }else {
            dialog_confirm_layout_content.setVisibility(View.VISIBLE);
            txt_no_connected.setVisibility(View.GONE);


            if (!isShowHudongView){
                layout_speed_safe.setVisibility(View.GONE);
                layout_vibrate_safe.setVisibility(View.GONE);
                seek_smooth.setVisibility(View.GONE);
            }else if ("CC_SMS".equals(MyApplication.getApplication().getmProductModel().getType())){
                layout_speed_safe.setVisibility(View.VISIBLE);
                layout_vibrate_safe.setVisibility(View.GONE);
                seek_smooth.setVisibility(View.VISIBLE);
            }else if ("CC_SMV".equals(MyApplication.getApplication().getmProductModel().getType())){
                layout_speed_safe.setVisibility(View.VISIBLE);
                layout_vibrate_safe.setVisibility(View.VISIBLE);
                seek_smooth.setVisibility(View.GONE);
            }else {
                layout_speed_safe.setVisibility(View.VISIBLE);
                layout_vibrate_safe.setVisibility(View.GONE);
                seek_smooth.setVisibility(View.GONE);
            }
        }
    }

    private void setListener() {
        img_back.setOnClickListener(this);
        img_mode_switch.setOnClickListener(this);
        layout_speed_max.setOnTouchListener(safeOnTouch);
        layout_vibrate_max.setOnTouchListener(vibrateSafeOnTouch);
        // Only the release of the thumb changes anything; the other two callbacks just log.
        seek_smooth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                LogUtil.e("onProgressChanged:"+progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                LogUtil.e("onStartTrackingTouch:"+seek_smooth.getProgress());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                LogUtil.e("onStopTrackingTouch:"+seek_smooth.getProgress());
                int oldProgress = seek_smooth.getProgress();
                //吸附到最近的整百刻度
                int remainder = oldProgress % 100;
                int newProgress;
                if (remainder < 50){
                    newProgress = oldProgress-remainder;
                    LogUtil.e("newProgress:"+newProgress);
                }else {
                    newProgress = oldProgress-remainder+100;
                    LogUtil.e("newProgress:"+newProgress);
                }
                // The snapped level is written to the device before the thumb finishes animating
                // to it.
                BleManager.getInstance(mActivity).writeSmooth(newProgress/100);

                // Slides the thumb linearly from where it was released to the snapped value over
                // 300 ms (200*3/2).
                ValueAnimator anim = ValueAnimator.ofInt(oldProgress, newProgress);
                anim.setInterpolator(new LinearInterpolator());
                anim.setDuration(200*3/2);
                anim.setRepeatCount(0);
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        seek_smooth.setProgress((Integer) animation.getAnimatedValue());
                    }
                });
                anim.start();

            }
        });
    }
    /**
     * Converts a device smoothness level to seekbar units (level × 100) and animates there from
     * the current position over 300 ms. For example, level 2 moves the thumb to 200.
     */
    private void refreshSmoothUI(int smoothness) {
        ValueAnimator anim = ValueAnimator.ofInt(seek_smooth.getProgress(),smoothness*100);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(200*3/2);
        anim.setRepeatCount(0);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                LogUtil.e("refreshSmoothUI:"+(Integer)animation.getAnimatedValue());
                seek_smooth.setProgress((Integer)animation.getAnimatedValue());
            }
        });
        anim.start();
    }
    /**
     * Places the speed handle by its right margin: margin = width − width/100 × safeMax. For
     * example, a 600 px bar with safeMax 75 gives 600 − 450 = 150 px, and safeMax 100 gives 0,
     * which puts the handle at the right end.
     */
    private void refreshSafeUI(int safeMax) {
        txt_speed_max.setText(""+ safeMax);
        double progressWidth = progress_speed.getWidth();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layout_speed_max.getLayoutParams();
        layoutParams.setMargins(0,0,((int)(progressWidth - (progressWidth/100)*safeMax)),0);
        layout_speed_max.setLayoutParams(layoutParams);
    }
    /**
     * Same placement rule as refreshSafeUI, applied to the vibration bar and handle.
     */
    private void refreshVibrateSafeUI(int vibrateSafeMax) {
        txt_vibrate_max.setText(""+ vibrateSafeMax);
        double progressWidth = progress_vibrate.getWidth();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layout_vibrate_max.getLayoutParams();
        layoutParams.setMargins(0,0,((int)(progressWidth - (progressWidth/100)*vibrateSafeMax)),0);
        layout_vibrate_max.setLayoutParams(layoutParams);
    }
    /**
     * Returning true for every event keeps the whole gesture on the speed handle. ACTION_UP does
     * nothing, so every update happens on each move.
     */
    private View.OnTouchListener safeOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    LogUtil.e("onTouch 按下X:"+event.getX());
                    break;
                case MotionEvent.ACTION_UP:
                    break;
                case MotionEvent.ACTION_MOVE:
                    float offsetX = event.getX()-downX;
                    // The handle extends half its own width past the end of the bar, so this
                    // offset adds that half width to line the handle's center up with the bar's
                    // end.
                    int rightOffset = (int)(progress_speed.getRight()+layout_speed_max.getWidth()/2);//progress_speed与layout_speed_max差半个机身
                    LogUtil.e("getRight():"+ layout_speed_max.getRight()+", width:"+progress_speed.getRight()+", "+ layout_speed_max.getWidth());
                    // The new right margin is the reference point minus the handle's dragged right
                    // edge. It is clamped to 0 through the bar width, so the limit stays between 0
                    // and 100.
                    int right = (int) (rightOffset- (layout_speed_max.getRight()+offsetX));
                   if (right < 0){
                       right = 0;
                   }else if (right > progress_speed.getWidth()){
                       right = progress_speed.getWidth();
                   }
                    LogUtil.e("safe right:"+ right);
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout_speed_max.getLayoutParams();
                    //设置控件的外边距
                    lp.setMargins(0, 0, right, 0);
                    layout_speed_max.setLayoutParams(lp);
                    /***
                     *            进度条全屏      限制速度
                     *               width   -   max
                     *               100     -     ?
                     * 限制速度 = 100 - max*100/进度条全屏
                     */
                    int safeMax = (int)( 100.0 - (right*100.0) / (progress_speed.getWidth()));
                    mSafeMax = safeMax;
                    txt_speed_max.setText(""+ safeMax);
                    // The listener is called on every move, even when the value has not changed.
                    if (onSafeMaxListener != null){
                        onSafeMaxListener.onSafeMax(mSafeMax);
                    }
                    // The device speed is only pushed down: a new write happens only when the
                    // limit falls below the current speed. Raising the limit leaves the device
                    // speed as it is.
                    if (safeMax >= 0){
                        if (safeMax < BleManager.getInstance(mActivity).getmConnBleDevice().getSpeed()){
                            BleManager.getInstance(mActivity).writeSpeed(safeMax);
                        }
                    }
                    break;
            }
            return true;
        }
    };
    /**
     * Mirror of safeOnTouch for the vibration handle. It keeps its own down position and limit,
     * and it compares the limit against and writes the device's vibration instead of its speed.
     */
    private View.OnTouchListener vibrateSafeOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    vibrateDownX = event.getX();
                    LogUtil.e("onTouch 按下X:"+event.getX());
                    break;
                case MotionEvent.ACTION_UP:
                    break;
                case MotionEvent.ACTION_MOVE:
                    float offsetX = event.getX()-vibrateDownX;
                    // Same half-handle-width alignment as the speed handle, using the vibration
                    // bar and handle.
                    int rightOffset = (int)(progress_vibrate.getRight()+layout_vibrate_max.getWidth()/2);//progress_vibrate与layout_vibrate_max差半个机身
                    LogUtil.e("getRight():"+ layout_vibrate_max.getRight()+", width:"+progress_vibrate.getRight()+", "+ layout_vibrate_max.getWidth());
                    int right = (int) (rightOffset- (layout_vibrate_max.getRight()+offsetX));
                    if (right < 0){
                        right = 0;
                    }else if (right > progress_vibrate.getWidth()){
                        right = progress_vibrate.getWidth();
                    }
                    LogUtil.e("safe right:"+ right);
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout_vibrate_max.getLayoutParams();
                    //设置控件的外边距
                    lp.setMargins(0, 0, right, 0);
                    layout_vibrate_max.setLayoutParams(lp);
                    /***
                     *            进度条全屏         限制强度
                     *               width           max
                     *               100             ?
                     * 限制强度 = 100 - max*100/进度条全屏
                     */
                    int safeMax = (int)( 100.0 - (right*100.0) / (progress_vibrate.getWidth()));
                    mVibrateSafeMax = safeMax;
                    txt_vibrate_max.setText(""+ safeMax);
                    if (onSafeMaxListener != null){
                        onSafeMaxListener.onVibrateSafeMax(mVibrateSafeMax);
                    }
                    if (safeMax >= 0){
                        // As with speed, the vibration is only written when the new limit is lower
                        // than the device's current vibration.
                        if (safeMax < BleManager.getInstance(mActivity).getmConnBleDevice().getVibration()){
                            BleManager.getInstance(mActivity).writeVibrate(safeMax);
                        }
                    }
                    break;
            }
            return true;
        }
    };
    /**
     * The back button closes the dialog. The mode switch flips shared mode and updates the image.
     * When shared mode is turned off, the device's current speed is written again; if the product
     * model lists vibrations, its current vibration is also written again, 100 ms later.
     */
    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.img_back) {
            dismiss();
        } else if (i == R.id.img_mode_switch) {
            isModeSwitch = !isModeSwitch;
            if (isModeSwitch) {//共享模式
                img_mode_switch.setImageResource(R.mipmap.ic_setting_switch_on);
            } else {//非共享模式
                img_mode_switch.setImageResource(R.mipmap.ic_setting_switch_off);
                //重新写入当前速度
                int speed = BleManager.getInstance(mActivity).getmConnBleDevice().getSpeed();
                BleManager.getInstance(mActivity).writeSpeed(speed);

                if (MyApplication.getApplication().getmProductModel() != null
                        && MyApplication.getApplication().getmProductModel().getVibrations() != null){
                    //延迟后重新写入当前强度
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int vibrate = BleManager.getInstance(mActivity).getmConnBleDevice().getVibration();
                            BleManager.getInstance(mActivity).writeVibrate(vibrate);
                        }
                    },100);
                }
            }

            // The new mode goes to the socket as 1 for shared and 0 for not shared, and is then
            // saved so that initBleData restores it the next time the dialog gains focus.
            SocketManager.getInstance().switchMode(isModeSwitch?1:0);

            SharedPreferencesUtil.put(mActivity,"RemoteShareMode",isModeSwitch);
        }
    }

    /**
     * Replaces the listener given to the constructor. Passing null is allowed, because both touch
     * handlers check for null before calling it.
     */
    public void setOnSafeMaxListener(OnSafeMaxListener onSafeMaxListener) {
        this.onSafeMaxListener = onSafeMaxListener;
    }
}
