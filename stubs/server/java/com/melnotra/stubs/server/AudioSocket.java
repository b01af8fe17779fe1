package com.melnotra.stubs.server;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 语音 socket 替身：第二个 MainSocket（HTTP 端口 +2）上的动作，在线联机房间里的语音。带 token 的帧把连接绑定到该用户
 * （token 无效回 relogin）；openVoice/closeVoice/openSound/closeSound 记下这条连接的麦克风和喇叭开关，回带两者当前状态
 * 的同名帧；roomVoice 的 PCM（base64）原样转给同一房间里喇叭开着的其他成员，房间取自主 socket 上的 LinePlay
 */
final class AudioSocket {

    private final LinePlay mLine;
    /** 用户 id → 他的语音连接 */
    private final Map<Integer, MainSocket.Peer> mUsers = new HashMap<>();
    /** 连接 → {麦克风, 喇叭}，新连接都是 "0" */
    private final Map<MainSocket.Peer, String[]> mStatus = new HashMap<>();

    AudioSocket(MainSocket socket, LinePlay line) {
        mLine = line;
        for (String action : new String[]{"openVoice", "closeVoice", "openSound", "closeSound"}) {
            socket.on(action, this::switchStatus);
        }
        socket.on("roomVoice", this::roomVoice);
        socket.onLeave(peer -> {
            mStatus.remove(peer);
            if (peer.user != null && mUsers.get(peer.user.id) == peer) mUsers.remove(peer.user.id);
        });
    }

    private String[] status(MainSocket.Peer peer) {
        mUsers.put(peer.user.id, peer);
        return mStatus.computeIfAbsent(peer, p -> new String[]{"0", "0"});
    }

    private void switchStatus(MainSocket.Peer peer, JsonObject frame) {
        String action = RefData.str(frame, "action");
        String[] status = status(peer);
        status[action.endsWith("Voice") ? 0 : 1] = action.startsWith("open") ? "1" : "0";
        peer.send(Json.o("success", 1, "action", action, "voiceStatus", status[0], "soundStatus", status[1]));
    }

    private void roomVoice(MainSocket.Peer peer, JsonObject frame) {
        status(peer);
        Map<String, Object> out = Json.o("success", 1, "action", "roomVoice", "userId", String.valueOf(peer.user.id),
                "voiceData", RefData.str(frame, "voiceData"));
        for (int id : mLine.roommates(peer.user.id)) {
            MainSocket.Peer other = mUsers.get(id);
            if (other != null && status(other)[1].equals("1")) other.send(out);
        }
    }
}
