package com.melnotra.melnotra_zh;

import com.melnotra.melnotra_zh.surface_view.LineDataUtil;
import com.melnotra.melnotra_zh.surface_view.LineDrawView5;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * A mode's curve as the player and the standard editor turn it into the speed at each 25 ms step (LineDataUtil,
 * LineDrawView5), and a recorded curve as they sample it back every 100 ms for the server.
 */
public class ModeCurveTest extends AppTestCase {

    @Test
    public void serverCurveGivesTheSpeedAtEachStep() {
        // speed 30 for two 100 ms samples, then 60; vibration 10, then 20 for two samples
        String[] lines = LineDataUtil.buildServerToClientData("V01T64**1E2G3C1G**0A1G142G");
        // The second and third parts come back with runs written out sample by sample, and count
        // letters in upper case.
        assertArrayEquals(new String[]{"100", "1EG1EG3CG", "0AG14G14G"}, lines);
        // each sample becomes four 25 ms steps, ramping up from the one before
        assertEquals("1eG1eG1eG1eG" + "1eG1eG1eG1eG" + "25G2dG34G3cG", LineDataUtil.buildToUIData(lines[1], 25, 100));

        // a direction change (FF01) takes no time and stays where it is, also at the very start
        assertEquals("1eG1eG1eG1eG" + "FF00G" + "25G2dG34G3cG", LineDataUtil.buildToUIData("1EGFF00G3CG", 25, 100));
        // A direction change at the very start keeps its place in front of the first step.
        assertEquals("FF01G" + "1eG1eG1eG1eG" + "25G2dG34G3cG", LineDataUtil.buildToUIData("FF01G1EG3CG", 25, 100));

        // the player's timeline: a leading step at 0, then one step per 25 ms
        LineDrawView5 line = new LineDrawView5(context());
        line.setData(LineDataUtil.buildToUIData(lines[1], 25, 100), LineDataUtil.buildToUIData(lines[2], 25, 100));
        // Twelve 25 ms steps after the leading step at 0: 12 × 25 = 300 ms.
        assertEquals(300, line.getmTime());
        assertEquals(LineDataUtil.buildToUIData(lines[1], 25, 100), line.getStrData());

        // a curve that can't be read gives no duration, which the screens take as "nothing to play"
        assertEquals("", LineDataUtil.buildServerToClientData("V01T64**1EzzG")[0]);
    }

    @Test
    public void recordedCurveIsSampledEvery100msForTheServer() {
        // the recorder's 25 ms steps: every fourth one is kept, runs counted in hex; direction changes kept in place
        String recorded = "00G00G00G00G32G32G32G32G32G32G32G32G" + "FF01G" + "32G32G32G32G32G32G32G32G";
        // Four 00 steps make one 100 ms sample ("001G"). Eight 32 steps make two ("322G"), before
        // and after FF01 alike.
        assertEquals("001G322G" + "FF01G" + "322G", LineDataUtil.buildToServerData(recorded, 25));
        // With no vibration part, the "**" section for it is left out.
        assertEquals("V01T64**001G322G", LineDataUtil.buildToServerStructure("001G322G", ""));
        assertEquals("V01T64**001G**0A1G", LineDataUtil.buildToServerStructure("001G", "0A1G"));

        // a direction change set while recording goes back into the curve at its time
        LineDrawView5 line = new LineDrawView5(context());
        line.setData("32G32G32G32GFF01G50G50G", "");
        // The direction change takes no time: 4 + 2 = 6 steps × 25 = 150 ms.
        assertEquals(150, line.getmTime());
        assertEquals("32G32G32G32GFF01G50G50G", line.getStrData());
    }
}
