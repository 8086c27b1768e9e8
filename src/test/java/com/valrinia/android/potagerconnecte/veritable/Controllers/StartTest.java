/*
 * Covers the app's start from the splash screen: the first install of the catalogue, where one
 * saved garden or two saved gardens lead, and each refusal of Bluetooth or location access. Each
 * case uses a fresh App.host() and sets the device state before the splash is launched. The
 * refused helper confirms a refusal's message and checks that the app falls back to the starter.
 */
package com.valrinia.android.potagerconnecte.veritable.Controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.provider.Settings;

import com.valrinia.android.potagerconnecte.veritable.App;
import com.valrinia.android.potagerconnecte.veritable.Classes.Global;
import com.valrinia.android.potagerconnecte.veritable.Classes.Tools;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Connect.ConnectActivity;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Main.MainActivity;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Scan.ScanActivity;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Splash.SplashscreenActivity;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Starter.StarterActivity;
import com.valrinia.android.potagerconnecte.veritable.Managers.DataManager2;
import com.valrinia.android.potagerconnecte.veritable.R;
import com.valrinia.android.potagerconnecte.veritable.stubs.Host;
import com.valrinia.android.potagerconnecte.veritable.stubs.StandInGarden;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstStartInstallsTheDatabaseAndOpensTheStarter() {
        Host host = App.host();
        // An earlier install stopped after making the folder, before recording the version.
        assertTrue(Tools.getDatabaseDirectory(RuntimeEnvironment.getApplication(), 34).mkdir());
        host.launch(SplashscreenActivity.class, 3000);

        host.top(StarterActivity.class);
        File database = Tools.getDatabaseDirectory(RuntimeEnvironment.getApplication(), 34);
        // The file is looked for in the same folder the test made, so a folder that is already
        // there must not stop it from being written.
        assertTrue(new File(database, "Database.xml").exists());
        assertEquals(34, Global.getLocalDatabaseVersion(RuntimeEnvironment.getApplication()));
        assertEquals(3, DataManager2.getInstance().getFamiliesArray().size());
        assertEquals(6, DataManager2.getInstance().getVegetables().size());
    }

    @Test
    public void oneSavedGardenIsFoundByNameAndConnected() {
        Host host = App.host();
        StandInGarden garden = App.garden();
        // The garden is saved under its device name and address, which lets it be matched when it
        // advertises.
        App.saveGarden("MON POTAGER", garden.name, garden.address);
        garden.inRange();

        // 2500 ms is enough for the splash to find the one saved garden and pass it to
        // ConnectActivity.
        host.launch(SplashscreenActivity.class, 2500);
        ConnectActivity connect = host.top(ConnectActivity.class);
        // request is 2 on this path, while a tap in the scan list gives 1.
        assertEquals(2, connect.getIntent().getIntExtra("request", 0));

        // The 6000 ms let the connection finish and the main screen open.
        host.run(6000);
        host.top(MainActivity.class);
        assertTrue(garden.isConnected());
        assertEquals("MON POTAGER", DataManager2.getInstance().getCurrentGarden().getName());
    }

    @Test
    public void twoSavedGardensOpenTheScan() {
        Host host = App.host();
        App.saveGarden("UN", "VERITABLE00000001", "C4:64:E3:00:00:01");
        // Nothing is put in range, and with two saved gardens the start goes to the scan instead
        // of connecting either one.
        App.saveGarden("DEUX", "VERITABLE00000002", "C4:64:E3:00:00:02");

        host.launch(SplashscreenActivity.class, 3000);
        host.top(ScanActivity.class);
    }

    @Test
    public void eachRefusalShowsItsMessageThenTheStarter() {
        Application app = RuntimeEnvironment.getApplication();
        Host host = App.host();
        // Four cases run in a row, each on a new host: scan permission denied, Bluetooth off with
        // enabling refused, location off, and location permissions denied.
        host.refusedPermissions.add(Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        host.launch(SplashscreenActivity.class, 1000);
        refused(host, R.string.common_ble_no_authorization);

        host = App.host();
        // Bluetooth is off on the shadow adapter and the host refuses to enable it, so the
        // no-service message follows.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        host.refuseBluetooth = true;
        host.launch(SplashscreenActivity.class, 1000);
        refused(host, R.string.common_ble_no_service);

        host = App.host();
        // With location off, the refusal also sends the user to the location settings screen,
        // which is the first intent in leftApp.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        host.launch(SplashscreenActivity.class, 1000);
        refused(host, R.string.common_gps_no_service);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, host.leftApp.get(0).getAction());

        host = App.host();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        // Fine and coarse location are both refused. The app first explains why it asks, and the
        // refusal message shows only after that dialog is confirmed.
        host.refusedPermissions.addAll(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION));
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        host.launch(SplashscreenActivity.class, 3000);
        assertEquals(app.getString(R.string.common_gps_authorization), host.dialogMessage());
        host.click(DialogInterface.BUTTON_POSITIVE);
        refused(host, R.string.common_gps_no_authorization);
    }

    /**
     * Checks the message, confirms it, runs the app for 500 ms and expects the starter on top.
     */
    private static void refused(Host host, int message) {
        assertEquals(RuntimeEnvironment.getApplication().getString(message), host.dialogMessage());
        host.click(DialogInterface.BUTTON_POSITIVE);
        host.run(500);
        host.top(StarterActivity.class);
    }
}
