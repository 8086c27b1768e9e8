/*
 * Drives the starter screen through the Host from App. Launching the splash screen and letting
 * 3000 ms pass yields the StarterActivity, whose buttons are clicked before the host runs again
 * and the test checks where the app went. One case follows the normal path to the scan screen. The
 * other turns the Bluetooth adapter off and refuses the enable request, then checks the dialog
 * that is shown.
 */
package com.valrinia.android.potagerconnecte.veritable.Controllers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;

import com.valrinia.android.potagerconnecte.veritable.App;
import com.valrinia.android.potagerconnecte.veritable.Classes.Global;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Scan.ScanActivity;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Splash.SplashscreenActivity;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Starter.StarterActivity;
import com.valrinia.android.potagerconnecte.veritable.R;
import com.valrinia.android.potagerconnecte.veritable.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StarterTest {
    @Test
    public void connectLeadsToTheScanAndFirstStepOpensTheVideo() {
        Host host = App.host();
        StarterActivity starter = (StarterActivity) host.launch(SplashscreenActivity.class, 3000);

        starter.findViewById(R.id.starter_first_step_button).performClick();
        host.run(100);
        // The first-step button leaves the app, and the first intent the host records must carry
        // the video address as its data.
        assertEquals(Global.videoUrl, host.leftApp.get(0).getDataString());
        starter.findViewById(R.id.starter_connect_button).performClick();
        host.run(500);
        host.top(ScanActivity.class);
    }

    @Test
    public void bluetoothOffIsAskedForAndARefusalShowsItsMessage() {
        Host host = App.host();
        StarterActivity starter = (StarterActivity) host.launch(SplashscreenActivity.class, 3000);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // This is set before the click so that the host answers the enable request with a refusal.
        host.refuseBluetooth = true;

        starter.findViewById(R.id.starter_connect_button).performClick();
        host.run(500);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.common_ble_no_service), host.dialogMessage());
        host.click(DialogInterface.BUTTON_POSITIVE);
        // Once the dialog is acknowledged, the starter stays on top and no scan screen is opened.
        host.top(StarterActivity.class);
    }
}
