/*
 * Holds one inflated floating-menu item view, its position counted from 1, and the three child
 * views that ButterKnife.bind fills by id in the constructor.
 */
package com.tellalio.android.argus.fab;

import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.view.FloatingActionButton;

public class FabMenuViewHolder {
    public final View view;
    /**
     * FloatingActionMenuView uses this position to place the item on a quarter circle.
     */
    public final int itemNo;
    @BindView(R.id.fab_bg) public FloatingActionButton itemBackground;
    @BindView(R.id.fab_text) public TextView fabText;
    @BindView(R.id.fab_icon) public CenteredCustomFontView fabIcon;

    public FabMenuViewHolder(View view, int itemNo) {
        this.view = view;
        this.itemNo = itemNo;

        ButterKnife.bind(this, view);
    }
}
