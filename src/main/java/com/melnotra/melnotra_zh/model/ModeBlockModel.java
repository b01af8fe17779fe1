/*
 * Response listing the building blocks for the mode editor, each with an id, curve data and a
 * duration; requestId comes back alongside the list.
 */
package com.melnotra.melnotra_zh.model;

import com.melnotra.melnotra_zh.http.HttpModel;

/**
 * 模式编辑器的积木块（playModeBlock）
 */
public class ModeBlockModel extends HttpModel {
    private String requestId;
    private ModeBlock[] modeBlocks;

    public String getRequestId() {
        return requestId;
    }

    public ModeBlock[] getModeBlocks() {
        return modeBlocks;
    }

    public static class ModeBlock {
        private int blockId;
        private String blockData;//V01T… 曲线数据
        /**
         * A double, so fractional durations such as 1.5 seconds are kept.
         */
        private double blockTime;//秒

        public int getBlockId() {
            return blockId;
        }

        public String getBlockData() {
            return blockData;
        }

        public double getBlockTime() {
            return blockTime;
        }
    }
}
