/*
 * Drives the lettuce detail screen from end to end. It plants lettuce thirty days back in two
 * slots of a StandInGarden, connects, and opens the detail from the home screen's third plant bar.
 * It checks the header (icon, name, planting date, slot letter and that letter's font) and that
 * the step list opens scrolled to the step the plant's age reaches. It then checks that Replace
 * closes the detail and leads to the lingot choice, where the delete choice reaches the device.
 * Last, it checks that a slot naming a vegetable missing from the catalogue still opens.
 */
package com.valrinia.android.potagerconnecte.veritable.Controllers.Lingot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrinia.android.potagerconnecte.veritable.App;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Main.MainActivity;
import com.valrinia.android.potagerconnecte.veritable.Managers.DataManager2;
import com.valrinia.android.potagerconnecte.veritable.Models.VPGrowthStep2;
import com.valrinia.android.potagerconnecte.veritable.Models.VPVegetable2;
import com.valrinia.android.potagerconnecte.veritable.R;
import com.valrinia.android.potagerconnecte.veritable.stubs.Host;
import com.valrinia.android.potagerconnecte.veritable.stubs.StandInGarden;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import uk.co.deanwild.flowtextview.FlowTextView;

@RunWith(RobolectricTestRunner.class)
public class VegetableDetailTest {
    @Test
    public void theDetailShowsTheSlotAtItsStepAndReplaceOpensTheChoiceForIt() {
        Host host = App.host();
        StandInGarden garden = App.garden();
        int[] date = App.daysAgo(30);
        // Both slots hold the same lettuce on the same date; slot 1 is reused at the end for the
        // missing-catalogue case.
        garden.planted(2, "VRT-LAITUE-0001", date[0], date[1], date[2]);
        garden.planted(1, "VRT-LAITUE-0001", date[0], date[1], date[2]);
        MainActivity main = App.connected(host, garden);
        main.findViewById(R.id.home_plant_three_growth_bar).performClick();
        host.run(500);
        // The click's posted work must run first, so that the detail screen is on top when
        // host.top reads it.
        VegetableDetailActivity detail = host.top(VegetableDetailActivity.class);

        // The lingot reference planted above must resolve to the catalogue entry "LAITUE", whose
        // name the header shows.
        VPVegetable2 lettuce = DataManager2.getInstance().getVegetableById("LAITUE");
        assertNotNull(((ImageView) detail.findViewById(R.id.cell_vegetable_detail_header_icon_image_view)).getDrawable());
        assertEquals(lettuce.getName(), text(detail.findViewById(R.id.cell_vegetable_header_title_text_view)));
        // daysAgo gives day, 1-based month and year, in the order the planted calls read them.
        // GregorianCalendar counts months from 0, so a month value of 3 is passed as 2. The
        // formatted day then replaces {0} in the growth info string.
        String day = new SimpleDateFormat("dd MMMM").format(new GregorianCalendar(date[2], date[1] - 1, date[0]).getTime());
        assertEquals(detail.getString(R.string.screen_info_lingot_growth_info).replace("{0}", day),
                text(detail.findViewById(R.id.cell_vegetable_header_date_text_view)));
        TextView letter = detail.findViewById(R.id.cell_vegetable_header_emplacement_number_text_view);
        // The letter carries a leading space, and slot 1 gives " C" further down, so the letter
        // follows the slot.
        assertEquals(" D", letter.getText().toString());
        // Robolectric's typeface shadow keeps the asset path the font was made from, which is how
        // the custom font is checked.
        assertEquals("fonts/numberpile.ttf", shadowOf(letter.getTypeface()).getFontDescription().getFamilyName());

        // 30 days after planting, the lettuce is at its third step (harvest): the list opens there.
        RecyclerView steps = detail.findViewById(R.id.vegetable_detail_growth_step_recycler_view);
        // Position 2 is the third step. Child i of the RecyclerView is compared with catalogue
        // step first + i, so the catalogue must hold steps 2 and 3.
        int first = ((LinearLayoutManager) steps.getLayoutManager()).findFirstVisibleItemPosition();
        assertEquals(2, first);
        for (int i = 0; i < 2; i++) {
            VPGrowthStep2 step = lettuce.getGrowthSteps().get(first + i);
            View row = steps.getChildAt(i);
            assertEquals(step.getName(), text(row.findViewById(R.id.cell_growth_step_title_text_view)));
            // Explanations sit in a FlowTextView rather than a TextView, so the local text helper
            // cannot read them.
            assertEquals(step.getExplanations(), ((FlowTextView) row.findViewById(R.id.cell_growth_step_explication_text_view)).getText().toString());
            assertNotNull(((ImageView) row.findViewById(R.id.cell_growth_step_icon_image_view)).getDrawable());
        }

        detail.findViewById(R.id.cell_vegetable_header_replace_text_view).performClick();
        host.run(1000);
        // Replace finishes the detail, switches the main screen to the lingot tab and leaves the
        // lingot choice on top.
        assertTrue(detail.isDestroyed());
        assertEquals(R.id.menu_main_action_lingot, ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getSelectedItemId());
        // Taps.row matches a row by the joined text of its nested views and fails with the shown
        // rows listed if none matches.
        Taps.row(host.top(SelectLingotActivity.class).findViewById(R.id.select_lingot_lingots_recycler_view),
                main.getString(R.string.label_delete_lingot)).performClick();
        host.run(1000);
        // The delete is checked on the StandInGarden itself, not in the app's model.
        assertEquals(1, garden.value(StandInGarden.MEMORY)[40]);

        // A slot whose lingot the catalogue lacks opens with its date and letter, and no steps.
        DataManager2.getInstance().getCurrentGarden().getSlots().get(1).setVegetableID("ABSENT");
        // newInstance builds the intent from the main activity for slot 1 and step "G", and
        // host.launch returns the started activity.
        detail = (VegetableDetailActivity) host.launch(VegetableDetailActivity.newInstance(main, 1, "G"), 500);
        assertEquals(" C", text(detail.findViewById(R.id.cell_vegetable_header_emplacement_number_text_view)));
        // With no catalogue steps, the adapter still holds one item, so the list is not empty.
        assertEquals(1, ((RecyclerView) detail.findViewById(R.id.vegetable_detail_growth_step_recycler_view)).getAdapter().getItemCount());
    }

    /**
     * Casts to TextView, so it fits only the header and title views and throws ClassCastException
     * on anything else.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
