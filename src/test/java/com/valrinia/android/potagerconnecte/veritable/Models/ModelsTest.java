/*
 * Checks the garden and vegetable models in their old and new forms. One test turns a device
 * memory buffer from StandInGarden into slots with dispatchMemory and writes it back with
 * makeMemoryValues. The other picks the current growth step from a planting date with
 * growthStepFromDate. Both catalogues are loaded first, since memory entries name vegetables by
 * article code.
 */
package com.valrinia.android.potagerconnecte.veritable.Models;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valrinia.android.potagerconnecte.veritable.App;
import com.valrinia.android.potagerconnecte.veritable.Managers.DataManager;
import com.valrinia.android.potagerconnecte.veritable.Managers.DataManager2;
import com.valrinia.android.potagerconnecte.veritable.stubs.StandInGarden;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {
    @Test
    public void memoryBytesSurviveDispatchAndMakeAndAnUnknownCodeLeavesTheSlotEmpty() {
        App.host();
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(DataManager.getInstance().loadFromResources(context));
        assertTrue(DataManager2.getInstance().loadFromResources(context));
        byte[] memory = App.garden().planted(0, "VRT-TOMCER-0001", 5, 3, 2024).planted(2, "VRT-LAITUE-0001", 31, 12, 2025)
                .planted(3, "VRT-INCONN-0001", 1, 1, 2024).value(StandInGarden.MEMORY);
        byte[] expected = App.garden().planted(0, "VRT-TOMCER-0001", 5, 3, 2024).planted(2, "VRT-LAITUE-0001", 31, 12, 2025)
                .value(StandInGarden.MEMORY);

        VPGarden2 garden2 = new VPGarden2();
        garden2.setSlots(garden2.dispatchMemory(memory));
        VPSlotData2 tomato = garden2.getSlots().get(0);
        assertEquals("TOMATE_CERISE", tomato.getVegetableID());
        assertEquals(VPSlotData2.SLOT_STATUS_IN_USE, tomato.getStatus());
        Calendar planted = Calendar.getInstance();
        planted.setTime(tomato.getStartDate());
        assertEquals(2024, planted.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, planted.get(Calendar.MONTH));
        assertEquals(5, planted.get(Calendar.DAY_OF_MONTH));
        assertEquals("LAITUE", garden2.getSlots().get(2).getVegetableID());
        for (int empty : new int[] {1, 3}) {
            assertEquals(VPSlotData2.SLOT_STATUS_EMPTY, garden2.getSlots().get(empty).getStatus());
            assertNull(garden2.getSlots().get(empty).getVegetableID());
        }
        assertArrayEquals(expected, garden2.makeMemoryValues());

        VPGarden garden = new VPGarden();
        garden.setSlots(garden.dispatchMemory(memory));
        assertEquals("TOMATE_CERISE", garden.getSlots().get(0).getVegetable().getId());
        // The old model's start date may differ from the new one's by up to 1000 ms, the delta
        // given here.
        assertEquals(tomato.getStartDate().getTime(), garden.getSlots().get(0).getStartDate().getTime(), 1000);
        assertEquals(VPSlotData.SLOT_STATUS_EMPTY, garden.getSlots().get(3).getStatus());
        assertNull(garden.getSlots().get(3).getVegetable());
        assertArrayEquals(expected, garden.makeMemoryValues());
    }

    @Test
    public void theGrowthStepIsTheFirstWhoseDelayReachesTheElapsedDays() {
        // Unsorted, with a step without dashboard code and one without delay, which never count.
        String[] codes = {"C", "G", null, "?", "R"};
        // Sorted by delay, the steps that count are G at 7, C at 30 and R at 90. The null code at
        // 20 and "?" at 0 are skipped.
        int[] delays = {30, 7, 20, 0, 90};
        ArrayList<VPGrowthStep> steps = new ArrayList<>();
        ArrayList<VPGrowthStep2> steps2 = new ArrayList<>();
        for (int i = 0; i < codes.length; i++) {
            steps.add(new VPGrowthStep("", "", "", delays[i], codes[i]));
            steps2.add(new VPGrowthStep2(new HashMap<>(), "", new HashMap<>(), delays[i], codes[i]));
        }
        VPVegetable lingot = new VPVegetable("L", "L", "F", steps);
        VPVegetable2 lingot2 = new VPVegetable2("L", new HashMap<>(), "F", steps2);
        double[] daysAgo = {-3, 6.9, 7.1, 10.5, 89.9, 400};
        // At 6.9 days the first counting delay at or above it is 7, so G. At 7.1 and 10.5 it is C
        // at 30, because the step at 20 does not count. At 89.9 it is R at 90. A start 3 days in
        // the future still gives the first step, and 400 days, past every delay, stays at the last
        // step, R.
        String[] expected = {"G", "G", "C", "C", "R", "R"};
        for (int i = 0; i < daysAgo.length; i++) {
            // 86400000 ms is one day. The cast to long drops only the fraction of a millisecond.
            Date start = new Date(new Date().getTime() - (long) (daysAgo[i] * 86400000L));
            assertEquals(daysAgo[i] + " days", expected[i], lingot.growthStepFromDate(start).getDashboardStep());
            assertEquals(daysAgo[i] + " days", expected[i], lingot2.growthStepFromDate(start).getDashboardStep());
        }
        // A vegetable built with the no-argument constructor yields no step for a date and returns
        // null.
        assertNull(new VPVegetable2().growthStepFromDate(new Date()));
        assertNull(new VPVegetable().growthStepFromDate(new Date()));
    }
}
