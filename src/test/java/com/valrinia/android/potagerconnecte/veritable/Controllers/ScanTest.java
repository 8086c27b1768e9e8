/*
 * Checks the device scan reached from the splash screen. It covers which advertising devices are
 * listed and under what name, how the list reacts to the disconnection broadcast, what a tap hands
 * to the connect screen, and the not-found message when nothing is in range. Devices are put in
 * range through StandInGarden before the splash is launched, and 3000 ms gives the splash time to
 * hand over to the scan.
 */
package com.valrinia.android.potagerconnecte.veritable.Controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.valrinia.android.potagerconnecte.veritable.App;
import com.valrinia.android.potagerconnecte.veritable.Classes.ScanDevice;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Connect.ConnectActivity;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Scan.ScanActivity;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Splash.SplashscreenActivity;
import com.valrinia.android.potagerconnecte.veritable.R;
import com.valrinia.android.potagerconnecte.veritable.stubs.Host;
import com.valrinia.android.potagerconnecte.veritable.stubs.StandInGarden;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    @Test
    public void eachGardenIsListedOnceAKnownOneUnderItsSavedNameAndATapReturnsIt() {
        Host host = App.host();
        StandInGarden known = App.garden();
        // Two saved gardens send the start to the scan rather than straight to connecting; AUTRE
        // is saved but never put in range.
        App.saveGarden("MON POTAGER", known.name, known.address);
        App.saveGarden("AUTRE", "VERITABLE00000002", "C4:64:E3:00:00:02");
        // The known garden advertises twice but must appear once, and "LAMPE" is left out, which
        // gives the count of 2 below.
        known.inRange().inRange();
        new StandInGarden("VERITABLE00000009", "C4:64:E3:00:00:09").inRange();
        new StandInGarden("LAMPE", "C4:64:E3:00:00:10").inRange();

        RecyclerView devices = host.launch(SplashscreenActivity.class, 3000).findViewById(R.id.devicesRecyclerView);

        assertEquals(2, devices.getAdapter().getItemCount());
        // A saved garden shows its saved name instead of its device name, and only its card gets a
        // background. The new garden at position 1 shows its device name and has no background.
        assertEquals("MON POTAGER", name(devices, 0));
        assertNotNull(devices.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.deviceCardView).getBackground());
        assertEquals("VERITABLE00000009", name(devices, 1));
        assertNull(devices.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.deviceCardView).getBackground());

        // A disconnection empties the list and rescans: the grid is redrawn before anything is found again.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.potager.veritable.android.GardenManager.012"));
        // Only one queued main-thread task runs here, so the list is seen emptied before the
        // rescan finds the devices again.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(0, devices.getAdapter().getItemCount());
        assertTrue(devices.isLayoutRequested());
        host.run(100);
        assertEquals(2, devices.getAdapter().getItemCount());

        devices.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.deviceCardView).performClick();
        // Tapping the unsaved garden's card starts ConnectActivity, which is the activity host.run
        // returns.
        ConnectActivity connect = (ConnectActivity) host.run(100);
        ScanDevice device = connect.getIntent().getParcelableExtra("device");
        assertEquals("C4:64:E3:00:00:09", device.getAddress());
        // The scanned device travels as a Parcelable extra. request is 1 for a pick from the scan,
        // while StartTest sees 2 when its one saved garden is connected without the scan.
        assertEquals(1, connect.getIntent().getIntExtra("request", 0));
    }

    @Test
    public void withNoGardenInRangeNotFoundShowsAfter15Seconds() throws InterruptedException {
        Host host = App.host();
        App.saveGarden("UN", "VERITABLE00000001", "C4:64:E3:00:00:01");
        App.saveGarden("DEUX", "VERITABLE00000002", "C4:64:E3:00:00:02");
        // Neither saved garden is put in range, so the scan finds nothing.
        host.launch(SplashscreenActivity.class, 3000);
        host.top(ScanActivity.class);

        // This waits in real time, 500 ms past the 15 seconds; host.run(100) then lets the app
        // show its dialog.
        Thread.sleep(15500);
        host.run(100);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.screen_scan_message_not_found), host.dialogMessage());
    }

    /**
     * Reads the name shown at an adapter position. findViewHolderForAdapterPosition gives null for
     * a position that is not laid out, which ends in a NullPointerException here.
     */
    private static String name(RecyclerView devices, int position) {
        return ((TextView) devices.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.deviceNameTextView)).getText().toString();
    }
}
