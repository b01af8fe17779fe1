/*
 * Response to posting a comment; rid is boxed, so it is null when absent.
 */
package com.melnotra.melnotra_zh.model;

import com.melnotra.melnotra_zh.http.HttpModel;

public class ReviewSendModel extends HttpModel {
    private Integer rid;//新评论 id

    public Integer getRid() {
        return rid;
    }
}
