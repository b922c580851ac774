/*
 * Shows a list of goal rows for five fixed activity types and opens the goal-setting screen for
 * the row that is tapped. On each resume it asks UserProfileRetriever for the current profile, and
 * onRetrieved rebuilds the GoalElement list and a fresh adapter from that profile. Each
 * GoalElement caches its icon, title, colour and formatted goal text from the activity definition,
 * GoalsFactory and a GoalDescriptor. The adapter slides a row's goal bar into view the first time
 * it is shown and records that per goal key in GoalsDatabase, so the animation is not repeated.
 */
package com.tellalio.android.argus.goals;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ListView;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.details.DetailsBackgroundColorResolver;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.view.ArrayAdapter;
import com.tellalio.android.argus.view.CenteredCustomFontView;

import java.util.ArrayList;
import java.util.List;

public class GoalsFragment extends Fragment implements UserProfileRetriever.UserRetrieveListener
{
    /**
     * Property name passed to ObjectAnimator, so it drives View.setTranslationY.
     */
    private static final String TRANSLATE_Y = "translationY";
    private ListView mListView;

    private GoalsAdapter mGoalsAdapter;
    /**
     * Row models backing the current adapter; replaced on every profile retrieval.
     */
    private List<GoalElement> mData;

    public static GoalsFragment newInstance()
    {
        return new GoalsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_goals, container, false);
        mListView = (ListView) root.findViewById(R.id.fragment_goals_listview);
        View header = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_goal_listview_header, mListView, false);
        // The header is added as non-selectable and takes list position 0. The click handler
        // therefore uses getItemAtPosition, which accounts for the header, rather than indexing
        // mData directly.
        mListView.addHeaderView(header, null, false);
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            GoalElement definition = (GoalElement) mListView.getItemAtPosition(position);

            GoalSettingActivity.start(view.getContext(),
                    definition.activityDefinition.getType(),
                    definition.activityDefinition.getSubtype());
        });
        return root;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Activity mActivity = getActivity();
        // A new retriever is created on every resume. This fragment is its listener, and the
        // result arrives in onRetrieved.
        if (!mActivity.isFinishing())
        {
            UserProfileRetriever userProfileRetriever = new UserProfileRetriever();
            userProfileRetriever.setRetrieveListener(this);
            userProfileRetriever.retrieveCurrentProfile();
        }

    }

    private List<GoalElement> getElements(UserProfile userProfile)
    {
        List<ActivityDefinition> activityDefinitions = new ArrayList<>();
        // Each definition is looked up by type and subtype, and only drink has a subtype. Row
        // order follows the order of these calls.
        activityDefinitions.add(getActivityForType("drink", "water"));
        activityDefinitions.add(getActivityForType("sleepreport", null));
        activityDefinitions.add(getActivityForType("steps", null));
        activityDefinitions.add(getActivityForType("weight", null));
        activityDefinitions.add(getActivityForType("consumedcalories", null));

        List<GoalElement> goalElements = new ArrayList<>();
        for (ActivityDefinition activityDefinition : activityDefinitions)
        {
            goalElements.add(new GoalElement(activityDefinition, userProfile));
        }
        return goalElements;

    }

    private ActivityDefinition getActivityForType(String aRequiredType, String aRequiredSubtype)
    {
        return ActivityDefinitionsProvider.getInstance().getActivityForType(aRequiredType, aRequiredSubtype);
    }

    @Override
    public void onRetrieved(UserProfile profile)
    {
        // The callback can arrive after the fragment has left its activity, so a null or finishing
        // activity skips the update.
        if (getActivity() != null && !getActivity().isFinishing())
        {

            mData = getElements(profile);
            mGoalsAdapter = new GoalsAdapter(getActivity(), mData);

            mListView.setAdapter(mGoalsAdapter);
            // Each element recomputes its goal state and text from this profile before the list is
            // redrawn.
            for (GoalElement goalElement : mData)
            {
                goalElement.refreshData(profile);
            }
            // Invalidating makes the ListView rebuild every visible row through getView with the
            // refreshed elements.
            mGoalsAdapter.notifyDataSetInvalidated();
        }
    }

    private void translateViewToBottom(View viewToTranslate)
    {
        ObjectAnimator translateLayoutToBottom;
        // Animates from minus the view's own height to 0, so the view slides down into its
        // laid-out place. This needs a measured height, which is why getView posts the call.
        translateLayoutToBottom = ObjectAnimator.ofFloat(viewToTranslate, TRANSLATE_Y, -viewToTranslate.getHeight(), 0);
        // Waits 200 ms, runs for 1000 ms and decelerates with factor 2, so the motion slows
        // sharply near the end.
        translateLayoutToBottom.setStartDelay(200);
        translateLayoutToBottom.setDuration(1000);
        translateLayoutToBottom.setInterpolator(new DecelerateInterpolator(2.0f));
        translateLayoutToBottom.start();
    }

    /**
     * Class represents element on ListView
     */
    public class GoalElement
    {
        /**
         * All display values are copied from the definition once, and only goal state and selected
         * text change later through refreshData.
         */
        public GoalElement(ActivityDefinition activityDefinition, UserProfile userProfile)
        {
            icon = ArgusIconMap.getInstance().get(activityDefinition.getIcon());
            titleText = activityDefinition.getGoal().getTitle();
            shortDescription = activityDefinition.getGoal().getShortDescription();
            color = DetailsBackgroundColorResolver.getBackgroundColor(activityDefinition);
            this.activityDefinition = activityDefinition;
            refreshData(userProfile);
        }

        private String icon;
        private String titleText;
        private String shortDescription;
        private int color;
        /**
         * Text shown in a row's goal bar, built in refreshData.
         */
        private String selectedText;

        private boolean isGoalSet;
        private ActivityDefinition activityDefinition;
        /**
         * True once the slide-in has played for this goal key; loaded from and saved to
         * GoalsDatabase.
         */
        private boolean animationWasDisplayed;

        /**
         * Marks the animation as shown both in memory and persistently under the same key
         * refreshData reads, so later refreshes and redraws skip it.
         */
        public void show ()
        {
            animationWasDisplayed = true;
            String key = GoalsFactory.buildGoalKey(activityDefinition.getType(), activityDefinition.getSubtype());
            GoalsDatabase.getInstance().setAnimation(key, true);

        }

        public void refreshData(UserProfile userProfile)
        {
            // Uses the enclosing fragment's activity, so it must only run while the fragment is
            // attached.
            if (!getActivity().isFinishing())
            {
                isGoalSet = GoalsFactory.isGoalSet(activityDefinition, userProfile);
                String key = GoalsFactory.buildGoalKey(activityDefinition.getType(), activityDefinition.getSubtype());
                animationWasDisplayed = GoalsDatabase.getInstance().animationWasDisplayed(key);
                GoalDescriptor descriptor = GoalsDescriptorProvider.getInstance(userProfile).getDescriptor(activityDefinition.getType());
                Double value = GoalsFactory.getValue(activityDefinition, userProfile);
                // The text is goal_selected_text, then the descriptor's formatted value, a space
                // and the descriptor's unit text. With the steps descriptor, a value of 7999.6
                // formats as "8000".
                selectedText = getString(R.string.goal_selected_text) + descriptor.getFormattedValue(value) + " " + descriptor.getSelectedText(getResources());
            }
        }
    }

    class GoalsAdapter extends ArrayAdapter<GoalElement>
    {

        public GoalsAdapter(Context aContext, List<GoalElement> aObjects)
        {
            super(aContext, R.layout.listview_goal_element, aObjects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {

            // A new row is inflated on every call and convertView is not reused, so no state
            // carries over between rows.
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_goal_element, parent, false);
            CenteredCustomFontView iconView = (CenteredCustomFontView) root.findViewById(R.id.listview_goal_element_icon);
            TextView titleView = (TextView) root.findViewById(R.id.listview_goal_element_title);
            TextView subTitleView = (TextView) root.findViewById(R.id.listview_goal_element_subtitle);
            CenteredCustomFontView circleView = (CenteredCustomFontView) root.findViewById(R.id.listview_goal_element_icon_background);
            View selectedGoalView = root.findViewById(R.id.listview_goal_element_selected_goal_container);

            circleView.setText(ArgusIconMap.getInstance().get("hex"));
            GoalElement element = getItem(position);
            iconView.setText(element.icon);
            circleView.setTextColor(element.color);
            selectedGoalView.setBackgroundColor(element.color);
            // String.valueOf turns a null title into the text "null" instead of throwing.
            titleView.setText(String.valueOf(element.titleText).toUpperCase());
            subTitleView.setText(element.shortDescription);

            if (!element.animationWasDisplayed)
            {
                // show() runs before the post, so the flag is already set if this row is drawn
                // again before the animation starts.
                element.show();
                // Posting delays the animation until after layout, when getHeight returns the real
                // height the translation starts from.
                selectedGoalView.post(() -> translateViewToBottom(selectedGoalView));
            }
            // Rows without a set goal hide the goal bar entirely, and only set goals fill in the
            // selected text.
            selectedGoalView.setVisibility(element.isGoalSet ? View.VISIBLE : View.GONE);
            if (element.isGoalSet)
            {
                TextView value = (TextView) root.findViewById(R.id.listview_goal_element_selected_goal_textview);
                value.setText(element.selectedText);
            }
            return root;
        }

    }
}
