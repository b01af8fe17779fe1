/*
 * Resolves cache-file paths and measures or deletes file trees recursively.
 */
package com.melnotra.melnotra_zh.utils;

import com.melnotra.melnotra_zh.application.MyApplication;

import java.io.File;

/**
 * 文件工具
 */
public final class FileUtil {

    private FileUtil() {
    }

    /**
     * 应用缓存目录下的文件路径
     */
    public static String getCacheFilePath(String name) {
        return new File(MyApplication.getApplication().getCacheDir(), name).getPath();
    }

    /**
     * 文件大小（字节），目录时为其下所有文件之和
     */
    public static long getFileSize(File file) {
        // listFiles is null for a plain file or an unlistable path, which ends the recursion with
        // length(), 0 for a missing file.
        File[] files = file.listFiles();
        if (files == null) {
            return file.length();
        }
        long size = 0;
        for (File f : files) {
            size += getFileSize(f);
        }
        return size;
    }

    /**
     * 删除文件或目录（含子文件）
     */
    static void delete(File file) {
        // Children are removed first because File.delete fails on a non-empty directory.
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                delete(f);
            }
        }
        file.delete();
    }
}
