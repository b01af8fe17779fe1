/*
 * One row of the mode editor. The row kind is fixed at construction; every other field is set
 * afterward, including an error flag for marking a bad row.
 */
package com.melnotra.melnotra_zh.model;

/**
 * 模式编辑列表的一行：single 1 单段（start2/end2 为反转段），0 循环（第 start~end 段重复 count 次）
 */
public class PlayModeItemModel {
    /**
     * Has no setter, so changing a row between single and loop means creating a new item.
     */
    private int single;
    private int serialId;
    private int start;
    private int end;
    private int start2;
    private int end2;
    private int seconds;
    private int milli;
    /**
     * Repeat count for a loop row (single 0); for example, start 2, end 4 and count 3 play
     * segments 2 to 4 three times.
     */
    private int count;
    /**
     * Set by the caller; nothing in this class checks ranges such as start against end.
     */
    private boolean error;

    /**
     * Only single is set here; every int field starts at 0 and error starts at false.
     */
    public PlayModeItemModel(int single) {
        this.single = single;
    }

    public int getSingle() {
        return single;
    }

    public int getSerialId() {
        return serialId;
    }

    public void setSerialId(int serialId) {
        this.serialId = serialId;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public int getStart2() {
        return start2;
    }

    public void setStart2(int start2) {
        this.start2 = start2;
    }

    public int getEnd2() {
        return end2;
    }

    public void setEnd2(int end2) {
        this.end2 = end2;
    }

    public int getSeconds() {
        return seconds;
    }

    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    public int getMilli() {
        return milli;
    }

    public void setMilli(int milli) {
        this.milli = milli;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }
}
