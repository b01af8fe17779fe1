/*
 * Holds stroke range and smoothing settings for a mode. The no-arg constructor gives the defaults
 * strokeMin 0, strokeMax 100 and smooth 10.
 */
package com.melnotra.melnotra_zh.model;

public class ModeSettingModel {

    private int strokeMin;
    private int strokeMax;
    private int smooth;

    public ModeSettingModel() {
        this.strokeMin = 0;
        this.strokeMax = 100;
        this.smooth = 10;
    }

    /**
     * Stores the three values as given, without clamping, so strokeMin may exceed strokeMax or
     * fall outside 0 to 100 unless the caller checks.
     */
    public ModeSettingModel(int strokeMin, int strokeMax, int smooth) {
        this.strokeMin = strokeMin;
        this.strokeMax = strokeMax;
        this.smooth = smooth;
    }

    @Override
    public String toString() {
        return "ModeSettingModel{" +
                "strokeMin=" + strokeMin +
                ", strokeMax=" + strokeMax +
                ", smooth=" + smooth +
                '}';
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

}
