/*
 * Shows either the step count or the sleep duration of the oldest check-in, with a GoalTrophyView
 * whose progress is the value divided by the user's goal. onCreate asks for the profile from the
 * logged source, then the not-logged one. onViewCreated draws first with the default goals, and
 * onRetrieved stores the profile and draws again if the view exists. A steps descriptor can push
 * new counts through updateLayout. The toolbar color goes to a header strip and the background
 * color to the rest of the view.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellalio.android.argus.OnTrophyIconClickListener;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.Goal;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.authentication.UserProfileSources;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.details.DetailsBackgroundColorResolver;
import com.tellalio.android.argus.check_ins.details.sections.descriptors.StepsDetailDescriptor;
import com.tellalio.android.argus.check_ins.timeline.formatters.HoursDurationFormatter;
import com.tellalio.android.argus.goals.GoalsFactory;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.view.GoalTrophyView;

import java.util.Map;

/**
 * Fragment with TextView and {@link GoalTrophyView} icon
 *
 */

public class LabelWithGoalFragment extends CheckinDetailFragment implements StepsDetailDescriptor.UpdateLayoutListener, UserProfileRetriever.UserRetrieveListener {
    public static final String TAG = "LabelWithGoalFragment";

    /**
     * Null until onRetrieved; while null, getGoalValue returns the default goals.
     */
    private UserProfile mUserProfile;

    private GoalTrophyView centeredCustomFontView;

    private TextView textView;

    private View viewToColor;

    /**
     * One hour is 3600 seconds; converts the goal in hours to seconds for comparison with the
     * stored duration.
     */
    private static final float SECONDS_IN_HOUR = 1 * 60 * 60;

    /**
     * Default sleep goal, in hours like the stored goals
     */
    private static final float DEFAULT_SLEEP_GOAL = 8;
    /**
     * Default value of steps the user sets as a goal
     */
    private static final float DEFAULT_STEP_GOAL = 10000;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The profile arrives asynchronously; until then getGoalValue uses the defaults, and the
        // progress already drawn is redone when it arrives.
        UserProfileRetriever manager = new UserProfileRetriever();
        manager.setRetrieveListener(this);
        manager.retrieve(UserProfileSources.LOGGED, UserProfileSources.NOT_LOGGED);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_label_with_goal, container, false);

        centeredCustomFontView = (GoalTrophyView) root.findViewById(R.id.goal_trophy_view);
        textView = (TextView) root.findViewById(R.id.textview_step_value);
        viewToColor = root.findViewById(R.id.fragment_label_with_goal_color);

        centeredCustomFontView.setText(
                ArgusIconMap.getInstance().get("goals")
        );
        // The listener gets the oldest check-in known when the view is created.
        centeredCustomFontView.setOnClickListener(new OnTrophyIconClickListener(getOldestCheckIn()));
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only the type "sleepreport" is shown as sleep; every other type is treated as steps.
        if (getOldestCheckIn().getType().equals("sleepreport")) {
            handleSleepReport();
        } else {
            handleSteps();
        }
    }

    private void handleSteps() {
        Integer steps = 0;

        if (getOldestCheckIn() != null) {
            steps = getOldestCheckIn().getSteps();
        }

        // A missing step count counts as zero for the progress, e.g. 5000 steps against the
        // default 10000 gives 0.5.
        int stepsValue = steps != null ? steps : 0;
        int value_currentGoal = stepsValue;
        textView.setText(String.valueOf(steps));
        centeredCustomFontView.setProgress((float) (value_currentGoal
                / getGoalValue(DEFAULT_STEP_GOAL)
        ));
    }

    private void handleSleepReport() {
        // The stored duration is preferred, and the check-in's value is used when there is no
        // duration.
        Double mainSleepDuration = 0D;

        if (getOldestCheckIn() != null) {
            mainSleepDuration = getOldestCheckIn().getDuration() != null ?
                    getOldestCheckIn().getDuration().doubleValue()
                    : getOldestCheckIn().getValue();
        }

        CharSequence valueOfHours = new HoursDurationFormatter().format(mainSleepDuration, null);

        // The goal is in hours, so it is multiplied by SECONDS_IN_HOUR.
        centeredCustomFontView.setProgress((float) (mainSleepDuration /
                (SECONDS_IN_HOUR * getGoalValue(DEFAULT_SLEEP_GOAL))));

        textView.setText(
                valueOfHours
        );
    }

    /**
     * Looks up the goal stored under the key built from the check-in's activity definition. The
     * default is returned when there is no check-in, no definition, no profile, no entry for the
     * key, or an entry without a goal.
     */
    private double getGoalValue(double defaultValue) {
        double currentGoal = defaultValue;

        ICheckIn checkIn = getOldestCheckIn();

        if (checkIn != null) {
            ActivityDefinition ad = ActivityDefinitionsProvider.getInstance()
                    .getActivityForType(checkIn.getType(), checkIn.getSubtype());

            if (ad != null) {
                String key = GoalsFactory.buildGoalKey(ad);

                if (mUserProfile != null) {
                    // The profile's goal map is read without a null check, so the profile must
                    // always carry one.
                    Goal goalValue = mUserProfile.getGoals2().get(key);
                    currentGoal = goalValue != null && goalValue.getGoal() != null ?
                            goalValue.getGoal() : currentGoal;
                }
            }
        }

        return currentGoal;
    }

    @Override
    public void updateLayout(Map<String, Number> data) {

        // Only the "steps" entry is used: it replaces the text and recomputes the progress against
        // the current goal; other keys are ignored.
        if (data != null) {
            if (data.get("steps") != null) {
                textView.setText(
                        String.valueOf(data.get("steps"))
                );
            }

            if (data.get("steps") != null) {
                centeredCustomFontView.setProgress((float)
                        (data.get("steps").longValue() / getGoalValue(DEFAULT_STEP_GOAL)));
            }
        }
    }

    @Override
    public int getBackgroundColor() {
        // This color is returned and painted on the header strip only.
        int color = DetailsBackgroundColorResolver.getToolbarColor(getActivityDefinition());

        // the toolbar color goes only to the header strip, the rest of the background gets the default color
        int backgroundColor = DetailsBackgroundColorResolver.getBackgroundColor(getActivityDefinition());



        View view = getView();
        if (view != null) {
            view.setBackgroundColor(backgroundColor);
        }

        // The strip exists only after onCreateView, so before that the color is just returned.
        if (viewToColor != null) {
            viewToColor.setBackgroundColor(color);
        }

        return color;
    }

    @Override
    public boolean isFabAttached() {
        return true;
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
    public boolean isAlignedToSecondLine() {
        return true;
    }

    @Override
    public Editability getEditability() {
        return Editability.NONE;
    }

    @Override
    public void onRetrieved(@NonNull UserProfile profile) {
        // Redraws only when the view exists; otherwise onViewCreated draws later with the profile
        // already stored.
        mUserProfile = profile;

        if (getView() != null) {
            if (getOldestCheckIn().getType().equals("sleepreport")) {
                handleSleepReport();
            } else {
                handleSteps();
            }
        }
    }
}
