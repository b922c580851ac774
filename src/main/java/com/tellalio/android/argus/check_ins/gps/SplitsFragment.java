/*
 * Shows a live list of splits during a tracked run. After the user profile arrives, it builds a
 * SplitController whose adapter backs the list. On each batch of step-counter details, it feeds
 * the latest detail's timestamp and cumulative distance into that controller, unless the pause
 * state is on. State changes dim the holders and show a paused banner. Location batches are passed
 * on to the host when it is a MotionProcessorActivity. The accuracy and changeLayout callbacks do
 * nothing here.
 */
package com.tellalio.android.argus.check_ins.gps;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.check_ins.split.SplitController;
import com.tellalio.android.argus.sensor.MotionMonitorService;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.matlab.MotionProcessorLocation;
import com.tellalio.matlab.MotionProcessorStepCounterDetail;

public class SplitsFragment extends AbstractMotionProcessorFragment {
    private static final String LOG_TAG = SplitsFragment.class.getCanonicalName();

    /**
     * Stays null until onRetrieved runs, so step events that arrive earlier are dropped by the
     * null check in the handler.
     */
    private SplitController mSplitController;
    private ListView listView;
    private View runPausedView;

    public SplitsFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_splits, container, false);
        runPausedView = view.findViewById(R.id.fragment_map_gps_run_paused_info);
        // The inflated view is stored as the container's tag; the view this method returns comes
        // from the superclass's onCreateView.
        container.setTag(view);
        listView = (ListView) view.findViewById(R.id.fragment_splits_listview);
        // Starts the profile fetch whose result lands in onRetrieved, where the split controller
        // and list adapter are created.
        UserProfileRetriever retriever = new UserProfileRetriever();
        retriever.setRetrieveListener(this);
        retriever.retrieveCurrentProfile();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void updateLocationAccuracy(float accuracyInMeters) {

    }

    @Override
    public void onLocationAccuracyChanged(float accuracyInMeters) {

    }

    @Override
    public void onNewMotionProcessorLocations(MotionProcessorLocation[] motionProcessorLocations) {
        FragmentActivity activity = getActivity();
        // Forwards locations only when the host activity is a MotionProcessorActivity; for any
        // other host, or no host, they are ignored.
        if (activity != null && activity instanceof MotionProcessorActivity) {
            ((MotionProcessorActivity) getActivity()).onNewMotionProcessorLocations(motionProcessorLocations);
        }
    }

    @Override
    public void onMotionProcessorStateChanged(MotionMonitorService.State newState) {
        super.onMotionProcessorStateChanged(newState);
        // A true result is taken to mean the run is paused: the holders are dimmed to half opacity
        // and the paused banner is shown; otherwise both are restored.
        boolean paused = visibilityForEndActivityButton();
        if (paused) {
            setHoldersAlpha(0.5F);
            runPausedView.setVisibility(View.VISIBLE);
        } else {
            setHoldersAlpha(1f);
            runPausedView.setVisibility(View.GONE);
        }
    }

    @Override
    public void changeLayout(int layout) {

    }

    @Override
    public boolean showDescription() {
        return false;
    }

    /**
     * Uses only the last element of the batch; for example, with three details only details[2]
     * becomes a split event. A null or empty array adds nothing. No event is added while
     * checkedStateForPauseResumeButton() is true or before the controller exists.
     */
    private void onMotionProcessorStepCounterDetailsHandler(final double stepsTotal, MotionProcessorStepCounterDetail[] details) {
        MotionProcessorStepCounterDetail lastStepCounterDetail = null;
        if (details != null && details.length > 0) {
            lastStepCounterDetail = details[details.length - 1];
        }

        if (lastStepCounterDetail != null) {
            if (!checkedStateForPauseResumeButton()) {
                if (mSplitController != null) {
                    mSplitController.addNewEvent(lastStepCounterDetail.getTimestamp(), lastStepCounterDetail.getCumulativeDistance());
                    mSplitController.notifyData();
                }
            }
        }
    }

    @Override
    public void onRetrieved(UserProfile userProfile) {
        // Skips setup when the fragment is detached or its activity is finishing, since
        // getActivity() and the list may no longer be usable then.
        if (!ContextUtils.isDetachedOrAttachedToFinishing(this)) {
            mSplitController = new SplitController(userProfile, getActivity());
            listView.setAdapter(mSplitController.getSplitArrayAdapter());
        }
    }

    @Override
    public void onNewMotionProcessorStepCounterDetails(double totalStepCount, MotionProcessorStepCounterDetail[] motionProcessorStepCounterDetails) {
        // The superclass handles the batch first; the split list is then updated from the same
        // data.
        super.onNewMotionProcessorStepCounterDetails(totalStepCount, motionProcessorStepCounterDetails);
        onMotionProcessorStepCounterDetailsHandler(totalStepCount, motionProcessorStepCounterDetails);
    }
}
