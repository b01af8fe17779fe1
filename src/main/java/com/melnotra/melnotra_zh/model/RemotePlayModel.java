/*
 * Message from the remote-control socket, carrying an action, a control type, speed, mode,
 * reversal and stroke values. lines is kept as a raw Gson JsonElement, so the caller decides how
 * to read it based on type.
 */
package com.melnotra.melnotra_zh.model;

import com.google.gson.JsonElement;
import com.melnotra.melnotra_zh.http.HttpModel;

/**
 * 远程控制 socket 消息；字段同 SocketSpeedModel，但 clientConnection/offline 按字符串读（调用方用 "1".equals）
 */
public class RemotePlayModel extends HttpModel {
    private String action;
    private String type;//S 速度 V 震动；modes/vibrations
    private int speed;
    private int mode;
    private int reversal;
    private int strokeNow;
    /**
     * Left unparsed because its shape depends on type: for example, modes or vibrations.
     */
    private JsonElement lines;
    private String clientConnection;
    /**
     * Kept as a String; when it is absent the value is null, which the "1".equals check treats as
     * false.
     */
    private String offline;

    public String getAction() {
        return action;
    }

    public String getType() {
        return type;
    }

    public int getSpeed() {
        return speed;
    }

    public int getMode() {
        return mode;
    }

    public int getReversal() {
        return reversal;
    }

    public int getStrokeNow() {
        return strokeNow;
    }

    public JsonElement getLines() {
        return lines;
    }

    public String getClientConnection() {
        return clientConnection;
    }

    public String getOffline() {
        return offline;
    }
}
