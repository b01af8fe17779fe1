/*
 * Relays remote-control events between two channels: Bluetooth notifications from the connected
 * device, and JSON text from a socket. Both feed one Handler, which refreshes an optional floating
 * window and an optional Callback listener. Bluetooth frames are parsed from hex into speed, mode,
 * vibration, stroke and similar values. Most of them are also passed to SocketManager setters,
 * with a trailing 1, before being posted to the Handler. Socket messages are parsed into
 * RemotePlayModel, clamped, written to the device through BleManager and posted for the UI. Events
 * arrive only after initListener registers the singleton. mSpeed and mVibrate keep the last posted
 * values so a mode can be turned off and the earlier level restored.
 */
package com.melnotra.melnotra_zh.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.floating.FloatBase;
import com.melnotra.melnotra_zh.floating.FloatManager;
import com.melnotra.melnotra_zh.http.SocketManager;
import com.melnotra.melnotra_zh.model.RemotePlayModel;
import com.melnotra.melnotra_zh.observer.AppBackgroundUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

/**
 * One object serves as both the BLE notify listener and the socket listener. Whatever thread
 * delivers an event, the UI work is queued onto mHandler, so every float-window and Callback call
 * runs on the looper of the thread that built this manager.
 */
public class RemoteDataManager implements SocketManager.OnSocketNotifyListener, BleManager.OnNotifyChangeListener_v2 {

    /**
     * When built through getInstance this is the application context. It is used for BleManager
     * lookups, the launch intent and the floating window.
     */
    private final Context mContext;
    private static RemoteDataManager instance;
    /**
     * Created lazily by showFloatWindow and set back to null by destroyFloatWindow. Every handler
     * branch null-checks it, so events still reach the Callback while no window is shown.
     */
    private FloatBase mFloatBase;

    /**
     * A single listener, replaced by each setCallback call. While it is null, only the floating
     * window (if any) is refreshed.
     */
    private Callback callback;

    /**
     * 极限模式最大值
     */
    private int limitMax = 100;
    /**
     * 极限模式振动频率最大值
     */
    private int limitVibrateMax = 100;

    /**
     * 当前的频率值
     */
    private int mSpeed = 0;
    /**
     * 当前震动频率值
     */
    private int mVibrate = 0;

    /**
     * One Gson instance is reused to parse every socket message in OnNotify.
     */
    private final Gson gson = new Gson();

    /**
     * Dispatches on msg.what. Values travel in arg1, and point maps travel in obj for the two line
     * cases. Returning false lets the Handler's own handleMessage run afterwards as well, and
     * unknown codes fall through the switch with no effect.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_SPEED:
                    // mSpeed is stored here on the handler thread rather than where the message is
                    // built. That makes it the last value actually shown, and a later "modes"
                    // setMode with mode 0 or below re-sends it.
                    mSpeed = msg.arg1;
                    if (mFloatBase != null) {
                        mFloatBase.refreshFloatSpeedUI(mSpeed);
                    }
                    if (callback != null) {
                        callback.onSpeedUI(mSpeed);
                    }
                    break;
                case WHAT_MODE:
                    // Mode values are only forwarded and never stored. Nothing here remembers the
                    // current speed mode.
                    int speedModel = msg.arg1;
                    if (mFloatBase != null) {
                        mFloatBase.refreshFloatModeUI(speedModel);
                    }
                    if (callback != null) {
                        callback.onSpeedModeUI(speedModel);
                    }
                    break;
                case WHAT_VIBRATE:
                    // mVibrate is the last posted vibration level. A "vibrations" setMode with
                    // mode 0 uses it to decide whether to resume vibrating or close it.
                    mVibrate = msg.arg1;
                    if (mFloatBase != null) {
                        mFloatBase.refreshFloatVibrateUI(mVibrate);
                    }
                    if (callback != null) {
                        callback.onVibrateUI(mVibrate);
                    }
                    break;
                case WHAT_VIBRATE_MODE:
                    int vibrateModel = msg.arg1;
                    if (mFloatBase != null) {
                        mFloatBase.refreshFloatVibrateModeUI(vibrateModel);
                    }
                    if (callback != null) {
                        callback.onVibrateModeUI(vibrateModel);
                    }
                    break;
                case WHAT_CLIENT_CONNECTION:
                    if (callback != null) {
                        callback.onClientConnection();
                    }
                    break;
                case WHAT_CLIENT_OFFLINE:
                    if (callback != null) {
                        callback.onClientOffline();
                    }
                    break;
                // The climax event carries no value, so the float window is always refreshed with
                // 0.
                case WHAT_CLIMAX:
                    if (mFloatBase != null) {
                        mFloatBase.refreshFloatClimaxUI(0);
                    }
                    if (callback != null) {
                        callback.onOpenClimax();
                    }
                    break;
                // Music state goes only to the floating window. Callback has no music method, so a
                // bound screen is not told.
                case WHAT_MUSIC:
                    int music = msg.arg1;
                    if (mFloatBase != null) {
                        mFloatBase.refreshFloatMusicUI(music);
                    }
                    break;
                case WHAT_AUTO:
                    int position = msg.arg1;
                    if (mFloatBase != null) {
                        mFloatBase.refreshFloatRunMode(position);
                    }
                    if (callback != null) {
                        callback.onAutoUI(position);
                    }
                    break;
                // Reversal state goes only to the Callback. The floating window is not refreshed
                // for it.
                case WHAT_REVERSAL_ROTATION:
                    int reversal = msg.arg1;
                    if (callback != null) {
                        callback.onReversalRotation(reversal);
                    }
                    break;
                case WHAT_OPEN:
                    if (callback != null) {
                        callback.onOpen();
                    }
                    break;
                case WHAT_CLOSE:
                    if (callback != null) {
                        callback.onClose();
                    }
                    break;
                case WHAT_CODE_NULL:
                    if (callback != null) {
                        callback.onCodeNull();
                    }
                    break;
                case WHAT_START_POSITION:
                    int startPosition = msg.arg1;
                    if (mFloatBase != null) {
                        mFloatBase.refreshFloatStartPosition(startPosition);
                    }
                    if (callback != null) {
                        callback.onStartPositionUI(startPosition);
                    }
                    break;
                case WHAT_END_POSITION:
                    int endPosition = msg.arg1;
                    if (mFloatBase != null) {
                        mFloatBase.refreshFloatStopPosition(endPosition);
                    }
                    if (callback != null) {
                        callback.onEndPositionUI(endPosition);
                    }
                    break;
                case WHAT_SMOOTH:
                    int smooth = msg.arg1;
                    if (mFloatBase != null) {
                        mFloatBase.refreshFloatSmooth(smooth);
                    }
                    if (callback != null) {
                        callback.onSmoothUI(smooth);
                    }
                    break;
                case WHAT_POSITION:
                    int position1 = msg.arg1;
                    if (mFloatBase != null) {
                        mFloatBase.refreshFloatPosition(position1);
                    }
                    if (callback != null) {
                        callback.onPositionUI(position1);
                    }
                    break;
                case WHAT_NOTIFY:
                    if (callback != null) {
                        callback.onNotify();
                    }
                    break;
                // Shutdown shows 0 speed and 0 vibration but leaves mSpeed and mVibrate unchanged.
                // A later setMode that restores the previous level therefore brings back the
                // pre-shutdown value.
                case WHAT_SHUTDOWN:
                    if (callback != null) {
                        callback.onSpeedUI(0);
                    }
                    if (callback != null) {
                        callback.onVibrateUI(0);
                    }
                    if (mFloatBase != null) {
                        mFloatBase.refreshFloatShutdown();
                    }
                    break;
                // The cast to Map is unchecked. A non-Map obj throws ClassCastException, which is
                // caught here, and null is passed on. Callback.onLinePoints must therefore accept
                // null.
                case WHAT_LINE:
                    Map<String, Point> points = null;
                    try {
                        points = (Map<String, Point>) msg.obj;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (callback != null) {
                        callback.onLinePoints(points);
                    }
                    break;
                case WHAT_LINE_VIBRATE:
                    Map<String, Point> pointsVibrate = null;
                    try {
                        pointsVibrate = (Map<String, Point>) msg.obj;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (callback != null) {
                        callback.onVibrateLinePoints(pointsVibrate);
                    }
                    break;
                // Carries the raw socket speed before clamping. For example, with limitMax at 60 a
                // request of 75 shows 60 through WHAT_SPEED but 75 here.
                case WHAT_WEB_SPEED:
                    int webSpeed = msg.arg1;
                    if (callback != null) {
                        callback.onWebSpeedUI(webSpeed);
                    }
                    break;
                case WHAT_WEB_VIBRATE:
                    int webVibrate = msg.arg1;
                    if (callback != null) {
                        callback.onWebVibrateUI(webVibrate);
                    }
                    break;
            }
            return false;
        }
    });

    /**
     * Message codes for mHandler. They only need to be distinct from each other, because this
     * Handler is private and receives no other messages.
     */
    private static final int WHAT_SPEED = 1;
    private static final int WHAT_MODE = 2;
    private static final int WHAT_VIBRATE = 3;
    private static final int WHAT_VIBRATE_MODE = 4;
    private static final int WHAT_CLIENT_CONNECTION = 5;
    private static final int WHAT_CLIENT_OFFLINE = 6;
    private static final int WHAT_CLIMAX = 7;
    private static final int WHAT_OPEN = 8;
    private static final int WHAT_CLOSE = 9;
    private static final int WHAT_CODE_NULL = 10;
    private static final int WHAT_START_POSITION = 11;
    private static final int WHAT_END_POSITION = 12;
    private static final int WHAT_SMOOTH = 13;
    private static final int WHAT_POSITION = 14;
    private static final int WHAT_NOTIFY = 15;
    private static final int WHAT_SHUTDOWN = 16;
    private static final int WHAT_MUSIC = 17;
    private static final int WHAT_AUTO = 18;
    private static final int WHAT_LINE = 19;
    private static final int WHAT_LINE_VIBRATE = 20;
    private static final int WHAT_WEB_SPEED = 21;
    private static final int WHAT_WEB_VIBRATE = 22;
    private static final int WHAT_REVERSAL_ROTATION = 23;

    /**
     * Lazy singleton built under the class lock with the application context. After release clears
     * it, the next call builds a fresh object that receives nothing until initListener is called
     * again.
     */
    public static RemoteDataManager getInstance() {
        synchronized (RemoteDataManager.class) {
            if (instance == null) {
                instance = new RemoteDataManager(MyApplication.getApplication());
            }
        }
        return instance;
    }

    /**
     * Removes the BLE listener only if the current one is a RemoteDataManager, so a listener
     * installed by another class is left alone. The socket listener is not touched here, and
     * dropping the instance does not stop an old object that is still registered with
     * SocketManager.
     */
    public void release() {
        if (BleManager.getInstance(mContext).getOnNotifyChangeListener_v2() instanceof RemoteDataManager) {
            BleManager.getInstance(mContext).setOnNotifyChangeListener_v2(null);
        }
        if (instance != null) {
            instance = null;
        }
    }

    /**
     * Public, so other instances can be created. The singleton path always passes the application
     * context.
     */
    public RemoteDataManager(Context context) {
        this.mContext = context;
    }

    /**
     * Builds a launcher-style intent aimed at RemotePlayActivity by class name.
     * FLAG_ACTIVITY_NEW_TASK is needed because the context here is the application context, not an
     * Activity. RESET_TASK_IF_NEEDED brings an existing task to the front instead of stacking a
     * new copy.
     */
    private void launchActivity(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.setComponent(new ComponentName(mContext.getPackageName(), "com.melnotra.melnotra_zh.RemotePlayActivity"));
        context.startActivity(intent);
    }

    /**
     * Both listeners must be set for the manager to work. Until this runs, neither Bluetooth
     * frames nor socket text reach the Handler.
     */
    public void initListener() {
        BleManager.getInstance(mContext).setOnNotifyChangeListener_v2(this);
        SocketManager.getInstance().setOnSocketNotifyListener(this);
    }

    /**
     * Detaches only the socket listener, and only when it belongs to a RemoteDataManager.
     * Bluetooth frames keep arriving and still reach the Callback, while every float-window branch
     * is skipped because mFloatBase becomes null.
     */
    public void destroyFloatWindow() {
        if (SocketManager.getInstance().getOnSocketNotifyListener() instanceof RemoteDataManager) {
            LogUtil.e("------------------清除回调------------------");
            SocketManager.getInstance().setOnSocketNotifyListener(null);
        }
        LogUtil.e("准备清除悬浮窗");
        if (mFloatBase != null) {
            LogUtil.e("清除悬浮窗");
            mFloatBase.destroy();
            mFloatBase = null;
        }
    }

    /**
     * The window is created once and reused on later calls. The product type is an empty string
     * when no product model is loaded. FloatManager may return null, which the check below covers.
     */
    public void showFloatWindow() {
        if (mFloatBase == null) {
            String type = "";
            if (MyApplication.getApplication().getmProductModel() != null) {
                type = MyApplication.getApplication().getmProductModel().getType();
            }
            mFloatBase = FloatManager.getFloat(mContext, type, "remote_float_window", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks only act while the app is in the foreground. They open the
                    // remote-play screen and then tear the window down, which also drops the
                    // socket listener. Clicks made while the app is in the background do nothing.
                    LogUtil.e("BleManager 点击悬浮窗" + !AppBackgroundUtil.isAppBackground());
                    if (!AppBackgroundUtil.isAppBackground()) {
                        launchActivity(mContext);
                        destroyFloatWindow();
                    }
                }
            });
        }
        if (mFloatBase != null) {
            mFloatBase.show();
        }
    }

    /**
     * head selects the frame family: "AA" frames use one sub-command table, while "CA" and "CC"
     * share another. Any other head is ignored.
     */
    @Override
    public void onNotifyChange_v2(String head, String sub01, String sub02) {
        if ("AA".equals(head)) {
            initBleAAData(sub01, sub02);
        } else if ("CA".equals(head) || "CC".equals(head)) {
            initBleCCData(head, sub01, sub02);
        }
    }

    /**
     * sub02 is read as hex, so "64" becomes 100. Text that is not valid hex throws
     * NumberFormatException, and the catch below drops the whole frame silently.
     */
    private void initBleAAData(String sub01, String sub02) {
        try {
            int value = Integer.valueOf(sub02, 16);
            switch (sub01) {
                // Only clamps the value to 0..100 and updates the UI, with no SocketManager call,
                // unlike "03" below. For example "C8" (200) is shown as 100, and "-5" parses to -5
                // and is shown as 0.
                case "04":
                    if (value > 100) {
                        value = 100;
                    } else if (value < 0) {
                        value = 0;
                    }
                    Message message = new Message();
                    message.what = WHAT_SPEED;
                    message.arg1 = value;
                    mHandler.sendMessage(message);
                    break;
                case "05":
                    // The mode is passed to SocketManager before the UI message is posted. A
                    // SocketManager exception skips the UI update.
                    SocketManager.getInstance().setMode(value, 1);
                    Message message3 = new Message();
                    message3.what = WHAT_MODE;
                    message3.arg1 = value;
                    mHandler.sendMessage(message3);
                    break;
                case "06":
                    // With no product model loaded, nothing happens. Products with climax set to 1
                    // treat this sub-command as a climax trigger and ignore value. Other products
                    // treat it as a vibration-mode change.
                    if (MyApplication.getApplication().getmProductModel() != null) {
                        if (MyApplication.getApplication().getmProductModel().getClimax() == 1) {
                            mHandler.sendEmptyMessage(WHAT_CLIMAX);
                        } else {
                            SocketManager.getInstance().setVibrateMode(value, 1);
                            Message message4 = new Message();
                            message4.what = WHAT_VIBRATE_MODE;
                            message4.arg1 = value;
                            mHandler.sendMessage(message4);
                        }
                    }
                    break;
                case "07":
                    // Music frames are dropped unless the loaded product declares music support.
                    if (MyApplication.getApplication().getmProductModel() != null && MyApplication.getApplication().getmProductModel().getMusic() == 1) {
                        Message message5 = new Message();
                        message5.what = WHAT_MUSIC;
                        message5.arg1 = value;
                        mHandler.sendMessage(message5);
                    }
                    break;
                case "02":
                    // Shutdown is posted with no SocketManager call, whereas the "02" case in
                    // initBleCCData also resets the stroke type first.
                    mHandler.sendEmptyMessage(WHAT_SHUTDOWN);
                    break;
                case "03":
                    // Unlike "04", this value is passed on unclamped, so "C8" sends and shows 200.
                    SocketManager.getInstance().setSpeed(value, 1);
                    Message message6 = new Message();
                    message6.what = WHAT_SPEED;
                    message6.arg1 = value;
                    mHandler.sendMessage(message6);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * head is not used inside the body, so "CA" and "CC" frames are handled the same way.
     */
    private void initBleCCData(String head, String sub01, String sub02) {
        try {
            int value = Integer.parseInt(sub02, 16);
            switch (sub01) {
                // Sub-command "01" packs three on/off switches into the value. 160 and 161 select
                // stroke type 0 and 1, 176 and 177 set music 0 and 1, and 192 and 193 set reversal
                // 0 and 1. Music is shown without any SocketManager call, and every other value is
                // ignored.
                case "01":
                    if (value == 160) {
                        SocketManager.getInstance().setStrokeType(0, 1);
                        Message message = new Message();
                        message.what = WHAT_AUTO;
                        message.arg1 = 0;
                        mHandler.sendMessage(message);
                    } else if (value == 161) {
                        SocketManager.getInstance().setStrokeType(1, 1);
                        Message message = new Message();
                        message.what = WHAT_AUTO;
                        message.arg1 = 1;
                        mHandler.sendMessage(message);
                    } else if (value == 176) {
                        Message message = new Message();
                        message.what = WHAT_MUSIC;
                        message.arg1 = 0;
                        mHandler.sendMessage(message);
                    } else if (value == 177) {
                        Message message = new Message();
                        message.what = WHAT_MUSIC;
                        message.arg1 = 1;
                        mHandler.sendMessage(message);
                    } else if (value == 192) {
                        SocketManager.getInstance().setReversal(0, 1);
                        Message message = new Message();
                        message.what = WHAT_REVERSAL_ROTATION;
                        message.arg1 = 0;
                        mHandler.sendMessage(message);
                    } else if (value == 193) {
                        SocketManager.getInstance().setReversal(1, 1);
                        Message message = new Message();
                        message.what = WHAT_REVERSAL_ROTATION;
                        message.arg1 = 1;
                        mHandler.sendMessage(message);
                    }
                    break;
                case "03":
                    // Clamped to 0..100 before it reaches both SocketManager and the UI, so "C8"
                    // sends 100.
                    if (value > 100) {
                        value = 100;
                    } else if (value < 0) {
                        value = 0;
                    }
                    SocketManager.getInstance().setSpeed(value, 1);
                    Message message = new Message();
                    message.what = WHAT_SPEED;
                    message.arg1 = value;
                    mHandler.sendMessage(message);
                    break;
                case "04":
                    SocketManager.getInstance().setMode(value, 1);
                    Message message3 = new Message();
                    message3.what = WHAT_MODE;
                    message3.arg1 = value;
                    mHandler.sendMessage(message3);
                    break;
                case "05":
                    SocketManager.getInstance().setVibrate(value, 1);
                    Message message4 = new Message();
                    message4.what = WHAT_VIBRATE;
                    message4.arg1 = value;
                    mHandler.sendMessage(message4);
                    break;
                case "06":
                    SocketManager.getInstance().setVibrateMode(value, 1);
                    Message message5 = new Message();
                    message5.what = WHAT_VIBRATE_MODE;
                    message5.arg1 = value;
                    mHandler.sendMessage(message5);
                    break;
                case "07":
                    // Only the start point arrives in this frame, so it is paired with the
                    // connected device's stored stop position, or 100 when no device is connected.
                    // For example, value 20 with a stored stop of 80 calls setStroke(20, 80, 1).
                    int stopPosition = BleManager.getInstance(mContext).getmConnBleDevice() != null ? BleManager.getInstance(mContext).getmConnBleDevice().getStopPosition() : 100;
                    SocketManager.getInstance().setStroke(value, stopPosition, 1);
                    Message message6 = new Message();
                    message6.what = WHAT_START_POSITION;
                    message6.arg1 = value;
                    mHandler.sendMessage(message6);
                    break;
                case "08":
                    // The mirror of "07". The new end point is paired with the stored start
                    // position, or 0 with no device connected.
                    int startPosition = BleManager.getInstance(mContext).getmConnBleDevice() != null ? BleManager.getInstance(mContext).getmConnBleDevice().getStartPosition() : 0;
                    SocketManager.getInstance().setStroke(startPosition, value, 1);
                    Message message7 = new Message();
                    message7.what = WHAT_END_POSITION;
                    message7.arg1 = value;
                    mHandler.sendMessage(message7);
                    break;
                case "09":
                    SocketManager.getInstance().setSmooth(value, 1);
                    Message message8 = new Message();
                    message8.what = WHAT_SMOOTH;
                    message8.arg1 = value;
                    mHandler.sendMessage(message8);
                    break;
                case "0A":
                    // The live stroke position is passed to SocketManager and then posted to the
                    // UI.
                    SocketManager.getInstance().setStrokeNow(value, 1);
                    Message message9 = new Message();
                    message9.what = WHAT_POSITION;
                    message9.arg1 = value;
                    mHandler.sendMessage(message9);
                    break;
                case "02":
                    // Resets the stroke type to 0 through SocketManager before the shutdown
                    // refresh.
                    SocketManager.getInstance().setStrokeType(0, 1);
                    mHandler.sendEmptyMessage(WHAT_SHUTDOWN);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A socket open is only relayed to the Callback. The floating window does not react.
     */
    @Override
    public void onOpen() {
        mHandler.sendEmptyMessage(WHAT_OPEN);
    }

    @Override
    public void OnNotify(String text) {
        // Null and empty text are ignored. Any other text posts WHAT_NOTIFY before parsing, so
        // onNotify fires even when the JSON turns out to be malformed and the catch below discards
        // it.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        mHandler.sendEmptyMessage(WHAT_NOTIFY);
        try {
            RemotePlayModel model = gson.fromJson(text, RemotePlayModel.class);
            // Only messages with success equal to 1 are acted on. A client-connection flag of "1"
            // takes precedence over an offline flag of "1", and either one skips action handling
            // for that message.
            if (model.getSuccess() == 1) {
                if ("1".equals(model.getClientConnection())) {
                    mHandler.sendEmptyMessage(WHAT_CLIENT_CONNECTION);
                } else if ("1".equals(model.getOffline())) {
                    mHandler.sendEmptyMessage(WHAT_CLIENT_OFFLINE);
                } else {
                    if ("setSpeed".equals(model.getAction())) {
                        if ("S".equals(model.getType())) {
                            // Speed is clamped to 0..limitMax. For example, with limitMax 60 a
                            // request of 75 becomes 60 for the UI and the device, while the web
                            // message still carries 75.
                            int speed = model.getSpeed();
                            if (speed < 0) {
                                speed = 0;
                            } else if (speed > limitMax) {
                                speed = limitMax;
                            }
                            Message message = new Message();
                            message.what = WHAT_SPEED;
                            message.arg1 = speed;
                            mHandler.sendMessage(message);

                            Message webMessage = new Message();
                            webMessage.what = WHAT_WEB_SPEED;
                            webMessage.arg1 = model.getSpeed();
                            mHandler.sendMessage(webMessage);

                            // The device receives the clamped speed, not the raw value.
                            BleManager.getInstance(mContext).writeSpeed(speed);
                            /**
                             * {
                             *     "action": "setSpeed",
                             *     "type": "S",
                             *     "speed": 40,
                             *     "lines": {
                             *         "0": {
                             *             "x": 100,
                             *             "y": 100
                             *         },
                             *         "1": {
                             *             "x": 450,
                             *             "y": 40
                             *          },
                             *          "2": {
                             *              "x": 800,
                             *              "y": 120
                             *         }
                             *     }
                             * }
                             */
                            if (model.getLines() != null && model.getLines().isJsonObject()) {
                                // The cast is valid because of the isJsonObject check. Each entry
                                // must have numeric "x" and "y"; a missing one throws, and the
                                // catch aborts the rest of the message. Points with a negative
                                // coordinate are skipped. For the sample above, all three points
                                // (100,100), (450,40) and (800,120) are kept under keys "0" to
                                // "2".
                                JsonObject jsonObject = (JsonObject) model.getLines();
                                Map<String, Point> points = new HashMap<>();
                                for (String key : jsonObject.keySet()) {
                                    JsonObject line = jsonObject.getAsJsonObject(key);
                                    int x = line.get("x").getAsInt();
                                    int y = line.get("y").getAsInt();
                                    if (x >= 0 && y >= 0) {
                                        points.put(key, new Point(x, y));
                                        LogUtil.e("WebSocket line key:" + key + ", value:" + line);
                                    }
                                }
                                // Posted even if every point was filtered out, so the Callback can
                                // receive an empty map. HashMap keeps no key order, so a receiver
                                // must sort by key if order matters.
                                Message message1 = new Message();
                                message1.what = WHAT_LINE;
                                message1.obj = points;
                                mHandler.sendMessage(message1);
                            }
                        } else if ("V".equals(model.getType())) {
                            // The same flow as the "S" branch, but clamped to limitVibrateMax and
                            // sent as a vibration level. The raw value still goes to the
                            // web-vibrate message.
                            int speed = model.getSpeed();
                            if (speed < 0) {
                                speed = 0;
                            } else if (speed > limitVibrateMax) {
                                speed = limitVibrateMax;
                            }
                            Message message = new Message();
                            message.what = WHAT_VIBRATE;
                            message.arg1 = speed;
                            mHandler.sendMessage(message);

                            Message webMessage = new Message();
                            webMessage.what = WHAT_WEB_VIBRATE;
                            webMessage.arg1 = model.getSpeed();
                            mHandler.sendMessage(webMessage);

                            // The device receives the clamped vibration level.
                            BleManager.getInstance(mContext).writeVibrate(speed);
                            /**
                             * {
                             *     "action": "setSpeed",
                             *     "type": "V",
                             *     "speed": 40,
                             *     "lines": {
                             *         "0": {
                             *             "x": 100,
                             *             "y": 100
                             *         },
                             *         "1": {
                             *             "x": 450,
                             *             "y": 40
                             *          },
                             *          "2": {
                             *              "x": 800,
                             *              "y": 120
                             *         }
                             *     }
                             * }
                             */
                            if (model.getLines() != null && model.getLines().isJsonObject()) {
                                // The same parsing as the speed curve, with the same rules: a
                                // missing "x" or "y" aborts the message, and negative points are
                                // dropped. The result goes to onVibrateLinePoints.
                                JsonObject jsonObject = (JsonObject) model.getLines();
                                Map<String, Point> points = new HashMap<>();
                                for (String key : jsonObject.keySet()) {
                                    JsonObject line = jsonObject.getAsJsonObject(key);
                                    int x = line.get("x").getAsInt();
                                    int y = line.get("y").getAsInt();
                                    if (x >= 0 && y >= 0) {
                                        points.put(key, new Point(x, y));
                                        LogUtil.e("WebSocket line key:" + key + ", value:" + line);
                                    }
                                }
                                Message message1 = new Message();
                                message1.what = WHAT_LINE_VIBRATE;
                                message1.obj = points;
                                mHandler.sendMessage(message1);
                            }
                        }
                    } else if ("setStrokeNow".equals(model.getAction())) {
                        // The position goes straight to the device with no UI message and no
                        // clamping.
                        int strokeNow = model.getStrokeNow();
                        BleManager.getInstance(mContext).writePosition(strokeNow);
                    } else if ("setMode".equals(model.getAction())) {
                        int mode = model.getMode();
                        if ("modes".equals(model.getType())) {
                            // A mode of 0 or below leaves pattern mode and restores the last
                            // posted speed in both the UI and the device. The mode itself is not
                            // posted.
                            if (mode <= 0) {
                                Message message3 = new Message();
                                message3.what = WHAT_SPEED;
                                message3.arg1 = mSpeed;
                                mHandler.sendMessage(message3);
                                BleManager.getInstance(mContext).writeSpeed(mSpeed);
                            } else {
                                Message message2 = new Message();
                                message2.what = WHAT_MODE;
                                message2.arg1 = mode;
                                mHandler.sendMessage(message2);
                                // When the product's mode table has at least mode entries, its
                                // command at index mode-1 is written. For example, a table of 3
                                // with mode 3 uses entry 2, while mode 4 falls back to
                                // writeSpeedMode(4). Here mode is at least 1, so the index is
                                // never negative.
                                if (MyApplication.getApplication().getmProductModel() != null
                                        && MyApplication.getApplication().getmProductModel().getModes() != null
                                        && MyApplication.getApplication().getmProductModel().getModes().length >= mode) {
                                    BleManager.getInstance(mContext).writeData(MyApplication.getApplication().getmProductModel().getModes()[mode - 1].getmCommand());
                                } else {
                                    BleManager.getInstance(mContext).writeSpeedMode(mode);
                                }
                            }
                        } else if ("vibrations".equals(model.getType())) {
                            if (mode == 0) {
                                // With vibration mode 0, a stored level above 0 resumes steady
                                // vibration at that level. Otherwise the UI shows vibration mode 0
                                // and the device's vibration is closed.
                                if (mVibrate > 0) {
                                    Message message3 = new Message();
                                    message3.what = WHAT_VIBRATE;
                                    message3.arg1 = mVibrate;
                                    mHandler.sendMessage(message3);
                                    BleManager.getInstance(mContext).writeVibrate(mVibrate);
                                } else {
                                    Message message4 = new Message();
                                    message4.what = WHAT_VIBRATE_MODE;
                                    message4.arg1 = 0;
                                    mHandler.sendMessage(message4);
                                    BleManager.getInstance(mContext).writeCloseVibrate();
                                }
                            } else {
                                // Any nonzero mode is posted to the UI first, then written from
                                // the product's vibration table when the table has at least mode
                                // entries, or else through writeVibrateMode.
                                Message message3 = new Message();
                                message3.what = WHAT_VIBRATE_MODE;
                                message3.arg1 = mode;
                                mHandler.sendMessage(message3);

                                if (MyApplication.getApplication().getmProductModel() != null
                                        && MyApplication.getApplication().getmProductModel().getVibrations() != null
                                        && MyApplication.getApplication().getmProductModel().getVibrations().length >= mode) {
                                    BleManager.getInstance(mContext).writeData(MyApplication.getApplication().getmProductModel().getVibrations()[mode - 1].getmCommand());
                                } else {
                                    BleManager.getInstance(mContext).writeVibrateMode(mode);
                                }
                            }
                        }
                    } else if ("setClimax".equals(model.getAction())) {
                        // Only products whose climax flag is 1 react. The device code picks which
                        // of the two climax writes is sent. No UI message is posted, unlike the
                        // Bluetooth climax frame.
                        if (MyApplication.getApplication().getmProductModel() != null && MyApplication.getApplication().getmProductModel().getClimax() == 1) {
                            if ("1003".equals(MyApplication.getApplication().getDeviceCode())) {
                                BleManager.getInstance(mContext).writeOpenClimax();
                            } else {
                                BleManager.getInstance(mContext).writeOpenClimax01();
                            }
                        }
                    } else if ("setReversal".equals(model.getAction())) {
                        // Only 1 and 0 are acted on, and any other value is ignored. No UI message
                        // is posted for this action.
                        int reversal = model.getReversal();
                        if (reversal == 1) {
                            BleManager.getInstance(mContext).writeOpenReversal();
                        } else if (reversal == 0) {
                            BleManager.getInstance(mContext).writeCloseReversal();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The close code and reason are discarded. The Callback sees a close the same way it sees a
     * failure.
     */
    @Override
    public void onClosed(int code, String reason) {
        mHandler.sendEmptyMessage(WHAT_CLOSE);
    }

    @Override
    public void onFailure(Throwable t, Response response) {
        mHandler.sendEmptyMessage(WHAT_CLOSE);
    }

    @Override
    public void onCodeNull() {
        // Relayed to the Callback only.
        mHandler.sendEmptyMessage(WHAT_CODE_NULL);
    }

    /**
     * Replaces any earlier listener. Passing null stops Callback delivery, and the floating window
     * keeps refreshing.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public int getLimitMax() {
        return limitMax;
    }

    /**
     * Applied only to later socket "S" speed clamps. Bluetooth paths clamp to a fixed 100. The
     * value is not validated.
     */
    public void setLimitMax(int limitMax) {
        this.limitMax = limitMax;
    }

    public int getLimitVibrateMax() {
        return limitVibrateMax;
    }

    /**
     * Applied only to later socket "V" clamps. The value is not validated.
     */
    public void setLimitVibrateMax(int limitVibrateMax) {
        this.limitVibrateMax = limitVibrateMax;
    }

    /**
     * Every method is called from mHandler, on its looper. onLinePoints and onVibrateLinePoints
     * may receive null or an empty map. The web speed and vibrate methods receive unclamped
     * values.
     */
    public interface Callback {

        void onClientConnection();

        void onClientOffline();

        void onAutoUI(int position);

        void onReversalRotation(int reversal);

        void onSpeedUI(int speed);

        void onVibrateUI(int vibrate);

        void onSpeedModeUI(int speedModel);

        void onVibrateModeUI(int vibrateModel);

        void onStartPositionUI(int startPosition);

        void onEndPositionUI(int stopPosition);

        void onSmoothUI(int smooth);

        void onPositionUI(int position);

        void onOpen();

        void onClose();

        void onCodeNull();

        void onOpenClimax();

        void onNotify();

        void onLinePoints(Map<String, Point> points);

        void onVibrateLinePoints(Map<String, Point> points);

        void onWebSpeedUI(int speed);

        void onWebVibrateUI(int vibrate);
    }
}
