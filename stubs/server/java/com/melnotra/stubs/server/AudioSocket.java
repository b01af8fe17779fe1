package com.melnotra.stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 语音 socket 替身（Java-WebSocket，HTTP 端口 +2）：在线联机房间里的语音。带 token 的帧把连接绑定到该用户（token 无效回
 * relogin）；openVoice/closeVoice/openSound/closeSound 记下麦克风和喇叭的开关，回带两者当前状态的同名帧；roomVoice 的
 * PCM（base64）原样转给同一房间里喇叭开着的其他成员，房间取自主 socket 上的 LinePlay。处理都在 synchronized (store) 里
 */
final class AudioSocket extends WebSocketServer {

    /** 一条语音连接 */
    private static final class Peer {
        final WebSocket ws;
        User user;
        String voiceStatus = "0";
        String soundStatus = "0";

        Peer(WebSocket ws) {
            this.ws = ws;
        }

        void send(Object frame) {
            if (ws.isOpen()) ws.send(Json.GSON.toJson(frame));
        }
    }

    private final Store mStore;
    private final LinePlay mLine;
    /** 用户 id → 他的语音连接 */
    private final Map<Integer, Peer> mUsers = new HashMap<>();
    private final CountDownLatch mStarted = new CountDownLatch(1);
    private volatile Exception mStartError;

    AudioSocket(int port, Store store, LinePlay line) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        mStore = store;
        mLine = line;
        setReuseAddr(true);
    }

    /** 启动并等到端口已在监听 */
    void startAndWait() throws IOException {
        start();
        try {
            if (!mStarted.await(10, TimeUnit.SECONDS)) throw new IOException("audio socket server did not start");
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        if (mStartError != null) throw new IOException(mStartError);
    }

    @Override
    public void onOpen(WebSocket ws, ClientHandshake handshake) {
        ws.setAttachment(new Peer(ws));
    }

    @Override
    public void onMessage(WebSocket ws, String text) {
        Peer peer = ws.getAttachment();
        JsonObject frame;
        try {
            frame = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        String action = RefData.str(frame, "action");
        synchronized (mStore) {
            String token = RefData.str(frame, "token");
            if (!token.isEmpty()) {
                unbind(peer);
                peer.user = mStore.byToken(token);
                if (peer.user == null) {
                    peer.send(Json.o("success", 0, "errorCode", "relogin", "errorMessage", "Please log in again"));
                    return;
                }
                mUsers.put(peer.user.id, peer);
            }
            // heartbeat 等不回
            if (peer.user == null || action.equals("heartbeat")) return;
            switch (action) {
                case "openVoice", "closeVoice" -> peer.voiceStatus = action.startsWith("open") ? "1" : "0";
                case "openSound", "closeSound" -> peer.soundStatus = action.startsWith("open") ? "1" : "0";
                case "roomVoice" -> {
                    Map<String, Object> out = Json.o("success", 1, "action", "roomVoice", "userId", String.valueOf(peer.user.id),
                            "voiceData", RefData.str(frame, "voiceData"));
                    for (int id : mLine.roommates(peer.user.id)) {
                        Peer other = mUsers.get(id);
                        if (other != null && other.soundStatus.equals("1")) other.send(out);
                    }
                    return;
                }
                case "close" -> {
                    unbind(peer);
                    peer.user = null;
                    return;
                }
                default -> {
                    return;
                }
            }
            peer.send(Json.o("success", 1, "action", action, "voiceStatus", peer.voiceStatus, "soundStatus", peer.soundStatus));
        }
    }

    private void unbind(Peer peer) {
        if (peer.user != null && mUsers.get(peer.user.id) == peer) mUsers.remove(peer.user.id);
    }

    @Override
    public void onClose(WebSocket ws, int code, String reason, boolean remote) {
        Peer peer = ws.getAttachment();
        if (peer == null) return;
        synchronized (mStore) {
            unbind(peer);
        }
    }

    @Override
    public void onError(WebSocket ws, Exception ex) {
        if (ws == null) {
            mStartError = ex;
            mStarted.countDown();
        }
    }

    @Override
    public void onStart() {
        mStarted.countDown();
    }
}
