/*
 * Response to a like on a comment, carrying the updated like count.
 */
package com.melnotra.melnotra_zh.model;

import com.melnotra.melnotra_zh.http.HttpModel;

public class ReviewLikeModel extends HttpModel {
    private int likeCount;

    public int getLikeCount() {
        return likeCount;
    }
}
