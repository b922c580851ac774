/*
 * Shows calorie totals for the oldest check-in, made up of exercise (active) calories, basal
 * calories and their sum, along with a grid of icons for the activities recorded that day.
 * onAttach creates the meal-chart controller and requests the user profile; onRetrieved then binds
 * CheckInsSyncService, and once it connects the service is handed to the controller, which fetches
 * data for the check-in and profile. Results come back through onExerciseCaloriesUpdate and
 * onActivitiesFromSelectedDayFetched. onViewCreated fills the text views first with zero exercise
 * calories, so basal figures are visible before any fetch completes. onDetach unbinds and clears
 * the connection, so a connection that arrives later is ignored.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.calories.controllers.ConsumedCaloriesMealChartController;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.details.DetailsBackgroundColorResolver;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncServiceBinder;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.utils.CheckInCaloriesStatisticsCalculator;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.TextUtils;
import com.tellalio.android.argus.utils.datetime.DateUtils;
import com.tellalio.android.argus.view.CenteredCustomFontView;

import java.util.Collections;
import java.util.List;

import org.joda.time.DateTimeZone;

public class CaloriesFragment extends CheckinDetailFragment
        implements ConsumedCaloriesMealChartController.CheckinServiceEventListener,
                   UserProfileRetriever.UserRetrieveListener {
    public static final String TAG = CaloriesFragment.class.getSimpleName();
    /**
     * If more activities than this arrive, the "more" indicator is shown; every activity still
     * receives an icon either way.
     */
    private static final int INDICATOR_LIMIT = 6;

    private TextView totalCaloriesCenteredTextview;
    private TextView activeCaloriesTextview;
    private TextView basalCaloriesTextview;
    private TextView totalCaloriesTextview;
    private GridLayout activitiesIconsGridLayout;
    /**
     * Created in onAttach with this fragment as its listener; it receives the service when the
     * service connects and releases it when the service disconnects.
     */
    private ConsumedCaloriesMealChartController consumedCaloriesMealChartController;
    private CheckInsSyncService syncService;
    /**
     * Non-null from onRetrieved until onDetach; onServiceConnected uses it to tell whether the
     * fragment has already detached.
     */
    private ServiceConnection serviceConnection;
    private View moreIndicatorView;
    @Nullable
    private UserProfile mUserProfile;

    public CaloriesFragment() {
    }

    @Override
    public void onRetrieved(UserProfile userProfile) {
        mUserProfile = userProfile;
        int flags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT | Context.BIND_ABOVE_CLIENT;
        serviceConnection = new ServiceConnectionImplementation();
        // Skips the bind when the fragment is no longer attached to an activity.
        if (getActivity() != null) {
            getActivity().bindService(new Intent(getActivity(), CheckInsSyncService.class),
                    serviceConnection,
                    flags);
        }
    }

    private class ServiceConnectionImplementation implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A connection that arrives after onDetach has already nulled the field is ignored.
            if (serviceConnection == null) {
                return;
            }
            syncService = ((CheckInsSyncServiceBinder) service).getService();
            consumedCaloriesMealChartController.setService(syncService);
            fetchData();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            consumedCaloriesMealChartController.releaseService();
            syncService = null;
        }
    }

    private void fetchData() {
        final ICheckIn checkIn = getOldestCheckIn();
        // With no check-in, nothing is fetched and the views keep their initial zero-exercise
        // values.
        if (checkIn != null) {
            consumedCaloriesMealChartController.setCheckin(checkIn);
            consumedCaloriesMealChartController.fetchServiceForCalories(mUserProfile);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        consumedCaloriesMealChartController = new ConsumedCaloriesMealChartController(this);
        final UserProfileRetriever userProfileRetriever = new UserProfileRetriever();
        userProfileRetriever.setRetrieveListener(this);
        userProfileRetriever.retrieveCurrentProfile();
    }

    /**
     * Unbinds only if a bind was started, and nulls the connection so that later connection
     * callbacks are ignored.
     */
    @Override
    public void onDetach() {
        if (serviceConnection != null){
            getActivity().unbindService(serviceConnection);
            serviceConnection = null;
        }
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_calories, container, false);
        totalCaloriesCenteredTextview = (TextView) rootView.findViewById(R.id.totalCaloriesCenteredTextview);
        activeCaloriesTextview = (TextView) rootView.findViewById(R.id.activeCaloriesTextview);
        basalCaloriesTextview = (TextView) rootView.findViewById(R.id.basalCaloriesTextview);
        totalCaloriesTextview = (TextView) rootView.findViewById(R.id.totalCaloriesTextview);
        moreIndicatorView = rootView.findViewById(R.id.moreIndicatorView);
        activitiesIconsGridLayout = (GridLayout) rootView.findViewById(R.id.activitiesIconsGridLayout);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fills the text views from the check-in's basal calories and zero exercise calories until
        // the controller reports real values.
        onExerciseCaloriesUpdate(0);
    }

    @Override
    public int getBackgroundColor() {
        // The fragment's own view is made transparent, while the resolved activity color is
        // returned to the caller.
        View view = getView();
        if (view != null) {
            view.setBackgroundColor(Color.TRANSPARENT);
        }
        return DetailsBackgroundColorResolver.getBackgroundColor(getActivityDefinition());
    }

    /**
     * Compares day counts to decide whether the check-in is from today. For a check-in from today,
     * the stored basal value is recomputed from the current time in the check-in's time zone. With
     * no check-in, the day count and basal value both fall back to 0, so the total equals the
     * exercise figure.
     */
    @Override
    public void onExerciseCaloriesUpdate(int currentExerciseCalories) {
        final long sysTimestampInDays =
                DateUtils.countTimestampInDaysFromTimestampInMilliseconds(System.currentTimeMillis(), (DateTimeZone) null);
        final long currentCheckinElementTimestampInDays =
                getOldestCheckIn() == null ? 0 : getOldestCheckIn().countTimestampInDays();
        final boolean isForToday = sysTimestampInDays == currentCheckinElementTimestampInDays;
        double currentBasalCalories = getOldestCheckIn() == null ? 0 :
                getOldestCheckIn().getBasalCalories() == null ? 0 : getOldestCheckIn().getBasalCalories().floatValue();
        if (isForToday && getOldestCheckIn() != null) {
            currentBasalCalories = CheckInCaloriesStatisticsCalculator.computeBasalCalories(
                    currentBasalCalories,
                    System.currentTimeMillis(),
                    getOldestCheckIn().countDateTimeZone().toTimeZone());
        }

        // Basal calories are rounded before they are added. For example, a basal value of 1499.6
        // rounds to 1500, and with 320 exercise calories the total is 1820.
        long currentBasalCaloriesLong = Math.round(currentBasalCalories);
        long combinedCalories = currentBasalCaloriesLong + currentExerciseCalories;
        String centeredTotalCaloriesText = String.valueOf(combinedCalories);

        // Each figure is shown as two lines: the number on top and its label below at 0.3 size,
        // all in white.
        CharSequence activeCaloriesText = TextUtils.createTwoLineSpannable(String.valueOf(currentExerciseCalories),
                Color.WHITE,
                getString(R.string.active_calories),
                Color.WHITE,
                0.3f);
        CharSequence basalCaloriesText = TextUtils.createTwoLineSpannable(String.valueOf(currentBasalCaloriesLong),
                Color.WHITE,
                getString(R.string.current_basal_calories),
                Color.WHITE,
                0.3f);
        CharSequence totalCaloriesText = TextUtils.createTwoLineSpannable(String.valueOf(combinedCalories),
                Color.WHITE,
                getString(R.string.current_total_calories),
                Color.WHITE,
                0.3f);
        totalCaloriesCenteredTextview.setText(centeredTotalCaloriesText);
        activeCaloriesTextview.setText(activeCaloriesText);
        basalCaloriesTextview.setText(basalCaloriesText);
        totalCaloriesTextview.setText(totalCaloriesText);
    }

    @Override
    public void onActivitiesFromSelectedDayFetched(List<ConsumedCaloriesMealChartController.ActivityStub> urls) {
        // An empty list returns early without clearing the grid, so any icons already shown
        // remain.
        if (ContextUtils.isDetachedOrAttachedToFinishing(this) || urls.isEmpty()) {
            return;
        }

        activitiesIconsGridLayout.removeAllViews();
        // Sorts the caller's list in place, using the natural ordering of ActivityStub.
        Collections.sort(urls);
        // With 7 activities the indicator becomes visible; with 6 or fewer it is hidden.
        final int indicatorViewVisibility = urls.size() > INDICATOR_LIMIT ? View.VISIBLE : View.GONE;
        moreIndicatorView.setVisibility(indicatorViewVisibility);
        LayoutInflater inflater = LayoutInflater.
                from(activitiesIconsGridLayout.getContext());
        for (ConsumedCaloriesMealChartController.ActivityStub activityStub : urls) {
            View rootIconElementView = inflater.inflate(R.layout.calories_fragment_icon_element, activitiesIconsGridLayout, false);
            CenteredCustomFontView iconImageView =
                    (CenteredCustomFontView) rootIconElementView.
                            findViewById(R.id.calories_fragment_icon_element_customfont);
            // Each stub is resolved to the "activity" definition for its subtype, and that
            // definition's icon name is mapped to the glyph shown in the custom-font view.
            ActivityDefinition activityDefinition = ActivityDefinitionsProvider.getInstance().getActivityForType(
                    "activity",
                    activityStub.getSubtype());
            String iconValue = ArgusIconMap.getInstance().get(activityDefinition.getIcon());
            iconImageView.setText(iconValue);
            activitiesIconsGridLayout.addView(rootIconElementView);
        }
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
    public Editability getEditability() {
        return Editability.NONE;
    }
}
