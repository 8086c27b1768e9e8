/*
 * Shows the information panel inflated from fragment_infos and asks a delegate to close it when
 * the close icon is tapped. The delegate comes from newInstance or, failing that, from the hosting
 * activity in onAttach. While neither has supplied one, the click does nothing.
 */
package com.valrinia.android.potagerconnecte.veritable.Controllers.Light;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valrinia.android.potagerconnecte.veritable.Controllers.Home.GuideIconFragment;
import com.valrinia.android.potagerconnecte.veritable.R;

public class InformationFragment extends Fragment {
    /**
     * Receives onNeedClose. It stays null until newInstance sets it or onAttach finds a host that
     * implements the interface.
     */
    private GuideIconFragment.IBottomSheetFragmentManager mDelegate;
    private ImageView mCloseImageView;

    /**
     * The delegate lives only in this field, not in the fragment arguments; a copy the system
     * recreates takes its activity as delegate in onAttach.
     */
    public static InformationFragment newInstance(GuideIconFragment.IBottomSheetFragmentManager delegate){
        InformationFragment fragment = new InformationFragment();
        fragment.mDelegate = delegate;
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A delegate passed to newInstance takes priority; the activity is only a fallback, so an
        // explicitly built fragment keeps the delegate it was given.
        if (mDelegate == null && context instanceof GuideIconFragment.IBottomSheetFragmentManager) {
            mDelegate = (GuideIconFragment.IBottomSheetFragmentManager) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_infos, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mCloseImageView = view.findViewById(R.id.frag_infos_close_image_view);
        mCloseImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDelegate != null) {
                    mDelegate.onNeedClose();
                }
            }
        });
    }
}
