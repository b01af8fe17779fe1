package com.melnotra.stubs.server;

import java.util.HashSet;
import java.util.Set;

/**
 * 私信（含 remoteplay 邀请）
 */
final class Message {

    final int id;
    final int from;
    final int to;
    final String type;
    final String content;
    final int voiceLength;
    final String localId;
    final long date;
    /** 陌生人的搭讪消息，进对方的搭讪列表而不是 message[] */
    boolean chatUp;
    int revoke;
    boolean revokeAcked;
    int rejected;
    boolean rejectAcked;
    final Set<Integer> deletedFor = new HashSet<>();

    Message(int id, int from, int to, String type, String content, int voiceLength, String localId, long date) {
        this.id = id;
        this.from = from;
        this.to = to;
        this.type = type;
        this.content = content;
        this.voiceLength = voiceLength;
        this.localId = localId;
        this.date = date;
    }
}
