/*
 * Shows a screen for choosing a vegetable for a slot: a horizontal bar of families above a
 * two-column grid where each family has a header followed by its vegetables. Both lists read
 * fields of the activity: mFamilies for the bar, and mVegetables, a mixed list of cell objects,
 * for the grid. Tapping a family scrolls the grid to that family's header. Scrolling the grid sets
 * the family of the first fully visible cell as selected, shows it in bold and scrolls the bar to
 * it. Tapping a vegetable, or the delete cell shown when a vegetable is already chosen, returns
 * the slot and a vegetable id to the caller.
 */
package com.valrinia.android.potagerconnecte.veritable.Controllers.Lingot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrinia.android.potagerconnecte.veritable.Controls.ScrollingLinearLayoutManager;
import com.valrinia.android.potagerconnecte.veritable.Controls.ScrollingGridLayoutManager;
import com.valrinia.android.potagerconnecte.veritable.Managers.DataManager2;
import com.valrinia.android.potagerconnecte.veritable.Models.VPVegetable2;
import com.valrinia.android.potagerconnecte.veritable.Models.VPVegetableFamily2;
import com.valrinia.android.potagerconnecte.veritable.R;
import com.valrinia.android.potagerconnecte.veritable.ViewHolders.BlankCellViewHolder;

import java.util.ArrayList;

/**
 * Définition de la classe <SelectLingotActivity>
 */
public class SelectLingotActivity extends AppCompatActivity {

    private RecyclerView mFamiliesRecyclerView;
    private RecyclerView mLingotRecyclerView;

    /**
     * Backs the family bar; it is assigned once in onCreate.
     */
    private ArrayList<VPVegetableFamily2> mFamilies;
    /**
     * Holds the grid cells in display order: an optional DeleteLingotCell, then a Section followed
     * by its VPVegetable2 items for each family, then a final BlankCell.
     */
    private ArrayList<Object> mVegetables;

    /**
     * The family shown in bold in the bar; it is set both by tapping a family and by scrolling the
     * grid.
     */
    private VPVegetableFamily2 mSelectedFamily;
    /**
     * The vegetable already placed in the slot; when it is set, the grid highlights it and a
     * delete cell is added at the top.
     */
    private VPVegetable2 mSelectedVegetable;

    private ImageView mCloseImageView;


    /**
     * The slot number received from the caller, sent back unchanged with every result.
     */
    private int                         slotIndex;

    /**
     * Passed to both scrolling layout managers.
     */
    private static int SCROLL_DURATION = 10000;
    /**
     * Extra key for the id of the vegetable already chosen.
     */
    public static String VEGETABLE_ID = "VEGETABLE_ID";


    /**
     * Initialise et créé de l'activité
     */
    public static Intent newInstance(Context context) {
        return new Intent(context, SelectLingotActivity.class);
    }

    /**
     * Same as the first newInstance, but passes the current vegetable id so that it can be
     * highlighted and deleted.
     */
    public static Intent newInstance(Context context, String vegetableId) {
        Intent intent = new Intent(context, SelectLingotActivity.class);
        intent.putExtra(VEGETABLE_ID, vegetableId);
        return intent;
    }

    /**
     * The caller gets the result through onActivityResult with the same requestCode.
     */
    public static void show(Activity activity, int requestCode) {
        Intent intent = SelectLingotActivity.newInstance(activity);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void show(Activity activity, String vegetableId, int requestCode) {
        Intent intent = SelectLingotActivity.newInstance(activity, vegetableId);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_lingot);

        // The slot number is 0 when the caller gives no "slot" extra.
        this.slotIndex = this.getIntent().getIntExtra("slot", 0);

        // On récupère les familles
        this.mFamilies = DataManager2.getInstance().getFamiliesArray();

        this.mFamiliesRecyclerView = this.findViewById(R.id.select_lingot_family_recycler_view);
        // The family bar scrolls horizontally, one cell per family.
        this.mFamiliesRecyclerView.setLayoutManager(new ScrollingLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false, SCROLL_DURATION));
        this.mFamiliesRecyclerView.setAdapter(new FamilyRecyclerViewAdapter());
        this.mFamiliesRecyclerView.getAdapter().notifyDataSetChanged();

        // Two columns; the span lookup below decides which cells take the full width.
        ScrollingGridLayoutManager manager = new ScrollingGridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false, SCROLL_DURATION);

        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Reads mVegetables, which is first built by refreshData in onResume, before the
                // grid lays out its cells.
                Object object = mVegetables.get(position);
                if (object instanceof Section) {
                    // Section headers and the delete cell take both columns, so each family starts
                    // on its own row; vegetables and the blank cell take one column.
                    return 2;
                } else if (object instanceof DeleteLingotCell) {
                    return 2;
                }

                return 1;
            }
        });

        this.mLingotRecyclerView = this.findViewById(R.id.select_lingot_lingots_recycler_view);
        this.mLingotRecyclerView.setLayoutManager(manager);
        // Ties the family bar to the grid: whatever family the user scrolls to in the grid is
        // shown in the bar.
        this.mLingotRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // This is -1 when no cell is fully visible, and the range check below skips that
                // case.
                int index = ((GridLayoutManager)mLingotRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                if (index <= mVegetables.size() && index >= 0) {
                    Object object = mVegetables.get(index);
                    if (object instanceof Section) {
                        String familyId = ((Section)object).familyId;

                        // Both headers and vegetables give the family id; the delete and blank
                        // cells leave the bar unchanged.
                        scrollToFamilyId(familyId);
                    } else if (object instanceof VPVegetable2) {
                        String familyId = ((VPVegetable2)object).getFamilyId();

                        scrollToFamilyId(familyId);
                    }
                }
            }
        });
        // The adapter reads mVegetables only when the grid lays out its cells, which happens after
        // onResume has built the list.
        this.mLingotRecyclerView.setAdapter(new LingotAdapter());
        this.mLingotRecyclerView.getAdapter().notifyDataSetChanged();

        this.mCloseImageView = this.findViewById(R.id.select_lingot_close_image_view);
        this.mCloseImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectLingotActivity.this.onBackPressed();
            }
        });
    }



    @Override
    protected void onResume() {
        super.onResume();

        // The id is read again on each resume; without the extra, mSelectedVegetable keeps its
        // last value, which starts as null.
        String vegetableId = this.getIntent().getStringExtra(VEGETABLE_ID);
        if (vegetableId != null) {
            this.mSelectedVegetable = DataManager2.getInstance().getVegetableById(vegetableId);
        }

        // refreshData only rebuilds the list; no adapter is told about the change here.
        this.refreshData();
    }

    /*
           Rafraichit les données de la vue
        */
    public void refreshData() {
        // A new list replaces the old one each time, so the cells are rebuilt from the current
        // DataManager2 data.
        this.mVegetables = new ArrayList<>();
        if (mSelectedVegetable != null) {
            // The delete cell appears only when a vegetable is already chosen, and it always comes
            // first.
            this.mVegetables.add(new DeleteLingotCell());
        }

        for (VPVegetableFamily2 family : DataManager2.getInstance().getFamiliesArray()) {

            this.mVegetables.add(new Section(family.getName(), family.getId()));

            // Goes over every vegetable once per family, keeping those whose family id matches, so
            // the vegetables stay grouped under their header in the order getVegetables returns
            // them.
            for (VPVegetable2 vegetable : DataManager2.getInstance().getVegetables()) {
                if (vegetable.getFamilyId().equals(family.getId())) {
                    this.mVegetables.add(vegetable);
                }
            }
        }

        // A blank cell at the end adds one extra grid cell after the last vegetable.
        this.mVegetables.add(new BlankCell());
    }

    /*
        Scrolle sur la famille choisie
     */
    public void scrollToFamilyId(String familyId) {
        // The family is looked up by id in getFamilies(), and the bar then rebinds so that the
        // bold title follows the new selection.
        this.mSelectedFamily = DataManager2.getInstance().getFamilies().get(familyId);
        ((FamilyRecyclerViewAdapter)this.mFamiliesRecyclerView.getAdapter()).refreshData();

        // positionOfFamily gives the index in mFamilies, which is also the position of that family
        // in the bar.
        int index = this.positionOfFamily(familyId);
        this.mFamiliesRecyclerView.smoothScrollToPosition(index);
    }

    /*
        Retourne la position de la section
     */
    public int positionOfSection(String id) {
        // Counts every cell, including the delete cell, so the result is the grid position and can
        // be scrolled to directly.
        int index = 0;
        for (Object cell : this.mVegetables) {
            if (cell instanceof Section && ((Section)cell).familyId.equals(id)) return index;
            index++;
        }

        // When no section matches, the loop ends on the list size, one past the last cell; for
        // example, with [delete, Section A, v1, Section B] an id of "B" gives 3 and an unknown id
        // gives 4.
        return index;
    }

    /*
        Retourne la position de la famille
     */
    public int positionOfFamily(String familyId) {
        int index = 0;
        for (Object cell : this.mFamilies) {
            if (cell instanceof VPVegetableFamily2 && ((VPVegetableFamily2)cell).getId().equals(familyId))  return index;
            index++;
        }

        // As with positionOfSection, an unknown id gives the number of families.
        return index;
    }

    /*
        Adapter pour afficher les différentes familles
     */
    class FamilyRecyclerViewAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return SelectLingotActivity.this.mFamilies.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View recyclerCell = SelectLingotActivity.this.getLayoutInflater().inflate(R.layout.cell_family, parent, false);
            return new FamilyCellViewHolder(recyclerCell);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof FamilyCellViewHolder) {
                FamilyCellViewHolder cellViewHolder = (FamilyCellViewHolder)holder;
                VPVegetableFamily2 family = SelectLingotActivity.this.mFamilies.get(position);

                cellViewHolder.setAdapter(this);
                cellViewHolder.layoutForFamily(family);
                // Shows the cell in bold only when its id matches the selected family; with no
                // selection every title is normal.
                cellViewHolder.isSelected(mSelectedFamily != null ? mSelectedFamily.getId().equals(family.getId()) : false);
            }

        }

        /**
         * Rebinds every family cell so that only the selected title stays bold.
         */
        public void refreshData() {
            this.notifyDataSetChanged();
        }

        /**
         * Scrolling the grid then triggers its scroll listener, which sets the selected family
         * again from the first fully visible cell.
         */
        public void selectFamily(VPVegetableFamily2 family) {
            mSelectedFamily = family;

            int index = positionOfSection(family.getId());
            mLingotRecyclerView.smoothScrollToPosition(index);
        }
    }


    /*
        Viewholder pour la cellule d'une famille
     */
    class FamilyCellViewHolder extends RecyclerView.ViewHolder {

        private TextView                        mTitleTextView;
        private FamilyRecyclerViewAdapter       mAdapter;
        private VPVegetableFamily2              mCurrentFamily;

        public FamilyCellViewHolder(View view) {
            super(view);

            // The adapter is told to rebind first; the rebind happens on the next layout pass,
            // after selectFamily below has set mSelectedFamily, so the tapped family comes out
            // bold.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mAdapter is set in onBindViewHolder, which always runs before the cell can
                    // be tapped.
                    mAdapter.refreshData();
                    mAdapter.selectFamily(mCurrentFamily);
                }
            });

            this.mTitleTextView = view.findViewById(R.id.cell_family_title_text_view);
        }

        public void setAdapter(FamilyRecyclerViewAdapter adapter) {
            this.mAdapter = adapter;
        }

        public void isSelected(boolean select) {
            if (this.mTitleTextView != null) {
                if (select) {
                    this.mTitleTextView.setTypeface(null, Typeface.BOLD);
                } else {
                    this.mTitleTextView.setTypeface(null, Typeface.NORMAL);
                }
            }
        }

        public void layoutForFamily(VPVegetableFamily2 family) {
            this.mCurrentFamily = family;

            if (this.mTitleTextView != null) {
                // Upper-cases the name and breaks the line at its first space only; for example,
                // "Root vegetable crops" becomes "ROOT" above "VEGETABLE CROPS", and a one-word
                // name stays on one line.
                String localizedTitle = family.getName().toUpperCase().replaceFirst(" ", "\n");
                this.mTitleTextView.setText(localizedTitle);
            }
        }
    }


    class LingotAdapter extends RecyclerView.Adapter {

        /**
         * View type codes returned by getItemViewType and matched in onCreateViewHolder.
         */
        int                                 SECTION_TYPE = 0;
        int                                 LINGOT_TYPE = 1;
        int                                 BLANK_TYPE = 2;
        int                                 DELETE_LINGOT_TYPE = 3;

        @Override
        public int getItemViewType(int position) {
            Object cell = mVegetables.get(position);
            if (cell instanceof VPVegetable2) {
                return LINGOT_TYPE;
            } else if (cell instanceof BlankCell) {
                return BLANK_TYPE;
            } else if (cell instanceof DeleteLingotCell) {
                return DELETE_LINGOT_TYPE;
            }

            // Any cell that is not a vegetable, blank or delete cell is treated as a Section
            // header.
            return SECTION_TYPE;
        }

        @Override
        public int getItemCount() {
            return SelectLingotActivity.this.mVegetables.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == LINGOT_TYPE) {
                View recyclerCell = SelectLingotActivity.this.getLayoutInflater().inflate(R.layout.cell_lingot, parent, false);
                return new LingotCellViewHolder(recyclerCell);
            } else if (viewType == SECTION_TYPE) {
                View recyclerCell = SelectLingotActivity.this.getLayoutInflater().inflate(R.layout.cell_section_lingot, parent, false);
                return new LingotSectionCellViewHolder(recyclerCell);
            } else if (viewType == BLANK_TYPE) {
                View recyclerCell = SelectLingotActivity.this.getLayoutInflater().inflate(R.layout.cell_blank, parent, false);
                return new BlankCellViewHolder(recyclerCell);
            } else if (viewType == DELETE_LINGOT_TYPE) {
                View recyclerCell = SelectLingotActivity.this.getLayoutInflater().inflate(R.layout.cell_delete_lingot, parent, false);
                return new DeleteLingotCellViewHolder(recyclerCell);
            }

            // Only reached for a view type other than the four codes above.
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Blank and delete cells need no data, so only vegetable and section holders are
            // bound.
            if (holder instanceof LingotCellViewHolder) {
                ((LingotCellViewHolder) holder).layoutForVegetable((VPVegetable2) mVegetables.get(position));
            } else if (holder instanceof LingotSectionCellViewHolder) {
                ((LingotSectionCellViewHolder) holder).layoutForSection((Section) mVegetables.get(position));
            }
        }
    }


    /**
     * A grid header that carries its family id, so that both the scroll listener and
     * positionOfSection can match it to a family.
     */
    class Section {

        String                  title;
        String                  familyId;

        public Section(String title, String familyId) {
            this.title = title;
            this.familyId = familyId;
        }
    }

    /**
     * Marker for the last, empty grid cell.
     */
    class BlankCell {}

    /**
     * Marker for the full-width cell that clears the slot.
     */
    class DeleteLingotCell {}

    class LingotSectionCellViewHolder extends RecyclerView.ViewHolder {

        private TextView                mTitleTextView;

        public LingotSectionCellViewHolder(View view) {
            super(view);

            this.mTitleTextView = view.findViewById(R.id.cell_section_lingot_title_text_view);
        }

        public void layoutForSection(Section section){
            if(this.mTitleTextView != null) {
                this.mTitleTextView.setText(section.title);
            }
        }
    }

    class LingotCellViewHolder extends RecyclerView.ViewHolder {

        private TextView                mTitleTextView;
        private ImageView               mIconImageView;
        private CardView                mCard;

        private VPVegetable2            mVegetable;

        public LingotCellViewHolder(View view) {
            super(view);

            this.mCard = view.findViewById(R.id.cell_lingot_main_card_view);
            this.mTitleTextView = view.findViewById(R.id.cell_lingot_title_text_view);
            this.mIconImageView = view.findViewById(R.id.cell_lingot_icon_image_view);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mVegetable is null until the first bind, so a tap before that does nothing.
                    if (mVegetable != null) {

                        Intent intent = new Intent();
                        // The result carries the slot received at start together with the chosen
                        // vegetable id, and the screen closes.
                        intent.putExtra("slot", slotIndex);
                        intent.putExtra("vegetableId", mVegetable.getId());
                        SelectLingotActivity.this.setResult(RESULT_OK, intent);
                        SelectLingotActivity.this.finish();
                    }
                }
            });
        }

        public void layoutForVegetable(VPVegetable2 vegetable) {
            this.mVegetable = vegetable;

            if(this.mTitleTextView != null) {
                this.mTitleTextView.setText(vegetable.getName());
            }

            if(this.mIconImageView != null) {
                Drawable image = vegetable.getImage(SelectLingotActivity.this);
                this.mIconImageView.setImageDrawable(image);
            }

            // Colors and borders change only when a vegetable is already chosen: the matching cell
            // gets pink text and a border, and every other cell gets black text and no background.
            if (mSelectedVegetable != null) {
                if (vegetable.getId().equals(mSelectedVegetable.getId())) {
                    this.mTitleTextView.setTextColor(getResources().getColor(R.color.pinkColor));
                    this.mCard.setBackground(SelectLingotActivity.this.getDrawable(R.drawable.border_select_lingot));
                } else {
                    this.mTitleTextView.setTextColor(getResources().getColor(android.R.color.black));
                    this.mCard.setBackground(null);
                }
            }
        }
    }

    class DeleteLingotCellViewHolder extends RecyclerView.ViewHolder {
        public DeleteLingotCellViewHolder(View view) {
            super(view);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent();
                    intent.putExtra("slot", slotIndex);
                    // "$DELETE" is sent in place of a real id so that the caller can clear the
                    // slot.
                    intent.putExtra("vegetableId", "$DELETE");
                    SelectLingotActivity.this.setResult(RESULT_OK, intent);
                    SelectLingotActivity.this.finish();
                }
            });
        }
    }

}
