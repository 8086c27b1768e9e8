/*
 * Shows the dashboard of the current garden: its name, one growth bar per slot, and three status
 * icons for water, light mode and lingot replacement. updateDashboard rebuilds the slot bars and
 * the replacement and light icons from DataManager2 data on each resume and once after the first
 * layout. Between onStart and onStop, a broadcast receiver also refreshes the water and light
 * icons when GardenManager read notifications arrive. For a real garden, GardenManager reads are
 * started when the view is first built; a fake garden simply shows water as OK. Status outcomes
 * are also stored in static Global flags.
 */
package com.valrinia.android.potagerconnecte.veritable.Controllers.Home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrinia.android.potagerconnecte.veritable.Classes.Global;
import com.valrinia.android.potagerconnecte.veritable.Classes.TimeInterval;
import com.valrinia.android.potagerconnecte.veritable.Classes.Tools;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Lingot.VegetableDetailActivity;
import com.valrinia.android.potagerconnecte.veritable.Controls.GrowthBar;
import com.valrinia.android.potagerconnecte.veritable.IBurgerManager;
import com.valrinia.android.potagerconnecte.veritable.Managers.DataManager2;
import com.valrinia.android.potagerconnecte.veritable.Managers.GardenManager;
import com.valrinia.android.potagerconnecte.veritable.Models.VPGarden2;
import com.valrinia.android.potagerconnecte.veritable.Models.VPGrowthStep2;
import com.valrinia.android.potagerconnecte.veritable.Models.VPSlotData2;
import com.valrinia.android.potagerconnecte.veritable.Models.VPVegetable2;
import com.valrinia.android.potagerconnecte.veritable.R;

import java.util.ArrayList;
import java.util.Date;

public class HomeFragment extends Fragment {

    /**
     * Action string this fragment's receiver listens for as a request to refresh the dashboard.
     */
    public  static final String HOME_NOTIFICATION_REQUEST_REFRESH_DASHBOARD = "com.potager.veritable.android.HomeFragment.001";

    /**
     * Root view is inflated once and kept across onCreateView calls, so the views and listeners
     * below are bound a single time per fragment instance.
     */
    private View fragmentView;

    private TextView gardenNameTextView;
    private GrowthBar GBOne;
    private GrowthBar GBTwo;
    private GrowthBar GBThree;
    private GrowthBar GBFour;
    /**
     * Legend column whose measured height is passed to each bar's setStep; its height is only
     * non-zero once the view has been laid out.
     */
    private LinearLayout mBarLegendContainer;

    private ImageView lightImageView;
    private ImageView waterImageView;
    private ImageView replaceImageView;

    private ImageView mBurgerImageView;
    private ImageView mInfoImageView;

    /**
     * Actions are added only in the first onCreateView, so a re-created view does not add them
     * twice; onStart uses this filter each time it registers the receiver.
     */
    private IntentFilter filter = new IntentFilter();
    /**
     * Refreshes the matching icon for each GardenManager read notification. A status read updates
     * the water icon; a config mode read or a running cycle read both rerun updateLightMode, since
     * both feed the light icon. Actions with no matching branch, such as the lingots refresh
     * action, change nothing.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action.equals(HOME_NOTIFICATION_REQUEST_REFRESH_DASHBOARD)) {
                // Do nothing for the moment
            } else if (action.equals(GardenManager.GM_NOTIFICATION_STATUS_DID_READ)) {
                updateGardenStatus();
            } else if (action.equals(GardenManager.GM_NOTIFICATION_CONFIG_MODE_DID_READ)) {
                updateLightMode();
            } else if (action.equals(GardenManager.GM_NOTIFICATION_RUNNING_CYCLE_DID_READ)) {
                updateLightMode();
            }
        }
    };

    /**
     * Delegates are stored only in fields, not in the arguments bundle, so an instance re-created
     * by the system through the no-argument constructor has both set to null; the click handlers
     * check for null before calling them.
     */
    public static HomeFragment newInstance(IBurgerManager burgerDelegate, IHomeManager mHomeDelegate) {
        HomeFragment fragment = new HomeFragment();
        fragment.mBurgerDelegate = burgerDelegate;
        fragment.mHomeDelegate = mHomeDelegate;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.fragment_home, container, false);
            gardenNameTextView = fragmentView.findViewById(R.id.gardenNameTextView);

            mBarLegendContainer = fragmentView.findViewById(R.id.home_bar_legend);

            GBOne = fragmentView.findViewById(R.id.home_plant_one_growth_bar);
            GBOne.setOnClickListener(growthBarOnClickListener);

            GBTwo = fragmentView.findViewById(R.id.home_plant_two_growth_bar);
            GBTwo.setOnClickListener(growthBarOnClickListener);

            GBThree = fragmentView.findViewById(R.id.home_plant_three_growth_bar);
            GBThree.setOnClickListener(growthBarOnClickListener);

            GBFour = fragmentView.findViewById(R.id.home_plant_four_growth_bar);
            GBFour.setOnClickListener(growthBarOnClickListener);

            mBurgerImageView = fragmentView.findViewById(R.id.home_burger_icon_image_view);
            mBurgerImageView .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mBurgerDelegate != null) {
                        mBurgerDelegate.openDrawer();
                    }
                }
            });

            mInfoImageView = fragmentView.findViewById(R.id.home_info_image_view);
            mInfoImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mHomeDelegate != null) {
                        mHomeDelegate.onIconClick();
                    }
                }
            });

            lightImageView = fragmentView.findViewById(R.id.lightImageView);
            lightImageView.setVisibility(View.INVISIBLE);

            waterImageView = fragmentView.findViewById(R.id.waterImageView);
            waterImageView.setVisibility(View.INVISIBLE);

            replaceImageView = fragmentView.findViewById(R.id.replaceImageView);
            replaceImageView.setVisibility(View.INVISIBLE);

            // The first dashboard build waits for layout so that the legend height passed to
            // setStep is known; before layout, getHeight returns zero.
            fragmentView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

            filter.addAction(HOME_NOTIFICATION_REQUEST_REFRESH_DASHBOARD);
            filter.addAction(LingotsFragment.LINGOTS_NOTIFICATION_REQUEST_REFRESH_DASHBOARD);
            filter.addAction(GardenManager.GM_NOTIFICATION_STATUS_DID_READ);
            filter.addAction(GardenManager.GM_NOTIFICATION_CONFIG_MODE_DID_READ);
            filter.addAction(GardenManager.GM_NOTIFICATION_RUNNING_CYCLE_DID_READ);

            // On a real garden the three reads are started here, and the receiver handles the
            // matching DID_READ actions once onStart registers it. A missing or fake garden has
            // nothing to read, so the water icon is shown as OK directly.
            VPGarden2 currentGarden = DataManager2.getInstance().getCurrentGarden();
            if (currentGarden != null && !currentGarden.isFake()) {
                GardenManager.getInstance().readStatus();
                GardenManager.getInstance().readConfigMode();
                GardenManager.getInstance().readRunningCycle();
            } else {
                waterImageView.setImageResource(R.drawable.new_status_water_ok);
                waterImageView.setVisibility(View.VISIBLE);
            }
        }

        return fragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered on start and removed on stop, so notifications sent while the fragment is
        // stopped are not seen; onResume's updateDashboard then rebuilds the bars and light icon,
        // but not the water icon.
        getContext().registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();

        updateDashboard();
    }

    @Override
    public void onStop() {
        super.onStop();

        getContext().unregisterReceiver(broadcastReceiver);
    }

    /**
     * Rebuilds the bars, the replacement icon and the light icon from the current garden; nothing
     * changes if there is no current garden or it has no slot list.
     */
    private void updateDashboard() {
        boolean refreshNeeded = false;
        VPGarden2 currentGarden = DataManager2.getInstance().getCurrentGarden();
        if (currentGarden != null) {

            gardenNameTextView.setText(currentGarden.getName());
            ArrayList<VPSlotData2> slots = currentGarden.getSlots();
            if (slots != null) {
                ArrayList<GrowthBar> bars = new ArrayList<>();
                bars.add(GBOne);
                bars.add(GBTwo);
                bars.add(GBThree);
                bars.add(GBFour);

                // Starts at -1 and is incremented before use, so slot i drives bar i. Only four
                // bars exist, so at most four slots can be shown, and bars past the slot count
                // keep whatever they showed before.
                int barIndex = -1;
                for (VPSlotData2 slotData : slots) {
                    barIndex++;
                    GrowthBar bar = bars.get(barIndex);

                    boolean slotRead = true;
                    // A bar is filled only when the slot is in use, its vegetable and start date
                    // are known, and the growth step for that date has a dashboard code; any other
                    // case leaves slotRead false and draws an empty bar.
                    if (slotData.getStatus() == VPSlotData2.SLOT_STATUS_IN_USE) {
                        VPVegetable2 vegetable = DataManager2.getInstance().getVegetableById(slotData.getVegetableID());
                        Date date = slotData.getStartDate();

                        if (vegetable != null && date != null) {
                            VPGrowthStep2 step = vegetable.growthStepFromDate(date);
                            if (step != null && step.getDashboardStep() != null) {
                                String stepCode = step.getDashboardStep();

                                // A single slot at the replacement step is enough: slots at a
                                // normal step, replacement, empty and empty give refreshNeeded
                                // true and the recycle icon.
                                if (stepCode.equals(VPGrowthStep2.GROWSTEP_REMPLACEMENT)) {
                                    refreshNeeded = true;
                                }

                                bar.setTitle(vegetable.getName());
                                bar.setVegetableId(vegetable.getId());
                                bar.setSlotIndex(barIndex);
                                // Sizes passed to the bar are the legend height in pixels and 24
                                // dp converted to pixels for the current display.
                                bar.setStep(stepCode, mBarLegendContainer.getHeight(), Tools.convertDpToPx(getActivity(), 24));
                                bar.setVegetableBitmap(vegetable.getBitmap(getActivity()));
                            } else {
                                slotRead = false;
                            }
                        } else {
                            slotRead = false;
                        }
                    } else {
                        slotRead = false;
                    }

                    // Slot is empty or there's a problem
                    if (!slotRead) {
                        // Draws an empty bar with zero sizes; the bar's title, vegetable id and
                        // slot index are not reset here.
                        bar.setStep(VPGrowthStep2.GROWSTEP_NONE,0, 0);
                    }
                }

                // Static flag mirrors the replacement icon so the state can be read outside this
                // fragment.
                Global.statusLingotRecycle = refreshNeeded;
                if (refreshNeeded) {
                    replaceImageView.setImageResource(R.drawable.new_status_lingot_recycle);
                } else {
                    replaceImageView.setImageResource(R.drawable.new_status_lingot_ok);
                }
                replaceImageView.setVisibility(View.VISIBLE);

                // Refreshed here so that each resume also picks up the latest GardenManager light
                // values.
                updateLightMode();
            }
        }
    }

    /**
     * Stores the inverse of hasWater in Global.statusWaterError and shows the matching water icon,
     * then makes it visible, since it starts invisible for real gardens.
     */
    private void updateGardenStatus() {
        Global.statusWaterError = !GardenManager.getInstance().hasWater();

        if (GardenManager.getInstance().hasWater()) {
            waterImageView.setImageResource(R.drawable.new_status_water_ok);
        } else {
            waterImageView.setImageResource(R.drawable.new_status_water_error);
        }

        waterImageView.setVisibility(View.VISIBLE);
    }

    /**
     * A running cycle whose duration Global rates other than PROG_DURATION_OK shows the error icon
     * and returns early; otherwise the icon follows the auto or confort flag. The error flag is
     * cleared first, so it ends true only when this call finds a bad duration.
     */
    private void updateLightMode() {
        Global.statusLightModeError = false;

        if (GardenManager.getInstance().currentConfigMode != null) {
            // Masking with 0x7F drops the top bit before comparing: 0x82 and 0x02 both give 2, so
            // both count as normal mode, while 0x03 gives confort. When no config mode has been
            // read, the Auto and Confort flags keep their previous values.
            byte modeLight = (byte) (GardenManager.getInstance().currentConfigMode & 0x7F);

            //            2 : mode normal
            //            anything else : mode confort
            if (modeLight == 0x2) {
                Global.statusLightModeAuto = true;
                Global.statusLightModeConfort = false;
            } else {
                Global.statusLightModeAuto = false;
                Global.statusLightModeConfort = true;
            }
        }

        TimeInterval cycleStart = GardenManager.getInstance().currentRunningCycleStart;
        TimeInterval cycleEnd = GardenManager.getInstance().currentRunningCycleEnd;

        if (cycleStart != null && cycleEnd != null) {
            // The duration comes from Tools.timeAreaValue over the two interval ends and is rated
            // by Global; if either end is unknown, only the mode icon is shown.
            int computedStatus = Global.computeProgramDurationStatus(Tools.timeAreaValue(cycleStart, cycleEnd));

            if (computedStatus != Global.PROG_DURATION_OK) {
                Global.statusLightModeError = true;
                lightImageView.setImageResource(R.drawable.new_status_ligth_mode_error);
                lightImageView.setVisibility(View.VISIBLE);
                return;
            }
        }

        if (Global.statusLightModeAuto) {
            lightImageView.setImageResource(R.drawable.new_light_mode_normal);
        } else {
            lightImageView.setImageResource(R.drawable.new_light_mode_confort);
        }

        lightImageView.setVisibility(View.VISIBLE);
    }

    /**
     * Runs updateDashboard on the first layout pass, then removes itself so later layouts do not
     * rebuild the dashboard.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            updateDashboard();
            fragmentView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        }
    };

    /**
     * Opens the detail screen for the tapped bar, using the slot index and step code that
     * updateDashboard set on it.
     */
    private View.OnClickListener growthBarOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view instanceof GrowthBar) {
                GrowthBar bar = (GrowthBar) view;

                int slotIndex = bar.getSlotIndex();

                Intent nextIntent = VegetableDetailActivity.newInstance(getActivity(), slotIndex, bar.getStepCode());
                startActivity(nextIntent);
            }
        }
    };

    private IBurgerManager mBurgerDelegate;
    private IHomeManager mHomeDelegate;

    /**
     * Callback for the info icon, supplied by the host through newInstance.
     */
    public interface IHomeManager{
        void onIconClick();
    }
}
