/*
 * Checks the Light tab. Its cycle bar shows the running cycle's times and proportions. The power
 * switch and the light-on area change the device's POWER status bit. The Auto and Comfort buttons
 * write the mode byte and rewrite the running cycle from that mode's settings. cycle() and
 * lightTab() are shared with LightCycleTest: one builds the expected cycle bytes, the other
 * reaches the tab from a connected garden.
 */
package com.valrinia.android.potagerconnecte.veritable.Controllers.Light;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.valrinia.android.potagerconnecte.veritable.App;
import com.valrinia.android.potagerconnecte.veritable.Classes.ModeLightSettings;
import com.valrinia.android.potagerconnecte.veritable.Classes.TimeInterval;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Main.MainActivity;
import com.valrinia.android.potagerconnecte.veritable.Managers.DataManager2;
import com.valrinia.android.potagerconnecte.veritable.R;
import com.valrinia.android.potagerconnecte.veritable.stubs.Host;
import com.valrinia.android.potagerconnecte.veritable.stubs.StandInGarden;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LightTest {
    /** The 120 bytes of a running cycle: W1, B1, W2 and B2 blocks of the mode's settings. */
    static byte[] cycle(ModeLightSettings mode, TimeInterval start, TimeInterval end) {
        // Each channel contributes its first 30 bytes, in the order W1, B1, W2, B2. The whole 120
        // bytes are compared with the garden's, so this order must match the order the app writes.
        // out.write throws if computeBlocs returns fewer than 30 bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(mode.lightSettingsW1.computeBlocs(start, end), 0, 30);
        out.write(mode.lightSettingsB1.computeBlocs(start, end), 0, 30);
        out.write(mode.lightSettingsW2.computeBlocs(start, end), 0, 30);
        out.write(mode.lightSettingsB2.computeBlocs(start, end), 0, 30);
        return out.toByteArray();
    }

    /** Connects to a planted garden holding the given cycle and opens the Light tab as a user does. */
    static MainActivity lightTab(Host host, StandInGarden garden, TimeInterval start, TimeInterval end) {
        int[] day = App.daysAgo(10);
        // Planting a tomato 10 days back gives the garden a planted slot before it connects.
        garden.planted(0, "VRT-TOMCER-0001", day[0], day[1], day[2]);
        ModeLightSettings confort = new ModeLightSettings();
        // The comfort settings are loaded straight from the resource file, not through
        // DataManager2. The assertion stops the test if the file fails to load.
        assertTrue(confort.loadSettingsFromResources(RuntimeEnvironment.getApplication(), "confort_light_settings.xml"));
        garden.set(StandInGarden.RUNNING_CYCLE, cycle(confort, start, end));
        MainActivity main = App.connected(host, garden);
        main.findViewById(R.id.menu_main_action_light).performClick();
        host.run(500);
        // The fragment check confirms the tab switch took effect before callers use the tab's
        // views.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content_placeholder_relative_layout) instanceof LightFragment);
        return main;
    }

    private static float weight(MainActivity main, int id) {
        // The cast holds only while the view's layout params are LinearLayout.LayoutParams.
        return ((LinearLayout.LayoutParams) main.findViewById(id).getLayoutParams()).weight;
    }

    private static int color(MainActivity main, int id) {
        // The cast holds only while the background is a plain ColorDrawable.
        return ((ColorDrawable) main.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void powerModeAndCycleBar() {
        Host host = App.host();
        StandInGarden garden = App.garden();
        TimeInterval start = new TimeInterval(5, 0), end = new TimeInterval(22, 15);
        MainActivity main = lightTab(host, garden, start, end);

        // The cycle bar: times, weights summing to 100 (17 h 15 = 71.9 % -> 72, gaps 14), too long.
        assertEquals("05:00", ((TextView) main.findViewById(R.id.startTimeTextView)).getText().toString());
        assertEquals("22:15", ((TextView) main.findViewById(R.id.endTimeTextView)).getText().toString());
        // 17 h 15 is 17.25 of 24 h, about 71.9, which rounds to 72. The 28 left out of 100 splits
        // evenly into 14 on each side.
        assertEquals(14f, weight(main, R.id.progLeftButtonLinearLayout), 0);
        assertEquals(72f, weight(main, R.id.progButtonLinearLayout), 0);
        assertEquals(14f, weight(main, R.id.progRightButtonLinearLayout), 0);
        // Only the sum of the lower row's weights is checked, not each weight on its own.
        assertEquals(100f, weight(main, R.id.timeLeftAreaLinearLayout) + weight(main, R.id.timeAreaLinearLayout) + weight(main, R.id.timeRightAreaLinearLayout), 0);
        TextView message = main.findViewById(R.id.messageTextView);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(main.getString(R.string.screen_light_cycle_too_long), message.getText().toString());

        // Power: the switch follows the device's status (here notified: the stand-in answers the tab's own
        // reads before the tab listens); on sends 0x40 + mode, off sends 0x80 + mode.
        Switch power = main.findViewById(R.id.frag_light_power_switch);
        garden.notifyStatus(StandInGarden.WATER | StandInGarden.SHORT_USAGE);
        host.run(100);
        // The notified status has no POWER bit, so the switch shows off.
        assertFalse(power.isChecked());
        // Tapping the light-on area turns power on without touching the switch itself.
        main.findViewById(R.id.frag_light_on_container_linear_layout).performClick();
        host.run(300);
        assertTrue(power.isChecked());
        assertEquals(StandInGarden.POWER, garden.value(StandInGarden.STATUS)[0] & StandInGarden.POWER);
        // Mode 1 is what the Comfort button writes below. Turning power on and off leaves it
        // unchanged.
        assertEquals(1, garden.value(StandInGarden.CONFIG_MODE)[0]);
        power.performClick();
        host.run(300);
        assertEquals(0, garden.value(StandInGarden.STATUS)[0] & StandInGarden.POWER);
        assertEquals(1, garden.value(StandInGarden.CONFIG_MODE)[0]);

        // Auto sends 2, then the cycle is rewritten from the performance settings; comfort sends 1.
        int on = main.getResources().getColor(R.color.modeON), off = main.getResources().getColor(R.color.modeOFF);
        main.findViewById(R.id.modeAutoLayout).performClick();
        host.run(300);
        assertEquals(2, garden.value(StandInGarden.CONFIG_MODE)[0]);
        // The rebuilt cycle keeps the same start and end but takes its blocks from the performance
        // settings.
        assertArrayEquals(cycle(DataManager2.getInstance().getPerformanceLightSettings(), start, end), garden.value(StandInGarden.RUNNING_CYCLE));
        // The selected mode's button takes the modeON colour and the other takes modeOFF.
        assertEquals(on, color(main, R.id.modeAutoLayout));
        assertEquals(off, color(main, R.id.modeConfortLayout));
        main.findViewById(R.id.modeConfortLayout).performClick();
        host.run(300);
        assertEquals(1, garden.value(StandInGarden.CONFIG_MODE)[0]);
        assertArrayEquals(cycle(DataManager2.getInstance().getConfortLightSettings(), start, end), garden.value(StandInGarden.RUNNING_CYCLE));
        assertEquals(on, color(main, R.id.modeConfortLayout));
        // Changing mode leaves power as it was last set, off.
        assertFalse(power.isChecked());
    }
}
