/*
 * Shows the current remote-play state (speed, mode icon, pulsing heart) in a draggable floating
 * overlay and relays commands between a socket connection and a Bluetooth device. Socket JSON
 * arrives in OnNotify, is clamped and posted to mHandler to update the overlay, and is written to
 * the device unless isReversal is set. Device notifications arrive in onNotifyChange_v2 and are
 * pushed back to SocketManager and the overlay. When registered through initSensor, the
 * accelerometer listener silences the device while the phone lies face down and replays the saved
 * speed, mode, vibration and music once it is upright again. Clients bind, call
 * FloatingBinder.getService and showFloatWindow, and receive events through Callback.
 */
package com.melnotra.melnotra_zh.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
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
import com.yhao.floatwindow.MoveType;
import com.yhao.floatwindow.PermissionListener;
import com.yhao.floatwindow.Screen;
import com.yhao.floatwindow.ViewStateListener;

import java.util.Arrays;
import java.util.List;

import okhttp3.Response;

public class FloatingWindowService extends Service implements SocketManager.OnSocketNotifyListener, BleManager.OnNotifyChangeListener_v2, SensorEventListener {
    /**
     * Parses each socket message into RemotePlayModel in OnNotify; it is built in onCreate, so it
     * exists before any bind can deliver a message.
     */
    public Gson gson;

    private FloatWindow floatWindow;
    /**
     * Overlay views assigned by showFloatWindow; they stay null until then, which is why every
     * handler case checks them before use.
     */
    private View mView;
    private ImageView mImgBg;
    private FrameLayout mLayout;
    private ImageView mImgMode;
    private TextView mTxtSpeed;
    private ImageView mImgHeart;

    /**
     * Cap on speeds received over the socket; it starts at 100 and is replaced by setLimitMax or
     * by the max argument of showFloatWindow. Speeds reported by the device are not capped by it.
     */
    private int limitMax = 100;
    /**
     * Last known state, replayed after a flip: a mode of 0 or less means plain speed, and a mode n
     * of 1 or more means modes[n-1] of the product.
     */
    private int mSpeed = 0;
    private int mMode = 0;
    private int mVibreate = 0;
    private int mMusic = 0;
    private int mClimax = 0;

    private SensorManager mSensorManager;
    private Sensor mSensor;

    /**
     * True while the phone is judged face down; socket commands still update the saved state and
     * the overlay, but nothing is written to the device.
     */
    private boolean isReversal = false;

    private FloatingBinder floatingBinder = new FloatingBinder();

    /**
     * May be null; every use checks it first.
     */
    private Callback callback;

    /**
     * Message codes posted to mHandler; arg1 carries the speed or mode value.
     */
    private final static int WHAT_SPEED = 1;
    private final static int WHAT_MODE = 2;
    private final static int WHAT_CLIMAX = 3;
    private final static int WHAT_HIDE_HEART = 4;
    private final static int WHAT_VIBRATE = 5;
    private final static int WHAT_MUSIC = 6;

    /**
     * Built without a looper, so it runs on the thread that creates the service, which for an
     * Android service is the main thread; every overlay change goes through it, whichever thread
     * posts the message. Returning false leaves the message open to Handler.handleMessage as well.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_SPEED:
                    mSpeed = msg.arg1;
                    // Any speed update clears the mode, so a later flip restore writes the speed
                    // and not a stale mode.
                    mMode = 0;
                    if (mImgMode != null) {
                        mImgMode.setVisibility(View.INVISIBLE);
                    }
                    if (mTxtSpeed != null) {
                        mTxtSpeed.setVisibility(View.VISIBLE);
                        mTxtSpeed.setText(String.valueOf(mSpeed));
                    }
                    break;
                case WHAT_MODE:
                    // Mode messages are dropped when the product has no modes, leaving mMode
                    // unchanged.
                    if (MyApplication.getApplication().getmProductModel() == null || MyApplication.getApplication().getmProductModel().getModes() == null || MyApplication.getApplication().getmProductModel().getModes().length <= 0) {
                        break;
                    }

                    mMode = msg.arg1;
                    if (mImgMode != null) {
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
                        List<ProductModel.Mode> mList = Arrays.asList(MyApplication.getApplication().getmProductModel().getModes());
                        // With three modes, mode 2 loads the icon of mList.get(1). Mode 0 loads
                        // the close-mode icon. Mode 5 is past the list, so the image is shown but
                        // keeps whatever it held before.
                        if (mMode <= 0) {
                            if (mImgMode != null) {
                                Glide.with(MyApplication.getApplication())
                                        .load(R.mipmap.ic_iplay_close_mode_2)
                                        .placeholder(R.mipmap.ic_iplay_def_button)
                                        .into(mImgMode);
                            }
                        } else if (mMode <= mList.size()) {
                            if (mImgMode != null) {
                                Glide.with(MyApplication.getApplication())
                                        .load(mList.get(mMode - 1).getmIcon())
                                        .placeholder(R.mipmap.ic_iplay_def_button)
                                        .into(mImgMode);
                            }
                        }
                    }
                    break;
                case WHAT_CLIMAX:
                    // Starts the pulse and tells the client; WHAT_HIDE_HEART below reverses both.
                    mClimax = 1;
                    if (callback != null) {
                        callback.onShowHeart();
                    }
                    if (mImgHeart != null) {
                        startHeart(mImgHeart);
                    }
                    break;
                case WHAT_HIDE_HEART:
                    mClimax = 0;
                    if (callback != null) {
                        callback.onHideHeart();
                    }
                    if (mImgHeart != null) {
                        stopHeart(mImgHeart);
                    }
                    break;
            }
            return false;
        }
    });

    /**
     * Creates the parser before any bind can deliver socket traffic.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        gson = new Gson();
    }

    /**
     * Socket events reach this service from the first bind on; the same binder object is returned
     * to every client.
     */
    @Override
    public IBinder onBind(Intent intent) {
        SocketManager.getInstance().setOnSocketNotifyListener(this);
        return floatingBinder;
    }

    /**
     * Unbinding removes the overlay, sends a shutdown write to the device and detaches the BLE
     * listeners, so the device is stopped when the last client unbinds.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        FloatWindow.destroy(TAG);
        BleManager.getInstance(this).writeShutdown();
        BleManager.getInstance(this).setOnNotifyChangeListener_v2(null);
        BleManager.getInstance(this).setOnConnectStateListener(null);
        return super.onUnbind(intent);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Affects only speeds received after the call; mSpeed is not re-clamped.
     */
    public void setLimitMax(int limitMax) {
        this.limitMax = limitMax;
    }

    /**
     * Uses SENSOR_DELAY_UI; on hardware without an accelerometer nothing is registered and flip
     * detection never runs.
     */
    private void initSensor() {
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (mSensor != null) {
            mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    /**
     * Shrinks the view to 70% about its centre over 250 ms and back, repeating until stopHeart
     * clears it.
     */
    private void startHeart(ImageView view) {
        view.setVisibility(View.VISIBLE);
        ScaleAnimation animation = new ScaleAnimation(1.0f, 0.7f, 1.0f, 0.7f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(250);
        animation.setFillAfter(true);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        view.startAnimation(animation);
    }

    /**
     * Does nothing when the heart is not visible, for example while it is still INVISIBLE from
     * showFloatWindow.
     */
    private void stopHeart(ImageView view) {
        if (view.getVisibility() == View.VISIBLE) {
            view.clearAnimation();
            view.setVisibility(View.GONE);
        }
    }

    /**
     * reversalTime holds the wall-clock second being counted; both counters are reset whenever a
     * reading falls in a new second.
     */
    private long reversalTime = 0;
    private int reversalCount = 0;
    private int recoverCount = 0;

    /**
     * Face down means z, the axis out of the screen, near minus gravity. Counters are incremented
     * and checked before the per-second reset at the end, so the first reading of a new second is
     * counted and then discarded. Flipping therefore needs four more face-down readings in that
     * same second: readings 2, 3, 4, 5 of second t give counts 1 to 4 and trip on the fifth.
     * Recovery works the same way with z above -1.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            long time = System.currentTimeMillis() / 1000;
            long tempTime = System.currentTimeMillis() / 1000;

            // Only -10 < z <= -9 counts as face down; a jolt to -10.5 or a tilt to -8 adds to
            // neither counter.
            if (z <= -9 && z > -10) {

                reversalCount++;
                if (reversalCount >= 4) {

                    recoverCount = 0;
                    // 判定为反转
                    if (!isReversal) {
                        // Acts once per flip: speed 0 now, vibration off after 100 ms, sound off
                        // after 200 ms, each on its own delayed post so the three writes go out in
                        // that order.
                        isReversal = true;

                        BleManager.getInstance(this).writeSpeed(0);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BleManager.getInstance(FloatingWindowService.this).writeCloseVibrate();
                            }
                        }, 100);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BleManager.getInstance(FloatingWindowService.this).writeCloseVoice();
                            }
                        }, 200);
                    }
                }
            } else if (z >= -1) { // 判断是否正常运动

                // z of exactly -1 enters the outer branch but counts nothing; readings between -9
                // and -1 count toward neither state.
                if (z > -1) {
                    recoverCount++;
                    if (recoverCount >= 4) {
                        //正常运动
                        reversalCount = 0;

                        // Replays the saved state. Mode 0 or less writes mSpeed. Mode 2 with four
                        // product modes writes modes[1].getmCommand(). Mode 6 with four modes
                        // falls back to writeSpeedMode(6).
                        if (isReversal) {
                            isReversal = false;
                            if (mMode <= 0) {
                                BleManager.getInstance(FloatingWindowService.this).writeSpeed(mSpeed);
                            } else {
                                if (MyApplication.getApplication().getmProductModel() != null && MyApplication.getApplication().getmProductModel().getModes() != null && MyApplication.getApplication().getmProductModel().getModes().length >= mMode) {
                                    BleManager.getInstance(FloatingWindowService.this).writeData(MyApplication.getApplication().getmProductModel().getModes()[mMode - 1].getmCommand());
                                } else {
                                    BleManager.getInstance(FloatingWindowService.this).writeSpeedMode(mMode);
                                }
                            }

                            // Vibration is restored 100 ms after speed or mode, and sound 200 ms
                            // after, when their saved values are above 0.
                            if (mVibreate > 0) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (MyApplication.getApplication().getmProductModel() != null && MyApplication.getApplication().getmProductModel().getVibrations() != null && MyApplication.getApplication().getmProductModel().getVibrations().length >= mVibreate) {
                                            BleManager.getInstance(FloatingWindowService.this).writeData(MyApplication.getApplication().getmProductModel().getVibrations()[mVibreate - 1].getmCommand());
                                        } else {
                                            BleManager.getInstance(FloatingWindowService.this).writeVibrateMode(mVibreate);
                                        }

                                    }
                                }, 100);
                            }

                            if (mMusic > 0) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        BleManager.getInstance(FloatingWindowService.this).writeOpenVoice();
                                    }
                                }, 200);
                            }
                        }
                    }
                }
            }

            // Starts a new one-second window, so readings spread over several seconds never add up
            // to a flip.
            if (reversalTime != tempTime) {
                reversalTime = tempTime;
                reversalCount = 0;
                recoverCount = 0;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Returned from onBind; clients reach the service and the overlay controls through it.
     */
    public class FloatingBinder extends Binder {

        public FloatingWindowService getService() {
            // When the socket reports a client connection of "1", the BLE listener is attached
            // here; each call repeats the same registration.
            if ("1".equals(SocketManager.getInstance().getClientConnection())) {
                initClientConnection();
            }
            return FloatingWindowService.this;
        }

        private void rotate(View view) {
            RotateAnimation animation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setInterpolator(new LinearInterpolator());
            animation.setDuration(3000);
            animation.setFillAfter(true);
            animation.setRepeatCount(Animation.INFINITE);
            view.startAnimation(animation);
        }

        /**
         * Opens RemotePlayActivity by explicit component; NEW_TASK is needed because the start
         * comes from a service context, not an activity.
         */
        private void launchActivity() {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_LAUNCHER);
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            home.setComponent(new ComponentName(getPackageName(), "com.melnotra.melnotra_zh.RemotePlayActivity"));
            startActivity(home);
        }

        /**
         * type selects the initial display: 0 shows "0", 1 posts speed, 2 posts mode, 3 starts the
         * heart; any other value leaves the layout's own text. The posted messages run later on
         * the handler's looper, after the views below are assigned.
         */
        public void showFloatWindow(Context context, int type, int speed, int mode, int max, int vibrate, int music) {

            limitMax = max;
            mVibreate = vibrate;
            mMusic = music;

            // A new view is inflated on each call and the fields are repointed to it, so handler
            // updates go to the newest overlay.
            mView = LayoutInflater.from(context).inflate(R.layout.popup_floating, null, false);
            mImgBg = (ImageView) mView.findViewById(R.id.popup_float_img_bg);
            mLayout = (FrameLayout) mView.findViewById(R.id.popup_float_layout);
            mImgMode = (ImageView) mView.findViewById(R.id.popup_float_img_mode);
            mTxtSpeed = (TextView) mView.findViewById(R.id.popup_float_txt_speed);
            mImgHeart = (ImageView) mView.findViewById(R.id.popup_float_img_heart);

            mImgMode.setVisibility(View.INVISIBLE);
            mImgHeart.setVisibility(View.INVISIBLE);

            // A tap opens the remote-play screen and removes the overlay.
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchActivity();
                    destroyFloatWindow();
                }
            });

            if (type == 0) {
                mTxtSpeed.setText("0");
            } else if (type == 1) {
                Message message = new Message();
                message.what = WHAT_SPEED;
                message.arg1 = speed;
                mHandler.sendMessage(message);
            } else if (type == 2) {
                Message message = new Message();
                message.what = WHAT_MODE;
                message.arg1 = mode;
                mHandler.sendMessage(message);
            } else if (type == 3) {
                mHandler.sendEmptyMessage(WHAT_CLIMAX);
            }

            // width + padding is 64 dp, so x puts the 70 dp window 6 dp past the right edge; on a
            // 1080 px screen at density 3, width 210 and padding -18 give x = 888, spanning 888 to
            // 1098. y starts at 30% of the screen height.
            Point size = MeasureUtil.getScreenSize(context);

            int width = MeasureUtil.dip2px(context, 70);
            int padding = MeasureUtil.dip2px(context, -6);

            try {
                // Any earlier overlay under TAG is removed before a new one is built with the same
                // tag.
                if (FloatWindow.get(TAG) != null) {
                    FloatWindow.destroy(TAG);
                }
                FloatWindow
                        .with(getApplicationContext())
                        .setView(mView)
                        .setTag(TAG)
                        .setWidth(width)
                        .setHeight(MeasureUtil.dip2px(context, 100))
                        .setX(size.x - (width + padding))
                        .setY(Screen.height, 0.3f)
                        .setMoveType(MoveType.slide, padding, padding)
                        .setMoveStyle(500, new BounceInterpolator())
                        .setFilter(false, RemotePlayActivity.class)
                        .setViewStateListener(mViewStateListener)
                        .setPermissionListener(mPermissionListener)
                        .setDesktopShow(true)
                        .build();
                FloatWindow.get(TAG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Safe to call when no overlay exists, because the tag is looked up first.
         */
        public void destroyFloatWindow() {
            LogUtil.e("destroyFloatWindow()");

            if (FloatWindow.get(TAG) != null) {
                FloatWindow.destroy(TAG);
            }
        }

    }

    /**
     * Key under which the overlay is built, looked up and destroyed, including from onUnbind.
     */
    private final static String TAG = "remote_float_window";

    /**
     * Both outcomes are only logged; a denied overlay permission changes no state here.
     */
    private PermissionListener mPermissionListener = new PermissionListener() {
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
     * Last y the drag handler accepted, used to pull the window back when it goes too low.
     */
    private int lastY = 0;

    private ViewStateListener mViewStateListener = new ViewStateListener() {
        @Override
        public void onPositionUpdate(int x, int y) {
            Point screenSize = MeasureUtil.getScreenSize(FloatingWindowService.this);

            if (FloatWindow.get(TAG) != null) {
                if (y < 0) {
                    FloatWindow.get(TAG).updateY(0);
                } else if (y > screenSize.y - MeasureUtil.dip2px(FloatingWindowService.this, 115)
                        - MeasureUtil.getStatusBarHeight(FloatingWindowService.this)
                        - MeasureUtil.dip2px(FloatingWindowService.this, 6)) {
                    FloatWindow.get(TAG).updateY(lastY);
                    return;
                }

                lastY = y;
            }

        }

        // The other overlay state events need no handling here.
        @Override
        public void onShow() {

        }

        @Override
        public void onHide() {

        }

        @Override
        public void onDismiss() {

        }

        @Override
        public void onMoveAnimStart() {

        }

        @Override
        public void onMoveAnimEnd() {

        }

        @Override
        public void onBackToDesktop() {

        }
    };

    /**
     * Attaches this service as the v2 BLE notification listener; reached from getService and from
     * a socket message with clientConnection "1".
     */
    private void initClientConnection() {
        // 蓝牙监听
        BleManager.getInstance(this).setOnNotifyChangeListener_v2(this);
    }

    @Override
    public void onOpen() {
        if (callback != null) {
            callback.OnOpen();
        }
    }

    /**
     * The raw text goes to the client first, even if it later fails to parse. Parsing, missing
     * fields or a null model throw, and the exception is printed and swallowed. Messages without
     * success == 1 are ignored, and the clientConnection and offline flags return early, so any
     * action in the same message is skipped.
     */
    @Override
    public void OnNotify(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }

        LogUtil.e("OnNotify : 接收:" + message);

        if (callback != null) {
            callback.OnNotify(message);
        }

        try {
            RemotePlayModel model = gson.fromJson(message, RemotePlayModel.class);
            if (model.getSuccess() == 1) { // 成功
                if ("1".equals(model.getClientConnection())) { // 蓝牙监听
                    initClientConnection();
                    return;
                }

                if ("1".equals(model.getOffline())) {  // 断开蓝牙
                    BleManager.getInstance(this).writeShutdown();
                    return;
                }

                if ("setSpeed".equals(model.getAction())) {
                    // With limitMax 60, a requested 80 becomes 60 on both the overlay and the
                    // device; no lower bound is applied here.
                    int speed = model.getSpeed();
                    if (speed > limitMax) {
                        speed = limitMax;
                    }
                    Message msg = new Message();
                    msg.what = WHAT_SPEED;
                    msg.arg1 = speed;
                    mHandler.sendMessage(msg);

                    // 通知蓝牙调节速度
                    if (!isReversal) {
                        // Skipped while face down; the handler still records mSpeed, so the new
                        // speed is what gets replayed on recovery.
                        BleManager.getInstance(this).writeSpeed(speed);
                    }
                } else if ("setMode".equals(model.getAction())) {
                    // The mode field carries either a speed mode or a vibration mode, depending on
                    // type.
                    int speedMode = model.getMode();

                    if ("modes".equals(model.getType())) {
                        Message msg = new Message();
                        msg.what = WHAT_MODE;
                        msg.arg1 = speedMode;
                        mHandler.sendMessage(msg);

                        // 通知蓝牙调节速度模式
                        if (!isReversal) {
                            // Uses speedMode directly, since mMode is only set once the posted
                            // message runs; a mode of 0 or less returns the device to the saved
                            // plain speed.
                            if (speedMode <= 0) {
                                BleManager.getInstance(this).writeSpeed(mSpeed);
                            } else {
                                if (MyApplication.getApplication().getmProductModel() != null && MyApplication.getApplication().getmProductModel().getModes() != null && MyApplication.getApplication().getmProductModel().getModes().length >= speedMode) {
                                    BleManager.getInstance(this).writeData(MyApplication.getApplication().getmProductModel().getModes()[speedMode - 1].getmCommand());
                                } else {
                                    BleManager.getInstance(this).writeSpeedMode(speedMode);
                                }
                            }
                        }
                    } else if ("vibrations".equals(model.getType())) {
                        // Saved even while face down so recovery replays it; 0 turns vibration
                        // off, and other values pick the product command or the generic mode
                        // write, as with speed modes.
                        mVibreate = speedMode;
                        // 通知蓝牙调节震动模式
                        if (!isReversal) {
                            if (speedMode == 0) {
                                BleManager.getInstance(this).writeCloseVibrate();
                            } else {
                                if (MyApplication.getApplication().getmProductModel() != null && MyApplication.getApplication().getmProductModel().getVibrations() != null && MyApplication.getApplication().getmProductModel().getVibrations().length >= mVibreate) {
                                    BleManager.getInstance(this).writeData(MyApplication.getApplication().getmProductModel().getVibrations()[mVibreate - 1].getmCommand());
                                } else {
                                    BleManager.getInstance(this).writeVibrateMode(mVibreate);
                                }
                            }
                        }
                    }
                } else if ("setPosition".equals(model.getAction())) {
                    // position updates are ignored
                } else if ("setClimax".equals(model.getAction())) {
                    // Climax is acted on only when the product's climax flag is 1; the device code
                    // decides which of the two climax writes is sent.
                    if (MyApplication.getApplication().getmProductModel() != null && MyApplication.getApplication().getmProductModel().getClimax() == 1) {
                        mHandler.sendEmptyMessage(WHAT_CLIMAX);

                        // 高潮
                        if (!isReversal) {
                            if ("1003".equals(MyApplication.getApplication().getDeviceCode())) {
                                BleManager.getInstance(this).writeOpenClimax();
                            } else {
                                BleManager.getInstance(this).writeOpenClimax01();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both a normal close and a failure report onClose, so the client cannot tell them apart.
     */
    @Override
    public void onClosed(int i, String s) {
        if (callback != null) {
            callback.onClose();
        }
    }

    @Override
    public void onFailure(Throwable throwable, Response response) {
        if (callback != null) {
            callback.onClose();
        }
    }

    /**
     * Forwards the socket listener's onCodeNull event to the client unchanged.
     */
    @Override
    public void onCodeNull() {
        if (callback != null) {
            callback.onCodeNull();
        }
    }

    @Override
    public void onNotifyChange_v2(String mac, String command, String value) {
        if (callback != null) {
            callback.onNotifyChange(command, value);
        }

        switch (command) {
            case "06": // 高潮
                try {
                    if (MyApplication.getApplication().getmProductModel() != null) {
                        if (MyApplication.getApplication().getmProductModel().getClimax() == 1) {
                            mHandler.sendEmptyMessage(WHAT_CLIMAX);
                        } else if ("sm2".equals(MyApplication.getApplication().getmProductModel().getType()) || "CC_SM2".equals(MyApplication.getApplication().getmProductModel().getType())) {
                            int intValue = Integer.valueOf(value, 16);
                            SocketManager.getInstance().setVibrateMode(intValue);

                            Message msg = new Message();
                            msg.what = WHAT_VIBRATE;
                            msg.obj = intValue;
                            mHandler.sendMessage(msg);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "03":
            case "04":
                mHandler.sendEmptyMessage(WHAT_HIDE_HEART);
                try {
                    int intValue = Integer.valueOf(value, 16);

                    if (intValue > 100) {
                        intValue = 100;
                    } else if (intValue < 0) {
                        intValue = 0;
                    }
                    SocketManager.getInstance().setSpeed(intValue);

                    Message msg = new Message();
                    msg.what = WHAT_SPEED;
                    msg.arg1 = intValue;
                    mHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "05":
                mHandler.sendEmptyMessage(WHAT_HIDE_HEART);
                try {
                    int intValue = Integer.valueOf(value, 16);
                    SocketManager.getInstance().setMode(intValue);

                    Message msg = new Message();
                    msg.what = WHAT_MODE;
                    msg.arg1 = intValue;
                    mHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Client-side hooks: socket open, raw socket text, close or failure, code-null, device
     * notifications, and heart show and hide; the heart calls come from mHandler's thread.
     */
    public interface Callback {
        void OnOpen();

        void OnNotify(String message);

        void onClose();

        void onCodeNull();

        void onNotifyChange(String command, String value);

        void onShowHeart();

        void onHideHeart();
    }
}
