package com.melnotra.stubs.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 私信（客户端每 5 秒轮询 messageNew_v1）、撤回/拒绝的状态、搭讪列表、互动通知
 */
final class MessageApi {

    private final Store mStore;

    MessageApi(Api api) {
        mStore = api.store;
        api.on("msgSend", this::msgSend);
        api.on("messageNew_v1", this::messageNew);
        api.on("msgAction", this::msgAction);
        api.on("msgFirstChat", this::msgFirstChat);
        api.on("msgInteractive", this::msgInteractive);
    }

    /**
     * firstChat=1 且对方没关注我、也没给我发过消息时算搭讪，对方关了 chatUpState 就拒绝。同一 localId 重发时返回原消息
     */
    private void msgSend(Call c) {
        User to = c.user("userId");
        if (to == c.me) throw Call.fail("badRequest", "You cannot send a message to yourself");
        if (mStore.blocked(c.me.id, to.id)) throw Call.fail("blocked", "You cannot send messages to this user");
        String localId = c.opt("localId");
        Message message = null;
        for (Message m : mStore.messages) {
            if (localId != null && m.from == c.me.id && m.to == to.id && localId.equals(m.localId)) message = m;
        }
        if (message == null) {
            String type = c.text("type", "Missing message type");
            String content = c.text("content", "The message is empty");
            boolean chatUp = c.num("firstChat", 0) == 1 && !mStore.follows(to.id, c.me.id)
                    && mStore.messages.stream().noneMatch(m -> m.from == to.id && m.to == c.me.id);
            if (chatUp && to.settings.get("chatUpState") == 0) {
                throw Call.fail("chatUpClosed", "This user does not accept messages from strangers");
            }
            message = new Message(mStore.nextId("message"), c.me.id, to.id, type, content, c.num("voiceLength", 0), localId,
                    System.currentTimeMillis());
            message.chatUp = chatUp;
            mStore.messages.add(message);
        }
        c.put("msgId", message.id);
        c.put("userId", message.to);
        c.put("content", message.content);
        c.put("date", Views.date(message.date));
        c.put("type", message.type);
        c.put("voiceLength", message.voiceLength);
        c.put("localId", message.localId);
    }

    /** 发给我的、id 大于 lastMsgId 的消息（升序），待确认的撤回/拒绝，以及各种未读数 */
    private void messageNew(Call c) {
        int lastMsgId = c.num("lastMsgId", 0);
        int me = c.me.id;
        List<Map<String, Object>> list = new ArrayList<>();
        List<Map<String, Object>> revokeIds = new ArrayList<>();
        List<Map<String, Object>> rejectIds = new ArrayList<>();
        Set<Integer> chatUpSenders = new HashSet<>();
        for (Message m : mStore.messages) {
            if (m.to == me && !m.deletedFor.contains(me)) {
                if (m.chatUp) {
                    if (m.id > c.me.firstChatSeen) chatUpSenders.add(m.from);
                } else if (m.id > lastMsgId) {
                    list.add(view(c, m));
                }
            }
            if (m.to == me && m.revoke == 1 && !m.revokeAcked) revokeIds.add(Json.o("msgId", String.valueOf(m.id), "type", m.type));
            if (m.from == me && m.rejected == 1 && !m.rejectAcked) rejectIds.add(Json.o("msgId", String.valueOf(m.id)));
        }
        c.put("message", list);
        c.put("revokeIds", revokeIds);
        c.put("rejectIds", rejectIds);
        c.put("firstChatCount", chatUpSenders.size());
        c.put("interactiveCount", mStore.interactives.stream().filter(i -> i.to == me && !i.read).count());
        c.put("noticeCount", 0);
    }

    private Map<String, Object> view(Call c, Message m) {
        Map<String, Object> view = Views.sender(mStore.users.get(m.from));
        view.put("msgId", m.id);
        view.put("alias", mStore.aliases.getOrDefault(c.me.id + ">" + m.from, ""));
        view.put("type", m.type);
        view.put("content", m.content);
        view.put("voiceLength", m.voiceLength);
        view.put("date", Views.date(m.date));
        view.put("revoke", m.revoke);
        return view;
    }

    /**
     * delete 对自己隐藏；revoke 发送方撤回，revoked 接收方确认；rejectRP 接收方拒绝 remoteplay 邀请，rejected 发送方确认
     */
    private void msgAction(Call c) {
        int id = c.num("msgId");
        Message m = mStore.messages.stream().filter(x -> x.id == id).findFirst().orElse(null);
        if (m == null || m.deletedFor.contains(c.me.id)) throw Call.fail("msgNotFound", "The message does not exist");
        boolean sender = m.from == c.me.id;
        boolean receiver = m.to == c.me.id;
        String action = c.str("action");
        switch (action) {
            case "delete" -> {
                if (!sender && !receiver) throw forbidden();
                m.deletedFor.add(c.me.id);
            }
            case "revoke" -> {
                if (!sender) throw forbidden();
                m.revoke = 1;
            }
            case "revoked" -> {
                if (!receiver) throw forbidden();
                m.revokeAcked = true;
            }
            case "rejectRP" -> {
                if (!receiver || !"remoteplay".equals(m.type)) throw forbidden();
                m.rejected = 1;
            }
            case "rejected" -> {
                if (!sender) throw forbidden();
                m.rejectAcked = true;
            }
            default -> throw Call.fail("badRequest", "Unknown action " + action);
        }
    }

    private static Call.ApiError forbidden() {
        return Call.fail("forbidden", "You cannot do this to the message");
    }

    /** 搭讪列表：每个陌生人一行，取他最新的一条，最新在前；看过后清零搭讪未读数 */
    private void msgFirstChat(Call c) {
        Map<Integer, Message> latest = new LinkedHashMap<>();
        for (Message m : mStore.messages) {
            if (m.to == c.me.id && m.chatUp && !m.deletedFor.contains(c.me.id)) {
                latest.remove(m.from);
                latest.put(m.from, m);
                c.me.firstChatSeen = Math.max(c.me.firstChatSeen, m.id);
            }
        }
        List<Message> rows = new ArrayList<>(latest.values());
        Collections.reverse(rows);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Message m : c.page(rows)) {
            Map<String, Object> row = view(c, m);
            row.remove("msgId");
            row.remove("alias");
            row.remove("revoke");
            list.add(row);
        }
        c.put("firstChat", list);
    }

    /** 互动通知，最新在前；followed 为我是否关注了对方。看过后全部标为已读 */
    private void msgInteractive(Call c) {
        List<Interactive> mine = new ArrayList<>();
        for (Interactive item : mStore.interactives) {
            if (item.to == c.me.id) mine.add(0, item);
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Interactive item : c.page(mine)) {
            Map<String, Object> row = Views.sender(mStore.users.get(item.from));
            row.put("id", item.id);
            row.put("followed", mStore.follows(c.me.id, item.from) ? 1 : 0);
            row.put("type", item.type);
            row.put("content", item.content);
            row.put("topicId", item.topicId);
            row.put("reviewId", item.reviewId);
            row.put("date", Views.date(item.date));
            list.add(row);
        }
        mine.forEach(item -> item.read = true);
        c.put("interactive", list);
    }
}
