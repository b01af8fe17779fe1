package com.melnotra.stubs.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * 内存里的全部数据。接口在 synchronized (store) 里访问，不另加锁
 */
final class Store {

    /** 上传的文件 */
    record Upload(int userId, String name, String contentType, byte[] bytes) {
    }

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Integer> sessions = new HashMap<>();
    /** 扫码登录网页：二维码里的 code → 用户 id */
    final Map<String, Integer> webLogins = new HashMap<>();
    /** checkUpdate 发的临时 token → 登录前选的语言 */
    final Map<String, String> tempTokens = new HashMap<>();
    /** "关注者>被关注者" → 关注时间，按关注先后排列 */
    final Map<String, Long> follows = new LinkedHashMap<>();
    /** "拉黑者>被拉黑者" */
    final Set<String> blocks = new HashSet<>();
    /** "设置者>对方" → 备注名 */
    final Map<String, String> aliases = new HashMap<>();
    final List<Message> messages = new ArrayList<>();
    final List<Interactive> interactives = new ArrayList<>();
    final Map<Integer, Topic> topics = new LinkedHashMap<>();
    final Map<Integer, Review> reviews = new LinkedHashMap<>();
    final Map<Integer, PlayMode> modes = new LinkedHashMap<>();
    final List<PlayLog> playLogs = new ArrayList<>();
    final List<Map<String, Object>> complaints = new ArrayList<>();
    final List<Map<String, Object>> errorReports = new ArrayList<>();
    final Map<String, Upload> files = new HashMap<>();
    int supportUserId;
    private final Map<String, Integer> mSequences = new HashMap<>();

    int nextId(String kind) {
        return mSequences.merge(kind, 1, Integer::sum);
    }

    static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    User newUser() {
        User user = new User(nextId("user"));
        users.put(user.id, user);
        return user;
    }

    String newSession(User user) {
        String token = newToken();
        sessions.put(token, user.id);
        return token;
    }

    User byToken(String token) {
        Integer id = token == null ? null : sessions.get(token);
        return id == null ? null : users.get(id);
    }

    User byPhone(String phone) {
        for (User user : users.values()) {
            if (phone.equals(user.phone)) return user;
        }
        return null;
    }

    /** 登录名：手机号、邮箱或用户 id */
    User byAccount(String account) {
        for (User user : users.values()) {
            if (account.equals(user.phone) || account.equalsIgnoreCase(user.email == null ? "" : user.email)
                    || account.equals(String.valueOf(user.id))) {
                return user;
            }
        }
        return null;
    }

    boolean follows(int from, int to) {
        return follows.containsKey(from + ">" + to);
    }

    /** 任一方拉黑了另一方 */
    boolean blocked(int a, int b) {
        return blocks.contains(a + ">" + b) || blocks.contains(b + ">" + a);
    }

    /** 最近 60 秒内调用过接口且没开隐身 */
    boolean online(User user) {
        return user.settings.get("stealth") == 0 && System.currentTimeMillis() - user.lastSeen < 60_000;
    }

    /** 关注 id 的人（粉丝），最新在前 */
    List<User> fans(int id) {
        return edges(id, 1, 0);
    }

    /** id 关注的人，最新在前 */
    List<User> focus(int id) {
        return edges(id, 0, 1);
    }

    private List<User> edges(int id, int side, int other) {
        List<User> list = new ArrayList<>();
        for (String key : follows.keySet()) {
            String[] ends = key.split(">");
            if (Integer.parseInt(ends[side]) == id) list.add(users.get(Integer.parseInt(ends[other])));
        }
        Collections.reverse(list);
        return list;
    }

    /** 给 to 记一条互动通知（自己对自己的操作不记） */
    void notify(int to, int from, String type, String content, int topicId, int reviewId) {
        if (to != from) {
            interactives.add(new Interactive(nextId("interactive"), to, from, type, content, topicId, reviewId, System.currentTimeMillis()));
        }
    }

    void removeTopic(Topic topic) {
        topics.remove(topic.id);
        reviews.values().removeIf(review -> review.topicId == topic.id);
        interactives.removeIf(item -> item.topicId == topic.id);
    }

    /** 删评论；一级评论连同整楼回复一起删 */
    void removeReview(Review review) {
        reviews.values().removeIf(r -> r.id == review.id || review.mainId == 0 && r.mainId == review.id);
        interactives.removeIf(item -> item.reviewId != 0 && !reviews.containsKey(item.reviewId));
    }

    /** 注销：删掉用户和与之相关的一切 */
    void removeUser(User user) {
        int id = user.id;
        users.remove(id);
        sessions.values().removeIf(userId -> userId == id);
        webLogins.values().removeIf(userId -> userId == id);
        String mine = id + ">";
        String theirs = ">" + id;
        follows.keySet().removeIf(key -> key.startsWith(mine) || key.endsWith(theirs));
        blocks.removeIf(key -> key.startsWith(mine) || key.endsWith(theirs));
        aliases.keySet().removeIf(key -> key.startsWith(mine) || key.endsWith(theirs));
        messages.removeIf(m -> m.from == id || m.to == id);
        interactives.removeIf(item -> item.from == id || item.to == id);
        for (Topic topic : new ArrayList<>(topics.values())) {
            if (topic.userId == id) removeTopic(topic);
        }
        for (Review review : new ArrayList<>(reviews.values())) {
            if (review.userId == id && reviews.containsKey(review.id)) removeReview(review);
        }
        for (Topic topic : topics.values()) {
            topic.likes.remove(id);
            topic.collects.remove(id);
            topic.uninterested.remove(id);
            topic.viewers.remove(id);
        }
        for (Review review : reviews.values()) {
            review.likes.remove(id);
        }
        modes.values().removeIf(mode -> mode.userId == id);
        for (PlayMode mode : modes.values()) {
            mode.likes.remove(id);
            mode.collects.remove(id);
            mode.played.remove(id);
        }
        playLogs.removeIf(log -> log.userId == id);
        files.values().removeIf(upload -> upload.userId() == id);
    }
}
