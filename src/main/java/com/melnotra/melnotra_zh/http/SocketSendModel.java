/*
 * Holds the parameters of one socket message: session token, phone brand, an action name, screen
 * size, product identity, and device settings such as speed, mode, vibration, stroke range and
 * reversal. Four constructors fill successively larger sets of these fields. Any field a
 * constructor does not take keeps Java's default, 0 for ints and null for strings. Values are
 * stored exactly as given, with no range or null checks.
 */
package com.melnotra.melnotra_zh.http;

public class SocketSendModel {
    private String token;
    private String appBrand; //手机品牌
    private String action;
    private int    width;
    private int    height;
    private int    speed;  //速度
    private int    mode;    //模式
    private int    vibration;
    private int    vspeed;  //振动速度
    private int    strokeType; //选择器类型
    private int    strokeMin;  //最小冲程
    private int    strokeMax;  //最大冲程
    private int    strokeNow;  //当前冲程
    private int    smooth;
    private String productId; //产品Id
    private String productName; //产品名称
    private int modeStatus; //模式状态
    private int reversal;   //反转
    /**
     * Smallest form: sets identity, action, size and product only, leaving every setting field at
     * 0.
     */
    public SocketSendModel(String token, String appBrand,
                           String action,int width,
                           int height,
                           String productId,
                           String productName) {
        this.token = token;
        this.appBrand = appBrand;
        this.action = action;
        this.width = width;
        this.height = height;
        this.productId = productId;
        this.productName = productName;
    }

    /**
     * Adds speed, mode and vibration; vspeed, the stroke fields, smooth, modeStatus and reversal
     * stay 0.
     */
    public SocketSendModel(String token, String appBrand,
                           String action,
                           int width,
                           int height,
                           int speed,
                           int mode,
                           int vibration,
                           String productId,
                           String productName) {
        this.token = token;
        this.appBrand = appBrand;
        this.action = action;
        this.width = width;
        this.height = height;
        this.speed = speed;
        this.mode = mode;
        this.vibration = vibration;
        this.productId = productId;
        this.productName = productName;
    }

    /**
     * Here vspeed comes before vibration, while the previous constructor takes vibration right
     * after mode. Because both are ints, an argument in the wrong slot still compiles and is
     * stored in the wrong field. Stroke values are kept as passed, so a strokeNow outside
     * strokeMin..strokeMax is stored unchanged.
     */
    public SocketSendModel(String token, String appBrand, String action, int width, int height,
                           int speed, int mode, int vspeed, int vibration, int strokeType, int strokeMin, int strokeMax, int strokeNow, int smooth, String productId, String productName, int modeStatus) {
        this.token = token;
        this.appBrand = appBrand;
        this.action = action;
        this.width = width;
        this.height = height;
        this.speed = speed;
        this.mode = mode;
        this.vspeed = vspeed;
        this.vibration = vibration;
        this.strokeType = strokeType;
        this.strokeMin = strokeMin;
        this.strokeMax = strokeMax;
        this.strokeNow = strokeNow;
        this.smooth = smooth;
        this.productId = productId;
        this.productName = productName;
        this.modeStatus = modeStatus;
    }

    /**
     * Same parameter order as the constructor above, with reversal added as the last argument;
     * only this constructor sets reversal.
     */
    public SocketSendModel(String token, String appBrand, String action, int width, int height, int speed,
                           int mode, int vspeed, int vibration, int strokeType, int strokeMin, int strokeMax, int strokeNow,
                           int smooth, String productId, String productName, int modeStatus, int reversal) {
        this.token = token;
        this.appBrand = appBrand;
        this.action = action;
        this.width = width;
        this.height = height;
        this.speed = speed;
        this.mode = mode;
        this.vspeed = vspeed;
        this.vibration = vibration;
        this.strokeType = strokeType;
        this.strokeMin = strokeMin;
        this.strokeMax = strokeMax;
        this.strokeNow = strokeNow;
        this.smooth = smooth;
        this.productId = productId;
        this.productName = productName;
        this.modeStatus = modeStatus;
        this.reversal = reversal;
    }
}
