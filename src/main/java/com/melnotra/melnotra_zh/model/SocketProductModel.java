/*
 * Holds the live state of a connected product as a Serializable object. It covers the product's
 * category, speeds, selected mode and vibration, capability flags, stroke range and position,
 * reversal state, lists of available mode names and SVG data. SocketSpeedModel carries one of
 * these in its product field. Every member is a plain field with a getter and setter; nothing
 * enforces ranges or keeps strokeNow between strokeMin and strokeMax.
 */
package com.melnotra.melnotra_zh.model;

import java.io.Serializable;
import java.util.Arrays;

/**
 * No serialVersionUID is declared, so Java derives one from the class shape. Adding, removing or
 * retyping a field changes it, and bytes serialized with the old shape then fail to deserialize.
 */
public class SocketProductModel implements Serializable {
    private String type;//设备类型：A；B；C；D；E
    //A    按摩棒
    //B    活塞杯
    //C    飞机杯
    //D    双头
    //E    紧缩+震动
    private int speed;//速度
    private int vspeed;//振动速度
    private int mode;
    private int vibration;
    private int music;//+1有音乐，-1无
    private int shake;//+1有震动，-1无
    private int slide;//+1支持，-1不支持 是否支持滑杆
    /**
     * Here reversal uses +1 and -1, while ProductModel.reversal uses 1 and 0. reversalFun is
     * separate and reports, as 0 or 1, whether reversal is running now.
     */
    private int reversal;//+1支持，-1不支持 是否支持自动反转
    private int reversalFun;//是否正在自动反转0，不反转；1反转
    private int strokeType;//0无轨道250触发器；1无轨道90触发器；2有轨道250；3有轨道90；4滑杆模式
    /**
     * strokeMin, strokeMax and strokeNow are set independently and no setter clamps one against
     * another. Setting strokeMax to 20 while strokeNow is 50 leaves strokeNow outside the range.
     */
    private int strokeMin;
    private int strokeMax;
    private int strokeNow;
    private int smooth;//圈数
    /**
     * Kept as a String here, while ProductModel and SocketSpeedModel store climax as an int, so
     * values need converting when copied between them.
     */
    private String climax;//达到高潮后，不能进行升级
    private Modes modes;//当前开启的模式
    private Modes modesUrl;
    private String svgName;//svg的名称
    private long svgVersion;
    private String svgUrl;
    private int svgLeftRight;//1右2左3右和左
    /**
     * An unset field reads 0, which is neither of the two listed values.
     */
    private int modeStatus;//1已更新成功；-1已更新失败

    @Override
    public String toString() {
        // modes and modesUrl print through Modes.toString, which expands both string arrays; a
        // null Modes prints "null".
        return "SocketProductModel{" +
                "type='" + type + '\'' +
                ", speed=" + speed +
                ", vspeed=" + vspeed +
                ", mode=" + mode +
                ", vibration=" + vibration +
                ", music=" + music +
                ", shake=" + shake +
                ", slide=" + slide +
                ", reversal=" + reversal +
                ", reversalFun=" + reversalFun +
                ", strokeType=" + strokeType +
                ", strokeMin=" + strokeMin +
                ", strokeMax=" + strokeMax +
                ", strokeNow=" + strokeNow +
                ", smooth=" + smooth +
                ", climax='" + climax + '\'' +
                ", modes=" + modes +
                ", modesUrl=" + modesUrl +
                ", svgName='" + svgName + '\'' +
                ", svgVersion=" + svgVersion +
                ", svgUrl='" + svgUrl + '\'' +
                ", svgLeftRight=" + svgLeftRight +
                ", modeStatus=" + modeStatus +
                '}';
    }

    public int getReversalFun() {
        return reversalFun;
    }

    public void setReversalFun(int reversalFun) {
        this.reversalFun = reversalFun;
    }

    public int getReversal() {
        return reversal;
    }

    public void setReversal(int reversal) {
        this.reversal = reversal;
    }

    public long getSvgVersion() {
        return svgVersion;
    }

    public void setSvgVersion(long svgVersion) {
        this.svgVersion = svgVersion;
    }

    public String getSvgUrl() {
        return svgUrl;
    }

    public void setSvgUrl(String svgUrl) {
        this.svgUrl = svgUrl;
    }

    public int getModeStatus() {
        return modeStatus;
    }

    public void setModeStatus(int modeStatus) {
        this.modeStatus = modeStatus;
    }

    public String getSvgName() {
        return svgName;
    }

    public void setSvgName(String svgName) {
        this.svgName = svgName;
    }

    public int getSvgLeftRight() {
        return svgLeftRight;
    }

    public void setSvgLeftRight(int svgLeftRight) {
        this.svgLeftRight = svgLeftRight;
    }

    public Modes getModesUrl() {
        return modesUrl;
    }

    public void setModesUrl(Modes modesUrl) {
        this.modesUrl = modesUrl;
    }

    public int getVspeed() {
        return vspeed;
    }

    public void setVspeed(int vspeed) {
        this.vspeed = vspeed;
    }

    public int getShake() {
        return shake;
    }

    public void setShake(int shake) {
        this.shake = shake;
    }

    public int getSlide() {
        return slide;
    }

    public void setSlide(int slide) {
        this.slide = slide;
    }

    public int getStrokeType() {
        return strokeType;
    }

    public void setStrokeType(int strokeType) {
        this.strokeType = strokeType;
    }

    public int getMusic() {
        return music;
    }

    public void setMusic(int music) {
        this.music = music;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getVibration() {
        return vibration;
    }

    public void setVibration(int vibration) {
        this.vibration = vibration;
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

    public int getStrokeNow() {
        return strokeNow;
    }

    public void setStrokeNow(int strokeNow) {
        this.strokeNow = strokeNow;
    }

    public int getSmooth() {
        return smooth;
    }

    public void setSmooth(int smooth) {
        this.smooth = smooth;
    }

    public String getClimax() {
        return climax;
    }

    public void setClimax(String climax) {
        this.climax = climax;
    }

    public Modes getModes() {
        return modes;
    }

    public void setModes(Modes modes) {
        this.modes = modes;
    }

    /**
     * Non-static inner class, so each Modes holds a hidden reference to the SocketProductModel
     * that created it. Serializing a Modes therefore also serializes that enclosing object, and
     * building one by hand needs outer.new Modes().
     */
    public class Modes implements Serializable {
        private String[] modes;
        private String[] vibrations;

        @Override
        public String toString() {
            return "Modes{" +
                    "modes=" + Arrays.toString(modes) +
                    ", vibrations=" + Arrays.toString(vibrations) +
                    '}';
        }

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
