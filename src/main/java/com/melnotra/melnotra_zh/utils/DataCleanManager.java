/*
 * Sums and empties the internal and external cache directories. Recursion is left to FileUtil, and
 * the total is formatted with binary units.
 */
package com.melnotra.melnotra_zh.utils;

import android.content.Context;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 缓存大小统计与清理（内部缓存 + 外部缓存目录）
 */
public final class DataCleanManager {

    private DataCleanManager() {
    }

    /**
     * The external cache dir can be null when shared storage is unavailable, so every caller skips
     * null entries.
     */
    private static File[] cacheDirs(Context context) {
        return new File[]{context.getCacheDir(), context.getExternalCacheDir()};
    }

    /**
     * 缓存大小，如 "0B"、"1.50KB"、"2.25MB"
     */
    public static String getCacheSize(Context context) {
        long size = 0;
        for (File dir : cacheDirs(context)) {
            if (dir != null) {
                size += FileUtil.getFileSize(dir);
            }
        }
        return formatSize(size);
    }

    /**
     * 清空缓存目录中的内容
     */
    public static void cleanApplicationData(Context context) {
        for (File dir : cacheDirs(context)) {
            // Only the contents of each directory are deleted; the cache directories themselves
            // stay.
            File[] files = dir == null ? null : dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    FileUtil.delete(f);
                }
            }
        }
    }

    /**
     * Divides by 1024 until the value is below 1024 or GB is reached, then rounds half-up to two
     * places. So 1536 gives "1.50KB", and anything beyond GB stays in GB, such as "2048.00GB".
     */
    private static String formatSize(long size) {
        String[] units = {"KB", "MB", "GB"};
        if (size < 1024) {
            return size + "B";
        }
        double value = size;
        int i = -1;
        while (value >= 1024 && i < units.length - 1) {
            value /= 1024;
            i++;
        }
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).toPlainString() + units[i];
    }
}
