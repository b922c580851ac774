/*
 * Shows the heart rate of the oldest check-in: the rounded value with its unit, the time of the
 * check-in in that check-in's time zone, and a RainbowView placing the value between resting and
 * maximum heart rate. fillData writes the divider color into the arguments bundle, and onCreate
 * reads it back. onCreateView binds the views, and onViewCreated colors the divider, sets the
 * heart icon and starts the profile retrieval. onRetrieved then fills every view. When the profile
 * has no birthday, the rainbow is replaced by a tappable image that opens the settings or the main
 * screen.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.model.ValueDefinition;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.details.DetailsBackgroundColorResolver;
import com.tellalio.android.argus.check_ins.details.sections.descriptors.CheckInFragmentsDescriptor;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.main_menu.MainActivity;
import com.tellalio.android.argus.settings.SettingsActivity;
import com.tellalio.android.argus.utils.TextUtils;
import com.tellalio.android.argus.utils.datetime.DateUtils;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.view.RainbowView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Fragment that show Heart rate check in details
 */

public class HeartRateFragment extends CheckinDetailFragment implements
        UserProfileRetriever.UserRetrieveListener {


    /**
     * Bundle key written by fillData and read in onCreate; shared only inside this class.
     */
    private static final String DIVIDER_COLOR_ID = "DIVIDER_COLOR_ID";
    public static final String TAG = "HeartRateFragment";
    private RainbowView mRainbowView;

    private CenteredCustomFontView mCenteredCustomFontView;
    private TextView mTextView;

    private int dividerColorId;

    private ImageView showEmptyZone;
    /**
     * Maximum heart rate is MAXHR minus the user's age, so an age of 40 gives 180.
     */
    private static final int MAXHR = 220;
    /**
     * Resting heart rate used when the profile has none stored.
     */
    private static final int DEFAULT_RESTHR = 74;
    private TextView timestampTextView;

    public HeartRateFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needs an arguments bundle, normally the one filled by fillData; falls back to
        // R.color.divider_dark when the key is absent.
        dividerColorId = getArguments().getInt(DIVIDER_COLOR_ID, R.color.divider_dark);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_heart_rate, container, false);

        mTextView = (TextView) root.findViewById(R.id.heart_rate_fragment_textview);
        mCenteredCustomFontView = (CenteredCustomFontView) root.findViewById(R.id.fragment_heart_rate_icon);

        mRainbowView = (RainbowView) root.findViewById(R.id.rainbow_view);
        timestampTextView = (TextView) root.findViewById(R.id.textView);

        showEmptyZone = (ImageView) root.findViewById(R.id.showEmptyZone);
        return root;
    }


    @Override
    public int getBackgroundColor() {
        // The toolbar color is used, or white when the colors are inverted for this activity
        // definition.
        int color = DetailsBackgroundColorResolver.getToolbarColor(getActivityDefinition());
        if (DetailsBackgroundColorResolver.shouldColorsBeInverted(getActivityDefinition())) {
			color = Color.WHITE;
		}
        // Before onCreateView there is no view yet, so the color is only returned and not applied.
        View view = getView();
        if (view != null) {
            view.setBackgroundColor(color);
        }
        return color;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // dividerColorId is a color resource id, so it is resolved through the activity before it
        // is applied.
        view.findViewById(R.id.fragment_heart_rate_divider)
                .setBackgroundColor(ContextCompat.getColor(getActivity(), dividerColorId));

        mCenteredCustomFontView.setText(
                ArgusIconMap.getInstance().get("HEART_FILLED"));

        // onRetrieved writes into the views bound in onCreateView, so the retrieval starts only
        // once those views exist.
        UserProfileRetriever userProfileRetriever = new UserProfileRetriever();
        userProfileRetriever.setRetrieveListener(this);
        userProfileRetriever.retrieveCurrentProfile();

        // opens the settings when a session exists, otherwise the main screen
        showEmptyZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Session session = SessionController.getDefaultSession();
                if (session != null) {
                    Intent settingIntent = new Intent(getActivity(), SettingsActivity.class);
                    startActivity(settingIntent);
                } else {
                    Intent mainIntent = new Intent(getActivity(), MainActivity.class);
                    startActivity(mainIntent);
                }
            }
        });
    }

    @Nullable
    private ValueDefinition getValueDefinitionOrNull(ActivityDefinition activityDefinition) {
        // Only the first value definition is used. Null comes back when the definition, its list,
        // or the list's contents are missing, and onRetrieved then leaves every view unfilled.
        ValueDefinition valueDefinition = null;
        if (activityDefinition != null && activityDefinition.getValueDefinitions() != null && !activityDefinition.getValueDefinitions().isEmpty()) {
            valueDefinition = activityDefinition.getValueDefinitions().get(0);
        }

        return valueDefinition;
    }



    @Override
    public String getDetailFragmentTag() {
        return TAG;
    }

    @Override
    public boolean shouldShowFragment() {
        return true;
    }

    @Override
    public boolean isFabAttached() {
        return true;
    }

    @Override
    public void fillData(@NonNull Bundle bundle, @NonNull CheckInFragmentsDescriptor detailDescriptor) {
        super.fillData(bundle, detailDescriptor);
        bundle.putInt(DIVIDER_COLOR_ID, detailDescriptor.getDividerColorId());
    }

    @Override
    public Editability getEditability() {
        return Editability.NONE;
    }

    @Override
    public boolean isAlignedToSecondLine() {
        return true;
    }

    @Override
    public void onRetrieved(UserProfile userProfile) {
        // The oldest check-in is used without a null check, so one must exist when the profile
        // arrives.
        ICheckIn checkIn = getOldestCheckIn();
        ActivityDefinition activityDefinition = ActivityDefinitionsProvider.getInstance()
                .getActivityForType(checkIn.getType(), checkIn.getSubtype());
        ValueDefinition valueDefinition = getValueDefinitionOrNull(activityDefinition);
        if (valueDefinition != null) {
            // Rounds to the nearest whole beat and clamps negatives to zero, e.g. 72.6 becomes 73
            // and -3 becomes 0.
            long hr_avg = Math.round(checkIn.getValue());
            if (hr_avg < 0) {
                hr_avg = 0;
            }
            String unit = valueDefinition.getUnit();
            // The unit is upper-cased unless it is empty. The spannable puts value and unit in
            // white, with the unit at half size after a space.
            if (!TextUtils.isEmpty(unit)) {
                unit = unit.toUpperCase();
            }
            CharSequence value = TextUtils.createSpannable(String.valueOf(hr_avg), Color.WHITE,
                    unit, Color.WHITE, 0.5f, " ", null);
            mTextView.setText(value);

            final TimeZone timeZone = DateUtils.establishTimeZone(checkIn);
            boolean isEveningFormat = false;
            Activity activity = getActivity();
            // The 24-hour setting is read only while the fragment is attached to a live activity;
            // otherwise the 12-hour pattern is used.
            if (activity != null && !activity.isFinishing() && !this.isDetached()) {
                isEveningFormat = DateFormat.is24HourFormat(activity);
            }

            // Hours are 0–23 under HH and 1–12 with an AM/PM marker under hh … a; the month is
            // spelled out in the default locale.
            SimpleDateFormat amDateFormat;
            if (isEveningFormat) {
                amDateFormat = new SimpleDateFormat("MMMM dd, yyyy HH:mm", Locale.getDefault());
            } else {
                amDateFormat = new SimpleDateFormat("MMMM dd, yyyy hh:mm a", Locale.getDefault());
            }
            // Formats in the check-in's own time zone, so the shown time is local to where the
            // check-in was made.
            amDateFormat.setTimeZone(timeZone);
            String dateTime = amDateFormat.format(new Date(checkIn.getTimeStamp()));
            timestampTextView.setText(dateTime);

            // Age needs a birthday. With a birthday and an age of 30, maxHr is 190 and restingHr
            // is 74 unless the profile stores one.
            Date bd = userProfile.getBirthday();
            if (bd != null) {
                int userAge = userProfile.getAgeOrDefault();
                int maxHr = MAXHR - userAge;
                int restingHr;
                if (userProfile.getRestingHR() == null) {
                    restingHr = DEFAULT_RESTHR;
                } else {
                    restingHr = userProfile.getRestingHR().intValue();
                }
                // Passes resting, maximum and measured rate, e.g. (74, 190, 73), for the view to
                // place the value in its range.
                mRainbowView.calculateProgress(restingHr, maxHr, Long.valueOf(hr_avg).intValue());
            } else {
                // With no birthday there is no age-based range, so the rainbow is hidden and the
                // empty-zone prompt is shown.
                mRainbowView.setVisibility(View.GONE);
                showEmptyZone.setVisibility(View.VISIBLE);
            }

        }
    }
}
