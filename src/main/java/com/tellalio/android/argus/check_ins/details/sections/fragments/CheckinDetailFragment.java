package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.check_ins.ICheckInChangedListener;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.details.sections.descriptors.CheckInFragmentsDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents part of the details screen that has different representation for every check-in
 */
public abstract class CheckinDetailFragment extends Fragment implements CheckInFragmentsDescriptor.SendNewData {
    /**
     * Argument key under which the check-ins are stored.
     */
    private final static String CHECKINS_KEY = "CHECKINS_KEY";
    private int backgroundColor;

    protected ICheckInChangedListener mListener;

    /**
     * Sets the callback notified about check-in changes
     */
    @Override
    public void attachCallback(ICheckInChangedListener listener) {
        mListener = listener;
    }

    /**
     * @return fragment's background color
     */
    public int getBackgroundColor() {
        return backgroundColor;
    }

    @Nullable
    public ArrayList<ICheckIn> getCheckIns(){
        // With no arguments an empty list is returned; with arguments but no stored list the
        // result can be null.
        ArrayList<ICheckIn> rv = new ArrayList<>();
        if(getArguments() != null){
            rv = getArguments().getParcelableArrayList(CHECKINS_KEY);
        }
        return rv;
    }

    @Nullable
    public ICheckIn getOldestCheckIn() {
        // Null or empty input is handed as is to the helper, so the result may be null.
        return APIObjectUtils.getOldestCheckIn(getCheckIns());
    }

    @Nullable
    public ActivityDefinition getActivityDefinition(){
        ICheckIn checkIn = getOldestCheckIn();
        // Definition is looked up from the oldest check-in's type and subtype; null when there is
        // no check-in.
        return checkIn == null ? null : ActivityDefinitionsProvider.getInstance().getActivityForType(checkIn.getType(), checkIn.getSubtype());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Subclass overrides of getBackgroundColor run here after the view exists, so they can
        // paint it directly.
        backgroundColor = getBackgroundColor();
        // Hidden fragments use GONE so they take no layout space.
        view.setVisibility(shouldShowFragment()? View.VISIBLE : View.GONE);
    }

    /**
     * Refreshes UI with new data
     *
     * @param checkIns original or updated check-ins
     */
    @Override
    public void refresh(List<ICheckIn> checkIns) {
    }

    public abstract String getDetailFragmentTag();

    /**
     * checks if the fragment should be displayed in the details screen
     */
    public abstract boolean shouldShowFragment();

    /**
     * Indicates that the detail view should put all the remaining space in the screen on this element and allow scroll
     */
    public boolean isScrollable() {
        return true;
    }

    /**
     * Indicates that the element should be aligned to the second line of the header.
     * If the method returns false, the header will be aligned to the first line.
     */
    public boolean isAlignedToSecondLine() {
        return false;
    }

    /**
     * Indicates that the fragment should have paddings same as the header - to align the header and the fragment.
     */
    public void useSmallPadding() {

    }

    /**
     * Hook for writing this fragment's arguments from the descriptor; subclasses call super first
     * and add their own keys.
     */
    public void fillData(@NonNull Bundle bundle, @NonNull CheckInFragmentsDescriptor detailDescriptor){

    }
    /**
     * Indicates whether a fragment provides a navigation icon button (fab) and therefore view's main content can't be centered
     */
    public boolean isFabAttached(){
        return false;
    }

    /**
     * Indicates whether the fragment provides editing capabilities.
     */
    public Editability getEditability() {
        // Default for subclasses that don't override; several sections here return NONE.
        return Editability.FROM_COMPLETION_ONLY;
    }

    public enum Editability {
        NONE,
        INLINE_ONLY,
        FROM_COMPLETION_ONLY,
        INLINE_OR_COMPLETION
    }
}
