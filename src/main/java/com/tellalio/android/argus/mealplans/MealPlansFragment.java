/*
 * Shows the meal plans and links them to local broadcasts: while the view exists, a receiver
 * listens for a plan being selected and for meal plan data changes, and forwards both to
 * MealPlansPresenter. The presenter is created in onViewCreated and discarded in onDestroyView; it
 * calls back showMealPlans, showCurrentMealPlan, setProgressVisible, setTestTaken and
 * showTestResult. showMealPlans copies the plans into the fragment's own list, which the pager
 * adapter and findPlan read to mark the suggested plan, open the pager on it and label the plan
 * the user follows.
 */
package com.tellalio.android.argus.mealplans;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.broadcast.BroadcastManager;
import com.tellalio.android.argus.mealplans.fragment.HorizontalMealPlanFragment;
import com.tellalio.android.argus.mealplans.model.MealPlanData;
import com.tellalio.android.argus.mealplans.service.MealPlansServiceImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of meal plans: one card per plan (the suggested one marked), the plan the user follows,
 * and the test that suggests a plan.
 */
public class MealPlansFragment extends Fragment implements MealPlansContract.View {

    /**
     * Action of the broadcast for a picked plan; its MEAL_PLAN_ID extra is looked up among the
     * loaded plans.
     */
    static final String SELECTED_MEAL_EVENT = "SELECTED_MEAL_EVENT";

    private MealPlansContract.Presenter presenter;
    private ViewPager plansPager;
    private View progress;
    private TextView currentPlan;
    /**
     * Filled by showMealPlans; the pager adapter's count and pages and findPlan all read this
     * list.
     */
    private final ArrayList<MealPlanData> plans = new ArrayList<>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Skips any broadcast that arrives while no presenter exists, since the presenter is
            // created after registration and set to null on destroy.
            if (presenter == null) {
                return;
            }
            if (SELECTED_MEAL_EVENT.equals(intent.getAction())) {
                String planId = intent.getStringExtra("MEAL_PLAN_ID");
                // An unknown or missing id reaches the presenter as null.
                presenter.onPlanChanged(findPlan(planId));
            } else {
                presenter.onTestResult();
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_meal_plans, container, false);
        plansPager = (ViewPager) view.findViewById(R.id.meal_plans_pager);
        progress = view.findViewById(R.id.meal_plans_progress);
        currentPlan = (TextView) view.findViewById(R.id.meal_plans_current);
        // The lambda reads presenter at click time, because the field is assigned only later, in
        // onViewCreated.
        view.findViewById(R.id.meal_plans_take_test).setOnClickListener(v -> presenter.onTakeTest());
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        IntentFilter filter = new IntentFilter(SELECTED_MEAL_EVENT);
        filter.addAction(BroadcastManager.MEAL_PLAN_DATA_CHANGED);
        // Registered once per view and unregistered in onDestroyView, so each register call is
        // paired with an unregister call.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
        presenter = new MealPlansPresenter(getActivity(), this);
        presenter.onViewCreated();
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        presenter.onDestroy();
        // Cleared so the guard in the receiver ignores any late delivery.
        presenter = null;
        super.onDestroyView();
    }

    private MealPlanData findPlan(String planId) {
        for (MealPlanData plan : plans) {
            // Plans with a null id never match, and a null planId matches nothing, giving null.
            if (plan.getId() != null && plan.getId().equals(planId)) {
                return plan;
            }
        }
        return null;
    }

    @Override
    public void showMealPlans(List<MealPlanData> mealPlans) {
        plans.clear();
        plans.addAll(mealPlans);
        final MealPlansServiceImpl service = MealPlansServiceImpl.getInstance(getActivity());
        final String suggested = service.getSuggestedMealPlanId();
        // A new adapter on each call makes the pager rebuild its pages from the refreshed list.
        plansPager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                HorizontalMealPlanFragment fragment = HorizontalMealPlanFragment.newInstance(position, plans);
                // For example, with plan ids a, b and c and suggestion b, page 1 is marked
                // recommended and the pager opens on it below.
                fragment.setRecommended(plans.get(position).getId() != null && plans.get(position).getId().equals(suggested));
                return fragment;
            }

            @Override
            public int getCount() {
                return plans.size();
            }
        });
        MealPlanData suggestedPlan = findPlan(suggested);
        if (suggestedPlan != null) {
            // If the suggested id is not among the plans, the pager keeps the page that setting
            // the adapter gave it.
            plansPager.setCurrentItem(plans.indexOf(suggestedPlan));
        }
        // The followed plan is looked up by its stored id among the new plans; null hides the
        // label.
        showCurrentMealPlan(findPlan(service.getSelectedMealPlanId()));
    }

    @Override
    public void showCurrentMealPlan(MealPlanData plan) {
        currentPlan.setText(plan != null ? getString(R.string.meal_plans_current, plan.getName()) : "");
        currentPlan.setVisibility(plan != null ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setTestTaken(boolean value) {
        if (value) {
            // True opens the test screen; false does nothing.
            startActivity(new Intent(getActivity(), MealPlanTestActivity.class));
        }
    }

    @Override
    public void setProgressVisible(boolean visible) {
        progress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showTestResult() {
        // Repeats the presenter's onViewCreated call, the same startup step run when the view was
        // created.
        presenter.onViewCreated();
    }
}
