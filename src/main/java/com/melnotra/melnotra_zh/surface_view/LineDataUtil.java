/*
 * Encodes and decodes text sequences of speeds, each two hex digits ended by "G". A token starting
 * "ff" passes through untouched, and "H<index>,<count>" repeats a "$"-separated segment.
 * buildToServerStructure prefixes pieces with a "V<version>T<interval>" header taken from the
 * static fields, and buildServerToClientData splits a received message whose bodies buildBodyData
 * and the recursive buildToSpeed expand into a flat list. buildToServerData and buildToServerData2
 * thin a flat list by sampling and run-length coding it, while buildToUIData interpolates between
 * speeds.
 */
package com.melnotra.melnotra_zh.surface_view;

import android.text.TextUtils;

import com.melnotra.melnotra_zh.utils.LogUtil;

public class LineDataUtil {
    /**
     * Written into the header as two hex digits, so 1 becomes "01".
     */
    private static int version = 1;
    /**
     * Interval in ms, written in hex after "T" ("64"); divided by the caller's second, it gives
     * the sampling step.
     */
    private static int serverIntervalTime = 100;

    /**
     * 开始时的时间 单位：ms
     */
    private static long startTime = 0;

    /**
     * Example: with the fields at 1 and 100 and pieces "A", "", "B", the result is "V01T64**A**B".
     * Null or empty pieces are dropped, and a null array gives "" with no header.
     */
    public static String buildToServerStructure(String... datas) {
        if (datas == null) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder("V");
        String versionStr = Integer.toHexString(version);
        stringBuilder.append(versionStr.length() < 2 ? "0" + versionStr : versionStr);
        stringBuilder.append("T");
        stringBuilder.append(Integer.toHexString(serverIntervalTime));
        for (String data : datas) {
            if (!TextUtils.isEmpty(data)) {
                stringBuilder.append("**").append(data);
            }
        }
        return stringBuilder.toString();
    }

    public static String[] buildServerToClientData(String strData) {
        return buildServerToClientData(strData, -1);
    }

    /**
     * Returns {interval, first body, second body}, and an empty input gives three nulls. For any
     * version but 1, or a part count other than 3 or 5, slot 0 stays null and both bodies are
     * empty. On a parse failure index is logged and slot 0 becomes "", while a body already
     * expanded is kept.
     */
    public static String[] buildServerToClientData(String strData, int index) {
        String[] datas = new String[3];
        if (TextUtils.isEmpty(strData)) {
            return datas;
        }
        startTime = System.currentTimeMillis();
        String data2 = "";
        String data3 = "";
        try {
            String headStr = "V";
            int headIndex = strData.indexOf(headStr);
            int endIndex = strData.indexOf("T");
            String tempStr = strData.substring(headIndex + 1, endIndex);
            int tempVersion = Integer.valueOf(tempStr, 16);
            if (tempVersion == 1) {
                // Splits on each single '*', so "V01T64**A" gives head, "", "A". Three parts are
                // the head plus one (segments, codes) pair, and five parts are two pairs.
                String[] splits = strData.split("\\*");
                if (splits.length == 3) {
                    // 头 + 一组数据
                    String head = splits[0];
                    String data1 = splits[1];
                    String data2C = splits[2];
                    String indexStrHead = "";
                    indexStrHead = head.substring(head.indexOf("T") + 1);
                    int interval = Integer.valueOf(indexStrHead, 16);
                    // The hex interval after "T" is stored in decimal, so "64" becomes "100".
                    datas[0] = interval + "";
                    data2 = buildBodyData(data1, data2C);
                } else if (splits.length == 5) {
                    // 头 + 两组数据
                    String head = splits[0];
                    String data1 = splits[1];
                    String data1C = splits[2];
                    String data2Body = splits[3];
                    String data2C = splits[4];
                    String indexStrHead = "";
                    indexStrHead = head.substring(head.indexOf("T") + 1);
                    int interval = Integer.valueOf(indexStrHead, 16);
                    datas[0] = interval + "";
                    data2 = buildBodyData(data1, data1C);
                    data3 = buildBodyData(data2Body, data2C);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("error错误：" + index);
            LogUtil.e("error错误数据：" + strData);
            datas[0] = "";
        }
        datas[1] = data2;
        datas[2] = data3;
        return datas;
    }

    /**
     * Expands the codes in data1C (split on "G") against the "$"-separated segments in data1.
     * Example: segments "0A2G$14" and codes "H0,2G1E": "H0,2" emits segment 0 (which is "0AG0AG")
     * twice, giving "0AG0AG0AG0AG", and "1E" is expanded from the code list itself as "1EG".
     */
    private static String buildBodyData(String data1, String data1C) throws Exception {
        StringBuilder stringBuilder = new StringBuilder();
        String[] speeds = data1.split("\\$");
        String[] doSpeeds = data1C.split("G");
        for (int i = 0; i < doSpeeds.length; i++) {
            if (doSpeeds[i].indexOf("H") == 0) {
                // 进入循环
                String tempStr = doSpeeds[i];
                int tempSpeedIndex = tempStr.indexOf(",");
                int tempIndex = Integer.valueOf(tempStr.substring(1, tempSpeedIndex), 16);
                int count = 1;
                try {
                    tempStr = doSpeeds[i];
                    // A count that will not parse falls back to one pass; a bad index has already
                    // thrown to the caller.
                    count = Integer.valueOf(tempStr.substring(tempStr.indexOf(",") + 1), 16);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                for (int j = 0; j < count; j++) {
                    stringBuilder.append(buildToSpeed(speeds, tempIndex));
                }
            } else {
                stringBuilder.append(buildToSpeed(doSpeeds, i));
            }
        }
        return stringBuilder.toString();
    }


    /**
     * Expands speeds[index], split on "G". An "H<hex index>,<hex count>" token recurses into
     * another entry of the same array, and a plain token is two hex digits plus an optional hex
     * run length ("0A3" gives three copies). A token starting "ff" in any case is copied once,
     * upper-cased. Null or empty speeds give "".
     */
    private static String buildToSpeed(String[] speeds, int index) throws Exception {
        String tempStr = "";
        if (speeds == null || speeds.length == 0) {
            return tempStr;
        }
        StringBuilder sb = new StringBuilder();
        try {
            String[] doSpeed = speeds[index].split("G");

            for (int i = 0; i < doSpeed.length; i++) {
                if (doSpeed[i].indexOf("H") == 0) {
                    // 进入循环
                    tempStr = doSpeed[i].substring(1, doSpeed[i].indexOf(",")) + ", " + i;

                    int tempIndex = Integer.valueOf(doSpeed[i].substring(1, doSpeed[i].indexOf(",")), 16);

                    tempStr = doSpeed[i].substring(doSpeed[i].indexOf(",") + 1) + ", " + i;
                    int count = 1;
                    try {
                        count = Integer.valueOf(doSpeed[i].substring(doSpeed[i].indexOf(",") + 1), 16);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    for (int j = 0; j < count; j++) {
                        sb.append(buildToSpeed(speeds, tempIndex));
                    }
                } else {
                    tempStr = doSpeed[i].substring(0, 2) + ", " + i;
                    String str = doSpeed[i].substring(0, 2);
                    // 校验速度是否为十六进制
                    Integer.valueOf(str, 16);

                    tempStr = doSpeed[i].substring(2) + ", " + i;
                    int count = 1;

                    if (!TextUtils.isEmpty(doSpeed[i].substring(2))) {
                        count = Integer.valueOf(doSpeed[i].substring(2), 16);
                    }

                    if (Integer.toHexString(255).equalsIgnoreCase(str)) {
                        sb.append(doSpeed[i].toUpperCase()).append("G");
                    } else {
                        for (int j = 0; j < count; j++) {
                            sb.append(str).append("G");
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Every failure, such as non-hex digits, a token shorter than two characters or a bad
            // index, is rethrown carrying tempStr, the last piece parsed, for the caller to log.
            throw new Exception("buildToSpeed 数据有错:" + tempStr + ", " + speeds[index]);
        }
        return sb.toString();
    }

    /**
     * Keeps every (serverIntervalTime / second)th non-"ff" speed and merges equal neighbours into
     * speed, hex count and "G". An "ff" token flushes the pending run and is copied. second must
     * be non-zero. Example: second 50 gives step 2, and "0AG0BG0AG0BG0AG0CG" keeps 0B, 0B, 0C,
     * producing "0B2G0C1G".
     */
    public static String buildToServerData(String data, int second) {
        if (TextUtils.isEmpty(data)) {
            return "";
        }
        String[] speeds = data.split("G");
        StringBuilder stringBuilder = new StringBuilder();
        int temp = serverIntervalTime / second;
        int speedCount = temp;
        String speed = "";
        int speedNum = 1;
        for (int i = 0; i < speeds.length; i++) {
            String speed2 = speeds[i].substring(0, 2);
            // 判断是否循环标志
            if (Integer.toHexString(255).equalsIgnoreCase(speed2)) {
                if (!TextUtils.isEmpty(speed)) {
                    stringBuilder.append(speed).append(Integer.toHexString(speedNum)).append("G");
                    speed = "";
                    speedNum = 1;
                }
                stringBuilder.append(speeds[i]).append("G");
                continue;
            }

            temp--;
            if (temp != 0) {
                continue;
            }

            temp = speedCount;

            if (!TextUtils.isEmpty(speed)) {
                if (speed.equals(speeds[i])) {
                    speedNum++;
                } else {
                    stringBuilder.append(speed).append(Integer.toHexString(speedNum)).append("G");
                    speedNum = 1;
                }
            }

            speed = speeds[i];
        }
        if (!TextUtils.isEmpty(speed)) {
            stringBuilder.append(speed).append(Integer.toHexString(speedNum)).append("G");
        }
        LogUtil.e("serverBuild:" + stringBuilder);
        return stringBuilder.toString();
    }

    /**
     * Samples the same way, but reads data as fixed three-character cells ("XXG"): it takes cell
     * step−1 and then every step-th cell, with no "ff" handling. Example: step 2 on "0AG0BG0AG0BG"
     * reads cells 1 and 3, both "0B", giving "0B2G".
     */
    public static String buildToServerData2(String data, int second) {
        if (TextUtils.isEmpty(data)) {
            return "";
        }
        StringBuilder localBuilder = new StringBuilder(data);
        StringBuilder stringBuilder = new StringBuilder();
        int speedCount = serverIntervalTime / second;
        int temp = speedCount - 1;
        String speed = "";
        int speedNum = 1;
        while (temp < localBuilder.length() / 3) {
            String speed2 = localBuilder.substring(temp * 3, temp * 3 + 2);

            if (!TextUtils.isEmpty(speed)) {
                if (speed.equals(speed2)) {
                    speedNum++;
                } else {
                    stringBuilder.append(speed).append(Integer.toHexString(speedNum)).append("G");
                    speedNum = 1;
                }
            }
            temp += speedCount;
            speed = speed2;
        }
        // This append is unconditional, so if the loop sampled no cell the result is just "1G".
        stringBuilder.append(speed).append(Integer.toHexString(speedNum)).append("G");
        LogUtil.e("serverBuild:" + stringBuilder);
        return stringBuilder.toString();
    }

    /**
     * Expands each speed into playTime / second cells that step linearly from the previous speed
     * to this one. "ff" tokens are copied through.
     */
    public static String buildToUIData(String data, int second, int playTime) {
        if (TextUtils.isEmpty(data)) {
            return "";
        }

        String[] speeds = data.split("G");
        StringBuilder stringBuilder = new StringBuilder();
        int speedCount = playTime / second;
        int preSpeed = 0;
        int flagCount = 0;
        for (int i = 0; i < speeds.length; i++) {
            int speed = Integer.valueOf(speeds[i].substring(0, 2), 16);

            // 判断是否循环标志
            if (speed == 255) {
                stringBuilder.append(speeds[i]).append("G");
                flagCount++;
                continue;
            }

            // The previous speed is the token before any "ff" run just passed. A first speed with
            // only "ff" before it ramps from itself, so it stays flat.
            if (i == flagCount) {
                preSpeed = speed;
            } else {
                preSpeed = Integer.valueOf(speeds[i - 1 - flagCount].substring(0, 2), 16);
            }
            flagCount = 0;

            for (float temp = 1F; temp <= speedCount; temp++) {
                // Example: previous 0x0A, current 0x14, two steps: 10 + 10·0.5 = 15 gives "0fG",
                // then 20 gives "14G". The int cast truncates, so going from 20 to 10 over three
                // steps starts at 16.
                int newSpeed = (int) (preSpeed - (preSpeed - speed) * (temp / speedCount));

                try {
                    String newSpeed2 = Integer.toHexString(newSpeed) + "G";
                    // Pads single-digit hex so every cell is three characters, the layout
                    // buildToServerData2 reads.
                    if (newSpeed2.length() < 3) {
                        newSpeed2 = "0" + newSpeed2;
                    }
                    stringBuilder.append(newSpeed2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return stringBuilder.toString();
    }

}
