/*
 * Shows today's totals for steps, sleep and water in three circular progress views, with the
 * user's avatar and a date header above them. onViewCreated asks UserProfileRetriever for the
 * profile. onRetrieved stores it, loads the avatar, sets up the side-circle taps and binds
 * CheckInsSyncService. Once the service connects, each circle is given its own colours and tag,
 * and its check-ins since the start of today are queried asynchronously. Each total is then
 * animated as a percentage of the user's goal, or of a default goal. Tapping a side circle swaps
 * its metric with the centre one by re-rendering both.
 */
package com.tellalio.android.argus.main_menu;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.Goal;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.check_ins.CheckInsCursor;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.details.UserDetailsActivity;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncServiceBinder;
import com.tellalio.android.argus.check_ins.timeline.formatters.HoursDurationFormatter;
import com.tellalio.android.argus.goals.GoalsFactory;
import com.tellalio.android.argus.utils.datetime.DateUtils;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;
import com.tellalio.android.argus.view.CircleProgress;
import com.tellalio.android.argus.view.HexImageView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTimeZone;

public class SummaryInsightsFragment extends Fragment implements UserProfileRetriever.UserRetrieveListener {
    /**
     * Non-null only between binding in onRetrieved and either onDestroy or a service disconnect;
     * onServiceConnected checks it before using the binder.
     */
    private ServiceConnection serviceConnection;
    private CircleProgress left;
    private CircleProgress center;
    private CircleProgress right;
    /**
     * Set only once the service connects; every handle* method calls it without a null check.
     */
    private CheckInsSyncService syncService;
    private static final int ANIMATION_DELAY = 1000;
    private UserProfile mUserProfile;
    private HexImageView hexImageView;
    View.OnClickListener goToUserDetailsActivity = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // mUserProfile is set by onRetrieved; a tap before the profile arrives does nothing.
            if (mUserProfile != null) {
                UserDetailsActivity.start(getActivity(), v, mUserProfile.getId());
            }
        }
    };


    @Override
    public void onDestroy() {
        if (serviceConnection != null) {
            // Unbinds only while a connection is still held, so a connection dropped through
            // onServiceDisconnected is not unbound here.
            getActivity().unbindService(serviceConnection);
            serviceConnection = null;
        }
        super.onDestroy();
    }

    private class ServiceConnectionImplementation implements ServiceConnection {

        ServiceConnectionImplementation() {
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Ignore a connection that arrives after the fragment has already unbound.
            if (serviceConnection != null) {
                CheckInsSyncServiceBinder binder = (CheckInsSyncServiceBinder) service;
                syncService = binder.getService();
                if (syncService != null) {
                	// The first layout places steps in the centre, sleep on the left and water on
                	// the right, and each one animates after ANIMATION_DELAY.
                	handleSteps(center, ANIMATION_DELAY);
                	handleSleep(left, ANIMATION_DELAY);
                	handleWater(right, ANIMATION_DELAY);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            syncService = null;
            serviceConnection = null;
        }
    }

    @Override
    public void onRetrieved(UserProfile userProfile)
    {
        mUserProfile = userProfile;
        Uri avatarUri = userProfile.getPictureUri(hexImageView.getWidth());
        if (avatarUri != null) {
            PicassoHttps.buildAvatarRequest(avatarUri, hexImageView);
        }
    	// These taps are live before the service connects; until then the circles have no tag, so
    	// handleSwitch matches no type and does nothing.
    	left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switchToCenter(left, center);
			}
		});
    	right.setOnClickListener(new View.OnClickListener() {

    		@Override
    		public void onClick(View v) {
    			switchToCenter(right, center);
    		}
    	});
        // Binding happens only after mUserProfile is set, so the goal lookups in the query
        // callbacks always have a profile.
        serviceConnection = new ServiceConnectionImplementation();
        getActivity().bindService(new Intent(getActivity(), CheckInsSyncService.class), serviceConnection,
                Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT | Context.BIND_IMPORTANT);
    }

    private void handleSteps(CircleProgress circleProgress)
    {
    	handleSteps(circleProgress, 0);
    }
    
    private int getColor(@ColorRes int resId) {
        return ContextCompat.getColor(getActivity(), resId);
    }
    
    /**
     * The tag set here records which metric the circle shows; switchToCenter reads it to swap
     * metrics.
     */
    private void handleSteps(final CircleProgress circleProgress, final int animateToDelay)
    {
        // Only check-ins on or after the start of the current day are counted, so every total
        // resets each day.
        Long todayStart = DateUtils.countTimestampInDaysFromTimestampInMilliseconds(System.currentTimeMillis(), (DateTimeZone) null);
        circleProgress.setTag((Object) "steps");
        circleProgress.setColorFrom(getColor(R.color.progress_steps_from));
        circleProgress.setColorTo(getColor(R.color.progress_steps_to));
        circleProgress.upperTextView.setTextColor(getColor(R.color.progress_steps_text));
        // Second - text view where units are.
        circleProgress.lowerTextView.setTextColor(getColor(R.color.progress_steps_text));
        // The centre circle gets the larger text size and the side circles get the smaller one.
        circleProgress.upperTextView.setTextSize(getTextSize(circleProgress == center));
        circleProgress.invalidate();
        syncService.queryCheckInsByTypeAsynchronously("steps", null,
                todayStart, new CheckInsSyncService.OnQueryResultsListener<CheckInsCursor>() {
                    @Override
                    public void onQueryResults(CheckInsCursor resultObject) {
                        int steps = 0;
                        for (int i = 0; i < resultObject.getCount(); i++) {
                            ICheckIn checkIn = resultObject.getObjectAtPosition(i);
                            steps += checkIn.getSteps().intValue();
                        }
                        // Percent, like sleep and water; for example, 5000 steps against a 10000
                        // goal gives 50.
                        float angle = 100f * steps / (float) getStepsTargetValue();
                        circleProgress.animateTo(angle, animateToDelay);
                        circleProgress.lowerTextView.setText(R.string.insights_steps);
                        circleProgress.upperTextView.setText(String.valueOf(steps));
                    }
                });
    }

    private void handleSleep(CircleProgress circleProgress)
    {
        handleSleep(circleProgress, 0);
    }

    /**
     * The duration check-in field is used when present and the value field otherwise, so both
     * kinds of record add to the same total.
     */
    private void handleSleep(final CircleProgress circleProgress, final int animateToDelay) {
        circleProgress.setTag((Object) "sleepreport");
        circleProgress.setColorFrom(getColor(R.color.progress_sleep));
        circleProgress.setColorTo(getColor(R.color.progress_sleep));
        circleProgress.upperTextView.setTextColor(getColor(R.color.progress_sleep));
        // Second - text view where units are.
        circleProgress.lowerTextView.setTextColor(getColor(R.color.progress_sleep));
        circleProgress.upperTextView.setTextSize(getTextSize(circleProgress == center));
        circleProgress.invalidate();
        
        final Long todayStart = DateUtils.countTimestampInDaysFromTimestampInMilliseconds(System.currentTimeMillis(), (DateTimeZone) null);
        syncService.queryCheckInsByTypeAsynchronously("sleepreport", null,
                todayStart, new CheckInsSyncService.OnQueryResultsListener<CheckInsCursor>() {
                    @Override
                    public void onQueryResults(CheckInsCursor resultObject) {
                        Double sleepDuration = 0d;

                        for (int i = 0; i < resultObject.getCount(); i++) {
                            ICheckIn checkIn = resultObject.getObjectAtPosition(i);
                            final Double currentSleepDuration;
                            if (checkIn.getDuration() != null)
                                currentSleepDuration = checkIn.getDuration().doubleValue();
                            else
                                currentSleepDuration = checkIn.getValue();
                            sleepDuration += currentSleepDuration;
                        }
                        // The total is measured against a goal in seconds; for example, 14400
                        // against the default 28800 gives 50.
                        float angle = (float) (sleepDuration / getSleepTargetValue()) * 100.0f;
                        circleProgress.animateTo(angle, animateToDelay);
                        // The longer label is used only when this metric is in the centre circle.
                        circleProgress.lowerTextView.setText(circleProgress == center ?
                                getString(R.string.insights_hours_of_sleep) : getString(R.string.insights_sleep));
                        // Formats the total as hours and minutes with two digits each.
                        CharSequence textToDisplay = new HoursDurationFormatter("%02d:%02d").format(sleepDuration, null);
                        circleProgress.upperTextView.setText(String.valueOf(textToDisplay));
                    }
                });
    }

    private void handleWater(CircleProgress circleProgress)
    {
        handleWater(circleProgress, 0);
    }
    
    /**
     * Queries check-ins of type "drink" with the subtype "water", so only water drinks are
     * counted.
     */
    private void handleWater(final CircleProgress circleProgress, final int animateToDelay)
    {
        final Long todayStart = DateUtils.countTimestampInDaysFromTimestampInMilliseconds(System.currentTimeMillis(), (DateTimeZone) null);
        circleProgress.setTag((Object) "drink");
        circleProgress.setColorFrom(getColor(R.color.progress_water));
        circleProgress.setColorTo(getColor(R.color.progress_water));
        circleProgress.upperTextView.setTextColor(getColor(R.color.progress_water));
        // Second - text view where units are.
        circleProgress.lowerTextView.setTextColor(getColor(R.color.progress_water));
        circleProgress.upperTextView.setTextSize(getTextSize(circleProgress == center));
        circleProgress.invalidate();
        syncService.queryCheckInsByTypeAsynchronously("drink", "water",
                todayStart, new CheckInsSyncService.OnQueryResultsListener<CheckInsCursor>() {
                    @Override
                    public void onQueryResults(CheckInsCursor resultObject) {
                        int value = 0;
                        for (int i = 0; i < resultObject.getCount(); i++) {
                            ICheckIn checkIn = resultObject.getObjectAtPosition(i);
                            // The compound assignment narrows each value to int, so the total is a
                            // whole number.
                            value += checkIn.getValue();
                        }
                        // Dividing by a double keeps the fraction; for example, 4 drinks against
                        // the default goal of 8 gives 50.
                        float angle = (float) (value / getWaterTargetValue()) * 100.0f;
                        circleProgress.animateTo(angle, animateToDelay);
                        circleProgress.lowerTextView.setText(getString(R.string.insights_water));
                        circleProgress.upperTextView.setText(String.valueOf(value));
                    }
                });
    }

    private Double getGoalValue(String goalType) {
        // Relies on mUserProfile already being set; the goals map is keyed by goal type.
        Goal goal = (Goal) mUserProfile.getGoals2().get(goalType);
        if (goal != null)
            return goal.getGoal();
        return null;
    }

    private double getStepsTargetValue() {
        return getGoalTargetValue("steps", 10000);
    }

    private double getSleepTargetValue() {
        return getGoalTargetValue("sleepreport", 8*60*60);
    }

    /**
     * The water goal key is built from the activity definition for drink/water, not from a fixed
     * string.
     */
    private double getWaterTargetValue() {
        String waterGoalType = GoalsFactory.buildGoalKey(
                ActivityDefinitionsProvider.getInstance().getActivityForType("drink", "water")
        );
        return getGoalTargetValue(waterGoalType, 8);
    }

    /**
     * Falls back to the default when no goal exists or when it is zero or less, which also keeps
     * the percentage division from dividing by zero.
     */
    private double getGoalTargetValue(String goalType, double defaultValue) {
        Double goalValue = getGoalValue(goalType);
        if(goalValue != null && goalValue > 0)
        {
            defaultValue = goalValue;
        }
        return defaultValue;
    }

    /**
     * Dividing the pixel size by scaledDensity gives an sp value, which is the unit
     * setTextSize(float) expects.
     */
    private float getTextSize(boolean isMainGraph) {
        return getResources().getDimension(isMainGraph ? R.dimen.insights_font_size_main_circular_graph :
                R.dimen.insights_font_size_side_circular_graph) / getResources().getDisplayMetrics().scaledDensity;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_insights_summary, container, false);
        hexImageView = (HexImageView) rootView.findViewById(R.id.user_details_avatar);
        center = (CircleProgress) rootView.findViewById(R.id.center);
        left = (CircleProgress)rootView.findViewById(R.id.left);
        right = (CircleProgress)rootView.findViewById(R.id.right);

        return rootView;
    }
    
    /**
     * The tags are read before either circle is redrawn, because each handle* call overwrites the
     * tag of the circle it draws.
     */
    private void switchToCenter(CircleProgress circleProgressTo, CircleProgress circleProgressFrom)
    {
    	// Each circle is drawn with the other's metric and no delay, which swaps the two; each
    	// swap runs a new query.
    	String toType = (String) circleProgressTo.getTag();
    	String fromType = (String) circleProgressFrom.getTag();
    	handleSwitch(circleProgressFrom, toType);
    	handleSwitch(circleProgressTo, fromType);
    }
    
    /**
     * A null or unknown type matches none of the branches and leaves the circle as it is.
     */
    private void handleSwitch(CircleProgress circleProgress, String actionType)
    {
        if("sleepreport".equalsIgnoreCase(actionType)) {         //Sleep
        	handleSleep(circleProgress);
        }
        if("drink".equalsIgnoreCase(actionType)) {         //Water
        	handleWater(circleProgress);
        }
        if("steps".equalsIgnoreCase(actionType)) {         //Steps
        	handleSteps(circleProgress);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The profile request starts here; onRetrieved carries the rest of the setup forward.
        UserProfileRetriever userProfileRetriever = new UserProfileRetriever();
        userProfileRetriever.setRetrieveListener(this);
        userProfileRetriever.retrieveCurrentProfile();
        hexImageView.setOnClickListener(goToUserDetailsActivity);
        TextView txtDate = (TextView) view.findViewById(R.id.txt_date);
        txtDate.setText(getDateHeader());
    }

    @NonNull
    private String getDateHeader() {
        // Uses the default locale to show the weekday, month name and day of the current date.
        return new SimpleDateFormat("EEEE, MMMM d").format(new Date());
    }
}
