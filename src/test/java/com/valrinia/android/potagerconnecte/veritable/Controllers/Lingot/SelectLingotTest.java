/*
 * Checks the crop choice screen. The family list runs across the top, and the crop list holds a
 * delete row and family headers. Tapping a family scrolls the crop list to it. The planted crop is
 * shown in pink and the tapped family in bold. Taps.shown gives the texts of the rows on screen,
 * and assertStarts compares only the first rows.
 */
package com.valrinia.android.potagerconnecte.veritable.Controllers.Lingot;

import static org.junit.Assert.assertEquals;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.valrinia.android.potagerconnecte.veritable.App;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Main.MainActivity;
import com.valrinia.android.potagerconnecte.veritable.R;
import com.valrinia.android.potagerconnecte.veritable.stubs.Host;
import com.valrinia.android.potagerconnecte.veritable.stubs.StandInGarden;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelectLingotTest {
    @Test
    public void aFamilyTapScrollsToItsLingotsAndThePlantedOneIsMarked() {
        Host host = App.host();
        StandInGarden garden = App.garden();
        int[] date = App.daysAgo(3);
        // Basil is planted in slot 0, the slot tapped below, so basil is the crop to be marked.
        garden.planted(0, "VRT-BASILI-0001", date[0], date[1], date[2]);
        MainActivity main = App.connected(host, garden);
        main.findViewById(R.id.menu_main_action_lingot).performClick();
        host.run(500);
        Taps.slot(main.findViewById(R.id.gardenImageView), 0);
        host.run(500);
        SelectLingotActivity select = host.top(SelectLingotActivity.class);
        RecyclerView families = select.findViewById(R.id.select_lingot_family_recycler_view);
        RecyclerView list = select.findViewById(R.id.select_lingot_lingots_recycler_view);

        assertEquals(Arrays.asList("FRUITING\nVEGETABLES", "HERBS", "LEAFY\nVEGETABLES"), Taps.shown(families));
        // The list opens on the delete row, followed by the first family's header and crops.
        assertStarts(Arrays.asList(select.getString(R.string.label_delete_lingot), "Fruiting vegetables", "Cherry tomato", "Mini pepper", "Herbs"), Taps.shown(list));

        Taps.row(families, "HERBS").performClick();
        // The long run gives the scroll to the family time to finish.
        host.run(3000);
        assertStarts(Arrays.asList("Herbs", "Sweet basil", "Curly parsley", "Leafy vegetables"), Taps.shown(list));
        assertEquals(select.getColor(R.color.pinkColor), title(list, "Sweet basil").getCurrentTextColor());
        // Parsley isn't planted, so it keeps the plain black text.
        assertEquals(select.getColor(android.R.color.black), title(list, "Curly parsley").getCurrentTextColor());

        Taps.row(families, "LEAFY\nVEGETABLES").performClick();
        host.run(3000);
        // Here the whole shown list is compared, because the last family sits at the end and only
        // its three rows are on screen.
        assertEquals(Arrays.asList("Leafy vegetables", "Batavia lettuce", "Rocket"), Taps.shown(list));
        assertEquals(Typeface.BOLD, ((TextView) Taps.row(families, "LEAFY\nVEGETABLES").findViewById(R.id.cell_family_title_text_view)).getTypeface().getStyle());
    }

    private static TextView title(RecyclerView list, String name) {
        return Taps.row(list, name).findViewById(R.id.cell_lingot_title_text_view);
    }

    private static void assertStarts(List<String> expected, List<String> shown) {
        // If fewer rows are shown than expected, the whole shown list is compared, and the sizes
        // differ so the check fails.
        assertEquals(expected, shown.subList(0, Math.min(expected.size(), shown.size())));
    }
}
