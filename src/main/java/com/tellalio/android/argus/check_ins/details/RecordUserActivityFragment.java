/*
 * Shows the recording options of an activity definition as rows: a GPS switch with a live accuracy
 * indicator, a step counter switch, or a single time-only text row. Pressing the record button
 * asks for fine-location permission, starts a location client, and then reports the click to the
 * host through OnRecordClickListener. The location client is either a Google Play services fused
 * client or the platform LocationManager. Which one is used comes from the user profile requested
 * in onCreate, with a settings default until the profile arrives. Both clients feed accuracy into
 * one shared indicator, and the single flag mLocationListenerConnected records whether either
 * listener is registered. onStop tears the client down, and the next start builds it again.
 */
package com.tellalio.android.argus.check_ins.details;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.LocationClientType;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.fragments.OptionsFragment;
import com.tellalio.android.argus.fragments.option_value_fillers.OptionValueViewFiller;
import com.tellalio.android.argus.fragments.option_value_fillers.SwitchOptionValueViewFiller;
import com.tellalio.android.argus.fragments.option_value_types.OptionValue;
import com.tellalio.android.argus.permissions.IfGrantedThen;
import com.tellalio.android.argus.permissions.IfNotGrantedThen;
import com.tellalio.android.argus.permissions.Permission;
import com.tellalio.android.argus.permissions.PermissionsHandler;
import com.tellalio.android.argus.settings.SettingsHelper;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ViewUtils;
import com.tellalio.android.argus.view.LocationAccuracyIndicator;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class RecordUserActivityFragment extends OptionsFragment implements UserProfileRetriever.UserRetrieveListener {

    private static final String LOG_TAG = "RecordUserActivityFragment";

    /**
     * Key for the parcelable ActivityDefinition in both the fragment arguments and the saved
     * instance state; onCreate reads it from saved state first and from the arguments otherwise.
     */
    public static final String ARGUMENT_ACTIVITY_DEFINITION = "ACTIVITY DEFINITION";

    /**
     * Request code handed to the Play services error dialog for the resolution it can launch.
     */
    public static final int GOOGLE_SERVICE_RESOLVE_ERROR = 1;

    /**
     * The bundle starts empty; onCreate reads the definition from it under
     * ARGUMENT_ACTIVITY_DEFINITION, so the definition has to be put there before the fragment is
     * created.
     */
    public static RecordUserActivityFragment newInstance() {
        Bundle args = new Bundle();

        RecordUserActivityFragment fragment = new RecordUserActivityFragment();
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Activity that we are creating
     * Contains selected options
     *
     */
    private ActivityDefinition mActivityDefinition;

    /**
     * Value type of the GPS row; restoreInstanceOptionValueView checks for it before deferring to
     * the base class, so it has to differ from the base class's own value types.
     */
    protected static final int OPTION_CELL_TYPE_DESCRIBED_SWITCH_VALUE = 0xFF01;

    /**
     * Option ids are the keys of mOptionsValues and of the option views; the is...Enabled
     * accessors look values up by these ids.
     */
    public static final int OPTION_ID_GPS = 1;

    public static final int OPTION_ID_STEP_COUNTER = 2;

    public static final int OPTION_ID_HEART_RATE = 3;

    public static final int OPTION_ID_TIME_ONLY = 4;

    private GoogleApiClient mGoogleApiClient;
    /**
     * Set when either the fused listener or the LocationManager listener is registered.
     * connectLocationListener registers only while it is false, so at most one listener is active.
     * stopLocationClient clears it.
     */
    private boolean mLocationListenerConnected = false;

    /**
     * Built once in onCreate and reused by every view built later; onDestroyView takes it out of
     * its parent so the next GPS row can add it again.
     */
    private LocationAccuracyIndicator mLocationAccuracyIndicator;
    private com.google.android.gms.location.LocationListener mGoogleApiLocationListener;

    private LocationManager mLocationManager;
    /**
     * Maps GPS provider changes to accuracy values: 0 when GPS is enabled and -1 when it is
     * disabled, the same values startLocationClient uses for those states.
     */
    protected android.location.LocationListener mLocationManagerLocationListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d(LOG_TAG, "mLocationManager, On provider \"" + provider
                    + "\" status changed: " + status + "\nextras:\n" + extras);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.d(LOG_TAG, "mLocationManager, On provider enabled: " + provider);
            if (LocationManager.GPS_PROVIDER.equals(provider)) {
                onLocationAccuracyChanged(0.0f);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.d(LOG_TAG, "mLocationManager, On provider disabled: " + provider);
            if (LocationManager.GPS_PROVIDER.equals(provider)) {
                onLocationAccuracyChanged(-1.0f);
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            // The fix's accuracy in meters goes straight to the indicator; the location itself is
            // not kept.
            onLocationAccuracyChanged(location.getAccuracy());
        }
    };

    protected final CompoundButton.OnCheckedChangeListener mOnSwitchCheckedChangeListener = null;
    protected final View.OnClickListener mOnSwitchContainerClickListener = null;

    @Nullable
    private UserProfile mUserProfile;

    /**
     * Holder for the GPS row, which has a description text view besides the name and the switch.
     */
    public static class DescribedOptionViewHolder extends OptionViewHolder {

        public final TextView optionDescriptionView;

        public DescribedOptionViewHolder(
                int optionId,
                View optionView,
                TextView optionNameView,
                TextView optionDescriptionView,
                View optionValueView,
                OptionValueViewFiller optionFiller) {
            super(optionId, optionView, optionNameView, optionValueView, optionFiller);

            this.optionDescriptionView = optionDescriptionView;
        }
    }

    /**
     * Implemented by the host activity and picked up in onAttach; startRecording passes a null
     * actionView.
     */
    public interface OnRecordClickListener {
        void onRecordClick(RecordUserActivityFragment fragment, @Nullable View actionView);
    }

    private OnRecordClickListener mOnRecordClickListener;

    public RecordUserActivityFragment() {}

    @Override
    protected int getViewLayoutResourceId() {
        return R.layout.fragment_record_user_activity;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // A host that doesn't implement the interface leaves the listener null, and onCreateView
        // then wires no click handler to the record button.
        if (activity instanceof OnRecordClickListener) {
            mOnRecordClickListener = (OnRecordClickListener)activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so that a detached fragment can't call back into its old host.
        mOnRecordClickListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved so that a recreated fragment restores the definition in onCreate, where saved
        // state takes precedence over the arguments.
        if (mActivityDefinition != null) {
            outState.putParcelable(ARGUMENT_ACTIVITY_DEFINITION, mActivityDefinition);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onRetrieved stores the profile this request returns; the location client type is read
        // from it only when recording starts.
        UserProfileRetriever userProfileRetriever = new UserProfileRetriever();
        userProfileRetriever.setRetrieveListener(this);
        userProfileRetriever.retrieveCurrentProfile();

        mActivityDefinition = null;
        if (savedInstanceState != null) {
            mActivityDefinition = savedInstanceState.getParcelable(ARGUMENT_ACTIVITY_DEFINITION);
        } else if (getArguments() != null) {
            mActivityDefinition = getArguments().getParcelable(ARGUMENT_ACTIVITY_DEFINITION);
        }

        // Indicator that shows the GPS accuracy next to the GPS option
        mLocationAccuracyIndicator = new LocationAccuracyIndicator(ApplicationContextProvider.getApplicationContext());
        mLocationAccuracyIndicator.setTextVisibility(View.GONE);

        int optionsCount = 0;

        // Rows are added in order, GPS then step counter, and optionsCount counts how many were
        // added.
        Bundle args = getArguments();
        // Collect options
        if (args != null) {
            if (mActivityDefinition.isGPSAvailable()) {
                addGPSOptionValue(
                        OPTION_ID_GPS,
                        true,
                        false,
                        getText(R.string.motion_processor_option_name_gps),
                        mActivityDefinition.isGPSEnabled());
                optionsCount++;
            }
            if (mActivityDefinition.isStepCounterAvailable()) {
                addOptionWithSwitchValue(
                        OPTION_ID_STEP_COUNTER,
                        true,
                        false,
                        getText(getStepsCaptionId()),
                        mActivityDefinition.isStepCounterEnabled());
                optionsCount++;
            }

            // Create and add fake option (time_only) if no other option was added
            if (optionsCount == 0 && mActivityDefinition.isTimeOnly()) {
                addOptionWithTextValue(
                        OPTION_ID_TIME_ONLY,
                        true,
                        false,
                        getText(R.string.motion_processor_option_name_time_only),
                        getText(R.string.motion_processor_option_value_time_only),
                        null);
            }
        }
    }

    /**
     * Overridable so subclasses can caption the step counter row differently.
     */
    protected int getStepsCaptionId() {
        return R.string.motion_processor_option_name_step_counter;
    }

    /**
     * The value is always stored in mOptionsValues. The row view is built only if the options
     * container exists; otherwise restoreInstanceOptionValueView can build it later from the
     * stored value type.
     */
    protected void addGPSOptionValue(int optionId, boolean enabled, boolean optional, CharSequence caption, boolean value) {
        OptionValue optionValue = newOptionValueInstance(
                OPTION_CELL_TYPE_DESCRIBED_SWITCH_VALUE, enabled, optional, caption, value);
        mOptionsValues.put(optionId, optionValue);

        if (mOptionsContainer != null) {
            addGPSOptionValueView(optionId, optionValue);
        }
    }

    @Override
    protected boolean restoreInstanceOptionValueView(int optionId, OptionValue optionValue) {
        boolean result;
        switch (optionValue.getValueType()) {
            case OPTION_CELL_TYPE_DESCRIBED_SWITCH_VALUE:
                addGPSOptionValueView(optionId, optionValue);
                result = true;
                break;
            default:
                result = super.restoreInstanceOptionValueView(optionId, optionValue);
                break;
        }
        return result;
    }

    /**
     * Builds the GPS row. The switch is made INVISIBLE, which keeps its layout space, and the
     * shared accuracy indicator is placed in the row's frame layout. A view can have only one
     * parent, so the indicator must have been removed from any earlier row first, which
     * onDestroyView does.
     */
    private void addGPSOptionValueView(int optionId, OptionValue optionValue) {
        if (mOptionsContainer != null) {
            final LayoutInflater inflater = (LayoutInflater) mOptionsContainer.getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View optionView = inflater.inflate(R.layout.option_name_description_and_switch, mOptionsContainer, false);
            TextView optionNameView = (TextView)optionView.findViewById(R.id.text_view_name);
            TextView optionDescriptionView = (TextView)optionView.findViewById(R.id.text_view_description);
            SwitchCompat optionValueView = (SwitchCompat)optionView.findViewById(R.id.switch_compat);

            setupTitleAndValueAppearance(inflater.getContext(), optionNameView, optionValueView);

            optionValueView.setVisibility(View.INVISIBLE);

            FrameLayout frameLayout = (FrameLayout)optionView.findViewById(R.id.option_name_description_and_switch_container);
            frameLayout.addView(mLocationAccuracyIndicator);

            // This views UI is restored without special views. Handling data by ourselves.
            optionView.setSaveEnabled(false);
            optionNameView.setSaveEnabled(false);
            optionValueView.setSaveEnabled(false);
            optionDescriptionView.setSaveEnabled(false);

            DescribedOptionViewHolder optionViewHolder = new DescribedOptionViewHolder(
                    optionId,
                    optionView,
                    optionNameView,
                    optionDescriptionView,
                    optionValueView,
                    new SwitchOptionValueViewFiller());
            // Wires the name view and value into the holder through the base class, as for the
            // other option rows.
            basicViewHolderSetup(optionViewHolder, optionNameView, optionValue, mOnSwitchContainerClickListener);
            optionValueView.setOnCheckedChangeListener(mOnSwitchCheckedChangeListener);

            // The holder is kept as the view's tag; checkIfGoogleLocationServicesAreAvailable
            // reads it back to uncheck the switch.
            optionView.setTag(optionViewHolder);

            addOptionViewAtCorrectIndex(optionView);
        }
    }

    /**
     * Returns false when there is no options map or no GPS option. A present value is cast to
     * boolean, so it must hold a Boolean.
     */
    public boolean isGPSEnabled() {
        OptionValue optionValue = (mOptionsValues != null) ?  mOptionsValues.get(OPTION_ID_GPS) : null;
        return optionValue != null ? (boolean) optionValue.getValue() : false;
    }

    public boolean isHeartRateEnabled() {
        OptionValue optionValue = (mOptionsValues != null) ?  mOptionsValues.get(OPTION_ID_HEART_RATE) : null;
        return optionValue != null ? (boolean) optionValue.getValue() : false;
    }

    public boolean isStepCounterEnabled() {
        OptionValue optionValue = (mOptionsValues != null) ? mOptionsValues.get(OPTION_ID_STEP_COUNTER) : null;
        return optionValue != null ? (boolean) optionValue.getValue() : false;
    }

    /**
     * With a GPS option, the client type comes from the profile or the default. A non-Google type,
     * or Google with Play services available, starts that client, and recording then begins from
     * connectLocationListener. If Google services are missing, the check turns GPS off and
     * recording starts at once without location. With no GPS option, recording starts right away.
     */
    private void startLocationClient(boolean startRecording){
        if ((mOptionsValues != null) && mOptionsValues.containsKey(OPTION_ID_GPS)) {

            LocationClientType locationClientTypeType = (mUserProfile == null) ?
                    SettingsHelper.DEFAULT_LOCATION_CLIENT_TYPE :
                    mUserProfile.getLocationClientType(SettingsHelper.DEFAULT_LOCATION_CLIENT_TYPE);

            if ((locationClientTypeType != LocationClientType.GOOGLE)
                    || checkIfGoogleLocationServicesAreAvailable()) {
                startLocationClient(locationClientTypeType, startRecording);
            } else if (startRecording) {
                startRecording();
            }
        } else if (startRecording) {
            startRecording();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // A new listener is made on each start. stopLocationClient, run from onStop, removes it
        // through getGoogleApiLocationListener, so registration and removal use the same instance.
        mGoogleApiLocationListener = new com.google.android.gms.location.LocationListener() {

            @Override
            public void onLocationChanged(Location location) {
                onLocationAccuracyChanged(location.getAccuracy());
            }
        };
    }

    @Override
    public void onStop() {
        super.onStop();

        // Location updates run only between a record press and onStop; stopping releases both
        // kinds of client.
        stopLocationClient();
    }

    /**
     * Tints the record button's background with the definition's navigation and icon colors. It
     * does nothing if either the button or the definition is null.
     */
    public void changeThemeActionButton(View actionButton) {
        if (actionButton != null && mActivityDefinition != null) {
            Drawable drawable = mTintDrawableHelper.getControlDrawable(
                    mActivityDefinition.getNavigationColor(),
                    mActivityDefinition.getNavigationColor(),
                    mActivityDefinition.getIconColor(),
                    R.drawable.button_mask_with_shadows,
                    PorterDuff.Mode.MULTIPLY);
            ViewUtils.setBackground(actionButton, drawable);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        final View actionButton = view.findViewById(R.id.action_record);
        changeThemeActionButton(actionButton);

        // The click handler is attached only when a host listener exists, because startRecording
        // calls that listener.
        if ((actionButton != null) && (mOnRecordClickListener != null)) {
            actionButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    start();
                }
            });
        }

        return view;
    }

    /**
     * Location starts only after fine-location permission is granted; on denial nothing happens
     * and recording doesn't start.
     */
    private void start() {
        PermissionsHandler.withContextOf(this)
                .tryToObtain(Permission.ACCESS_FINE_LOCATION,
                        new IfGrantedThen() {
                            @Override
                            public void run() {
                                startLocationClient(true);
                            }
                        },
                        IfNotGrantedThen.DO_NOTHING);
    }

    /**
     * Overload for rows with a go-to-URI button; the button icon is tinted with the definition's
     * icon color, so mActivityDefinition must be set.
     */
    @Override
    protected void setupTitleAndValueAppearance(Context context, TextView nameView, TextView valueView, ImageButton goToUriButton) {
        nameView.setTextAppearance(context, R.attr.textAppearanceTitle);
        valueView.setTextAppearance(context, R.attr.textAppearanceSubtitle);
        Drawable drawable = mTintDrawableHelper.getControlDrawable(null, null,
                Integer.valueOf(mActivityDefinition.getIconColor()), R.drawable.button_go_to_mtrl_am_alpha);
        goToUriButton.setImageDrawable(drawable);
    }

    /**
     * Color of a switch that is on; subclasses can override this and the off color below.
     */
    protected int getSwitchActivateColor() {
        return mActivityDefinition.getIconColor();
    }

    protected int getSwitchNormalColor() {
        return ContextCompat.getColor(getActivity(), R.color.switch_normal_color);
    }

    /**
     * The thumb and track drawables are tinted with the off color and the on color, so the
     * switches match the definition's icon color.
     */
    @Override
    protected void setupTitleAndValueAppearance(Context context, TextView nameView, SwitchCompat valueView) {
        nameView.setTextAppearance(context, R.attr.textAppearanceTitle);
        valueView.setTextAppearance(context,  R.attr.textAppearanceSubtitle);

        int colorOn = getSwitchActivateColor();
        int colorOff = getSwitchNormalColor();

        Drawable drawableSwitchThumbDrawable = mTintDrawableHelper.getSwitchThumbDrawable(null, colorOff, colorOn);
        valueView.setThumbDrawable(drawableSwitchThumbDrawable);

        Drawable drawableSwitchTrackDrawable = mTintDrawableHelper.getSwitchTrackDrawable(null, colorOff, colorOn);
        valueView.setTrackDrawable(drawableSwitchTrackDrawable);
    }

    /**
     * Called only when a GPS option exists. If Play services are unavailable, it turns the GPS
     * value off, unchecks its switch when the row is shown, and shows the Play services error
     * dialog for the returned code.
     */
    private boolean checkIfGoogleLocationServicesAreAvailable() {
        OptionValue optionValue = mOptionsValues.get(OPTION_ID_GPS);

        final Activity activity = getActivity();

        int returnCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        boolean available = returnCode == ConnectionResult.SUCCESS;

        if (!available) {
            optionValue.setValue(false);

            View view = getViewForOptionId(OPTION_ID_GPS);

            if (view != null) {
                OptionViewHolder holder = (OptionViewHolder) view.getTag();
                ((CompoundButton) holder.optionValueView).setChecked(false);
            }

            ConnectionResult connectionResult = new ConnectionResult(returnCode, null);
            resolveGoogleServicesConnectionResult(getActivity(), connectionResult);
        }

        return available;
    }

    /**
     * Nothing is shown for SUCCESS. Otherwise the Play services dialog is shown through a child
     * DialogFragment tagged "Google Service Updates", and cancelling it does nothing.
     */
    private void resolveGoogleServicesConnectionResult(Activity activity, ConnectionResult connectionResult) {
        int errorCode = connectionResult.getErrorCode();

        if (errorCode != ConnectionResult.SUCCESS) {

            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode, activity, GOOGLE_SERVICE_RESOLVE_ERROR,
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }
                    });

            ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
            errorDialogFragment.setDialog(dialog);
            errorDialogFragment.show(getChildFragmentManager(), "Google Service Updates");
        }
    }

    /**
     * Drops readings that arrive once the fragment is detached or its activity is finishing.
     */
    protected void onLocationAccuracyChanged(float accuracy) {
        if (!ContextUtils.isDetachedOrAttachedToFinishing(this)) {
            mLocationAccuracyIndicator.onLocationAccuracyChanged(accuracy);
        }
    }

    /**
     * Google branch: the indicator is reset to 0, the client is built once, and connect is called
     * only if it is neither connected nor connecting, so repeat presses don't reconnect. The
     * listener is registered in onConnected. Platform branch: this runs only while no manager is
     * held, and a device without a GPS provider gets -1 on the indicator.
     */
    private void startLocationClient(LocationClientType locationClientTypeType, boolean startRecording) {
        if (LocationClientType.GOOGLE == locationClientTypeType) {
            onLocationAccuracyChanged(0.0F);
            boolean available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS;

            if (available) {
                if (mGoogleApiClient == null) {
                    Log.d(LOG_TAG, "startLocationClient(), mGoogleApiClient");
                    mGoogleApiClient = new GoogleApiClient.Builder(getActivity().getApplicationContext(),
                            new GoogleApiClient.ConnectionCallbacks() {

                                @Override
                                public void onConnected(Bundle bundle) {
                                    // The startRecording flag is captured here, so recording
                                    // begins only once the client has connected and a listener is
                                    // registered.
                                    connectLocationListener(startRecording);
                                }

                                @Override
                                public void onConnectionSuspended(int cause) {}
                            }, new GoogleApiClient.OnConnectionFailedListener() {

                                @Override
                                public void onConnectionFailed(ConnectionResult connectionResult) {
                                    // A failed connection shows the same resolution dialog as the
                                    // availability check.
                                    resolveGoogleServicesConnectionResult(getActivity(), connectionResult);
                                }
                            }).addApi(LocationServices.API).
                            build();
                }

                if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
                    mGoogleApiClient.connect();
                }
            }
        } else {
            if (mLocationManager == null) {
                mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

                if (mLocationManager.getProvider(LocationManager.GPS_PROVIDER) == null) {
                    Log.d(LOG_TAG, "startLocationClient(), no native gps provider!");
                    mLocationManager = null;
                    onLocationAccuracyChanged(-1);
                } else {
                    // Until the first fix, the indicator shows 0 if GPS is enabled and -1 if it is
                    // disabled.
                    onLocationAccuracyChanged(mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? 0.0f : -1.0f);
                    Log.d(LOG_TAG, "startLocationClient(), mLocationManager");
                    connectLocationListener(startRecording);
                }
            }
        }
    }


    @Override
    public void onDestroyView() {
        // The indicator outlives the view, so it leaves its container before a new view adds it.
        if (mLocationAccuracyIndicator.getParent() != null) {
            ((ViewGroup) mLocationAccuracyIndicator.getParent()).removeView(mLocationAccuracyIndicator);
        }
        super.onDestroyView();
    }

    private void stopLocationClient() {
        if (mGoogleApiClient != null) {
            Log.d(LOG_TAG, "stopLocationClient(), mGoogleApiClient");
            // The Google listener is removed before the client disconnects, because
            // removeLocationUpdates needs a connected client. The listener flag is cleared with it.
            if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, getGoogleApiLocationListener());
            }
            // The flag is cleared even if the client never connected, so a new client can register
            // its listener on the next start.
            mLocationListenerConnected = false;
            if (mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting()) {
                mGoogleApiClient.disconnect();
            }
            mGoogleApiClient = null;
        }

        if (mLocationManager != null) {
            Log.d(LOG_TAG, "stopLocationClient(), mLocationManager");
            // The platform listener is removed only if it was registered, and the flag is cleared
            // with it.
            if (mLocationListenerConnected) {
                mLocationListenerConnected = false;
                mLocationManager.removeUpdates(mLocationManagerLocationListener);
            }
            mLocationManager = null;
        }

        // After both clients are released, the indicator goes back to 0, the same value a Google
        // start begins with.
        onLocationAccuracyChanged(0.0f);
    }

    /**
     * The fused client is tried first; the LocationManager is used only if no listener is
     * registered yet. Both ask for updates every 1000 ms with a smallest displacement of 0, so
     * fixes arrive about every second even when the device is still. Looper.myLooper() delivers
     * callbacks on the calling thread's looper.
     */
    private void connectLocationListener(boolean startRecording) {
        if (!mLocationListenerConnected && (mGoogleApiClient != null) && mGoogleApiClient.isConnected()) {
            Log.d(LOG_TAG, "mGoogleApiClient: requestLocationUpdates(...)");

            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(1000);
            locationRequest.setFastestInterval(1000);
            locationRequest.setSmallestDisplacement(0.0f);

            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest,
                    getGoogleApiLocationListener(), Looper.myLooper());
            mLocationListenerConnected = true;
        }

        if (!mLocationListenerConnected && (mLocationManager != null)) {
            Log.d(LOG_TAG, "mLocationManager: requestLocationUpdates(...)");

            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    1000, 0.0f, mLocationManagerLocationListener,
                    Looper.myLooper());
            mLocationListenerConnected = true;
        }

        // Recording is started only after a listener has been registered, whether by this call or
        // an earlier one.
        if (mLocationListenerConnected & startRecording) {
            startRecording();
        }
    }

    /**
     * Overridable accessor; registration and removal both read the listener through it.
     */
    protected com.google.android.gms.location.LocationListener getGoogleApiLocationListener() {
        return mGoogleApiLocationListener;
    }

    /**
     * No action view is passed, since recording here is started by the location flow and not by a
     * view.
     */
    private void startRecording() {
      mOnRecordClickListener.onRecordClick(this, null);
    }

    @Override
    public void onRetrieved(UserProfile profile) {
        mUserProfile = profile;
    }

    /**
     * Holds a prepared Play services dialog and returns it from onCreateDialog, so setDialog must
     * be called before show.
     */
    public static class ErrorDialogFragment extends DialogFragment {

        private Dialog mDialog;

        public ErrorDialogFragment() {}

        public void setDialog(Dialog dialog) {
            mDialog = dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return mDialog;
        }
    }
}
