package com.melnotra.stubs.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 社区帖子，content 是发帖时的 HTML
 */
final class Topic {

    final int id;
    final int userId;
    final String localId;
    final long date;
    String categorieId;
    String tag;
    String title;
    String content;
    List<String> images = new ArrayList<>();
    int viewCount;
    final Set<Integer> likes = new LinkedHashSet<>();
    final Set<Integer> collects = new LinkedHashSet<>();
    final Set<Integer> uninterested = new HashSet<>();
    final Set<Integer> viewers = new HashSet<>();

    Topic(int id, int userId, String localId, long date) {
        this.id = id;
        this.userId = userId;
        this.localId = localId;
        this.date = date;
    }
}
