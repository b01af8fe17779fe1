/*
 * Response to a like or collect action on a topic. Both counts are returned as Strings, the same
 * type as TopicModel's count fields, so they can be copied across without conversion.
 */
package com.melnotra.melnotra_zh.model;

import com.melnotra.melnotra_zh.http.HttpModel;

public class TopicActionModel extends HttpModel {
    private String likeCount;
    private String collectCount;

    public String getLikeCount() {
        return likeCount;
    }

    public String getCollectCount() {
        return collectCount;
    }
}
