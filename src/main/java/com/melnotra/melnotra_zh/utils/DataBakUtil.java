/*
 * Expands a compact hex-encoded mode string into a list of pressure points spaced intervalTime
 * apart. The string is split on G into entries that every method reads through mModeDataArr.
 * initPoint1 walks the entries in order and hands each to getCyclesList. getCyclesList turns a
 * segment entry into interpolated points and a range entry into repeated, possibly nested,
 * expansions of other entries. initPoint1 alone drops leading points by offset and stops at
 * totalPoint.
 */
package com.melnotra.melnotra_zh.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataBakUtil {
    private List<Float> mPoint;
    private String mModeData = "1001E004G11F00004G10000002G0010304G12828002G10000001G0040502G0010504G";
    /**
     * Built during field initialisation from mModeData, so it must stay declared after it.
     * String.split drops trailing empty strings, so the final G adds no entry.
     */
    private String [] mModeDataArr = mModeData.split("G");
    /**
     * The spacing between generated points, and also the amount each skipped point removes from
     * offset in initPoint1.
     */
    private int intervalTime = 5;
    private int totalPoint = 60;

    private Map<Integer,List<Float>> modeList = new HashMap<>();


    /**
     * offset drops leading points: each skipped point subtracts intervalTime, so offset 12 skips
     * three points (12, 7, 2, then -3 ends the skipping).
     */
    private List<Float> initPoint1 (int offset){
        List<Float> allCyclesList = new ArrayList<>();
        for (int i = 0; i < mModeDataArr.length; i++){

            if (TextUtils.isEmpty(mModeDataArr[i])){
                continue;
            }
            // a leading 1 marks a single segment, otherwise the entry repeats a range of entries
            if (Integer.valueOf(mModeDataArr[i].substring(0,1),16) == 1){
                // getCyclesList takes 1-based inclusive indexes, so passing i + 1 twice expands
                // only this entry.
                int start = i + 1;
                int end = i + 1;
                List<Float> cyclesList = getCyclesList(start,end);
                for (int j = 0 ; j < cyclesList.size(); j++){
                    if (allCyclesList.size() >= totalPoint){
                        break;
                    }
                    if (offset <= 0){
                        allCyclesList.add(cyclesList.get(j));
                    }else {
                        offset -= intervalTime;
                    }
                }
            }else {
                // A range entry holds three hex bytes: the first and last entry index, both
                // 1-based, and a repeat count. A count of 0 adds nothing.
                int start = Integer.valueOf(mModeDataArr[i].substring(1,3),16);
                int end = Integer.valueOf(mModeDataArr[i].substring(3,5),16);
                int repeat = Integer.valueOf(mModeDataArr[i].substring(5,7),16);

                for (int k = 0 ; k < repeat; k++){
                    if (allCyclesList.size() >= totalPoint){
                        break;
                    }
                    List<Float> cyclesList = getCyclesList(start,end);
                    for (int j = 0 ; j < cyclesList.size(); j++){
                        if (allCyclesList.size() >= totalPoint){
                            break;
                        }
                        if (offset <= 0){
                            allCyclesList.add(cyclesList.get(j));
                        }else {
                            offset -= intervalTime;
                        }
                    }
                }

            }

            // The inner breaks only end their own loops, so this check ends the walk once 60
            // points are collected.
            if (allCyclesList.size() >= totalPoint){
                break;
            }
        }
        return allCyclesList;
    }

    private List<Float> getCyclesList(int start,int end){

        List<Float> list = new ArrayList<>();
        // start - 1 turns the 1-based index into an array index, and end is inclusive.
        for (int j = start - 1; j < end; j++){
            if (Integer.valueOf(mModeDataArr[j].substring(0,1),16) == 1){
                float startP = Integer.valueOf(mModeDataArr[j].substring(1,3),16);
                float endP = Integer.valueOf(mModeDataArr[j].substring(3,5),16);
                // A segment entry has a hex start value at 1-2 and a hex end value at 3-4. Its
                // time is 100 per unit of the byte at 5-6 plus 10 per unit of the digit at 7, so
                // the entry needs at least 8 characters.
                float timeSecond = 100 * Integer.valueOf(mModeDataArr[j].substring(5,7),16) + 10.0F * Integer.valueOf(mModeDataArr[j].substring(7,8),16);

                List<Float> floatList = new ArrayList<>();
                // A segment no longer than intervalTime yields one point, or both start and end
                // when they differ.
                if (timeSecond <= intervalTime){
                    if (startP == endP){
                        floatList.add(startP);
                    }else {
                        floatList.add(startP);
                        floatList.add(endP);
                    }
                }else {
                    // For example, 10A28003 gives start 10, end 40 and time 30, so it yields 6
                    // points 5 apart: 10, 15, 20, 25, 30, 35. The end value itself is never
                    // emitted, and values are rounded up and clamped to 100.
                    float num = (float) Math.ceil(timeSecond / intervalTime);//根据间隔时长计算数据点个数
                    float interval = (endP - startP) / num;//计算间隔点的气压差
                    for (int k = 0; k < num; k++){
                        float pressure = (float) Math.ceil(k * interval + startP);
                        if (pressure > 100){
                            pressure = 100;
                        }
                        floatList.add(pressure);
                    }
                }
                list.addAll(floatList);

            }else {
                int startC = Integer.valueOf(mModeDataArr[j].substring(1,3),16);
                int endC = Integer.valueOf(mModeDataArr[j].substring(3,5),16);
                int repeat = Integer.valueOf(mModeDataArr[j].substring(5,7),16);
                for (int k = 0; k < repeat; k++){
                    // Ranges may nest through this recursion. No point cap applies here;
                    // initPoint1 trims the result.
                    List<Float> cyclesList = getCyclesList(startC,endC);
                    list.addAll(cyclesList);
                }
            }
        }

        return list;

    }




    /**
     * A holder whose constructor sets only repeat; the other fields stay 0 until their setters
     * run.
     */
    class ItemModel {
        int repeat;
        float start;
        float end;
        float timeSecond;
        int cycles;

        public ItemModel(int repeat) {
            this.repeat = repeat;
        }

        public int getRepeat() {
            return repeat;
        }

        public void setRepeat(int repeat) {
            this.repeat = repeat;
        }

        public float getStart() {
            return start;
        }

        public void setStart(float start) {
            this.start = start;
        }

        public float getEnd() {
            return end;
        }

        public void setEnd(float end) {
            this.end = end;
        }

        public float getTimeSecond() {
            return timeSecond;
        }

        public void setTimeSecond(float timeSecond) {
            this.timeSecond = timeSecond;
        }

        public int getCycles() {
            return cycles;
        }

        public void setCycles(int cycles) {
            this.cycles = cycles;
        }
    }


}
