package com.melnotra.stubs.server;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 用户做的玩法模式
 */
final class PlayMode {

    final int id;
    final int userId;
    final long date;
    String name;
    String code;
    /** 发来的 setting JSON 字符串 */
    String setting;
    ModeData data;
    int shared;
    int playCount;
    final Set<Integer> likes = new LinkedHashSet<>();
    final Set<Integer> collects = new LinkedHashSet<>();
    /** 用户 id → 最近一次播放时间 */
    final Map<Integer, Long> played = new HashMap<>();

    PlayMode(int id, int userId, long date) {
        this.id = id;
        this.userId = userId;
        this.date = date;
    }
}
