/*
 * Keeps one WebSocket connection per app and speaks a JSON action protocol with the server: each
 * public request method builds a map or model with an "action" key and passes it to send().
 * connSocket(type) opens a new socket. Its onOpen callback closes any older socket and then sends
 * the first request that matches connType. Incoming text frames go through mHandler to
 * receResponse, which updates shared state (gameToken, remoteUrl, clientConnection, room fields).
 * It then broadcasts the raw text and passes it to the listener. Close and failure callbacks reset
 * that state and set isFailure, so later sends are refused until the next connSocket.
 */
package com.melnotra.melnotra_zh.http;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melnotra.melnotra_zh.LineRoomActivity;
import com.melnotra.melnotra_zh.LoginActivity;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.db.DBMessageUtil;
import com.melnotra.melnotra_zh.model.BleDeviceModel;
import com.melnotra.melnotra_zh.model.LineRoomInfoModel;
import com.melnotra.melnotra_zh.model.socket.PlayLineSocketModel;
import com.melnotra.melnotra_zh.service.HuDongPlayService;
import com.melnotra.melnotra_zh.utils.AppManager;
import com.melnotra.melnotra_zh.utils.Constans;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.melnotra.melnotra_zh.utils.ToastUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class SocketManager {

    /**
     * Milliseconds between heartbeats. Every successful send cancels the pending heartbeat and
     * schedules a new one, so heartbeats only go out after 40 s without any outgoing message.
     */
    private final static int mHeartBeatDelay = 40 * 1000;

    /**
     * Static and shared by every caller. It is assigned in onOpen (or re-adopted in onMessage) and
     * set to null by closeSocket, and the listener's identity checks compare against it to ignore
     * callbacks from older sockets.
     */
    private static WebSocket mWebSocket;
    /**
     * The SOCKET_* values are what codes for mHandler; handleMessage acts only on
     * SOCKET_HEARTBEAT, SOCKET_ERROR and SOCKET_RESPONSE.
     */
    public static final int SOCKET_CONNECTED = 1;
    public static final int SOCKET_DISCONNECTED = 2;
    public static final int SOCKET_ERROR = 3;
    public static final int SOCKET_RESPONSE = 4;
    public static final int SOCKET_RECONNECT = 5;
    public static final int SOCKET_HEARTBEAT = 6;
    /**
     * The TYPE_CONN_* values are stored in connType by connSocket and decide which first request
     * onOpen sends. The remote and interaction types also drive isRemoteConnect and
     * isHuDongConnect.
     */
    public static final int TYPE_CONN_REMOTE = 1;
    public static final int TYPE_CONN_LINE = 2;
    public static final int TYPE_CONN_REREMOTE = 3;
    public static final int TYPE_CONN_HUDONG = 4;
    public static final int TYPE_CONN_HUDONG_SPONSOR = 5;

    private static SocketManager instance;
    private Context mContext;
    private RetrofitRequest baseRequest;
    /**
     * Screen size sent as width and height in the connection requests; it stays 0 until
     * setScreenSize is called.
     */
    private int mWidth = 0;
    private int mHeight = 0;
    private int connType = 0;
    /**
     * Both roomId and roomIsPublic are filled only from enterRoom or createRoom responses;
     * roomIsPublic falls back to 1 when the response has no isPublic key.
     */
    private int roomId = 0;
    private int roomIsPublic = 1;
    /**
     * Both are set from success responses and emptied by closeSocket, onClosed and onFailure.
     * isRemoteConnect depends on remoteUrl being non-empty.
     */
    private String remoteUrl;
    private String clientConnection;
    private PlayLineSocketModel roomMessageModel;
    private LineRoomInfoModel roomInfoModel;
    private Gson mGson;

    /**
     * Once true, send() refuses to write and reports a close instead. It is cleared by connSocket,
     * onOpen and every text message.
     */
    private boolean isFailure = false;
    private boolean isConnect = false;
    /**
     * Passed to the XDns resolver when each client is built; the value is not used anywhere else
     * here.
     */
    private int timeout = 90000;
    /**
     * msgId and remote_time are set from outside. A non-zero msgId makes onFailure call
     * sendNotifyTime, which stores the elapsed time and resets both.
     */
    private int msgId = 0;
    private long remote_time = 0l;

    public static final String EXTRA_SOCKET_ERROR = "socket_error";
    public static final String EXTRA_SOCKET_DATA = "socket_data";
    public static final String EXTRA_SOCKET_TIME = "socket_time";
    public static final String RECEIVER_SOCKET_NOTIFY = "com.melnotra.melnotra_zh.action.receiver_socket_notify";
    /**
     * Volatile because it is read from OkHttp's callback threads as well as from mHandler's
     * thread.
     */
    private volatile OnSocketNotifyListener onSocketNotifyListener;
    private OkHttpClient httpClient;

    public interface OnSocketNotifyListener {
        void OnNotify(String text);

        void onOpen();

        void onFailure(Throwable t, Response response);

        void onClosed(int code, String reason);

        /**
         * Called instead of sending when the required device code is empty.
         */
        void onCodeNull();
    }

    /**
     * Holds the given context for preferences, broadcasts and starting activities. getInstance
     * passes the application context, which is why the relogin path adds FLAG_ACTIVITY_NEW_TASK.
     */
    public SocketManager(Context context) {
        mContext = context;
        mGson = new Gson();
        baseRequest = new RetrofitRequest();
    }

    /**
     * Lazy singleton; the lock only guards creation, so at most one instance is built even with
     * concurrent first calls.
     */
    public static SocketManager getInstance() {
        synchronized (SocketManager.class) {
            if (instance == null) {
                instance = new SocketManager(MyApplication.getApplication());
            }
        }
        return instance;
    }

    /**
     * Returns the static instance rather than this, so chaining works only on the object that
     * getInstance created.
     */
    public SocketManager setScreenSize(int width, int height) {
        mWidth = width;
        mHeight = height;
        return instance;
    }

    /**
     * 连接socket
     */
    public void connSocket(int type) {
        // Read later in onOpen to choose the first request, so it must be set before the
        // connection opens.
        connType = type;

        // A new client is built on every call. In OkHttp a connect timeout of 0 means no connect
        // timeout, which leaves the resolver's 90000 value as the only wait configured here.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(0, TimeUnit.MILLISECONDS)
                .dns(new XDns(timeout))
                .build();
        String socketUrl = Constans.socketUrl("ws://socket.example:8888");
        LogUtil.e("connSocket:" + socketUrl);
        Request request = new Request.Builder().url(socketUrl).build();
        // The call is asynchronous and its return value is not kept; the socket only becomes
        // mWebSocket in onOpen, so sends made before then go to the previous socket or are
        // dropped.
        httpClient.newWebSocket(request, createListener());
        // Reset here so that the new attempt starts as not failed; isConnect stays false until
        // onOpen or a message arrives.
        isFailure = false;
        isConnect = false;
        LogUtil.e("WebSocket 连接Socket");
    }

    /**
     * [4、互动socket连接(connection):]
     */
    public void hudongConnection(String gameToken, BleDeviceModel deviceModel) {
        // Uses the stored login token together with the caller's gameToken. onOpen passes a null
        // device, in which case only the base keys and modeStatus are sent.
        String token = (String) SharedPreferencesUtil.get(mContext, "token");
        Map map = new HashMap<String, Object>();
        map.put("token", token);
        map.put("gameToken", gameToken);
        map.put("action", "connection");
        map.put("width", mWidth);
        map.put("height", mHeight);
        map.put("appBrand", "");
        Object objectShare = SharedPreferencesUtil.get(mContext, "RemoteShareMode", Boolean.valueOf(true));
        // Converts the stored share-mode flag to 1 or 0 and treats a missing value as 1; for
        // example, a stored false sends modeStatus 0.
        int share = objectShare != null ? ((boolean) objectShare ? 1 : 0) : 1;
        map.put("modeStatus", share);
        if (deviceModel != null) {
            map.put("productId", deviceModel.getDeviceCode());
            map.put("productName", deviceModel.getDeviceName());
            map.put("speed", deviceModel.getSpeed());
            map.put("mode", deviceModel.getMode());
            map.put("vspeed", deviceModel.getVibration());
            map.put("vibration", deviceModel.getVibrationMode());
            map.put("strokeType", deviceModel.getRunMode());
            map.put("strokeMin", deviceModel.getStartPosition());
            map.put("strokeMax", deviceModel.getStopPosition());
            map.put("strokeNow", deviceModel.getPosition());
            map.put("smooth", deviceModel.getSmoothness());
        }
        send(mGson.toJson(map));
    }

    /**
     * [1、获取远控连接url(getRemoteUrl):]
     */
    public void getRemoteUrl() {
        String token = (String) SharedPreferencesUtil.get(mContext, "token");
        // Takes the device from BleManager's connected device. If its code is empty the listener
        // gets onCodeNull and nothing is sent.
        String deviceCode = BleManager.getInstance(mContext).getmConnBleDevice().getDeviceCode();
        if (TextUtils.isEmpty(deviceCode)) {
            if (onSocketNotifyListener != null) {
                onSocketNotifyListener.onCodeNull();
            }
            return;
        }
        String deviceName = BleManager.getInstance(mContext).getmConnBleDevice().getDeviceName();
        int speed = BleManager.getInstance(mContext).getmConnBleDevice().getSpeed();
        int mode = BleManager.getInstance(mContext).getmConnBleDevice().getMode();
        int vspeed = BleManager.getInstance(mContext).getmConnBleDevice().getVibration();
        int vibration = BleManager.getInstance(mContext).getmConnBleDevice().getVibrationMode();
        int strokeType = BleManager.getInstance(mContext).getmConnBleDevice().getRunMode();
        int strokeMin = BleManager.getInstance(mContext).getmConnBleDevice().getStartPosition();
        int strokeMax = BleManager.getInstance(mContext).getmConnBleDevice().getStopPosition();
        int strokeNow = BleManager.getInstance(mContext).getmConnBleDevice().getPosition();
        int smooth = BleManager.getInstance(mContext).getmConnBleDevice().getSmoothness();
        int reversal = BleManager.getInstance(mContext).getmConnBleDevice().getReversal();
        Object objectShare = SharedPreferencesUtil.get(mContext, "RemoteShareMode", Boolean.valueOf(true));
        int share = objectShare != null ? ((boolean) objectShare ? 1 : 0) : 1;
        // SocketSendModel receives every field by position, so the argument order must match its
        // constructor. appBrand is passed as an empty string.
        SocketSendModel remoteModel = new SocketSendModel(token, "", "getRemoteUrl", mWidth, mHeight, speed, mode, vspeed, vibration, strokeType, strokeMin,
                strokeMax, strokeNow, smooth, deviceCode, deviceName, share, reversal);
        send(mGson.toJson(remoteModel));
    }

    /**
     * [1、获取远控连接url(getRemoteUrl):]
     */
    public void getReRemote() {
        String token = (String) SharedPreferencesUtil.get(mContext, "token");
        // Unlike getRemoteUrl, the product id and name come from the application object, and the
        // current gameToken field is included.
        String deviceCode = MyApplication.getApplication().getDeviceCode();
        if (TextUtils.isEmpty(deviceCode)) {
            if (onSocketNotifyListener != null) {
                onSocketNotifyListener.onCodeNull();
            }
            return;
        }
        String deviceName = MyApplication.getApplication().getDeviceName();

        Map map = new HashMap<String, Object>();
        map.put("token", token);
        map.put("appBrand", "");
        map.put("gameToken", gameToken);
        map.put("action", "getRemoteUrl");
        map.put("productId", deviceCode);
        map.put("productName", deviceName);
        map.put("width", mWidth);
        map.put("height", mHeight);
        Object objectShare = SharedPreferencesUtil.get(mContext, "RemoteShareMode", Boolean.valueOf(true));
        int share = objectShare != null ? ((boolean) objectShare ? 1 : 0) : 1;
        map.put("modeStatus", share);
        // Device state is added only while BleManager has a connected device; otherwise the
        // request carries only identity, size and share mode.
        if (BleManager.getInstance(mContext).getmConnBleDevice() != null) {
            int speed = BleManager.getInstance(mContext).getmConnBleDevice().getSpeed();
            int mode = BleManager.getInstance(mContext).getmConnBleDevice().getMode();
            int vspeed = BleManager.getInstance(mContext).getmConnBleDevice().getVibration();
            int vibration = BleManager.getInstance(mContext).getmConnBleDevice().getVibrationMode();
            int strokeType = BleManager.getInstance(mContext).getmConnBleDevice().getRunMode();
            int strokeMin = BleManager.getInstance(mContext).getmConnBleDevice().getStartPosition();
            int strokeMax = BleManager.getInstance(mContext).getmConnBleDevice().getStopPosition();
            int strokeNow = BleManager.getInstance(mContext).getmConnBleDevice().getPosition();
            int smooth = BleManager.getInstance(mContext).getmConnBleDevice().getSmoothness();
            int reversal = BleManager.getInstance(mContext).getmConnBleDevice().getReversal();
            map.put("speed", speed);
            map.put("mode", mode);
            map.put("vspeed", vspeed);
            map.put("vibration", vibration);
            map.put("strokeType", strokeType);
            map.put("strokeMin", strokeMin);
            map.put("strokeMax", strokeMax);
            map.put("strokeNow", strokeNow);
            map.put("smooth", smooth);
            map.put("reversal", reversal);
        }
        send(mGson.toJson(map));
    }

    /**
     * [9、在线联机(onlinePlay):]
     */
    public void onLinePlay() {
        String token = (String) SharedPreferencesUtil.get(mContext, "token");
        // Needs a device code; with an empty code the listener gets onCodeNull and nothing is
        // sent. A success response that carries userRoomId > 0 makes receResponse call enterRoom
        // automatically.
        String deviceCode = MyApplication.getApplication().getDeviceCode();
        if (TextUtils.isEmpty(deviceCode)) {
            if (onSocketNotifyListener != null) {
                onSocketNotifyListener.onCodeNull();
            }
            return;
        }

        Map map = new HashMap<String, Object>();
        map.put("token", token);
        map.put("appBrand", "");
        map.put("action", "onlinePlay");
        map.put("productId", deviceCode);
        map.put("width", mWidth);
        map.put("height", mHeight);
        send(mGson.toJson(map));
    }

    /**
     * [10、获取房间列表(getRooms):]
     */
    public void getRooms(int newFlag) {
        String deviceCode = MyApplication.getApplication().getDeviceCode();
        if (TextUtils.isEmpty(deviceCode)) {
            if (onSocketNotifyListener != null) {
                onSocketNotifyListener.onCodeNull();
            }
            return;
        }

        Map map = new HashMap<String, Object>();
        map.put("action", "getRooms");
        map.put("productId", deviceCode);
        // The "new" flag is sent as an integer here, while worldUsers and worldRooms send it as a
        // JSON boolean.
        map.put("new", newFlag);
        send(mGson.toJson(map));
    }

    /**
     * [11、创建房间(createRoom):]
     *
     * @param roomName
     * @param userLimit
     * @param isPublic  是否公开 // 1:true 0:false
     */
    public void createRoom(String roomName, int userLimit, int isPublic) {
        // The isPublic value echoed in the createRoom response is what receResponse stores in
        // roomIsPublic.
        Map map = new HashMap<String, Object>();
        map.put("action", "createRoom");
        map.put("roomName", roomName);
        map.put("userLimit", userLimit);
        map.put("isPublic", isPublic);     // 1:true 0:false
        send(mGson.toJson(map));
    }

    /**
     * [12、进入房间(enterRoom):]
     */
    public void enterRoom(int userRoomId) {
        // The enterRoom response sets roomId, roomIsPublic and the welcome-message model that
        // getRoomMessageModel returns.
        Map map = new HashMap<String, Object>();
        map.put("action", "enterRoom");
        map.put("roomId", userRoomId);
        send(mGson.toJson(map));
    }

    /**
     * [13、邀请进入房间(inviteUserRoom):]
     */
    public void inviteUserRoom(int userId) {
        Map map = new HashMap<String, Object>();
        map.put("action", "inviteUserRoom");
        map.put("userId", userId);
        send(mGson.toJson(map));
    }

    /**
     * [14、同意进入房间(agreeUserRoom):]
     */
    public void agreeUserRoom(String userId) {
        // userId is a String here, so Gson writes it as a JSON string, whereas inviteUserRoom and
        // removeUserRoom write a number.
        Map map = new HashMap<String, Object>();
        map.put("action", "agreeUserRoom");
        map.put("userId", userId);
        send(mGson.toJson(map));
    }

    /**
     * [14、拒绝进入房间(removeUserRoom):]
     */
    public void removeUserRoom(int userId) {
        Map map = new HashMap<String, Object>();
        map.put("action", "removeUserRoom");
        map.put("userId", userId);
        send(mGson.toJson(map));
    }

    /**
     * [16、授权队长(roomCaptain):]
     */
    public void roomCaptain(int userId) {
        Map map = new HashMap<String, Object>();
        map.put("action", "roomCaptain");
        map.put("userId", userId);
        send(mGson.toJson(map));
    }

    /**
     * [17、房间信息(roomInfo):]
     */
    public void roomInfo() {
        Map map = new HashMap<String, Object>();
        map.put("action", "roomInfo");
        send(mGson.toJson(map));
    }

    /**
     * [18、房间用户(roomUser):]
     */
    public void roomUser() {
        Map map = new HashMap<String, Object>();
        map.put("action", "roomUser");
        send(mGson.toJson(map));
    }

    /**
     * [18、大厅用户(hallUser):]
     */
    public void hallUser() {
        Map map = new HashMap<String, Object>();
        map.put("action", "hallUser");
        send(mGson.toJson(map));
    }

    /**
     * [18、发言(roomMessage):]
     */
    public void roomMessage(String message) {
        Map map = new HashMap<String, Object>();
        map.put("action", "roomMessage");
        map.put("message", message);
        send(mGson.toJson(map));
    }

    /**
     * [19、退出房间(exitRoom):]
     */
    public void exitRoom() {
        Map map = new HashMap<String, Object>();
        map.put("action", "exitRoom");
        send(mGson.toJson(map));
    }

    /**
     * [20、获取房间模式(roomGetMyModes):]
     */
    public void roomGetMyModes() {
        Map user = new HashMap<String, Object>();
        user.put("action", "roomGetMyModes");
        send(mGson.toJson(user));
    }

    /**
     * [21、设置房间联机模式(roomSetMode):]
     */
    public void roomSetMode(int modeId, int playTime) {
        Map user = new HashMap<String, Object>();
        user.put("action", "roomSetMode");
        user.put("modeId", modeId);
        user.put("playTime", playTime);
        send(mGson.toJson(user));
    }

    /**
     * [22、停止联机模式(roomStopMode):]
     */
    public void roomStopMode() {
        Map user = new HashMap<String, Object>();
        user.put("action", "roomStopMode");
        send(mGson.toJson(user));
    }

    /**
     * [23、切换分享模式(switchMode):]
     */
    public void switchMode(int status) {
        Map user = new HashMap<String, Object>();
        user.put("action", "switchMode");
        user.put("status", status);
        send(mGson.toJson(user));
    }

    /**
     * [30、设置冲击速度(setSpeed):]
     */
    public void setSpeed(int speed) {
        // Single-argument setters like this one delegate with onlyRead 0, and the other device
        // setters below follow the same pattern.
        setSpeed(speed, 0);
    }

    public void setSpeed(int speed, int onlyRead) {
        Map map = new HashMap<String, Object>();
        map.put("action", "setSpeed");
        map.put("type", "S");
        map.put("speed", speed);
        map.put("onlyRead", onlyRead);
        send(mGson.toJson(map));
    }

    /**
     * This variant sends a lines object instead of onlyRead; the key set differs from the int
     * overload.
     */
    public void setSpeed(int speed, JsonObject lines) {
        Map map = new HashMap<String, Object>();
        map.put("action", "setSpeed");
        map.put("type", "S");
        map.put("speed", speed);
        map.put("lines", lines);
        send(mGson.toJson(map));
    }

    /**
     * [30.1、设置震动速度(setSpeed):]
     */
    public void setVibrate(int speed) {
        setVibrate(speed, 0);
    }

    public void setVibrate(int speed, int onlyRead) {
        Map map = new HashMap<String, Object>();
        // Vibration speed uses the same "setSpeed" action as stroke speed, told apart only by type
        // "V" versus "S".
        map.put("action", "setSpeed");
        map.put("type", "V");
        map.put("speed", speed);
        map.put("onlyRead", onlyRead);
        send(mGson.toJson(map));
    }

    public void setVibrate(int speed, JsonObject lines) {
        Map map = new HashMap<String, Object>();
        map.put("action", "setSpeed");
        map.put("type", "V");
        map.put("speed", speed);
        map.put("lines", lines);
        send(mGson.toJson(map));
    }

    /**
     * [31、设置模式(setMode):]
     */
    public void setMode(int mode) {
        setMode(mode, 0);
    }

    public void setMode(int mode, int onlyRead) {
        Map map = new HashMap<String, Object>();
        map.put("action", "setMode");
        map.put("type", "modes");
        map.put("mode", mode);
        map.put("onlyRead", onlyRead);
        send(mGson.toJson(map));
    }

    /**
     * [32.2、设置震动器模式(setVibrationMode):]
     */
    public void setVibrateMode(int mode) {
        setVibrateMode(mode, 0);
    }

    public void setVibrateMode(int mode, int onlyRead) {
        Map map = new HashMap<String, Object>();
        // Shares the "setMode" action with setMode; type "vibrations" versus "modes" tells them
        // apart.
        map.put("action", "setMode");
        map.put("type", "vibrations");
        map.put("mode", mode);
        map.put("onlyRead", onlyRead);
        send(mGson.toJson(map));
    }

    /**
     * [33、设置高潮(setClimax):]
     */
    public void setClimax() {
        Map user = new HashMap<String, Object>();
        user.put("action", "setClimax");
        send(mGson.toJson(user));
    }

    /**
     * [34、设置行程(setStroke):]
     */
    public void setStroke(int strokeMin, int strokeMax) {
        setStroke(strokeMin, strokeMax, 0);
    }

    public void setStroke(int strokeMin, int strokeMax, int onlyRead) {
        Map map = new HashMap<String, Object>();
        map.put("action", "setStroke");
        map.put("strokeMin", strokeMin);
        map.put("strokeMax", strokeMax);
        map.put("onlyRead", onlyRead);
        send(mGson.toJson(map));
    }

    /**
     * [35、设置平滑(setSmooth):]
     */
    public void setSmooth(int smooth) {
        setSmooth(smooth, 0);
    }

    public void setSmooth(int smooth, int onlyRead) {
        Map map = new HashMap<String, Object>();
        map.put("action", "setSmooth");
        map.put("smooth", smooth);
        map.put("onlyRead", onlyRead);
        send(mGson.toJson(map));
    }

    /**
     * [36、设置加速度(setStrokeType):]
     */
    public void setStrokeType(int strokeType) {
        setStrokeType(strokeType, 0);
    }

    public void setStrokeType(int strokeType, int onlyRead) {
        Map map = new HashMap<String, Object>();
        map.put("action", "setStrokeType");
        map.put("strokeType", strokeType);
        map.put("onlyRead", onlyRead);
        send(mGson.toJson(map));
    }

    /**
     * [37、设置当前位置(setStrokeNow):]
     */
    public void setStrokeNow(int strokeNow) {
        setStrokeNow(strokeNow, 0);
    }

    public void setStrokeNow(int strokeNow, int onlyRead) {
        Map map = new HashMap<String, Object>();
        map.put("action", "setStrokeNow");
        map.put("strokeNow", strokeNow);
        map.put("onlyRead", onlyRead);
        send(mGson.toJson(map));
    }

    /**
     * [38、设置方向(setReversal):]
     */
    public void setReversal(int reversal) {
        setReversal(reversal, 0);
    }

    public void setReversal(int reversal, int onlyRead) {
        Map map = new HashMap<String, Object>();
        map.put("action", "setReversal");
        map.put("reversal", reversal);
        map.put("onlyRead", onlyRead);
        send(mGson.toJson(map));
    }

    /**
     * [39、世界用户(worldUsers):]
     */
    public void worldUsers(boolean isNew) {
        Map user = new HashMap<String, Object>();
        user.put("action", "worldUsers");
        user.put("new", isNew);
        send(mGson.toJson(user));
    }

    /**
     * [40、世界房间(worldRooms):]
     */
    public void worldRooms(boolean isNew) {
        // An empty device code triggers onCodeNull, and the request is still built and sent after
        // that.
        String deviceCode = MyApplication.getApplication().getDeviceCode();
        if (TextUtils.isEmpty(deviceCode)) {
            if (onSocketNotifyListener != null) {
                onSocketNotifyListener.onCodeNull();
            }
        }
        Map user = new HashMap<String, Object>();
        user.put("action", "worldRooms");
        user.put("productId", deviceCode);
        user.put("new", isNew);
        send(mGson.toJson(user));
    }

    /**
     * [41、世界发言(worldMessage):]
     */
    public void worldMessage(String message) {
        Map user = new HashMap<String, Object>();
        user.put("action", "worldMessage");
        user.put("message", message);
        send(mGson.toJson(user));
    }

    /**
     * [41、世界发言(worldMessage):]
     */
    public void worldMessageToUser(int userTo, String message) {
        Map user = new HashMap<String, Object>();
        // Uses the same worldMessage action as worldMessage, with userTo added to address one
        // user.
        user.put("action", "worldMessage");
        user.put("userTo", userTo);
        user.put("message", message);
        send(mGson.toJson(user));
    }

    /**
     * [关闭互动(close):]
     */
    public void close() {
        Map user = new HashMap<String, Object>();
        // Sent through the current socket. onOpen calls this before closing the previous socket,
        // so the server receives "close" on the old connection.
        user.put("action", "close");
        send(mGson.toJson(user));
    }

    /**
     * [心跳(heartbeat):]
     */
    public void heartbeat() {
        Map user = new HashMap<String, Object>();
        // Goes through send(), so it is refused while isFailure is set, and it also reschedules
        // the next heartbeat.
        user.put("action", "heartbeat");
        send(mGson.toJson(user));
    }

    /**
     * 发送消息
     */
    public void send(String msg) {
        // After a close or failure, a send only re-broadcasts an error (error flag 1, text "NULL")
        // and reports onClosed(0, "NULL") to the listener.
        if (isFailure) {
            LogUtil.e("WebSocket isFailure");
            sendNotify(1, "NULL");
            if (onSocketNotifyListener != null) {
                onSocketNotifyListener.onClosed(0, "NULL");
            }
        } else {
            // With no socket and no failure, for example before onOpen, the message is dropped
            // without any notification and no heartbeat is scheduled.
            if (mWebSocket != null) {
                boolean flag = mWebSocket.send(msg);
                // 消息可能含 token，只记录长度
                LogUtil.e("WebSocket " + mWebSocket + " 发送：" + (msg == null ? 0 : msg.length()) + ", flag:" + flag);
                // Cancels and re-posts the heartbeat, so the 40 s timer counts from the last
                // outgoing message.
                if (mHandler.hasMessages(SOCKET_HEARTBEAT)) {
                    mHandler.removeMessages(SOCKET_HEARTBEAT);
                }
                mHandler.sendEmptyMessageDelayed(SOCKET_HEARTBEAT, mHeartBeatDelay);
            }
        }
    }

    public void closeSocket() {
        LogUtil.e("断开Socket mWebSocket:" + mWebSocket);
        // Clearing remoteUrl makes isRemoteConnect false straight away. Code 1000 is a normal
        // WebSocket close, and setting the field to null lets the close callbacks that follow pass
        // the identity check.
        remoteUrl = "";
        clientConnection = "";
        if (mWebSocket != null) {
            mWebSocket.close(1000, "");
            mWebSocket = null;
        }
    }

    /**
     * 清空handler消息
     */
    public void clearHandler() {
        // Removes pending heartbeats and any queued SOCKET_RESPONSE messages, so responses already
        // received but not yet handled are discarded.
        mHandler.removeCallbacksAndMessages(null);
    }

    public WebSocket getWebSocket() {
        return mWebSocket;
    }

    private WebSocketListener createListener() {
        return new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                super.onOpen(webSocket, response);
                // This runs on an OkHttp thread. The order matters: close() and closeSocket() act
                // on the previous mWebSocket before the new socket is stored, so the old
                // connection is told to close and is then shut. Its later callbacks fail the
                // identity check below.
                isConnect = true;
                isFailure = false;
                close();
                closeSocket();
                LogUtil.e("WebSocket: onOpen:" + webSocket + ", type:" + connType);
                mWebSocket = webSocket;
                if (connType == TYPE_CONN_REMOTE) {
                    getRemoteUrl();
                } else if (connType == TYPE_CONN_LINE) {
                    // For the online-play type, any running interaction service is stopped first,
                    // and then three requests are sent back to back over the new socket.
                    HuDongPlayService.stopService(mContext);
                    onLinePlay();
                    worldUsers(true);
                    worldRooms(true);
                } else if (connType == TYPE_CONN_REREMOTE) {
                    getReRemote();
                } else if (connType == TYPE_CONN_HUDONG) {
                    // Relies on gameToken having been set beforehand through setGameToken or from
                    // an earlier response.
                    hudongConnection(gameToken, null);
                } else if (connType == TYPE_CONN_HUDONG_SPONSOR) {
                    HuDongPlayService.stopService(mContext);
                    getRemoteUrl();
                }

                if (onSocketNotifyListener != null) {
                    onSocketNotifyListener.onOpen();
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                super.onMessage(webSocket, text);
                // Re-adopts the socket if closeSocket set the field to null while this connection
                // was still delivering messages.
                if (mWebSocket == null) {
                    // 重新修改 webSocket
                    mWebSocket = webSocket;
                }
                isConnect = true;
                isFailure = false;
                // Hands the text to mHandler so that receResponse and its UI work (toasts,
                // activities) run on the handler's looper, in arrival order.
                Message msg = new Message();
                msg.what = SOCKET_RESPONSE;
                msg.obj = text;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                super.onMessage(webSocket, bytes);
                // Binary frames are only logged and never reach receResponse or the listener.
                LogUtil.e("onMessage ByteString:" + bytes.toString());
                isConnect = true;
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                super.onClosing(webSocket, code, reason);
                LogUtil.e("onClosing code:" + code);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                super.onClosed(webSocket, code, reason);
                LogUtil.e("WebSocket: onClosed code:" + code + ", reason:" + reason);
                // Acts only for the current socket, or when none is held. A close of a socket that
                // a newer onOpen has already replaced is only logged.
                if (webSocket == mWebSocket || mWebSocket == null) {
                    remoteUrl = "";
                    clientConnection = "";
                    isConnect = false;
                    isFailure = true;
                    // Broadcasts error flag 1 and then clears the handler, which also stops the
                    // heartbeat cycle until the next send.
                    sendNotify(1, "onClosed");
                    clearHandler();

                    if (onSocketNotifyListener != null) {
                        onSocketNotifyListener.onClosed(code, reason);
                    }
                }
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                super.onFailure(webSocket, t, response);
                // Collects the full stack trace, including each nested cause, into one string for
                // a single log line.
                StringWriter writer = new StringWriter();
                PrintWriter printWriter = new PrintWriter(writer);
                t.printStackTrace(printWriter);
                Throwable cause = t.getCause();
                while (cause != null) {
                    cause.printStackTrace(printWriter);
                    cause = cause.getCause();
                }
                printWriter.close();
                String result = writer.toString();
                LogUtil.e("WebSocket: onFailure：" + result + ", webSocket:" + webSocket + ", mWebSocket:" + mWebSocket + ", 是否和当前webSocket相等" + (webSocket == mWebSocket));
                if (webSocket == mWebSocket || mWebSocket == null) {
                    // A pending timed message (non-zero msgId) has its elapsed time stored before
                    // state is reset.
                    if (msgId != 0) {
                        sendNotifyTime();
                    }
                    remoteUrl = "";
                    clientConnection = "";
                    isConnect = false;
                    isFailure = true;
                    sendNotify(1, "onFailure");
                    clearHandler();

                    // Only connection refusal, timeouts and unknown hosts lead to the timeout
                    // toast; every failure still reaches the listener.
                    if (t instanceof ConnectException || t instanceof SocketTimeoutException || t instanceof UnknownHostException) {
                        mHandler.sendEmptyMessage(SOCKET_ERROR);
                    }
                    LogUtil.e("WebSocket: onFailure：" + t.getClass());
                    if (onSocketNotifyListener != null) {
                        onSocketNotifyListener.onFailure(t, response);
                    }
                }
            }
        };
    }

    /**
     * new Handler(Callback) binds to the looper of the thread that creates the SocketManager,
     * which is where responses, heartbeats and toasts are handled.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case SOCKET_HEARTBEAT:
                    heartbeat();
                    // Posts the next heartbeat even when send() scheduled nothing, for example
                    // while isFailure is set, so the cycle continues until clearHandler.
                    mHandler.sendEmptyMessageDelayed(SOCKET_HEARTBEAT, mHeartBeatDelay);
                    break;
                case SOCKET_ERROR:
                    // Shows a localized timeout message; this runs on the handler thread because
                    // onFailure runs on an OkHttp thread.
                    String msgError = LanguageUtil.getLanguageByKey(mContext, "networkConnectionTimedOut");
                    ToastUtil.showShortToastCenter(mContext, msgError);
                    break;
                case SOCKET_RESPONSE:
                    String text = (String) msg.obj;
                    receResponse(text);
                    break;
            }
            // Returning false lets the Handler's own handleMessage run too, which does nothing in
            // a plain Handler.
            return false;
        }
    });

    private void receResponse(String text) {
        if (!TextUtils.isEmpty(text)) {
            LogUtil.e("WebSocket " + mWebSocket + " : 接收:" + text);
            String failureMsg = "";
            try {
                JsonObject jsonObject = new JsonParser().parse(text).getAsJsonObject();
                // A missing "success" key counts as 0, so such a message takes the error path.
                int success = jsonObject.get("success") == null ? 0 : jsonObject.get("success").getAsInt();  // 1:表示正常；0:表示异常
                if (0 == success) {     // 异常只显示错误信息
                    String errorCode = jsonObject.get("errorCode") == null ? "" : jsonObject.get("errorCode").getAsString();
                    String errorMessage = jsonObject.get("errorMessage") == null ? failureMsg : jsonObject.get("errorMessage").getAsString();
                    // Without an errorCode nothing is shown, even when errorMessage is present;
                    // the message is still broadcast below.
                    if (!TextUtils.isEmpty(errorCode)) {
                        if (!TextUtils.isEmpty(errorMessage)) {
                            ToastUtil.showShortToastCenter(mContext, errorMessage);
                        }
                        if ("relogin".equals(errorCode)) {
                            // For relogin, the selected preferences are read before clear() wipes
                            // everything, and are then written back so that only session data is
                            // lost.
                            String language = (String) SharedPreferencesUtil.get(mContext, "language");
                            Object object = SharedPreferencesUtil.get(mContext, "contactUserId", Integer.valueOf(0));
                            int contactUserId = object != null ? (int) object : 0;
                            String storeUrl = (String) SharedPreferencesUtil.get(mContext, "storeUrl");
                            String roomVoice = (String) SharedPreferencesUtil.get(mContext, "roomVoice");
                            String tempToken = (String) SharedPreferencesUtil.get(mContext, "tempToken");
                            String aboutApp = (String) SharedPreferencesUtil.get(mContext, "aboutApp");
                            String copyright = (String) SharedPreferencesUtil.get(mContext, "copyright");
                            String mainBackgroundUrl = (String) SharedPreferencesUtil.get(mContext, "mainBackgroundUrl");
                            String bluetoothConnAddress = (String) SharedPreferencesUtil.get(mContext, "bluetoothConnAddress");
                            String product_all_data = (String) SharedPreferencesUtil.get(mContext, "product_all_data");
                            // Read with a default of false so the cast does not meet a null when
                            // the key was never stored.
                            boolean isAgree = (boolean) SharedPreferencesUtil.get(mContext, "agree_privacy_notice", Boolean.valueOf(false));

                            // Clears the user model held by the application before the preferences
                            // are cleared.
                            MyApplication.getApplication().setmUserModel(null);
                            SharedPreferencesUtil.clear(mContext);

                            SharedPreferencesUtil.put(mContext, "language", language);
                            SharedPreferencesUtil.put(mContext, "contactUserId", contactUserId);
                            SharedPreferencesUtil.put(mContext, "storeUrl", storeUrl);
                            SharedPreferencesUtil.put(mContext, "roomVoice", roomVoice);
                            SharedPreferencesUtil.put(mContext, "tempToken", tempToken);
                            SharedPreferencesUtil.put(mContext, "aboutApp", aboutApp);
                            SharedPreferencesUtil.put(mContext, "copyright", copyright);
                            SharedPreferencesUtil.put(mContext, "mainBackgroundUrl", mainBackgroundUrl);
                            SharedPreferencesUtil.put(mContext, "bluetoothConnAddress", bluetoothConnAddress);
                            SharedPreferencesUtil.put(mContext, "product_all_data", product_all_data);
                            SharedPreferencesUtil.put(mContext, "agree_privacy_notice", isAgree);
                            try {
                                Intent intent = new Intent(mContext, LoginActivity.class);
                                // NEW_TASK is required because mContext is not an Activity. Other
                                // activities are then finished so that LoginActivity is left on
                                // its own.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                if (mContext != null) {
                                    mContext.startActivity(intent);
                                }
                                AppManager.getInstance().finishAllOtherActivity(LoginActivity.class);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else if (1 == success) {      // 正常
                    String action = jsonObject.get("action") == null ? "" : jsonObject.get("action").getAsString();
                    // gameToken is captured from any success response that carries it, whatever
                    // the action is.
                    if (jsonObject.get("gameToken") != null) {
                        gameToken = jsonObject.get("gameToken").getAsString();
                    }
                    // This chain is exclusive and its order decides the outcome. For example, a
                    // response with both remoteUrl and action "roomInfo" only updates remoteUrl,
                    // and roomInfoModel is not refreshed.
                    if (jsonObject.get("remoteUrl") != null) {
                        remoteUrl = jsonObject.get("remoteUrl").getAsString();
                    } else if (jsonObject.get("clientConnection") != null) {
                        clientConnection = jsonObject.get("clientConnection").getAsString();
                    } else if (jsonObject.get("offline") != null) {
                        // An "offline" response is recorded as clientConnection "0".
                        clientConnection = "0";
                    } else if ("onlinePlay".equals(action)) {  // 在线联机
                        int userRoomId = jsonObject.get("userRoomId") == null ? 0 : jsonObject.get("userRoomId").getAsInt();
                        if (userRoomId > 0) {
                            // The online-play response enters the user's existing room
                            // automatically when userRoomId is positive; 0 or a missing value does
                            // nothing.
                            getInstance().enterRoom(userRoomId);
                        }
                    } else if ("createRoom".equals(action)) {
                        roomIsPublic = jsonObject.get("isPublic") == null ? 1 : jsonObject.get("isPublic").getAsInt();
                    } else if ("enterRoom".equals(action)) {
                        roomId = jsonObject.get("roomId") == null ? 0 : jsonObject.get("roomId").getAsInt();
                        roomIsPublic = jsonObject.get("isPublic") == null ? 1 : jsonObject.get("isPublic").getAsInt();
                        int userId = jsonObject.get("userId") == null ? 0 : jsonObject.get("userId").getAsInt();
                        String message = jsonObject.get("welcomeMsg") == null ? failureMsg : jsonObject.get("welcomeMsg").getAsString();

                        // Builds the welcome line shown for the room. welcomeMsgFlag is stored
                        // where a user name would go.
                        roomMessageModel = new PlayLineSocketModel();
                        roomMessageModel.setMessage(message);
                        roomMessageModel.setUserId(userId);
                        roomMessageModel.setUserName(welcomeMsgFlag);
                    } else if ("roomInfo".equals(action)) {
                        // Maps the whole response text onto LineRoomInfoModel, not just one field.
                        roomInfoModel = mGson.fromJson(text, LineRoomInfoModel.class);
                    } else if ("exitRoom".equals(action) || "closeRoom".equals(action) || "removeRoom".equals(action)) {  // 退出房间 关闭房间
                        // Leaving, closing or removing a room clears the cached room info and
                        // finishes LineRoomActivity.
                        roomInfoModel = null;
                        AppManager.getInstance().finishActivity(LineRoomActivity.class);
                    }
                }

                // Runs after state updates, so broadcast receivers and the listener see the new
                // field values. Error flag 0 means success, and any other success value gives 1.
                sendNotify(success == 1 ? 0 : 1, text);
                if (onSocketNotifyListener != null) {
                    onSocketNotifyListener.OnNotify(text);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Marker string placed in the user-name slot of the welcome-message model built for enterRoom.
     */
    public static final String welcomeMsgFlag = "*#*";

    /**
     * 4、互动socket连接(connection):
     */
    private String gameToken;

    /**
     * Holds the value sent by getReRemote and by the interaction connection in onOpen; it is
     * updated by setGameToken and by any success response containing gameToken.
     */
    public String getGameToken() {
        return gameToken;
    }

    public void setGameToken(String gameToken) {
        this.gameToken = gameToken;
    }

    public int getRoomId() {
        return roomId;
    }

    public int getRoomIsPublic() {
        return roomIsPublic;
    }

    /**
     * Returns null before any response, "0" after an offline response, and an empty string after a
     * close or failure.
     */
    public String getClientConnection() {
        return clientConnection;
    }

    public PlayLineSocketModel getRoomMessageModel() {
        return roomMessageModel;
    }

    public void setRoomMessageModel(PlayLineSocketModel roomMessageModel) {
        this.roomMessageModel = roomMessageModel;
    }

    public LineRoomInfoModel getRoomInfoModel() {
        return roomInfoModel;
    }

    /**
     * True only while a socket is held, no failure is recorded, the connection type is remote and
     * the server has sent a non-empty remoteUrl.
     */
    public boolean isRemoteConnect() {
        if (mWebSocket != null
                && !isFailure
                && connType == SocketManager.TYPE_CONN_REMOTE
                && !TextUtils.isEmpty(remoteUrl)) {
            return true;
        }
        return false;
    }

    /**
     * Unlike isRemoteConnect, no server reply is required; a held socket, no failure and either
     * interaction type are enough.
     */
    public boolean isHuDongConnect() {
        if (mWebSocket != null
                && !isFailure
                && (connType == SocketManager.TYPE_CONN_HUDONG || connType == SocketManager.TYPE_CONN_HUDONG_SPONSOR)) {
            return true;
        }
        return false;
    }

    /**
     * Set by onOpen and by every incoming frame, and cleared on close, failure and each new
     * connSocket.
     */
    public boolean isConnect() {
        return isConnect;
    }

    public void setOnSocketNotifyListener(OnSocketNotifyListener onSocketNotifyListener) {
        this.onSocketNotifyListener = onSocketNotifyListener;
    }

    public OnSocketNotifyListener getOnSocketNotifyListener() {
        return onSocketNotifyListener;
    }

    /**
     * Every broadcast carries the error flag and a text. Only non-zero error flags are logged,
     * because success texts are already logged in receResponse.
     */
    private void sendNotify(int error, String text) {
        if (error != 0) {
            LogUtil.e("SocketManager Socket广播 text:" + text);
        }
        Intent intent = new Intent(RECEIVER_SOCKET_NOTIFY);
        intent.putExtra(EXTRA_SOCKET_ERROR, error);
        intent.putExtra(EXTRA_SOCKET_DATA, text);
        // Sent as an implicit broadcast with the RECEIVER_SOCKET_NOTIFY action; receivers read
        // EXTRA_SOCKET_ERROR and EXTRA_SOCKET_DATA.
        mContext.sendBroadcast(intent);
    }

    public void sendNotifyTime() {
        // Elapsed milliseconds since remote_time, narrowed to int. For example, a remote_time set
        // 2500 ms earlier stores 2500 under the msgId as a string, and then both fields return to
        // 0.
        int time = (int) (System.currentTimeMillis() - remote_time);
        DBMessageUtil.updateDBRemoteTime(mContext, msgId + "", time);
        msgId = 0;
        remote_time = 0;
    }

    public int getMsgId() {
        return msgId;
    }

    /**
     * A non-zero id is what makes onFailure record the elapsed time through sendNotifyTime.
     */
    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    public long getRemote_time() {
        return remote_time;
    }

    public void setRemote_time(long remote_time) {
        this.remote_time = remote_time;
    }
}
