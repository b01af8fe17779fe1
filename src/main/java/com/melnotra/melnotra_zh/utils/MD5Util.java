/*
 * Hashes a string to lowercase hex MD5.
 */
package com.melnotra.melnotra_zh.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5
 */
public final class MD5Util {

    private MD5Util() {
    }

    /**
     * UTF-8 字符串的MD5，32位小写十六进制
     */
    public static String string2MD5(String str) {
        try {
            // str must be non-null. The 16-byte digest becomes 32 chars through HexUtil and is
            // lowercased because HexUtil emits uppercase. MD5 is a required platform algorithm, so
            // the catch is not expected to run.
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            return HexUtil.bytesToHex(digest).toLowerCase();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
