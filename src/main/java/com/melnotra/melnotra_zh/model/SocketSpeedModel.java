/*
 * Carries one message exchanged over the socket connection and extends HttpModel. The action
 * string names the request, and the other fields hold whatever values that action uses, such as
 * speed, stroke range, mode, playback status or connection flags. A full product state can travel
 * in product, and lines keeps its payload as an unparsed Gson JsonElement. No method checks which
 * fields belong to which action, or that values lie in the 0-100 ranges noted beside them.
 */
package com.melnotra.melnotra_zh.model;

import com.google.gson.JsonElement;
import com.melnotra.melnotra_zh.http.HttpModel;

public class SocketSpeedModel extends HttpModel {
    private int serverConnection;//设备是否在线
    private int clientConnection;//服务是否在线
    /**
     * Any other string is stored as given, because the class has no list or enum of actions to
     * check against.
     */
    private String action;//speed设置速度；initProduct初始化设备属性；vibration发送震动；shutdown设备关机；lines返回现在的状态曲线（3小时的数据）
    private int mode;//设置章节 asmr；0，10，11  1,12   2,13   3,14   4,15   5,通战   6,延时,  7,腰力训练  8打飞机/侧飞,    9I打飞机/背飞, 110模式结束
    private String type;//设置设备类型
    private int climax;//是否触发高潮
    /**
     * The 0-100 ranges are not enforced: setSpeed(150) or setStrokeMin(-5) store the value
     * unchanged.
     */
    private int speed;//设备速度 0-100
    private int smooth;//平滑曲线圈层圈数 0-100
    private int strokeNow;//设置当前行程 0-100
    private int strokeMin;//行程下限 0-100
    private int strokeMax;//行程上限 0-100
    private int strokeType;//行程方案
    /**
     * Same meaning and 0/1 encoding as SocketProductModel.reversalFun, not its reversal capability
     * flag, which uses +1 and -1.
     */
    private int reversal;//是否正在自动反转0，不反转；1反转
    private int status; // 视频播放状态: 0-播放暂停; 1-播放开始;
    /**
     * Null unless set.
     */
    private SocketProductModel product;
    /**
     * Kept as a Gson JsonElement, so the reader must check whether the curve data is an array, an
     * object or JSON null before using it.
     */
    private JsonElement lines;
    private int onlyRead;//后台设置的控制
    private int offline;//后台设置的控制
    private String remoteUrl;//远程连接的链接地址
    private String gameToken;//游戏服务器token

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getGameToken() {
        return gameToken;
    }

    public void setGameToken(String gameToken) {
        this.gameToken = gameToken;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public int getStrokeMin() {
        return strokeMin;
    }

    public void setStrokeMin(int strokeMin) {
        this.strokeMin = strokeMin;
    }

    public int getStrokeMax() {
        return strokeMax;
    }

    public void setStrokeMax(int strokeMax) {
        this.strokeMax = strokeMax;
    }

    public int getSmooth() {
        return smooth;
    }

    public void setSmooth(int smooth) {
        this.smooth = smooth;
    }

    public int getStrokeType() {
        return strokeType;
    }

    public void setStrokeType(int strokeType) {
        this.strokeType = strokeType;
    }

    public int getStrokeNow() {
        return strokeNow;
    }

    public void setStrokeNow(int strokeNow) {
        this.strokeNow = strokeNow;
    }

    public int getReversal() {
        return reversal;
    }

    public void setReversal(int reversal) {
        this.reversal = reversal;
    }

    public int getOnlyRead() {
        return onlyRead;
    }

    public void setOnlyRead(int onlyRead) {
        this.onlyRead = onlyRead;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getClimax() {
        return climax;
    }

    public void setClimax(int climax) {
        this.climax = climax;
    }


    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public JsonElement getLines() {
        return lines;
    }

    public void setLines(JsonElement lines) {
        this.lines = lines;
    }

    public int getServerConnection() {
        return serverConnection;
    }

    public void setServerConnection(int serverConnection) {
        this.serverConnection = serverConnection;
    }

    public int getClientConnection() {
        return clientConnection;
    }

    public void setClientConnection(int clientConnection) {
        this.clientConnection = clientConnection;
    }

    public int getOffline() {
        return offline;
    }

    public void setOffline(int offline) {
        this.offline = offline;
    }

    public SocketProductModel getProduct() {
        return product;
    }

    public void setProduct(SocketProductModel product) {
        this.product = product;
    }


    /**
     * Inner class with the same two string arrays as SocketProductModel.Modes, but without
     * toString and not Serializable. It is not static, so each instance needs an enclosing
     * SocketSpeedModel.
     */
    public class Modes {
        private String[] modes;
        private String[] vibrations;


        public String[] getModes() {
            return modes;
        }

        public void setModes(String[] modes) {
            this.modes = modes;
        }

        public String[] getVibrations() {
            return vibrations;
        }

        public void setVibrations(String[] vibrations) {
            this.vibrations = vibrations;
        }

    }


}
