/*
 * Carries an upload result: the file URL and, in requestId, the local file name sent with the
 * upload, so a caller can pair each result with its file.
 */
package com.melnotra.melnotra_zh.model;

import com.melnotra.melnotra_zh.http.HttpModel;

public class UploadModel extends HttpModel {

    private String fileUrl;
    private String requestId;//上传时传的本地文件名

    public String getFileUrl() {
        return fileUrl;
    }

    public String getRequestId() {
        return requestId;
    }
}
