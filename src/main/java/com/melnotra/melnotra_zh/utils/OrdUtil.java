/*
 * Returns the first UTF-8 byte of a character or string as an unsigned 0–255 value, and 0 for an
 * empty string.
 */
package com.melnotra.melnotra_zh.utils;

import java.nio.charset.StandardCharsets;

public class OrdUtil {
    public static int ord(String str) {
        return str.length() > 0 ? str.getBytes(StandardCharsets.UTF_8)[0] & 0xFF : 0;
    }

    public static int ord(char c) {
        int charVal = (int) c;
        if (charVal < 128) {
            return charVal;
        } else {
            String str = Character.toString(c);
            return ord(str);
        }
    }
}
