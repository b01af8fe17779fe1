/*
 * Shows a floating overlay that mirrors a remotely controlled device's speed, mode and climax
 * state, and relays control between a socket connection and Bluetooth. After initListener
 * registers this object with BleManager and SocketManager, Bluetooth frames are parsed as hex
 * values and posted to mHandler. Socket JSON messages are parsed into RemotePlayModel, turned into
 * Bluetooth writes, and also posted to mHandler. The handler alone updates mSpeed, mMode, mClimax
 * and the overlay views, so the display only changes after showFloatWindow has inflated them. An
 * optional Callback receives every event, and destroyFloatWindow detaches the socket listener and
 * removes the window.
 */
package com.melnotra.melnotra_zh.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.RemotePlayActivity;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.http.SocketManager;
import com.melnotra.melnotra_zh.model.ProductModel;
import com.melnotra.melnotra_zh.model.RemotePlayModel;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.MeasureUtil;
import com.yhao.floatwindow.FloatWindow;
import com.yhao.floatwindow.PermissionListener;
import com.yhao.floatwindow.ViewStateListener;

import java.util.Arrays;
import java.util.List;

import okhttp3.Response;

/**
 * Implements both listener interfaces so one instance receives socket and Bluetooth events;
 * getInstance shares one instance, though the public constructor still allows others.
 */
public class RemoteFloatingManager implements SocketManager.OnSocketNotifyListener, BleManager.OnNotifyChangeListener_v2 {

    private static RemoteFloatingManager instance;
    /**
     * getInstance passes the application context, so inflated views, launched intents and the
     * float window are not tied to any activity.
     */
    private final Context mContext;
    /**
     * Last accepted vertical window position; onPositionUpdate snaps the window back to it when it
     * is dragged too low.
     */
    private int lastY;
    private final Gson gson = new Gson();
    /**
     * Upper bound for speeds received over the socket, replaced by showFloatWindow and
     * setLimitMax; with limitMax 60, a remote speed of 80 is written as 60.
     */
    private int limitMax = 100;
    private final boolean isReversal = false;//是否反转

    /**
     * WHAT_SPEED and WHAT_MODE carry their value in arg1, while WHAT_VIBRATE carries it boxed in
     * obj.
     */
    private static final int WHAT_SPEED = 1;//频率
    private static final int WHAT_MODE = 2;//模式
    private static final int WHAT_CLIMAX = 3;//高潮
    private static final int WHAT_HIDE_HEART = 4;//隐藏心跳动画
    private static final int WHAT_VIBRATE = 5;//震动
    private static final int WHAT_MUSIC = 6;//音乐

    // 频率 模式 震动 音乐 高潮
    private int mSpeed = 0, mMode = 0, mVibreate = 0, mMusic = 0, mClimax = 0;

    private FrameLayout mLayout;
    private ImageView mImgBg;
    private ImageView mImgMode;//模式背景图片
    private ImageView mImgHeart;//心跳
    private TextView mTxtSpeed;//速度具体数值
    private View mView;
    private Sensor mSensor;
    private SensorManager mSensorManager;

    private Callback callback;

    /**
     * Set through setCallback; while it is null, events only update the overlay and the Bluetooth
     * or socket side.
     */
    public interface Callback {
        void OnOpen();

        void OnNotify(String message);

        void onClose();

        void onNotifyChange(String type, String cmd, String data);

        void onHideHeart();

        void onShowHeart();

        void onCodeNull();
    }

    /**
     * Built in a field initializer without a Looper argument, so it runs messages on the looper of
     * the thread that constructs the instance.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_SPEED:
                    // A speed message always resets mMode to 0 and switches the display from the
                    // mode icon to the number.
                    mSpeed = msg.arg1;
                    mMode = 0;
                    if (mImgMode != null) {
                        mImgMode.setVisibility(View.INVISIBLE);
                    }
                    if (mTxtSpeed != null) {
                        mTxtSpeed.setVisibility(View.VISIBLE);
                        mTxtSpeed.setText("" + mSpeed);
                    }
                    break;
                case WHAT_MODE:
                    // Mode messages are dropped, leaving mMode unchanged, when the current product
                    // has no modes.
                    if (MyApplication.getApplication().getmProductModel() != null &&
                            MyApplication.getApplication().getmProductModel().getModes() != null &&
                            MyApplication.getApplication().getmProductModel().getModes().length > 0) {
                        mMode = msg.arg1;
                        if (mImgMode != null) {
                            // Mode 0 or below shows the numeric speed; a positive mode hides it
                            // and shows the mode icon.
                            if (mMode <= 0) {
                                if (mTxtSpeed != null) {
                                    mTxtSpeed.setVisibility(View.VISIBLE);
                                }

                                if (mImgMode != null) {
                                    mImgMode.setVisibility(View.INVISIBLE);
                                }
                            } else {
                                if (mTxtSpeed != null) {
                                    mTxtSpeed.setVisibility(View.INVISIBLE);
                                }

                                if (mImgMode != null) {
                                    mImgMode.setVisibility(View.VISIBLE);
                                }
                            }

                            // Modes are 1-based: with five modes, mode 3 loads the icon of element
                            // 2, while mode 6 keeps the previously loaded image.
                            List<ProductModel.Mode> mList = Arrays.asList(MyApplication.getApplication().getmProductModel().getModes());
                            if (mMode <= 0) {
                                if(mImgMode != null) {
                                    Glide.with(MyApplication.getApplication()).load(R.mipmap.ic_iplay_close_mode_2)
                                            .placeholder(R.mipmap.ic_iplay_def_button).into(mImgMode);
                                }
                            } else if (mMode <= mList.size()) {
                                if(mImgMode != null) {
                                    Glide.with(MyApplication.getApplication()).load(mList.get(mMode - 1).getmIcon())
                                            .placeholder(R.mipmap.ic_iplay_def_button).into(mImgMode);
                                }
                            }
                        }
                    }
                    break;
                case WHAT_CLIMAX:
                    // Climax sets the flag, tells the callback, then starts the pulse;
                    // WHAT_HIDE_HEART below undoes all three.
                    mClimax = 1;
                    if (callback != null) {
                        callback.onShowHeart();
                    }
                    if(mImgHeart != null) {
                        startHeart(mImgHeart);
                    }
                    break;
                case WHAT_HIDE_HEART:
                    mClimax = 0;
                    if (callback != null) {
                        callback.onHideHeart();
                    }
                    if(mImgHeart != null) {
                        stopHeart(mImgHeart);
                    }
                    break;
            }
            return false;
        }
    });

    /**
     * Permission results from the float window library are only logged.
     */
    private final PermissionListener mPermissionListener = new PermissionListener() {
        @Override
        public void onSuccess() {
            LogUtil.e("onSuccess");
        }

        @Override
        public void onFail() {
            LogUtil.e("onFail");
        }
    };

    /**
     * The null check runs inside the class lock, so concurrent first calls create one instance.
     */
    public static RemoteFloatingManager getInstance() {
        synchronized (RemoteFloatingManager.class) {
            if (null == instance) {
                instance = new RemoteFloatingManager(MyApplication.getApplication());
            }
        }
        return instance;
    }

    public RemoteFloatingManager(Context context) {
        mContext = context;
    }

    /**
     * Builds a launcher-style intent aimed at RemotePlayActivity by class name;
     * FLAG_ACTIVITY_NEW_TASK is needed because the context passed in is the application context.
     */
    private void launchActivity(Context context) {
        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        launchIntent.setComponent(new ComponentName(mContext.getPackageName(), "com.melnotra.melnotra_zh.RemotePlayActivity"));
        //执行启动操作
        context.startActivity(launchIntent);
    }

    /**
     * Must be called before any Bluetooth or socket event reaches this object; both registrations
     * go through setters on the shared managers.
     */
    public void initListener() {
        BleManager.getInstance(mContext).setOnNotifyChangeListener_v2(this);
        SocketManager.getInstance().setOnSocketNotifyListener(this);

    }

    /**
     * type picks the initial display: 0 shows "0", 1 posts speed, 2 posts mode, 3 posts climax;
     * any other value leaves the layout's own defaults.
     */
    public void showFloatWindow(int type, int speed, int mode, int limitMax, int mVibreate, int mMusic) {
        this.limitMax = limitMax;
        this.mVibreate = mVibreate;
        this.mMusic = mMusic;
        // Each call inflates a fresh view and repoints the view fields, so the handler always
        // updates the latest window.
        mView = LayoutInflater.from(mContext).inflate(R.layout.popup_floating, null, false);
        mImgBg = mView.findViewById(R.id.popup_float_img_bg);
        mLayout = mView.findViewById(R.id.popup_float_layout);
        mImgMode = mView.findViewById(R.id.popup_float_img_mode);
        mTxtSpeed = mView.findViewById(R.id.popup_float_txt_speed);
        mImgHeart = mView.findViewById(R.id.popup_float_img_heart);
        // Mode icon and heart start hidden; the handler reveals them when a mode or climax message
        // arrives.
        mImgMode.setVisibility(View.INVISIBLE);
        mImgHeart.setVisibility(View.INVISIBLE);
        // A tap reopens the remote play screen and removes the overlay, which also detaches the
        // socket listener.
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchActivity(mContext);
                destroyFloatWindow();
            }
        });
        // Initial values go through mHandler rather than being set directly, so they follow the
        // same display rules as live updates.
        if (type == 0) {
            mTxtSpeed.setText("0");
        } else if (type == 1) {
            Message msg = new Message();
            msg.what = WHAT_SPEED;
            msg.arg1 = speed;
            mHandler.sendMessage(msg);
        } else if (type == 2) {
            Message msg = new Message();
            msg.what = WHAT_MODE;
            msg.arg1 = mode;
            mHandler.sendMessage(msg);
        } else if (type == 3) {
            mHandler.sendEmptyMessage(WHAT_CLIMAX);
        }

        // The window is 70dp wide and placed 6dp from the right edge; on a 1080px screen at
        // density 3 that gives x = 1080 − (210 + 18) = 852.
        Point point = MeasureUtil.getScreenSize(mContext);
        int width = MeasureUtil.dip2px(mContext, 70);
        int spacing = MeasureUtil.dip2px(mContext, 6);
        try {
            // Any window already holding the tag is destroyed first so the new one can be built
            // under the same tag.
            if (FloatWindow.get("remote_float_window") != null) {
                FloatWindow.destroy("remote_float_window");
            }
            FloatWindow.with(mContext)
                    .setView(mView)
                    .setTag("remote_float_window")
                    .setWidth(width)
                    .setHeight(MeasureUtil.dip2px(mContext, 100))
                    .setX(point.x - (width + spacing))
                    .setY(1, 0.3f)
                    .setMoveType(3, spacing, spacing)
                    .setMoveStyle(500, new BounceInterpolator())
                    .setFilter(false, RemotePlayActivity.class)
                    .setViewStateListener(mViewStateListener)
                    .setPermissionListener(mPermissionListener)
                    .setDesktopShow(true)
                    .build();
            // Failures while building or showing the window are printed and leave no window shown.
            FloatWindow.get("remote_float_window").show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void destroyFloatWindow() {
        // Clears the socket listener only when it is a RemoteFloatingManager, so a listener set by
        // another screen survives; the Bluetooth listener is left registered.
        if(SocketManager.getInstance().getOnSocketNotifyListener() instanceof RemoteFloatingManager){
            LogUtil.e("------------------清除回调------------------");
            SocketManager.getInstance().setOnSocketNotifyListener(null);
        }
        if (FloatWindow.get("remote_float_window") != null) {
            FloatWindow.destroy("remote_float_window");
        }
    }

    /**
     * Scales from 1 to 0.7 around the centre over 250ms, reversing endlessly, which gives a
     * heartbeat pulse.
     */
    private void startHeart(ImageView mViewHeart) {
        mViewHeart.setVisibility(View.VISIBLE);
        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0.7f, 1, 0.7f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(250);
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setRepeatCount(Animation.INFINITE);
        scaleAnimation.setRepeatMode(Animation.REVERSE);
        mViewHeart.startAnimation(scaleAnimation);
    }

    /**
     * Acts only on a visible heart; GONE hides it until startHeart makes it visible again.
     */
    private void stopHeart(ImageView mViewHeart) {
        if (mViewHeart.getVisibility() == View.VISIBLE) {
            mViewHeart.clearAnimation();
            mViewHeart.setVisibility(View.GONE);
        }
    }

    /**
     * data is a hex string, so "1e" parses to 30; a null or non-hex value throws, is caught, and
     * skips only that step.
     */
    private void initBleAAData(String cmd, String data) {
        switch (cmd) {
            case "03": //频率
                mHandler.sendEmptyMessage(WHAT_HIDE_HEART);
                try {
                    // "03" sends the unclamped value to the socket and then falls into "04"; for
                    // "c8" the socket gets 200 while the overlay shows 100.
                    int speed = Integer.valueOf(data, 16);
                    SocketManager.getInstance().setSpeed(speed);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // 不 break，继续按 04 刷新显示
            case "04":
                mHandler.sendEmptyMessage(WHAT_HIDE_HEART);
                try {
                    int speed = Integer.valueOf(data, 16);
                    // Clamps the display value to 0..100, so "ff" shows as 100.
                    speed = (speed > 100) ? 100 : (speed < 0)  ? 0 : speed;
                    Message msg = new Message();
                    msg.what = WHAT_SPEED;
                    msg.arg1 = speed;
                    mHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "05":
                mHandler.sendEmptyMessage(WHAT_HIDE_HEART);
                try {
                    // A mode from the device is forwarded to the socket and to the display.
                    int mode = Integer.valueOf(data, 16);
                    SocketManager.getInstance().setMode(mode);

                    Message msg = new Message();
                    msg.what = WHAT_MODE;
                    msg.arg1 = mode;
                    mHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // For products with climax set to 1, any "06" frame starts the heart regardless of
            // data; otherwise only type "sm2" treats data as a vibrate value and forwards it.
            case "06": // 插座的高潮数据是06，单独处理
                try {
                    if (MyApplication.getApplication().getmProductModel() != null) {
                        if (MyApplication.getApplication().getmProductModel().getClimax() == 1) {
                            // 高潮
                            mHandler.sendEmptyMessage(WHAT_CLIMAX);
                        } else {
                            if ("sm2".equals(MyApplication.getApplication().getmProductModel().getType())) {
                                int vibrate = Integer.valueOf(data, 16);
                                SocketManager.getInstance().setVibrateMode(vibrate);

                                Message msg = new Message();
                                msg.what = WHAT_VIBRATE;
                                msg.obj = vibrate;
                                mHandler.sendMessage(msg);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Mirrors initBleAAData with different codes: "03" only refreshes the displayed speed without
     * notifying the socket, "04" forwards the mode, and "06" posts the vibrate value without
     * forwarding it.
     */
    private void initBleCCData(String cmd, String data) {
        switch (cmd) {
            case "03": //频率
                mHandler.sendEmptyMessage(WHAT_HIDE_HEART);
                try {
                    int speed = Integer.valueOf(data, 16);
                    speed = (speed > 100) ? 100 : (speed < 0)  ? 0 : speed;
                    Message msg = new Message();
                    msg.what = WHAT_SPEED;
                    msg.arg1 = speed;
                    mHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "04": //模式
                mHandler.sendEmptyMessage(WHAT_HIDE_HEART);
                try {
                    int mode = Integer.valueOf(data, 16);
                    SocketManager.getInstance().setMode(mode);

                    Message msg = new Message();
                    msg.what = WHAT_MODE;
                    msg.arg1 = mode;
                    mHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "06": //震动
                try {
                    int vibrate = Integer.valueOf(data, 16);

                    Message msg = new Message();
                    msg.what = WHAT_VIBRATE;
                    msg.obj = vibrate;
                    mHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }


    @Override
    public void onNotifyChange_v2(String type, String cmd, String data) {
        if ("AA".equals(type)) {
            initBleAAData(cmd, data);
        } else if ("CA".equals(type) || "CC".equals(type)) {
            initBleCCData(cmd, data);
        }
        if (callback != null) {
            callback.onNotifyChange(type, cmd, data);
        }
    }

    @Override
    public void onOpen() {
        if (callback != null) {
            callback.OnOpen();
        }
    }

    @Override
    public void OnNotify(String s) {
        // Empty messages are dropped before logging or forwarding; anything else reaches the
        // callback as raw text before parsing.
        if (TextUtils.isEmpty(s)) {
            return;
        }
        LogUtil.e("OnNotify : 接收:" + s);
        if (callback != null) {
            callback.OnNotify(s);
        }

        // Malformed JSON or missing fields throw inside this block and are only printed.
        try {
            RemotePlayModel model = gson.fromJson(s, RemotePlayModel.class);
            // Only success equal to 1 is acted on, and a clientConnection of "1" ends processing.
            if (model.getSuccess() == 1) {
                if ("1".equals(model.getClientConnection())) {
                    return;
                }
                // An offline flag of "1" shuts the device down instead of applying any action.
                if ("1".equals(model.getOffline())) {
                    BleManager.getInstance(mContext).writeShutdown();
                } else {
                    if ("setSpeed".equals(model.getAction())) {
                        int setSpeed = model.getSpeed();
                        // Only the upper bound is enforced, and the same capped value drives both
                        // the display and the Bluetooth write.
                        setSpeed = setSpeed > limitMax ? limitMax : setSpeed;   //最大不能超过程序限制

                        Message msg = new Message();
                        msg.what = WHAT_SPEED;
                        msg.arg1 = setSpeed;
                        mHandler.sendMessage(msg);
                        BleManager.getInstance(mContext).writeSpeed(setSpeed);
                    } else if ("setPosition".equals(model.getAction())) {
                    } else if ("setMode".equals(model.getAction())) {
                        // Mode 0 means speed control, so mSpeed, the last speed the handler
                        // stored, is written back to the device.
                        int setModes = model.getMode(); //0-n ；0 为频率控制
                        if ("modes".equals(model.getType())) {
                            Message msg = new Message();
                            msg.what = WHAT_MODE;
                            msg.arg1 = setModes;
                            mHandler.sendMessage(msg);
                            if (setModes <= 0) {
                                BleManager.getInstance(mContext).writeSpeed(mSpeed);
                            } else {
                                // Writes the product's own command for the 1-based mode when the
                                // array has that many entries; otherwise it falls back to the
                                // numeric mode write.
                                if (MyApplication.getApplication().getmProductModel() != null && MyApplication.getApplication().getmProductModel().getModes() != null
                                        && MyApplication.getApplication().getmProductModel().getModes().length >= setModes) {
                                    BleManager.getInstance(mContext).writeData(MyApplication.getApplication().getmProductModel().getModes()[setModes - 1].getmCommand());
                                } else {
                                    BleManager.getInstance(mContext).writeSpeedMode(setModes);
                                }
                            }
                        } else if ("vibrations".equals(model.getType())) {
                            // 插座模式下，震动模式
                            mVibreate = setModes;
                            // Vibration 0 turns vibration off; positive values use the product's
                            // vibration command when present, else the numeric write.
                            if (mVibreate == 0) {
                                BleManager.getInstance(mContext).writeCloseVibrate();
                            } else {
                                if (MyApplication.getApplication().getmProductModel() != null && MyApplication.getApplication().getmProductModel().getVibrations() != null
                                        && MyApplication.getApplication().getmProductModel().getVibrations().length >= mVibreate) {
                                    BleManager.getInstance(mContext).writeData(MyApplication.getApplication().getmProductModel().getVibrations()[mVibreate - 1].getmCommand());
                                } else {
                                    BleManager.getInstance(mContext).writeVibrateMode(mVibreate);
                                }
                            }
                        }
                    } else if ("setClimax".equals(model.getAction())) {
                        // Climax requests are ignored unless the product supports climax; the
                        // device code then picks which open command is written.
                        if (MyApplication.getApplication().getmProductModel() != null && MyApplication.getApplication().getmProductModel().getClimax() == 1) {
                            mHandler.sendEmptyMessage(WHAT_CLIMAX);
                            if("1003".equals(MyApplication.getApplication().getDeviceCode())) {
                                BleManager.getInstance(mContext).writeOpenClimax();
                            } else {
                                BleManager.getInstance(mContext).writeOpenClimax01();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClosed(int i, String s) {
        if (callback != null) {
            callback.onClose();
        }
    }

    @Override
    public void onFailure(Throwable throwable, Response response) {
        destroyFloatWindow();
        if (callback != null) {
            callback.onClose();
        }
    }

    @Override
    public void onCodeNull() {
        if (callback != null) {
            callback.onCodeNull();
        }
    }

    private final ViewStateListener mViewStateListener = new ViewStateListener() {
        @Override
        public void onPositionUpdate(int x, int y) {
            Point point = MeasureUtil.getScreenSize(mContext);
            if (FloatWindow.get("remote_float_window") != null) {
                if (y < 0) {
                    FloatWindow.get("remote_float_window").updateY(0);
                } else if (y > point.y - MeasureUtil.dip2px(mContext, 115) - MeasureUtil.getStatusBarHeight(mContext) - MeasureUtil.dip2px(mContext, 6)) {
                    FloatWindow.get("remote_float_window").updateY(lastY);
                    return;
                }
                // Otherwise the reported y becomes the new fallback position.
                lastY = y;
            }
        }

        @Override
        public void onShow() {
            LogUtil.e("onShow()");
        }

        @Override
        public void onHide() {
            LogUtil.e("onHide()");
        }

        @Override
        public void onDismiss() {
            LogUtil.e("onDismiss()");
        }

        @Override
        public void onMoveAnimStart() {

        }

        @Override
        public void onMoveAnimEnd() {

        }

        @Override
        public void onBackToDesktop() {
            LogUtil.e("onBackToDesktop()");
        }
    };

    /**
     * Passing null stops forwarding; the overlay and device handling continue.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public int getLimitMax() {
        return limitMax;
    }

    /**
     * Changes the cap for later socket speeds only; speeds already written stay as sent.
     */
    public void setLimitMax(int limitMax) {
        this.limitMax = limitMax;
    }
}
