package com.melnotra.stubs.server;

/**
 * 一次单人游玩记录：开始时间、最后一次心跳、是否已结束
 */
final class PlayLog {

    final int userId;
    final String productId;
    final long start;
    long last;
    boolean closed;

    PlayLog(int userId, String productId, long start) {
        this.userId = userId;
        this.productId = productId;
        this.start = start;
        this.last = start;
    }
}
