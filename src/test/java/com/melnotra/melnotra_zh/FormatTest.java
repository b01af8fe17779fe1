package com.melnotra.melnotra_zh;

import com.melnotra.melnotra_zh.utils.ModeTimeUtil;
import com.melnotra.melnotra_zh.utils.StringUtils;
import com.melnotra.melnotra_zh.utils.TimeUtil;

import org.junit.Test;

import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Texts the screens show: mode durations, counts, server dates. */
public class FormatTest {

    @Test
    public void modeDurations() {
        // LineDrawView5 / PlayModeListAdapter give milliseconds
        assertEquals("00:00", ModeTimeUtil.formatMilliTime(0));
        // 65000 ms is 65 s, shown as 01:05.
        assertEquals("01:05", ModeTimeUtil.formatMilliTime(65000));
        // PreviewDialog: LineChartPlayView3 time, 10 ms units
        assertEquals("01:05", ModeTimeUtil.formatTime(6500));

        // segments as PlayModeCreateActivity.getModeData writes them (type, speeds, seconds, tenths; 0 = loop of segments):
        // 5 s + 2.5 s, then segments 1..2 three more times
        assertEquals(3000, ModeTimeUtil.getTotalTime("10A1E050G11E0A025G0010203G"));
        // a two-track segment (1.5 s) and a direction segment (FF, no time), which LineChartPlayView3 numbers like any other
        assertEquals(500 + 150 + 2 * (500 + 150), ModeTimeUtil.getTotalTime("10A1E050G1FF01G20A1E0A1E015G0010302G"));
    }

    @Test
    public void counts() {
        assertEquals("999", StringUtils.getFormatNum("999"));
        // Counts from a thousand up are shown in thousands with one decimal and "k".
        assertEquals("1.2k", StringUtils.getFormatNum("1250"));
    }

    @Test
    public void serverDatesAreUtcShownInLocalTime() {
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
            // Shanghai is UTC+8, so 23:04 UTC becomes 07:04 on the next day.
            assertTrue(TimeUtil.utc2Local("2024-01-02 23:04:05").startsWith("2024-01-03 07:04"));
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            // New York is UTC−5 in January, so 03:04 UTC becomes 22:04 on the day before.
            assertTrue(TimeUtil.utc2Local("2024-01-02 03:04:05").startsWith("2024-01-01 22:04"));
        } finally {
            // The default zone is restored so other tests see the usual one.
            TimeZone.setDefault(zone);
        }
    }
}
