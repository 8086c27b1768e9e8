package com.valrinia.android.potagerconnecte.veritable.Controllers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;

import com.valrinia.android.potagerconnecte.veritable.App;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Connect.ConnectActivity;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Main.MainActivity;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Splash.SplashscreenActivity;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Starter.StarterActivity;
import com.valrinia.android.potagerconnecte.veritable.Managers.DataManager2;
import com.valrinia.android.potagerconnecte.veritable.Models.VPGarden2;
import com.valrinia.android.potagerconnecte.veritable.Models.VPSlotData2;
import com.valrinia.android.potagerconnecte.veritable.R;
import com.valrinia.android.potagerconnecte.veritable.stubs.Host;
import com.valrinia.android.potagerconnecte.veritable.stubs.StandInGarden;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    @Test
    public void aNewGardenIsSavedMadeCurrentAndSetUp() {
        Host host = App.host();
        StandInGarden garden = App.garden();
        // The plant is dated ten days back so that the planting date is in the past whenever the
        // test runs.
        int[] planted = App.daysAgo(10);
        garden.planted(1, "VRT-TOMCER-0001", planted[0], planted[1], planted[2]).set(StandInGarden.VALIDATION_KEY, new byte[] {9, 9, 9, 9});

        connectFromStarter(host, garden);
        host.top(MainActivity.class);

        // The gardens are reloaded from storage, so the asserts below check what was written and
        // not only the in-memory list.
        DataManager2.getInstance().loadGardens(RuntimeEnvironment.getApplication());
        VPGarden2 saved = DataManager2.getInstance().getGardens().get(0);
        assertEquals(garden.name, saved.getDeviceName());
        assertEquals(garden.name, DataManager2.getInstance().getCurrentGarden().getDeviceName());
        VPSlotData2 slot = saved.getSlots().get(1);
        assertEquals(2, slot.getStatus());
        assertEquals("VRT-TOMCER-0001", DataManager2.getInstance().getVegetableById(slot.getVegetableID()).getArticleCode());
        // Slot 0 was not planted on the board, and its status differs from that of the planted
        // slot 1.
        assertEquals(1, saved.getSlots().get(0).getStatus());

        assertArrayEquals(new byte[4], garden.value(StandInGarden.VALIDATION_KEY));
        assertArrayEquals(new byte[] {0x78, 0x05, (byte) 0xBC, 0x02}, garden.value(StandInGarden.LIGHT_LEVEL));
        byte[] date = garden.value(StandInGarden.DATE);
        // The year is read little-endian from the first two bytes. The low byte is masked because
        // Java bytes are signed, and a value of 0x80 or more would otherwise turn negative and
        // spoil the OR.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), (date[0] & 0xFF) | (date[1] << 8));
        // Calendar months start at 0, while the board's month byte holds 1 to 12.
        assertEquals(Calendar.getInstance().get(Calendar.MONTH) + 1, date[2]);
    }

    @Test
    public void aLockedGardenIsRefusedAndDisconnected() {
        Host host = App.host();
        StandInGarden garden = App.garden().lock();

        connectFromStarter(host, garden);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.screen_connection_message_error_device_locked), host.dialogMessage());
        host.click(DialogInterface.BUTTON_POSITIVE);
        // Once OK is pressed, the test waits before checking that the board was disconnected, that
        // no garden was saved and that the Starter screen is back.
        host.run(3000);

        assertFalse(garden.isConnected());
        assertTrue(DataManager2.getInstance().getGardens().isEmpty());
        host.top(StarterActivity.class);
    }

    @Test
    public void aWrongDeviceShowsItsMessage() {
        Host host = App.host();
        StandInGarden garden = App.garden().wrongDevice();

        connectFromStarter(host, garden);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.screen_connection_message_error_bad_device), host.dialogMessage());
        host.click(DialogInterface.BUTTON_POSITIVE);
        host.run(500);
        host.top(StarterActivity.class);
    }

    @Test
    public void aLostDeviceShowsItsMessage() {
        Host host = App.host();
        StandInGarden garden = App.garden();
        // A saved garden in range makes the splash go straight to the connection. The board is
        // then taken out of range partway through.
        App.saveGarden("MON POTAGER", garden.name, garden.address);
        garden.inRange();
        host.launch(SplashscreenActivity.class, 5500);
        garden.outOfRange();
        host.run(100);

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.screen_connection_message_error_device_off), host.dialogMessage());
    }

    @Test
    public void backDuringTheScanCancelsItsTimeout() throws Exception {
        Host host = App.host();
        // The board is never put in range, so the scan cannot find it and its timeout timer stays
        // pending.
        App.saveGarden("MON POTAGER", App.DEVICE_NAME, App.ADDRESS);   // out of range
        ConnectActivity connect = (ConnectActivity) host.launch(SplashscreenActivity.class, 3500);
        // The private timer is read by reflection so that its state can be checked after the
        // activity is gone.
        Field field = ConnectActivity.class.getDeclaredField("scanTimeoutTimer");
        field.setAccessible(true);
        Timer timeout = (Timer) field.get(connect);
        host.back();
        assertTrue(connect.isDestroyed());
        try {
            // Timer.schedule throws IllegalStateException once the timer has been cancelled, so a
            // successful schedule means the timeout was never cancelled. The empty task has no
            // effect either way.
            timeout.schedule(new TimerTask() {
                public void run() {
                }
            }, 0);
            fail("the 60 s timeout still runs after the screen is gone");
        }
        catch (IllegalStateException cancelled) {
        }
    }

    /** A new user's way: the Starter's connect button, then a tap on the garden in the scan. */
    private static void connectFromStarter(Host host, StandInGarden garden) {
        garden.inRange();
        // With no saved garden, the splash leads to the Starter screen, whose connect button
        // starts the scan.
        host.launch(SplashscreenActivity.class, 3000).findViewById(R.id.starter_connect_button).performClick();
        RecyclerView devices = host.run(500).findViewById(R.id.devicesRecyclerView);
        devices.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.deviceCardView).performClick();
        host.run(4000);
    }
}
