/*
 * Checks planting and emptying a slot from the Lingots screen. A tap on the garden image opens the
 * choice for that slot. The chosen crop and date then appear in three places: the device memory,
 * the app's saved gardens file and the drawn garden picture. The delete row undoes all three. The
 * second test plants four slots and checks that each tap region maps to its own slot. drawn()
 * reads what was painted on the garden image, and storedSlot() reads one slot back from
 * gardens2.bin.
 */
package com.valrinia.android.potagerconnecte.veritable.Controllers.Lingot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.BottomNavigationView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrinia.android.potagerconnecte.veritable.App;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Main.MainActivity;
import com.valrinia.android.potagerconnecte.veritable.Models.VPGarden2;
import com.valrinia.android.potagerconnecte.veritable.Models.VPSlotData2;
import com.valrinia.android.potagerconnecte.veritable.R;
import com.valrinia.android.potagerconnecte.veritable.stubs.Host;
import com.valrinia.android.potagerconnecte.veritable.stubs.StandInGarden;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class LingotsTest {
    @Test
    public void aTappedSlotIsPlantedOnTheDeviceThenEmptied() throws Exception {
        Host host = App.host();
        StandInGarden garden = App.garden();
        MainActivity main = App.connected(host, garden);
        // With nothing planted, the app opens on the Lingots tab with a title asking for a choice.
        assertEquals(R.id.menu_main_action_lingot, ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getSelectedItemId());
        TextView title = main.findViewById(R.id.titleTextView);
        assertEquals(main.getString(R.string.screen_lingots_select_your_lingots), title.getText().toString());

        Taps.slot(main.findViewById(R.id.gardenImageView), 1);
        host.run(500);
        Taps.row(host.top(SelectLingotActivity.class).findViewById(R.id.select_lingot_lingots_recycler_view), "Cherry tomato").performClick();
        host.run(500);
        // Validating without turning any wheel plants with the date the screen opens on, which is
        // checked below as today.
        host.top(SelectDateActivity.class).findViewById(R.id.validateButton).performClick();
        host.run(1000);
        host.top(MainActivity.class);

        Calendar today = Calendar.getInstance();
        VPSlotData2 saved = storedSlot(main, 1);
        // Status 2 marks a planted slot; emptying sets it to 1, as asserted further down.
        assertEquals(2, saved.getStatus());
        // The file keeps the app's vegetable ID, while memory keeps the 15-character device code.
        assertEquals("TOMATE_CERISE", saved.getVegetableID());
        Calendar planted = Calendar.getInstance();
        planted.setTime(saved.getStartDate());
        assertEquals(today.get(Calendar.DAY_OF_YEAR), planted.get(Calendar.DAY_OF_YEAR));
        // Each slot takes 20 bytes of memory, so slot 1 is bytes 20 to 39. Within a slot, byte 0
        // is the status, bytes 1 to 15 the code, and bytes 16 to 18 the day, month and year.
        byte[] slot = Arrays.copyOfRange(garden.value(StandInGarden.MEMORY), 20, 40);
        assertEquals(2, slot[0]);
        assertEquals("VRT-TOMCER-0001", new String(slot, 1, 15));
        // Calendar.MONTH counts January as 0, so it is raised by 1. The year is stored as its
        // offset from 2000 in one byte.
        assertArrayEquals(new byte[] {(byte) today.get(Calendar.DAY_OF_MONTH), (byte) (today.get(Calendar.MONTH) + 1),
                (byte) (today.get(Calendar.YEAR) - 2000)}, Arrays.copyOfRange(slot, 16, 19));
        // The title switches once a slot is planted.
        assertEquals(main.getString(R.string.screen_lingots_my_lingots), title.getText().toString());
        assertTrue(drawn(main).contains("lingot_tomate_cerise.png"));

        Taps.slot(main.findViewById(R.id.gardenImageView), 1);
        host.run(500);
        // The delete row is found by its label text, in the same list as the crops.
        Taps.row(host.top(SelectLingotActivity.class).findViewById(R.id.select_lingot_lingots_recycler_view),
                main.getString(R.string.label_delete_lingot)).performClick();
        host.run(1000);
        // After deletion only the status byte is checked, not the slot's other bytes.
        assertEquals(1, garden.value(StandInGarden.MEMORY)[20]);
        assertEquals(1, storedSlot(main, 1).getStatus());
        assertNull(storedSlot(main, 1).getVegetableID());
        assertEquals(main.getString(R.string.screen_lingots_select_your_lingots), title.getText().toString());
        assertFalse(drawn(main).contains("lingot_tomate_cerise.png"));
    }

    @Test
    public void eachSlotRegionOpensTheChoiceForItsOwnSlotAndTheGapsNone() {
        Host host = App.host();
        StandInGarden garden = App.garden();
        int[] date = App.daysAgo(3);
        String[] codes = {"VRT-TOMCER-0001", "VRT-POIVRO-0001", "VRT-BASILI-0001", "VRT-PERSIL-0001"};
        for (int slot = 0; slot < 4; slot++) garden.planted(slot, codes[slot], date[0], date[1], date[2]);
        MainActivity main = App.connected(host, garden);
        main.findViewById(R.id.menu_main_action_lingot).performClick();
        host.run(500);
        for (String photo : new String[] {"tomate_cerise", "mini_poivron", "basilic", "persil"}) {
            assertTrue(photo, drawn(main).contains("lingot_" + photo + ".png"));
        }

        String[] ids = {"TOMATE_CERISE", "MINI_POIVRON", "BASILIC", "PERSIL"};
        for (int slot = 0; slot < 4; slot++) {
            Taps.slot(main.findViewById(R.id.gardenImageView), slot);
            host.run(500);
            // VEGETABLE_ID carries the crop already in the tapped slot, so a region mapped to the
            // wrong slot would give another crop's ID.
            assertEquals(ids[slot], host.top(SelectLingotActivity.class).getIntent().getStringExtra(SelectLingotActivity.VEGETABLE_ID));
            // The choice screen is closed and the main screen checked back on top before the next
            // tap.
            host.top().findViewById(R.id.select_lingot_close_image_view).performClick();
            host.run(500);
            host.top(MainActivity.class);
        }
        // Index 4 is beyond slots 0 to 3. The tap must open no choice screen, leaving the main
        // screen on top.
        Taps.slot(main.findViewById(R.id.gardenImageView), 4);
        host.run(500);
        host.top(MainActivity.class);
    }

    /** What the garden image was drawn from (Robolectric records each bitmap drawn on it). */
    private static String drawn(MainActivity main) {
        // This works only while the image's drawable is a BitmapDrawable. The description lists
        // each bitmap drawn into it, so the photos' file names appear there.
        return shadowOf(((BitmapDrawable) ((ImageView) main.findViewById(R.id.gardenImageView)).getDrawable()).getBitmap()).getDescription();
    }

    @SuppressWarnings("unchecked")
    private static VPSlotData2 storedSlot(MainActivity main, int index) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(main.openFileInput("gardens2.bin"))) {
            return ((ArrayList<VPGarden2>) in.readObject()).get(0).getSlots().get(index);
        }
    }
}
