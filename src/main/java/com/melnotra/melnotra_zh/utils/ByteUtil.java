/*
 * Byte-array helpers used for PCM audio buffers: converting to 16-bit samples, joining arrays and
 * cutting bytes from the front.
 */
package com.melnotra.melnotra_zh.utils;

/**
 * 字节数组工具（PCM 音频）
 */
public final class ByteUtil {

    private ByteUtil() {
    }

    /**
     * 16位小端 PCM 转 short 数组，如 {0x01,0x02} → {0x0201}
     */
    public static short[] toShortArray(byte[] src) {
        // An odd length drops the last byte, because length / 2 rounds down.
        short[] dest = new short[src.length / 2];
        for (int i = 0; i < dest.length; i++) {
            // The low byte is masked with 0xFF so it cannot sign-extend. The high byte keeps its
            // sign, so {0x00, 0xFF} becomes -256.
            dest[i] = (short) ((src[i * 2] & 0xFF) | (src[i * 2 + 1] << 8));
        }
        return dest;
    }

    /**
     * 拼接两个数组
     */
    public static byte[] mergeArr(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * 去掉前 n 个字节
     */
    public static byte[] remoteArr(byte[] src, int n) {
        // Requires 0 ≤ n ≤ src.length; a larger n gives a negative size and
        // NegativeArraySizeException.
        byte[] result = new byte[src.length - n];
        System.arraycopy(src, n, result, 0, result.length);
        return result;
    }
}
