/*
 * Renders a grid of caption and value pairs for the check-ins, one for each configured stat
 * element that has a supporting handler in SleepTimeGridElementHandlerFactory. fillData writes the
 * element list and three color resource ids into the arguments. onCreate reads them back and
 * resolves the ids to color ints once, and onViewCreated or refresh rebuild the grid adapter
 * through updateUI. The same handler lookup and isSupported test decide both whether the section
 * is visible and which cells getGridElements produces. The background follows the toolbar color
 * for the oldest check-in's activity definition, and the grid is never editable.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.check_ins.details.DetailsBackgroundColorResolver;
import com.tellalio.android.argus.check_ins.details.sections.descriptors.CheckInFragmentsDescriptor;
import com.tellalio.android.argus.check_ins.details.sections.sleeptime.GridElement;
import com.tellalio.android.argus.check_ins.details.sections.sleeptime.GridElementHandler;
import com.tellalio.android.argus.check_ins.details.sections.sleeptime.SleepTimeGridElementHandlerFactory;
import com.tellalio.android.argus.view.ArrayAdapter;
import com.tellalio.android.argus.view.ExpandableHeightGridView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DetailsGridFragment extends CheckinDetailFragment {

    public static final String TAG = DetailsGridFragment.class.getSimpleName();
    private static final String ELEMENTS = "ELEMENTS_KEY";
    private ExpandableHeightGridView mExpandableHeightGridView;

    @ColorInt
    private int gridElementNameColor;
    @ColorInt
    private int gridElementValueColor;
    @ColorInt
    private int dividerColor;
    private static final String GRID_ELEMENT_NAME_COLOR_ID = "GRID_ELEMENT_NAME_COLOR_ID";
    private static final String GRID_ELEMENT_VALUE_COLOR_ID = "GRID_ELEMENT_VALUE_COLOR_ID";
    private static final String DIVIDER_COLOR_ID = "DIVIDER_COLOR_ID";

    /**
     * Stat elements from the arguments; this stays null when the ELEMENTS key is absent.
     */
    private ArrayList<StatElement> tab;
    /**
     * The current check-ins: the argument list after onCreate, replaced by a copy on each refresh.
     */
    private ArrayList<ICheckIn> checkIns;

    @Override
    public void fillData(@NonNull Bundle bundle, @NonNull CheckInFragmentsDescriptor detailDescriptor) {
        super.fillData(bundle, detailDescriptor);
        bundle.putParcelableArrayList(ELEMENTS, detailDescriptor.getDetailGridStatsElements());
        bundle.putInt(GRID_ELEMENT_NAME_COLOR_ID, detailDescriptor.getDetailGridElementNameColorId());
        bundle.putInt(GRID_ELEMENT_VALUE_COLOR_ID, detailDescriptor.getDetailGridElementValueColorId());
        bundle.putInt(DIVIDER_COLOR_ID, detailDescriptor.getDividerColorId());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkIns = getCheckIns();
        if (getArguments() != null) {
            if (getArguments().containsKey(ELEMENTS)) {
                tab = getArguments().getParcelableArrayList(ELEMENTS);
            }
            // A missing id reads as 0, which is not a valid color resource for getColor, so
            // fillData must have stored all three.
            int elementNameColorId = getArguments().getInt(GRID_ELEMENT_NAME_COLOR_ID);
            int elementValueColorId = getArguments().getInt(GRID_ELEMENT_VALUE_COLOR_ID);
            int dividerColorId = getArguments().getInt(DIVIDER_COLOR_ID);
            gridElementNameColor = ContextCompat.getColor(getActivity(), elementNameColorId);
            gridElementValueColor = ContextCompat.getColor(getActivity(), elementValueColorId);
            dividerColor = ContextCompat.getColor(getActivity(), dividerColorId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_detail_grid, container, false);
        mExpandableHeightGridView = (ExpandableHeightGridView) root.findViewById(R.id.fragment_detail_grid_flow_layout);
        // dividerColor is already a resolved color int here because onCreate runs before
        // onCreateView.
        root.findViewById(R.id.fragment_detail_grid_divider).setBackgroundColor(dividerColor);
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (checkIns != null && !checkIns.isEmpty()) {
            updateUI(checkIns);
        }
    }

    private List<StatElement> getEnabledElements(List<ICheckIn> checkIns, List<StatElement> elements) {
        List<StatElement> enabledElements;
        // Any null or empty input yields an immutable empty list, which makes shouldShowFragment
        // return false.
        if (elements == null || elements.isEmpty() || checkIns == null || checkIns.isEmpty()) {
            enabledElements = Collections.emptyList();
        } else {
            enabledElements = new ArrayList<>(elements.size());

            for (StatElement element : elements) {
                // An element counts only if a handler is registered for its property name and that
                // handler supports the given check-ins.
                GridElementHandler elementHandler = SleepTimeGridElementHandlerFactory.getInstance().getHandlerByName(element.getPropertyName());

                if (elementHandler != null && elementHandler.isSupported(checkIns)) {
                    enabledElements.add(element);
                }
            }
        }
        return enabledElements;
    }

    private void updateUI(List<ICheckIn> checkIns) {
        if (checkIns != null && !checkIns.isEmpty()) {
            // Every call sets a fresh adapter, so the grid is rebuilt from tab and the given
            // check-ins rather than patched.
            mExpandableHeightGridView.setAdapter(new GridElementAdapter(getActivity(), getGridElements(checkIns, tab)));
        }
    }

    @Override
    public void refresh(List<ICheckIn> checkIns) {
        // The list is copied so later changes by the caller do not alter the stored check-ins;
        // checkIns must not be null.
        this.checkIns = new ArrayList<>(checkIns);
        updateUI(checkIns);
    }

    public class GridElementAdapter extends ArrayAdapter<GridElement> {
        public GridElementAdapter(Context context, List<GridElement> users) {
            super(context, 0, users);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            boolean inited = false;
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                inited = true;
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.element_details_grid, parent, false);
                // The third argument is the view type; the width fills the cell and the height
                // wraps its content.
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT,
                        1);
                convertView.setLayoutParams(params);
            }
            // Lookup view for data population
            TextView textViewTitle = (TextView) convertView.findViewById(R.id.element_details_grid_title);
            TextView textViewValue = (TextView) convertView.findViewById(R.id.element_details_grid_value);
            // Colors are applied only to newly inflated views, because recycled views keep the
            // colors set when they were created.
            if (inited) {
                textViewTitle.setTextColor(gridElementNameColor);
                textViewValue.setTextColor(gridElementValueColor);
            }
            // Title and value are rebound on every call because a recycled view may still hold
            // another cell's text.
            textViewTitle.setText(getItem(position).getName());
            textViewValue.setText(getItem(position).getValue());

            return convertView;
        }
    }


    @Override
    public int getBackgroundColor() {
        // Uses the toolbar color resolved from the oldest check-in's activity definition, and also
        // paints the root view when it exists.
        int rv = DetailsBackgroundColorResolver.getToolbarColor(getActivityDefinition());
        View view = getView();
        if (view != null)
            view.setBackgroundColor(rv);
        return rv;
    }

    @Override
    public Editability getEditability() {
        return Editability.NONE;
    }

    @Override
    public String getDetailFragmentTag() {
        return TAG;
    }

    @Override
    public boolean isAlignedToSecondLine() {
        return true;
    }

    @Override
    public boolean shouldShowFragment() {
        // This reads the check-ins from the arguments rather than from the field, and relies on
        // tab having been read in onCreate.
        return !getEnabledElements(getCheckIns(), tab).isEmpty();
    }

    public static List<GridElement> getGridElements(List<? extends ICheckIn> checkIns, List<StatElement> stats) {
        // stats must not be null. Cells keep the order of stats and skip elements whose handler is
        // missing or unsupported, so three stats with one unsupported give two cells.
        List<GridElement> elements = new ArrayList<>(stats.size());
        for (StatElement element : stats) {
            GridElementHandler elementHandler = SleepTimeGridElementHandlerFactory.getInstance().getHandlerByName(element.getPropertyName());
            if (elementHandler != null && elementHandler.isSupported(checkIns)) {
                elements.add(elementHandler.getCaptionAndValue(checkIns));
            }
        }
        return elements;
    }
}
