package com.melnotra.stubs.server;

/**
 * 互动通知：follow、likeTopic、review、reply、likeReview
 */
final class Interactive {

    final int id;
    final int to;
    final int from;
    final String type;
    final String content;
    final int topicId;
    final int reviewId;
    final long date;
    boolean read;

    Interactive(int id, int to, int from, String type, String content, int topicId, int reviewId, long date) {
        this.id = id;
        this.to = to;
        this.from = from;
        this.type = type;
        this.content = content;
        this.topicId = topicId;
        this.reviewId = reviewId;
        this.date = date;
    }
}
