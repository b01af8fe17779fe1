package com.melnotra.stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * 主 socket 替身（Java-WebSocket）：每帧一个带 action 的 JSON 对象，按 action 分给各功能（远程控制 RemotePlay，
 * 以后的大厅、房间各自另写一个类，用 on/open/onLeave 登记）。带 token 的帧把连接绑定到该用户，token 无效回 relogin；
 * 业务错误回平铺的 {success:0, errorCode, errorMessage}。处理都在 synchronized (store) 里，与 HTTP 接口同一把锁
 */
final class MainSocket extends WebSocketServer {

    /** 一条连接：认证后绑定的用户（网页控制端没有），往这条连接发帧 */
    static final class Peer {
        final WebSocket ws;
        User user;

        Peer(WebSocket ws) {
            this.ws = ws;
        }

        void send(Object frame) {
            if (ws.isOpen()) ws.send(Json.GSON.toJson(frame));
        }
    }

    interface Action {
        void handle(Peer peer, JsonObject frame);
    }

    final Store store;
    private final Map<String, List<Action>> mActions = new HashMap<>();
    private final Set<String> mOpen = new HashSet<>();
    private final List<Consumer<Peer>> mLeave = new ArrayList<>();
    private final CountDownLatch mStarted = new CountDownLatch(1);
    private volatile Exception mStartError;

    MainSocket(int port, Store store) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        this.store = store;
        setReuseAddr(true);
        // close：离开远程会话等，同断线
        open("close", (peer, frame) -> leave(peer));
    }

    /** 需要已绑定用户的 action；同一 action 可登记多个处理（各自只管自己的连接） */
    void on(String action, Action handler) {
        mActions.computeIfAbsent(action, k -> new ArrayList<>()).add(handler);
    }

    /** 未登录的连接（网页控制端）也可用的 action */
    void open(String action, Action handler) {
        on(action, handler);
        mOpen.add(action);
    }

    /** 连接发 close 或断开时（可能先后各一次） */
    void onLeave(Consumer<Peer> listener) {
        mLeave.add(listener);
    }

    /** 启动并等到端口已在监听 */
    void startAndWait() throws IOException {
        start();
        try {
            if (!mStarted.await(10, TimeUnit.SECONDS)) throw new IOException("socket server did not start");
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        if (mStartError != null) throw new IOException(mStartError);
    }

    static int num(JsonObject frame, String key) {
        JsonElement value = frame.get(key);
        return value == null || value.isJsonNull() || value.getAsString().isEmpty() ? 0 : value.getAsInt();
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
        String name = RefData.str(frame, "action");
        List<Action> actions = mActions.get(name);
        synchronized (store) {
            try {
                String token = RefData.str(frame, "token");
                if (!token.isEmpty()) {
                    peer.user = store.byToken(token);
                    if (peer.user == null) throw Call.fail("relogin", "Please log in again");
                }
                // heartbeat 等不回
                if (actions == null) return;
                if (peer.user == null && !mOpen.contains(name)) {
                    throw Call.fail("relogin", "Please log in again");
                }
                for (Action action : actions) {
                    action.handle(peer, frame);
                }
            } catch (Call.ApiError e) {
                peer.send(Json.o("success", 0, "errorCode", e.code, "errorMessage", e.getMessage()));
            } catch (RuntimeException e) {
                e.printStackTrace();
                peer.send(Json.o("success", 0, "errorCode", "server error", "errorMessage", String.valueOf(e)));
            }
        }
    }

    @Override
    public void onClose(WebSocket ws, int code, String reason, boolean remote) {
        Peer peer = ws.getAttachment();
        if (peer == null) return;
        synchronized (store) {
            leave(peer);
        }
    }

    private void leave(Peer peer) {
        for (Consumer<Peer> listener : mLeave) {
            listener.accept(peer);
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
