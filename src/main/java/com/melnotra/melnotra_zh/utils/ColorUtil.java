/*
 * Turns a color resource into a hex string for web pages.
 */
package com.melnotra.melnotra_zh.utils;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * 颜色转网页用的十六进制
 */
public final class ColorUtil {

    private ColorUtil() {
    }

    /**
     * 颜色资源转 "#RRGGBB"，不透明度非FF时为CSS的 "#RRGGBBAA"
     */
    public static String toHexEncoding(Context context, int colorRes) {
        int color = ContextCompat.getColor(context, colorRes);
        String hex = String.format("#%06X", color & 0xFFFFFF);
        // The unsigned shift keeps alpha in 0-255. For example, 0x80FF0000 gives "#FF0000" plus
        // "80", which is "#FF000080".
        int alpha = color >>> 24;
        return alpha == 0xFF ? hex : hex + String.format("%02X", alpha);
    }
}
