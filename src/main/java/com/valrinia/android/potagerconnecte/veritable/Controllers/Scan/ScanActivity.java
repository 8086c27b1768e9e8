/*
 * Lists nearby garden boards found over Bluetooth so the user can pick one, and returns the chosen
 * ScanDevice to the caller. onStart registers a receiver for GardenManager broadcasts, arms a
 * 15-second timeout and starts the scan, and onStop undoes all three. Each found device whose name
 * starts with VERITABLE goes through updateDevices, which skips duplicate addresses, relabels
 * known gardens and rebuilds the grid adapter over the shared devices list. A disconnect broadcast
 * empties that list and restarts both the scan and the timeout, while the timeout warns only if
 * the list is still empty. Tapping a card stops the scan and finishes with RESULT_OK.
 */
package com.valrinia.android.potagerconnecte.veritable.Controllers.Scan;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrinia.android.potagerconnecte.veritable.Classes.ScanDevice;
import com.valrinia.android.potagerconnecte.veritable.Classes.Tools;
import com.valrinia.android.potagerconnecte.veritable.Controls.SquareRelativeLayout;
import com.valrinia.android.potagerconnecte.veritable.Managers.DataManager2;
import com.valrinia.android.potagerconnecte.veritable.Managers.GardenManager;
import com.valrinia.android.potagerconnecte.veritable.Models.VPGarden2;
import com.valrinia.android.potagerconnecte.veritable.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ScanActivity extends AppCompatActivity {

    /**
     * Default for the "request" extra when the caller passes none, as newInstance does.
     */
    public static final int REQUEST_SCAN_ALL = 1;

    /**
     * Shared backing list: each adapter wraps this same instance, so adding or clearing here
     * changes what the grid shows once the adapter is notified or replaced.
     */
    private ArrayList<ScanDevice> devices = new ArrayList<ScanDevice>();
    private DevicesAdapter devicesAdapter;
    private ProgressBar scanProgressBar;
    private RecyclerView devicesRecyclerView;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Filled in onCreate with six GardenManager actions, then used to register the receiver on
     * every onStart.
     */
    private IntentFilter filter = new IntentFilter();

    private int request;
    private Timer scanTimeoutTimer;
    private Handler fakeGardenHandler;
    private Runnable fakeGardenRunnable;

    /**
     * Builds the launch intent without a "request" extra, so onCreate falls back to
     * REQUEST_SCAN_ALL.
     */
    public static Intent newInstance(Context context) {

        return new Intent(context, ScanActivity.class);
    }

    /**
     * Uses startActivity rather than a request for a result, so the device returned through
     * setResult is not delivered to a caller that opens the screen this way.
     */
    public static void show(Context context) {

        final Intent intent = newInstance(context);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        Log.i("NORDAL","ScanActivity - onCreate");


        // Récupère les paramètres.
        request = getIntent().getIntExtra("request", REQUEST_SCAN_ALL);



        scanProgressBar = findViewById(R.id.scanProgressBar);
        scanProgressBar.setVisibility(View.VISIBLE);

        devicesRecyclerView = findViewById(R.id.devicesRecyclerView);
        layoutManager = new LinearLayoutManager(this);
        // 2 colonnes dans la grille.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
        // The grid manager with two columns is the one installed on the RecyclerView; the
        // LinearLayoutManager kept in layoutManager is not used for it.
        devicesRecyclerView.setLayoutManager(gridLayoutManager);

        // This adapter is not set on the RecyclerView here; the first updateDevices call attaches
        // one, so the grid stays empty behind the progress bar until a matching device is found.
        devicesAdapter = new ScanActivity.DevicesAdapter(devices);

        Log.i("NORDAL","ScanActivity - observe le GardenManager");
        // Only these actions reach broadcastReceiver, and only while it is registered between
        // onStart and onStop.
        filter.addAction(GardenManager.GM_NOTIFICATION_SCAN_DID_START);
        filter.addAction(GardenManager.GM_NOTIFICATION_SCAN_DID_STOP);
        filter.addAction(GardenManager.GM_NOTIFICATION_DEVICE_DID_FIND);
        filter.addAction(GardenManager.GM_NOTIFICATION_BAD_DEVICE_DID_CONNECT);
        filter.addAction(GardenManager.GM_NOTIFICATION_DEVICE_DID_CONNECT);
        filter.addAction(GardenManager.GM_NOTIFICATION_DEVICE_DID_DISCONNECT);
    }

    @Override
    protected void onStop() {

        super.onStop();
        // Retire l'observer du GM.
        unregisterReceiver(broadcastReceiver);
        // Stopping the scan and the timer here pairs with onStart, so a hidden screen neither
        // keeps scanning nor shows the not-found message.
        GardenManager.getInstance().stopScan();

        stopScanTimeoutTimer();

        // Si un Runnable est en cours, il faut l'arrêter car il ne sera pas terminé (il y a une ref sur ScanActivity).
        if (fakeGardenHandler != null) {
            fakeGardenHandler.removeCallbacks(fakeGardenRunnable);
        }

    }

    @Override
    protected void onStart() {

        // The receiver is registered before startScan so that find broadcasts sent as soon as the
        // scan begins are caught; coming back after onStop re-arms the timer and rescans while
        // keeping the existing list.
        super.onStart();

        // Ajout du receiver pour intercepter les réponses.
        registerReceiver(broadcastReceiver, filter);

        // Timeout
        startScanTimeoutTimer();

        // SCAN
        GardenManager.getInstance().startScan();

    }

    /**
     * Cancels and drops any pending timeout; when no timer exists it does nothing, so both the
     * found path and onStop can call it freely.
     */
    private void stopScanTimeoutTimer() {

        if (scanTimeoutTimer != null) {
            scanTimeoutTimer.cancel();
            // purge clears the cancelled task from the queue; the field is then nulled because a
            // cancelled Timer cannot schedule again, so the start method always creates a new one.
            scanTimeoutTimer.purge();
            scanTimeoutTimer = null;
        }
    }

    private void startScanTimeoutTimer() {

        // Cancelling any earlier timer first keeps at most one timeout pending; the new one fires
        // once after 15 * 1000 = 15000 ms.
        stopScanTimeoutTimer();
        scanTimeoutTimer = new Timer();
        // Timer de 15 sec.
        scanTimeoutTimer.schedule(new ScanTimeoutTask(), 15 *1000);
    }

    /**
     * Runs on the Timer's own background thread, which is why the message is posted through
     * runOnUiThread.
     */
    private class ScanTimeoutTask extends TimerTask {

        @Override
        public void run() {
            // Seulement si aucun device n'a été trouvé pendant le scan.
            if (devices.size() == 0) {

                Runnable showNotFound = new Runnable() {
                    @Override
                    public void run() {
                        // Message d'avertissement si aucun potager n'a été trouvé.
                        Runnable restartScan = new Runnable() {
                            @Override
                            public void run() {
                                // Only re-arms the timeout; the scan is not restarted here, so
                                // another 15 s with an empty list shows the message again.
                                startScanTimeoutTimer();
                            }
                        };
                        Tools.showMessage(ScanActivity.this, null, getString(R.string.screen_scan_message_not_found), restartScan);
                    }
                };
                ScanActivity.this.runOnUiThread(showNotFound);
            }
        }
    }

    /**
     * Adds the device unless one with the same address is already listed; for example two find
     * broadcasts for the same address add one card, yet the adapter is rebuilt on both calls.
     */
    private void updateDevices(ScanDevice scanDevice) {

        boolean exists = false;
        for (int i = 0; i < devices.size(); i++) {

            // Si elle existe déjà.
            if (devices.get(i).getAddress().equals(scanDevice.getAddress())) {

                exists = true;
                break;
            }
        }

        // Pas encore dans la liste, on l'ajoute.
        if (!exists) {

            // Recherche si la carte existe déjà dans la liste des jardins.
            VPGarden2 garden = DataManager2.getInstance().getGardenByDeviceName(scanDevice.getDeviceName());
            // The lookup uses the advertised device name, not the address; a match shows the
            // garden's name on the card and marks it known, which gives it the highlighted border.
            if (garden != null) {
                // Change le nom avec le nom du jardin.
                scanDevice.setName((garden.getName()));
                // Et le rend "disponible".
                scanDevice.setKnown(true);
            }

            devices.add(scanDevice);
        }

        // Met à jour le RecyclerView.
        devicesAdapter = new ScanActivity.DevicesAdapter(devices);
        // A fresh adapter over the same list takes the place of notifyDataSetChanged and is also
        // what first attaches an adapter to the grid.
        devicesRecyclerView.setAdapter(devicesAdapter);
    }

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if (action.equals(GardenManager.GM_NOTIFICATION_DEVICE_DID_FIND)) {

                // The BluetoothDevice arrives in the "device" extra of the GardenManager
                // broadcast.
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra("device");
                if (bluetoothDevice != null) {
                    String name = "";
                    String address = "";

                    // Without the permission, name stays "" and the empty-name check below drops
                    // the device.
                    if (Tools.checkPermissionBLE(ScanActivity.this)) {
                        name = bluetoothDevice.getName();
                        address = bluetoothDevice.getAddress();
                        Log.d("BLE", "scan device name-> " + name);
                    } else {
                        Log.w("BLE", "Missing BLUETOOTH_CONNECT permission");
                    }

                    if (name != null && name.length() > 0) {

                        // Only names beginning with VERITABLE are listed; every other Bluetooth
                        // device is ignored.
                        if (name.startsWith("VERITABLE")) {

                            // Arrête le chargement de la liste.
                            scanProgressBar.setVisibility(View.GONE);
                            // Arrête le timer.
                            stopScanTimeoutTimer();

                            // Ajout à la liste seulement si elle n'y est pas déjà...

                            ScanDevice device = new ScanDevice(name, name, address, false);
                            // The name is passed twice and known starts as false; updateDevices
                            // may relabel the device and set it known.
                            updateDevices(device);
                        }
                    }
                }
            }
            else if (action.equals(GardenManager.GM_NOTIFICATION_DEVICE_DID_CONNECT)) {
                Log.i("LABO", "GM_NOTIFICATION_DEVICE_DID_CONNECT");
                GardenManager.getInstance().setStatusNotification(true);
            }
            else if (action.equals(GardenManager.GM_NOTIFICATION_BAD_DEVICE_DID_CONNECT)) {
                Log.i("LABO", "GM_NOTIFICATION_BAD_DEVICE_DID_CONNECT");
            }
            else if (action.equals(GardenManager.GM_NOTIFICATION_DEVICE_DID_DISCONNECT)) {
                Log.i("LABO", "GM_NOTIFICATION_DEVICE_DID_DISCONNECT");

                // Reset des devices
                devices.clear();
                // The adapter wraps this same list, so notifying it empties the grid right away.
                devicesAdapter.notifyDataSetChanged();

                // Affiche le "chargement"
                scanProgressBar.setVisibility(View.VISIBLE);

                // Timer pour relancer le scan.
                startScanTimeoutTimer();

                // Nouveau scan
                GardenManager.getInstance().startScan();

            }
        }
    };

    /**
     * Holds the list reference, not a copy; items are read both at bind time and at click time, so
     * a device must still be at its bound position when tapped.
     */
    public class DevicesAdapter extends RecyclerView.Adapter<DevicesAdapter.ViewHolder> {
        private ArrayList<ScanDevice> items;

        public class ViewHolder extends RecyclerView.ViewHolder {

            public TextView textView;
            public CardView cardView;
            /**
             * Set in onBindViewHolder and read by the click listener to find the tapped
             * ScanDevice.
             */
            public int position;

            public ViewHolder(View v) {
                super(v);

                cardView = v.findViewById(R.id.deviceCardView);
                textView = v.findViewById(R.id.deviceNameTextView);

                // Lors des clicks sur la cellule.
                cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Envoie le résultat à l'appelant.
                        GardenManager.getInstance().stopScan();
                        // Uses the position stored at bind time; the ScanDevice goes back under
                        // the "device" extra with RESULT_OK just before finish.
                        ScanDevice item = items.get(position);
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("device", item);
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }
                });
            }
        }

        public DevicesAdapter(ArrayList<ScanDevice> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(DevicesAdapter.ViewHolder holder, int position) {

            // Récupère l'élément au niveau de la position demandée.
            ScanDevice item = items.get(position);

            holder.textView.setText(item.getName());
            holder.position = position;

            // Indique s'il est connu.
            if (item.isKnown()) {
                // Known gardens get the bordered drawable.
                holder.cardView.setBackground(getDrawable(R.drawable.border_select_lingot));
            }
            else {
                // Resetting is needed because holders are recycled and would otherwise keep the
                // border of a known device bound earlier.
                holder.cardView.setBackground(null);
            }
        }

        /**
         * The cast requires the root of device_cell to be a SquareRelativeLayout; inflating with
         * attachToRoot false leaves adding the view to the RecyclerView.
         */
        @Override
        public DevicesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Create a new view.
            SquareRelativeLayout v = (SquareRelativeLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.device_cell, parent, false);

            // On le configure.
            return new ScanActivity.DevicesAdapter.ViewHolder(v);
        }
    }
}
