/*
 * Checks the light rules against the bundled comfort settings: loading the step lists from an XML
 * resource, turning a start and end time into the 30-byte trigger block, and grading cycle
 * lengths, including cycles that cross midnight. Robolectric supplies the application context that
 * loadSettingsFromResources needs.
 */
package com.valrinia.android.potagerconnecte.veritable.Classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LightRulesTest {
    /**
     * Joins each step as offset/power, so the expected strings read like "0/30 30/60".
     */
    private static String steps(List<LightSettingItem> items) {
        StringBuilder s = new StringBuilder();
        for (LightSettingItem item : items) s.append(item.timeOffset).append('/').append(item.power).append(' ');
        return s.toString().trim();
    }

    /** The 10 triplets (minute, hour, power) of a block as "HH:MM/power", "-" for an unused FF FF FF. */
    private static String triggers(byte[] block) {
        assertEquals(30, block.length);
        StringBuilder s = new StringBuilder();
        // Each triplet is stored minute first, but it is printed hour first: bytes 00 06 1E give
        // "06:00/30".
        for (int i = 0; i < 30; i += 3) {
            boolean unused = block[i] == (byte) 0xFF && block[i + 1] == (byte) 0xFF && block[i + 2] == (byte) 0xFF;
            s.append(unused ? "-" : String.format("%02d:%02d/%d", block[i + 1], block[i], block[i + 2])).append(' ');
        }
        return s.toString().trim();
    }

    private static ModeLightSettings confort() {
        ModeLightSettings confort = new ModeLightSettings();
        // The load reports success as a boolean, so a missing or unreadable file fails here and
        // not later with empty lists.
        assertTrue(confort.loadSettingsFromResources(RuntimeEnvironment.getApplication(), "confort_light_settings.xml"));
        return confort;
    }

    @Test
    public void settingsFileGivesStartAndEndStepsWithTheAddedZeroStep() {
        ModeLightSettings confort = confort();
        // Offsets are minutes. Start offsets count forward from the cycle start, and end offsets
        // are negative, counting back from the end to a final 0/0. With a 06:00 to 22:00 cycle,
        // 30/60 becomes 06:30/60 and -60/60 becomes 21:00/60.
        assertEquals("0/30 30/60 60/85", steps(confort.lightSettingsW1.startSteps));
        assertEquals("-60/60 -30/30 0/0", steps(confort.lightSettingsW1.endSteps));
        assertEquals("0/10 90/45", steps(confort.lightSettingsB2.startSteps));
        assertEquals("-90/15 0/0", steps(confort.lightSettingsB2.endSteps));
        // A resource name with no file behind it makes the load return false.
        assertFalse(new ModeLightSettings().loadSettingsFromResources(RuntimeEnvironment.getApplication(), "none.xml"));
    }

    @Test
    public void blocsAreSortedFromMidnightAcrossMidnightAndAtTheZeroStep() {
        LightSettings w1 = confort().lightSettingsW1;
        // A day cycle: 00:00 takes the power of the last trigger (the 0-power end).
        assertEquals("00:00/0 06:00/30 06:30/60 07:00/85 21:00/60 21:30/30 22:00/0 - - -",
                triggers(w1.computeBlocs(new TimeInterval(6, 0), new TimeInterval(22, 0))));
        // Across midnight: 00:00 keeps the cycle's last power, the end comes before the start.
        assertEquals("00:00/85 11:00/60 11:30/30 12:00/0 20:00/30 20:30/60 21:00/85 - - -",
                triggers(w1.computeBlocs(new TimeInterval(20, 0), new TimeInterval(12, 0))));
        // End steps going back over midnight wrap to the evening; a step on 00:00 adds no other one.
        assertEquals("00:00/30 00:30/0 08:30/30 09:00/60 09:30/85 23:30/60 - - - -",
                triggers(w1.computeBlocs(new TimeInterval(8, 30), new TimeInterval(0, 30))));
        // With the end on 00:00, the 0/0 step falls on the midnight slot, so only six triggers are
        // used: 23:00/60, 23:30/30 and 00:00/0 come from the end steps.
        assertEquals("00:00/0 08:00/30 08:30/60 09:00/85 23:00/60 23:30/30 - - - -",
                triggers(w1.computeBlocs(new TimeInterval(8, 0), new TimeInterval(0, 0))));
    }

    @Test
    public void durationBandsIncludingACycleAcrossMidnight() {
        // The bands in minutes: 11:59 is invalid, 12:00 to 14:00 is too short, 14:01 to 17:00 is
        // ok, 17:01 to 18:00 is too long, and 18:01 is invalid. The last three rows cross
        // midnight: 16, 8 and 20 hours.
        int[][] cases = {   // start h, m, end h, m, status
                {6, 1, 18, 0, Global.PROG_DURATION_INVALID_TOO_SHORT},
                {6, 0, 18, 0, Global.PROG_DURATION_TOO_SHORT},
                {6, 0, 20, 0, Global.PROG_DURATION_TOO_SHORT},
                {6, 0, 20, 1, Global.PROG_DURATION_OK},
                {6, 0, 23, 0, Global.PROG_DURATION_OK},
                {6, 0, 23, 1, Global.PROG_DURATION_TOO_LONG},
                {5, 0, 23, 0, Global.PROG_DURATION_TOO_LONG},
                {5, 0, 23, 1, Global.PROG_DURATION_INVALID_TOO_LONG},
                {22, 0, 14, 0, Global.PROG_DURATION_OK},
                {22, 0, 6, 0, Global.PROG_DURATION_INVALID_TOO_SHORT},
                {20, 0, 16, 0, Global.PROG_DURATION_INVALID_TOO_LONG},
        };
        for (int[] c : cases) {
            // An end before the start wraps by 24 hours: 22:00 to 14:00 gives -8 h + 24 h = 16 h.
            TimeInterval duration = TimeInterval.duration(new TimeInterval(c[0], c[1]), new TimeInterval(c[2], c[3]));
            // The message names the failing case, for example "22:0-14:0", because minutes are
            // printed without padding.
            assertEquals(c[0] + ":" + c[1] + "-" + c[2] + ":" + c[3], c[4], Global.computeProgramDurationStatus(duration));
        }
    }
}
