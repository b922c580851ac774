/*
 * Defines the meal-plan questionnaire screen: the view shows the question list, a single question
 * with its earlier answer, progress and an offline error, while the presenter receives creation,
 * answers, back presses and destruction.
 */
package com.tellalio.android.argus.mealplans;

import android.support.annotation.Nullable;

import com.tellalio.android.argus.mealplans.model.Question;

import java.util.List;

public interface MealPlanTestContract {

    interface View {

        void showQuestions(List<Question> qustions);
        /**
         * previousAnswer is null when that question has no stored answer yet.
         */
        void showQuestion(int index, Question question, @Nullable String previousAnswer);
        void finish();
        void setProgressVisible(boolean visible);

        void showOfflineError(Throwable error);
    }

    interface Presenter {

        void onViewCreated();

        void onQuestionAnswered(Question question, String answerId);

        // Returns true if back was handled, i.e. not first question
        boolean onBack();

        void onDestroy();

    }

}
