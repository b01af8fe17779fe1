/*
 * Formats counts, counts and splits substrings, and joins arrays.
 */
package com.melnotra.melnotra_zh.utils;

/**
 * 字符串工具
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * 数量显示：小于1000原样，千用k、百万用m，保留一位小数（舍去），如 1250→1.2k、3000000→3m
     */
    public static String getFormatNum(String num) {
        long value;
        try {
            value = Long.parseLong(num.trim());
        } catch (Exception e) {
            // Null or non-numeric input is returned unchanged.
            return num;
        }
        if (value < 1000) {
            return String.valueOf(value);
        }
        long unit = value < 1000000 ? 1000 : 1000000;
        // Truncates to tenths: 1250 gives 12 and "1.2k", 999999 gives 9999 and "999.9k", and
        // 3000000 gives 30 and "3m".
        long tenths = value * 10 / unit;
        String str = tenths % 10 == 0 ? String.valueOf(tenths / 10) : (tenths / 10) + "." + (tenths % 10);
        return str + (unit == 1000 ? "k" : "m");
    }

    /**
     * sub 在 src 中出现的次数（不重叠）
     */
    public static int countString(String src, String sub) {
        int count = 0;
        int index = src.indexOf(sub);
        while (index != -1) {
            count++;
            // Searching resumes after each match, so "aaaa" holds "aa" twice, not three times.
            index = src.indexOf(sub, index + sub.length());
        }
        return count;
    }

    /**
     * 按固定长度切分，最后一段可能不足 len
     */
    public static String[] cut(String str, int len) {
        // Uses ceiling division: "ABCDE" with len 2 gives three pieces, "AB", "CD" and "E". An
        // empty string gives an empty array.
        int count = (str.length() + len - 1) / len;
        String[] array = new String[count];
        for (int i = 0; i < count; i++) {
            array[i] = str.substring(i * len, Math.min(str.length(), (i + 1) * len));
        }
        return array;
    }

    public static String join(String[] array, String separator) {
        // A null array gives "", and null elements append as "null".
        if (array == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(array[i]);
        }
        return sb.toString();
    }
}
