/*
 * Defines the meal-plan list screen: the view shows plans, the current plan, the test-taken flag,
 * progress and the test result, and the presenter reacts to creation, plan changes, learn-more,
 * the test and destruction.
 */
package com.tellalio.android.argus.mealplans;

import com.tellalio.android.argus.mealplans.model.MealPlanData;

import java.util.List;

public interface MealPlansContract {

    interface View {

        void showMealPlans(List<MealPlanData> plans);
        void showCurrentMealPlan(MealPlanData plan);
        void setTestTaken(boolean value);
        void setProgressVisible(boolean visible);
        void showTestResult();
    }

    interface Presenter {

        void onViewCreated();
        void onLearnMoreClicked(MealPlanData plan);
        void onPlanChanged(MealPlanData plan);
        void onTakeTest();
        void onTestResult();
        void onDestroy();

    }
}
