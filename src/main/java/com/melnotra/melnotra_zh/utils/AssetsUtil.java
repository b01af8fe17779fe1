/*
 * Checks whether a file exists in the app's assets.
 */
package com.melnotra.melnotra_zh.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * assets 文件工具
 */
public final class AssetsUtil {

    private AssetsUtil() {
    }

    public static boolean isAssetExists(Context context, String fileName) {
        // The check is simply whether opening succeeds. try-with-resources closes the stream, and
        // any IOException, a missing file included, gives false.
        try (InputStream is = context.getAssets().open(fileName)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
