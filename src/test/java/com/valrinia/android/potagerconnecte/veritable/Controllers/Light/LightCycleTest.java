/*
 * Checks the light cycle picker. It opens on the device's current cycle. A validated choice is
 * turned into the 120 running-cycle bytes built from the performance settings, written to the
 * garden and shown on the Light screen. A cycle refused as too short writes nothing. pick() drives
 * one pass through the picker, and assertShown checks the two times with no warning message.
 */
package com.valrinia.android.potagerconnecte.veritable.Controllers.Light;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.valrinia.android.potagerconnecte.veritable.App;
import com.valrinia.android.potagerconnecte.veritable.Classes.TimeInterval;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Main.MainActivity;
import com.valrinia.android.potagerconnecte.veritable.Managers.DataManager2;
import com.valrinia.android.potagerconnecte.veritable.R;
import com.valrinia.android.potagerconnecte.veritable.stubs.Host;
import com.valrinia.android.potagerconnecte.veritable.stubs.StandInGarden;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LightCycleTest {
    /** Opens the cycle picker from the light screen, picks the times and validates. */
    private static SelectTimeAreaActivity pick(Host host, MainActivity main, int startHour, int endHour) {
        // pick always sets both minute wheels to 0, so every cycle it makes is in whole hours.
        main.findViewById(R.id.light_time_relative_layout).performClick();
        host.run(300);
        // host.top with a class returns the top activity typed as that class.
        SelectTimeAreaActivity picker = host.top(SelectTimeAreaActivity.class);
        ((NumberPicker) picker.findViewById(R.id.startHourNumberPicker)).setValue(startHour);
        ((NumberPicker) picker.findViewById(R.id.startMinuteNumberPicker)).setValue(0);
        ((NumberPicker) picker.findViewById(R.id.endHourNumberPicker)).setValue(endHour);
        ((NumberPicker) picker.findViewById(R.id.endMinuteNumberPicker)).setValue(0);
        picker.findViewById(R.id.validateButton).performClick();
        host.run(300);
        return picker;
    }

    private static void assertShown(MainActivity main, String start, String end) {
        assertEquals(start, ((TextView) main.findViewById(R.id.startTimeTextView)).getText().toString());
        assertEquals(end, ((TextView) main.findViewById(R.id.endTimeTextView)).getText().toString());
        // A cycle shown as accepted carries neither the too-long nor the too-short message.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.messageTextView).getVisibility());
    }

    @Test
    public void pickedCycleIsEncodedWrittenReadBackAndShown() {
        Host host = App.host();
        StandInGarden garden = App.garden().set(StandInGarden.CONFIG_MODE, new byte[] {2});
        // lightTab writes the starting cycle from the comfort file. Mode byte 2 makes the app
        // build new cycles from the performance settings, as the checks below expect.
        MainActivity main = LightTest.lightTab(host, garden, new TimeInterval(7, 30), new TimeInterval(22, 30));

        // The picker opens on the current cycle.
        main.findViewById(R.id.light_time_relative_layout).performClick();
        host.run(300);
        SelectTimeAreaActivity picker = host.top(SelectTimeAreaActivity.class);
        // 7, 30 and 22 come from the 07:30 to 22:30 cycle that lightTab wrote. The end minute
        // wheel is not checked.
        assertEquals(7, ((NumberPicker) picker.findViewById(R.id.startHourNumberPicker)).getValue());
        assertEquals(30, ((NumberPicker) picker.findViewById(R.id.startMinuteNumberPicker)).getValue());
        assertEquals(22, ((NumberPicker) picker.findViewById(R.id.endHourNumberPicker)).getValue());
        // Back leaves the picker without validating, so nothing is written here.
        host.back();
        host.top(MainActivity.class);

        // 06:00 to 22:00 (performance mode): written as computeBlocs makes it, read back, shown.
        pick(host, main, 6, 22);
        host.top(MainActivity.class);
        assertArrayEquals(LightTest.cycle(DataManager2.getInstance().getPerformanceLightSettings(), new TimeInterval(6, 0), new TimeInterval(22, 0)),
                garden.value(StandInGarden.RUNNING_CYCLE));
        assertShown(main, "06:00", "22:00");

        // 02:00 to 08:00 is far too short: refused with its message, nothing written.
        byte[] before = garden.value(StandInGarden.RUNNING_CYCLE);
        pick(host, main, 2, 8);
        assertEquals(main.getString(R.string.screen_light_cycle_too_short), host.dialogMessage());
        // Dismissing the dialog leaves the picker open, so back is needed to return to the main
        // screen.
        host.click(DialogInterface.BUTTON_POSITIVE);
        host.back();
        host.top(MainActivity.class);
        assertArrayEquals(before, garden.value(StandInGarden.RUNNING_CYCLE));
        assertShown(main, "06:00", "22:00");

        // Across midnight: 20:00 to 12:00.
        pick(host, main, 20, 12);
        host.top(MainActivity.class);
        assertArrayEquals(LightTest.cycle(DataManager2.getInstance().getPerformanceLightSettings(), new TimeInterval(20, 0), new TimeInterval(12, 0)),
                garden.value(StandInGarden.RUNNING_CYCLE));
        assertShown(main, "20:00", "12:00");
    }
}
