/*
 * Checks the two catalogue stores, DataManager and DataManager2, through Robolectric's application
 * context. It covers parsing the bundled catalogue, converting the old store's data into the new
 * one, loading a catalogue from a versioned database folder, and saving and reloading gardens,
 * families and lingots. App.host() begins each phase, so that getInstance afterwards works from
 * what was written to disk. Catalogues are compared as a single text built by catalogue.
 */
package com.valrinia.android.potagerconnecte.veritable.Managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valrinia.android.potagerconnecte.veritable.App;
import com.valrinia.android.potagerconnecte.veritable.Classes.Tools;
import com.valrinia.android.potagerconnecte.veritable.Models.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.*;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class StoresTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Calendar months start at 0, so month 2 here is March. This planting date must come back
     * unchanged after conversion and after a save and load.
     */
    private static final Date PLANTED = new GregorianCalendar(2024, 2, 5).getTime();

    /** Everything the new catalogue holds, in one comparable text. */
    private static String catalogue(DataManager2 store) {
        StringBuilder text = new StringBuilder();
        for (VPVegetableFamily2 family : store.getFamiliesArray()) {
            // Copying each multilingual map into a TreeMap sorts it by key, so two stores holding
            // the same entries give the same text whatever order their maps iterate in.
            text.append(family.getId()).append(family.getIndex()).append(new TreeMap<>(family.getMlnames())).append('\n');
        }
        for (VPVegetable2 lingot : store.getVegetables()) {
            text.append(lingot.getId()).append('|').append(lingot.getArticleCode()).append('|').append(lingot.getFamilyId())
                    .append('|').append(lingot.getImageName()).append(new TreeMap<>(lingot.getMlnames())).append('\n');
            for (VPGrowthStep2 step : lingot.getGrowthSteps()) {
                text.append(' ').append(step.getId()).append(step.getDelay()).append(step.getDashboardStep()).append(step.getImageName())
                        .append(new TreeMap<>(step.getMlnames())).append(new TreeMap<>(step.getMlexplanations())).append('\n');
            }
        }
        return text.toString();
    }

    @Test
    public void convertTurnsTheOldStoresIntoTheNewOnesOnceUnlessForced() {
        App.host();
        DataManager old = DataManager.getInstance();
        assertTrue(old.loadFromResources(context));
        VPGarden garden = new VPGarden();
        garden.setName("ANCIEN");
        garden.setDeviceMac(App.ADDRESS);
        garden.setDeviceName(App.DEVICE_NAME);
        // The slot's vegetable is looked up by article code in the old catalogue, so
        // loadFromResources must have run first.
        garden.getSlots().set(2, new VPSlotData(2, old.getVegetableByArticleCode("VRT-BASILI-0001"), PLANTED));
        old.getGardens().add(garden);
        // The && stops at the first save that fails, so the assert fails if any of the three
        // stores is not written.
        assertTrue(old.saveFamilies(context) && old.saveVegetables(context) && old.saveGardens(context));

        App.host(); // the next start: the old stores are only on disk
        old = DataManager.getInstance();
        // Force is false here, and this first conversion must still run.
        DataManager2.getInstance().convert(context, old, false);
        App.host();
        DataManager2 store = DataManager2.getInstance();
        assertTrue(store.loadGardens(context) && store.loadFamilies(context) && store.loadVegetables(context));
        VPGarden2 converted = store.getGardens().get(0);
        assertEquals(1, store.getGardens().size());
        assertEquals(garden.getId(), converted.getId());
        assertEquals("ANCIEN", converted.getName());
        assertEquals(App.ADDRESS, converted.getDeviceMac());
        // Slot 2 keeps its index and is now in use with the vegetable held by id. Slot 3 was never
        // planted and converts to an empty slot with no id.
        VPSlotData2 planted = converted.getSlots().get(2);
        assertEquals(VPSlotData2.SLOT_STATUS_IN_USE, planted.getStatus());
        assertEquals("BASILIC", planted.getVegetableID());
        assertEquals(PLANTED, planted.getStartDate());
        assertEquals(VPSlotData2.SLOT_STATUS_EMPTY, converted.getSlots().get(3).getStatus());
        assertNull(converted.getSlots().get(3).getVegetableID());
        assertEquals("Aromatiques", store.getFamilies().get("AROMATIQUES").getName()); // French only: the fallback
        // The old single-language texts are carried over under the FR key of the new multilingual
        // maps.
        assertEquals(old.getVegetableById("BASILIC").getGrowthSteps().get(1).getExplanations(),
                store.getVegetableById("BASILIC").getGrowthSteps().get(1).getMlexplanations().get("FR"));
        assertEquals(old.getVegetableById("BASILIC").getName(), store.getVegetableById("BASILIC").getMlnames().get("FR"));

        // Once: a later old store is left alone, unless forced.
        old.getGardens().get(0).setName("PLUS TARD");
        old.saveGardens(context);
        store.convert(context, old, false);
        assertTrue(store.loadGardens(context));
        assertEquals("ANCIEN", store.getGardens().get(0).getName());
        store.convert(context, old, true);
        assertTrue(store.loadGardens(context));
        assertEquals("PLUS TARD", store.getGardens().get(0).getName());
    }

    @Test
    public void bothParsersReadTheBundledCatalogue() throws Exception {
        App.host();
        DataManager old = DataManager.getInstance();
        assertTrue(old.loadFromResources(context));
        StringBuilder families = new StringBuilder();
        for (VPVegetableFamily family : old.getFamiliesArray()) families.append(family.getId()).append(' ');
        assertEquals("FRUITS AROMATIQUES FEUILLES ", families.toString());
        assertEquals(6, old.getVegetables().size());
        VPVegetable tomato = old.getVegetableByArticleCode("VRT-TOMCER-0001");
        assertEquals("Tomate cerise", tomato.getName());
        StringBuilder steps = new StringBuilder();
        for (VPGrowthStep step : tomato.getGrowthSteps()) steps.append(step.getDashboardStep()).append(step.getDelay()).append(' ');
        // Each step prints as its dashboard code followed by its delay, so the tomato has four
        // steps with delays 10, 60, 120 and 150.
        assertEquals("G10 C60 R120 X150 ", steps.toString());

        DataManager2 store = DataManager2.getInstance();
        assertTrue(store.loadFromResources(context));
        String bundled = catalogue(store);
        // The name in the device's language (English here); a converted store holds French only and falls back to it.
        assertEquals("Cherry tomato", store.getVegetableByArticleCode("VRT-TOMCER-0001").getName());
        // The new store keeps, under FR, the same fourth-step explanation the old parser read, so
        // the two parsers agree on this text.
        assertEquals(tomato.getGrowthSteps().get(3).getExplanations(),
                store.getVegetableById("TOMATE_CERISE").getGrowthSteps().get(3).getMlexplanations().get("FR"));

        // Database 34 installed as the first start does: the bundled files copied into files/database.34.
        File folder = Tools.getDatabaseDirectory(context, 34);
        // mkdirs returns true only when it creates the folder, so this also asserts that the
        // version 34 folder did not exist yet.
        assertTrue(folder.mkdirs());
        try (InputStream in = context.getAssets().open("database/Database.xml");
             OutputStream out = new FileOutputStream(new File(folder, "Database.xml"))) {
            Tools.copyFile(in, out);
        }
        App.host();
        store = DataManager2.getInstance();
        // After a fresh start, loading only from the version 34 folder must yield exactly the
        // catalogue read from resources.
        assertTrue(store.loadFromDatabaseVersion(context, 34));
        assertEquals(bundled, catalogue(store));
        // Nothing created a version 35 folder, so loading fails and the catalogue already in
        // memory stays as it was.
        assertFalse(store.loadFromDatabaseVersion(context, 35));
        assertEquals(bundled, catalogue(store));
    }

    @Test
    public void gardensFamiliesAndLingotsSurviveSaveAndLoad() {
        App.host();
        DataManager2 store = DataManager2.getInstance();
        assertTrue(store.loadFromResources(context));
        // A second garden is saved first, so the lookups by device name and by id must pick the
        // right one of two.
        App.saveGarden("CUISINE", "VERITABLE00000001", "C4:64:E3:00:00:01");
        VPGarden2 garden = App.saveGarden("SALON", App.DEVICE_NAME, App.ADDRESS);
        // Slot 1 is planted so the round trip must keep a vegetable id and a start date.
        garden.getSlots().set(1, new VPSlotData2(1, "PERSIL", PLANTED));
        assertTrue(store.saveGardens(context) && store.saveFamilies(context) && store.saveVegetables(context));
        String catalogue = catalogue(store);

        App.host();
        store = DataManager2.getInstance();
        assertTrue(store.loadGardens(context) && store.loadFamilies(context) && store.loadVegetables(context));
        assertEquals(catalogue, catalogue(store));
        VPGarden2 loaded = store.getGardenByDeviceName(App.DEVICE_NAME);
        // Both lookups must return one and the same loaded object.
        assertSame(loaded, store.getGardenById(garden.getId()));
        assertEquals("SALON", loaded.getName());
        assertEquals("PERSIL", loaded.getSlots().get(1).getVegetableID());
        assertEquals(PLANTED, loaded.getSlots().get(1).getStartDate());
        assertEquals("VRT-PERSIL-0001", store.getVegetableById("PERSIL").getArticleCode());

        // A store that cannot be read keeps what is in memory.
        assertTrue(context.deleteFile("gardens2.bin"));
        // deleteFile returning true confirms that saveGardens wrote gardens2.bin. Loading then
        // returns false, yet getGardens still lists both gardens.
        assertFalse(store.loadGardens(context));
        assertEquals(2, store.getGardens().size());
    }
}
