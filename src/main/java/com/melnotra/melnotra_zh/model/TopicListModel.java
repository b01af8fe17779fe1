/*
 * Topic list response that supports two paging styles: a requestId cursor, and page/totalPage
 * counters. It also carries totalCount and the topics array.
 */
package com.melnotra.melnotra_zh.model;

import com.melnotra.melnotra_zh.http.HttpModel;

/**
 * 话题列表：topicList 用 requestId 翻页，userTopic 用 page/totalPage
 */
public class TopicListModel extends HttpModel {
    /**
     * When a response uses one paging style, the fields of the other keep their defaults:
     * requestId stays null, or page and totalPage stay 0.
     */
    private String requestId;
    private int page;
    private int totalPage;
    private int totalCount;
    private TopicModel[] topics;

    public String getRequestId() {
        return requestId;
    }

    public int getPage() {
        return page;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public TopicModel[] getTopics() {
        return topics;
    }
}
