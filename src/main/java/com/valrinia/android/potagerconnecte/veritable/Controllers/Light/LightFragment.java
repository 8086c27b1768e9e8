/*
 * Drives the light screen: a power switch, comfort and auto mode tiles, and a bar showing the
 * daily light cycle, all backed by the GardenManager singleton. User actions write the config mode
 * or the running cycle to the garden. The garden's answers come back as status, config-mode and
 * running-cycle broadcasts, which the receiver turns into updateModes or updateProgValues calls.
 * The receiver is registered only between onStart and onStop. Tapping the time bar opens
 * SelectTimeAreaActivity, and its result is written to the garden and then read back.
 */
package com.valrinia.android.potagerconnecte.veritable.Controllers.Light;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.valrinia.android.potagerconnecte.veritable.Classes.Global;
import com.valrinia.android.potagerconnecte.veritable.Classes.TimeInterval;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Home.HomeFragment;
import com.valrinia.android.potagerconnecte.veritable.Managers.DataManager2;
import com.valrinia.android.potagerconnecte.veritable.Managers.GardenManager;
import com.valrinia.android.potagerconnecte.veritable.Models.VPGarden2;
import com.valrinia.android.potagerconnecte.veritable.R;

public class LightFragment extends Fragment {
    /**
     * Implemented by the host to react to the info icon; the fragment keeps the delegate only in a
     * field set by newInstance.
     */
    public interface ILightManager {
        void onInfoClick();
    }

    // Managed views
    private View fragmentView;
    private Switch mPowerSwitch;
    private ImageView mInfoImageView;
    private LinearLayout mOnContainerLinearLayout;
    private LinearLayout mOffContainerLinearLayout;
    private RelativeLayout mLightTimeRelativeLayout;
    private LinearLayout mProgLeftButtonLinearLayout;
    private LinearLayout mProgButtonLinearLayout;
    private LinearLayout mProgRightButtonLinearLayout;
    private LinearLayout mTimeLeftAreaLinearLayout;
    private LinearLayout mTimeAreaLinearLayout;
    private LinearLayout mTimeRightAreaLinearLayout;
    private TextView mStartTimeTextView;
    private TextView mEndTimeTextView;
    private TextView mMessageTextView;

    private LinearLayout modeConfortLayout;
    private LinearLayout modeAutoLayout;

    // Delegates
    private ILightManager mDelegate;

    // Other inits
    private IntentFilter filter = new IntentFilter();
    /**
     * Request code that onActivityResult matches to recognise the time-range picker's answer.
     */
    private static final int REQUEST_START_END_DATE = 1;

    /**
     * The delegate lives only in a field, so a fragment the system rebuilds has none, and the info
     * icon then does nothing.
     */
    public static LightFragment newInstance(ILightManager delegate) {
        LightFragment fragment = new LightFragment();
        fragment.mDelegate = delegate;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restore the previous view object
        if (fragmentView == null) {
            // The inflated view is cached in fragmentView and reused on later calls, so listeners
            // are wired and filter actions added only once. The garden reads below still run on
            // every call.
            fragmentView = inflater.inflate(R.layout.fragment_light, container, false);

            // On mémorise les composants importants
            mPowerSwitch = fragmentView.findViewById(R.id.frag_light_power_switch);
            mPowerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // On ignore les mises à jour faites pendant que le switch est désactivé
                    if (mPowerSwitch.isEnabled()) {
                        // updateModes disables the switch around its own setChecked, so only user
                        // changes get past the isEnabled check and trigger a config-mode write.
                        // Updates that come from the garden are not written back.
                        isPowerOn = isChecked;
                        setPowerRequest(isChecked);
                    }
                }
            });

            mInfoImageView = fragmentView.findViewById(R.id.frag_light_info_image_view);
            mInfoImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDelegate != null) {
                        mDelegate.onInfoClick();
                    }
                }
            });

            mOnContainerLinearLayout = fragmentView.findViewById(R.id.frag_light_on_container_linear_layout);
            mOnContainerLinearLayout.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                // Tapping the On tile only checks the switch, so any write goes through the switch
                // listener. setChecked(true) on an already checked switch fires no callback and
                // sends nothing.
                if (mPowerSwitch != null) {
                    mPowerSwitch.setTag(null);
                    mPowerSwitch.setChecked(true);
                }
                }
            });

            mOffContainerLinearLayout = fragmentView.findViewById(R.id.frag_light_off_container_linear_layout);
            mOffContainerLinearLayout.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mPowerSwitch != null) {
                        mPowerSwitch.setTag(null);
                        mPowerSwitch.setChecked(false);
                    }
                }
            });

            modeConfortLayout = fragmentView.findViewById(R.id.modeConfortLayout);
            modeConfortLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a real change of mode writes to the garden; tapping the tile that is
                    // already active does nothing.
                    if (isAutoMode) {
                        isAutoMode = false;
                        setMode();
                    }
                }
            });

            modeAutoLayout = fragmentView.findViewById( R.id.modeAutoLayout);
            modeAutoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isAutoMode) {
                        isAutoMode = true;
                        setMode();
                    }
                }
            });

            mLightTimeRelativeLayout = fragmentView. findViewById(R.id.light_time_relative_layout);
            mLightTimeRelativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On ouvre la sélection plage horaire
                    TimeInterval start = GardenManager.getInstance().currentRunningCycleStart;
                    TimeInterval end = GardenManager.getInstance().currentRunningCycleEnd;

                    // Falls back to the Global defaults until the garden's running cycle has been
                    // read, so the picker always opens with a range.
                    if (start == null || end == null) {
                        start = Global.defaultStartLightCycle;
                        end = Global.defaultEndLightCycle;
                    }

                    Intent i = new Intent(getContext(), SelectTimeAreaActivity.class);
                    // Times travel as TimeInterval integer values under the keys start and end,
                    // which SelectTimeAreaActivity reads and returns the same way.
                    i.putExtra("start", start.getValue());
                    i.putExtra("end", end.getValue());
                    startActivityForResult(i, REQUEST_START_END_DATE);
                }
            });

            mProgLeftButtonLinearLayout = fragmentView. findViewById(R.id.progLeftButtonLinearLayout);
            mProgButtonLinearLayout = fragmentView. findViewById(R.id.progButtonLinearLayout);
            mProgRightButtonLinearLayout = fragmentView. findViewById(R.id.progRightButtonLinearLayout);

            mTimeLeftAreaLinearLayout = fragmentView. findViewById(R.id.timeLeftAreaLinearLayout);
            mTimeAreaLinearLayout = fragmentView. findViewById(R.id.timeAreaLinearLayout);
            mTimeRightAreaLinearLayout = fragmentView. findViewById(R.id.timeRightAreaLinearLayout);

            mStartTimeTextView = fragmentView. findViewById(R.id.startTimeTextView);
            mEndTimeTextView = fragmentView. findViewById(R.id.endTimeTextView);

            mMessageTextView = fragmentView. findViewById(R.id.messageTextView);
            mMessageTextView.setVisibility(View.INVISIBLE);

            // Only these three actions are listened for. Adding them inside the first-inflation
            // block keeps the filter from collecting duplicates on later onCreateView calls.
            filter.addAction(GardenManager.GM_NOTIFICATION_STATUS_DID_READ);
            filter.addAction(GardenManager.GM_NOTIFICATION_CONFIG_MODE_DID_READ);
            filter.addAction(GardenManager.GM_NOTIFICATION_RUNNING_CYCLE_DID_READ);
        }

        VPGarden2 currentGarden = DataManager2.getInstance().getCurrentGarden();
        // Nothing is read or drawn while no garden is selected. A fake garden gets only the cached
        // or default cycle. A real one also requests status and config mode, whose answers arrive
        // later as broadcasts handled by broadcastReceiver.
        if (currentGarden != null) {
            if (currentGarden.isFake()) {
                // Cas d'un potager fake, on affiche juste la programmation
                updateProgValues();
            } else {
                // lecture vers le potager pour récupérer les modes actifs
                GardenManager.getInstance().readStatus();
                GardenManager.getInstance().readConfigMode();
                updateProgValues();
            }
        }

        return fragmentView;
    }

    /**
     * Runs on each GardenManager read notification in the filter. It copies the freshly read
     * values into the fragment's fields before redrawing.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Lecture du broadcast reçu
            final String action = intent.getAction();
            if (action.equals(HomeFragment.HOME_NOTIFICATION_REQUEST_REFRESH_DASHBOARD)) {
            } else if (action.equals(GardenManager.GM_NOTIFICATION_STATUS_DID_READ)) {
                // Get the new power value
                Boolean power = GardenManager.getInstance().isPowerOn();
                // A null means power isn't known yet, so the current switch state is kept.
                if (power != null) {
                    isPowerOn = power;
                    updateModes();
                }
            } else if (action.equals(GardenManager.GM_NOTIFICATION_CONFIG_MODE_DID_READ)) {
                // Get the new mode value
                Boolean autoMode = GardenManager.getInstance().isAutoMode();
                Boolean power = GardenManager.getInstance().isPowerOn();
                // Both values must be known; if either is missing, the screen keeps its previous
                // mode and power.
                if (autoMode != null && power != null) {
                    isPowerOn = power;
                    isAutoMode = autoMode;
                    updateModes();
                }

                // Après un changement de mode, on réécrit le cycle en cours
                if (isModeChanged) {
                    // setMode sets isModeChanged, so this happens once, on the first config-mode
                    // read after a mode switch. It re-sends the current cycle, but only if one has
                    // been read.
                    isModeChanged = false;
                    TimeInterval start = GardenManager.getInstance().currentRunningCycleStart;
                    TimeInterval end = GardenManager.getInstance().currentRunningCycleEnd;
                    if (start != null && end != null) {
                        GardenManager.getInstance().writeRunningCycle(start, end);
                    }
                }
            } else if (action.equals(GardenManager.GM_NOTIFICATION_RUNNING_CYCLE_DID_READ)) {
                // mise à jour de la programmation temporelle
                updateProgValues();
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so the receiver updates views only while the
        // fragment is started.
        getContext().registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        getContext().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        if(requestCode==REQUEST_START_END_DATE) {
            if (resultCode == Activity.RESULT_OK) {
                // -1 marks a missing extra; both times must be present before anything is written.
                int start = data.getIntExtra("start", -1);
                int end = data.getIntExtra("end", -1);
                if (start > -1 && end > -1) {
                    TimeInterval ti_start = new TimeInterval(start);
                    TimeInterval ti_end = new TimeInterval(end);
                    GardenManager.getInstance().writeRunningCycle(ti_start, ti_end);
                    // The bar is not redrawn here; it is redrawn when the RUNNING_CYCLE_DID_READ
                    // broadcast reaches the receiver.
                    GardenManager.getInstance().readRunningCycle();
                }
            }
        }
    }

    /**
     * Lays out the cycle bar and the time labels with layout weights that sum to 100. It also
     * flags durations that Global classes as too long or too short.
     */
    private void updateProgValues() {
        TimeInterval start = GardenManager.getInstance().currentRunningCycleStart;
        TimeInterval end = GardenManager.getInstance().currentRunningCycleEnd;

        if (start == null || end == null) {
            start = Global.defaultStartLightCycle;
            end = Global.defaultEndLightCycle;
        }

        // Calcule le ratio d'événement lumineux quotidien
        TimeInterval durationTime = TimeInterval.duration(start, end);
        // The duration value is divided by 86400, the seconds in a day, to give the lit share of
        // the day as a percentage.
        double cycle_duration_percentage = durationTime.getValue() / 86400.0 * 100.0;
        // Pourcentage entier arrondi au nombre pair supérieur
        int integerPercentage = (int)cycle_duration_percentage;
        // An even percentage keeps (100 - p) / 2 exact, so the three weights sum to 100. Example:
        // a value of 39600 gives 45.83, truncated to 45, bumped to 46, leaving 27 on each side.
        if (integerPercentage % 2 != 0) integerPercentage++;

        int rest = (100 - integerPercentage)/2;

        // The button row and the time-label row get the same weights, so the labels line up with
        // the bar.
        setWeight(mProgLeftButtonLinearLayout, rest);
        setWeight(mProgRightButtonLinearLayout, rest);
        setWeight(mProgButtonLinearLayout, integerPercentage);

        setWeight(mTimeLeftAreaLinearLayout, rest);
        setWeight(mTimeRightAreaLinearLayout, rest);
        setWeight(mTimeAreaLinearLayout, integerPercentage);

        mStartTimeTextView.setText(start.toHourMinuteString());
        mEndTimeTextView.setText(end.toHourMinuteString());

        // Gestion de la durée anormale
        int status = Global.computeProgramDurationStatus(durationTime);
        // The warning and invalid variants of a too-long or too-short duration both show the
        // message and the ko gradient. The early return skips the reset to the normal look below.
        switch (status) {
            case Global.PROG_DURATION_TOO_LONG:
            case Global.PROG_DURATION_INVALID_TOO_LONG:
                mMessageTextView.setText(getString(R.string.screen_light_cycle_too_long));
                mProgButtonLinearLayout.setBackgroundResource(R.drawable.gradient_light_cycle_ko);
                mMessageTextView.setVisibility(View.VISIBLE);
                return;
            case Global.PROG_DURATION_TOO_SHORT:
            case Global.PROG_DURATION_INVALID_TOO_SHORT:
                mMessageTextView.setText(getString(R.string.screen_light_cycle_too_short));
                mProgButtonLinearLayout.setBackgroundResource(R.drawable.gradient_light_cycle_ko);
                mMessageTextView.setVisibility(View.VISIBLE);
                return;
        }

        // Reached for any other status. It restores the ok gradient and hides a message left from
        // an earlier redraw.
        mProgButtonLinearLayout.setBackgroundResource(R.drawable.gradient_light_cycle_ok);
        mMessageTextView.setVisibility(View.INVISIBLE);
    }

    private void setWeight(LinearLayout l, int weight) {
        // The cast requires each view to sit in a LinearLayout parent; setting the params again
        // makes the layout pick up the new weight.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)l.getLayoutParams();
        params.weight = weight;
        l.setLayoutParams(params);
    }

    // Managed values
    private boolean isPowerOn;
    private boolean isAutoMode;
    private boolean isModeChanged;

    /**
     * Redraws the switch and the two mode tiles from isPowerOn and isAutoMode; the active mode
     * gets the modeON color and the other gets modeOFF.
     */
    private void updateModes() {
        // Mise à jour sans flash de l'état du power button
        mPowerSwitch.setEnabled(false);
        mPowerSwitch.setChecked(isPowerOn);
        mPowerSwitch.setEnabled(true);

        // Récupère les couleurs des modes
        int colorOn = getResources().getColor( R.color.modeON);
        int colorOff = getResources().getColor( R.color.modeOFF);
        if(isAutoMode) {
            modeAutoLayout.setBackgroundColor(colorOn);
            modeConfortLayout.setBackgroundColor(colorOff);
        } else {
            modeAutoLayout.setBackgroundColor(colorOff);
            modeConfortLayout.setBackgroundColor(colorOn);
        }
    }

    private void setPowerRequest(boolean enabled) {
        // Lecture du current mode
        Integer mode = GardenManager.getInstance().lightMode();
        // Nothing is written until a light mode is known. 0x40 is added to switch on and 0x80 to
        // switch off, then the result is cast to a byte; for example, mode 1 becomes 0x41 or 0x81.
        if (mode != null) {
            byte newMode = (byte)(mode + (enabled?0x40 : 0x80));
            GardenManager.getInstance().writeConfigMode(newMode);
        }
    }

    private void setMode() {
        // Mise à jour vers le potager
        if (GardenManager.getInstance().currentConfigMode != null) {
            byte newMode = (byte) (isAutoMode ? 2 : 1);
            GardenManager.getInstance().writeConfigMode(newMode);

            // Demande de renotification pour la mise à jour des automatismes...
            isModeChanged = true;

            // Lecture du nouvel état => cela fera une notification si le potager renvoit cet état...
            GardenManager.getInstance().readConfigMode();
        }
    }

}
