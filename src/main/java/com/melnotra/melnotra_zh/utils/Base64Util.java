/*
 * Decodes Base64 text into a UTF-8 string.
 */
package com.melnotra.melnotra_zh.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Base64
 */
public final class Base64Util {

    private Base64Util() {
    }

    /**
     * Base64 解码为 UTF-8 文本
     */
    public static String getFromBase64(String str) {
        if (str == null) {
            return null;
        }
        // A null input returns null. Input that is not valid Base64 makes Base64.decode throw
        // IllegalArgumentException.
        return new String(Base64.decode(str, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
