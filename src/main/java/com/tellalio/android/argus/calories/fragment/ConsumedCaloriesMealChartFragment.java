/*
 * Shows one day's calorie summary: a segmented circle of consumed calories per meal, plus budget,
 * consumed, exercise and remaining figures. The caller sets the check-in and grouped meal data,
 * then calls fetchData, which builds a fresh controller, hands it the sync service if already
 * bound, asks it to fetch calories for the profile and posts a UI refresh. Exercise totals come
 * back through onExerciseCaloriesUpdate, which stores them and redraws. The view binds to
 * CheckInsSyncService in onViewCreated and unbinds in onDestroyView, and the connection passes the
 * service to whichever controller is current. updateUI must draw the graph first, because the
 * remaining figure is derived by parsing the consumed text the presenter has just written.
 */
package com.tellalio.android.argus.calories.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.CaloriesCheckInDataModel;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.calories.common.CaloriesManager;
import com.tellalio.android.argus.calories.controllers.ConsumedCaloriesMealChartController;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncServiceBinder;
import com.tellalio.android.argus.view.CircleProgressSegmentedWithLegend;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class ConsumedCaloriesMealChartFragment extends Fragment implements ConsumedCaloriesMealChartController.CheckinServiceEventListener {
    private static final String LOG_TAG =ConsumedCaloriesMealChartFragment.class.getSimpleName();
    /**
     * Layout used by onCreateView; only values above zero are taken, anything else falls back to
     * cell_group_header.
     */
    public int mLayoutId = 0;
    public CircleProgressSegmentedWithLegend mCircleProgress;

    private CheckIn mCheckIn;
    /**
     * Keyed by meal type; when non-null the presenter looks up every entry of
     * CaloriesManager.MEAL_ORDER and reads it, so each meal type must have a model.
     */
    private Map<String, CaloriesCheckInDataModel> mGroupedMeal;
    /**
     * Added to the budget when computing remaining calories, so exercise raises what may still be
     * eaten.
     */
    private int mExerciseCalories = 0;
    private Date mCurrentDate = new Date();

    private ConsumedCaloriesMealChartController mConsumedCaloriesMealChartController;
    private IConsumedCaloriesMealChartFragmentListerner onConsumedCaloriesMealChartFragmentUpdated;
    private TextView txtCaloriesRemaining;
    private TextView txtBudget ;
    private TextView txtConsumed ;
    private TextView txtExercises;
    private TextView txlcalorieRemaininglabel;
    private TextView txtRemainingLabel;
    private TextView txtRemaining;


    /**
     * The layout id is stored straight on the field rather than in the argument bundle.
     */
    public static ConsumedCaloriesMealChartFragment newInstance(int layoutId) {
        ConsumedCaloriesMealChartFragment consumedCaloriesPieChartFragment = new ConsumedCaloriesMealChartFragment();
        consumedCaloriesPieChartFragment.mLayoutId = layoutId;
        return consumedCaloriesPieChartFragment;
    }

    public void setOnConsumedCaloriesMealChartFragmentUpdated(IConsumedCaloriesMealChartFragmentListerner onConsumedCaloriesMealChartFragmentUpdated) {
        this.onConsumedCaloriesMealChartFragmentUpdated = onConsumedCaloriesMealChartFragmentUpdated;
    }

    public Date getDate() {
        return mCurrentDate;
    }

    public void setDate(Date date) {
        this.mCurrentDate = date;
    }

    public CheckIn getCheckIn() {
        return mCheckIn;
    }

    public void setCheckIn(CheckIn checkin) {
        this.mCheckIn = checkin;
    }

    public void setGroupedMeal(Map<String, CaloriesCheckInDataModel> groupedMeal) {
        this.mGroupedMeal = groupedMeal;
    }

    public void setExerciseCalories(int exerciseCalories) {
        this.mExerciseCalories = exerciseCalories;
    }

    public int getExerciseCalories() {
        return mExerciseCalories;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with attachToRoot false, since the fragment manager attaches the returned view
        // itself.
        View view = inflater.inflate((mLayoutId > 0) ? mLayoutId : R.layout.cell_group_header, container, false);
        txtCaloriesRemaining = view.findViewById(R.id.txtcaloriesRemaining);
        txtBudget = view.findViewById(R.id.txtBudget);
        txtRemaining = view.findViewById(R.id.txtRemaining);
        txtConsumed = view.findViewById(R.id.txtConsumed);
        txtExercises = view.findViewById(R.id.txtExercise);
        txtRemainingLabel = view.findViewById(R.id.remaining);
        txlcalorieRemaininglabel = view.findViewById(R.id.diary_header_calorie_remaining_title);
        mCircleProgress =  view.findViewById(R.id.diary_circle);

        int white = getColor(android.R.color.white);
        mCircleProgress.setColorFrom(white);
        mCircleProgress.setColorTo(white);
        mCircleProgress.setBlankProgressColor(R.color.chart_dark_orange);
        mCircleProgress.getUpperText().setTextColor(getColor(R.color.progress_steps_text));
        mCircleProgress.getLowerText().setTextColor(getColor(R.color.progress_steps_text));
        mCircleProgress.invalidate();

        // Created here so that onServiceConnected always has a controller to hand the service to,
        // even if fetchData has not run yet.
        mConsumedCaloriesMealChartController = new ConsumedCaloriesMealChartController(this);

        return view;
    }

    public void fetchData(UserProfile profile) {
        // Each call replaces the controller; the bound service is passed on only if the connection
        // has already delivered it, otherwise onServiceConnected does so later.
        mConsumedCaloriesMealChartController = new ConsumedCaloriesMealChartController(this);
        if (mSyncService != null) {
            mConsumedCaloriesMealChartController.setService(mSyncService);
        }
        mConsumedCaloriesMealChartController.setCheckin(mCheckIn);
        mConsumedCaloriesMealChartController.fetchServiceForCalories(profile);
        // Posting defers updateUI to a later pass of the calling thread's looper, after the fetch
        // request has been issued; onExerciseCaloriesUpdate redraws again when a new exercise
        // total is reported.
        new Handler().post(() -> updateUI());
    }

    /**
     * Notification that calories from exercises has been updated
     */
    @Override
    public void onExerciseCaloriesUpdate(int calories) {
        mExerciseCalories = calories;
        updateUI();
    }

    /**
     * Activity lists are ignored here; only the exercise total reported separately affects the
     * display.
     */
    @Override
    public void onActivitiesFromSelectedDayFetched(List<ConsumedCaloriesMealChartController.ActivityStub> activityStubs) {
    }


    private void updateUI() {
        Activity activity = getActivity();
        // getString and the view updates need an attached activity, so a refresh arriving after
        // detach is dropped.
        if (activity != null && isAdded()) {
            if (txtExercises != null) {
                txtExercises.setText(String.format(getString(R.string.consumed_calories_meal_chart_calories_format), mExerciseCalories));
            }
            if (txtBudget != null) {
                txtBudget.setText(String.valueOf(CaloriesManager.getBudgetCalorie()));
            }
            // Must run before reading txtConsumed, because the presenter writes the summed meal
            // calories into that text view.
            refreshGraph();


            if (txtConsumed != null) {
                // Example: budget 2000, exercise 300, consumed text "2500" gives 2000 + 300 − 2500
                // = −200, which takes the over-budget branch and shows 200.
                int tConsumed = Integer.parseInt(txtConsumed.getText().toString());
                int caloriesRemaining = CaloriesManager.getBudgetCalorie()+mExerciseCalories - Math.abs(tConsumed);

                // Negative remaining means over budget: the labels switch to the over strings and
                // the text views show the absolute excess.
                if (caloriesRemaining < 0 ) {
                    //update text lable to reflect that user is above budget
                    if(txlcalorieRemaininglabel!=null) {
                        txlcalorieRemaininglabel.setText(getString(R.string.over_cal));
                    }
                    txtRemainingLabel.setText(getString(R.string.over));
                    txtCaloriesRemaining.setText(String.valueOf(Math.abs(caloriesRemaining)));
                    txtRemaining.setText(String.valueOf(Math.abs(caloriesRemaining)));

                } else {
                    if(txlcalorieRemaininglabel!=null) {
                        txlcalorieRemaininglabel.setText(getString(R.string.remaining_cal));
                    }
                    txtCaloriesRemaining.setText(String.valueOf(caloriesRemaining));
                    txtRemaining.setText(String.valueOf(caloriesRemaining));
                    txtRemainingLabel.setText(getString(R.string.remaining));
                }
                // The listener gets the signed value (for example "-200"), unlike the text views;
                // progress is consumed divided by budget, so 2500 / 2000 gives 1.25 and is not
                // clamped, and a zero budget yields an infinite or NaN float.
                if (onConsumedCaloriesMealChartFragmentUpdated != null) {
                    onConsumedCaloriesMealChartFragmentUpdated.onCalorieUpdated(String.valueOf(caloriesRemaining));
                    onConsumedCaloriesMealChartFragmentUpdated.onProgressUpdate((tConsumed+0.0f) / (CaloriesManager.getBudgetCalorie()+0.0f));
                }
            }

        }
    }


    /**
     * A new presenter per call is enough because the presenter keeps no state between calls.
     */
    void refreshGraph() {
        if (mCircleProgress != null) {
            ConsumedCaloriesMealChartPresenter presenter = new ConsumedCaloriesMealChartPresenter();
            presenter.present(mCircleProgress, txtConsumed, CaloriesManager.getBudgetCalorie(), mGroupedMeal);
        }
    }

    @ColorInt
    private int getColor(@ColorRes int resId) {
        // Resolves against the activity, so it is only valid while the fragment is attached, as it
        // is during onCreateView.
        return ContextCompat.getColor(getActivity(), resId);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // onDestroyView clears the connection, so each new view normally gets a fresh connection
        // object.
        if (mServiceConnection == null) {
            mServiceConnection = new ServiceConnectionImplementation();
        }

        // BIND_AUTO_CREATE starts the service if needed; BIND_IMPORTANT and BIND_ABOVE_CLIENT
        // raise its priority relative to this client.
        getActivity().bindService(new Intent(getActivity(), CheckInsSyncService.class), mServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT | Context.BIND_ABOVE_CLIENT);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mServiceConnection != null) {
            // Skipped when onServiceDisconnected has already cleared the connection, so
            // unbindService is called at most once per connection.
            getActivity().unbindService(mServiceConnection);
            mServiceConnection = null;
        }
    }


    private CheckInsSyncService mSyncService;
    private ServiceConnection mServiceConnection;

    /**
     * Relays the bound service to the current controller and clears the fragment's service
     * references on disconnect.
     */
    private class ServiceConnectionImplementation implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A connection arriving after onDestroyView has cleared mServiceConnection is ignored,
            // so no service is attached to a destroyed view.
            if (mServiceConnection != null) {
                mSyncService = ((CheckInsSyncServiceBinder) service).getService();
                mConsumedCaloriesMealChartController.setService(mSyncService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The controller drops its service before the fragment forgets it, so neither keeps a
            // stale reference.
            mConsumedCaloriesMealChartController.releaseService();
            mSyncService = null;
            mServiceConnection = null;
        }
    }

    /**
     * Lets the host mirror the remaining calories and the consumed-to-budget ratio computed in
     * updateUI.
     */
    public interface IConsumedCaloriesMealChartFragmentListerner {
        void onCalorieUpdated(String calorie);
        void onProgressUpdate(float progress);
    }
}
