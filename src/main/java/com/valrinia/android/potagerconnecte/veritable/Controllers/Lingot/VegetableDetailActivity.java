/*
 * Shows the details of one garden slot: a header with the vegetable's image, name, start date and
 * slot letter, followed by a scrolling list of the vegetable's growth steps ending in a blank row.
 * Callers start it through newInstance or show with a slot index and an optional step name.
 * onCreate wires the views, the adapter and a data observer; onResume then reads the extras, fills
 * the header, arms an optional one-time scroll and calls refreshData, which rebuilds mRows and
 * notifies the adapter so the observer can scroll. The replace button broadcasts the slot index
 * and closes the screen.
 */
package com.valrinia.android.potagerconnecte.veritable.Controllers.Lingot;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrinia.android.potagerconnecte.veritable.Classes.Tools;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Main.MainActivity;
import com.valrinia.android.potagerconnecte.veritable.Controls.ScrollingLinearLayoutManager;
import com.valrinia.android.potagerconnecte.veritable.Managers.DataManager2;
import com.valrinia.android.potagerconnecte.veritable.Models.VPGrowthStep2;
import com.valrinia.android.potagerconnecte.veritable.Models.VPSlotData2;
import com.valrinia.android.potagerconnecte.veritable.Models.VPVegetable;
import com.valrinia.android.potagerconnecte.veritable.Models.VPVegetable2;
import com.valrinia.android.potagerconnecte.veritable.R;
import com.valrinia.android.potagerconnecte.veritable.ViewHolders.BlankCellViewHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import uk.co.deanwild.flowtextview.FlowTextView;

public class VegetableDetailActivity extends AppCompatActivity
{
    /**
     * Intent extra keys: SLOT_INDEX carries an int index into the current garden's slots, and STEP
     * carries a growth step name or null.
     */
    public static String SLOT_INDEX = "SLOT_INDEX";
    public static String STEP = "STEP";

    /**
     * Set in onResume from the current garden and read by the replace button and by refreshData;
     * it stays null when the intent has no slot index.
     */
    private VPSlotData2 mCurrentSlot;

    private RecyclerView mGrowthStepRecyclerView;

    /**
     * Backing list for GrowthStepAdapter, holding VPGrowthStep2 rows followed by one BlankCell; it
     * is replaced, not cleared, on each refresh.
     */
    private ArrayList<Object> mRows;

    /**
     * Pending scroll request set in onResume and consumed once by the adapter observer after the
     * next data change.
     */
    private boolean mNeedScroll = false;
    private int mPositionToScroll = 0;

    private ImageView mHeaderPlantImageView;
    private TextView mHeaderTitleTextView;
    private TextView mHeaderDateTextView;
    private TextView mHeaderReplaceButton;
    private TextView mHeaderEmplecementNumber;


    /**
     * A null step opens the screen without any automatic scroll.
     */
    public static Intent newInstance(Context context, int slotIndex, String step)
    {
        Intent intent = new Intent(context, VegetableDetailActivity.class);
        intent.putExtra(SLOT_INDEX, slotIndex);
        intent.putExtra(STEP, step);
        return intent;
    }

    public static void show(Context context, int slotIndex, String step)
    {
        context.startActivity(newInstance(context, slotIndex, step));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vegetable_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_black);
        setTitle("");

        mRows = new ArrayList<>();

        // Loaded from the app assets and applied only to the slot letter in the header.
        final Typeface numberpiletype = Typeface.createFromAsset(getAssets(), "fonts/numberpile.ttf");


        mHeaderPlantImageView = findViewById(R.id.cell_vegetable_detail_header_icon_image_view);
        mHeaderEmplecementNumber = findViewById(R.id.cell_vegetable_header_emplacement_number_text_view);
        mHeaderEmplecementNumber.setTypeface(numberpiletype);
        mHeaderTitleTextView = findViewById(R.id.cell_vegetable_header_title_text_view);
        mHeaderDateTextView = findViewById(R.id.cell_vegetable_header_date_text_view);
        mHeaderReplaceButton = findViewById(R.id.cell_vegetable_header_replace_text_view);
        // Sends the slot index under the "$SLOT" extra with the action constant from MainActivity,
        // then finishes this screen.
        mHeaderReplaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(MainActivity.MAIN_NOTIFICATION_REQUEST_SELECT_SLOT);
                i.putExtra("$SLOT", mCurrentSlot.getIndex());
                sendBroadcast(i);
                finish();
            }
        });

        // Scrolling waits for onChanged because rows are only filled after the adapter is
        // attached; scrolling earlier would target an empty list. Resetting the flag keeps later
        // refreshes from jumping back to the same row.
        RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();

                if (mNeedScroll == true)
                {
                    mGrowthStepRecyclerView.scrollToPosition(mPositionToScroll);
                    mNeedScroll = false;
                }
            }
        };

        // Creates adapter
        GrowthStepAdapter g = new GrowthStepAdapter();
        g.registerAdapterDataObserver(observer);
        mGrowthStepRecyclerView = findViewById(R.id.vegetable_detail_growth_step_recycler_view);
        // Vertical and not reversed, so row 0 is the first growth step at the top.
        mGrowthStepRecyclerView.setLayoutManager(new ScrollingLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false, 10000));
        mGrowthStepRecyclerView.setAdapter(g);

    }

    @Override
    protected void onResume()
    {
        super.onResume();

        Intent intent = getIntent();
        // -1 marks a missing extra; in that case nothing is loaded and the header keeps its layout
        // defaults.
        int elanternIndex = intent.getIntExtra(SLOT_INDEX, -1);
        String step = intent.getStringExtra(STEP);

        if (elanternIndex != -1)
        {
            // The index must be a valid position in the current garden's slot list, otherwise get
            // throws.
            mCurrentSlot = DataManager2.getInstance().getCurrentGarden().getSlots().get(elanternIndex);
            VPVegetable2 v = DataManager2.getInstance().getVegetableById(mCurrentSlot.getVegetableID());

            // Formats the slot start date as a two-digit day and the full month name in the
            // default locale, for example 5 March gives "05 March".
            SimpleDateFormat format = new SimpleDateFormat("dd MMMM");

            if (v != null) {
                mHeaderPlantImageView.setImageBitmap(v.getBitmap(this));
                mHeaderTitleTextView.setText(v.getName());
            }
            String dateString = format.format(mCurrentSlot.getStartDate());
            // The resource string holds a {0} placeholder that is replaced by the formatted date.
            String textGrowth = getString(R.string.screen_info_lingot_growth_info).replace("{0}", dateString);
            mHeaderDateTextView.setText(textGrowth);
            // Slot 0 gives " B" and slot 3 gives " E"; any other index shows only the space.
            mHeaderEmplecementNumber.setText(" " + getIndexText(mCurrentSlot.getIndex()));

            // Checked before the switch, which would throw on a null string.
            if (step != null){
                mNeedScroll = true;

                // Each step name maps to the row position of that step, which assumes the
                // vegetable lists its steps as germination, croissance, recolte, remplacement. An
                // unknown name still arms the scroll, using whatever position was set before (0 at
                // first).
                switch (step){
                    case VPGrowthStep2.GROWSTEP_CROISSANCE :
                        mPositionToScroll = 1;
                        break;
                    case VPGrowthStep2.GROWSTEP_RECOLTE :
                        mPositionToScroll = 2;
                        break;
                    case VPGrowthStep2.GROWSTEP_REMPLACEMENT :
                        mPositionToScroll = 3;
                        break;
                    case VPGrowthStep2.GROWSTEP_GERMINATION :
                        mPositionToScroll = 0;
                        break;
                }
            }

            // Runs on every resume, so returning to the screen reloads the vegetable and its
            // steps.
            refreshData();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toolbar up arrow acts like the back button; super is still called so default
        // handling also runs.
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the rows in the order returned by getGrowthSteps and always appends one BlankCell, so
     * the list is never empty. With four steps there are five rows and the blank is at position 4;
     * with no slot or an unknown vegetable only the blank remains.
     */
    void refreshData()
    {
        mRows = new ArrayList<>();

        VPVegetable2 currentVegetable = null;
        if (mCurrentSlot != null)
        {
            currentVegetable = DataManager2.getInstance().getVegetableById(mCurrentSlot.getVegetableID());
        }

        if (currentVegetable != null){

            for (VPGrowthStep2 g: currentVegetable.getGrowthSteps()
                 ) {
                mRows.add(g);
            }
        }

        mRows.add(new BlankCell());

        // Fires the observer's onChanged, which performs any pending scroll.
        mGrowthStepRecyclerView.getAdapter().notifyDataSetChanged();
    }

    // MARK: Utils

    private String getIndexText(int index)
    {
        // Maps slot indexes 0 to 3 to the letters B to E.
        switch (index)
        {
            case 0:
                return "B";
            case 1:
                return "C";
            case 2:
                return "D";
            case 3:
                return "E";
            default:
                return "";
        }
    }

    // MARK: Growth Step Adapter

    class GrowthStepAdapter extends RecyclerView.Adapter
    {
        /**
         * View type codes returned by getItemViewType and compared in onCreateViewHolder.
         */
        int HEADER_ROW = 0;
        int GROWTH_ROW = 1;
        int BLANK_ROW = 2;


        @Override
        public int getItemViewType(int position)
        {
            // The type is chosen by the row object's class, and anything that is not a VPVegetable
            // or a BlankCell is treated as a growth step.
            Object o = mRows.get(position);
            if (o instanceof VPVegetable)
                return HEADER_ROW;

            if (o instanceof BlankCell)
                return BLANK_ROW;

            return GROWTH_ROW;
        }

        @Override
        public int getItemCount()
        {
            return mRows.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Each view type inflates its own cell layout, and growth steps are the fallback.
            if (viewType == HEADER_ROW)
            {
                View v = getLayoutInflater().inflate(R.layout.cell_vegetable_header, parent, false);
                return new HeaderViewHolder(v);
            }

            if (viewType == BLANK_ROW)
            {
                View v = getLayoutInflater().inflate(R.layout.cell_blank, parent, false);
                return new BlankCellViewHolder(v);
            }


            View v = getLayoutInflater().inflate(R.layout.cell_growth_step, parent, false);
            return new GrowthStepViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            // BlankCellViewHolder matches neither branch, so blank rows are never bound.
            if (holder instanceof HeaderViewHolder)
            {
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                headerViewHolder.layoutForVegetable((VPVegetable2) mRows.get(position));
                return;
            }

            if (holder instanceof GrowthStepViewHolder)
            {
                GrowthStepViewHolder growthStepViewHolder = (GrowthStepViewHolder) holder;
                growthStepViewHolder.layoutForStep((VPGrowthStep2) mRows.get(position));
                return;
            }
        }
    }

    // MARK: Blank Cell

    class BlankCell
    {
    }

    // MARK: Header View Holder

    class HeaderViewHolder extends RecyclerView.ViewHolder
    {
        TextView mTitleTextView;
        TextView mEmplacementTextView;
        TextView mDateTextView;
        TextView mReplaceTextView;

        public HeaderViewHolder(View itemView)
        {
            super(itemView);

            mTitleTextView = itemView.findViewById(R.id.cell_vegetable_header_title_text_view);
            mEmplacementTextView = itemView.findViewById(R.id.cell_vegetable_header_emplacement_text_view);
            mDateTextView = itemView.findViewById(R.id.cell_vegetable_header_date_text_view);
            mReplaceTextView = itemView.findViewById(R.id.cell_vegetable_header_replace_text_view);
        }



        /**
         * Only the title is filled; the other header views keep their layout contents.
         */
        public void layoutForVegetable(VPVegetable2 vegetable)
        {
            mTitleTextView.setText(vegetable.getName());
        }
    }

    // MARK: Growth Step View Holder

    class GrowthStepViewHolder extends RecyclerView.ViewHolder
    {
        ImageView mIconImageView;
        TextView mTitleTextView;
        FlowTextView mExplicationTextView;

        public GrowthStepViewHolder(View itemView)
        {
            super(itemView);

            mIconImageView = itemView.findViewById(R.id.cell_growth_step_icon_image_view);
            mTitleTextView = itemView.findViewById(R.id.cell_growth_step_title_text_view);
            mExplicationTextView = itemView.findViewById(R.id.cell_growth_step_explication_text_view);
        }

        public void layoutForStep(VPGrowthStep2 step)
        {
            // Looked up on every bind and applied to the explanation text below.
            int colorTextGeneral = getResources().getColor(R.color.colorTextGeneral);

            mIconImageView.setImageDrawable(step.getImage(VegetableDetailActivity.this));
            mTitleTextView.setText(step.getName());
            mExplicationTextView.setText(step.getExplanations());
            // The sp value is converted to pixels first, so 14 sp scales with the user's font
            // setting.
            mExplicationTextView.setTextSize(Tools.convertSpToPx(VegetableDetailActivity.this, 14));
            mExplicationTextView.setTextColor(colorTextGeneral);
            // Forces the view to redraw after its text, size and color have changed.
            mExplicationTextView.invalidate();


        }
    }
}
