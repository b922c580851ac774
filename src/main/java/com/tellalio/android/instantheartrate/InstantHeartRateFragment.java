/*
 * Runs a camera-based heart-rate measurement and shows its progress and result. onCreateView
 * builds the MainViewGroupNew, and onViewCreated then builds a HeartBeat on its preview surface,
 * so that order is required; onResume registers this fragment as the HeartBeat's BPM listener.
 * Tapping the start button asks for camera permission and then starts the HeartBeat. Its onBeat
 * and onSample callbacks update the LCD, status label, progress ring and graph. onBeat reports the
 * result once through the host activity's OnHeartMeasurementCompleteListener. The asynchronously
 * retrieved UserProfile is shared state that decides flash, beeps and auto-stop.
 */
package com.tellalio.android.instantheartrate;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.check_ins.details.HeartRateResolverActivity;
import com.tellalio.android.argus.fragments.OptionsFragment;
import com.tellalio.android.argus.media.BeepPlayer;
import com.tellalio.android.argus.permissions.IfGrantedThen;
import com.tellalio.android.argus.permissions.IfNotGrantedThen;
import com.tellalio.android.argus.permissions.Permission;
import com.tellalio.android.argus.permissions.Permissions;
import com.tellalio.android.argus.permissions.PermissionsHandler;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.instantheartrate.dsp.BeatListener;
import com.tellalio.android.instantheartrate.dsp.HeartBeat;
import com.tellalio.android.instantheartrate.dsp.Sample;
import com.tellalio.android.instantheartrate.utils.MeasurementEncoder;
import com.tellalio.android.instantheartrate.utils.Statistics;
import com.tellalio.android.instantheartrate.view.AppParams;
import com.tellalio.android.instantheartrate.view.MainViewGroupNew;
import com.tellalio.android.instantheartrate.view.MonitorViewNew;

import java.util.concurrent.Executors;

/**
 * The fragment for the Heart Rate flow.
 */
public class InstantHeartRateFragment extends OptionsFragment implements
        BeatListener, UserProfileRetriever.UserRetrieveListener {

    private static final String LOG_TAG = "InstantHeartRate";

    /**
     * Sentinel for "no valid reading yet". lastValidBpm is reset to it when a measurement starts
     * and after endMeasurement hands the reading to the view.
     */
    private static final int HR_INVALID = -1;
    private OnHeartMeasurementCompleteListener mOnHeartMeasurementCompleteListener;

    private UserProfileRetriever mUserProfileRetriever;
    private UserProfile mUserProfile;

    /**
     * Delay used before starting the camera when tabs are flipped.
     */
    private static final int FLIPPING_TABS_CAMERA_DELAY = 0;
    /**
     * Length in milliseconds of the window used by onSample. sampleCounter restarts from zero once
     * more than 3000 ms pass since startTime.
     */
    private static final int THREE_SECS_DIFF = 3000;

    /**
     * Despite the key name, the value stored under it is the on-boarding boolean that onCreate
     * copies into onBoarding.
     */
    public static final String PARAMETER_ON_BOARDING = "ITEM_ID";
    private BeepPlayer mBeepPlayer;


    /**
     * Returns a new instance of {@link InstantHeartRateFragment}
     * ready to be shown.
     */
    public static InstantHeartRateFragment newInstance() {
        // No arguments are set, so onBoarding keeps its default of false.
        final InstantHeartRateFragment instantHeartRateFragment = new InstantHeartRateFragment();
        return instantHeartRateFragment;

    }
    /**
     * Returns a new instance of {@link InstantHeartRateFragment}
     * ready to be shown.
     */
    public static InstantHeartRateFragment newInstance(boolean itemId) {
        // The flag travels in the arguments Bundle so it survives the framework recreating the
        // fragment.
        InstantHeartRateFragment heartRateFragment = new InstantHeartRateFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean(PARAMETER_ON_BOARDING,itemId);

        heartRateFragment.setArguments(bundle);

        return heartRateFragment;


    }



    /**
     * Android recreates fragments through a public no-argument constructor, so any state must come
     * from arguments instead of constructor parameters.
     */
    public InstantHeartRateFragment() {
        // Must be empty
    }

    /**
     * Runs given runnable on provided view using view.postDelayed() with
     * {@link #FLIPPING_TABS_CAMERA_DELAY}. If provided view is null then run
     * the runnable instantly.
     *
     * @param view a view that is used to run the thread on.
     * @param runnable runnable to be ran
     */
    private static void runDelayed(@Nullable View view, Runnable runnable) {
        // With no view there is no handler to post to, so the runnable runs synchronously on the
        // caller's thread. With a view, even a delay of 0 defers it to a later pass of the view's
        // message queue.
        if (view == null) {
            runnable.run();
        } else {
            view.postDelayed(runnable, FLIPPING_TABS_CAMERA_DELAY);
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // If the host does not implement the interface, the listener field stays null.
        if (activity instanceof OnHeartMeasurementCompleteListener) {
            mOnHeartMeasurementCompleteListener = (OnHeartMeasurementCompleteListener) activity;
        }
    }

    @Override
    public void onDestroy() {
        // mBeepPlayer is assigned on a background thread in onCreate, so it can still be null
        // here.
        if (mBeepPlayer != null) {
            mBeepPlayer.onDestroy();
        }


        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the fragment from holding on to the detached activity.
        mOnHeartMeasurementCompleteListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The BeepPlayer is created off the main thread. Until that finishes, mBeepPlayer is null
        // and playBeep silently does nothing.
        Executors.newSingleThreadExecutor().execute(() -> {
            mBeepPlayer = new BeepPlayer(getActivity());
        });
        // The profile arrives later through onRetrieved. Until then no flash setting is applied,
        // beeps are off and auto-stop counts as enabled.
        mUserProfileRetriever = new UserProfileRetriever();
        mUserProfileRetriever.setRetrieveListener(this);
        mUserProfileRetriever.retrieveCurrentProfile();

        // The on-boarding flag is read from the creation arguments, which are kept across
        // recreation; onSaveInstanceState writes nothing extra.
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey(PARAMETER_ON_BOARDING)) {
            onBoarding = arguments.getBoolean(PARAMETER_ON_BOARDING);
        }
    }

    /**
     * Set by onMeasurementComplete so onBeat reports only once per measurement; cleared again by
     * startMeasurement.
     */
    public boolean measurementCompleted = false;
    int sampleCounter = 0;
    long startTime = 0;
    boolean checkAutoStop = false;
    /**
     * Stays true until the first beat with quality of at least 5. While true, beats of quality 3–4
     * still show their digits, dimmed.
     */
    private boolean neverGotQualityReading = true;

    // Last valid bpm measurement received
    private int lastValidBpm = HR_INVALID;

    public HeartBeat hb;
    public MainViewGroupNew mainViewGroup;
    MonitorViewNew monitorView;

    private boolean onBoarding = false;

    private boolean startMeasurementCalled = false;

    /**
     * Result code that makes the activity finish.
     */
    private int RESULT_CODE = 1005;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Needs mainViewGroup from onCreateView, which runs before this. onResume later
        // dereferences hb, so it must exist by then.
        hb = new HeartBeat(mainViewGroup.previewSurface);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The on-boarding flag read in onCreate is passed to the view group here, so onCreate must
        // have run first.
        mainViewGroup = new MainViewGroupNew(getActivity(), onBoarding);
        mainViewGroup.setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );
        mainViewGroup.setPadding(0, 0, 0, 0);
        mainViewGroup.setForegroundGravity(Gravity.CENTER_VERTICAL);
        mainViewGroup.setBackgroundResource(R.drawable.ihr_bg);

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // monitorView is simply an alias of mainViewGroup.monitor, used interchangeably below.
        this.monitorView = mainViewGroup.monitor;
        showMeasurementButton();
        return mainViewGroup;
    }

    private void hideMeasurementButton() {
        this.monitorView.startMeasurement.setVisibility(View.GONE);
        this.monitorView.heart.setVisibility(View.VISIBLE);
        this.monitorView.heartRed.setVisibility(View.VISIBLE);

        this.monitorView.graph.setVisibility(View.VISIBLE);
        this.monitorView.bpmUnit.setVisibility(View.VISIBLE);
        this.monitorView.lcd.lcd.setVisibility(View.VISIBLE);

        // The graph and LCD may have been detached from the monitor view, so they are re-added
        // before being shown.
        if (this.monitorView.graph.getParent() == null) {
            this.monitorView.addView(this.monitorView.graph);
        }
        if (this.monitorView.lcd.getParent() == null) {
            this.monitorView.addView(this.monitorView.lcd);
        }

        this.monitorView.lcd.lcd.setVisibility(View.VISIBLE);
        this.monitorView.lcd.setVisibility(View.VISIBLE);
    }

    /**
     * Resets the graph, completion flag, LCD, encoder and last reading every time. The HeartBeat
     * is started, and flash and keep-screen-on applied, only when it is not already running.
     */
    private void startMeasurement() {
        hideMeasurementButton();
        this.mainViewGroup.monitor.graph.clear();
        measurementCompleted = false;
        mainViewGroup.previewSurface.setVisibility(View.VISIBLE);
        this.mainViewGroup.monitor.monitorBg.setProgress(5);
        this.mainViewGroup.monitor.lcd.lcd.setText("00");

        MeasurementEncoder.reset();
        lastValidBpm = HR_INVALID;
        if (!this.hb.isRunning()) {
            this.hb.start();

            if (mUserProfile != null) {
                this.hb.setFlash(mUserProfile.getToggleFlashOrDefault());
            }
            setKeepActivityOnScreen(true);
        }
    }

    private void endMeasurement() {
        if (this.hb != null) {
            this.hb.stop();
            this.mainViewGroup.previewSurface.setVisibility(View.INVISIBLE);
            // A result is shown only if a beat of quality 15 or more recorded a bpm. The RR and
            // bpm sample histories, frame rate and optimizer flag go along with it.
            if (lastValidBpm != HR_INVALID) {
                Sample[] rr = this.hb.getHrProcessor().getRR();
                Sample[] bpm = this.hb.getHrProcessor().getBpm();
                this.mainViewGroup.setBpm(lastValidBpm, this.hb.getFramerate(), this.hb.isOptimizerEnabled(), rr, bpm);
                lastValidBpm = HR_INVALID;
            }

            // Besides clearing the keep-screen-on flag, this also re-shows the status label.
            setKeepActivityOnScreen(false);
        }
    }

    public void startMeasurementWithPermissions() {
        // The button is hidden before the permission outcome is known. If permission is refused,
        // the host activity is finished instead of restoring the button.
        hideMeasurementButton();
        PermissionsHandler.withContextOf(this)
                .tryToObtain(
                        Permissions.combined(Permission.CAMERA),
                        Permissions.combined(Permission.CAMERA)
                                .behavingAsUsual()
                                .withRationale(R.string.permission_rationale_message_heartrate,
                                        R.string.permission_rationale_title_heartrate),
                        (IfGrantedThen) () -> {
                            // onResume reads this flag to avoid calling onNavigatedTo, which would
                            // put the start button back.
                            startMeasurementCalled = true;
                            runDelayed(
                                    mainViewGroup.previewSurface,
                                    () -> startMeasurement()
                            );
                        },
                        (IfNotGrantedThen) () -> {
                            // finish() is called only while the fragment is attached and its
                            // activity is not already finishing.
                            if (ContextUtils.isAttachedToNotFinishing(this)) {
                                getActivity().finish();
                            }
                        }
                );
    }

    private void endMeasurementDelayed() {
        // getView() returns null once the view is destroyed, in which case endMeasurement runs
        // immediately.
        runDelayed(getView(), () -> {
            endMeasurement();
        });
    }

    private void setKeepActivityOnScreen(boolean keepOnScreen) {
        showStatusLabel();
        FragmentActivity activity = getActivity();
        // The activity may be null or finishing during teardown, so the window flag is only
        // touched while it is alive.
        if (!ContextUtils.isGoneOrFinishing(activity)) {
            Window window = activity.getWindow();
            if (keepOnScreen) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }


    /**
     * Idle state: start button and "detecting" text visible, graph, hearts, unit and LCD hidden,
     * progress ring at 0.
     */
    private void showMeasurementButton() {
        this.monitorView.statusLabel.setText(getString(R.string.status_detecting));
        showStatusLabel();
        this.monitorView.startMeasurement.setVisibility(View.VISIBLE);
        this.monitorView.graph.setVisibility(View.GONE);
        this.monitorView.heart.setVisibility(View.GONE);
        this.monitorView.heartRed.setVisibility(View.GONE);
        this.monitorView.bpmUnit.setVisibility(View.GONE);
        this.monitorView.lcd.lcd.setVisibility(View.GONE);
        mainViewGroup.monitor.monitorBg.setProgress(0);
    }

    private void showStatusLabel() {
        this.monitorView.statusLabel.setVisibility(View.VISIBLE);
        // Neutral gray status colour, also restored in onBeat when continuous mode is reached.
        this.monitorView.statusLabel.setTextColor(Color.rgb(100, 114, 134));
        if (monitorView.statusLabel.getParent() == null) {
            this.monitorView.addView(this.monitorView.statusLabel);
        }
    }

    public void onNavigatedTo() {
        showMeasurementButton();
        if (this.monitorView.startMeasurement != null) {
            // The click listener is set again on each call; starting always goes through the
            // permission request.
            this.monitorView.startMeasurement.setOnClickListener(view -> startMeasurementWithPermissions());
        }
    }

    public void onNavigatedAway() {
        endMeasurementDelayed();
    }

    @Override
    public void onPause() {
        // Cleared so the next onResume goes back to the start-button state.
        startMeasurementCalled = false;
        this.mainViewGroup.onPause();
        super.onPause();
        // Stopping is posted through the view, so it happens after super.onPause() returns.
        endMeasurementDelayed();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.hb.setBPMListener(this);

        // Fetched again on every resume, so changes to flash, beep or auto-stop settings apply to
        // the next measurement.
        mUserProfileRetriever.retrieveCurrentProfile();

        monitorView.statusLabel.setText(getContext().getString(R.string.status_detecting));
        showStatusLabel();

        // With manualClickStatus set, the HeartBeat is stopped and only mainViewGroup.onResume
        // runs afterwards.
        if (AppParams.manualClickStatus) {
            hb.stop();
        } else if (getUserVisibleHint()) {
            if (getActivity() instanceof HeartRateResolverActivity) {
                // This early return also skips mainViewGroup.onResume while the tutorial is
                // showing.
                if (((HeartRateResolverActivity) getActivity()).isShowingTutorial()) {
                    return;
                }
            }

            mainViewGroup.previewSurface.setVisibility(View.VISIBLE);

            mainViewGroup.monitor.monitorBg.setProgress(0);

            if (!startMeasurementCalled)
                onNavigatedTo();

            if (this.monitorView.startMeasurement != null) {
                this.monitorView.startMeasurement.setOnClickListener(view -> startMeasurementWithPermissions());
            }
        }

        this.mainViewGroup.onResume();
    }

    private boolean shouldPlayBeeps() {
        return mUserProfile != null && mUserProfile.getBeepWithPulseOrDefault();
    }

    @Override
    public void onBeat(int bpm, int quality) {

        // Quality acts as a counter toward 15: below 5 the reading is dimmed, 5–14 shows a
        // countdown, and 15 or more is continuous mode.
        monitorView.onBeat();

        if (shouldPlayBeeps()) {
            playBeep();
        }

        int secondsLeft;

        // Show a full reading only when quality is at least 5
        if (quality < 5 || bpm == 0) {
            // Before any good reading, quality 3–4 shows dimmed digits. Otherwise, and always when
            // bpm is 0, the LCD keeps its old text and is only dimmed.
            if (bpm != 0 && quality >= 3 && neverGotQualityReading) {
                monitorView.lcd.lcd.setText("" + bpm);
                monitorView.lcd.setDim(true);
            } else {
                monitorView.lcd.setDim(true);
            }
        } else {
            monitorView.lcd.lcd.setText("" + bpm);
            monitorView.lcd.setDim(false);
            neverGotQualityReading = false;
        }

        if (quality < 15) {
            // For example, quality 7 gives "8" seconds left in the measuring label.
            secondsLeft = 15 - quality;

            if (quality >= 5) {
                monitorView.statusLabel.setText(String.format(getString(R.string.status_measuring), secondsLeft));
                monitorView.statusLabel.setTextColor(ContextCompat.getColor(getActivity(), R.color.instant_heart_rate_measuring_color));
                // progress = 10 + (quality − 5) × 10. Quality 6 gives 20 and quality 7 gives 30,
                // which fails the % 20 test, so only even qualities from 6 to 14 move the ring, in
                // steps of 20 up to 100.
                int progress = 10 + (quality - 5) * 10;
                if (progress % 20 == 0) {
                    monitorView.monitorBg.setProgress(progress);
                }
            }
        } else {
            monitorView.statusLabel.setText(getString(R.string.heartrate_continuousmode));
            monitorView.statusLabel.setTextColor(Color.rgb(100, 114, 134));
            Statistics.markSuccesfullUsage();
            // A bpm of 0 at quality 15 or more leaves lastValidBpm unchanged, possibly still
            // HR_INVALID.
            if (bpm > 0) {
                lastValidBpm = bpm;
            }
        }

        Log.v("quality", String.valueOf(quality));

        // With no profile loaded yet, auto-stop counts as enabled.
        checkAutoStop = mUserProfile == null || mUserProfile.isAutoMeasureStopEnable();
        // Auto-stop path: the first beat with quality of at least 15 reports lastValidBpm and sets
        // measurementCompleted, so later beats do not report again.
        if (quality >= 15 && checkAutoStop && !measurementCompleted) {
            mOnHeartMeasurementCompleteListener.onMeasurementComplete(this, lastValidBpm);
            onMeasurementComplete();
            monitorView.statusLabel.setText(getString(R.string.heartrate));
        }

        // With auto-stop off, the result is reported once quality falls below 5 after a valid bpm
        // has been recorded.
        if (!checkAutoStop && lastValidBpm > -1 && quality < 5 && !measurementCompleted) {
            mOnHeartMeasurementCompleteListener.onMeasurementComplete(this, lastValidBpm);
            onMeasurementComplete();
        }
    }

    private void playBeep() {
        if (mBeepPlayer != null) {
            mBeepPlayer.play();
        }
    }

    /**
     * Only sets the flag; the HeartBeat keeps running until endMeasurement.
     */
    void onMeasurementComplete() {
        measurementCompleted = true;
    }

    @Override
    public void onSample(long time, long origTime, float value,
                         float originalValue) {
        // The graph is fed only when ppgEnabled, but the encoder always gets the raw value,
        // truncated to int.
        if (AppParams.ppgEnabled) {
            monitorView.graph.addPoint(time, value);
        }
        MeasurementEncoder.instance().add((byte) 0, (int) originalValue, time);
        long curTime = System.currentTimeMillis();
        // startTime starts at 0, so the first sample always opens a new window. After that, the
        // counter is reset once the current window exceeds 3000 ms.
        if (curTime - startTime > THREE_SECS_DIFF) {
            startTime = curTime;
            sampleCounter = 0;
        }
        sampleCounter++;
    }

    @Override
    public void onValidRR(long time, int interval) {
    }

    @Override
    public void onValidatedRR(long time, int interval) {
    }

    @Override
    public void onStart() {
        super.onStart();
        Statistics.startSession();
    }

    @Override
    public void onStop() {
        Statistics.endSession();
        super.onStop();
    }

    @Override
    public void onHBStart() {
        // Guarded because this callback can arrive while the fragment is detached, when getString
        // would fail.
        if (ContextUtils.isAttachedToNotFinishing(this)) {
            mainViewGroup.monitor.statusLabel.setText(getString(R.string.status_detecting));
        }

    }

    @Override
    public void onHBStop() {
        mainViewGroup.monitor.statusLabel.setText("");
        // Clears the status text and keep-screen-on on the monitor view and undims the LCD when
        // the HeartBeat stops.
        monitorView.setKeepScreenOn(false);
        monitorView.lcd.setDim(false);
    }

    @Override
    public void onCameraError(Exception e, Camera.Parameters cameraParams) {
        Log.e(LOG_TAG, "Camera error occurred", e);
    }

    @Override
    public void onRetrieved(@NonNull UserProfile userProfile) {
        this.mUserProfile = userProfile;
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        /**
         * Kill activity
         */
        if (resultCode == RESULT_CODE) {
            getActivity().finish();
        }

        /**
         * Update hydration card
         */
        if (resultCode == 101) {
            mainViewGroup.showHydrationDetails();
        }

        /**
         * Update steps card
         */
        if (requestCode == 103) {
            mainViewGroup.showStepsDetails();
        }

        if (resultCode == 105) {
            mainViewGroup.showAZBAlterMsg();
        }


    }
}
