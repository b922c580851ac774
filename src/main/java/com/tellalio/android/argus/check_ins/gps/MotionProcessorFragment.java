package com.tellalio.android.argus.check_ins.gps;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.sensor.MotionMonitorService;
import com.tellalio.matlab.MotionProcessorLocation;

import java.util.Locale;

/**
 * The record page of the workout recorder: the data fields of the layout the user chose for the
 * activity (one of the tab_custom_gps_* layouts, see {@link CustomGpsLayoutDatabase}), with their
 * descriptions, the GPS accuracy and the pause / resume / end buttons.
 */
public class MotionProcessorFragment extends AbstractMotionProcessorFragment {

    private ViewGroup mRootView;
    private ViewGroup mFieldsContainer;
    private TextView mAccuracyView;
    private View mRunPausedView;

    public MotionProcessorFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_motion_processor, container, false);
        mFieldsContainer = (ViewGroup) mRootView.findViewById(R.id.fragment_motion_processor_fields_container);
        mAccuracyView = (TextView) mRootView.findViewById(R.id.fragment_motion_processor_gps_accuracy);
        mRunPausedView = mRootView.findViewById(R.id.fragment_map_gps_run_paused_info);
        // Inflates the layout saved for mActivityDefinition, which must be set before the view is
        // created.
        inflater.inflate(CustomGpsLayoutDatabase.getInstance().getGpsSavedLayoutId(mActivityDefinition), mFieldsContainer, true);
        // The base class builds its views from the container's tag.
        container.setTag(mRootView);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropped with the view so that late callbacks find null and do nothing.
        mRootView = null;
        mFieldsContainer = null;
        mAccuracyView = null;
        mRunPausedView = null;
    }

    /**
     * Shows the data fields of another layout (chosen on the layouts screen) and keeps it as the
     * activity's layout.
     */
    @Override
    public void changeLayout(int layoutId) {
        // The choice is stored even when there is no view to redraw.
        CustomGpsLayoutManager.getInstance().setSelectedLayoutId(mActivityDefinition, layoutId);
        if (mFieldsContainer != null && getActivity() != null) {
            // Old fields go first, or both layouts' fields would be stacked in the container.
            mFieldsContainer.removeAllViews();
            LayoutInflater.from(getActivity()).inflate(layoutId, mFieldsContainer, true);
            // The field views are looked up again from the root, since the old ones were removed.
            buildValues(mRootView);
            // The fields get their decorators again once the units are known.
            final UserProfileRetriever userProfileRetriever = new UserProfileRetriever();
            userProfileRetriever.setRetrieveListener(this);
            userProfileRetriever.retrieveCurrentProfile();
        }
    }

    @Override
    public boolean showDescription() {
        return true;
    }

    @Override
    public void onNewMotionProcessorLocations(MotionProcessorLocation[] newLocations) {
        final FragmentActivity activity = getActivity();
        // Locations are passed on only when hosted by MotionProcessorActivity; any other host
        // drops them.
        if (activity instanceof MotionProcessorActivity) {
            ((MotionProcessorActivity) activity).onNewMotionProcessorLocations(newLocations);
        }
    }

    @Override
    public void onLocationAccuracyChanged(float locationAccuracy) {
        updateLocationAccuracy(locationAccuracy);
    }

    /**
     * Shows the horizontal accuracy of the last location in whole metres; none (0 or less) hides it.
     */
    @Override
    public void updateLocationAccuracy(float locationAccuracy) {
        if (mAccuracyView != null) {
            if (locationAccuracy > 0) {
                // Rounded to whole metres: an accuracy of 4.6 shows as "GPS ±5 m".
                mAccuracyView.setText(String.format(Locale.getDefault(), "GPS \u00B1%d m", Math.round(locationAccuracy)));
                mAccuracyView.setVisibility(View.VISIBLE);
            } else {
                mAccuracyView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onMotionProcessorStateChanged(MotionMonitorService.State state) {
        super.onMotionProcessorStateChanged(state);
        // The end button shows while paused, so its visibility stands for the paused state here.
        final boolean paused = visibilityForEndActivityButton();
        // Fields dim to half opacity while paused and return to full otherwise.
        setHoldersAlpha(paused ? 0.5f : 1f);
        if (mRunPausedView != null) {
            mRunPausedView.setVisibility(paused ? View.VISIBLE : View.GONE);
        }
    }
}
