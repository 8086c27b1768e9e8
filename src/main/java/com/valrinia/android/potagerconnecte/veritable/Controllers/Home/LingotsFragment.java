/*
 * Lets the user assign or clear the lingot in each of the garden's four slots. A slot is chosen
 * either by tapping its region on the drawn garden image or by a broadcast carrying the slot
 * index. selectLingot then starts a lingot picker; its result either clears the slot or leads to a
 * date picker, and the chosen date fills the slot in validateSelection. The pending slot index,
 * vegetable id and date are kept in fields between these activity results. Each change is saved
 * through DataManager2, written to GardenManager memory for a real garden, and redrawn by
 * updateGarden.
 */
package com.valrinia.android.potagerconnecte.veritable.Controllers.Home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrinia.android.potagerconnecte.veritable.Classes.LingotSelectorGenerator;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Lingot.SelectDateActivity;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Lingot.SelectLingotActivity;
import com.valrinia.android.potagerconnecte.veritable.Managers.DataManager2;
import com.valrinia.android.potagerconnecte.veritable.Managers.GardenManager;
import com.valrinia.android.potagerconnecte.veritable.Models.VPGarden2;
import com.valrinia.android.potagerconnecte.veritable.Models.VPSlotData2;
import com.valrinia.android.potagerconnecte.veritable.Models.VPVegetable2;
import com.valrinia.android.potagerconnecte.veritable.R;

import java.util.ArrayList;
import java.util.Date;

public class LingotsFragment extends Fragment {

    /**
     * The second action, with an int extra "$SLOT" in 0..3, opens selection for that slot; the
     * first is the action HomeFragment adds to its own filter.
     */
    public  static final String LINGOTS_NOTIFICATION_REQUEST_REFRESH_DASHBOARD = "com.potager.veritable.android.LingotsFragment.001";
    public  static final String LINGOTS_NOTIFICATION_REQUEST_SELECT_SLOT = "com.potager.veritable.android.LingotsFragment.002";

    /**
     * Request codes tell onActivityResult whether the lingot picker or the date picker answered.
     */
    private static final int REQUEST_SELECT_LINGOT = 1;
    private static final int REQUEST_SELECT_DATE = 2;

    private View fragmentView;

    private TextView titleTextView;
    private ImageView gardenImageView;
    private LingotSelectorGenerator lingotSelectorGenerator;
    /**
     * State of a selection in progress, filled step by step: the slot index by selectLingot, the
     * vegetable id by the lingot result, and the date by the date result. A null slot index means
     * no selection has started.
     */
    private Integer selectSlotIndex = null;
    private String selectVegetableId = null;
    private Date selectDate = null;

    private IntentFilter filter = new IntentFilter();
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action.equals(LINGOTS_NOTIFICATION_REQUEST_SELECT_SLOT)) {
                Log.i("", "");
                // A missing extra gives -1, which the range check rejects along with any index
                // past the fourth slot.
                int slotIndex = intent.getIntExtra("$SLOT", -1);
                if (slotIndex > -1 && slotIndex < 4) {
                    selectLingot(slotIndex);
                }
            }
        }
    };

    public static LingotsFragment newInstance() {
        return new LingotsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A fragment rebuilt by the system gets back the slot and lingot of a selection in progress.
        if (savedInstanceState != null && savedInstanceState.containsKey("selectSlotIndex")) {
            selectSlotIndex = savedInstanceState.getInt("selectSlotIndex");
            selectVegetableId = savedInstanceState.getString("selectVegetableId");
        }

        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.fragment_lingots, container, false);

            titleTextView = fragmentView.findViewById(R.id.titleTextView);

            gardenImageView = fragmentView.findViewById(R.id.gardenImageView);
            gardenImageView.setOnTouchListener(new View.OnTouchListener() {
                @Override public boolean onTouch(View view, MotionEvent event) {
                    // Only the initial touch is handled; the tap point is mapped from view pixels
                    // into the fixed 894 by 1101 space in which the generator's regions are looked
                    // up.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {

                        // Value of center in (X,Y)
                        float centerX = 447;
                        float centerY = 550.5f;

                        // Vector size
                        float vectorW = 894;
                        float vectorH = 1101;

                        // Get pixel coordinates
                        float tX = event.getX();
                        float tY = event.getY();

                        // Current size of the image on screen
                        float cW = gardenImageView.getWidth();
                        float cH = gardenImageView.getHeight();

                        // Compute coordinates in the vector
                        tX = centerX + (tX - cW/2) * (vectorW / cW);
                        tY = centerY + (tY - cH/2) * (vectorH / cH);

                        // Region keys S1 to S4 map to slot indexes 0 to 3; a tap outside every
                        // region gives null and plays no click sound.
                        String key = lingotSelectorGenerator.findRegion(tX, tY);
                        if (key != null) {
                            fragmentView.playSoundEffect(SoundEffectConstants.CLICK);
                            switch (key) {
                                case "S1" :
                                    selectLingot(0);
                                    break;

                                case "S2" :
                                    selectLingot(1);
                                    break;

                                case "S3" :
                                    selectLingot(2);
                                    break;

                                case "S4" :
                                    selectLingot(3);
                                    break;
                            }
                        }
                    }

                    // Returning false leaves the touch event unconsumed.
                    return false;
                }
            });

            // Added only when the view is first built, so the action is not repeated in the
            // filter.
            filter.addAction(LINGOTS_NOTIFICATION_REQUEST_SELECT_SLOT);
        }
        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Created once with the fragment's context and reused for every redraw.
        if (lingotSelectorGenerator == null)
            lingotSelectorGenerator = new LingotSelectorGenerator(this.getContext());

        // Without a current garden, the image and title stay as inflated.
        VPGarden2 currentGarden = DataManager2.getInstance().getCurrentGarden();
        if (currentGarden != null) {
            updateGarden(currentGarden);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Slot requests sent by broadcast are acted on only between onStart and onStop.
        getContext().registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();

        getContext().unregisterReceiver(broadcastReceiver);
    }

    /**
     * Regenerates the garden bitmap from the slot data and shows it, then picks the title
     * according to whether the garden is empty.
     */
    private void updateGarden(VPGarden2 garden) {
        lingotSelectorGenerator.generateFromData(garden);
        gardenImageView.setImageBitmap(lingotSelectorGenerator.getCurrentBitmap());

        // Update title
        if (garden.isEmpty()) {
            titleTextView.setText(getString(R.string.screen_lingots_select_your_lingots));
        } else {
            titleTextView.setText(getString(R.string.screen_lingots_my_lingots));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved when no selection has started. The date is not saved, because it is set
        // only just before validateSelection uses it.
        if (selectSlotIndex != null) {
            outState.putInt("selectSlotIndex", selectSlotIndex);
            outState.putString("selectVegetableId", selectVegetableId);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Records the slot before launching the picker so the later results know which slot to change.
     * It needs a current garden whose slot list holds that index; both callers pass 0 to 3. If the
     * slot has a known vegetable, its id is passed to the picker; otherwise the picker starts
     * without one.
     */
    private void selectLingot(int slotIndex) {
        selectSlotIndex = slotIndex;

        VPGarden2 garden = DataManager2.getInstance().getCurrentGarden();
        VPSlotData2 slotData = garden.getSlots().get(slotIndex);
        String vegetableID = slotData.getVegetableID();
        VPVegetable2 vegetable = DataManager2.getInstance().getVegetableById(vegetableID);
        if (vegetable == null) {
            Intent nextIntent = SelectLingotActivity.newInstance(getActivity());
            startActivityForResult(nextIntent, REQUEST_SELECT_LINGOT);
        } else {
            Intent nextIntent = SelectLingotActivity.newInstance(getActivity(), vegetable.getId());
            startActivityForResult(nextIntent, REQUEST_SELECT_LINGOT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The lingot picker returns either the "$DELETE" value, which clears the slot, or a
        // vegetable id, which leads to the date picker; a null id ends the selection here.
        if (requestCode == REQUEST_SELECT_LINGOT) {
            if (resultCode == Activity.RESULT_OK) {
                String vegetableId = data.getStringExtra("vegetableId");
                selectVegetableId = vegetableId;
                if (selectVegetableId != null) {
                    if (vegetableId.equals("$DELETE")) {
                        deleteSelectedLingot();
                    } else {
                        Intent nextIntent = new Intent(getContext(), SelectDateActivity.class);
                        startActivityForResult(nextIntent, REQUEST_SELECT_DATE);
                    }
                }
            }
        } else if (requestCode == REQUEST_SELECT_DATE) {
            if (resultCode == Activity.RESULT_OK) {
                // The date comes back as epoch milliseconds; the -1 default means no date was
                // returned, and any negative value is ignored.
                long tmpDate = data.getLongExtra("date", -1);
                if (tmpDate > -1) {
                    selectDate = new Date(tmpDate);
                    validateSelection();
                }
            }
        }
    }

    /**
     * Clears the selected slot to empty status, with no vegetable and no start date. It changes
     * nothing unless the slot index is in 0..3 and there are exactly four slots.
     */
    private void deleteSelectedLingot() {
        if (selectSlotIndex > -1 && selectSlotIndex < 4) {
            // Delete bar
            VPGarden2 currentGarden = DataManager2.getInstance().getCurrentGarden();
            if (currentGarden != null) {
                // Update bloc
                ArrayList<VPSlotData2> slots = currentGarden.getSlots();
                if (slots != null && slots.size() == 4) {
                    VPSlotData2 slotData = slots.get(selectSlotIndex);
                    slotData.setStatus(VPSlotData2.SLOT_STATUS_EMPTY);
                    slotData.setVegetableID(null);
                    slotData.setStartDate(null);

                    // Gardens are saved first. The memory values made from the garden are then
                    // written through GardenManager, a step skipped for a fake garden, and only
                    // after that is the image redrawn.
                    DataManager2.getInstance().saveGardens(getContext());

                    if (!currentGarden.isFake()) {
                        byte[] memValues = currentGarden.makeMemoryValues();
                        GardenManager.getInstance().writeMemory(memValues);
                    }

                    // Reload dashboard
                    updateGarden(currentGarden);
                }
            }
        }
    }

    /**
     * Fills the selected slot with the chosen lingot and date once the slot, the date and a known
     * vegetable id are all present. It then saves, writes memory for a real garden and redraws, in
     * the same order as deleteSelectedLingot.
     */
    private void validateSelection() {
        if (selectSlotIndex > -1 && selectSlotIndex < 4 && selectDate != null) {
            VPVegetable2 lingot = DataManager2.getInstance().getVegetableById(selectVegetableId);
            if (lingot != null) {
                VPGarden2 currentGarden = DataManager2.getInstance().getCurrentGarden();
                if (currentGarden != null) {
                    // Update bloc
                    ArrayList<VPSlotData2> slots = currentGarden.getSlots();
                    if (slots != null && slots.size() == 4) {
                        VPSlotData2 slotData = slots.get(selectSlotIndex);
                        slotData.setStatus(VPSlotData2.SLOT_STATUS_IN_USE);
                        slotData.setVegetableID(lingot.getId());
                        slotData.setStartDate(selectDate);

                        DataManager2.getInstance().saveGardens(getContext());

                        if (!currentGarden.isFake()) {
                            byte[] memValues = currentGarden.makeMemoryValues();
                            GardenManager.getInstance().writeMemory(memValues);
                        }

                        // Reload dashboard
                        updateGarden(currentGarden);
                    }
                }
            }
        }
    }
}
