package com.melnotra.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 主 socket 上的远程控制（链接远控与互动）：设备主人 getRemoteUrl 开一局，控制端（网页或对方 App）凭 gameToken
 * connection 加入，之后的指令在两边之间转发并记下设备状态；一方 close 或断线时另一方收到 offline。
 * 主人断线后这一局保留 GRACE_MS，可凭 gameToken 重新 getRemoteUrl 接上
 */
final class RemotePlay {

    static final long GRACE_MS = 60_000;
    /** 转发的指令 */
    private static final String[] RELAYED = {"setSpeed", "setMode", "setClimax", "setStroke", "setSmooth", "setStrokeType",
            "setStrokeNow", "setReversal", "setPosition", "switchMode"};
    /** 帧里的设备状态，原样进 product */
    private static final String[] STATE = {"speed", "mode", "vspeed", "vibration", "strokeType", "strokeMin", "strokeMax",
            "strokeNow", "smooth", "modeStatus"};
    /** 产品目录里的字段 */
    private static final String[] CATALOGUE = {"type", "music", "shake", "slide", "reversal", "climax", "svgName",
            "svgVersion", "svgUrl", "svgLeftRight"};

    /** 一局 */
    private static final class Session {
        final String gameToken;
        MainSocket.Peer owner;
        long ownerLeft;
        /** 控制端 → 它分享的设备（不分享为 null） */
        final Map<MainSocket.Peer, JsonObject> controllers = new LinkedHashMap<>();
        /** 主人的设备（SocketProductModel） */
        JsonObject product;

        Session(String gameToken) {
            this.gameToken = gameToken;
        }
    }

    private final RefData mRef;
    private final String mBase;
    private final Map<String, Session> mSessions = new HashMap<>();
    /** 连接 → 它所在的一局 */
    private final Map<MainSocket.Peer, Session> mPeers = new HashMap<>();

    RemotePlay(MainSocket socket, RefData ref, String base) {
        mRef = ref;
        mBase = base;
        socket.on("getRemoteUrl", this::getRemoteUrl);
        socket.open("connection", this::connection);
        for (String action : RELAYED) {
            socket.open(action, this::relay);
        }
        socket.onLeave(this::leave);
    }

    /** 有主人或主人离开未满 GRACE_MS 的一局 */
    private Session find(String gameToken) {
        Session session = mSessions.get(gameToken);
        if (session != null && session.owner == null && System.currentTimeMillis() - session.ownerLeft > GRACE_MS) {
            mSessions.remove(gameToken);
            return null;
        }
        return session;
    }

    /** 开一局，或带已知 gameToken 时让主人接回原来那局 */
    private void getRemoteUrl(MainSocket.Peer peer, JsonObject frame) {
        leave(peer);
        Session session = find(RefData.str(frame, "gameToken"));
        if (session == null) {
            session = new Session(Store.newToken());
            mSessions.put(session.gameToken, session);
        } else if (session.owner != null) {
            mPeers.remove(session.owner);
        }
        session.owner = peer;
        session.product = product(frame);
        mPeers.put(peer, session);
        peer.send(Json.o("success", 1, "action", "getRemoteUrl", "gameToken", session.gameToken,
                "remoteUrl", mBase + "remote?gameToken=" + session.gameToken));
        for (Map.Entry<MainSocket.Peer, JsonObject> controller : session.controllers.entrySet()) {
            peer.send(Json.o("success", 1, "action", "connection", "clientConnection", 1, "product", controller.getValue()));
            controller.getKey().send(Json.o("success", 1, "action", "connection", "serverConnection", 1, "product", session.product));
        }
    }

    /** 控制端加入（分享设备开关切换时再发一次，带或不带自己的设备） */
    private void connection(MainSocket.Peer peer, JsonObject frame) {
        Session session = find(RefData.str(frame, "gameToken"));
        if (session == null) throw Call.fail("gameTokenInvalid", "This link has expired");
        if (mPeers.get(peer) != session) leave(peer);
        JsonObject product = product(frame);
        session.controllers.put(peer, product);
        mPeers.put(peer, session);
        peer.send(Json.o("success", 1, "action", "connection", "serverConnection", 1, "product", session.product));
        if (session.owner != null) {
            session.owner.send(Json.o("success", 1, "action", "connection", "clientConnection", 1, "product", product));
        }
    }

    /** 转给另一方（主人发的给所有控制端，控制端发的给主人），并记下被改的那台设备的状态 */
    private void relay(MainSocket.Peer peer, JsonObject frame) {
        Session session = mPeers.get(peer);
        if (session == null) return;
        JsonObject out = frame.deepCopy();
        out.remove("token");
        out.addProperty("success", 1);
        boolean fromOwner = peer == session.owner;
        List<MainSocket.Peer> targets = fromOwner ? new ArrayList<>(session.controllers.keySet()) : new ArrayList<>();
        if (!fromOwner && session.owner != null) targets.add(session.owner);
        // onlyRead=1 是发送方回报自己设备的状态，否则是在操纵对方的设备
        boolean ownDevice = MainSocket.num(frame, "onlyRead") == 1 || RefData.str(frame, "action").equals("switchMode");
        if (ownDevice) {
            apply(fromOwner ? session.product : session.controllers.get(peer), frame);
        } else {
            for (MainSocket.Peer target : targets) {
                apply(target == session.owner ? session.product : session.controllers.get(target), frame);
            }
        }
        for (MainSocket.Peer target : targets) {
            target.send(out);
        }
    }

    /** 把一条指令记到设备状态上 */
    private static void apply(JsonObject product, JsonObject frame) {
        if (product == null) return;
        String action = RefData.str(frame, "action");
        String type = RefData.str(frame, "type");
        switch (action) {
            case "setSpeed" -> copy(frame, "speed", product, type.equals("V") ? "vspeed" : "speed");
            case "setMode" -> copy(frame, "mode", product, type.equals("vibrations") ? "vibration" : "mode");
            case "setStroke" -> {
                copy(frame, "strokeMin", product, "strokeMin");
                copy(frame, "strokeMax", product, "strokeMax");
            }
            case "setSmooth" -> copy(frame, "smooth", product, "smooth");
            case "setStrokeType" -> copy(frame, "strokeType", product, "strokeType");
            case "setStrokeNow" -> copy(frame, "strokeNow", product, "strokeNow");
            case "setReversal" -> copy(frame, "reversal", product, "reversalFun");
            case "switchMode" -> copy(frame, "status", product, "modeStatus");
            default -> {
            }
        }
    }

    private static void copy(JsonObject from, String key, JsonObject to, String toKey) {
        if (from.has(key)) to.add(toKey, from.get(key));
    }

    /** close 或断线：离开所在的一局并告诉另一方 */
    private void leave(MainSocket.Peer peer) {
        Session session = mPeers.remove(peer);
        if (session == null) return;
        if (peer == session.owner) {
            session.owner = null;
            session.ownerLeft = System.currentTimeMillis();
            for (MainSocket.Peer controller : session.controllers.keySet()) {
                controller.send(Json.o("success", 1, "offline", 1));
            }
        } else {
            session.controllers.remove(peer);
            if (session.owner != null) session.owner.send(Json.o("success", 1, "offline", 1));
        }
    }

    /** 帧里的设备状态并上产品目录里 code 为 productId 的产品；帧里没有设备时为 null */
    private JsonObject product(JsonObject frame) {
        if (RefData.str(frame, "productId").isEmpty()) return null;
        JsonObject product = new JsonObject();
        for (String key : STATE) {
            copy(frame, key, product, key);
        }
        copy(frame, "reversal", product, "reversalFun");
        JsonObject catalogue = mRef.product(RefData.str(frame, "productId"));
        if (catalogue == null) return product;
        for (String key : CATALOGUE) {
            copy(catalogue, key, product, key);
        }
        JsonObject modes = new JsonObject();
        JsonObject urls = new JsonObject();
        for (String kind : new String[]{"modes", "vibrations"}) {
            modes.add(kind, icons(catalogue, kind, "mIcon"));
            urls.add(kind, icons(catalogue, kind, "mIconUrl"));
        }
        product.add("modes", modes);
        product.add("modesUrl", urls);
        return product;
    }

    private static JsonArray icons(JsonObject catalogue, String kind, String key) {
        JsonArray out = new JsonArray();
        JsonArray list = catalogue.getAsJsonArray(kind);
        if (list == null) return out;
        for (JsonElement item : list) {
            JsonElement icon = item.getAsJsonObject().get(key);
            out.add(icon == null ? new JsonPrimitive("") : icon);
        }
        return out;
    }
}
