/*
 * Covers the main screen once it is connected to a StandInGarden. It checks the tab the screen
 * opens on, the shop tab that asks before leaving the app, the drawer's three entries, and the two
 * ways a session ends: losing the device and pressing back. Each test starts from a new
 * App.host(), and intents that leave the app are read back in order from host.leftApp.
 */
package com.valrinia.android.potagerconnecte.veritable.Controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;

import com.valrinia.android.potagerconnecte.veritable.App;
import com.valrinia.android.potagerconnecte.veritable.Classes.Global;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Main.MainActivity;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Settings.SettingsActivity;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Starter.StarterActivity;
import com.valrinia.android.potagerconnecte.veritable.R;
import com.valrinia.android.potagerconnecte.veritable.stubs.Host;
import com.valrinia.android.potagerconnecte.veritable.stubs.StandInGarden;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    @Test
    public void anEmptyGardenOpensOnLingotsAndTheShopAsksThenReturnsToTheLastTab() {
        Host host = App.host();
        // The garden from App.garden() has nothing planted, and that empty garden selects the
        // lingot tab first.
        MainActivity main = App.connected(host, App.garden());
        BottomNavigationView tabs = main.findViewById(R.id.bottom_navigation);
        assertEquals(R.id.menu_main_action_lingot, tabs.getSelectedItemId());

        // The shop item does not switch tabs; it shows a message dialog first.
        main.findViewById(R.id.menu_main_action_shop).performClick();
        host.run(300);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.screen_tab_shop_message), host.dialogMessage());
        // Confirming sends out an intent carrying Global.shopURL as the first leftApp entry, and
        // the lingot tab stays selected after that.
        host.click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Global.shopURL, host.leftApp.get(0).getDataString());
        assertEquals(R.id.menu_main_action_lingot, tabs.getSelectedItemId());
    }

    @Test
    public void theDrawerOpensFaqContactAndSettings() {
        Host host = App.host();
        StandInGarden garden = App.garden();
        int[] planted = App.daysAgo(3);
        // A basil planted three days back makes this test run with a garden that is not empty.
        garden.planted(0, "VRT-BASILI-0001", planted[0], planted[1], planted[2]);
        MainActivity main = App.connected(host, garden);

        main.findViewById(R.id.home_burger_icon_image_view).performClick();
        host.run(500);
        assertTrue(((DrawerLayout) main.findViewById(R.id.main_drawer_layout)).isDrawerOpen(Gravity.LEFT));
        RecyclerView menu = main.findViewById(R.id.main_menu_recycler_view);
        // Rows 0, 1 and 2 are tapped in order, with 300 ms run after each so that one launch
        // settles before the next click. The first two rows leave the app with the FAQ and contact
        // addresses, in that order, and the third opens settings.
        for (int row = 0; row < 3; row++) {
            menu.findViewHolderForAdapterPosition(row).itemView.performClick();
            host.run(300);
        }
        assertEquals(Global.faqURL, host.leftApp.get(0).getDataString());
        assertEquals(Global.contactURL, host.leftApp.get(1).getDataString());
        // host.top serves as the check that settings ended on top.
        host.top(SettingsActivity.class);
    }

    @Test
    public void aLostDeviceGoesBackToTheStartAndBackDisconnects() {
        Host host = App.host();
        StandInGarden garden = App.garden();
        App.connected(host, garden);
        // Once the device is out of range and 1000 ms have passed, the app is back at the starter
        // screen.
        garden.outOfRange();
        host.run(1000);
        host.top(StarterActivity.class);

        // A fresh host reconnects the same StandInGarden, so that back is pressed from the main
        // screen.
        host = App.host();
        App.connected(host, garden);
        host.back();
        // Back on the main screen ends the connection, not only the screen.
        assertFalse(garden.isConnected());
    }
}
