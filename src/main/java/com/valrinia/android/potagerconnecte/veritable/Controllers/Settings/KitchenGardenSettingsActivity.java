/*
 * Shows the settings for one garden, named by the id in the GARDEN_ID extra, and lets the user
 * rename, connect, disconnect or delete it, or view the board's version. onCreate resolves the
 * garden from DataManager2 into mGarden, which every dialog then reads. The connect and disconnect
 * rows start hidden, and at most one is shown, chosen by comparing the id with DataManager2's
 * current garden. Each action asks for confirmation in an AlertDialog; disconnect and connect
 * finish with result codes -1000 and -2000, and both close a garden either by broadcasting
 * GM_NOTIFICATION_DEVICE_DID_DISCONNECT for fake gardens or through GardenManager.disconnect for
 * real ones.
 */
package com.valrinia.android.potagerconnecte.veritable.Controllers.Settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.valrinia.android.potagerconnecte.veritable.Classes.Global;
import com.valrinia.android.potagerconnecte.veritable.Classes.Tools;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Splash.SplashscreenActivity;
import com.valrinia.android.potagerconnecte.veritable.Managers.DataManager2;
import com.valrinia.android.potagerconnecte.veritable.Managers.GardenManager;
import com.valrinia.android.potagerconnecte.veritable.Models.VPGarden2;
import com.valrinia.android.potagerconnecte.veritable.R;

public class KitchenGardenSettingsActivity extends AppCompatActivity {

    /**
     * Extra key for the garden id; newInstance writes it and getGardenId and onCreate read it
     * back.
     */
    public static String GARDEN_ID = "INTENT_GARDEN_ID";

    private Toolbar mToolbar;
    private LinearLayout mRenameLinearLayout;
    private LinearLayout mConnectLinearLayout;
    private LinearLayout mDisconnectLinearLayout;
    private LinearLayout mDeleteLinearLayout;
    private LinearLayout mVersionLinearLayout;

    private VPGarden2 mGarden;

    /**
     * gardenId is stored as given; when it is null or empty, onCreate leaves both the connect and
     * the disconnect rows hidden.
     */
    public static Intent newInstance(Context context, String gardenId) {

        Intent intent = new Intent(context, KitchenGardenSettingsActivity.class);
        // Le garden ID.
        intent.putExtra(GARDEN_ID, gardenId);
        return intent;
    }

    /**
     * Uses startActivity without a request for a result, so the -1000 and -2000 codes set by the
     * dialogs reach no caller when the screen is opened this way.
     */
    public static void show(Context context, String gardenId) {

        final Intent intent = newInstance(context, gardenId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kitchen_garden_settings);

        mToolbar = findViewById(R.id.kitchen_garden_settings_toolbar);
        setSupportActionBar(mToolbar);

        // Flèche back
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_arrow);

        // Le jardin.
        mGarden = DataManager2.getInstance().getGardenById(getGardenId());
        // If the id matches no garden, mGarden stays null, the title is left unchanged, and the
        // rename, connect and disconnect clicks do nothing.
        if (mGarden != null) {
            setTitle(mGarden.getName());
        }

        // Renommer.
        mRenameLinearLayout = findViewById(R.id.renameLinearLayout);
        mRenameLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (mGarden != null) {
                    editGardenName(mGarden.getName());
                }
            }
        });

        // Se Branche.
        mConnectLinearLayout = findViewById(R.id.connectLinearLayout);
        // Hidden until the current-garden check at the end of onCreate decides whether connect or
        // disconnect is shown.
        mConnectLinearLayout.setVisibility(View.GONE);
        mConnectLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (mGarden != null) {
                    connectGarden();
                }
            }
        });

        // Débranche.
        mDisconnectLinearLayout = findViewById(R.id.disconnectLinearLayout);
        mDisconnectLinearLayout.setVisibility(View.GONE);
        mDisconnectLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (mGarden != null) {
                    disconnectGarden();
                }
            }
        });

        // Supprimer.
        mDeleteLinearLayout = findViewById(R.id.deleteLinearLayout);
        // Opens the delete confirmation; mGarden is read only once the user confirms.
        mDeleteLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                deleteGarden();
            }
        });

        mVersionLinearLayout = findViewById(R.id.versionLinearLayout);
        mVersionLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Both values come from GardenManager's current fields, not from mGarden, so they
                // describe whichever board GardenManager last reported; if either is null, the
                // error message is shown instead.
                Byte hardware = GardenManager.getInstance().currentHardwareVersion;
                Byte firmware = GardenManager.getInstance().currentSoftwareVersion;

                if (hardware != null && firmware != null) {

                    // Version
                    String version = String.format("%d.%d", hardware, firmware);
                    // For example hardware 2 and firmware 5 give "2.5", which replaces {0} in the
                    // localized message.
                    String message = getString(R.string.dialog_version_message).replace("{0}", version);
                    Tools.showMessage(KitchenGardenSettingsActivity.this, getString(R.string.dialog_default_title), message);
                }
                else {

                    // La version ne peut pas être récupérée.
                    Tools.showMessage(KitchenGardenSettingsActivity.this,
                            getString(R.string.dialog_default_title),
                            getString(R.string.dialog_version_error_message));
                }
            }
        });

        Intent intent = getIntent();
        String gardenId = intent.getStringExtra(GARDEN_ID);
        if (gardenId != null && gardenId.length() > 0) {

            // Looked up again from the same extra, so mGarden holds the same result as the first
            // lookup.
            mGarden = DataManager2.getInstance().getGardenById(gardenId);

            VPGarden2 currentGarden = DataManager2.getInstance().getCurrentGarden();
            // With no current garden, neither row is shown; otherwise disconnect appears when this
            // garden is the current one, and connect appears for any other garden.
            if (currentGarden != null) {

                // Si c'est le même.
                if (currentGarden.getId().equals(gardenId)) {
                    mDisconnectLinearLayout.setVisibility(View.VISIBLE);
                }
                else {
                    mConnectLinearLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // Back
        if (menuItem.getItemId() == android.R.id.home) {

            // The event still goes on to super, and its return value is what this method returns.
            this.onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Returns null when the intent carries no GARDEN_ID extra.
     */
    private String getGardenId() {

        return getIntent().getStringExtra(GARDEN_ID);
    }

    private void editGardenName(String gardenName) {

        // Demande à l'utilisateur de saisir un nom de jardin.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_rename_title));
        builder.setMessage(getString(R.string.dialog_rename_message));

        final EditText input = new EditText(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Nom du jardin toujours en majuscule...
        input.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        // Pre-fills the field with the current name; the AllCaps filter set just above turns what
        // the user types into capitals.
        input.setText(gardenName);
        input.setMaxLines(1);
        input.setLayoutParams(layoutParams);
        builder.setView(input);

        builder.setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (mGarden != null) {
                    String name = input.getText().toString();
                    // The typed text is saved exactly as entered, with no trimming and no empty
                    // check; saveGardens then writes out the whole garden list.
                    mGarden.setName(name);

                    // Enregistre de donnée.
                    DataManager2.getInstance().saveGardens(KitchenGardenSettingsActivity.this);

                    // Sets the toolbar title directly, which replaces the old name set earlier
                    // through setTitle.
                    mToolbar.setTitle(name);
                }

                Log.i("", "");
            }
        });
        builder.setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    private void disconnectGarden() {

        // Reached only from the disconnect row, which is shown when mGarden is the current garden;
        // the row's click handler has already checked that mGarden is not null.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.screen_settings_garden_disconnect));

        // Confirmation avant de déconnecter le potager.
        builder.setMessage(getString(R.string.dialog_disconnect_message).replace("{0}", mGarden.getName()));

        builder.setPositiveButton(getString(R.string.dialog_disconnect_action), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Déconnexion des jardins fakes ou du GardenManager selon le type.
                if (mGarden.isFake() == true) {

                    // Ferme le potager sans passer par le GardenManager.
                    Intent intent = new Intent(GardenManager.GM_NOTIFICATION_DEVICE_DID_DISCONNECT);
                    // Fake gardens are closed by sending the disconnect broadcast directly, the
                    // same action the scan screen's receiver handles; real gardens go through
                    // GardenManager instead.
                    KitchenGardenSettingsActivity.this.sendBroadcast(intent);
                }
                else {
                    GardenManager.getInstance().disconnect();
                }

                // Result code -1000 marks a disconnect for a caller that opened this screen for a
                // result.
                setResult(-1000);

                finish();
            }
        });
        builder.setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    private void connectGarden() {

        // The connect row appears only when a current garden exists and differs from mGarden,
        // which the getCurrentGarden dereference in the confirm handler relies on.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.screen_settings_garden_connect));

        // Confirmation avant de connecter le potager.
        builder.setMessage(getString(R.string.dialog_connect_message).replace("{0}", mGarden.getName()));

        builder.setPositiveButton(getString(R.string.dialog_connect_action), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Connexion, ajout du garden dans le Global.
                Global.directConnexionGarden = mGarden;
                // Set here too: the disconnect below can bring up the start before the -2000 result arrives.
                SplashscreenActivity.startModeRequested = SplashscreenActivity.START_MODE_DIRECT_CONNECTION;
                // Result code -2000 marks a direct connection; the garden to open is handed over
                // through Global.directConnexionGarden, set just above.
                setResult(-2000);

                // finish only schedules the close, so the listener keeps running and the current
                // garden is still disconnected afterwards.
                finish();


                // Déconnexion du jardin courant, fake ou par le GardenManager selon son type.
                if (DataManager2.getInstance().getCurrentGarden().isFake() == true) {

                    // Ferme le potager sans passer par le GardenManager.
                    Intent intent = new Intent(GardenManager.GM_NOTIFICATION_DEVICE_DID_DISCONNECT);
                    KitchenGardenSettingsActivity.this.sendBroadcast(intent);
                }
                else {
                    GardenManager.getInstance().disconnect();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    private void deleteGarden() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.screen_settings_garden_delete));

        // Confirmation avant de supprimer.
        builder.setMessage(getString(R.string.dialog_delete_message));

        builder.setPositiveButton(getString(R.string.dialog_delete_action), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Removes the object from the gardens list and saves before the connection check,
                // so the garden is gone from storage even when it is still connected.
                DataManager2.getInstance().getGardens().remove(mGarden);
                DataManager2.getInstance().saveGardens(KitchenGardenSettingsActivity.this);


                // Si ce garden est connecté, déconnexion avant de supprimer...
                VPGarden2 currentGarden = DataManager2.getInstance().getCurrentGarden();
                // Matched by id; deleting a garden that is not the current one leaves the
                // connection untouched.
                if (currentGarden != null && currentGarden.getId().equals(mGarden.getId())) {

                    // Déconnexion des jardins fakes ou du GardenManager selon le type.
                    if (mGarden.isFake() == true) {

                        // Ferme le potager sans passer par le GardenManager.
                        Intent intent = new Intent(GardenManager.GM_NOTIFICATION_DEVICE_DID_DISCONNECT);
                        KitchenGardenSettingsActivity.this.sendBroadcast(intent);
                    }
                    else {
                        GardenManager.getInstance().disconnect();
                    }
                }

                // No result is set, so a caller waiting for one receives the default cancelled
                // result.
                finish();
            }
        });
        builder.setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }
}
