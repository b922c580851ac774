/*
 * Drives a sensor-recording session from the screen by binding to MotionMonitorService and sending
 * it start, pause, resume and stop commands as intents. The binding's callbacks register a binder
 * listener that moves every service event onto the main thread and back into this fragment through
 * a weak reference. The last service state is kept in a static field shared by all instances, and
 * that field decides which buttons are visible and which commands are allowed. Subclasses supply
 * the layout-specific parts, and the end button pauses the session and then opens a completion
 * screen. Completing that screen stores the note and image data, stops the session and finishes
 * the activity.
 */
package com.tellalio.android.argus.check_ins.gps;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.CheckInSocialDataBundle;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.check_ins.CheckinDetailActivity;
import com.tellalio.android.argus.check_ins.details.CompletionActivity;
import com.tellalio.android.argus.check_ins.details.CompletionFragment;
import com.tellalio.android.argus.main_menu.ads.InterstitatialAdFactory;
import com.tellalio.android.argus.main_menu.ads.InterstitialAdController;
import com.tellalio.android.argus.sensor.IMotionMonitorService;
import com.tellalio.android.argus.sensor.IOnMotionMonitorServiceDataChangedListener;
import com.tellalio.android.argus.sensor.MotionMonitorParameters;
import com.tellalio.android.argus.sensor.MotionMonitorService;
import com.tellalio.android.argus.sensor.MotionMonitorService.State;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.KeyguardUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.WindowUtils;
import com.tellalio.android.argus.view.DetailedValue;
import com.tellalio.android.argus.view.FloatingActionButton;
import com.tellalio.matlab.MotionProcessorLocation;
import com.tellalio.matlab.MotionProcessorStepCounterDetail;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Fragment which handles the MotionMonitorService. Activities holding this fragment
 * may implement the {@link OnMotionProcessorFragmentAction} interface so that they are notified
 * when the fragment's internal motion monitor service is started or stopped.
 */
public abstract class AbstractMotionProcessorFragment extends Fragment
        implements CompletionFragment.CompletionFragmentResultListener, UserProfileRetriever.UserRetrieveListener {

    /**
     * Tag used for every log line this class writes, including those from its nested listener.
     */
    private static final String LOG_TAG = "MotionProcessorFragment";

    /**
     * Bundle key for the last known service state, used both when saving and when reading it back
     * in onCreate.
     */
    private static final String SAVED_INSTANCE_MOTION_PROCESSOR_SERVICE_STATE = "MOTION PROCESSOR STATE";
    public static final String FRAGMENT_TAG_STATUS_AND_PHOTO = "TAG:StatusAndPhotoDialog";

    /**
     * Static, so every instance of this fragment sees and overwrites the same last known state; it
     * stays null until the service reports a state or one is restored.
     */
    protected static State mLastKnownState = null;
    /**
     * Cached enum values; the service reports its state as an int that is used directly as an
     * index here, so the service and this enum must share the same constant order.
     */
    private static final State[] VALUES = State.values();

    private Activity mActivity;
    protected Context mApplicationContext;

    protected ActivityDefinition mActivityDefinition;
    /**
     * Remote interface to the bound service; it is null before the first connection, after a
     * disconnect and after onDestroy, and most callers check it first.
     */
    protected IMotionMonitorService mMotionMonitorService;

    private OnMotionMonitorServiceDataChangedListenerImplementation mMotionMonitorServiceListener;
    private FloatingActionButton mPauseActionView;
    private FloatingActionButton mResumeActionView;
    private FloatingActionButton mEndActionView;
    /**
     * Holds a Play services failure that arrived while no activity was attached, so onAttach can
     * show it once an activity is attached again.
     */
    private ConnectionResult mPassConnectionResultOnActivityReConnection;

    /**
     * Set when the user asks to end the session before any service state is known.
     */
    protected boolean mPendingShowStop;

    private InterstitialAdController mInterstitialAdController;
    private ArrayList<DetailedValue> mDetailedValues;
    private UnitsType mUnitsType;

    // Motion processor service connection and related

    private final ServiceConnection mMotionProcessorServiceConnection = new ServiceConnection() {

        // Runs on the main thread once the bind made in onCreate succeeds: wraps the binder,
        // registers the listener and syncs the static state. If the service is idle or still
        // stopping, a new session is started straight away. The state is then forced to LAUNCHING
        // so the buttons treat the session as transitioning until the service reports its own
        // state.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                mMotionMonitorService = IMotionMonitorService.Stub.asInterface(service);
                mMotionMonitorService.registerOnMotionMonitorServiceDataChangedListener(mMotionMonitorServiceListener);
                // Throws ArrayIndexOutOfBoundsException if the service returns a value outside the
                // range of State.
                mLastKnownState = VALUES[mMotionMonitorService.getState()];
                if (mLastKnownState == State.IDLE ||
                        mLastKnownState == State.STOPPING) {
                    startArgusMotionProcessor();
                    mLastKnownState = MotionMonitorService.State.LAUNCHING;
                }
            } catch (RemoteException re) {
                // The toast shows the raw exception message to the user as well as logging it.
                Toast.makeText(ApplicationContextProvider.getApplicationContext(),
                        "re " + re.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                Log.e(LOG_TAG,
                        "Could not execute service connected methods!", re);
            }
        }

        // Called when the service process goes away. The reference is dropped so other methods
        // stop calling it, and the same connection is bound again with the same flags so that
        // onServiceConnected re-registers the listener and re-reads the state.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mMotionMonitorService = null;
            if (mMotionProcessorServiceConnection != null) {
                mApplicationContext.bindService(new Intent(mApplicationContext,
                        MotionMonitorService.class), mMotionProcessorServiceConnection,
                        Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT | Context.BIND_IMPORTANT);
            }

        }

    };

    /**
     * Hides the end button; unlike the connection callback above, this method does not rebind or
     * touch the service reference.
     */
    public void onServiceDisconnected(ComponentName name) {
        if (mEndActionView != null) {
            mEndActionView.setVisibility(View.GONE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is not inflated here; it is taken from the container's tag, so the host
        // must have placed a ViewGroup there before the fragment is added.
        ViewGroup root = (ViewGroup) container.getTag();
        buildValues(root);

        // Retrieval reports back through onRetrieved, which sets the units and decorates the
        // values collected by buildValues above.
        UserProfileRetriever userProfileRetriever = new UserProfileRetriever();
        userProfileRetriever.setRetrieveListener(this);
        userProfileRetriever.retrieveCurrentProfile();


        // The listener is built once and kept across recreated views; it is registered with the
        // service only in onServiceConnected.
        if (mMotionMonitorServiceListener == null) {
            mMotionMonitorServiceListener = new OnMotionMonitorServiceDataChangedListenerImplementation(
                    this);
        }

        mEndActionView = (FloatingActionButton) root.findViewById(R.id.action_end);
        // View state saving is turned off so a restored visibility cannot override the one
        // computed from the service state.
        mEndActionView.setSaveEnabled(false);
        mEndActionView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStopArgusMotionProcessorDialog();
            }
        });


        mPauseActionView = (FloatingActionButton) root.findViewById(R.id.fragment_map_gps_pause_button);
        mResumeActionView = (FloatingActionButton) root.findViewById(R.id.fragment_map_gps_resume_button);
        // Sets the first visibility from the static state, which may still be null here; null
        // shows the pause button and hides resume and end.
        resumePauseStopButtonVisibility();

        mPauseActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored while a transition is in progress, and also while the state
                // is still unknown (null), because isTransitioningState counts null as
                // transitioning.
                if (!isTransitioningState()) {
                    Bundle actionData = new Bundle();
                    actionData.putString("ActionType", "com.tellalio.android.argus.sensor.ARGUS_MOTION_PROCESSOR_PAUSE");
                    Intent monitorIntent = new Intent(mApplicationContext, MotionMonitorService.class);
                    monitorIntent.putExtras(actionData);
                    mApplicationContext.startService(monitorIntent);

                }
            }
        });

        mResumeActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isTransitioningState()) {
                    Bundle actionData = new Bundle();
                    actionData.putString("ActionType", "com.tellalio.android.argus.sensor.ARGUS_MOTION_PROCESSOR_RESUME");
                    Intent monitorIntent = new Intent(mApplicationContext, MotionMonitorService.class);
                    monitorIntent.putExtras(actionData);
                    mApplicationContext.startService(monitorIntent);
                }
            }
        });
        return root;
    }

    /**
     * Pairs layout elements with the collected value views by position and stops at the shorter
     * list. For example, 4 elements and 3 views decorate only the first 3. An element id with no
     * registered decorator is shown as duration.
     */
    protected void attachNewHolders(GpsLayoutDescriptor descriptor) {
        for (int i = 0; i < descriptor.getElements().size() && i < mDetailedValues.size(); i++) {
            GpsTextViewHolderElement tagElement = descriptor.getElements().get(i);
            DetailedViewDecorator decorator = TextViewDecoratorsFactory.getInstance().getDecorator(tagElement.getId());
            if (decorator == null) {
                //Fallback to duration
                decorator = TextViewDecoratorsFactory.getInstance().getDecorator("duration");
            }
            decorator.decorate(ApplicationContextProvider.getApplicationContext(), mDetailedValues.get(i), mUnitsType);
        }
    }

    /**
     * Depth-first walk that adds each DetailedValue to the list in layout order. It does not
     * descend into a DetailedValue, so any nested value views inside one are not collected.
     */
    protected void findNextTag(ViewGroup from) {
        for (int i = 0; i < from.getChildCount(); i++) {
            View child = from.getChildAt(i);
            if (child instanceof ViewGroup) {
                ViewGroup childAsViewGroup = (ViewGroup) child;
                if (childAsViewGroup instanceof DetailedValue) {
                    mDetailedValues.add((DetailedValue) childAsViewGroup);
                } else {
                    findNextTag(childAsViewGroup);
                }
            }
        }
    }

    protected void buildValues(ViewGroup root) {
        // Cleared first because onCreateView can run again on the retained instance with a new
        // view tree; without this, views from an earlier tree would stay in the list.
        mDetailedValues.clear();
        findNextTag(root);

        for (DetailedValue detailedValue : mDetailedValues) {
            // showDescription is asked once per view, so a subclass may return the same answer for
            // all of them.
            if (showDescription()) {
                detailedValue.getDescriptionView().setVisibility(View.VISIBLE);
            } else {
                detailedValue.getDescriptionView().setVisibility(View.GONE);
            }
        }

    }

    /**
     * Only refreshes the buttons from the static state; the connection object above does its own
     * work on connect.
     */
    public void onServiceConnected(ComponentName name, IBinder service) {
        resumePauseStopButtonVisibility();
    }

    /**
     * True means the session is idle, pausing, paused or stopping; in that case resume and end are
     * shown and pause is hidden. Any other state, including null, gives false.
     */
    protected final static boolean checkedStateForPauseResumeButton() {
        return mLastKnownState == State.IDLE ||
                mLastKnownState == State.PAUSING ||
                mLastKnownState == State.PAUSED ||
                mLastKnownState == State.STOPPING;
    }

    /**
     * True only for PAUSING and PAUSED.
     */
    protected final static boolean visibilityForEndActivityButton() {
        return mLastKnownState == State.PAUSING ||
                mLastKnownState == State.PAUSED;
    }

    /**
     * Returns false only for PAUSED, IDLE and LAUNCHED. For example, LAUNCHING, RESUMING or null
     * return true, so the pause and resume buttons do nothing until the service settles.
     */
    protected final static boolean isTransitioningState() {
        return mLastKnownState != State.PAUSED &&
                mLastKnownState != State.IDLE && mLastKnownState != State.LAUNCHED;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The application context is stored before onCreate runs, since onCreate binds through it.
        // Binding through it also lets the binding outlive each activity this retained fragment is
        // attached to.
        mApplicationContext = activity.getApplicationContext();
        // Delivers a Play services failure that arrived while the fragment was detached, using the
        // newly attached activity, and then clears it so it is shown only once.
        if (mPassConnectionResultOnActivityReConnection != null) {
            resolveGoogleServicesConnectionResult(activity, mPassConnectionResultOnActivityReConnection);
            mPassConnectionResultOnActivityReConnection = null;
        }
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so onCreate and onDestroy run
        // once per session screen while onAttach and onCreateView run once per activity.
        setRetainInstance(true);
        mDetailedValues = new ArrayList<DetailedValue>();
        // Delay in minutes read from resources and passed to the ad controller.
        int showDelay = getResources().getInteger(R.integer.interstitial_show_delay_in_minutes);
        mInterstitialAdController = InterstitatialAdFactory.newInstance(getActivity(), R.string.ad_interstitial_id_gps,
                "GPS_INTERSTITIAL_PREFERENCE", showDelay);

        // Get activity definition. Absence of which throws a NullPointerException!
        Bundle params = null;
        // A saved state takes precedence over the arguments. Both are read with the same keys,
        // because onSaveInstanceState writes the definition and state under the names read here.
        if (savedInstanceState != null) {
            params = savedInstanceState;

        } else {
            params = getArguments();
        }

        if (params == null) {
            throw new NullPointerException("MotionProcessorFragment requires at the very least " +
                    "the ActivityDefinition argument to be present!");

        }

        mActivityDefinition = params.getParcelable("ACTIVITY DEFINITION");
        if (mActivityDefinition == null) {
            throw new NullPointerException("MotionProcessorFragment requires at the very least " +
                    "the ActivityDefinition argument to be present!");

        }

        // Overwrites the shared static state with the restored value, which is null when none was
        // saved. The service state read on connect replaces it later.
        mLastKnownState = (State) params.getSerializable(SAVED_INSTANCE_MOTION_PROCESSOR_SERVICE_STATE);

        // Binding with BIND_AUTO_CREATE creates the service if needed. The matching unbind is in
        // onDestroy.
        mApplicationContext.bindService(new Intent(mApplicationContext,
                MotionMonitorService.class), mMotionProcessorServiceConnection,
                Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT | Context.BIND_IMPORTANT);

    }


    /**
     * Only checks the resume and pause buttons for null; the end button is set in the same
     * onCreateView and cleared in the same onDestroyView, so it is treated as present whenever
     * they are.
     */
    private void resumePauseStopButtonVisibility() {
        if (mResumeActionView != null && mPauseActionView != null) {
            boolean checked = checkedStateForPauseResumeButton();
            if (checked) {
                mResumeActionView.setVisibility(View.VISIBLE);
                mPauseActionView.setVisibility(View.GONE);
                mEndActionView.setVisibility(View.VISIBLE);
            } else {
                mResumeActionView.setVisibility(View.GONE);
                mPauseActionView.setVisibility(View.VISIBLE);
                mEndActionView.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("ACTIVITY DEFINITION", mActivityDefinition);
        // A null state is not written, so restoring from such a bundle gives null again.
        if (mLastKnownState != null) {
            outState.putSerializable(SAVED_INSTANCE_MOTION_PROCESSOR_SERVICE_STATE, mLastKnownState);
        }
    }

    @Override
    public void onDestroyView() {
        // The buttons are cleared so state updates arriving after the view is gone are skipped by
        // the null check in resumePauseStopButtonVisibility.
        mResumeActionView = null;
        mPauseActionView = null;
        mEndActionView = null;
        if (mInterstitialAdController != null) {
            mInterstitialAdController.onDestroy();
        }
        super.onDestroyView();
    }

    /**
     * Unregisters the listener, drops queued messages and clears the weak reference, so no message
     * still in the queue reaches this destroyed fragment. The order matters: unregistering first
     * stops new messages from being posted after the queue is cleared.
     */
    @Override
    public void onDestroy() {
        // Clear listeners from the motion monitor service
        if (mMotionMonitorService != null) {
            try {
                mMotionMonitorService.unregisterOnMotionMonitorServiceDataChangedListener(mMotionMonitorServiceListener);
                mMotionMonitorServiceListener.mMainThreadHandler.removeCallbacksAndMessages(null);
                mMotionMonitorServiceListener.fragmentRef.clear();
                mMotionMonitorServiceListener = null;
            } catch (RemoteException re) {
                Log.e(LOG_TAG, "Could not unregister on motion monitor service data change listener!", re);
            }
        }

        // Unbinds even when no connection has arrived yet, matching the bind made unconditionally
        // in onCreate.
        mApplicationContext.unbindService(mMotionProcessorServiceConnection);
        mMotionMonitorService = null;

        super.onDestroy();
    }

    /**
     * Creates brand new check in, with start set to its time stamp and live flag set to true.
     */
    private CheckIn createNewCheckIn() {
        CheckIn checkIn = new CheckIn(mActivityDefinition);

        checkIn.setStart(checkIn.getTimeStamp());
        checkIn.setLive(true);

        return checkIn;
    }

    /**
     * Asks the service for its current state and falls back to the given value when the service is
     * not bound or the remote call fails.
     */
    private State getMotionProcessorServiceCurrentStateIfAvailable(State ifNotAvailable) {
        State rv = ifNotAvailable;
        if (mMotionMonitorService != null) {
            try {
                rv = VALUES[mMotionMonitorService.getState()];
            } catch (RemoteException re) {
                Log.e(LOG_TAG, "Could not get motion monitor service state!", re);
            }
        }

        return rv;
    }

    protected void startArgusMotionProcessor() {
        // Every caller passes null as the fallback, so a null state here means the state could not
        // be read from the service.
        mLastKnownState = getMotionProcessorServiceCurrentStateIfAvailable(null);

        // Starts only when the state is known and the service is not already launched or
        // launching. Otherwise one of the two messages below is logged, chosen by whether the
        // service reference is missing.
        if (mLastKnownState != null &&
                mLastKnownState != State.LAUNCHED && mLastKnownState != State.LAUNCHING) {
            CheckIn checkIn = createNewCheckIn();

            Bundle actionData = new Bundle();
            // The sensor flags are always read from the arguments, not from a saved state, so
            // getArguments() must be non-null at this point.
            boolean gpsEnabled = getArguments().getBoolean("GPS ENABLED");
            boolean stepCounterEnabled = getArguments().getBoolean("STEP COUNTER ENABLED");
            boolean heartRateEnabled = getArguments().getBoolean("HEART RATE ENABLED");
            MotionMonitorParameters motionMonitorParameters =
                    new MotionMonitorParameters(gpsEnabled, stepCounterEnabled, heartRateEnabled, checkIn);
            actionData.putParcelable("MotionMonitorParameters",
                    motionMonitorParameters);
            actionData.putString("ActionType", "com.tellalio.android.argus.sensor.ARGUS_MOTION_PROCESSOR_START");

            Intent monitorIntent = new Intent(mApplicationContext, MotionMonitorService.class);
            monitorIntent.putExtras(actionData);
            mApplicationContext.startService(monitorIntent);

            // The host activity is told only if it implements the callback interface.
            if (mActivity instanceof OnMotionProcessorFragmentAction) {
                ((OnMotionProcessorFragmentAction) mActivity).onMotionProcessorStart(this);
            }

        } else {
            Log.e(LOG_TAG, mMotionMonitorService == null ? "Could not start argus motion processor " +
                            "due to lack of MotionProcessorBinder!" : "Argus motion processor already started!");
        }
    }

    /**
     * Sends STOP only from an active state: launched, launching, pausing, paused or resuming.
     * Idle, stopping or an unknown state is logged instead.
     */
    protected void stopArgusMotionProcessor() {
        mLastKnownState = getMotionProcessorServiceCurrentStateIfAvailable(null);
        if (mLastKnownState != null &&
                (mLastKnownState == State.LAUNCHED ||
                        mLastKnownState == State.LAUNCHING ||
                        mLastKnownState == State.PAUSING ||
                        mLastKnownState == State.PAUSED ||
                        mLastKnownState == State.RESUMING)) {
            Bundle actionData = new Bundle();
            actionData.putString("ActionType", "com.tellalio.android.argus.sensor.ARGUS_MOTION_PROCESSOR_STOP");

            Intent monitorIntent = new Intent(mApplicationContext, MotionMonitorService.class);
            monitorIntent.putExtras(actionData);
            mApplicationContext.startService(monitorIntent);

            if (mActivity instanceof OnMotionProcessorFragmentAction) {
                ((OnMotionProcessorFragmentAction) mActivity).onMotionProcessorStop(this);
            }
        } else {
            Log.e(LOG_TAG, mMotionMonitorService == null ?
                    "Could not stop argus motion processor " +
                            "due to lack of MotionProcessorBinder!" :
                    "Argus motion processor already stopped!");
        }
    }

    /**
     * Ending a session always passes through a pause. A running session gets a PAUSE command and
     * then the completion screen, and an already paused or pausing session goes straight to the
     * completion screen. When the state cannot be read, only mPendingShowStop is set. Any
     * throwable is caught and logged, so a click never crashes the screen.
     */
    public void showStopArgusMotionProcessorDialog() {
        try
        {
            mLastKnownState = getMotionProcessorServiceCurrentStateIfAvailable(null);

            if (mLastKnownState == null) {
                mPendingShowStop = true;
            } else if (mLastKnownState != State.PAUSED && mLastKnownState != State.PAUSING) {
                Bundle actionData = new Bundle();
                actionData.putString("ActionType", "com.tellalio.android.argus.sensor.ARGUS_MOTION_PROCESSOR_PAUSE");
                Intent monitorIntent = new Intent(mApplicationContext, MotionMonitorService.class);
                monitorIntent.putExtras(actionData);
                mApplicationContext.startService(monitorIntent);

                showStatusAndPhotoDialogFragment();
            } else {
                showStatusAndPhotoDialogFragment();
            }
        }catch (Throwable t)
        {
            Log.e(LOG_TAG, "Could not execute showStopArgusMotionProcessorDialog()!", t);
        }

    }


    /**
     * Shows the error now if an activity is attached; otherwise it keeps the result for onAttach.
     */
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (mActivity != null) {
            resolveGoogleServicesConnectionResult(mActivity, connectionResult);
        } else {
            mPassConnectionResultOnActivityReConnection = connectionResult;
        }
    }

    private void resolveGoogleServicesConnectionResult(final Activity activity,
                                                       ConnectionResult connectionResult) {
        int errorCode = connectionResult.getErrorCode();
        // SUCCESS needs no dialog. For other codes, Play services builds an error dialog that uses
        // GOOGLE_SERVICE_RESOLVE_ERROR as its request code and finishes the activity when
        // cancelled.
        if (errorCode != ConnectionResult.SUCCESS) {
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode,
                    activity,
                    GOOGLE_SERVICE_RESOLVE_ERROR, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            activity.finish();
                        }
                    });
            // The dialog is wrapped in a DialogFragment and shown through the child fragment
            // manager so that the fragment framework manages it.
            ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
            errorDialogFragment.setDialog(dialog);
            errorDialogFragment.show(getChildFragmentManager(),
                    "Google Service Updates");
        }
    }

    /**
     * Runs on the main thread through the listener. For each paired value view, it first applies
     * the decorator's base formatting and then lets the decorator show the new step data. It uses
     * the check-in without its fragments, and it skips the update if the check-in is null or the
     * remote call fails.
     */
    public void onNewMotionProcessorStepCounterDetails(double totalStepsCount,
                                                       MotionProcessorStepCounterDetail[] details) {
        if (mMotionMonitorService != null) {
            try {
                ICheckIn checkIn = mMotionMonitorService.getCheckInWithoutFragments();
                if (checkIn != null) {
                    // The layout descriptor is looked up again on every update, using the units
                    // from the last profile retrieval, which may still be null.
                    GpsLayoutDescriptor descriptor = CustomGpsLayoutManager.getInstance().getLayoutDescriptor(mActivityDefinition, mUnitsType);
                    ArrayList<GpsTextViewHolderElement> tagElements = descriptor.getElements();
                    for (int i = 0; i < tagElements.size() && i < mDetailedValues.size(); i++) {

                        DetailedViewDecorator decorator = TextViewDecoratorsFactory.getInstance().
                                getDecorator(descriptor.getElements().get(i).getId());
                        if (decorator == null) {
                            decorator = TextViewDecoratorsFactory.getInstance().getDecorator("duration");
                        }

                        decorator.decorate(getActivity(), mDetailedValues.get(i), mUnitsType);
                        decorator.onNewMotionProcessorStepCounterDetails(mDetailedValues.get(i), totalStepsCount, details, checkIn);
                    }
                }
            } catch (RemoteException re) {
                Log.e(LOG_TAG, "Could not get check in from MotionMonitorService!", re);
            }
        }
    }


    @Override
    public void onCompletionFragmentSuccess(CheckInSocialDataBundle checkInSocialDataBundle) {
        // If the ad controller says an interstitial is due, the stop-and-finish step runs after
        // the ad; otherwise it runs at once.
        ActivityDoneRunnable activityDoneRunnable = new ActivityDoneRunnable(checkInSocialDataBundle);
        if (mInterstitialAdController.shouldShowInterstitial()) {
            mInterstitialAdController.showInterstitialAnd(activityDoneRunnable);
        } else {
            activityDoneRunnable.run();
        }
    }

    /**
     * Attaches the note and image data to the session before stopping it, so the stopped check-in
     * carries them. Failing to store them is only logged, and the stop still goes ahead.
     */
    public void stopArgusMotionProcessor(CheckInSocialDataBundle checkInSocialDataBundle) {
        if (mMotionMonitorService != null) {
            try {
                mMotionMonitorService.updateCheckInSocialData(checkInSocialDataBundle);

            } catch (RemoteException re) {
                Log.e(LOG_TAG, "Could not update check in note and image uri!", re);
            }

        } else {
            Log.e(LOG_TAG, "MotionMonitorService is null - could not set note and image uri!");
        }

        stopArgusMotionProcessor();
        // Opening the detail page and finishing happen only while the fragment is attached to an
        // activity that is not already finishing.
        if (! ContextUtils.isDetachedOrAttachedToFinishing(this)) {
            if ( forceOpenCheckInDetailPage(mActivity))
            {
                openCheckInDetailPage();
            }
            mActivity.finish();
        }
    }

    /**
     * Decided purely by a boolean resource, so the behaviour can vary with the resource
     * configuration.
     */
    boolean forceOpenCheckInDetailPage(Context context) {
        return context.getResources().getBoolean(R.bool.force_show_checkin_detail_after_post);
    }

    /**
     * Reads the full check-in from the service and opens the detail screen with a one-item list; a
     * null check-in opens nothing.
     */
    private void openCheckInDetailPage() {
        try {
            CheckIn checkIn = mMotionMonitorService.getCheckIn();
            if (checkIn != null) {
                CheckinDetailActivity.start(new ArrayList<ICheckIn>(Collections.singletonList(checkIn)));
            }
        } catch (RemoteException e) {
            Log.e("MotionProcessorFragment", "Error while starting CheckinDetailActivity!!", e);
        }
    }

    /**
     * Called on the main thread by the listener; it updates the shared state first so the button
     * visibility reflects the new value.
     */
    public void onMotionProcessorStateChanged(State state) {
        mLastKnownState = state;
        resumePauseStopButtonVisibility();
    }

    protected void showStatusAndPhotoDialogFragment() {
        final Activity activity = getActivity();
        if (!ContextUtils.isGoneOrFinishing(activity)) {
            // When the keyguard alert is needed, the completion screen opens only after the user
            // confirms and the keyguard window flags are cleared; otherwise it opens directly.
            // Nothing happens if the activity is gone or finishing.
            if(KeyguardUtils.displayKeyguardAlert()){
                KeyguardUtils.buildAlertDialog(getContext(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Window window = activity.getWindow();
                        WindowUtils.clearKeyguardFlags(window);
                        showCompletionActivity();
                    }
                }).show();
            } else {
                showCompletionActivity();
            }
        }
    }

    private void showCompletionActivity() {
        try {
            // Reads the full check-in from the service and passes it to the completion screen,
            // whose result reaches onCompletionFragmentSuccess.
            CompletionActivity.startActivityForResult(getActivity(), mMotionMonitorService.getCheckIn());
        } catch (RemoteException e) {
            Log.e("MotionProcessorFragment", "Error while starting CompletionActivity!!", e);
        }
    }


    /**
     * Does nothing before onCreate has created the list.
     */
    protected void setHoldersAlpha(float alpha) {
        if (mDetailedValues != null)
            for (DetailedValue holder : mDetailedValues) {
                holder.getContainerView().setAlpha(alpha);
            }
    }

    @Override
    public void onRetrieved(UserProfile userProfile) {
        // The units are stored first because the layout descriptor and decorators below, and later
        // step updates, depend on them.
        mUnitsType = userProfile.getUnitsOrDefault();
        GpsLayoutDescriptor descriptor = CustomGpsLayoutManager.getInstance().getLayoutDescriptor(mActivityDefinition, mUnitsType);
        attachNewHolders(descriptor);
    }

    /**
     * An interface which activities holding this fragment may implement to be notified
     * of start and stop of the internal motion monitor service.
     */
    public static interface OnMotionProcessorFragmentAction {

        /**
         * Called when new motion processor is started.
         */
        public void onMotionProcessorStart(AbstractMotionProcessorFragment motionProcessorFragment);

        /**
         * Called when motion processor has stopped.
         */
        public void onMotionProcessorStop(AbstractMotionProcessorFragment motionProcessorFragment);

    }

    /**
     * Hooks that each subclass implements for its own layout; the location and accuracy hooks are
     * called on the main thread by the listener.
     */
    public abstract void changeLayout(int layoutType);
    public abstract boolean showDescription();
    public abstract void onNewMotionProcessorLocations(MotionProcessorLocation[] newLocations);
    public abstract void onLocationAccuracyChanged(float locationAccuracy);
    public abstract void updateLocationAccuracy(float locationAccuracy);


    /**
     * Binder callback object that the service calls, possibly on a binder thread. Each call packs
     * its arguments into a Message for a main-thread handler, which unpacks them and calls the
     * fragment if it still exists. The weak reference keeps the service from holding the fragment
     * alive.
     */
    private static class OnMotionMonitorServiceDataChangedListenerImplementation
            extends IOnMotionMonitorServiceDataChangedListener.Stub {

        /**
         * Message codes shared by the senders below and the switch in the handler callback.
         */
        private static final int WHAT_STATE_CHANGED = 0;
        private static final int WHAT_NEW_STEP_COUNTER_DETAILS = 1;
        private static final int WHAT_NEW_LOCATIONS = 2;
        private static final int WHAT_ACCURACY_CHANGED = 3;
        private static final int WHAT_GOOGLE_SERVICE_CONNECTION_FAILED = 4;

        private final Handler mMainThreadHandler;
        private final WeakReference<AbstractMotionProcessorFragment> fragmentRef;

        public OnMotionMonitorServiceDataChangedListenerImplementation(
                AbstractMotionProcessorFragment fragmemt) {
            fragmentRef = new WeakReference<AbstractMotionProcessorFragment>(
                    fragmemt);
            // Bound to the main looper, so every fragment callback runs on the UI thread whichever
            // thread the service calls in on.
            mMainThreadHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    AbstractMotionProcessorFragment fragment = fragmentRef.get();
                    // Messages that arrive after the fragment is collected or cleared in onDestroy
                    // are dropped.
                    if (fragment != null) {
                        switch (msg.what) {
                            case WHAT_STATE_CHANGED:
                                // arg1 carries the state index that the sender put in.
                                fragment.onMotionProcessorStateChanged(VALUES[msg.arg1]);
                                break;
                            case WHAT_NEW_STEP_COUNTER_DETAILS:
                                Bundle extra = msg.getData();
                                double totalSteps = extra.getDouble("totalSteps");
                                MotionProcessorStepCounterDetail[] details =
                                        (MotionProcessorStepCounterDetail[])extra.getParcelableArray("newStepCounterDetails");
                                fragment.onNewMotionProcessorStepCounterDetails(totalSteps, details);
                                break;
                            case WHAT_NEW_LOCATIONS:
                                MotionProcessorLocation[] locations =
                                        (MotionProcessorLocation[])msg.getData().getParcelableArray("newLocations");
                                fragment.onNewMotionProcessorLocations(locations);
                                break;
                            case WHAT_ACCURACY_CHANGED:
                                float accuracy = msg.getData().getFloat("accuracy");
                                fragment.onLocationAccuracyChanged(accuracy);
                                break;
                            case WHAT_GOOGLE_SERVICE_CONNECTION_FAILED:
                                extra = msg.getData();
                                int errorCode = extra.getInt("errorCode");
                                PendingIntent pendingIntent = (PendingIntent) extra.getParcelable("pendingIntent");
                                // The error code and pending intent are rebuilt into a
                                // ConnectionResult so the fragment can use the same resolution
                                // path as any other failure.
                                ConnectionResult connectionResult = new ConnectionResult(errorCode, pendingIntent);
                                fragment.onConnectionFailed(connectionResult);
                                break;
                        }
                    }
                    // Every message counts as handled, including unknown codes and messages whose
                    // fragment is gone.
                    return true;
                }
            });
        }

        @Override
        public void onMotionProcessorStateChanged(int state) throws RemoteException {
            // The int state goes in arg1 and needs no Bundle.
            Message message = mMainThreadHandler.obtainMessage(WHAT_STATE_CHANGED, state, 0);
            mMainThreadHandler.sendMessage(message);
        }

        @Override
        public void onNewMotionProcessorStepCounterDetails(double totalStepsCount,
                                                           MotionProcessorStepCounterDetail[] details)
                throws RemoteException {
            Message message = mMainThreadHandler.obtainMessage(WHAT_NEW_STEP_COUNTER_DETAILS);
            Bundle extra = new Bundle();
            extra.putDouble("totalSteps", totalStepsCount);
            extra.putParcelableArray("newStepCounterDetails", details);
            message.setData(extra);
            mMainThreadHandler.sendMessage(message);
        }

        @Override
        public void onNewMotionProcessorLocations(MotionProcessorLocation[] locations)
                throws RemoteException {
            Message message = mMainThreadHandler.obtainMessage(WHAT_NEW_LOCATIONS);
            Bundle extra = new Bundle();
            extra.putParcelableArray("newLocations", locations);
            message.setData(extra);
            mMainThreadHandler.sendMessage(message);
        }

        @Override
        public void onLocationAccuracyChanged(float locationAccuracy) throws RemoteException {
            Message message = mMainThreadHandler.obtainMessage(WHAT_ACCURACY_CHANGED);
            Bundle extra = new Bundle();
            extra.putFloat("accuracy", locationAccuracy);
            message.setData(extra);
            mMainThreadHandler.sendMessage(message);
        }

        @Override
        public void onGoogleServiceConnectionFailed(int errorCode,
                                                    PendingIntent pendingIntent)
                throws RemoteException {
            Message message = mMainThreadHandler.obtainMessage(WHAT_GOOGLE_SERVICE_CONNECTION_FAILED);
            Bundle extra = new Bundle();
            extra.putInt("errorCode", errorCode);
            extra.putParcelable("pendingIntent", pendingIntent);
            message.setData(extra);
            mMainThreadHandler.sendMessage(message);
        }

    }

    /**
     * Shows a dialog built elsewhere and set with setDialog before show; the fragment itself has
     * no view.
     */
    public static class ErrorDialogFragment extends DialogFragment {

        private Dialog mDialog = null;

        public ErrorDialogFragment() {

        }

        public void setDialog(Dialog dialog) {
            mDialog = dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Returns whatever was set, which is null if setDialog was never called, for example
            // after the system recreates this fragment.
            return mDialog;
        }

        /**
         * Cancelling the error finishes the host activity, since the session screen cannot
         * continue without the services.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
        }
    }

    /**
     * Deferred stop step, so the same code can run either after an interstitial ad or at once.
     */
    private class ActivityDoneRunnable implements Runnable {
        private CheckInSocialDataBundle data;

        public ActivityDoneRunnable(CheckInSocialDataBundle checkInSocialDataBundle) {
            this.data = checkInSocialDataBundle;
        }

        @Override
        public void run() {
            stopArgusMotionProcessor(data);
        }
    }

    /**
     * Request code passed to the Play services error dialog.
     */
    public static final int GOOGLE_SERVICE_RESOLVE_ERROR = 1;

}
