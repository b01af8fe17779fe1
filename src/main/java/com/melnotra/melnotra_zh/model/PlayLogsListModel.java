/*
 * Response with a list of play log entries. requestId accompanies the list, and totalCount is a
 * String, so it must be parsed before any arithmetic.
 */
package com.melnotra.melnotra_zh.model;

import com.melnotra.melnotra_zh.http.HttpModel;

import java.util.List;

public class PlayLogsListModel extends HttpModel {
    private String requestId;
    private String totalCount;
    private List<PlayLogsModel> playLogs;

    public String getRequestId() {
        return requestId;
    }

    public String getTotalCount() {
        return totalCount;
    }

    public List<PlayLogsModel> getPlayLogs() {
        return playLogs;
    }
}
