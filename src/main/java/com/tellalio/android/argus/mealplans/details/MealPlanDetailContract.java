/*
 * Couples the meal-plan detail view with its presenter: the presenter learns the plan id on view
 * creation and answers through the view's progress, plan and premium callbacks.
 */
package com.tellalio.android.argus.mealplans.details;

import com.tellalio.android.argus.mealplans.model.MealPlanData;

public interface MealPlanDetailContract {

    interface View {

        void setProgressVisible(boolean visible);

        void showMealPlan(MealPlanData plan);

        /**
         * Tells the view whether the user may start a plan.
         */
        void isPremium(boolean isPremiumUser);
    }

    interface Presenter {

        void onViewCreated(String mealPlanId);

        void onDestroy();

        void changeMealPlans(String mealPlanId);
    }
}
