/*
 * Shows the guide to the dashboard status icons as a three-column grid of cards. Each card's
 * background is light or dark, decided by the Global status flags read when the view is created.
 * createIcons fills mIcons before the adapter is attached, and the adapter then reads that list by
 * position. Tapping the close icon asks the delegate to close the sheet.
 */
package com.valrinia.android.potagerconnecte.veritable.Controllers.Home;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrinia.android.potagerconnecte.veritable.Classes.Global;
import com.valrinia.android.potagerconnecte.veritable.R;

import java.util.ArrayList;

public class GuideIconFragment extends Fragment {

    private ImageView mCloseImageView;
    private RecyclerView mIconRecyclerView;

    /**
     * Rebuilt on each onViewCreated. The list order is the order of the cells in the grid.
     */
    private ArrayList<IconGuide> mIcons;
    
    /**
     * Set by newInstance, or in onAttach from the host when it implements the interface. It stays
     * null otherwise.
     */
    private IBottomSheetFragmentManager mDelegate;

    /**
     * The delegate is kept only in a field and not in the arguments. A fragment recreated by the
     * system takes its activity as delegate in onAttach.
     */
    public static GuideIconFragment newInstance(IBottomSheetFragmentManager delegate) {
        GuideIconFragment result = new GuideIconFragment();
        result.mDelegate = delegate;
        return result;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keeps a delegate already given to newInstance, and falls back to the host only when none
        // was given.
        if (mDelegate == null && context instanceof IBottomSheetFragmentManager) {
            mDelegate = (IBottomSheetFragmentManager) context;
        }
    }

    /**
     * Hosts implement this interface to close the sheet when the close icon is tapped.
     */
    public interface IBottomSheetFragmentManager {
        void onNeedClose();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_guide_icon, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Création de nos objets model
        createIcons();

        this.mCloseImageView = view.findViewById(R.id.frag_guide_icon_close_image_view);
        this.mCloseImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no delegate, the close tap does nothing.
                if(mDelegate != null) {
                    mDelegate.onNeedClose();
                }
            }
        });

        this.mIconRecyclerView = view.findViewById(R.id.frag_guide_icon_list_recycler_view);
        // Three columns, so the seven icons lay out as rows of 3, 3 and 1, the same grouping as in
        // createIcons.
        this.mIconRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        this.mIconRecyclerView.setAdapter(new IconListAdapter());
    }


    /**
     * On crée nos différentes objets qui contiendrons es informations de chaque icones
     */
    void createIcons() {
        // Utilisatino de notre type IconGuide (déclaré en fin de class)
        this.mIcons = new ArrayList<>();
        // The third argument is the Global flag value at this moment, so the shading does not
        // follow later flag changes until the view is created again.
        this.mIcons.add(new IconGuide(getString(R.string.screen_infos_dashboard_mode_performance), R.drawable.new_light_mode_normal, Global.statusLightModeAuto));
        // Irrigation uses the negated water error flag, while the alert card below uses the flag
        // itself. For example, with a water error the alert card is light and this one is dark.
        this.mIcons.add(new IconGuide(getString(R.string.screen_infos_dashboard_normal_irrigation), R.drawable.new_status_water_ok, !Global.statusWaterError));
        // Growth and the replacement card below work the same way in reverse, using the lingot
        // recycle flag.
        this.mIcons.add(new IconGuide(getString(R.string.screen_infos_dashboard_normal_growth) ,R.drawable.new_status_lingot_ok, !Global.statusLingotRecycle));

        this.mIcons.add(new IconGuide(getString(R.string.screen_infos_dashboard_mode_comfort), R.drawable.new_light_mode_confort, Global.statusLightModeConfort));
        this.mIcons.add(new IconGuide(getString(R.string.screen_infos_dashboard_water_level_alert),R.drawable.new_status_water_error_white, Global.statusWaterError));
        this.mIcons.add(new IconGuide(getString(R.string.screen_infos_dashboard_replace), R.drawable.new_status_lingot_recycle_white, Global.statusLingotRecycle));

        // The only cell of the last row. It is light when the light mode error flag is set.
        this.mIcons.add(new IconGuide(getString(R.string.screen_infos_dashboard_bad_light), R.drawable.new_status_ligth_mode_error_white, Global.statusLightModeError));
    }



    /**
     * Classe qui gérera l'affichage des cellules de notre recyclerView
     */
    class IconListAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            // mIcons is filled before setAdapter, so it is not null when the adapter asks for its
            // size.
            return mIcons.size();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated without attaching to the parent, since the RecyclerView adds the cell
            // itself.
            View cellView = getActivity().getLayoutInflater().inflate(R.layout.cell_guide_icon, parent, false);

            return new IconViewHolder(cellView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int pos) {
            // Every holder comes from onCreateViewHolder, so the check always passes here.
            if (viewHolder instanceof IconViewHolder) {
                ((IconViewHolder)viewHolder).layoutForIcon(mIcons.get(pos));
            }
        }
    }

    /**
     * Cette classe gèrera directement l'affichage des informations de chaque informations reçus par notre model
     */
    class IconViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitleTextView;
        private ImageView mIconImageView;
        private CardView mBodyCardView;

        public IconViewHolder(@NonNull View itemView) {
            super(itemView);

            this.mTitleTextView = itemView.findViewById(R.id.cell_guide_icon_title_text_view);
            this.mIconImageView = itemView.findViewById(R.id.cell_guide_icon_icon_image_view);
            this.mBodyCardView = itemView.findViewById(R.id.cell_guide_icon_body_card_view);
        }

        public void layoutForIcon(IconGuide icon) {
            // A null icon leaves the cell showing whatever it displayed before.
            if (icon != null) {
                // insertion des informations à l'interieur de chaque cellules
                this.mTitleTextView.setText(icon.getTitle());
                this.mIconImageView.setImageResource(icon.getIconId());

                // The choice is made between color resource ids, and getColor turns the chosen id
                // into the actual color value.
                int color = R.color.darkGrey;
                if (icon.isLight()) color = R.color.lightGrey;
                this.mBodyCardView.setCardBackgroundColor(getResources().getColor(color));
            }
        }
    }

    /**
     * Holds one cell's data: a title already resolved from resources, a drawable id, and the
     * shading flag.
     */
    class IconGuide {
        String title;
        int iconId;
        // Indique si la cellule doit avoir un fond clair ou foncé
        boolean light;

        public IconGuide(String title, int iconId, boolean isLight) {
            this.title = title;
            this.iconId = iconId;
            this.light = isLight;
        }

        // getter
        public String getTitle() { return this.title; }
        public int getIconId() { return this.iconId; }
        public boolean isLight() { return  this.light; }
    }

}
