/*
 * Holds one play-log record as five plain strings and extends HttpModel, with getters, setters and
 * a toString that prints every field in quotes. Nothing here parses or checks values, so the play
 * length and date stay in whatever text form they were set with.
 */
package com.melnotra.melnotra_zh.model;

import com.melnotra.melnotra_zh.http.HttpModel;

public class PlayLogsModel extends HttpModel {
    private String overMsg;
    /**
     * Kept as text, not a number, so any arithmetic on the play length must parse it first and
     * allow for null.
     */
    private String playLong;
    private String playDate;
    private String productId;
    private String productLogo;

    @Override
    public String toString() {
        return "PlayLogsModel{" +
                "overMsg='" + overMsg + '\'' +
                ", playLong='" + playLong + '\'' +
                ", playDate='" + playDate + '\'' +
                ", productId='" + productId + '\'' +
                ", productLogo='" + productLogo + '\'' +
                '}';
    }

    public String getOverMsg() {
        return overMsg;
    }

    public void setOverMsg(String overMsg) {
        this.overMsg = overMsg;
    }

    public String getPlayLong() {
        return playLong;
    }

    public void setPlayLong(String playLong) {
        this.playLong = playLong;
    }

    public String getPlayDate() {
        return playDate;
    }

    public void setPlayDate(String playDate) {
        this.playDate = playDate;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductLogo() {
        return productLogo;
    }

    public void setProductLogo(String productLogo) {
        this.productLogo = productLogo;
    }
}
