/*
 * Tests the settings page of a single garden, reached from settings with a StandInGarden connected
 * as "MON POTAGER" and a second garden "AUTRE" saved. The helpers open that page by row name,
 * press a row only when it is visible, find the text field inside a dialog, and reload the stored
 * gardens to check what was written. The tests cover renaming, the version dialog and its error,
 * moving the connection to another garden, a garden marked fake, disconnecting, and deleting a
 * garden other than the connected one.
 */
package com.valrinia.android.potagerconnecte.veritable.Controllers.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.valrinia.android.potagerconnecte.veritable.App;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Main.MainActivity;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Scan.ScanActivity;
import com.valrinia.android.potagerconnecte.veritable.Managers.DataManager2;
import com.valrinia.android.potagerconnecte.veritable.Models.VPGarden2;
import com.valrinia.android.potagerconnecte.veritable.R;
import com.valrinia.android.potagerconnecte.veritable.stubs.Host;
import com.valrinia.android.potagerconnecte.veritable.stubs.StandInGarden;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GardenSettingsTest {
    /**
     * The device name and address of the second saved garden; the rename test also puts a
     * StandInGarden with these values in range.
     */
    private static final String OTHER_NAME = "VERITABLE00000002", OTHER_ADDRESS = "C4:64:E3:00:00:02";

    /** From the connected app with a second garden saved, the settings page of the named garden. */
    private static KitchenGardenSettingsActivity gardenSettings(Host host, StandInGarden garden, String name) {
        // AUTRE goes to SettingsTest.settings as one triple of name, device name and address.
        SettingsActivity settings = SettingsTest.settings(host, garden, "AUTRE", OTHER_NAME, OTHER_ADDRESS);
        SettingsTest.tap(host, settings, R.id.settings_list_recycler_view, name);
        return host.top(KitchenGardenSettingsActivity.class);
    }

    private static Activity press(Host host, Activity activity, int row) {
        // performClick fires on a hidden row too, so the row has to be visible to count as
        // offered.
        assertEquals(View.VISIBLE, activity.findViewById(row).getVisibility());
        activity.findViewById(row).performClick();
        return host.run(100);
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        // The search is depth-first in child order: the first EditText found anywhere under the
        // view wins, and null means none was found.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static VPGarden2 stored(String name) {
        // Stored gardens are reloaded first, so the search sees what was saved and not only the
        // objects in memory. The first garden with that exact name is returned, or null if there
        // is none.
        DataManager2.getInstance().loadGardens(RuntimeEnvironment.getApplication());
        for (VPGarden2 garden : DataManager2.getInstance().getGardens()) {
            if (garden.getName().equals(name)) return garden;
        }
        return null;
    }

    @Test
    public void renameShowsVersionAndConnectsThisGardenInstead() {
        Host host = App.host();
        StandInGarden garden = App.garden();
        // The other garden is in range before the page opens, so the connect at the end can reach
        // it.
        StandInGarden other = new StandInGarden(OTHER_NAME, OTHER_ADDRESS).inRange();
        KitchenGardenSettingsActivity page = gardenSettings(host, garden, "MON POTAGER");
        // The connected garden's own page offers no connect row.
        assertEquals(View.GONE, page.findViewById(R.id.connectLinearLayout).getVisibility());

        press(host, page, R.id.renameLinearLayout);
        // The rename field is found by searching the views of the dialog's window.
        editText(host.dialog().getWindow().getDecorView()).setText("jardin");
        host.click(DialogInterface.BUTTON_POSITIVE);
        // The name is typed in lower case and comes back in upper case in the title.
        assertEquals("JARDIN", page.getSupportActionBar().getTitle().toString());

        press(host, page, R.id.versionLinearLayout);
        // 3.7 is the version the connected StandInGarden reports in this test, and it replaces {0}
        // in the message.
        assertEquals(page.getString(R.string.dialog_version_message).replace("{0}", "3.7"), host.dialogMessage());
        host.click(DialogInterface.BUTTON_POSITIVE);
        // Back from the page returns to the settings list.
        host.back();

        SettingsActivity settings = host.top(SettingsActivity.class);
        SettingsTest.tap(host, settings, R.id.settings_list_recycler_view, "AUTRE");
        page = host.top(KitchenGardenSettingsActivity.class);
        // A garden that is not connected hides the disconnect row instead.
        assertEquals(View.GONE, page.findViewById(R.id.disconnectLinearLayout).getVisibility());
        press(host, page, R.id.connectLinearLayout);
        assertEquals(page.getString(R.string.dialog_connect_message).replace("{0}", "AUTRE"), host.dialogMessage());
        assertEquals(page.getString(R.string.dialog_connect_action),
                ((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        host.click(DialogInterface.BUTTON_POSITIVE);
        // The 9000 ms give the old connection time to close and the new one time to open before
        // the checks.
        host.run(9000);

        host.top(MainActivity.class);
        assertFalse(garden.isConnected());
        assertTrue(other.isConnected());
        assertEquals("AUTRE", DataManager2.getInstance().getCurrentGarden().getName());
        // The renamed garden keeps its device address in storage.
        assertEquals(garden.address, stored("JARDIN").getDeviceMac());
    }

    @Test
    public void connectingAFakeGardenClosesTheRealOneConnected() {
        Host host = App.host();
        StandInGarden garden = App.garden();
        KitchenGardenSettingsActivity page = gardenSettings(host, garden, "AUTRE");
        // AUTRE is marked fake through the id its page was opened with.
        DataManager2.getInstance().getGardenById(page.getIntent().getStringExtra(KitchenGardenSettingsActivity.GARDEN_ID)).setFake(true);

        press(host, page, R.id.connectLinearLayout);
        host.click(DialogInterface.BUTTON_POSITIVE);
        // This is checked right after the confirm, with no host.run in between.
        assertFalse(garden.isConnected());
    }

    @Test
    public void disconnectLeavesTheGardenForTheStart() {
        Host host = App.host();
        StandInGarden garden = App.garden();
        KitchenGardenSettingsActivity page = gardenSettings(host, garden, "MON POTAGER");

        press(host, page, R.id.disconnectLinearLayout);
        host.click(DialogInterface.BUTTON_POSITIVE);
        // After 3000 ms the app ends at the scan rather than the starter.
        host.run(3000);
        assertFalse(garden.isConnected());
        host.top(ScanActivity.class);
    }

    @Test
    public void deleteRemovesTheGardenFromTheStore() {
        Host host = App.host();
        StandInGarden garden = App.garden();
        KitchenGardenSettingsActivity page = gardenSettings(host, garden, "AUTRE");

        press(host, page, R.id.deleteLinearLayout);
        host.click(DialogInterface.BUTTON_POSITIVE);
        host.run(3000);
        // Deleting one entry leaves the other stored entry in place, address included.
        assertNull(stored("AUTRE"));
        assertEquals(App.ADDRESS, stored("MON POTAGER").getDeviceMac());
        // The garden connected is another one: it stays connected.
        assertTrue(garden.isConnected());
        // The app returns to the settings list rather than leaving it.
        host.top(SettingsActivity.class);
    }

    @Test
    public void aVersionNotReadShowsItsErrorMessage() {
        Host host = App.host();
        StandInGarden garden = App.garden();
        // A VERSIONS value of a single byte is one the app cannot turn into a version, which
        // brings up the error message.
        garden.set(StandInGarden.VERSIONS, new byte[] {3});
        KitchenGardenSettingsActivity page = gardenSettings(host, garden, "MON POTAGER");

        press(host, page, R.id.versionLinearLayout);
        assertEquals(page.getString(R.string.dialog_version_error_message), host.dialogMessage());
    }
}
