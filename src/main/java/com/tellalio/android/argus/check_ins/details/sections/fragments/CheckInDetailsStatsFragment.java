/*
 * Configures a stats section that shows the descriptor's check-in details stats elements in three
 * columns on a white background, through the vertical layout and a VerticalTwoLineStatAdapter.
 * fillData lets the superclass add its entries first and then stores those elements under
 * "ELEMENTS_KEY". The section is never editable.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ArrayAdapter;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.check_ins.adapters.VerticalTwoLineStatAdapter;
import com.tellalio.android.argus.check_ins.details.sections.descriptors.CheckInFragmentsDescriptor;

import java.util.List;

public class CheckInDetailsStatsFragment extends AbstractStatsFragment {

    public final static String TAG = CheckInDetailsStatsFragment.class.getSimpleName();

    @Override
    int getColumnsCount(int elementsCount) {
        // The element count is ignored, so the grid always gets three columns.
        return 3;
    }

    @Override
    int getLayoutId() {
        return R.layout.fragment_stats_vertical;
    }

    @Override
    ArrayAdapter<StatDisplayElement> getAdapter(@NonNull Context context, List<StatDisplayElement> elements) {
        return new VerticalTwoLineStatAdapter(context, elements);
    }

    @Override
    public CheckinDetailFragment.Editability getEditability() {
        return Editability.NONE;
    }

    @Override
    public String getDetailFragmentTag() {
        return TAG;
    }

    @Override
    public void fillData(@NonNull Bundle bundle, @NonNull CheckInFragmentsDescriptor detailDescriptor) {
        super.fillData(bundle, detailDescriptor);
        bundle.putParcelableArrayList("ELEMENTS_KEY", detailDescriptor.getCheckInDetailsStatsElements());
    }

    @Override
    public int getBackgroundColor() {
        // Besides returning white, this paints the root view when it already exists, so any call
        // made after the view is created also sets its background.
        int rv = Color.WHITE;
        View view = getView();
        if (view != null)
            view.setBackgroundColor(rv);
        return rv;
    }
}
