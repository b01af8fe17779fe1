/*
 * Response listing saved play modes; as in the play logs response, totalCount is a String and
 * requestId travels with the list.
 */
package com.melnotra.melnotra_zh.model;

import com.melnotra.melnotra_zh.http.HttpModel;

public class PlayModeListModel extends HttpModel {
    private String requestId;
    private String totalCount;
    private PlayModeModel[] playModes;

    public String getRequestId() {
        return requestId;
    }

    public String getTotalCount() {
        return totalCount;
    }

    public PlayModeModel[] getPlayModes() {
        return playModes;
    }
}
