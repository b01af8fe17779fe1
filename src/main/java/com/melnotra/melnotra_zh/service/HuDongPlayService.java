package com.melnotra.melnotra_zh.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.Gson;
import com.melnotra.melnotra_zh.ControlAcceptActivity2;
import com.melnotra.melnotra_zh.ControlSponsorActivity2;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.db.DBMessageUtil;
import com.melnotra.melnotra_zh.floating.FloatBase;
import com.melnotra.melnotra_zh.floating.FloatManager;
import com.melnotra.melnotra_zh.http.HttpModel;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.http.SocketManager;
import com.melnotra.melnotra_zh.manager.RemoteFloatingManager;
import com.melnotra.melnotra_zh.model.SocketProductModel;
import com.melnotra.melnotra_zh.model.SocketSpeedModel;
import com.melnotra.melnotra_zh.observer.AppBackgroundUtil;
import com.melnotra.melnotra_zh.utils.AppManager;
import com.melnotra.melnotra_zh.utils.CacheUtil;
import com.melnotra.melnotra_zh.utils.CheckUtil;
import com.melnotra.melnotra_zh.utils.Constans;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.melnotra.melnotra_zh.utils.ToastUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import okhttp3.ResponseBody;

/**
 * Session state lives in instance fields that the binder reads and writes directly. Only the two
 * connection flags are static, so other classes can query them without binding.
 */
public class HuDongPlayService extends Service {

    /**
     * Created in onCreate and set to null in onDestroy. The timeout and receiver paths check it
     * before calling exit, so an event that arrives after destruction does nothing.
     */
    private HuDongBinder mBinder;
    private static final int WHAT_NO_ANSWER = 1;
    /**
     * Filled from the start intent. getStringExtra returns null for an extra that was not put, so
     * an overload that omits headIcon or gameToken overwrites the earlier value with null.
     */
    private String name = "", headIcon = "";
    /**
     * type 0 is the sponsor and 1 the acceptor. msgId names the invitation; once a connection is
     * confirmed, its local message row is updated and the id is handed to the socket manager.
     */
    private int type = 0, msgId = 0;
    private String gameToken = "";
    private Gson mGson;
    private RetrofitRequest baseRequest;
    /**
     * Last speed the peer requested, kept before it is clamped to mSafeMax.
     */
    private int mSpeed = 0;
    /**
     * Upper bound for peer speed requests. For example, a request of 150 with this at 100 writes
     * 100 to the device.
     */
    private int mSafeMax = 100;
    /**
     * Same cap as mSafeMax, applied to peer vibration requests.
     */
    private int mVibrateSafeMax = 100;
    private boolean mServerSwitch = false;
    /**
     * The floating window is created lazily by showFloatWindow and released by destroyFloatWindow.
     * isShowing records whether the window is wanted, so a product-info broadcast rebuilds it only
     * while that flag is true.
     */
    private FloatBase mFloatBase;
    private boolean isShowing = false;

    private SocketProductModel mSocketProductModel;
    private OnServiceNotifyListener mOnServiceNotifyListener;

    /**
     * Set to 1 only by a socket message confirming the connection. Reset to 0 on destroy, on peer
     * offline and on socket errors.
     */
    private static int mClientConnection = 0;//0:未连接，1：已连接
    private static int mServerConnection = 0;//0:未连接，1：已连接

    /**
     * 60 000 ms. If neither connection flag is confirmed within this time, the session ends.
     */
    private int TIME_NO_ANSWER = 1000 * 60;
    /**
     * Created while the service is constructed, which Android does on the main thread, so the
     * timeout runs there too.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Fires only if no connection message removed it first: shows a toast, then tears the
            // session down through the binder.
            if (msg.what == WHAT_NO_ANSWER) {
                ToastUtil.showShortToast(HuDongPlayService.this, LanguageUtil.getLanguageByKey(HuDongPlayService.this, "otherNotReceive"));
                if (mBinder != null) {
                    mBinder.exit();
                }
            }
            return false;
        }
    });

    /**
     * 启动服务
     * 0：发起方
     * 1: 接受方
     */
    public static void startService(Context context, int type, int msgId, String name) {
        Intent intent = new Intent(context, HuDongPlayService.class);
        intent.putExtra("type", type);
        intent.putExtra("msgId", msgId);
        intent.putExtra("name", name);
        context.startService(intent);
    }

    public static void startService(Context context, int type, int msgId, String name, String gameToken) {
        Intent intent = new Intent(context, HuDongPlayService.class);
        intent.putExtra("type", type);
        intent.putExtra("msgId", msgId);
        intent.putExtra("name", name);
        intent.putExtra("gameToken", gameToken);
        context.startService(intent);
    }

    /**
     * The only overload that also passes headIcon.
     */
    public static void startService(Context context, int type, int msgId, String name, String headIcon, String gameToken) {
        Intent intent = new Intent(context, HuDongPlayService.class);
        intent.putExtra("type", type);
        intent.putExtra("msgId", msgId);
        intent.putExtra("name", name);
        intent.putExtra("headIcon", headIcon);
        intent.putExtra("gameToken", gameToken);
        context.startService(intent);
    }

    /**
     * 停止服务
     */
    public static void stopService(Context context) {
        Intent intent = new Intent(context, HuDongPlayService.class);
        context.stopService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mGson = new Gson();
        baseRequest = new RetrofitRequest();
        mBinder = new HuDongBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.e("Service OnDestroy()");
        mBinder = null;
        mClientConnection = 0;
        mServerConnection = 0;
        unregisterReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Registration happens on each start command, before the intent is read, so broadcasts are
        // handled from the first invitation onward.
        registerReceiver();

        // A sticky restart by the system delivers a null intent. In that case the fields keep
        // their values, and no screen or timer is started.
        if (intent != null) {
            type = intent.getIntExtra("type", 0);
            msgId = intent.getIntExtra("msgId", 0);
            name = intent.getStringExtra("name");
            headIcon = intent.getStringExtra("headIcon");
            gameToken = intent.getStringExtra("gameToken");
            //服务还在时来了新邀请：重新计 60 秒，上一个邀请的计时作废
            mHandler.removeMessages(WHAT_NO_ANSWER);

            // Sponsor path: the remote floating window is removed before the sponsor screen opens.
            // NEW_TASK is needed because the activity is started from a service context, not an
            // activity. A type other than 0 or 1 only updates the fields.
            if (type == 0) {
                RemoteFloatingManager.getInstance().destroyFloatWindow();
                Intent intent1 = new Intent(HuDongPlayService.this, ControlSponsorActivity2.class);
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent1);
                mHandler.sendEmptyMessageDelayed(WHAT_NO_ANSWER, TIME_NO_ANSWER);
            } else if (type == 1) {
                Intent intent1 = new Intent(HuDongPlayService.this, ControlAcceptActivity2.class);
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent1);
                mHandler.sendEmptyMessageDelayed(WHAT_NO_ANSWER, TIME_NO_ANSWER);
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, which is why
        // the null-intent case above can occur.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (mBinder != null) {
            return mBinder;
        }
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Does nothing unless a WebSocket exists. Otherwise it calls the socket manager's close and
     * then closeSocket, in that order.
     */
    private void closeSocket() {
        if (SocketManager.getInstance().getWebSocket() != null) {
            LogUtil.e("WebSocket 发送：关闭");
            SocketManager.getInstance().close();
            SocketManager.getInstance().closeSocket();
        }
    }

    /**
     * The catch absorbs the exception Android throws when the receiver was never registered, for
     * example when the service is destroyed without having been started.
     */
    private void unregisterReceiver() {
        try {
            unregisterReceiver(mReceiver);
            LogUtil.e("unregisterReceiver()");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * RECEIVER_NOT_EXPORTED keeps other apps from delivering these three actions to the receiver.
     */
    private void registerReceiver() {
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("com.melnotra.melnotra_zh.action.product_info");
        iFilter.addAction("com.melnotra.melnotra_zh.action.ble.rece.data");
        iFilter.addAction("com.melnotra.melnotra_zh.action.receiver_socket_notify");
        registerReceiver(mReceiver, iFilter, Context.RECEIVER_NOT_EXPORTED);
        LogUtil.e("registerReceiver()");
    }

    /**
     * In-process binder handed to bound screens. Its getters and setters touch the outer service
     * fields directly, so screens, the receiver and socket handling all share one copy of the
     * session state.
     */
    public class HuDongBinder extends Binder {

        public boolean isServerSwitch() {
            return mServerSwitch;
        }

        public void setServerSwitch(boolean severSwitch) {
            mServerSwitch = severSwitch;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            HuDongPlayService.this.name = name;
        }

        public String getHeadIcon() {
            return headIcon;
        }

        public void setHeadIcon(String headIcon) {
            HuDongPlayService.this.headIcon = headIcon;
        }

        public String getGameToken() {
            return gameToken;
        }

        public void setGameToken(String gameToken) {
            HuDongPlayService.this.gameToken = gameToken;
        }

        public int getMsgId() {
            return msgId;
        }

        public void setMsgId(int msgId) {
            HuDongPlayService.this.msgId = msgId;
        }

        /**
         * The value set here caps later peer speed requests in initSocketData. setVibrateSafeMax
         * does the same for vibration.
         */
        public void setSafeMax(int max) {
            mSafeMax = max;
        }

        public int getSafeMax() {
            return mSafeMax;
        }

        public void setVibrateSafeMax(int max) {
            mVibrateSafeMax = max;
        }

        public int getVibrateSafeMax() {
            return mVibrateSafeMax;
        }

        /**
         * Replaced on each connection message. Read-only socket updates then change fields on this
         * same object.
         */
        public SocketProductModel getSocketProductModel() {
            return mSocketProductModel;
        }

        public void setSocketProductModel(SocketProductModel model) {
            mSocketProductModel = model;
        }

        /**
         * Holds a single listener; setting a new one replaces the old one. It is called only when
         * a connection is confirmed.
         */
        public void setOnServiceNotifyListener(OnServiceNotifyListener commandListener) {
            mOnServiceNotifyListener = commandListener;
        }
    

        /**
         * 控制方点击接受按钮
         */
        public void controlAccept() {
            LogUtil.e("controlAccept()");
            RemoteFloatingManager.getInstance().destroyFloatWindow();
            if (!TextUtils.isEmpty(gameToken)) {
                SocketManager.getInstance().setGameToken(gameToken);
                SocketManager.getInstance().connSocket(4);
            }
        }

        /**
         * 消息操作
         * 1:delete 删除，2:revoke 撤销，3:revoked 被对方撤销，4:rejectRP 不接受，5:rejected 被对方不接受
         */
        public void msgAction(int msgId, int type) {
            String token = (String) SharedPreferencesUtil.get(HuDongPlayService.this, "token");
            String action = "";
            if (type == 1) {
                action = "delete";
            } else if (type == 2) {
                action = "revoke";
            } else if (type == 3) {
                action = "revoked";
            } else if (type == 4) {
                action = "rejectRP";
            } else if (type == 5) {
                action = "rejected";
            } else {
                return;
            }
            // The request runs on the IO scheduler and its result is delivered on the main thread.
            // Nothing further is done with a successful response.
            baseRequest.getApi().msgAction(token, msgId, action).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new RxSubscribe<HttpModel>(HuDongPlayService.this, null, false) {
                @Override
                protected void onSuccess(HttpModel model) {
                    if (model.getSuccess() != 1) {
                        return;
                    }
                }
            });
        }

        /**
         * If both flags are 1, the client flag wins and the sponsor screen opens. With neither
         * flag set, nothing opens.
         */
        private void launchActivity() {
            Intent intent = null;
            if (mClientConnection == 1) {
                intent = new Intent(HuDongPlayService.this, ControlSponsorActivity2.class);
            } else if (mServerConnection == 1) {
                intent = new Intent(HuDongPlayService.this, ControlAcceptActivity2.class);
            }
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }

        /**
         * isShowing is cleared before anything else, so a product-info broadcast that arrives
         * later does not bring the window back.
         */
        public void destroyFloatWindow() {
            LogUtil.e("准备清除悬浮窗");
            isShowing = false;
            if (mFloatBase != null) {
                LogUtil.e("清除悬浮窗");
                mFloatBase.destroy();
                mFloatBase = null;
            }
        }

        /**
         * The window is created only when none exists. Its kind comes from the current product
         * type, or "" when there is no product model. It is then filled with the device's current
         * values before being shown, so it opens showing the latest state.
         */
        public void showFloatWindow() {
            isShowing = true;
            if (mFloatBase == null) {
                String floatType = "";
                if (MyApplication.getApplication().getmProductModel() != null) {
                    floatType = MyApplication.getApplication().getmProductModel().getType();
                }
                mFloatBase = FloatManager.getFloat(HuDongPlayService.this, floatType, "hudong_float_window", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogUtil.e("BleManager 点击悬浮窗");
                        // Taps are ignored while the app is in the background. In the foreground,
                        // a tap reopens the session screen and removes the window.
                        if (!AppBackgroundUtil.isAppBackground()) {
                            launchActivity();
                            destroyFloatWindow();
                        }
                    }
                });
            }
            initBleFloatData();
            if (mFloatBase != null) {
                mFloatBase.show();
            }
        }


        /**
         * Teardown order: finish both session screens, close the socket, send the device shutdown
         * 100 ms later, remove the window, drop pending timeout messages, then stop the service.
         */
        public void exit() {
            LogUtil.e("Service exit()");
            AppManager.getInstance().finishActivity(ControlSponsorActivity2.class);
            AppManager.getInstance().finishActivity(ControlAcceptActivity2.class);
            closeSocket();
            //延迟100毫秒关闭设备
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    BleManager.getInstance(HuDongPlayService.this).writeShutdown();
                }
            }, 100);
            destroyFloatWindow();

            // This clears only mHandler's queue. The delayed shutdown was posted to a separate
            // Handler, so it still runs after the service stops.
            mHandler.removeCallbacksAndMessages(null);
            stopSelf();
        }

    }

    /**
     * Runs on the main thread, the default for a receiver registered without its own handler, so
     * it is serialized with the timeout handler and binder calls made from the UI.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melnotra.melnotra_zh.action.product_info".equals(action)) {
                if (mBinder != null) {
                    //24：悬浮窗权限
                    if (CheckUtil.checkOp(HuDongPlayService.this, 24) == 0) {
                        // The window is destroyed and recreated rather than refreshed, because
                        // showFloatWindow picks the window kind from the product type only when it
                        // creates the window. Nothing happens unless checkOp returns 0 and the
                        // window is wanted.
                        if (isShowing) {
                            mBinder.destroyFloatWindow();
                            mBinder.showFloatWindow();
                        }
                    }
                }
            } else if ("com.melnotra.melnotra_zh.action.ble.rece.data".equals(action)) {
                // bleType selects the parser: "AA" goes to initBleAAData, "CA" or "CC" to
                // initBleCCData, and any other type is ignored. bleData0 is the register code and
                // bleData1 the hex value.
                final String bleType = intent.getStringExtra("bleType");
                String bleData0 = intent.getStringExtra("bleData0");
                final String bleData1 = intent.getStringExtra("bleData1");
                LogUtil.e("蓝牙广播数据接收：" + bleType + ", data0:" + bleData0 + ", data1:" + bleData1);
                if ("AA".equals(bleType)) {
                    initBleAAData(bleData0, bleData1);
                } else if ("CA".equals(bleType) || "CC".equals(bleType)) {
                    initBleCCData(bleType, bleData0, bleData1);
                }
            } else if ("com.melnotra.melnotra_zh.action.receiver_socket_notify".equals(action)) {
                // A missing extra defaults to -1 and is handled like any other nonzero code,
                // ending the session.
                int socket_error = intent.getIntExtra("socket_error", -1);//0:接收成功，其他值视为错误
                String strSocket = intent.getStringExtra("socket_data");
                initSocketData(socket_error, strSocket);
            }
        }
    };


    /**
     * Nothing happens when no device is connected. Otherwise each stored device value is copied
     * into the window.
     */
    private void initBleFloatData() {
        if (BleManager.getInstance(HuDongPlayService.this).getmConnBleDevice() != null) {
            //速度运行模式
            if (BleManager.getInstance(HuDongPlayService.this).getmConnBleDevice().getRunMode() == 0) {
                if (mFloatBase != null) {
                    mFloatBase.refreshFloatRunMode(0);
                }
            } else {
                //手动模式
                if (mFloatBase != null) {
                    mFloatBase.refreshFloatRunMode(1);
                }
            }
            if (mFloatBase != null) {
                mFloatBase.refreshFloatSpeedUI(BleManager.getInstance(HuDongPlayService.this).getmConnBleDevice().getSpeed());
            }
            if (mFloatBase != null) {
                mFloatBase.refreshFloatModeUI(BleManager.getInstance(HuDongPlayService.this).getmConnBleDevice().getMode());
            }
            if (mFloatBase != null) {
                mFloatBase.refreshFloatVibrateUI(BleManager.getInstance(HuDongPlayService.this).getmConnBleDevice().getVibration());
            }
            if (mFloatBase != null) {
                mFloatBase.refreshFloatVibrateModeUI(BleManager.getInstance(HuDongPlayService.this).getmConnBleDevice().getVibrationMode());
            }
            // The stored start position is read first because the stop position falls back to it.
            int startPosition = BleManager.getInstance(HuDongPlayService.this).getmConnBleDevice().getStartPosition();
            if (mFloatBase != null) {
                mFloatBase.refreshFloatStartPosition(startPosition);
            }
            // A stop position of 0 or less is shown as start plus
            // Constans.start_stop_position_diff. For example, start 10 and stop 0 display start 10
            // and stop 10 plus that difference.
            int stopPosition = BleManager.getInstance(HuDongPlayService.this).getmConnBleDevice().getStopPosition();
            if (mFloatBase != null) {
                mFloatBase.refreshFloatStopPosition(stopPosition <= 0 ? startPosition + Constans.start_stop_position_diff : stopPosition);
            }
            if (mFloatBase != null) {
                mFloatBase.refreshFloatSmooth(BleManager.getInstance(HuDongPlayService.this).getmConnBleDevice().getSmoothness());
            }
            if (mFloatBase != null) {
                mFloatBase.refreshFloatPosition(BleManager.getInstance(HuDongPlayService.this).getmConnBleDevice().getPosition());
            }
            // The music state is shown only for products whose music flag is 1.
            if (MyApplication.getApplication().getmProductModel() != null && MyApplication.getApplication().getmProductModel().getMusic() == 1) {
                if (mFloatBase != null) {
                    mFloatBase.refreshFloatMusicUI(BleManager.getInstance(HuDongPlayService.this).getmConnBleDevice().getMusic());
                }
            }
        }
    }

    /**
     * Handles "AA" frames. data is parsed as hex, so "1E" becomes 30. A null or non-hex value, or
     * a null head (which makes the switch throw), ends in the catch, and nothing is forwarded.
     * Every socket call here passes 1 as its second argument.
     */
    private void initBleAAData(String head, String data) {
        try {
            int value = Integer.parseInt(data, 16);

            switch (head) {
                // With the climax flag set, register "06" only updates the climax display.
                // Otherwise it is forwarded as a vibration mode only for product type "sm2"; for
                // other products nothing happens.
                case "06":
                    //震动模式
                    if (MyApplication.getApplication().getmProductModel() == null) {
                        return;
                    }
                    if (MyApplication.getApplication().getmProductModel().getClimax() == 1) {
                        //点击高潮
                        if (mFloatBase != null) {
                            mFloatBase.refreshFloatClimaxUI(value);
                        }
                    } else {
                        if ("sm2".equals(MyApplication.getApplication().getmProductModel().getType())) {
                            //震动模式
                            SocketManager.getInstance().setVibrateMode(value, 1);
                            if (mFloatBase != null) {
                                mFloatBase.refreshFloatVibrateModeUI(value);
                            }
                        }
                    }
                    break;
                case "05":
                    //模式
                    SocketManager.getInstance().setMode(value, 1);
                    if (mFloatBase != null) {
                        mFloatBase.refreshFloatModeUI(value);
                    }
                    break;
                // In "AA" frames both "03" and "04" carry speed, whereas in "CA"/"CC" frames "04"
                // is the mode register.
                case "03":
                case "04":
                    //速度
                    SocketManager.getInstance().setSpeed(value, 1);
                    if (mFloatBase != null) {
                        mFloatBase.refreshFloatSpeedUI(value);
                    }
                    break;
                // The power key only updates the window and is not sent to the peer.
                case "02":
                    //电源按键
                    if (mFloatBase != null) {
                        mFloatBase.refreshFloatShutdown();
                    }
                    break;
                // Music state is shown only when the product supports music, and it is never
                // forwarded.
                case "07":
                    //点击音乐
                    if (MyApplication.getApplication().getmProductModel() == null) {
                        return;
                    }
                    if (MyApplication.getApplication().getmProductModel().getMusic() == 1) {
                        if (mFloatBase != null) {
                            mFloatBase.refreshFloatMusicUI(value);
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles "CA" and "CC" frames with the same hex parsing and catch-all as initBleAAData. Every
     * socket call passes 1 as its second argument.
     */
    private void initBleCCData(String type, String head, String data) {
        try {
            int value = Integer.parseInt(data, 16);
            switch (head) {
                // The live stroke position is forwarded and shown.
                case "0A":
                    //行程同步
                    SocketManager.getInstance().setStrokeNow(value, 1);
                    if (mFloatBase != null) {
                        mFloatBase.refreshFloatPosition(value);
                    }
                    break;
                case "09":
                    //调节平顺
                    if (mFloatBase != null) {
                        mFloatBase.refreshFloatSmooth(value);
                    }
                    break;
                // setStroke always receives both ends. A new stop position is paired with the
                // device's stored start, and a new start (register "07") with the stored stop. If
                // no device is connected, the lookup throws and the catch skips the frame.
                case "08":
                    //调节终点
                    int startPosition = BleManager.getInstance(HuDongPlayService.this).getmConnBleDevice().getStartPosition();
                    SocketManager.getInstance().setStroke(startPosition, value, 1);
                    if (mFloatBase != null) {
                        mFloatBase.refreshFloatStopPosition(value);
                    }
                    break;
                case "07":
                    //调节起点
                    int stopPosition = BleManager.getInstance(HuDongPlayService.this).getmConnBleDevice().getStopPosition();
                    SocketManager.getInstance().setStroke(value, stopPosition, 1);
                    if (mFloatBase != null) {
                        mFloatBase.refreshFloatStartPosition(value);
                    }
                    break;
                case "06":
                    //震动模式
                    SocketManager.getInstance().setVibrateMode(value, 1);
                    if (mFloatBase != null) {
                        mFloatBase.refreshFloatVibrateModeUI(value);
                    }
                    break;
                case "05":
                    //调节震动
                    SocketManager.getInstance().setVibrate(value, 1);
                    if (mFloatBase != null) {
                        mFloatBase.refreshFloatVibrateUI(value);
                    }
                    break;
                case "04":
                    //模式
                    SocketManager.getInstance().setMode(value, 1);
                    if (mFloatBase != null) {
                        mFloatBase.refreshFloatModeUI(value);
                    }
                    break;
                case "03":
                    //速度
                    SocketManager.getInstance().setSpeed(value, 1);
                    if (mFloatBase != null) {
                        mFloatBase.refreshFloatSpeedUI(value);
                    }
                    break;
                case "02":
                    //电源按键
                    if (mFloatBase != null) {
                        mFloatBase.refreshFloatShutdown();
                    }
                    break;
                // One register carries several toggles, matched by exact value. 176 and 177 (hex
                // B0 and B1) set music off and on in the window only. 160 and 161 set run mode 0
                // and 1. 192 and 193 set reversal 0 and 1. Any other value is ignored.
                case "01":
                    //运行模式、音乐、反转
                    if (value == 176) {
                        if (mFloatBase != null) {
                            mFloatBase.refreshFloatMusicUI(0);
                        }
                    } else if (value == 177) {
                        if (mFloatBase != null) {
                            mFloatBase.refreshFloatMusicUI(1);
                        }
                    } else if (value == 160) {
                        SocketManager.getInstance().setStrokeType(0, 1);
                        if (mFloatBase != null) {
                            mFloatBase.refreshFloatRunMode(0);
                        }
                    } else if (value == 161) {
                        SocketManager.getInstance().setStrokeType(1, 1);
                        if (mFloatBase != null) {
                            mFloatBase.refreshFloatRunMode(1);
                        }
                    } else if (value == 192) {
                        SocketManager.getInstance().setReversal(0, 1);
                        if (mFloatBase != null) {
                            mFloatBase.refreshFloatReversal(0);
                        }
                    } else if (value == 193) {
                        SocketManager.getInstance().setReversal(1, 1);
                        if (mFloatBase != null) {
                            mFloatBase.refreshFloatReversal(1);
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A nonzero code ends the session. A zero code is parsed as JSON, and messages that are null
     * or whose success is not 1 are dropped. The checks run in a fixed order: a game token, then
     * client connection, server connection, offline, and finally the control actions. Only the
     * first match is handled.
     */
    private void initSocketData(int socket_error, String strSocket) {
        try {
            if (socket_error == 0) {
                SocketSpeedModel socketSpeedModel = mGson.fromJson(strSocket, SocketSpeedModel.class);
                if (socketSpeedModel == null || socketSpeedModel.getSuccess() != 1) {
                    return;
                }
                String action = socketSpeedModel.getAction();
                // A message carrying a game token is only logged; no state changes.
                if (!TextUtils.isEmpty(socketSpeedModel.getGameToken())) {
                    LogUtil.e("连接成功，正在通知对方。。。");
                } else if (socketSpeedModel.getClientConnection() == 1) {
                    //操控侧
                    DBMessageUtil.updateDBReject(HuDongPlayService.this, msgId + "", "3");
                    SocketManager.getInstance().setMsgId(msgId);
                    SocketManager.getInstance().setRemote_time(System.currentTimeMillis());
                    mClientConnection = 1;
                    mHandler.removeMessages(WHAT_NO_ANSWER);
                    mSocketProductModel = socketSpeedModel.getProduct();
                    // The SVG check runs before the listener is notified. Downloads are
                    // asynchronous, so the files may still be missing when the listener runs.
                    presenterSVGFile(mSocketProductModel);
                    if (mOnServiceNotifyListener != null) {
                        mOnServiceNotifyListener.onProductChange(mSocketProductModel);
                    }
                } else if (socketSpeedModel.getServerConnection() == 1) {
                    // Acceptor side confirmed. The steps match the sponsor branch, but the server
                    // flag is set instead.
                    DBMessageUtil.updateDBReject(HuDongPlayService.this, msgId + "", "3");
                    SocketManager.getInstance().setMsgId(msgId);
                    SocketManager.getInstance().setRemote_time(System.currentTimeMillis());
                    mServerConnection = 1;
                    mHandler.removeMessages(WHAT_NO_ANSWER);
                    mSocketProductModel = socketSpeedModel.getProduct();
                    presenterSVGFile(mSocketProductModel);
                    if (mOnServiceNotifyListener != null) {
                        mOnServiceNotifyListener.onProductChange(mSocketProductModel);
                    }
                } else if (socketSpeedModel.getOffline() == 1) {
                    // Peer offline: both flags are reset and the session is torn down.
                    ToastUtil.showShortToast(HuDongPlayService.this, LanguageUtil.getLanguageByKey(HuDongPlayService.this, "otherDisconnected"));
                    mClientConnection = 0;
                    mServerConnection = 0;
                    if (mBinder != null) {
                        mBinder.exit();
                    }
                } else {
                    // onlyRead 0 writes the value to the device, 1 only records it in the shared
                    // product model, and any other value does nothing. Type "S" is speed and "V"
                    // is vibration. Both are clamped first, so a request of 120 with a cap of 80
                    // becomes 80.
                    if ("setSpeed".equals(action)) {
                        if ("S".equals(socketSpeedModel.getType())) {
                            mSpeed = socketSpeedModel.getSpeed();
                            int speed = mSpeed > mSafeMax ? mSafeMax : mSpeed;
                            if (socketSpeedModel.getOnlyRead() == 0) {
                                BleManager.getInstance(HuDongPlayService.this).writeSpeed(speed);
                            } else if (socketSpeedModel.getOnlyRead() == 1) {
                                mSocketProductModel.setSpeed(speed);
                            }
                        } else if ("V".equals(socketSpeedModel.getType())) {
                            int vibrateSpeed = socketSpeedModel.getSpeed();
                            int sendVibrateSpeed = vibrateSpeed > mVibrateSafeMax ? mVibrateSafeMax : vibrateSpeed;
                            if (socketSpeedModel.getOnlyRead() == 0) {
                                BleManager.getInstance(HuDongPlayService.this).writeVibrate(sendVibrateSpeed);
                            } else if (socketSpeedModel.getOnlyRead() == 1) {
                                mSocketProductModel.setVspeed(sendVibrateSpeed);
                            }
                        }
                    } else if ("setMode".equals(action)) {
                        // Mode 0 or less writes the device's stored speed back to it. A mode
                        // within the product's list is 1-based, so mode 2 sends the command of
                        // modes[1]. When the product, its list or that index is missing, the raw
                        // mode number is written with writeSpeedMode instead.
                        if ("modes".equals(socketSpeedModel.getType())) {
                            if (socketSpeedModel.getOnlyRead() == 1) {
                                mSocketProductModel.setMode(socketSpeedModel.getMode());
                            }
                            if (socketSpeedModel.getMode() <= 0) {
                                if (socketSpeedModel.getOnlyRead() == 0) {
                                    BleManager.getInstance(HuDongPlayService.this).writeSpeed(BleManager.getInstance(HuDongPlayService.this).getmConnBleDevice().getSpeed());
                                }
                            } else {
                                if (MyApplication.getApplication().getmProductModel() == null || MyApplication.getApplication().getmProductModel().getModes() == null ||
                                        MyApplication.getApplication().getmProductModel().getModes().length < socketSpeedModel.getMode()) {
                                    if (socketSpeedModel.getOnlyRead() == 0) {
                                        BleManager.getInstance(HuDongPlayService.this).writeSpeedMode(socketSpeedModel.getMode());
                                    }
                                    return;
                                }
                                if (socketSpeedModel.getOnlyRead() == 0) {
                                    BleManager.getInstance(HuDongPlayService.this).writeData(MyApplication.getApplication().getmProductModel().getModes()[socketSpeedModel.getMode() - 1].getmCommand());
                                }
                            }

                        } else if ("vibrations".equals(socketSpeedModel.getType())) {
                            if (socketSpeedModel.getOnlyRead() == 1) {
                                mSocketProductModel.setVibration(socketSpeedModel.getMode());
                            }
                            if (socketSpeedModel.getMode() == 0) {
                                if (socketSpeedModel.getOnlyRead() == 0) {
                                    if (BleManager.getInstance(HuDongPlayService.this).getmConnBleDevice().getVibration() > 0) {
                                        BleManager.getInstance(HuDongPlayService.this).writeVibrate(BleManager.getInstance(HuDongPlayService.this).getmConnBleDevice().getVibration());
                                    } else {
                                        BleManager.getInstance(HuDongPlayService.this).writeCloseVibrate();
                                    }
                                }
                            } else {
                                if (MyApplication.getApplication().getmProductModel() == null || MyApplication.getApplication().getmProductModel().getVibrations() == null ||
                                        MyApplication.getApplication().getmProductModel().getVibrations().length < socketSpeedModel.getMode()) {
                                    if (socketSpeedModel.getOnlyRead() == 0) {
                                        BleManager.getInstance(HuDongPlayService.this).writeVibrateMode(socketSpeedModel.getMode());
                                    }
                                    return;
                                }
                                if (socketSpeedModel.getOnlyRead() == 0) {
                                    BleManager.getInstance(HuDongPlayService.this).writeData(MyApplication.getApplication().getmProductModel().getVibrations()[socketSpeedModel.getMode() - 1].getmCommand());
                                }
                            }
                        }
                    } else if ("setClimax".equals(action)) {
                        if (socketSpeedModel.getOnlyRead() == 0) {
                            if ("1003".equals(MyApplication.getApplication().getDeviceCode())) {
                                BleManager.getInstance(HuDongPlayService.this).writeOpenClimax();
                            } else {
                                BleManager.getInstance(HuDongPlayService.this).writeOpenClimax01();
                            }
                        }
                    } else if ("setStroke".equals(action)) {
                        if (socketSpeedModel.getOnlyRead() == 1) {
                            mSocketProductModel.setStrokeMin(socketSpeedModel.getStrokeMin());
                            mSocketProductModel.setStrokeMax(socketSpeedModel.getStrokeMax());
                        } else if (socketSpeedModel.getOnlyRead() == 0) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        BleManager.getInstance(HuDongPlayService.this).writeStartPosition(socketSpeedModel.getStrokeMin());
                                        Thread.sleep(100);
                                        BleManager.getInstance(HuDongPlayService.this).writeStopPosition(socketSpeedModel.getStrokeMax());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                    } else if ("setSmooth".equals(action)) {
                        if (socketSpeedModel.getOnlyRead() == 0) {
                            BleManager.getInstance(HuDongPlayService.this).writeSmooth(socketSpeedModel.getSmooth());
                        } else if (socketSpeedModel.getOnlyRead() == 1) {
                            mSocketProductModel.setSmooth(socketSpeedModel.getSmooth());
                        }
                    } else if ("setStrokeType".equals(action)) {
                        if (socketSpeedModel.getOnlyRead() == 1) {
                            mSocketProductModel.setStrokeType(socketSpeedModel.getStrokeType());
                        } else if (socketSpeedModel.getOnlyRead() == 0) {
                            if (socketSpeedModel.getStrokeType() == 1) {
                                BleManager.getInstance(HuDongPlayService.this).writeRunManual();
                            } else {
                                BleManager.getInstance(HuDongPlayService.this).writeRunAuto();
                            }
                        }
                    } else if ("setStrokeNow".equals(action)) {
                        if (socketSpeedModel.getOnlyRead() == 1) {
                            mSocketProductModel.setStrokeNow(socketSpeedModel.getStrokeNow());
                        } else if (socketSpeedModel.getOnlyRead() == 0) {
                            BleManager.getInstance(HuDongPlayService.this).writePosition(socketSpeedModel.getStrokeNow());
                        }
                    } else if ("setReversal".equals(action)) {
                        if (socketSpeedModel.getOnlyRead() == 1) {
                            mSocketProductModel.setReversal(socketSpeedModel.getReversal());
                        } else if (socketSpeedModel.getOnlyRead() == 0) {
                            if (socketSpeedModel.getReversal() == 1) {
                                BleManager.getInstance(HuDongPlayService.this).writeOpenReversal();
                            } else if (socketSpeedModel.getReversal() == 0) {
                                BleManager.getInstance(HuDongPlayService.this).writeCloseReversal();
                            }
                        }
                    }
                }
            } else {
                //错误
                mClientConnection = 0;
                mServerConnection = 0;
                // Any nonzero socket code ends the session the same way the peer going offline
                // does.
                if (mBinder != null) {
                    mBinder.exit();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Lets other classes see whether, and on which side, the current session has connected.
     */
    public static int getClientConnection() {
        return mClientConnection;
    }

    public static int getServerConnection() {
        return mServerConnection;
    }

    /**
     * Called on the main thread with the peer's product model once a connection is confirmed.
     */
    public interface OnServiceNotifyListener {
        void onProductChange(SocketProductModel socketProductModel);
    }

    /**
     * Left/right products store their files under "<name>_left". A download starts when the file
     * is missing, or when the server version is above 0 and, multiplied by 1000, is newer than the
     * local modify time. For example, version 5 becomes 5000, which is above a modify time of
     * 4000, so the file is fetched again.
     */
    private void presenterSVGFile(SocketProductModel model) {
        LogUtil.e("SVG逻辑判断函数");
        if (model == null || TextUtils.isEmpty(model.getSvgName()) || TextUtils.isEmpty(model.getSvgUrl())) {
            LogUtil.e("SVG信息数据中有空。无法下载");
            return;
        }
        String svgName = model.getSvgName();
        if (model.getSvgLeftRight() == 1) {
            svgName = model.getSvgName() + "_left";
        }
        long modifyTime = CacheUtil.getPlaySVGModifyTime(MyApplication.getApplication(), svgName);
        if (!CacheUtil.playSVGExists(MyApplication.getApplication(), svgName) || (model.getSvgVersion() > 0 && model.getSvgVersion() * 1000 > modifyTime)) {
            if (!CacheUtil.playSVGExists(MyApplication.getApplication(), svgName)) {
                LogUtil.e("SVG文件不存在，需要下载");
            } else {
                LogUtil.e("SVG本地文件:" + modifyTime + ", server最后修改时间：" + model.getSvgVersion() * 1000);
                LogUtil.e("SVG文件时间判断不是最新版，需要重新下载");
            }
            // Only the left file, or the single file, broadcasts when done. For name "x",
            // "x_left.svg" is fetched from the URL as given, and "x_right.svg" from the URL with
            // "_left" replaced by "_right".
            downloadSVGFile(svgName + ".svg", model.getSvgUrl(), true);
            if (model.getSvgLeftRight() == 1) {
                downloadSVGFile(svgName.replace("_left", "_right") + ".svg", model.getSvgUrl().replace("_left", "_right"), false);
            }
        } else {
            LogUtil.e("SVG文件已存在，并且已经是最新版。无需下载");
        }
    }

    /**
     * The request runs on the IO scheduler, and the file is written on a new thread into the
     * playSVG folder under the app files directory. An existing file of the same name is
     * overwritten.
     */
    private void downloadSVGFile(String fileName, String fileUrl, boolean needSend) {
        LogUtil.e("SVG文件下载函数" + fileUrl);
        baseRequest.getApi().download(fileUrl)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .subscribe(new DisposableObserver<ResponseBody>() {
                    @Override
                    public void onNext(ResponseBody response) {
                        LogUtil.e("SVG下载响应成功:" + fileUrl);
                        File file = null;
                        try {
                            InputStream inputStream = response.byteStream();
                            // mkdir creates only this last folder; the files directory above it is
                            // provided by Android.
                            File fileSVG = new File(MyApplication.getApplication().getFilesDir() + "/playSVG");
                            if (!fileSVG.exists()) {
                                fileSVG.mkdir();
                            }
                            file = new File(fileSVG, fileName);
                            if (!file.exists()) {
                                file.createNewFile();
                            }
                            // Copies in 2048-byte chunks until read returns -1.
                            FileOutputStream outputStream = new FileOutputStream(file);
                            byte[] buffer = new byte[2048];
                            int len = 0;
                            while ((len = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, len);
                            }
                            outputStream.flush();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A partly written file is deleted so that the existence check does
                            // not mistake it for a complete download.
                            if (file != null && file.exists()) {
                                file.delete();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("SVG下载响应错误");
                    }

                    @Override
                    public void onComplete() {
                        LogUtil.e("SVG下载完成");
                        // onComplete runs even after a write error was caught inside onNext, so
                        // the broadcast can announce a file that was deleted.
                        if (needSend) {
                            sendBroadcast(new Intent("com.melnotra.melnotra_zh.action.svg_download"));
                        }
                    }
                });
    }
}
