/*
 * Converts between byte arrays and hex strings.
 */
package com.melnotra.melnotra_zh.utils;

/**
 * 字节与十六进制字符串互转（蓝牙指令、OTA）
 */
public final class HexUtil {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private HexUtil() {
    }

    /**
     * 字节数组转大写十六进制，无分隔符，如 {0xAA,0x04,0x32} → "AA0432"
     */
    public static String bytesToHex(byte[] bytes) {
        // Null input gives an empty string rather than throwing.
        if (bytes == null) {
            return "";
        }
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0x0F after the shift drops sign extension: byte 0xAA (-86) >> 4 is -6,
            // and -6 & 0x0F is 0xA.
            chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0F];
            chars[i * 2 + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(chars);
    }

    /**
     * 十六进制字符串（大小写均可）转字节数组，每两位一字节，奇数长度时忽略最后一位；空串返回null
     */
    public static byte[] hexStringToBytes(String hex) {
        if (hex == null || hex.isEmpty()) {
            return null;
        }
        // The length is halved with truncation, so "0A1" gives one byte, 0x0A.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) ((Character.digit(hex.charAt(i * 2), 16) << 4) | Character.digit(hex.charAt(i * 2 + 1), 16));
        }
        return bytes;
    }
}
