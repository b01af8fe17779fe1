package com.melnotra.stubs.server;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 帖子评论；mainId 为 0 是一级评论，否则是该楼的回复，replyToId 为被回复的评论
 */
final class Review {

    final int id;
    final int topicId;
    final int userId;
    final int mainId;
    final int replyToId;
    final String content;
    final long date;
    final Set<Integer> likes = new LinkedHashSet<>();

    Review(int id, int topicId, int userId, int mainId, int replyToId, String content, long date) {
        this.id = id;
        this.topicId = topicId;
        this.userId = userId;
        this.mainId = mainId;
        this.replyToId = replyToId;
        this.content = content;
        this.date = date;
    }
}
