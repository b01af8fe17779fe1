/*
 * Response to a follow or unfollow request.
 */
package com.melnotra.melnotra_zh.model;

import com.melnotra.melnotra_zh.http.HttpModel;

public class FollowModel extends HttpModel {

    private Integer follow;//关注后的状态 1已关注 0未关注

    /**
     * Boxed, so it is null when the response omits the field; unboxing it directly would then
     * throw NullPointerException.
     */
    public Integer getFollow() {
        return follow;
    }
}
