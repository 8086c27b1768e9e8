/*
 * Checks the planting date screen. A future date is refused with a dialog, and the day wheel's
 * range follows the chosen month and year. The chosen date is written to slot 0 of the device
 * memory. turn() moves a wheel one notch at a time, the way an accessibility scroll does.
 */
package com.valrinia.android.potagerconnecte.veritable.Controllers.Lingot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.NumberPicker;

import com.valrinia.android.potagerconnecte.veritable.App;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Main.MainActivity;
import com.valrinia.android.potagerconnecte.veritable.R;
import com.valrinia.android.potagerconnecte.veritable.stubs.Host;
import com.valrinia.android.potagerconnecte.veritable.stubs.StandInGarden;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectDateTest {
    @Test
    public void theDayWheelFollowsTheMonthAndAFutureDateIsRefused() {
        Host host = App.host();
        StandInGarden garden = App.garden();
        MainActivity main = App.connected(host, garden);
        Taps.slot(main.findViewById(R.id.gardenImageView), 0);
        host.run(500);
        Taps.row(host.top().findViewById(R.id.select_lingot_lingots_recycler_view), "Cherry tomato").performClick();
        host.run(500);
        SelectDateActivity screen = host.top(SelectDateActivity.class);
        NumberPicker day = screen.findViewById(R.id.dayNumberPicker);
        NumberPicker month = screen.findViewById(R.id.monthNumberPicker);
        NumberPicker year = screen.findViewById(R.id.yearNumberPicker);
        // One year forward from the date the screen opens on is in the future.
        turn(host, year, 1);
        screen.findViewById(R.id.validateButton).performClick();
        host.run(100);
        assertEquals(screen.getString(R.string.dialog_planting_date_error), host.dialogMessage());
        host.click(DialogInterface.BUTTON_POSITIVE);
        // After the dialog is dismissed, the date screen is still on top.
        host.top(SelectDateActivity.class);
        // The screen sets the wheels to today's date this way: its month's days only.
        screen.setValues(15, 2, 2023);
        // The day wheel's values start at 0, so its maximum plus 1 is the month's number of days.
        assertEquals(28, day.getMaxValue() + 1);

        // February 2024 (leap), February 2023, April 2023, March 2023.
        turn(host, year, 2024 - 2000 - year.getValue());
        turn(host, month, 1 - month.getValue());
        assertEquals(29, day.getMaxValue() + 1);
        turn(host, year, -1);
        assertEquals(28, day.getMaxValue() + 1);
        // From February, +2 gives April and then -1 gives March.
        turn(host, month, 2);
        assertEquals(30, day.getMaxValue() + 1);
        turn(host, month, -1);
        assertEquals(31, day.getMaxValue() + 1);

        // The day wheel starts at 0, so the day number is its value plus 1.
        int chosenDay = day.getValue() + 1;
        screen.findViewById(R.id.validateButton).performClick();
        host.run(1000);
        host.top(MainActivity.class);
        byte[] memory = garden.value(StandInGarden.MEMORY);
        // Slot 0 holds status 2 at byte 0, then the day, month 3 (March, stored counting from 1)
        // and year 23 at bytes 16 to 18.
        assertArrayEquals(new byte[] {2, (byte) chosenDay, 3, 23}, new byte[] {memory[0], memory[16], memory[17], memory[18]});
    }

    /** Turns a wheel by some notches, as a screen reader's scroll action does; the wheel settles on its next draw (computeScroll). */
    private static void turn(Host host, NumberPicker wheel, int notches) {
        // A negative count scrolls backward, and zero does nothing.
        for (int i = 0; i < Math.abs(notches); i++) {
            wheel.getAccessibilityNodeProvider().performAction(View.NO_ID, notches > 0
                    ? AccessibilityNodeInfo.ACTION_SCROLL_FORWARD : AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD, null);
            // Running the host advances the scroll, and computeScroll settles it so the value is
            // set before the next notch.
            host.run(400);
            wheel.computeScroll();
        }
    }
}
