package com.melnotra.stubs.server;

import java.util.ArrayList;
import java.util.List;

/**
 * 模式曲线。标准编辑器发来 LineDataUtil 的结构 "V01T64**速度**振动"（T 后是采样间隔 ms，每项为两位速度加十六进制次数，
 * 项间用 G 分隔），它本身就是客户端能解的 modePoints；专业编辑器发来分段格式（1起止秒毫 / 2起止起2止2秒毫 / 0从到次数，
 * 起点 FF 为反转开关），这里按 100 ms 采样换算成同样的结构。客户端按 modeData 是否为空选编辑器，所以只回传专业格式原文
 */
final class ModeData {

    private static final int INTERVAL = 100;
    private static final long MAX_ITEMS = 5_000_000;

    /** 专业格式原文，标准模式为空串 */
    final String segments;
    final String points;
    final long durationMs;
    final int maxSpeed;

    private ModeData(String segments, String points) {
        this.segments = segments;
        this.points = points;
        String[] parts = points.split("\\*");
        if (parts.length != 3 && parts.length != 5 || !parts[0].matches("V01T[0-9A-Fa-f]{1,4}")) {
            throw new IllegalArgumentException("bad structure");
        }
        long[] acc = new long[3];
        String[] segs = parts[1].split("\\$");
        for (String item : parts[2].split("G")) {
            item(item, segs, acc, 0);
        }
        if (acc[0] == 0) throw new IllegalArgumentException("no samples");
        durationMs = acc[0] * hex(parts[0], 4, parts[0].length());
        maxSpeed = (int) acc[1];
    }

    /** 不合法时抛 IllegalArgumentException */
    static ModeData parse(String data) {
        String text = data.trim();
        try {
            return text.startsWith("V") ? new ModeData("", text) : new ModeData(text, fromSegments(text));
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("invalid mode data", e);
        }
    }

    /** 一项：H序号,次数 重复 $ 分隔的第几段，FF 开头为功能项（不占时间），其余为速度加次数；acc = {采样数, 最大速度, 已展开项数} */
    private static void item(String item, String[] segs, long[] acc, int depth) {
        if (depth > 16 || ++acc[2] > MAX_ITEMS) throw new IllegalArgumentException("too long");
        if (item.isEmpty()) return;
        if (Character.toUpperCase(item.charAt(0)) == 'H') {
            int comma = item.indexOf(',');
            String[] seg = segs[hex(item, 1, comma)].split("G");
            for (int i = hex(item, comma + 1, item.length()); i > 0; i--) {
                for (String s : seg) {
                    item(s, segs, acc, depth + 1);
                }
            }
        } else if (hex(item, 0, 2) != 0xFF) {
            acc[0] += item.length() > 2 ? hex(item, 2, item.length()) : 1;
            acc[1] = Math.max(acc[1], hex(item, 0, 2));
        }
    }

    private static String fromSegments(String text) {
        List<String> items = new ArrayList<>();
        List<String> sequence = new ArrayList<>();
        for (String item : text.toUpperCase().split("G")) {
            if (item.length() <= 5) continue;
            if (item.charAt(0) == '0') {
                int from = hex(item, 1, 3);
                int to = hex(item, 3, 5);
                if (from < 1 || from > to || to > items.size()) throw new IllegalArgumentException("bad loop");
                for (int i = hex(item, 5, 7); i > 0; i--) {
                    sequence.addAll(items.subList(from - 1, to));
                }
            } else {
                items.add(item);
                sequence.add(item);
            }
        }
        Line speed = new Line();
        Line vibrate = new Line();
        boolean twoLines = false;
        for (String item : sequence) {
            boolean dual = item.charAt(0) == '2';
            if (!dual && item.charAt(0) != '1' || item.length() < (dual ? 12 : 8)) throw new IllegalArgumentException("bad item");
            twoLines |= dual;
            if (hex(item, 1, 3) == 0xFF) {
                speed.fun(item.substring(1, 5));
                continue;
            }
            int t = dual ? 9 : 5;
            int samples = Math.max(1, Math.round((hex(item, t, t + 2) * 1000 + hex(item, t + 2, t + 3) * 100) / (float) INTERVAL));
            speed.ramp(hex(item, 1, 3), hex(item, 3, 5), samples);
            vibrate.ramp(dual ? hex(item, 5, 7) : 0, dual ? hex(item, 7, 9) : 0, samples);
        }
        return "V01T" + Integer.toHexString(INTERVAL) + "**" + speed + (twoLines ? "**" + vibrate : "");
    }

    private static int hex(String s, int from, int to) {
        return Integer.parseInt(s.substring(from, to), 16);
    }

    /** 一条曲线的游程编码 */
    private static final class Line {
        private final StringBuilder mText = new StringBuilder();
        private int mLast = -1;
        private int mCount;

        void ramp(int from, int to, int samples) {
            for (int k = 0; k < samples; k++) {
                add(samples == 1 ? to : from + Math.round((to - from) * k / (float) (samples - 1)));
            }
        }

        void fun(String item) {
            flush();
            mText.append(item).append('G');
        }

        private void add(int speed) {
            if (speed != mLast) flush();
            mLast = speed;
            mCount++;
        }

        private void flush() {
            if (mCount > 0) mText.append(String.format("%02X%X", mLast, mCount)).append('G');
            mCount = 0;
        }

        @Override
        public String toString() {
            flush();
            return mText.toString();
        }
    }
}
