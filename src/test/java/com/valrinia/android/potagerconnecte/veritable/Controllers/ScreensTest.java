/*
 * Opens each screen in turn, with a current garden built in memory and no device connected, and
 * checks that each one shows a view from its own layout. The splash runs first to reach the
 * starter, which loads the catalogue used below. The garden is then built with the first catalogue
 * vegetable in slot 0 and made current. The main tabs are reached by clicks, and every other
 * screen is reached through open, with an intent carrying the extras that screen reads.
 */
package com.valrinia.android.potagerconnecte.veritable.Controllers;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import com.valrinia.android.potagerconnecte.veritable.App;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Light.SelectTimeAreaActivity;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Lingot.SelectDateActivity;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Lingot.SelectLingotActivity;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Lingot.VegetableDetailActivity;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Main.MainActivity;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Scan.ScanActivity;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Settings.KitchenGardenSettingsActivity;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Settings.SettingsActivity;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Splash.SplashscreenActivity;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Starter.StarterActivity;
import com.valrinia.android.potagerconnecte.veritable.Managers.DataManager2;
import com.valrinia.android.potagerconnecte.veritable.Models.VPGarden2;
import com.valrinia.android.potagerconnecte.veritable.Models.VPSlotData2;
import com.valrinia.android.potagerconnecte.veritable.R;
import com.valrinia.android.potagerconnecte.veritable.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/** Every screen opens with its layout and fragments, with a current garden and no device. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void everyScreenOpens() {
        Host host = App.host();
        host.launch(SplashscreenActivity.class, 3000);
        assertNotNull(host.top(StarterActivity.class).findViewById(R.id.starter_connect_button));
        VPGarden2 garden = new VPGarden2();
        garden.setName("MON POTAGER");
        // Slot 0 gets the first catalogue vegetable, planted now. Its status is set apart from the
        // constructor's id and date, so it must be marked in use on its own.
        garden.getSlots().set(0, new VPSlotData2(0, DataManager2.getInstance().getVegetables().get(0).getId(), new Date()));
        garden.getSlots().get(0).setStatus(VPSlotData2.SLOT_STATUS_IN_USE);
        DataManager2.getInstance().getGardens().add(garden);
        // The garden is both added to the list and made current, so screens that read the current
        // garden, or look it up by id, both find it.
        DataManager2.getInstance().setCurrentGarden(garden);

        Activity main = open(host, new Intent(), MainActivity.class, R.id.gardenNameTextView);
        // The home info button shows the guide, whose list is looked for in the activity host.run
        // returns.
        main.findViewById(R.id.home_info_image_view).performClick();
        assertNotNull(host.run(300).findViewById(R.id.frag_guide_icon_list_recycler_view));
        main.findViewById(R.id.menu_main_action_lingot).performClick();
        assertNotNull(host.run(300).findViewById(R.id.gardenImageView));
        main.findViewById(R.id.menu_main_action_light).performClick();
        // The light tab's info image opens a further panel, and that panel has its own close
        // image.
        host.run(300).findViewById(R.id.frag_light_info_image_view).performClick();
        assertNotNull(host.run(300).findViewById(R.id.frag_infos_close_image_view));

        open(host, new Intent().putExtra("slot", 0), SelectLingotActivity.class, R.id.select_lingot_lingots_recycler_view);
        open(host, new Intent(), SelectDateActivity.class, R.id.dayNumberPicker);
        // start and end are passed in seconds: 7 * 3600 = 25200 is seven hours and 23 * 3600 =
        // 82800 is twenty-three.
        open(host, new Intent().putExtra("start", 7 * 3600).putExtra("end", 23 * 3600), SelectTimeAreaActivity.class, R.id.startHourNumberPicker);
        open(host, new Intent().putExtra(VegetableDetailActivity.SLOT_INDEX, 0).putExtra(VegetableDetailActivity.STEP, "G"),
                VegetableDetailActivity.class, R.id.vegetable_detail_growth_step_recycler_view);
        open(host, new Intent(), SettingsActivity.class, R.id.settings_list_recycler_view);
        // The garden settings page finds its garden through GARDEN_ID, which works only because
        // the garden was added to the store above.
        open(host, new Intent().putExtra(KitchenGardenSettingsActivity.GARDEN_ID, garden.getId()), KitchenGardenSettingsActivity.class, R.id.renameLinearLayout);
        open(host, new Intent(), ScanActivity.class, R.id.devicesRecyclerView);
    }

    /**
     * Sets the screen class on the given intent while keeping its extras, and launches it with 300
     * ms run. It checks that this screen is on top and holds the given view, then returns the
     * launched activity.
     */
    private static Activity open(Host host, Intent intent, Class<? extends Activity> screen, int view) {
        Activity activity = host.launch(intent.setClass(RuntimeEnvironment.getApplication(), screen), 300);
        assertNotNull(host.top(screen).findViewById(view));
        return activity;
    }
}
