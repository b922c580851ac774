/*
 * Shows the header's statistics in a horizontal, two-line-per-item grid, supplying the adapter,
 * layout and column count that AbstractStatsFragment asks for. fillData adds the descriptor's
 * header stat elements to the bundle after the base class has written its own entries. The root
 * view is painted with the toolbar colour whenever the background colour is requested.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ArrayAdapter;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.check_ins.adapters.HorizontalTwoLineStatAdapter;
import com.tellalio.android.argus.check_ins.details.DetailsBackgroundColorResolver;
import com.tellalio.android.argus.check_ins.details.sections.descriptors.CheckInFragmentsDescriptor;

import java.util.List;

/**
 * Fragment that displays the statistical data horizontally in header of the details screen.
 * Builds on {@link com.tellalio.android.argus.check_ins.details.sections.fragments.AbstractStatsFragment}.
 */
public class HeaderStatsFragment extends AbstractStatsFragment {
    public static final String TAG = HeaderStatsFragment.class.getSimpleName();

    @Override
    ArrayAdapter<StatDisplayElement> getAdapter(@NonNull Context context, List<StatDisplayElement> statDisplayElementList) {
        return new HorizontalTwoLineStatAdapter(context, statDisplayElementList);
    }

    @Override
    int getColumnsCount(int mapSize) {
        // Three columns for more than two stats, two otherwise. For example, 5 gives 3 columns,
        // while 2, 1 or 0 give 2.
        return mapSize > 2 ? 3 : 2;
    }

    @Override
    int getLayoutId() {
        return R.layout.fragment_stats_horizontal;
    }

    @Override
    public String getDetailFragmentTag() {
        return TAG;
    }

    @Override
    public void fillData(@NonNull Bundle outBundle, @NonNull CheckInFragmentsDescriptor detailDescriptor) {
        super.fillData(outBundle, detailDescriptor);
        // Written after super.fillData, so this list replaces any entry the base class stored
        // under "ELEMENTS_KEY".
        outBundle.putParcelableArrayList("ELEMENTS_KEY", detailDescriptor.getHeaderStatsElements());
    }

    @Override
    public int getBackgroundColor() {
        int backgroundColor = DetailsBackgroundColorResolver.getToolbarColor(getActivityDefinition());
        View view = getView();
        if (view != null) {
            view.setBackgroundColor(backgroundColor);
        }
        return backgroundColor;
    }

    @Override
    public Editability getEditability() {
        return Editability.NONE;
    }

    /**
     * If the divider view does not exist yet, the value is kept in dividerVisibility instead of
     * being applied to a view.
     */
    public void setDividerVisibility(int visibility) {
        if (divider == null) {
            dividerVisibility = visibility;
        } else {
            divider.setVisibility(visibility);
        }
    }
}
