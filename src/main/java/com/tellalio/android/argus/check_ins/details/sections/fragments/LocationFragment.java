/*
 * Shows the place name of the oldest check-in next to a map marker icon, and hides itself when
 * there is no named place. fillData writes the divider and icon color ids into the arguments
 * bundle. onCreate reads those ids and creates the LocationPresenter. onViewCreated applies the
 * colors and icon, then calls refresh. refresh toggles the root's visibility and hands the name to
 * the presenter for display.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.Place;
import com.tellalio.android.argus.check_ins.details.sections.LocationPresenter;
import com.tellalio.android.argus.check_ins.details.sections.descriptors.CheckInFragmentsDescriptor;
import com.tellalio.android.argus.main_menu.MaterialDesignIconMap;
import com.tellalio.android.argus.view.CenteredCustomFontView;

import java.util.List;

/**
 * Location under the check-in details
 */

public class LocationFragment extends CheckinDetailFragment {

    public static final String TAG = "LocationFragment";

    /**
     * Bundle keys written by fillData and read back in onCreate.
     */
    private static final String DIVIDER_COLOR_ID = "DIVIDER_COLOR_ID";
    private static final String LEFT_ICON_COLOR_ID = "LEFT_ICON_COLOR_ID";

    private CenteredCustomFontView icon;
    private TextView textView;

    private int dividerColorId;
    private int leftIconColorId;

    /**
     * Created in onCreate and used by refresh to put the place name into the text view.
     */
    private LocationPresenter locationPresenter;

    /**
     * Kept so refresh can hide or show the whole section.
     */
    private View root;

    public LocationFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        locationPresenter = new LocationPresenter(getActivity());

        Bundle arguments = getArguments();
        dividerColorId = arguments.getInt(DIVIDER_COLOR_ID, R.color.divider_dark);
        // The icon color falls back to the same divider resource when no id was stored.
        leftIconColorId = arguments.getInt(LEFT_ICON_COLOR_ID, R.color.divider_dark);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_location, container, false);
        icon = (CenteredCustomFontView) root.findViewById(R.id.fragment_location_icon);
        textView = (TextView) root.findViewById(R.id.fragment_location_textview);
        return root;
    }

    @Override
    public int getBackgroundColor() {
        // The location section is always white, whatever the activity's colors.
        int color = Color.WHITE;
        View view = getView();
        if (view != null) {
            view.setBackgroundColor(color);
        }
        return color;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.fragment_location_divider)
                .setBackgroundColor(ContextCompat.getColor(getActivity(), dividerColorId));

        // The icon is a font glyph, so its color is set as text color.
        int iconColor = ContextCompat.getColor(getActivity(), leftIconColorId);
        icon.setTextColor(iconColor);

        icon.setText(
                MaterialDesignIconMap.getInstance().get("map_marker")
        );

        // refresh reads the oldest check-in itself; the list passed in is not used by it.
        refresh(getCheckIns());
    }

    @Override
    public String getDetailFragmentTag() {
        return TAG;
    }

    @Override
    public boolean shouldShowFragment() {
        ICheckIn oldestCheckIn = getOldestCheckIn();
        // Shown only with a check-in whose place has a name; TextUtils.isEmpty treats both null
        // and "" as empty.
        return oldestCheckIn != null
                && oldestCheckIn.getPlace() != null
                && !TextUtils.isEmpty(oldestCheckIn.getPlace().getName());
    }

    @Override
    public void refresh(List<ICheckIn> checkIns) {
        // Uses root from onCreateView, so refresh must come only after the view has been created.
        if (shouldShowFragment() && getOldestCheckIn() != null) {
            root.setVisibility(View.VISIBLE);
            Place place = getOldestCheckIn().getPlace();
            locationPresenter.setTagText(textView, place == null ? null : place.getName());
        } else {
            root.setVisibility(View.GONE);
        }
    }

    @Override
    public void fillData(@NonNull Bundle bundle, @NonNull CheckInFragmentsDescriptor detailDescriptor) {
        super.fillData(bundle, detailDescriptor);
        // Pairs with onCreate: both resource ids travel through the arguments bundle.
        bundle.putInt(DIVIDER_COLOR_ID, detailDescriptor.getDividerColorId());
        bundle.putInt(LEFT_ICON_COLOR_ID, detailDescriptor.getLeftIconColorId());
    }
}
