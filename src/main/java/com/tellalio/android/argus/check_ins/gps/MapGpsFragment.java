/*
 * Map-mode GPS screen built on AbstractMotionProcessorFragment. It inflates its layout, wires two
 * start/stop button pairs for centering on the user's location and for the lock, then leaves the
 * returned view to the superclass. Each button calls the hosting MotionProcessorActivity and swaps
 * which button of its pair is visible. New motion processor locations are forwarded to that
 * activity, and state changes dim the holders and show a paused notice when the end-activity
 * button is visible. Accuracy and layout callbacks do nothing.
 */
package com.tellalio.android.argus.check_ins.gps;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.sensor.MotionMonitorService;
import com.tellalio.matlab.MotionProcessorLocation;

public class MapGpsFragment extends AbstractMotionProcessorFragment {

    /**
     * Each start/stop pair has exactly one visible button after a click on either.
     */
    private View actionNaviStart;
    private View actionNaviStop;

    private View actionLockStart;
    private View actionLockStop;

    private View runPausedView;

    @Override
    public void updateLocationAccuracy(float accuracy) {
    }

    @Override
    public void onLocationAccuracyChanged(float locationAccuracy) {
    }

    @Override
    public void onNewMotionProcessorLocations(MotionProcessorLocation[] processorLocations) {
        FragmentActivity activity = getActivity();
        // Locations are dropped when the host is not a MotionProcessorActivity.
        if (activity instanceof MotionProcessorActivity) {
            MotionProcessorActivity mpActivity = (MotionProcessorActivity) getActivity();
            mpActivity.onNewMotionProcessorLocations(processorLocations);
        }
    }

    @Override
    public void onMotionProcessorStateChanged(MotionMonitorService.State state) {
        super.onMotionProcessorStateChanged(state);


        // When visible, the holders drop to half opacity and the paused notice is shown; otherwise
        // they return to full opacity and the notice is removed.
        boolean visible = visibilityForEndActivityButton();
        if (visible) {
            setHoldersAlpha(0.5f);
            runPausedView.setVisibility(View.VISIBLE);
        } else {
            setHoldersAlpha(1f);
            runPausedView.setVisibility(View.GONE);
        }
    }

    @Override
    public void changeLayout(int layoutType) {

    }

    public MapGpsFragment() {
    }

    @Override
    public boolean showDescription() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_map_gps, container, false);
        // The returned view comes from super.onCreateView, not rootView; rootView reaches the
        // superclass only through this container tag.
        container.setTag(rootView);

        actionNaviStart = rootView.findViewById(R.id.action_navi_start);
        // Start buttons get true and stop buttons get false, so each button always sets the same
        // state.
        actionNaviStart.setOnClickListener(new NavigationClickListener(true));

        actionNaviStop = rootView.findViewById(R.id.action_navi_stop);
        actionNaviStop.setOnClickListener(new NavigationClickListener(false));

        actionLockStart = rootView.findViewById(R.id.action_lock_start);
        actionLockStart.setOnClickListener(new LockClickListener(true));

        actionLockStop = rootView.findViewById(R.id.action_lock_stop);
        actionLockStop.setOnClickListener(new LockClickListener(false));

        runPausedView = rootView.findViewById(R.id.fragment_map_gps_run_paused_info);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private class NavigationClickListener implements View.OnClickListener {

        /**
         * Fixed when the listener is built; it is the centering value this button sends, not a
         * toggle.
         */
        private boolean isCenteredOnMyLocation = false;

        public NavigationClickListener(boolean isCenteredOnMyLocation) {
            this.isCenteredOnMyLocation = isCenteredOnMyLocation;
        }

        @Override
        public void onClick(View v) {
            FragmentActivity activity = getActivity();

            if (activity instanceof MotionProcessorActivity) {
                MotionProcessorActivity mpActivity = (MotionProcessorActivity) activity;
                mpActivity.centerOnMyLocation(isCenteredOnMyLocation);

                // Example: the start button (true) enables centering, hides itself and shows stop;
                // stop (false) does the reverse.
                actionNaviStart.setVisibility(isCenteredOnMyLocation ? View.GONE : View.VISIBLE);
                actionNaviStop.setVisibility(isCenteredOnMyLocation ? View.VISIBLE : View.GONE);
            }

        }
    }

    private class LockClickListener implements View.OnClickListener {

        private boolean isForceLocked = false;

        public LockClickListener(boolean isForceLocked) {
            this.isForceLocked = isForceLocked;
        }

        @Override
        public void onClick(View v) {
            FragmentActivity activity = getActivity();

            if (activity instanceof MotionProcessorActivity) {
                MotionProcessorActivity mpActivity = (MotionProcessorActivity) activity;

                // As with navigation, lock start sends true and shows lock stop, while lock stop
                // sends false and shows lock start.
                mpActivity.setForceLock(isForceLocked);

                actionLockStart.setVisibility(isForceLocked ? View.GONE : View.VISIBLE);
                actionLockStop.setVisibility(isForceLocked ? View.VISIBLE : View.GONE);

            }
        }
    }
}
