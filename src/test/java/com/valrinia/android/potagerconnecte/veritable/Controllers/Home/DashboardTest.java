/*
 * Checks the Home dashboard of a connected garden. Each slot's growth bar takes the colour and
 * height of its crop step, and the status icons follow the device's mode, cycle and status.
 * Tapping a bar opens that slot's detail screen with its step. plant() backdates a slot's planting
 * by a number of days and is also used by BottomSheetsTest; assertIcon is reachable from the
 * package.
 */
package com.valrinia.android.potagerconnecte.veritable.Controllers.Home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrinia.android.potagerconnecte.veritable.App;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Lingot.VegetableDetailActivity;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Main.MainActivity;
import com.valrinia.android.potagerconnecte.veritable.R;
import com.valrinia.android.potagerconnecte.veritable.stubs.Host;
import com.valrinia.android.potagerconnecte.veritable.stubs.StandInGarden;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /** Cherry tomato steps in Database.xml: G until day 10, C until 60, R until 120, X until 150 and after. */
    static void plant(StandInGarden garden, int slot, int daysAgo) {
        // App.daysAgo returns the date as three ints, passed on in the order StandInGarden.planted
        // takes them.
        int[] date = App.daysAgo(daysAgo);
        garden.planted(slot, "VRT-TOMCER-0001", date[0], date[1], date[2]);
    }

    @Test
    public void barsFollowTheStepsAndIconsTheDevice() {
        Host host = App.host();
        StandInGarden garden = App.garden();
        // With the steps listed above, slot 0 at 3 days is in G, slot 1 at 100 days is in R, and
        // slot 3 at 400 days is in X. Slot 2 stays empty.
        plant(garden, 0, 3);
        plant(garden, 1, 100);
        plant(garden, 3, 400);
        // Mode byte 2 is the value LightTest shows the Auto button writing.
        garden.set(StandInGarden.CONFIG_MODE, new byte[] {2});
        byte[] cycle = new byte[120];   // minute, hour, power entries: 8:00 on, 23:00 off (15 h), end mark
        // Only the first 9 of the 120 bytes are set, and the rest stay zero. {0, 8, 100} turns the
        // light on at 08:00 and {0, 23, 0} turns it off at 23:00, giving 15 h. That is long enough
        // to avoid the light error that a 0 h cycle raises in the next test.
        System.arraycopy(new byte[] {0, 8, 100, 0, 23, 0, -1, -1, -1}, 0, cycle, 0, 9);
        garden.set(StandInGarden.RUNNING_CYCLE, cycle);
        MainActivity main = App.connected(host, garden);

        assertEquals("MON POTAGER", ((TextView) main.findViewById(R.id.gardenNameTextView)).getText().toString());
        // Each bar takes its step's colour and starts level with its step's row of the legend.
        ViewGroup legend = main.findViewById(R.id.home_bar_legend);
        // Legend rows run from replacement at 0, through harvest at 1, to germination at 3, so a
        // younger plant's bar starts lower.
        assertBar(main, R.id.home_plant_one_growth_bar, R.color.germinationColor, legend.getChildAt(3).getTop());
        assertBar(main, R.id.home_plant_two_growth_bar, R.color.recolteColor, legend.getChildAt(1).getTop());
        assertBar(main, R.id.home_plant_four_growth_bar, R.color.remplacementColor, legend.getChildAt(0).getTop());
        // An empty slot hides its bar but keeps its place: INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.home_plant_three_growth_bar).getVisibility());
        // The replace icon shows because slot 3 is past its last step.
        assertIcon(main, R.id.replaceImageView, R.drawable.new_status_lingot_recycle);
        assertIcon(main, R.id.lightImageView, R.drawable.new_light_mode_normal);
        assertIcon(main, R.id.waterImageView, R.drawable.new_status_water_ok);

        // This status has no WATER bit, which turns the water icon to its error drawable.
        garden.notifyStatus(StandInGarden.POWER | StandInGarden.SHORT_USAGE);
        host.run(100);
        assertIcon(main, R.id.waterImageView, R.drawable.new_status_water_error);

        main.findViewById(R.id.home_plant_two_growth_bar).performClick();
        // host.run returns the activity that is on top after the tap, and the cast relies on it
        // being the detail screen.
        VegetableDetailActivity detail = (VegetableDetailActivity) host.run(500);
        assertEquals(1, detail.getIntent().getIntExtra(VegetableDetailActivity.SLOT_INDEX, -1));
        // "R" matches slot 1's 100 days: past C's end at 60 and before R's end at 120.
        assertEquals("R", detail.getIntent().getStringExtra(VegetableDetailActivity.STEP));
    }

    @Test
    public void aCycleTooShortShowsTheLightError() {
        Host host = App.host();
        StandInGarden garden = App.garden();   // its running cycle reads back as 0 h
        plant(garden, 0, 3);
        MainActivity main = App.connected(host, garden);

        // The only thing changed from the default garden is one planted slot, so the light error
        // comes from the 0 h cycle alone.
        assertIcon(main, R.id.lightImageView, R.drawable.new_status_ligth_mode_error);
    }

    private static void assertBar(MainActivity main, int id, int color, int top) {
        View bar = main.findViewById(id);
        int expected = main.getResources().getColor(color);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(expected, ((ColorDrawable) bar.findViewById(R.id.view_growth_bar_body_linear_layout).getBackground()).getColor());
        assertEquals(expected, ((GradientDrawable) bar.findViewById(R.id.view_growth_bar_main_circle).getBackground()).getColor().getDefaultColor());
        // The bar's top must match its legend row within 2 px, which allows for rounding in
        // layout.
        assertEquals(top, bar.findViewById(R.id.view_growth_bar_main_relative_layout).getTop(), 2);
    }

    static void assertIcon(MainActivity main, int id, int drawable) {
        ImageView icon = main.findViewById(id);
        assertEquals(View.VISIBLE, icon.getVisibility());
        // getDrawable returns a fresh object, so the test compares constant states to prove both
        // come from the same resource.
        assertSame(main.getDrawable(drawable).getConstantState(), icon.getDrawable().getConstantState());
    }
}
