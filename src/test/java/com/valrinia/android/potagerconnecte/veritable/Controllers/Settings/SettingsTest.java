/*
 * Shared helpers and one test for the settings screen. settings connects a StandInGarden, saves
 * further gardens and opens settings from the drawer menu. row finds a list row by its shown
 * title, and tap clicks that row and runs the app. GardenSettingsTest builds on these helpers. The
 * test checks the about text, which garden row is highlighted, the legal link and connecting
 * another garden.
 */
package com.valrinia.android.potagerconnecte.veritable.Controllers.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valrinia.android.potagerconnecte.veritable.App;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Main.MainActivity;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Scan.ScanActivity;
import com.valrinia.android.potagerconnecte.veritable.R;
import com.valrinia.android.potagerconnecte.veritable.stubs.Host;
import com.valrinia.android.potagerconnecte.veritable.stubs.StandInGarden;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /** Taps the row of a RecyclerView that shows the given text, then runs the app. */
    static Activity tap(Host host, Activity activity, int list, String text) {
        // row gives null instead of throwing, so this message can name the text that was missing.
        View row = row(activity, list, text);
        assertTrue("no row " + text, row != null);
        row.performClick();
        // 300 ms are run after each tap so the resulting screen or dialog is up before the caller
        // looks.
        return host.run(300);
    }

    static View row(Activity activity, int list, String text) {
        RecyclerView recycler = activity.findViewById(list);
        // Only children attached to the RecyclerView are searched, so a row scrolled out of view
        // is not found.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View child = recycler.getChildAt(i);
            // A row may be the title TextView itself, or a cell that holds either the settings
            // title or the drawer title, which lets one helper serve both lists.
            TextView title = child instanceof TextView ? (TextView) child : null;
            if (title == null) {
                title = child.findViewById(R.id.cell_settings_title_text_view);
                if (title == null) title = child.findViewById(R.id.cell_menu_item_title_text_view);
            }
            // The text must match exactly, case included, and the first match is returned.
            if (title != null && text.equals(title.getText().toString())) return child;
        }
        return null;
    }

    /** Connects the stand-in, saves the other gardens (name, device name, address), opens settings from the drawer. */
    static SettingsActivity settings(Host host, StandInGarden garden, String... others) {
        MainActivity main = App.connected(host, garden);
        // others are read three at a time as name, device name and address. With four values, i =
        // 3 reads index 4 and throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < others.length; i += 3) App.saveGarden(others[i], others[i + 1], others[i + 2]);
        // Settings are reached through the drawer row labelled with burger_settings.
        tap(host, main, R.id.main_menu_recycler_view, main.getString(R.string.burger_settings));
        return host.top(SettingsActivity.class);
    }

    @Test
    public void settingsShowAboutGardensAndLegalAndConnectAnother() {
        Host host = App.host();
        StandInGarden garden = App.garden();
        SettingsActivity settings = settings(host, garden, "AUTRE", "VERITABLE00000002", "C4:64:E3:00:00:02");

        assertEquals("V 1.0 - DB 34\n" + settings.getString(R.string.screen_settings_copyright),
                ((TextView) settings.findViewById(R.id.aboutTextView)).getText().toString());
        int selected = settings.getColor(R.color.settingsSelectedItem);
        // Only the connected garden's row uses the selected colour.
        assertEquals(selected, ((ColorDrawable) row(settings, R.id.settings_list_recycler_view, "MON POTAGER").getBackground()).getColor());
        assertNotEquals(selected, ((ColorDrawable) row(settings, R.id.settings_list_recycler_view, "AUTRE").getBackground()).getColor());

        tap(host, settings, R.id.settings_list_recycler_view, settings.getString(R.string.screen_settings_legal));
        // The legal page is the last intent to leave the app.
        Intent legal = host.leftApp.get(host.leftApp.size() - 1);
        assertEquals(Intent.ACTION_VIEW, legal.getAction());
        assertEquals(settings.getString(R.string.url_legal), legal.getDataString());

        tap(host, settings, R.id.settings_list_recycler_view, settings.getString(R.string.screen_settings_connect_other_garden));
        // The confirmation names the garden that is connected now.
        assertTrue(host.dialogMessage().contains("MON POTAGER"));
        host.click(DialogInterface.BUTTON_POSITIVE);
        // The 3000 ms let the disconnect finish at the scan.
        host.run(3000);
        assertFalse(garden.isConnected());
        host.top(ScanActivity.class);
    }
}
