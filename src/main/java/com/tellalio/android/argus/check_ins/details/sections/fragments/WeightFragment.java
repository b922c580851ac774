/*
 * Displays one weight check-in as a unit-formatted value with an icon and a local timestamp.
 * onCreateView binds three views from the inflated layout, and onViewCreated sets the icon and
 * starts an asynchronous profile lookup with this fragment as the listener. The text is filled
 * only when onRetrieved arrives: it stores the profile, reads the first value property of the
 * oldest check-in and formats it in the profile's units. refresh reuses that stored profile, so it
 * relies on onRetrieved having run first.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.model.ValueDefinition;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.details.DetailsBackgroundColorResolver;
import com.tellalio.android.argus.check_ins.timeline.formatters.WeightFormatter;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.TextUtils;
import com.tellalio.android.argus.utils.datetime.DateUtils;
import com.tellalio.android.argus.view.CenteredCustomFontView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class WeightFragment extends CheckinDetailFragment implements UserProfileRetriever.UserRetrieveListener {
    public static final String TAG = "WeightFragment";
    private TextView mTextView;
    private TextView timestampTextView;
    private CenteredCustomFontView mCenteredCustomFontView;

    /**
     * Null until onRetrieved runs; refresh reads its units setting without a null check.
     */
    private UserProfile userProfile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the weight fragment view (reuses the blood pressure layout)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_blood_pressure, container, false);
        mTextView = v.findViewById(R.id.heart_rate_fragment_textview);
        mCenteredCustomFontView = v.findViewById(R.id.fragment_heart_rate_icon);
        timestampTextView = v.findViewById(R.id.textView);
        return v;
    }

    /**
     * Get the background Color of weight fragment view
     * @return Background Color for weight fragment view
     */
    @Override
    public int getBackgroundColor() {
        int backgroundColor = DetailsBackgroundColorResolver.getBackgroundColor(getActivityDefinition());
        return backgroundColor;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The icon is a glyph taken from the shared icon map under the "weight" key and rendered
        // as text by the custom font view.
        mCenteredCustomFontView.setText(ArgusIconMap.getInstance().get("weight").toString());
        // The weight and timestamp stay empty until the listener callback fills them, so nothing
        // is drawn synchronously here.
        UserProfileRetriever userProfileRetriever = new UserProfileRetriever();
        userProfileRetriever.setRetrieveListener(this);
        userProfileRetriever.retrieveCurrentProfile();
    }

    /**
     * Get Tag of weight details fragment view
     * @return weight details fragment tag
     */
    @Override
    public String getDetailFragmentTag() {
        return TAG;
    }

    /**
     * Weight view display status
     * @return always true
     */
    @Override
    public boolean shouldShowFragment() {
        return true;
    }

    @Override
    public void onRetrieved(UserProfile userProfile) {
        // The profile is stored before the detach check, so a later refresh still has units even
        // if this callback skips the view update.
        this.userProfile = userProfile;
        //if on detach or finishing, do not do anything
        if (!ContextUtils.isDetachedOrAttachedToFinishing(this)) {
            final ICheckIn checkin = getOldestCheckIn();
            // The definition is looked up from the oldest check-in's type and subtype; if it is
            // null or has no value definitions, the views are left unchanged.
            final ActivityDefinition activityDefinition = ActivityDefinitionsProvider.getInstance().getActivityForType(checkin.getType(), checkin.getSubtype());

            if (activityDefinition != null &&
                    activityDefinition.getValueDefinitions() != null &&
                    !activityDefinition.getValueDefinitions().isEmpty()) {

                // Only the first value definition is used, and its tag names the check-in property
                // that holds the weight.
                ValueDefinition vd = activityDefinition.getValueDefinitions().get(0);
                if (vd != null) {
                    double val = checkin.getPropertyAsDouble(vd.getTag());
                    // Negative readings are clamped, so a stored -1.5 is shown as 0.
                    if (val < 0.0) {
                        val = 0;
                    }
                    WeightFormatter localWeightFormatter = new WeightFormatter();
                    localWeightFormatter.setUnitsType(userProfile.getUnitsOrDefault());
                    localWeightFormatter.setPreciseFormat(true);

                    CharSequence text = localWeightFormatter.formatPlural(val, null);
                    CharSequence spanableText = TextUtils.createSpannable(text, Color.WHITE,
                            "", Color.WHITE, 0.5f, "", null);
                    mTextView.setText(spanableText);

                    // The zone comes from the check-in itself and is set on the formatter below,
                    // so the time is rendered in that zone instead of the formatter's default
                    // zone.
                    TimeZone tz = DateUtils.establishTimeZone(checkin);

                    // When the activity is gone or finishing, this falls back to the 12-hour
                    // pattern.
                    boolean is24Hour = false;
                    final Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing() && !isDetached()) {
                        is24Hour = DateFormat.is24HourFormat(activity);
                    }
                    SimpleDateFormat shortDateFormat;
                    if (is24Hour) {
                        // HH gives hours 00–23 with no marker; the other pattern uses hh (01–12)
                        // plus an AM/PM marker from "a".
                        shortDateFormat = new SimpleDateFormat("MMM d, yyyy HH:mm", Locale.getDefault());
                    } else {
                        shortDateFormat = new SimpleDateFormat("MMM d, yyyy hh:mm a", Locale.getDefault());
                    }
                    shortDateFormat.setTimeZone(tz);
                    // The check-in timestamp is passed to Date, which treats it as milliseconds
                    // since the epoch.
                    String formattedTimestamp = shortDateFormat.format(new Date(checkin.getTimeStamp()));
                    timestampTextView.setText(formattedTimestamp);
                }
            }
        }
    }

    @Override
    public void refresh(List<ICheckIn> checkins) {
        // A null or empty list leaves the text unchanged. Only the first check-in's getValue is
        // shown, the timestamp is not updated, and the negative clamp used in onRetrieved is not
        // applied.
        if (checkins != null && checkins.size() > 0) {
            WeightFormatter localWeightFormatter = new WeightFormatter();
            localWeightFormatter.setUnitsType(userProfile.getUnitsOrDefault());
            localWeightFormatter.setPreciseFormat(true);
            double val = checkins.get(0).getValue();
            CharSequence text = localWeightFormatter.formatPlural(val, null);
            CharSequence spanableText = TextUtils.createSpannable(text, Color.WHITE,
                    "", Color.WHITE, 0.5f, "", null);
            mTextView.setText(spanableText);
        }
    }
}
