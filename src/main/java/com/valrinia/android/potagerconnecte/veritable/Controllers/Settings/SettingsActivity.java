/*
 * Shows the settings screen: a list of the known gardens with the current one highlighted, then a
 * divider section, then two action rows, one to leave the current garden and one to open the legal
 * page. The list model mItems mixes KitchenSettings, Section and Settings objects. buildItems
 * rebuilds it on each resume, and SettingsAdapter picks a row layout from each object's class.
 * Tapping a garden row opens KitchenGardenSettingsActivity for a result, and onActivityResult may
 * then close this screen. A broadcast receiver closes the screen when GardenManager's disconnect
 * notification arrives, including the one disconnectGarden sends for a fake garden.
 */
package com.valrinia.android.potagerconnecte.veritable.Controllers.Settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrinia.android.potagerconnecte.veritable.Classes.Global;
import com.valrinia.android.potagerconnecte.veritable.Classes.Tools;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Splash.SplashscreenActivity;
import com.valrinia.android.potagerconnecte.veritable.Managers.DataManager2;
import com.valrinia.android.potagerconnecte.veritable.Managers.GardenManager;
import com.valrinia.android.potagerconnecte.veritable.Models.VPGarden2;
import com.valrinia.android.potagerconnecte.veritable.R;

import java.util.ArrayList;

public class SettingsActivity extends AppCompatActivity {



    /**
     * Filled with the disconnect action in onCreate and reused by onResume, so both registrations
     * listen for the same action.
     */
    private IntentFilter filter = new IntentFilter();
    /**
     * Closes the screen as soon as the device-disconnect notification is received, whether it came
     * from GardenManager or from disconnectGarden for a fake garden.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(GardenManager.GM_NOTIFICATION_DEVICE_DID_DISCONNECT)){
                finish();
            }
        }
    };

    private TextView aboutTextView;
    private Toolbar mToolBar;
    private RecyclerView mSettingsRecyclerView;
    /**
     * Mixed row model read by SettingsAdapter by position; its entries are KitchenSettings,
     * Section or Settings, and buildItems replaces the whole list each time it runs.
     */
    private ArrayList<Object> mItems;


    /**
     * Show
     *
     * @param context
     */
    public static void show(Context context) {
        // Starts the screen from any Context through the Intent built by newInstance, with no
        // extras.
        context.startActivity(newInstance(context));
    }

    /**
     * @param context
     * @return intent to open a activity
     */
    public static Intent newInstance(Context context) {
        return new Intent(context, SettingsActivity.class);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Create toolbar
        mToolBar = findViewById(R.id.settings_toolbar);
        setSupportActionBar(mToolBar);
        // Enable back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.close);
        setTitle(R.string.screen_settings_title);


        // About text
        aboutTextView = findViewById(R.id.aboutTextView);
        String version = Tools.getApplicationVersion(this);
        int localDB = Global.getLocalDatabaseVersion(this);
        String copyRight = getString(R.string.screen_settings_copyright);
        aboutTextView.setText(String.format("V %s - DB %d\n" + "%s", version, localDB, copyRight));

        // List
        mSettingsRecyclerView = findViewById(R.id.settings_list_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mSettingsRecyclerView.setLayoutManager(layoutManager);
        // The adapter reads mItems, which buildItems fills in onResume; the list content is
        // therefore refreshed on every return to this screen.
        mSettingsRecyclerView.setAdapter(new SettingsAdapter());
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        // Replaces the default divider with the white decorator shape between rows.
        itemDecoration.setDrawable(getDrawable(R.drawable.shape_white_decorator));
        mSettingsRecyclerView.addItemDecoration(itemDecoration);
        mSettingsRecyclerView.getAdapter().notifyDataSetChanged();

        // Filter
        filter.addAction(GardenManager.GM_NOTIFICATION_DEVICE_DID_DISCONNECT);
        registerReceiver(broadcastReceiver, filter);

    }

    /**
     * Builds the rows in a fixed order: one garden row per garden, then a Section, then the
     * "connect other garden" and legal rows. With two gardens A and B where B is current, the list
     * is KitchenSettings(A, false), KitchenSettings(B, true), Section, connect, legal, for 5
     * items. With no current garden, only the two action rows remain.
     */
    private void buildItems() {
        mItems = new ArrayList<>();
        VPGarden2 currentGarden = DataManager2.getInstance().getCurrentGarden();
        if (currentGarden != null) {

            for (VPGarden2 gardenItem : DataManager2.getInstance().getGardens()) {

                // Check if gardenItem is selected
                boolean isSelected = currentGarden.equals(gardenItem);
                KitchenSettings gardenSettings = new KitchenSettings(gardenItem.getName(), gardenItem, isSelected);
                mItems.add(gardenSettings);
            }
            // Add a section
            Section section = new Section();
            mItems.add(section);
        }

        Settings connectionSetting = new Settings(getString(R.string.screen_settings_connect_other_garden), false);
        // The action runs later from the adapter's click listener, posted to the main looper, so
        // the confirmation dialog opens after the click callback has returned.
        connectionSetting.setAction(new Runnable() {
            @Override
            public void run() {
                disconnectGarden();
            }
        });

        Settings legalSetting = new Settings(getString(R.string.screen_settings_legal), false);
        legalSetting.setAction(new Runnable() {
            @Override
            public void run() {
                Tools.openUrl(SettingsActivity.this, Global.legalURL);
            }
        });
        mItems.add(connectionSetting);
        mItems.add(legalSetting);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home button is the close icon set in onCreate, so it behaves like Back; the event is
        // still passed to the superclass afterwards.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(broadcastReceiver, filter);
        // Rebuilding here picks up any garden change made in KitchenGardenSettingsActivity before
        // the list is redrawn.
        buildItems();
        mSettingsRecyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering in onStop means the screen no longer reacts to disconnect broadcasts while
        // it is not visible.
        unregisterReceiver(broadcastReceiver);
    }

    // ---------------------------------------------------------------------------------------------
    //
    //	RESULT
    //
    // ---------------------------------------------------------------------------------------------


    public static final int REQUEST_GARDEN_SETTINGS = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from garden rows are handled, because those are the only requests started
        // with REQUEST_GARDEN_SETTINGS.
        if(requestCode == REQUEST_GARDEN_SETTINGS)
        {
            // A result of -1000 closes this screen directly. A result of -2000 closes it only when
            // Global.directConnexionGarden is set, and first asks the splash screen to start in
            // direct-connection mode.
            if(resultCode == -1000){
                finish();
            }
            else if(resultCode == -2000){

                if(Global.directConnexionGarden!=null) {
                    // Il faut connecter le nouveau garden
                    SplashscreenActivity.startModeRequested = SplashscreenActivity.START_MODE_DIRECT_CONNECTION;
                    finish();
                }
            }
        }
    }

    /**
     * Does nothing when there is no current garden. Otherwise it asks for confirmation, and the
     * message has its "{0}" placeholder replaced by the current garden's name.
     */
    private void disconnectGarden() {
        VPGarden2 currentGarden = DataManager2.getInstance().getCurrentGarden();
        if (currentGarden != null) {
            // Check to be sure you want to leave the current garden
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.screen_settings_connect_other_garden));
            String message = getString(R.string.dialog_disconnect_message).replace("{0}", currentGarden.getName());
            builder.setMessage(message);
            builder.setPositiveButton(getString(R.string.dialog_disconnect_action), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // A fake garden goes through no GardenManager connection. Instead, the
                    // disconnect notification is broadcast by hand, so every listening receiver,
                    // including this screen's, reacts as if a real device had dropped. Both
                    // branches request a scan start from the splash screen.
                    if(currentGarden.isFake()){
                        SplashscreenActivity.startModeRequested = SplashscreenActivity.START_MODE_SCAN;
                        Intent intent = new Intent(GardenManager.GM_NOTIFICATION_DEVICE_DID_DISCONNECT);
                        sendBroadcast(intent);
                    }
                    else{
                        SplashscreenActivity.startModeRequested = SplashscreenActivity.START_MODE_SCAN;
                        GardenManager.getInstance().disconnect();
                    }
                    // Closes the screen right after the choice; for a fake garden, the receiver
                    // may also call finish when the broadcast arrives.
                    finish();
                }
            });
            builder.setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();
        }
    }


    // ---------------------------------------------------------------------------------------------
    //
    // Adapter
    //
    // ---------------------------------------------------------------------------------------------

    class KitchenSettings extends Settings {
        /**
         * isGarden is always true for this subclass. isLight marks the row of the current garden
         * and controls its highlighted background.
         */
        public KitchenSettings(String title, VPGarden2 garden, boolean isLight) {
            super(title, true);
            this.garden = garden;
            this.isLight = isLight;
        }

        VPGarden2 garden;
        boolean isLight;
    }

    /**
     * Base row model: a title, a flag saying whether it describes a garden, and an optional
     * Runnable that the adapter posts on tap.
     */
    class Settings {
        public Settings(String title, boolean isGarden) {
            this.title = title;
            this.isGarden = isGarden;
        }

        String title;
        boolean isGarden;

        public void setAction(Runnable action) {
            this.action = action;
        }

        Runnable action;
    }

    /**
     * Marker object with no data. Its presence in mItems makes the adapter inflate the section
     * cell layout.
     */
    class Section {

    }

    /**
     * Adapter
     */
    class SettingsAdapter extends RecyclerView.Adapter {
        int SECTION_TYPE = 0;
        int SETTINGS_ROW_TYPE = 1;

        /**
         * The type is chosen from the item's class. Any object that is neither a Section nor a
         * Settings also falls back to SECTION_TYPE.
         */
        @Override
        public int getItemViewType(int position) {
            Object item = mItems.get(position);
            if (item instanceof Section) {
                return SECTION_TYPE;
            }
            if (item instanceof Settings) {
                return SETTINGS_ROW_TYPE;
            }

            return SECTION_TYPE;
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The two layouts match the two types returned by getItemViewType.
            if (viewType == SECTION_TYPE) {
                View view = getLayoutInflater().inflate(R.layout.cell_settings_section, parent, false);
                return new SettingsSectionCellViewHolder(view);
            }
            if (viewType == SETTINGS_ROW_TYPE) {
                View view = getLayoutInflater().inflate(R.layout.cell_settings, parent, false);
                return new SettingsCellViewHolder(view);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // Only settings rows are bound: they get their title, background and click listener,
            // while section cells keep their inflated layout unchanged.
            if (holder instanceof SettingsCellViewHolder) {
                SettingsCellViewHolder settingsViewHolder = (SettingsCellViewHolder) holder;
                settingsViewHolder.layoutForSettings((Settings) mItems.get(position));

                // Actions
                holder.itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The item is looked up again at click time from the captured position.
                        // The KitchenSettings check must come before the plain Settings branch,
                        // because KitchenSettings is also a Settings.
                        Object item = mItems.get(position);
                        if (item instanceof KitchenSettings) {
                            KitchenSettings kitchenSettings = (KitchenSettings) item;
                            Intent intent = new Intent(SettingsActivity.this, KitchenGardenSettingsActivity.class);
                            // The garden id is the only data passed on;
                            // KitchenGardenSettingsActivity receives it under its GARDEN_ID key.
                            intent.putExtra(KitchenGardenSettingsActivity.GARDEN_ID, kitchenSettings.garden.getId());
                            startActivityForResult(intent, REQUEST_GARDEN_SETTINGS);
                        } else {
                            Settings setting = (Settings) item;
                            // Non-garden rows run their stored action on the main thread through a
                            // new Handler.
                            new Handler(getMainLooper()).post(setting.action);
                        }
                    }
                });
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    //
    // View
    //
    // ---------------------------------------------------------------------------------------------

    class SettingsSectionCellViewHolder extends RecyclerView.ViewHolder {

        public SettingsSectionCellViewHolder(View itemView) {
            super(itemView);
        }
    }


    class SettingsCellViewHolder extends RecyclerView.ViewHolder {

        private TextView mTitleTextView;
        private RelativeLayout cellRelativeLayout;

        public SettingsCellViewHolder(View itemView) {
            super(itemView);
            cellRelativeLayout = itemView.findViewById(R.id.cellRelativeLayout);
            mTitleTextView = itemView.findViewById(R.id.cell_settings_title_text_view);
        }

        /**
         * Sets the title for every row. Only a KitchenSettings with isLight set gets the selected
         * colour; every other row gets the normal item colour, which resets recycled views that
         * were highlighted before.
         */
        public void layoutForSettings(Settings item) {
            mTitleTextView.setText(item.title);
            if (item instanceof KitchenSettings) {
                KitchenSettings kitchenSetting = (KitchenSettings) item;
                if (kitchenSetting.isLight) {
                    cellRelativeLayout.setBackgroundResource(R.color.settingsSelectedItem);
                } else {
                    cellRelativeLayout.setBackgroundResource(R.color.settingsItem);
                }
            } else {
                cellRelativeLayout.setBackgroundResource(R.color.settingsItem);
            }
        }
    }
}
