/*
 * Connects to one garden device over Bluetooth LE and hands the caller RESULT_OK or
 * RESULT_CANCELED. The device comes either directly from the ScanDevice in the intent, or after a
 * scan that matches it by name. GardenManager reports progress through broadcasts, which one
 * receiver handles: a found device leads to connectToDevice, a connection leads to
 * startGardenSession, and a memory read syncs the garden and finishes. A shared main-thread
 * handler spaces these steps one second apart, and a 60-second Timer ends a scan that finds
 * nothing. Fake devices skip both scanning and connecting.
 */
package com.valrinia.android.potagerconnecte.veritable.Controllers.Connect;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrinia.android.potagerconnecte.veritable.Classes.ScanDevice;
import com.valrinia.android.potagerconnecte.veritable.Classes.Tools;
import com.valrinia.android.potagerconnecte.veritable.Managers.DataManager2;
import com.valrinia.android.potagerconnecte.veritable.Managers.GardenManager;
import com.valrinia.android.potagerconnecte.veritable.Models.VPGarden2;
import com.valrinia.android.potagerconnecte.veritable.Models.VPSlotData2;
import com.valrinia.android.potagerconnecte.veritable.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ConnectActivity extends AppCompatActivity {
    private TextView messageTextView;
    private ProgressBar progressBar;
    /**
     * Taken from the intent extra "device". In the scan path its address is filled in only once a
     * scanned device with the same name is found.
     */
    private ScanDevice device;
    /**
     * Created only in the scan path. It is cancelled and nulled when a matching device is found,
     * so the timeout cannot fire after a match.
     */
    private Timer scanTimeoutTimer;
    /**
     * Created with the activity on the main thread, so every runnable posted here runs on the UI
     * thread. onDestroy clears them all at once.
     */
    private final Handler handler = new Handler();

    /**
     * Values the caller puts in the "request" extra. A missing extra reads as REQUEST_UNKNOWN and
     * falls into the cancelling branch.
     */
    public static final int REQUEST_UNKNOWN = 0;
    public static final int REQUEST_DIRECT_CONNECT = 1;
    public static final int REQUEST_SCAN_AND_DIRECT_CONNECT = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_connect);

        messageTextView = findViewById(R.id.messageTextView);
        messageTextView.setVisibility(View.INVISIBLE);

        this.progressBar = this.findViewById(R.id.progressBar);

        // On initialise notre filtre...
        filter.addAction(GardenManager.GM_NOTIFICATION_SCAN_DID_START);
        // onReceive acts only on device found, connect, bad connect, disconnect and memory read.
        // The scan start and stop actions reach it but match no branch.
        filter.addAction(GardenManager.GM_NOTIFICATION_SCAN_DID_STOP);
        filter.addAction(GardenManager.GM_NOTIFICATION_DEVICE_DID_FIND);
        filter.addAction(GardenManager.GM_NOTIFICATION_BAD_DEVICE_DID_CONNECT);
        filter.addAction(GardenManager.GM_NOTIFICATION_DEVICE_DID_CONNECT);
        filter.addAction(GardenManager.GM_NOTIFICATION_DEVICE_DID_DISCONNECT);
        filter.addAction(GardenManager.GM_NOTIFICATION_MEMORY_DID_READ);

        // Picks the flow: direct connect uses the given address at once, while scan-and-connect
        // must first find the device by name to learn its address.
        int request = this.getIntent().getIntExtra("request", REQUEST_UNKNOWN);
        Log.i("BLE", "request = " + request);
        if (request == REQUEST_DIRECT_CONNECT) {
            ScanDevice scanDevice = this.getIntent().getParcelableExtra("device");
            // Without a device there is nothing to connect to, so the caller gets RESULT_CANCELED
            // and onCreate simply returns after finish.
            if (scanDevice == null) {
                this.setResult(Activity.RESULT_CANCELED);
                this.finish();
            }
            else {
                this.device = scanDevice;
                this.connectToDevice();
            }
        }
        else if (request == REQUEST_SCAN_AND_DIRECT_CONNECT) {
            ScanDevice scanDevice = this.getIntent().getParcelableExtra("device");
            if (scanDevice == null) {
                this.setResult(Activity.RESULT_CANCELED);
                this.finish();
            }
            else {
                this.device = scanDevice;
                // The message uses the display name, while matching during the scan uses
                // getDeviceName.
                this.showMessage("Recherche de " + scanDevice.getName() + "...");

                final Runnable scanRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // A fake device has no radio behind it, so the session starts straight
                        // away with no timer and no scan.
                        if (ConnectActivity.this.device.isFake()) {
                            ConnectActivity.this.startGardenSession();
                        }
                        else {
                            ConnectActivity.this.scanTimeoutTimer = new Timer();
                            // Fires after 60000 ms, which is 60 seconds. ScanTimeoutTask runs on
                            // the Timer's own thread.
                            ConnectActivity.this.scanTimeoutTimer.schedule(new ScanTimeoutTask(), 60000);

                            GardenManager.getInstance().startScan();
                        }
                    }
                };

                // Posted on the main thread, so it runs after onCreate has returned and the
                // receiver has been registered in onStart.
                handler.postDelayed(scanRunnable, 1000);
            }
        }
        else {
            this.setResult(Activity.RESULT_CANCELED);
            this.finish();
        }
    }


    @Override
    protected void onStop() {
        super.onStop();

        // Leaving the screen halts any scan still running, and the receiver stops getting
        // GardenManager broadcasts until onStart registers it again.
        GardenManager.getInstance().stopScan();

        // On desenregistre notre BroadcastReceiver
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // On enregistre notre BroadcastReceiver et on lui passe notre filtre
        registerReceiver(broadcastReceiver, filter);
    }

    /**
     * A screen that is gone starts no scan or connection and shows no timeout.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        handler.removeCallbacksAndMessages(null);
        if (scanTimeoutTimer != null) {
            scanTimeoutTimer.cancel();
        }
    }

    //****************************************************************************************
    // Filter
    //****************************************************************************************

    private IntentFilter filter = new IntentFilter();

    //****************************************************************************************
    // BroadcastReceiver
    //****************************************************************************************

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String name;

            Log.i("BLE", "ConnectActivity - BrodcastReceiver");

            if (action.equals(GardenManager.GM_NOTIFICATION_DEVICE_DID_FIND)) {
                // This extra is a BluetoothDevice from the scan, not the ScanDevice that the
                // activity was started with.
                BluetoothDevice remoteDevice = intent.getParcelableExtra("device");
                if (remoteDevice == null) {
                    return;
                }

                name = "";
                // If the Bluetooth permission check fails, name stays empty and no device can
                // match, so the scan can only end by the timeout.
                if (Tools.checkPermissionBLE(ConnectActivity.this)) {
                    name = remoteDevice.getName();
                    Log.i("BLE", "ConnectActivity device name-> " +name);
                }
                if (name != null && name.length() > 0) {
                    // A device counts as the right one only when its advertised name equals the
                    // expected device name exactly. Any other device found keeps the scan going.
                    if (name.equals(ConnectActivity.this.device.getDeviceName())) {
                        GardenManager.getInstance().stopScan();

                        if (ConnectActivity.this.scanTimeoutTimer != null) {
                            ConnectActivity.this.scanTimeoutTimer.cancel();
                            ConnectActivity.this.scanTimeoutTimer.purge();

                            ConnectActivity.this.scanTimeoutTimer = null;
                        }

                        // connectToDevice connects by device.getAddress(), so the address learned
                        // from the scan must be stored before it is called.
                        ConnectActivity.this.device.setAddress(remoteDevice.getAddress());

                        ConnectActivity.this.connectToDevice();
                    }
                }
            }
            else if (action.equals(GardenManager.GM_NOTIFICATION_DEVICE_DID_CONNECT)) {
                Log.i("LABO", "GM_NOTIFICATION_DEVICE_DID_CONNECT");

                // Turns on status notifications and requests a first status read, then waits one
                // second before opening the session.
                GardenManager.getInstance().setStatusNotification(true);
                GardenManager.getInstance().readStatus();

                final Runnable startSessionRunnable = new Runnable() {
                    @Override
                    public void run() {
                        ConnectActivity.this.startGardenSession();
                    }
                };

                handler.postDelayed(startSessionRunnable, 1000);
            }
            else if (action.equals(GardenManager.GM_NOTIFICATION_BAD_DEVICE_DID_CONNECT)) {
                Log.i("LABO", "GM_NOTIFICATION_BAD_DEVICE_DID_CONNECT");

                final Runnable badDeviceRunnable = new Runnable() {
                    @Override
                    public void run() {
                        GardenManager.getInstance().disconnect();

                        ConnectActivity.this.setResult(Activity.RESULT_CANCELED);
                        ConnectActivity.this.finish();
                    }
                };

                // The runnable disconnects and cancels, so a device that connected but was
                // rejected never reaches startGardenSession.
                Tools.showMessage(ConnectActivity.this, null, ConnectActivity.this.getString(R.string.screen_connection_message_error_bad_device), badDeviceRunnable);
            }
            else if (action.equals(GardenManager.GM_NOTIFICATION_DEVICE_DID_DISCONNECT)) {
                Log.i("LABO", "GM_NOTIFICATION_DEVICE_DID_DISCONNECT");

                final Runnable disconnectRunnable = new Runnable() {
                    @Override
                    public void run() {
                        ConnectActivity.this.setResult(Activity.RESULT_CANCELED);
                        ConnectActivity.this.finish();
                    }
                };

                ConnectActivity.this.progressBar.setVisibility(ProgressBar.INVISIBLE);

                // showDisconnect is false only after the locked-device message. In that case the
                // disconnect it caused closes the screen after 2 seconds, without a second dialog.
                if (ConnectActivity.this.showDisconnect) {
                    Tools.showMessage(ConnectActivity.this, null, ConnectActivity.this.getString(R.string.screen_connection_message_error_device_off), disconnectRunnable);
                }
                else {
                    new Handler().postDelayed(disconnectRunnable, 2000);
                }
            }
            else if (action.equals(GardenManager.GM_NOTIFICATION_MEMORY_DID_READ)) {
                // Final step for a real device: startGardenSession's readMemory leads here, and
                // the garden's slots are synced before returning RESULT_OK.
                VPGarden2 currentGarden = DataManager2.getInstance().getCurrentGarden();

                if (currentGarden != null) {
                    boolean success = false;

                    if (GardenManager.getInstance().currentMemory != null) {
                        // A null result means the memory could not be mapped onto slots, so the
                        // slots are left untouched.
                        ArrayList<VPSlotData2> slots = currentGarden.dispatchMemory(GardenManager.getInstance().currentMemory);
                        if (slots != null) {
                            currentGarden.setSlots(slots);

                            DataManager2.getInstance().saveGardens(context);

                            success = true;
                        }
                    }

                    // When the device memory cannot be read into slots, the garden's own values
                    // are written to the device instead, so the two agree afterwards.
                    if (success == false) {
                        // On n'a pas pu "dispatcher" les valeurs des slots, alors on force l'écriture de ces valeurs

                        byte[] values = currentGarden.makeMemoryValues();

                        GardenManager.getInstance().writeMemory(values);

                        Log.i("", "");
                    }
                }

                // Reached even when there is no current garden or the fallback write was used, so
                // RESULT_OK means only that the memory read finished.
                ConnectActivity.this.setResult(Activity.RESULT_OK);
                ConnectActivity.this.finish();
            }
        }
    };

    //****************************************************************************************
    // Fonctionnalités
    //****************************************************************************************

    private Boolean showDisconnect = true;

    @Override
    public void onBackPressed() {
        // The device is disconnected before leaving. Since setResult is never called on this path,
        // the caller gets Android's default RESULT_CANCELED.
        GardenManager.getInstance().disconnect();

        super.onBackPressed();
    }

    private void startGardenSession() {
        Log.i("BLE", "startGardenSession()");
        // Gardens are keyed by device name. A name seen before reuses its saved garden; an unknown
        // name creates a new one, unless the device is locked.
        VPGarden2 garden = DataManager2.getInstance().getGardenByDeviceName(this.device.getDeviceName());
        if (garden == null) {
            // The value is a Boolean that may be null, and only an explicit false blocks the new
            // garden. For example, null passes the check, and a fake device passes whatever the
            // value is.
            Boolean shortUsage = GardenManager.getInstance().hasShortUsage();
            if (!device.isFake() && (shortUsage != null && shortUsage == false)) {
                this.progressBar.setVisibility(ProgressBar.INVISIBLE);

                //show message
                final Runnable messageRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Set before disconnecting, so the disconnect broadcast that follows takes
                        // the silent 2-second path.
                        ConnectActivity.this.showDisconnect = false;
                        GardenManager.getInstance().disconnect();
                    }
                };

                Tools.showMessage(this, null, this.getString(R.string.screen_connection_message_error_device_locked), messageRunnable);
                return;
            }

            garden = new VPGarden2();
            garden.setDeviceName(this.device.getDeviceName());
            garden.setDeviceMac(this.device.getAddress());
            garden.setName(this.device.getName());
            garden.setFake(this.device.isFake());

            // The new garden is only added to the list here; the saveGardens call below is what
            // persists it together with the new last connection date.
            DataManager2.getInstance().getGardens().add(garden);
        }

        Date now = Calendar.getInstance().getTime();
        garden.setLastConnection(now);

        DataManager2.getInstance().saveGardens(this);

        DataManager2.getInstance().setCurrentGarden(garden);

        // The connected message holds a "{0}" placeholder, which is replaced by the garden name.
        this.showMessage(this.getString(R.string.screen_connection_message_connected).replace("{0}", garden.getName()));
        this.progressBar.setVisibility(ProgressBar.INVISIBLE);

        // For a real device the activity stays open after these writes and reads. It finishes
        // later, in the MEMORY_DID_READ branch, or in the disconnect or timeout handling.
        if (garden.isFake() == false) {
            GardenManager.getInstance().writeValidationKey();
            GardenManager.getInstance().writeLightLevelValues();
            GardenManager.getInstance().writeDate(now);

            GardenManager.getInstance().readMemory();
            GardenManager.getInstance().readVersion();
        }
        else {
            this.setResult(Activity.RESULT_OK);
            this.finish();
        }
    }

    private void connectToDevice() {
        // Shown right away, while the actual connect waits one second on the handler.
        this.showMessage(R.string.screen_connection_message_connection_in_progress);

        final Runnable connectRunnable = new Runnable() {
            @Override
            public void run() {
                if (ConnectActivity.this.device.isFake()) {
                    ConnectActivity.this.startGardenSession();
                }
                else {
                    GardenManager.getInstance().connect(ConnectActivity.this.device.getAddress());
                }
            }
        };

        // Waits one second before connecting. onDestroy removes this runnable if the screen closes
        // first.
        handler.postDelayed(connectRunnable, 1000);
    }

    // Arrête la recherche et prévient l'utilisateur si l'appareil n'a pas été trouvé à temps
    private class ScanTimeoutTask extends TimerTask{
        /**
         * Runs on the Timer thread, so stopping the scan and showing the dialog are moved onto the
         * UI thread.
         */
        public void run() {
            ConnectActivity.this.runOnUiThread(new Runnable(){
                public void run() {
                    Log.w("BLE", "ScanTimeout");

                    GardenManager.getInstance().stopScan();

                    ConnectActivity.this.progressBar.setVisibility(ProgressBar.INVISIBLE);

                    final Runnable messageRunnable = new Runnable() {
                        @Override
                        public void run() {
                            ConnectActivity.this.setResult(Activity.RESULT_CANCELED);
                            ConnectActivity.this.finish();
                        }
                    };

                    Tools.showMessage(ConnectActivity.this, null, ConnectActivity.this.getString(R.string.screen_connection_message_error_device_off), messageRunnable);
                }
            });
        }
    }

    //****************************************************************************************
    // Appearance
    //****************************************************************************************

    private void showMessage(String message, final int color) {
        // Posting to the main looper lets callers on any thread update the label. The text is
        // captured when the call is made.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ConnectActivity.this.messageTextView.setTextColor(color);
                ConnectActivity.this.messageTextView.setText(message);
                ConnectActivity.this.messageTextView.setVisibility(View.VISIBLE);
            }
        };

        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private void showMessage(String message) {
        // Normal messages use black text.
        this.showMessage(message, Color.BLACK);
    }

    private void showMessage(int id) {
        this.showMessage(ConnectActivity.this.getString(id), Color.BLACK);
    }

    /**
     * Error messages differ from normal ones only in their red text.
     */
    private void showErrorMessage(String message) {
        this.showMessage(message, Color.RED);
    }

    private void showErrorMessage(int id) {
        this.showMessage(ConnectActivity.this.getString(id), Color.RED);
    }
}
