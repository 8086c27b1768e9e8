/*
 * Exercises the GardenManager singleton against a StandInGarden whose answers arrive as the Host's
 * clock runs. A request returns true when it is accepted, and its result lands in the manager's
 * current fields only after host.run lets the device reply. Each test reaches a connected manager
 * through App.connected or the linked helper. It then checks the byte layouts of the date and the
 * running cycle, the status and mode flags, and that the request queue keeps working across
 * unsendable jobs, reconnects, lost links and refused reads.
 */
package com.valrinia.android.potagerconnecte.veritable.Managers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valrinia.android.potagerconnecte.veritable.App;
import com.valrinia.android.potagerconnecte.veritable.stubs.Host;
import com.valrinia.android.potagerconnecte.veritable.stubs.StandInGarden;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class GardenManagerTest {
    /** The running cycle the app reads back when the device holds these 3-byte entries (minute, hour, power). */
    private static String cycle(Host host, StandInGarden garden, int... entries) {
        // There is room for forty 3-byte entries. Unused bytes stay 0xFF, so an empty argument
        // list gives a buffer with no entry at all.
        byte[] bytes = new byte[120];
        Arrays.fill(bytes, (byte) 0xFF);
        for (int i = 0; i < entries.length; i++) bytes[i] = (byte) entries[i];
        garden.set(StandInGarden.RUNNING_CYCLE, bytes);
        GardenManager manager = GardenManager.getInstance();
        assertTrue(manager.readRunningCycle());
        host.run(100);
        return manager.currentRunningCycleStart.toHourMinuteString() + "-" + manager.currentRunningCycleEnd.toHourMinuteString();
    }

    /** The manager linked to the garden, without the app's screens. */
    private static GardenManager linked(Host host, StandInGarden garden) {
        // inRange comes before connect so the device can be reached. The 1500 ms run covers
        // connecting and service discovery before isConnected is checked.
        garden.inRange();
        GardenManager manager = GardenManager.getInstance();
        manager.start(RuntimeEnvironment.getApplication());
        assertTrue(manager.connect(App.ADDRESS));
        host.run(1500);
        assertTrue(manager.isConnected());
        return manager;
    }

    @Test
    public void dateAndRunningCycleBytesGoThroughTheDevice() {
        Host host = App.host();
        StandInGarden garden = App.garden();
        App.connected(host, garden);
        GardenManager manager = GardenManager.getInstance();

        assertTrue(manager.writeDate(new GregorianCalendar(2024, Calendar.DECEMBER, 31, 23, 58, 7).getTime()));
        host.run(100);
        // The date is written as ten bytes: the year low byte first (0xE8, 0x07 is 0x07E8), then
        // the month counted from 1, the day, hour, minute and second, and three zero bytes.
        assertArrayEquals(new byte[] {(byte) 0xE8, 0x07, 12, 31, 23, 58, 7, 0, 0, 0}, garden.value(StandInGarden.DATE));
        // Reading reverses that layout: 0xD0, 0x07 is the year 2000, and month byte 2 must come
        // out as Calendar's zero-based FEBRUARY.
        garden.set(StandInGarden.DATE, new byte[] {(byte) 0xD0, 0x07, 2, 29, 6, 5, 4, 0, 0, 0});
        assertTrue(manager.readDate());
        host.run(100);
        Calendar read = Calendar.getInstance();
        read.setTime(manager.currentDate);
        assertEquals(2000, read.get(Calendar.YEAR));
        assertEquals(Calendar.FEBRUARY, read.get(Calendar.MONTH));
        assertEquals(29, read.get(Calendar.DAY_OF_MONTH));
        assertEquals(6, read.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, read.get(Calendar.MINUTE));
        assertEquals(4, read.get(Calendar.SECOND));

        // The start is the entry where power rises from 0 and the end is the entry where it falls
        // to 0. In the third case 00:00 is already lit, so the cycle starts at 22:00, after the
        // 06:00 entry at power 0, and ends at 06:00.
        assertEquals("07:15-19:45", cycle(host, garden, 15, 7, 40, 0, 9, 100, 0, 18, 40, 45, 19, 0));
        assertEquals("06:00-22:00", cycle(host, garden, 0, 0, 0, 0, 6, 100, 0, 22, 0));
        assertEquals("22:00-06:00", cycle(host, garden, 0, 0, 100, 0, 6, 0, 0, 22, 100));
        // Bad bytes (no entry, one entry, no end without light) fall back to 9:00-21:00.
        for (int[] bad : new int[][] {{}, {0, 6, 100}, {0, 6, 100, 0, 22, 50}}) {
            // Reading a valid cycle first makes each bad case start from 22:00-06:00, so the
            // 09:00-21:00 result cannot be left over from an earlier read.
            assertEquals("22:00-06:00", cycle(host, garden, 0, 0, 100, 0, 6, 0, 0, 22, 100));
            assertEquals("09:00-21:00", cycle(host, garden, bad));
        }
    }

    @Test
    public void statusAndModeBitsFollowTheDevice() {
        Host host = App.host();
        StandInGarden garden = App.garden();
        App.connected(host, garden);
        GardenManager manager = GardenManager.getInstance();
        // After App.connected, power, water and short usage are set, automatic mode is off and the
        // light mode is 1.
        assertEquals(Arrays.asList(true, true, true, false, 1), Arrays.asList(manager.isPowerOn(), manager.hasWater(),
                manager.hasShortUsage(), manager.isAutoMode(), manager.lightMode()));

        // status takes a bit mask, so setting only WATER clears power and short usage. Mode byte 2
        // yields automatic mode, performance mode and light mode 2.
        garden.status(StandInGarden.WATER);
        garden.set(StandInGarden.CONFIG_MODE, new byte[] {2});
        manager.readStatus();
        manager.readConfigMode();
        host.run(100);
        assertEquals(Arrays.asList(false, true, false, true, 2), Arrays.asList(manager.isPowerOn(), manager.hasWater(),
                manager.hasShortUsage(), manager.isAutoMode(), manager.lightMode()));
        assertEquals(true, manager.isPerformanceMode());

        garden.status(StandInGarden.POWER | StandInGarden.SHORT_USAGE);
        manager.readStatus();
        host.run(100);
        assertEquals(Arrays.asList(true, false, true), Arrays.asList(manager.isPowerOn(), manager.hasWater(), manager.hasShortUsage()));
    }

    @Test
    public void aJobThatCannotBeSentDoesNotStallTheQueue() {
        Host host = App.host();
        App.garden().inRange();
        GardenManager manager = GardenManager.getInstance();
        manager.start(RuntimeEnvironment.getApplication());
        assertTrue(manager.connect(App.ADDRESS));
        // Before the services are discovered, a read cannot be sent.
        assertTrue(manager.readStatus());
        assertNull(manager.currentStatus);
        host.run(1500);
        assertTrue(manager.isConnected());
        // The version read completes only if the unsendable status job no longer blocks the queue.
        assertTrue(manager.readVersion());
        host.run(100);
        assertEquals(Byte.valueOf((byte) 3), manager.currentHardwareVersion);
        assertEquals(Byte.valueOf((byte) 7), manager.currentSoftwareVersion);
    }

    @Test
    public void connectingAgainWhileLinkedKeepsTheNewLink() {
        Host host = App.host();
        GardenManager manager = linked(host, App.garden());
        // The old link's disconnect arrives after the new connection has started.
        assertTrue(manager.connect(App.ADDRESS));
        // The version read after this shows the late disconnect of the first link did not undo the
        // second.
        host.run(1500);
        assertTrue(manager.readVersion());
        host.run(100);
        assertEquals(Byte.valueOf((byte) 3), manager.currentHardwareVersion);
    }

    @Test
    public void connectingTwiceLeavesOneClientOpen() {
        Host host = App.host();
        StandInGarden garden = App.garden().inRange();
        GardenManager manager = GardenManager.getInstance();
        manager.start(RuntimeEnvironment.getApplication());
        assertTrue(manager.connect(App.ADDRESS));
        // Again, before the first link is up.
        assertTrue(manager.connect(App.ADDRESS));
        host.run(1500);
        // Only one client may remain open after the two connects.
        assertEquals(1, garden.openClients());
    }

    @Test
    public void aLinkLostWithAReadPendingLeavesTheNextLinkWorking() {
        Host host = App.host();
        StandInGarden garden = App.garden();
        GardenManager manager = linked(host, garden);
        assertTrue(manager.readVersion());
        // The link drops while the version read is still waiting, so no version is stored.
        garden.outOfRange();
        host.run(100);
        assertNull(manager.currentHardwareVersion);
        // The second link must serve a version read, so the read left pending by the lost link
        // must not hold the queue.
        manager = linked(host, garden);
        assertTrue(manager.readVersion());
        host.run(100);
        assertEquals(Byte.valueOf((byte) 3), manager.currentHardwareVersion);
    }

    @Test
    public void aReadFailingBeforeAnyValueReleasesTheQueue() {
        Host host = App.host();
        StandInGarden garden = App.garden();
        GardenManager manager = linked(host, garden);
        // The device refuses version reads, so that read fails before any value arrives. The
        // status read queued behind it must still run, as isPowerOn shows.
        garden.refuseRead(StandInGarden.VERSIONS);
        assertTrue(manager.readVersion());
        assertTrue(manager.readStatus());
        host.run(100);
        assertNull(manager.currentHardwareVersion);
        assertEquals(true, manager.isPowerOn());
    }
}
