/*
 * Response reporting, as an int flag, whether the target user is now blocked.
 */
package com.melnotra.melnotra_zh.model;

import com.melnotra.melnotra_zh.http.HttpModel;

public class BlockModel extends HttpModel {

    private int isBlocked;//1已拉黑

    public int getIsBlocked() {
        return isBlocked;
    }
}
