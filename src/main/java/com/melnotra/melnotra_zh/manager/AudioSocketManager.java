/*
 * Holds one OkHttp WebSocket to an audio and room server, sends JSON action messages built by
 * Gson, and passes received text and connection events to a single listener. connSocket starts a
 * connection and keeps it as pending. When it opens, the listener closes the previous socket,
 * adopts the new one and sends a first action chosen by connType. send writes only once a socket
 * has opened and no close or failure has been seen. Each successful send pushes the heartbeat on
 * the Handler back by a minute. isFailure, mWebSocket and mPendingWebSocket are the shared state
 * that all of these paths read or change.
 */
package com.melnotra.melnotra_zh.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.SocketSendModel;
import com.melnotra.melnotra_zh.http.XDns;
import com.melnotra.melnotra_zh.model.LineRoomInfoModel;
import com.melnotra.melnotra_zh.model.LineRoomMessageModel;
import com.melnotra.melnotra_zh.utils.Constans;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class AudioSocketManager {

    /**
     * Screen size sent with getRemoteUrl and onLinePlay; both stay 0 until setScreenSize is
     * called.
     */
    private int mWidth = 0;
    private int mHeight = 0;

    /**
     * Chosen in onOpen to decide which first message a new connection sends.
     */
    public static final int TYPE_CONN_REMOTE = 1;
    public static final int TYPE_CONN_LINE = 2;
    public static final int TYPE_CONN_AUDIO = 3;

    /**
     * A value outside the three TYPE_CONN constants makes onOpen send no first action.
     */
    private int connType = 0;
    /**
     * Only used for TYPE_CONN_AUDIO: true sends closeSound on open, false sends openSound.
     */
    private boolean isColseSound = true;

    /**
     * Both are final, so getRoomId always returns 0 and getRoomIsPublic always returns 1.
     */
    private final int roomId = 0;
    private final int roomIsPublic = 1;

    private OnAudioSocketNotifyListener onAudioSocketNotifyListener;

    private final Context mContext;
    /**
     * The socket that send writes to; it is assigned only in onOpen, so it stays null until the
     * first connection opens.
     */
    private WebSocket mWebSocket;
    /**
     * The most recently requested socket, kept so that a failure before onOpen can still be
     * matched in onFailure.
     */
    private WebSocket mPendingWebSocket;
    private static AudioSocketManager instance;
    private final RetrofitRequest baseRequest;
    private final Gson mGson;
    /**
     * Set by a close or failure of the current socket and cleared only by connSocket; while true,
     * send writes nothing and reports onAudioClosed(0, "NULL").
     */
    private boolean isFailure = false;
    private LineRoomMessageModel roomMessageModel;
    /**
     * 1 * 1000 * 60 = 60000 ms, handed to XDns.
     */
    private final int timeout = 1 * (1000 * 60);
    private OkHttpClient httpClient;
    /**
     * 60000 ms between the last successful send and the next heartbeat.
     */
    private static final int mHeartBeatDelay = 1 * (1000 * 60);

    /**
     * Lazily builds one shared instance on the application context; the class lock stops two first
     * callers from each creating one.
     */
    public static AudioSocketManager getInstance() {
        synchronized (AudioSocketManager.class) {
            if (instance == null) {
                instance = new AudioSocketManager(MyApplication.getApplication());
            }
        }
        return instance;
    }

    /**
     * Stores the size for later getRemoteUrl or onLinePlay messages and returns the shared
     * instance so calls can be chained.
     */
    public AudioSocketManager setScreenSize(int width, int height){
        this.mWidth = width;
        this.mHeight = height;
        return instance;
    }


    public AudioSocketManager(Context context) {
        this.mContext = context;
        this.mGson = new Gson();
        this.baseRequest = new RetrofitRequest();
    }

    public void connSocket(int connType, boolean isColseSound) {
        this.connType = connType;
        this.isColseSound = isColseSound;
        // A new client is built for every connect; a connect timeout of 0 means OkHttp applies no
        // connect timeout, and name lookup goes through XDns with the 60 s value.
        httpClient = new OkHttpClient.Builder().connectTimeout(0L, TimeUnit.MILLISECONDS).dns(new XDns(timeout)).build();
        LogUtil.e("connSocket:ws://audio.server.example:8889");
        Request request = new Request.Builder().url(Constans.socketUrl("ws://audio.server.example:8889")).build();
        // Until the new socket reaches onOpen, send still writes to any earlier mWebSocket, or
        // returns false if there is none.
        isFailure = false;
        // OkHttp connects asynchronously, and the listener callbacks run on its own thread.
        mPendingWebSocket = httpClient.newWebSocket(request, createListener());
        LogUtil.e("AudioWebSocket 连接Socket");
    }

    public void getRemoteUrl() {
        String token = (String) SharedPreferencesUtil.get(mContext, "token");
        String productId = MyApplication.getApplication().getDeviceCode();
        String appBrand = MyApplication.getApplication().getDeviceName();
        // Carries the token, an empty field, the action, the stored width and height, and the
        // device code and name.
        SocketSendModel dataModel = new SocketSendModel(token, "", "getRemoteUrl", mWidth, mHeight, productId, appBrand);
        String toUser = mGson.toJson(dataModel);
        send(toUser);
    }

    /**
     * Same intent as getRemoteUrl but built as a map, with appBrand left empty and no device name.
     */
    public void onLinePlay() {
        String token = (String) SharedPreferencesUtil.get(mContext, "token");
        String productId = MyApplication.getApplication().getDeviceCode();
        Map<String, Object> map = new HashMap<>();
        map.put("token", token);
        map.put("appBrand", "");
        map.put("action", "onlinePlay");
        map.put("productId", productId);
        map.put("width", mWidth);
        map.put("height", mHeight);
        String toUser = mGson.toJson(map);
        send(toUser);
    }

    public void getRooms(int newRoom) {
        String productId = MyApplication.getApplication().getDeviceCode();
        Map<String, Object> map = new HashMap<>();
        map.put("action", "getRooms");
        map.put("productId", productId);
        // The numeric newRoom argument goes out under the key "new".
        map.put("new", newRoom);
        String toUser = mGson.toJson(map);
        send(toUser);
    }

    public void createRoom(String roomName, int userLimit, int isPublic) {
        Map<String, Object> map = new HashMap<>();
        map.put("action", "createRoom");
        map.put("roomName", roomName);
        map.put("userLimit", userLimit);
        map.put("isPublic", isPublic);
        String toUser = mGson.toJson(map);
        send(toUser);
    }

    public void enterRoom(int roomId) {
        Map<String, Object> map = new HashMap<>();
        map.put("action", "enterRoom");
        map.put("roomId", roomId);
        String toUser = mGson.toJson(map);
        send(toUser);
    }

    public void inviteUserRoom(int userId) {
        Map<String, Object> map = new HashMap<>();
        map.put("action", "inviteUserRoom");
        map.put("userId", userId);
        String toUser = mGson.toJson(map);
        send(toUser);
    }

    public void agreeUserRoom(String userId) {
        Map<String, Object> map = new HashMap<>();
        map.put("action", "agreeUserRoom");
        map.put("userId", userId);
        String toUser = mGson.toJson(map);
        send(toUser);
    }

    public void removeUserRoom(int userId) {
        Map<String, Object> map = new HashMap<>();
        map.put("action", "removeUserRoom");
        map.put("userId", userId);
        String toUser = mGson.toJson(map);
        send(toUser);
    }

    public void roomCaptain(int userId) {
        Map<String, Object> map = new HashMap<>();
        map.put("action", "roomCaptain");
        map.put("userId", userId);
        String toUser = mGson.toJson(map);
        send(toUser);
    }

    public void roomInfo() {
        Map<String, Object> map = new HashMap<>();
        map.put("action", "roomInfo");
        String toUser = mGson.toJson(map);
        send(toUser);
    }

    public void roomUser() {
        Map<String, Object> map = new HashMap<>();
        map.put("action", "roomUser");
        String toUser = mGson.toJson(map);
        send(toUser);
    }

    public void hallUser() {
        Map<String, Object> map = new HashMap<>();
        map.put("action", "hallUser");
        String toUser = mGson.toJson(map);
        send(toUser);
    }

    public void roomMessage(String message) {
        Map<String, Object> map = new HashMap<>();
        map.put("action", "roomMessage");
        map.put("message", message);
        String toUser = mGson.toJson(map);
        send(toUser);
    }

    public void exitRoom() {
        Map<String, Object> map = new HashMap<>();
        map.put("action", "exitRoom");
        String toUser = mGson.toJson(map);
        send(toUser);
    }

    public void setSpeed(int speed, JsonObject lines) {
        Map<String, Object> map = new HashMap<>();
        map.put("action", "setSpeed");
        map.put("speed", speed);
        // Gson serializes the JsonObject as a nested JSON object inside the message.
        map.put("lines", lines);
        String toUser = mGson.toJson(map);
        send(toUser);
    }

    public void roomVoice(String voiceData) {
        Map<String, Object> map = new HashMap<>();
        map.put("action", "roomVoice");
        map.put("voiceData", voiceData);
        String toUser = mGson.toJson(map);
        send(toUser);
    }

    /****************************************音频交互**********************************/

    public boolean openVoice() {
        String token = (String) SharedPreferencesUtil.get(mContext, "token");
        Map<String, Object> map = new HashMap<>();
        map.put("token", token);
        map.put("appBrand", "");
        map.put("action", "openVoice");
        String toUser = mGson.toJson(map);
        // Unlike the other action methods, openVoice returns send's result, so the caller learns
        // whether the text was handed to the socket.
        return send(toUser);
    }

    public void openSound() {
        String token = (String) SharedPreferencesUtil.get(mContext, "token");
        Map<String, Object> map = new HashMap<>();
        map.put("token", token);
        map.put("appBrand", "");
        map.put("action", "openSound");
        String toUser = mGson.toJson(map);
        send(toUser);
    }

    public void closeVoice() {
        String token = (String) SharedPreferencesUtil.get(mContext, "token");
        Map<String, Object> map = new HashMap<>();
        map.put("token", token);
        map.put("appBrand", "");
        map.put("action", "closeVoice");
        String toUser = mGson.toJson(map);
        send(toUser);
    }

    public void closeSound() {
        String token = (String) SharedPreferencesUtil.get(mContext, "token");
        Map<String, Object> map = new HashMap<>();
        map.put("token", token);
        map.put("appBrand", "");
        map.put("action", "closeSound");
        String toUser = mGson.toJson(map);
        send(toUser);
    }

    /**
     * Only tells the server "close"; the socket itself stays open until closeSocket.
     */
    public void close() {
        Map<String, Object> map = new HashMap<>();
        map.put("action", "close");
        String toUser = mGson.toJson(map);
        send(toUser);
    }

    /**
     * Goes through send like any action, so it also reschedules the next heartbeat.
     */
    public void heartbeat() {
        Map<String, Object> map = new HashMap<>();
        map.put("action", "heartbeat");
        String toUser = mGson.toJson(map);
        send(toUser);
    }

    /**
     * Returns true only when isFailure is false and mWebSocket is set. For example, after
     * onFailure (isFailure true) it notifies onAudioClosed and returns false; before any socket
     * has opened it returns false without notifying.
     */
    public boolean send(String text) {
        if (isFailure) {
            LogUtil.e("AudioWebSocketWebSocket isFailure");
            if (onAudioSocketNotifyListener != null)
                onAudioSocketNotifyListener.onAudioClosed(0, "NULL");
        } else if (mWebSocket != null) {
            boolean flag = mWebSocket.send(text);
            // the payload may carry the user token, so it is not logged
            LogUtil.e("AudioWebSocketWebSocket " + mWebSocket + " 发送, flag:" + flag);
            // Removing the pending heartbeat first leaves one queued, due 60000 ms after the
            // latest send, so an active connection sends no heartbeat.
            if (mHandler.hasMessages(SOCKET_HEARTBEAT))
                mHandler.removeMessages(SOCKET_HEARTBEAT);
            mHandler.sendEmptyMessageDelayed(SOCKET_HEARTBEAT, mHeartBeatDelay);
            return true;
        }
        return false;
    }

    /**
     * Code 1000 is a normal WebSocket closure; only the adopted socket is closed, and a pending
     * one is left alone.
     */
    public void closeSocket() {
        if (mWebSocket != null)
            mWebSocket.close(1000, "");
    }

    /**
     * Drops every queued message, including the heartbeat, which stops the heartbeat cycle until
     * the next send.
     */
    public void clearHandler() {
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
                // close the previous connection before switching to the new one
                closeSocket();
                LogUtil.e("AudioWebSocketWebSocket: onOpen:" + webSocket);
                // Must be assigned before the first action below, because send writes only through
                // mWebSocket.
                mWebSocket = webSocket;
                if (connType == TYPE_CONN_REMOTE)
                    getRemoteUrl();
                else if (connType == TYPE_CONN_LINE)
                    onLinePlay();
                else if (connType == TYPE_CONN_AUDIO) {
                    if (isColseSound) closeSound();
                    else openSound();
                }
                if (onAudioSocketNotifyListener != null)
                    onAudioSocketNotifyListener.onAudioOpen();
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                super.onMessage(webSocket, text);
                // Text is handled right here on OkHttp's thread rather than posted as
                // SOCKET_RESPONSE, so the listener is not called on the main thread.
                receResponse(text);
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                // Binary frames are ignored.
                super.onMessage(webSocket, bytes);

            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                super.onClosing(webSocket, code, reason);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                super.onClosed(webSocket, code, reason);
                LogUtil.e("AudioWebSocketWebSocket: onClosed:" + webSocket + ", mWebSocket:" + mWebSocket);
                // Only the adopted socket counts; closing a replaced socket does not mark failure
                // or notify.
                if (webSocket == mWebSocket) {
                    isFailure = true;
                    clearHandler();
                    if (onAudioSocketNotifyListener != null)
                        onAudioSocketNotifyListener.onAudioClosed(code, reason);
                }
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                super.onFailure(webSocket, t, response);
                LogUtil.e("AudioWebSocketWebSocket: onFailure：" + t.getMessage() + ", webSocket:" + webSocket + ", mWebSocket:" + mWebSocket);
                // Also matching the pending socket means a connection that fails before it opens
                // is still reported.
                if (webSocket == mWebSocket || webSocket == mPendingWebSocket) {
                    isFailure = true;
                    clearHandler();
                    if (onAudioSocketNotifyListener != null)
                        onAudioSocketNotifyListener.onAudioFailure(t, response);
                }
            }
        };
    }

    /**
     * Message codes for mHandler; only SOCKET_RESPONSE and SOCKET_HEARTBEAT are handled by its
     * callback.
     */
    public static final int SOCKET_CONNECTED = 1;
    public static final int SOCKET_DISCONNECTED = 2;
    public static final int SOCKET_ERROR = 3;
    public static final int SOCKET_RESPONSE = 4;
    public static final int SOCKET_RECONNECT = 5;
    public static final int SOCKET_HEARTBEAT = 6;

    /**
     * Built without a Looper argument, so it binds to the looper of the thread that constructs
     * this instance, which must have one.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case SOCKET_RESPONSE:
                    // Expects msg.obj to hold the received String.
                    String text = (String) msg.obj;
                    receResponse(text);
                    break;
                case SOCKET_HEARTBEAT:
                    heartbeat();
                    mHandler.sendEmptyMessageDelayed(SOCKET_HEARTBEAT, mHeartBeatDelay);
            }
            return false;
        }
    });

    public static final String welcomeMsgFlag = "*#*";

    private void receResponse(String text) {
        // Null or empty text is dropped without logging or notifying.
        if (!TextUtils.isEmpty(text)) {
            LogUtil.e("AudioWebSocketWebSocket " + mWebSocket + " : 接收:" + text);
            // Catching here keeps a listener exception from propagating into the socket callback
            // or the Handler.
            try {
                if (onAudioSocketNotifyListener != null)
                    onAudioSocketNotifyListener.OnAudioNotify(text);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Callbacks for close, failure, open and incoming text; close and failure arrive only for the
     * current or pending socket.
     */
    public interface OnAudioSocketNotifyListener {

        void onAudioClosed(int code, String reason);

        void onAudioFailure(Throwable t, Response response);

        void onAudioOpen();

        void OnAudioNotify(String text);

    }

    public void setRoomMessageModel(LineRoomMessageModel roomMessageModel) {
        this.roomMessageModel = roomMessageModel;
    }

    public LineRoomMessageModel getRoomMessageModel() {
        return roomMessageModel;
    }

    public LineRoomInfoModel getRoomInfoModel() {
        return roomInfoModel;
    }

    private LineRoomInfoModel roomInfoModel;

    /**
     * Only one listener is held; a new one replaces the old, and null silences all notifications
     * because every call site checks for it.
     */
    public void setOnAudioSocketNotifyListener(OnAudioSocketNotifyListener onAudioSocketNotifyListener) {
        this.onAudioSocketNotifyListener = onAudioSocketNotifyListener;
    }

    public int getRoomId() {
        return roomId;
    }

    public int getRoomIsPublic() {
        return roomIsPublic;
    }
}
