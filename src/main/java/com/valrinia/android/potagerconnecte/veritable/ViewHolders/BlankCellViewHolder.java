package com.valrinia.android.potagerconnecte.veritable.ViewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Holder with no fields or binding of its own; it only wraps the item view.
 */
public class BlankCellViewHolder extends RecyclerView.ViewHolder {
    //****************************************************************
    //--------------------------  Methods  -------------------------
    //****************************************************************




    // constructor
    public BlankCellViewHolder(View v) {
        // The base holder rejects a null view, so v must exist.
        super(v);

    } // end of constructor for BlankCellViewHolder




} // end of class BlankCellViewHolder
