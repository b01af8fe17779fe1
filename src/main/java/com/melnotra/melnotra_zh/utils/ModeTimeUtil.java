/*
 * Formats mode times as mm:ss and sums the duration of a mode string.
 */
package com.melnotra.melnotra_zh.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 模式时长：格式化与按模式数据计算总时长
 */
public final class ModeTimeUtil {

    private ModeTimeUtil() {
    }

    /**
     * 毫秒 → "mm:ss"，如 65000 → "01:05"
     */
    public static String formatMilliTime(int milli) {
        int seconds = milli / 1000;
        // Minutes aren't capped at 59: 3600000 ms gives "60:00".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * 模式播放时间（单位10毫秒，LineChartPlayView3 的时间）→ "mm:ss"，如 6500 → "01:05"
     */
    public static String formatTime(int time) {
        return formatMilliTime(time * 10);
    }

    /**
     * 模式数据总时长（单位10毫秒）。数据以"G"分段（同 LineChartPlayView3）：
     * 1/3 起止速度+秒(2位)+十分之一秒(1位)，2 起止速度+起止振动+秒+十分之一秒，
     * 0 循环：开始段、结束段、次数（段号从1起，计功能段、不计循环段），保留字FF为功能段（无时长）
     */
    public static int getTotalTime(String modeData) {
        // times holds each counted segment's duration in order, so loop segments can look up
        // earlier segments by their 1-based number.
        List<Integer> times = new ArrayList<>();
        int total = 0;
        for (String data : modeData.split("G")) {
            // Segments of 3 chars or fewer, including empty pieces from split, are skipped.
            if (data.length() <= 3) {
                continue;
            }
            try {
                int type = Integer.parseInt(data.substring(0, 1), 16);
                int minor = Integer.parseInt(data.substring(1, 3), 16);
                int time;
                if (minor == 0xFF) {
                    if (type != 1 && type != 2) {
                        continue;
                    }
                    // FF segments of type 1 or 2 take a zero duration but still get a number in
                    // times.
                    time = 0;
                } else if (type == 1 || type == 3) {
                    // Example "11020053": speeds 10 and 20, seconds 05 and tenth 3, giving 530
                    // (5.3 s).
                    time = runTime(data, 5);
                } else if (type == 2) {
                    time = runTime(data, 9);
                } else if (type == 0) {
                    // Example: with earlier segments of 530 and 200, "0010203" loops segments 1-2
                    // three times and adds 730 * 3 = 2190. A reference past the segments seen so
                    // far throws, and the catch skips that loop.
                    int start = Integer.parseInt(data.substring(1, 3), 16);
                    int end = Integer.parseInt(data.substring(3, 5), 16);
                    int count = Integer.parseInt(data.substring(5, 7), 16);
                    int loop = 0;
                    for (int i = start; i <= end; i++) {
                        loop += times.get(i - 1);
                    }
                    total += loop * count;
                    continue;
                } else {
                    continue;
                }
                times.add(time);
                total += time;
            } catch (RuntimeException e) {
                // 无法解析的数据跳过
            }
        }
        return total;
    }

    // 秒(2位十六进制)*100 + 十分之一秒(1位)*10
    private static int runTime(String data, int index) {
        return Integer.parseInt(data.substring(index, index + 2), 16) * 100
                + Integer.parseInt(data.substring(index + 2, index + 3), 16) * 10;
    }
}
