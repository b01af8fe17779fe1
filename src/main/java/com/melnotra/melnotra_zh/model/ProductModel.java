/*
 * Describes one product type and extends HttpModel. It stores the product's category letter, its
 * capability flags, three arrays of Mode entries listing the commands the product offers, and data
 * for an SVG drawing. Each Mode pairs a command string with its label and with icon references
 * given as a name, a URL or a local int value. The class only stores and prints values; no method
 * checks the flags or arrays.
 */
package com.melnotra.melnotra_zh.model;

import com.melnotra.melnotra_zh.http.HttpModel;

import java.util.Arrays;

public class ProductModel extends HttpModel {
    private String type;//设备类型：A；B；C；D；E
    //A    按摩棒
    //B    活塞杯
    //C    飞机杯
    //D    双头
    //E    紧缩+震动
    private String code;
    private String name;
    private String logo;
    /**
     * The capability flags mix two conventions: climax, music, shake and slide use 1 or +1 for yes
     * and -1 for no, while reversal uses 1 for yes and 0 for no. A test like value > 0 therefore
     * works for all of them, but value != 0 treats -1 as yes.
     */
    private int climax;//高潮模式：1高潮；-1非高潮
    private int music;//+1：带音乐；-1不带音乐
    private int shake;//震动：+1；-1
    private int slide;//滑料：+1；-1
    private int reversal;//是否支持自动反转0不支持 1支持
    /**
     * Held as a plain string; the class does not parse it.
     */
    private String subProducts;//是否包含子产品
    /**
     * modes, vibrations and fun each hold Mode entries. The getters return the stored array
     * itself, so a caller that changes an element changes this model too, and a null array is
     * returned as null.
     */
    private Mode[] modes;
    private Mode[] vibrations;
    private Mode[] fun;
    private String svgName;//svg的名称
    private long svgVersion;
    private String svgUrl;
    /**
     * Only the values 1, 2 and 3 are described; any other int is stored as given.
     */
    private int svgLeftRight;//1右2左3右和左


    @Override
    public String toString() {
        // Arrays.toString prints "null" for a null array and uses each Mode's toString for the
        // entries.
        return "ProductModel{" +
                "type='" + type + '\'' +
                ", code='" + code + '\'' +
                ", name='" + name + '\'' +
                ", logo='" + logo + '\'' +
                ", climax=" + climax +
                ", music=" + music +
                ", shake=" + shake +
                ", slide=" + slide +
                ", reversal=" + reversal +
                ", subProducts='" + subProducts + '\'' +
                ", modes=" + Arrays.toString(modes) +
                ", vibrations=" + Arrays.toString(vibrations) +
                ", fun=" + Arrays.toString(fun) +
                ", svgName='" + svgName + '\'' +
                ", svgVersion=" + svgVersion +
                ", svgUrl='" + svgUrl + '\'' +
                ", svgLeftRight=" + svgLeftRight +
                '}';
    }

    public String getSubProducts() {
        return subProducts;
    }

    public void setSubProducts(String subProducts) {
        this.subProducts = subProducts;
    }

    public Mode[] getFun() {
        return fun;
    }

    public void setFun(Mode[] fun) {
        this.fun = fun;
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

    public int getMusic() {
        return music;
    }

    public void setMusic(int music) {
        this.music = music;
    }

    public Mode[] getVibrations() {
        return vibrations;
    }

    public void setVibrations(Mode[] vibrations) {
        this.vibrations = vibrations;
    }

    public int getClimax() {
        return climax;
    }

    public void setClimax(int climax) {
        this.climax = climax;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Mode[] getModes() {
        return modes;
    }

    public void setModes(Mode[] modes) {
        this.modes = modes;
    }

    /**
     * Static nested, so it can be created without a ProductModel instance. The no-arg constructor
     * sets locationIcon to -1, which is the value of any entry built that way; Mode(int) stores
     * the given value instead.
     */
    public static class Mode {
        public Mode() {
            locationIcon = -1;
        }
        public Mode(int res) {
            locationIcon = res;
        }

        /**
         * 0x31{"mCommand":"0x31","mCommands":"send","mIcon:"DD1","watchIcon":""}
         */
        private String mCommand;//命令
        private String mCommands;//命令文字
        private String mIcon;//图标对应
        private String mIconUrl;//图标网络地址
        private String watchIcon;
        private int locationIcon;

        @Override
        public String toString() {
            return "Mode{" +
                    "mCommand='" + mCommand + '\'' +
                    ", mCommands='" + mCommands + '\'' +
                    ", mIcon='" + mIcon + '\'' +
                    ", mIconUrl='" + mIconUrl + '\'' +
                    ", watchIcon='" + watchIcon + '\'' +
                    ", locationIcon=" + locationIcon +
                    '}';
        }

        public String getmIconUrl() {
            return mIconUrl;
        }

        public void setmIconUrl(String mIconUrl) {
            this.mIconUrl = mIconUrl;
        }

        public int getLocationIcon() {
            return locationIcon;
        }

        public void setLocationIcon(int locationIcon) {
            this.locationIcon = locationIcon;
        }

        public String getmCommand() {
            return mCommand;
        }

        public void setmCommand(String mCommand) {
            this.mCommand = mCommand;
        }

        public String getmCommands() {
            return mCommands;
        }

        public void setmCommands(String mCommands) {
            this.mCommands = mCommands;
        }

        public String getmIcon() {
            return mIcon;
        }

        public void setmIcon(String mIcon) {
            this.mIcon = mIcon;
        }

        public String getWatchIcon() {
            return watchIcon;
        }

        public void setWatchIcon(String watchIcon) {
            this.watchIcon = watchIcon;
        }

    }

}
