/*
 * Shows a splash screen that prepares local data and then sends the user to the right screen. On a
 * cold start (no "caller" extra) it fills the global URLs and the shared Volley queue. It then
 * runs a background task that copies the bundled database assets when the stored version is
 * missing or older. After that, data is loaded into DataManager2 and a chain of checks runs in
 * order: Bluetooth permissions, Bluetooth activation, location service and location permission.
 * Each check either continues or falls back to starter mode through start(). defineStartMode then
 * picks the starter, scan or direct-connection screen from the static startModeRequested and the
 * saved gardens, and onActivityResult turns the scan and connect outcomes into the main or starter
 * screen.
 */
package com.valrinia.android.potagerconnecte.veritable.Controllers.Splash;

import android.Manifest;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.Volley;
import com.valrinia.android.potagerconnecte.veritable.Classes.Global;
import com.valrinia.android.potagerconnecte.veritable.Classes.ScanDevice;
import com.valrinia.android.potagerconnecte.veritable.Classes.Tools;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Connect.ConnectActivity;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Main.MainActivity;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Scan.ScanActivity;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Starter.StarterActivity;
import com.valrinia.android.potagerconnecte.veritable.Managers.DataManager;
import com.valrinia.android.potagerconnecte.veritable.Managers.DataManager2;
import com.valrinia.android.potagerconnecte.veritable.Managers.GardenManager;
import com.valrinia.android.potagerconnecte.veritable.Models.VPGarden2;
import com.valrinia.android.potagerconnecte.veritable.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class SplashscreenActivity extends AppCompatActivity {

    /**
     * Codes 1 to 3 tag the scan and connect screens launched for a result, 20 and 56 tag
     * permission requests, and 21 tags Bluetooth activation; onActivityResult and
     * onRequestPermissionsResult dispatch on them, so each value must stay distinct.
     */
    private static final int REQUEST_DIRECT_CONNECTION = 1;
    private static final int REQUEST_SCAN = 2;
    private static final int REQUEST_CONNECT = 3;
    private static final int REQUEST_LOCATION_PERMISION = 20;
    private static final int REQUEST_BLUETOOTH_ACTIVIATION = 21;
    private static final int REQUEST_BT_PERMS = 56;

    /**
     * Values for startModeRequested; defineStartMode checks them in this order: SCAN, STARTER,
     * AUTOMATIC, then DIRECT_CONNECTION.
     */
    public static final int START_MODE_AUTOMATIC = 0;
    public static final int START_MODE_STARTER = 1;
    public static final int START_MODE_SCAN = 2;
    public static final int START_MODE_DIRECT_CONNECTION = 3;

    /**
     * Static so other screens can set it before launching this activity; defineStartMode resets
     * SCAN and STARTER to AUTOMATIC once acted on, while DIRECT_CONNECTION is left in place.
     */
    public static int startModeRequested  = START_MODE_AUTOMATIC;

    private TextView messageTextView;
    private ProgressBar progressBar;
    /**
     * Holds the "caller" extra: null means a cold start that must set up globals and the database,
     * while non-null means another screen relaunched the splash and routing starts at once.
     */
    private String lastCaller = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);

        messageTextView = findViewById(R.id.messageTextView);
        // Both views stay hidden until showMessage reveals them during database work.
        messageTextView.setVisibility(View.GONE);
        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        // An existing connection skips all setup and goes straight to the main screen; finish
        // removes the splash from the back stack.
        if (GardenManager.getInstance().isConnected()) {
            MainActivity.show(this);
            finish();
            return;
        }

        lastCaller = getIntent().getStringExtra("caller");
        if ( lastCaller == null) {

            // These globals and the request queue are set only on a cold start, so a relaunch with
            // a caller reuses the values already stored.
            Global.shopURL = getString(R.string.url_shop);
            Global.contactURL = getString(R.string.url_contact);
            Global.faqURL = getString(R.string.url_faq);
            Global.legalURL = getString(R.string.url_legal);
            Global.videoUrl = getString(R.string.url_video);

            Global.requestQueue = Volley.newRequestQueue(this);
            Global.requestQueue.start();

            // The task copies assets off the UI thread; its onPostExecute continues the startup
            // chain through nextStepAfterDatabaseUpdateTask.
            DatabaseTask databaseTask = new DatabaseTask();
            databaseTask.execute();
        }
        else {
            // A relaunch skips the database, permission checks and GardenManager.start, and routes
            // directly.
            defineStartMode();
        }
}

    /**
     * Entered when the database step ends and again after Bluetooth permissions are granted, so
     * the loads below can run more than once in one session.
     */
    private void nextStepAfterDatabaseUpdateTask() {
        hideMessage();
        Global.getLocalDatabaseVersion(this);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The body runs on the UI thread; convert takes DataManager as its source and runs
                // before the gardens, families, vegetables and light settings are loaded.
                DataManager2.getInstance().convert(SplashscreenActivity.this, DataManager.getInstance(), false);
                DataManager2.getInstance().loadGardens(SplashscreenActivity.this);
                DataManager2.getInstance().loadFamilies(SplashscreenActivity.this);
                DataManager2.getInstance().loadVegetables(SplashscreenActivity.this);
                DataManager2.getInstance().loadConfortLightSettings(SplashscreenActivity.this);
                DataManager2.getInstance().loadPerformanceLightSettings(SplashscreenActivity.this);

                // Only one branch runs per call, and the next step resumes from a callback:
                // granted Bluetooth permissions re-enter this method, an activation answer arrives
                // in onActivityResult with code 21, and only when both checks pass does it go on
                // to askGpsAccess.
                if (!Tools.checkPermissionBLE(SplashscreenActivity.this)) {
                    Log.i("BLE", "requesting BLE permissions...");
                    String[] permissions;
                    permissions = new String[]{Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT};
                    ActivityCompat.requestPermissions(SplashscreenActivity.this, permissions, REQUEST_BT_PERMS);
                } else if (Tools.isBluetoothNeedActivation(SplashscreenActivity.this, true, REQUEST_BLUETOOTH_ACTIVIATION)) {
                    Log.w("BLE", "BT activation requested");
                } else {
                    askGpsAccess();
                }
            }
        });
    }


    private class InstallNewDatabaseTask extends AsyncTask<Void, Void, Void> {

        private int version;
        private String filename;

        public InstallNewDatabaseTask(int version, String filename) {
            super();
            this.version = version;
            this.filename = filename;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            nextStepAfterDatabaseUpdateTask();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            File folder = new File(getFilesDir(), String.format("database.%d", version));
            folder.mkdir();

            String text = getString(R.string.screen_root_database_install).replace("{0}", String.format("%d", version));
            showMessage(text);

            File from = new File(getFilesDir(), filename);
            if (Tools.unpackZip(from.getPath(), folder.getPath())) {
                from.delete();

                if (DataManager2.getInstance().loadFromDatabaseVersion(SplashscreenActivity.this, version)) {
                    DataManager2.getInstance().saveFamilies(SplashscreenActivity.this);
                    DataManager2.getInstance().saveVegetables(SplashscreenActivity.this);
                }
                Global.setLocalDatabaseVersion(SplashscreenActivity.this, version);
            }
            else {
                from.delete();
            }

            return null;
        }
    }

    /**
     * Example: with no stored version (-1), or a stored 3 and a bundled 4, the assets are copied,
     * loaded, families and vegetables are saved, and 4 is recorded; with a stored 4 nothing
     * happens and the chain continues.
     */
    private class DatabaseTask extends AsyncTask<Void, Void, Void> {

        boolean errorOccured = false;
        boolean updateInProgress = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Log.i("","");
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A copy failure stops the chain here, so no screen change follows and the splash
            // stays shown.
            if (errorOccured) {
                Log.i("", "");
                // must close application. Does not call the initialpage routine
                return;
            }

            if (!updateInProgress) {
                nextStepAfterDatabaseUpdateTask();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Read on the background thread so the comparison against the bundled version does not
            // block the UI.
            int localversion = Global.getLocalDatabaseVersion(SplashscreenActivity.this);
            if ((localversion == -1) || (Global.ressourcesDatabaseVersion > localversion)) {
                if (!exportResourcesToDatabaseFolder(Global.ressourcesDatabaseVersion)) {
                    errorOccured = true;
                } else {
                    // The version is stored whether or not loadFromDatabaseVersion succeeds, so
                    // the copy is not repeated on the next launch while this bundled version is
                    // current.
                    if (DataManager2.getInstance().loadFromDatabaseVersion(SplashscreenActivity.this, Global.ressourcesDatabaseVersion)) {
                        DataManager2.getInstance().saveFamilies(SplashscreenActivity.this);
                        DataManager2.getInstance().saveVegetables(SplashscreenActivity.this);
                    }
                    Global.setLocalDatabaseVersion(SplashscreenActivity.this, Global.ressourcesDatabaseVersion);
                }
            }

            return null;
        }
    }


    /**
     * Posts to the UI thread so the background tasks can call it; the progress bar is shown
     * together with the text.
     */
    private void showMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messageTextView.setText(message);
                messageTextView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
            }
        });

    }

    private void showMessage(int id) {
        showMessage(getResources().getString(id));
    }

    /**
     * Posted like showMessage, so a hide queued after a show runs after it on the UI thread.
     */
    private void hideMessage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messageTextView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    private void updateDatabaseToNewVersion(final int version) {
        showMessage(R.string.screen_root_download_database_new_version);
        final String filename = String.format("database.%d.zip", version);
        String url = String.format("https://downloads.example/garden.%d.zip", version);

        Runnable onDownloaded = new Runnable() {
            @Override
            public void run() {
                InstallNewDatabaseTask  installTask = new InstallNewDatabaseTask(version, filename);
                installTask.execute();
            }
        };
        Runnable onError =  new Runnable() {
            @Override
            public void run() {
                nextStepAfterDatabaseUpdateTask();
            }
        };
        Tools.downloadFile(this, Global.requestQueue, url, filename, onDownloaded, onError);
    }



    /**
     * Every path out of the permission chain ends here; refusals first set startModeRequested to
     * STARTER so defineStartMode sends the user to the starter screen.
     */
    private void start() {
        GardenManager.getInstance().start(this);

        defineStartMode();
    }

    /**
     * Example in automatic mode: 0 saved gardens go to the starter, 1 real garden on a cold start
     * is connected directly, 1 fake garden or a relaunch with a caller goes to the starter, and 2
     * or more open the scan screen.
     */
    private void defineStartMode() {
        if (startModeRequested == START_MODE_SCAN) {
            startModeRequested = START_MODE_AUTOMATIC;
            runStartModeScan();
        } else if (startModeRequested == START_MODE_STARTER) {
            startModeRequested = START_MODE_AUTOMATIC;
            runStartModeStarter();
        } else if (startModeRequested == START_MODE_AUTOMATIC) {
            if (DataManager2.getInstance().getGardens().size() == 0) {
                runStartModeStarter();
            } else if (DataManager2.getInstance().getGardens().size() == 1) {
                if (lastCaller == null) {
                    VPGarden2 g = DataManager2.getInstance().getGardens().get(0);
                    if (!g.isFake()) {
                        // Drops any current connection before the saved garden's device is handed
                        // to ConnectActivity for scanning and connecting.
                        GardenManager.getInstance().disconnect();
                        ScanDevice d = new ScanDevice(g.getName(), g.getDeviceName(), g.getDeviceMac(), g.isFake());
                        Intent intent = new Intent(SplashscreenActivity.this, ConnectActivity.class);
                        intent.putExtra("request", ConnectActivity.REQUEST_SCAN_AND_DIRECT_CONNECT);
                        intent.putExtra("device", d);
                        startActivityForResult(intent, REQUEST_DIRECT_CONNECTION);
                    } else {
                        runStartModeStarter();
                    }
                } else {

                    runStartModeStarter();
                }
            } else {
                runStartModeScan();
            }
        } else if (startModeRequested == START_MODE_DIRECT_CONNECTION) {
            // With no direct-connection garden set, no screen is started and the splash stays in
            // place.
            if (Global.directConnexionGarden != null) {
                ScanDevice d = new ScanDevice(Global.directConnexionGarden.getName(), Global.directConnexionGarden.getDeviceName(),
                        Global.directConnexionGarden.getDeviceMac(), Global.directConnexionGarden.isFake());
                Intent intent = new Intent(SplashscreenActivity.this, ConnectActivity.class);
                intent.putExtra("request", ConnectActivity.REQUEST_SCAN_AND_DIRECT_CONNECT);
                intent.putExtra("device", d);
                startActivityForResult(intent, REQUEST_DIRECT_CONNECTION);
            }
        }

    }

    /**
     * finish keeps the back button from returning to the splash.
     */
    private void runStartModeStarter() {
        StarterActivity.show(this);
        finish();
    }

    /**
     * The chosen device comes back in onActivityResult under REQUEST_SCAN.
     */
    private void runStartModeScan() {
        Intent intent = new Intent(SplashscreenActivity.this, ScanActivity.class);
        intent.putExtra("request", ScanActivity.REQUEST_SCAN_ALL);
        startActivityForResult(intent, REQUEST_SCAN);

    }


    /**
     * If the location service is off, a dialog is shown and confirming it continues in starter
     * mode. Otherwise, after a 2000 ms delay, start runs at once if location permission is already
     * held; if not, it runs later from onRequestPermissionsResult.
     */
    private void askGpsAccess() {
        if (!Tools.accessServiceIsEnabled(SplashscreenActivity.this)) {
            Runnable onConfirm = new Runnable() {
                @Override
                public void run() {
                    startModeRequested = START_MODE_STARTER;
                    start();
                }
            };
            Tools.showServiceLocalisationDisabled(SplashscreenActivity.this, null, getString(R.string.common_gps_no_service), onConfirm);
        } else {
            Runnable start = new Runnable() {
                @Override
                public void run() {
                    if (requestLocationPermission()) {
                        start();
                    }
                }
            };
            new Handler().postDelayed(start, 2000);
        }
    }

    /**
     * Copies every entry listed under the "database" asset folder into the versioned database
     * directory; any exception during listing or copying makes it return false, which DatabaseTask
     * treats as a fatal error.
     */
    private boolean exportResourcesToDatabaseFolder(int version) {
        showMessage(R.string.screen_root_database_initialize);

        File root = Tools.getDatabaseDirectory(this, version);
        // mkdir returns false when the folder already exists; a leftover folder is reused.
        if (!root.mkdir() && !root.isDirectory())
            return false;
        try {
            AssetManager assetManager = getAssets();
            String files[] = assetManager.list("database");
            for (String f : files) {
                File file = new File(root, f);
                // The try-with-resources closes both streams even when the copy throws, and the
                // exception then reaches the outer catch.
                try (InputStream istream = getAssets().open("database/" + f);
                     OutputStream ostream = new FileOutputStream(file.getPath())) {
                    Tools.copyFile(istream, ostream);
                    ostream.flush();
                }
            }
            Log.i("", "");
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("TOKOM", "onRequestPermissionsResult " + requestCode);
        if (requestCode == REQUEST_BT_PERMS) {
            if (!Tools.checkPermissionBLE(this)) {
                Runnable onDenied = new Runnable() {
                    @Override
                    public void run() {
                        startModeRequested = START_MODE_STARTER;
                        start();
                    }
                };
                Tools.showMissingPermission(this, null, getString(R.string.common_ble_no_authorization), onDenied);
            } else {
                nextStepAfterDatabaseUpdateTask();
            }
        } else if (requestCode == REQUEST_LOCATION_PERMISION) {
            if (!Tools.accessLocationIsAllowed(this)) {
                Runnable onDenied = new Runnable() {
                    @Override
                    public void run() {
                        startModeRequested = START_MODE_STARTER;
                        start();
                    }
                };
                Tools.showMissingPermission(this, null, getString(R.string.common_gps_no_authorization), onDenied);
            } else {
                start();
            }
        }
    }


    /**
     * Returns true only when location access is already allowed. Otherwise it shows an
     * explanation, asks for the fine and coarse permissions when that is confirmed, and returns
     * false so the caller waits for onRequestPermissionsResult.
     */
    private boolean requestLocationPermission() {
        if (!Tools.accessLocationIsAllowed(this)) {
            Runnable onConfirm = new Runnable() {
                @Override
                public void run() {
                    String[] permissions;
                    permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
                    ActivityCompat.requestPermissions(SplashscreenActivity.this, permissions, REQUEST_LOCATION_PERMISION);
                }
            };
            Tools.showMessage(this, null, getString(R.string.common_gps_authorization), onConfirm);
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelling the activation falls back to starter mode after a dialog; any other result
        // goes on to the location checks.
        if (requestCode == REQUEST_BLUETOOTH_ACTIVIATION) {
            if (resultCode == RESULT_CANCELED) {
                // User has refuse the activation
                // No Bluetooth - we back to starter
                Log.w("BLE", "BLUETOOTH NOT ACTIVATED");
                Runnable onDenied = new Runnable() {
                    @Override
                    public void run() {
                        startModeRequested = START_MODE_STARTER;
                        start();
                    }
                };
                Tools.showMissingPermission(this, null, getString(R.string.common_ble_no_service), onDenied);
            } else {
                askGpsAccess();
            }
        } else if (requestCode == REQUEST_SCAN) {
            if (resultCode == RESULT_OK) {
                // A successful scan carries the chosen device under "device"; it is passed to
                // ConnectActivity for a direct connection, and if it is absent nothing is
                // launched.
                ScanDevice scanDevice = data.getParcelableExtra("device");
                if (scanDevice != null) {
                    Intent intent = new Intent(SplashscreenActivity.this, ConnectActivity.class);
                    intent.putExtra("request", ConnectActivity.REQUEST_DIRECT_CONNECT);
                    intent.putExtra("device", scanDevice);
                    startActivityForResult(intent, REQUEST_CONNECT);
                }
            } else {
                StarterActivity.show(this);
                finish();
            }
        } else if (requestCode == REQUEST_CONNECT || requestCode == REQUEST_DIRECT_CONNECTION) {
            if (resultCode == RESULT_OK) {
                MainActivity.show(this);
                finish();
            } else {
                StarterActivity.show(this);
                finish();
            }
        } else {
            Log.i("", "");
        }
    }
}
