/*
 * Checks that the Home info icon and the Light screen's info icon each expand the main bottom
 * sheet, and that each close icon collapses it again. The garden is set up so that the guide has
 * states to mark: water OK, comfort mode, a light error, and a tomato planted 400 days ago that
 * must be replaced. The guide's icon cards are lit for exactly those four states. The last part
 * rebuilds the activity while the information page is open, then checks that its close icon still
 * collapses the new sheet.
 */
package com.valrinia.android.potagerconnecte.veritable.Controllers.Home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.valrinia.android.potagerconnecte.veritable.App;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Light.InformationFragment;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Main.MainActivity;
import com.valrinia.android.potagerconnecte.veritable.R;
import com.valrinia.android.potagerconnecte.veritable.stubs.Host;
import com.valrinia.android.potagerconnecte.veritable.stubs.StandInGarden;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BottomSheetsTest {
    @Test
    public void infoIconsOpenTheGuideAndTheInformationAndCloseCollapses() {
        Host host = App.host();
        StandInGarden garden = App.garden();   // water, comfort mode, a 0 h cycle (light error)
        DashboardTest.plant(garden, 0, 400);   // past its last step: replace
        MainActivity main = App.connected(host, garden);
        // The sheet's behaviour is read from the nested scroll view. Every state check below reads
        // this same object until the activity is rebuilt.
        BottomSheetBehavior sheet = BottomSheetBehavior.from(main.findViewById(R.id.main_nested_scroll_view));

        main.findViewById(R.id.home_info_image_view).performClick();
        host.run(500);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        RecyclerView icons = main.findViewById(R.id.frag_guide_icon_list_recycler_view);
        int[] drawables = {R.drawable.new_light_mode_normal, R.drawable.new_status_water_ok, R.drawable.new_status_lingot_ok,
                R.drawable.new_light_mode_confort, R.drawable.new_status_water_error_white, R.drawable.new_status_lingot_recycle_white,
                R.drawable.new_status_ligth_mode_error_white};
        // True marks a card drawn light grey and false marks one drawn dark grey. Cards 1, 3, 5
        // and 6 are the states this garden is in: water OK, comfort mode, lingot to replace and
        // light error. Cards 0, 2 and 4 are states it is not in.
        boolean[] light = {false, true, false, true, false, true, true};
        // Seven children means all seven rows are laid out, so findViewByPosition below finds a
        // cell for every index.
        assertEquals(7, icons.getChildCount());
        for (int i = 0; i < 7; i++) {
            View cell = icons.getLayoutManager().findViewByPosition(i);
            // getDrawable returns a new Drawable on each call, so the check compares constant
            // states to prove both come from the same resource.
            assertSame(main.getDrawable(drawables[i]).getConstantState(),
                    ((ImageView) cell.findViewById(R.id.cell_guide_icon_icon_image_view)).getDrawable().getConstantState());
            int color = ((CardView) cell.findViewById(R.id.cell_guide_icon_body_card_view)).getCardBackgroundColor().getDefaultColor();
            assertEquals("icon " + i, main.getResources().getColor(light[i] ? R.color.lightGrey : R.color.darkGrey), color);
        }
        main.findViewById(R.id.frag_guide_icon_close_image_view).performClick();
        host.run(500);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());

        // The information icon tapped next belongs to the Light screen, so that tab is opened
        // first.
        main.findViewById(R.id.menu_main_action_light).performClick();
        host.run(500);
        main.findViewById(R.id.frag_light_info_image_view).performClick();
        host.run(500);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        // The information page goes into the bottom sheet's own placeholder, not into the main
        // content area.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_bottom_sheet_fragment_placeholder_relative_layout) instanceof InformationFragment);
        main.findViewById(R.id.frag_infos_close_image_view).performClick();
        host.run(500);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());

        // Rebuilt by the system (a rotation), the information page still closes its sheet.
        main.findViewById(R.id.frag_light_info_image_view).performClick();
        host.run(500);
        // The sheet is left open across the rebuild, so the information page must come back with
        // the new activity for its close icon to be found.
        main = (MainActivity) host.recreate(main);
        host.run(500);
        // Without this re-read, the check would look at the old activity's sheet and prove nothing
        // about the rebuilt one.
        sheet = BottomSheetBehavior.from(main.findViewById(R.id.main_nested_scroll_view));
        main.findViewById(R.id.frag_infos_close_image_view).performClick();
        host.run(500);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());
    }
}
