/*
 * Decides whether a buffer of 16-bit PCM audio counts as silence.
 */
package com.melnotra.melnotra_zh.utils;

/**
 * PCM 音频工具
 */
public final class AudioUtil {

    private AudioUtil() {
    }

    /**
     * 16位小端 PCM 是否静音：平均振幅的分贝值 20*log10(1+平均振幅) 小于 threshold
     */
    public static boolean isMute(byte[] pcm, int threshold) {
        short[] samples = ByteUtil.toShortArray(pcm);
        if (samples.length == 0) {
            return true;
        }
        long sum = 0;
        for (short sample : samples) {
            sum += Math.abs(sample);
        }
        // Example: samples {100, -300} give a mean absolute value of 200, and 20·log10(201) ≈
        // 46.06, so a threshold of 40 reports not mute. sum is a long so large buffers cannot
        // overflow. An odd trailing byte is dropped by toShortArray.
        return 20 * Math.log10(1 + (double) sum / samples.length) < threshold;
    }
}
