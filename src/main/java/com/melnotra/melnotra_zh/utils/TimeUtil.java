/*
 * Converts server UTC timestamps to the device's local time zone for display.
 */
package com.melnotra.melnotra_zh.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 时间转换：服务器时间为UTC的 yyyy-MM-dd HH:mm:ss
 */
public final class TimeUtil {

    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    private TimeUtil() {
    }

    /**
     * UTC时间转本地时区时间（yyyy-MM-dd HH:mm），无法解析时原样返回
     */
    public static String utc2Local(String utcDate) {
        if (utcDate == null) {
            return null;
        }
        SimpleDateFormat utc = new SimpleDateFormat(PATTERN, Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date date = utc.parse(utcDate);
            // The output formatter keeps the default time zone and drops the seconds. So UTC
            // 16:00:00 shows as 00:00 of the next day in UTC+8.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(date);
        } catch (ParseException e) {
            return utcDate;
        }
    }
}
