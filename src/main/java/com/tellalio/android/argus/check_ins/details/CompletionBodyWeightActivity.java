/*
 * Hosts CompletionBodyWeightFragment full-screen and turns the values entered in it into a
 * check-in. How it is launched picks one of two modes: editing an existing check-in passed as a
 * parcelable, with the result returned to the caller, or creating a new check-in of a given type
 * and subtype in a new task. onCreate reads its state from the saved instance state or the intent
 * extras and adds the fragment once. The fragment's success callback then returns the edited
 * check-in or inserts a new one through CheckInsSyncService. While attached to the window it adds
 * keyguard flags unless the device sits behind a locked secure lock screen.
 */
package com.tellalio.android.argus.check_ins.details;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.CheckInSocialDataBundle;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.ValueDefinition;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.ToastUtils;
import com.tellalio.android.argus.utils.WindowUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;

/**
 * Used as a wrapper for CompletionBodyWeightFragment.
 *
 */
public class CompletionBodyWeightActivity extends AppCompatActivity implements CompletionBodyWeightFragment.CompletionFragmentResultListener {

    /**
     * The caller's onActivityResult can match this value to recognise results from
     * startActivityForResult.
     */
    public static final int REQUEST_CODE = 2214;
    private static final String PARAM_CHECK_IN_TYPE = "TYPE";
    private static final String PARAM_CHECK_IN_SUBTYPE = "SUBTYPE";

    private String mCheckInType;
    private String mCheckInSubtype;
    private ICheckIn mCheckIn;
    private static CheckIn checkInValue;

    /**
     * Starts activity for result
     */
    public static void startActivityForResult(Activity activity, ICheckIn checkIn) {
        Intent intent = new Intent(activity, CompletionBodyWeightActivity.class);
        // Only the check-in is put here, with no type or subtype extras, so
        // onCompletionFragmentSuccess later takes the edit path. The "CHECK IN" key must match the
        // one read in parseIntentData and written in onSaveInstanceState.
        intent.putExtra("CHECK IN", checkIn);

        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Starts activity in a new task and creates a check in of the given type.
     *
     * @param type    CheckIn's type
     * @param subtype CheckIn's subtype
     */
    public static void startAndCreateCheckIn(String type, @Nullable String
            subtype) {
        // No Activity is available here, so the application context starts the activity, and
        // starting from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
        Context applicationContext = ApplicationContextProvider.getApplicationContext();
        Intent intent = new Intent(applicationContext,
                CompletionBodyWeightActivity.class);
        intent.putExtra(PARAM_CHECK_IN_TYPE, type);
        intent.putExtra(PARAM_CHECK_IN_SUBTYPE, subtype);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        applicationContext.startActivity(intent);
    }

    /**
     * Set by parseIntentData: it is empty in create mode and built from the check-in in edit mode.
     * It stays null if neither kind of extra was supplied, and it is handed to the fragment as is.
     */
    private CheckInSocialDataBundle mCheckInSocialDataBundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_bodyweight_fragment);
        // Must run before the fragment is built, because getType, getSubType and the social data
        // bundle all depend on the fields it fills.
        parseIntentData(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a configuration change the fragment manager restores the fragment under its tag,
        // so the lookup prevents a second copy from being added.
        CompletionBodyWeightFragment fragment = (CompletionBodyWeightFragment) fragmentManager.findFragmentByTag(CompletionBodyWeightFragment.TAG);

        if (fragment == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.activity_with_fragment_container, CompletionBodyWeightFragment
                    .newInstance(mCheckInSocialDataBundle, getType(), getSubType()), CompletionBodyWeightFragment
                    .TAG);
            transaction.commit();
        }
        // hide the toolbar
        findViewById(R.id.main_menu_toolbar).setVisibility(View.GONE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These let parseIntentData rebuild the same mode after recreation; the social data bundle
        // is not saved but recreated from these values.
        outState.putString(PARAM_CHECK_IN_TYPE, mCheckInType);
        outState.putString(PARAM_CHECK_IN_SUBTYPE, mCheckInSubtype);
        outState.putParcelable("CHECK IN", mCheckIn);
    }

    private void parseIntentData(Bundle savedInstanceState) {
        Bundle bundle;
        // Saved state wins over the intent extras, so restored values replace the original launch
        // values.
        if (savedInstanceState != null) {
            bundle = savedInstanceState;
        } else {
            bundle = getIntent().getExtras();
        }
        if (bundle != null) {
            // Either string being non-null selects create mode. If a check-in is present as well,
            // the branch below overwrites the bundle with one built from that check-in.
            if (bundle.getString(PARAM_CHECK_IN_TYPE) != null || bundle.getString
                    (PARAM_CHECK_IN_SUBTYPE) != null) {
                mCheckInType = bundle.getString(PARAM_CHECK_IN_TYPE, null);
                mCheckInSubtype = bundle.getString(PARAM_CHECK_IN_SUBTYPE, null);
                mCheckInSocialDataBundle = new CheckInSocialDataBundle();
            }
            if (bundle.getParcelable("CHECK IN") != null) {
                mCheckIn = (ICheckIn) bundle.getParcelable("CHECK IN");
                mCheckInSocialDataBundle = new CheckInSocialDataBundle(mCheckIn);
            }
        }
    }

    @Nullable
    private String getType() {
        // An existing check-in's own type takes precedence over the launch type.
        return mCheckIn == null ? mCheckInType : mCheckIn.getType();
    }

    @Nullable
    private String getSubType() {
        return mCheckIn == null ? mCheckInSubtype : mCheckIn.getSubtype();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // isKeyguardLocked and isKeyguardSecure need API 16, so older devices, or a null service,
        // fall through to adding the flags unconditionally.
        final KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        if (keyguardManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES
                .JELLY_BEAN) {
            // Only when the device is both locked and secured does it show the error toast and
            // skip the flags.
            if (keyguardManager.isKeyguardLocked() && keyguardManager.isKeyguardSecure()) {
                ToastUtils.makeErrorToast(getApplicationContext(),
                        getString(R.string.toast_access_denied_lockscreen_enabled), Toast
                                .LENGTH_LONG).show();
            } else {
                WindowUtils.addKeyguardFlags(getWindow());
            }
        } else {
            WindowUtils.addKeyguardFlags(getWindow());
        }
    }

    /*
    Removes flags that are set in onAttachedToWindow()
    */
    @Override
    public void onDetachedFromWindow() {
        // Cleared before calling super so the window is still valid.
        WindowUtils.clearKeyguardFlags(getWindow());
        super.onDetachedFromWindow();
    }

    @Override
    public void onCompletionFragmentSuccess(LogUserActivityFragment fragment, CheckInSocialDataBundle
            checkInSocialDataBundle) {
        // The fields, not mCheckIn, decide the mode. For example, startAndCreateCheckIn("x", null)
        // sets the type, so this goes to createAndAddCheckIn.
        if (mCheckInSubtype == null && mCheckInType == null) {
            returnFragmentDataToActivity(fragment, checkInSocialDataBundle);
        } else {
            createAndAddCheckIn(fragment, checkInSocialDataBundle);
        }
    }

    private void returnFragmentDataToActivity(LogUserActivityFragment fragment, CheckInSocialDataBundle checkInSocialDataBundle) {
        Intent intent = new Intent();
        if (mCheckIn != null) {
            // A new CheckIn is built from the original's primary and secondary values; later
            // setProperty calls go to this object, not to mCheckIn.
            CheckIn checkIn = new CheckIn(mCheckIn.getPrimaryValues(), mCheckIn.getSecondaryValues());
            Map<Integer, Object> options = fragment.getOptions();
            ValueDefinition[] valueDefinitions = fragment.getValueDefinitions();
            if (valueDefinitions != null && valueDefinitions.length > 0) {
                boolean hasStartProperty = false;
                boolean hasDurationProperty = false;
                boolean needsTimeZoneCorrection = false;
                for (int i = 0; i < valueDefinitions.length; i++) {
                    ValueDefinition valueDefinition = valueDefinitions[i];
                    // Options are keyed by definition index; a missing key gives null, and that
                    // definition is skipped.
                    Object value = options.get(i);
                    if (ValueDefinition.ValueType.DATETIME == valueDefinition.getValueType()) {
                        if (value != null) {
                            needsTimeZoneCorrection = true;
                            // Date values are stored as epoch milliseconds.
                            checkIn.setProperty(valueDefinition.getTag(), ((Date) value).getTime());
                            if ("start".equals(valueDefinition.getTag())) {
                                hasStartProperty = true;
                            }
                        }
                    } else if (ValueDefinition.ValueType.DURATION == valueDefinition.getValueType()) {
                        if (value != null) {
                            // Durations are divided by 1000, so 90000 becomes 90.0; the end
                            // calculation below multiplies back by 1000.
                            checkIn.setProperty(valueDefinition.getTag(), ((Number) value).doubleValue() / 1000.0d);
                            if ("duration".equals(valueDefinition.getTag())) {
                                hasDurationProperty = true;
                            }
                        }
                    } else if (value != null) {
                        checkIn.setProperty(valueDefinition.getTag(), value);
                    }
                }
                if (hasDurationProperty && hasStartProperty) {
                    // End and timestamp are set only when both tags were present. For example,
                    // getStart() 1,000,000 and getDuration() 90.0 give an end of 1,000,000 +
                    // 90,000 = 1,090,000, which then becomes the timestamp.
                    checkIn.setEnd((long) (1000.0d * checkIn.getDuration()) + checkIn.getStart());
                    checkIn.setTimestamp(checkIn.getEnd());
                }
                if (needsTimeZoneCorrection) {
                    // Takes the default zone's offset at the check-in's own timestamp, so daylight
                    // saving at that instant counts. It is converted to hours: 19,800,000 ms /
                    // 3,600,000 = 5.5.
                    Calendar calendar = GregorianCalendar.getInstance(Locale.getDefault());
                    calendar.setTimeInMillis(checkIn.getTimeStamp());
                    long millis = calendar.getTimeInMillis();
                    long offset = calendar.getTimeZone().getOffset(millis);
                    checkIn.setTimeZone(((float) offset) / 3600000);
                }
            }
            // The finished check-in joins the bundle that is returned in the result.
            checkInSocialDataBundle.addCheckInSocialData(checkIn);

            // resync
            CheckInsSyncService.createOrUpdateCheckin(CompletionBodyWeightActivity.this, checkIn);

            // Wrapped in a mutable ArrayList because putParcelableArrayListExtra takes an
            // ArrayList.
            ArrayList<CheckIn> checkIns = new ArrayList<>(Collections.singletonList(checkIn));
            intent.putParcelableArrayListExtra("CHECK_INS", checkIns);
        }
        // The bundle is attached and RESULT_OK is set even when no check-in was edited.
        intent.putExtra("CHECKIN_SOCIAL_DATA_KEY", checkInSocialDataBundle);

        setResult(Activity.RESULT_OK, intent);

        finish();
    }

    private void createAndAddCheckIn(LogUserActivityFragment fragment, CheckInSocialDataBundle checkInSocialDataBundle) {
        // Uses the launch type and subtype directly rather than getType(), since create mode has
        // no existing check-in.
        CheckIn checkIn = new CheckIn(mCheckInType, mCheckInSubtype);
        Map<Integer, Object> options = fragment.getOptions();
        ValueDefinition[] valueDefinitions = fragment.getValueDefinitions();
        if (valueDefinitions != null && valueDefinitions.length > 0) {
            boolean hasStartProperty = false;
            boolean hasDurationProperty = false;
            boolean needsTimeZoneCorrection = false;
            // Same value conversion, end calculation and time zone steps as in
            // returnFragmentDataToActivity.
            for (int i = 0; i < valueDefinitions.length; i++) {
                ValueDefinition valueDefinition = valueDefinitions[i];
                Object value = options.get(i);
                if (ValueDefinition.ValueType.DATETIME == valueDefinition.getValueType()) {
                    if (value != null) {
                        needsTimeZoneCorrection = true;
                        checkIn.setProperty(valueDefinition.getTag(), ((Date) value).getTime());
                        if ("start".equals(valueDefinition.getTag())) {
                            hasStartProperty = true;
                        }
                    }
                } else if (ValueDefinition.ValueType.DURATION == valueDefinition.getValueType()) {
                    if (value != null) {
                        checkIn.setProperty(valueDefinition.getTag(), ((Number) value).doubleValue() / 1000.0d);
                        if ("duration".equals(valueDefinition.getTag())) {
                            hasDurationProperty = true;
                        }
                    }
                } else if (value != null) {
                    checkIn.setProperty(valueDefinition.getTag(), value);
                }
            }
            if (hasDurationProperty && hasStartProperty) {
                checkIn.setEnd((long) (1000.0d * checkIn.getDuration()) + checkIn.getStart());
                checkIn.setTimestamp(checkIn.getEnd());
            }
            if (needsTimeZoneCorrection) {
                Calendar calendar = GregorianCalendar.getInstance(Locale.getDefault());
                calendar.setTimeInMillis(checkIn.getTimeStamp());
                long millis = calendar.getTimeInMillis();
                long offset = calendar.getTimeZone().getOffset(millis);
                checkIn.setTimeZone(((float) offset) / 3600000);
            }
        }
        checkInSocialDataBundle.addCheckInSocialData(checkIn);

        // Inserted as new rather than create-or-update. No result is set, because this mode is
        // started with startActivity in a new task and has no caller waiting for a result.
        CheckInsSyncService.insertCheckin(CompletionBodyWeightActivity.this, checkIn);

        finish();
    }

    /**
     * Returns null in create mode.
     */
    public ICheckIn getCheckIn() {
        return mCheckIn;
    }
}
