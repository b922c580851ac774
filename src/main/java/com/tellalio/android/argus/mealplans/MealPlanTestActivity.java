/*
 * Shows the meal-plan test as a passive view of MealPlanTestPresenter: onCreate finds the views
 * and creates the presenter, which then calls back showQuestions, showQuestion, setProgressVisible
 * and showOfflineError. The activity only forwards the user's answers and back presses; the
 * presenter decides which question comes next and is released in onDestroy.
 */
package com.tellalio.android.argus.mealplans;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.mealplans.model.Question;

import java.util.List;

/**
 * The meal-plan test: one question at a time; picking an answer moves on, back returns to the
 * previous question. At the end a plan is suggested and the screen closes.
 */
public class MealPlanTestActivity extends AppCompatActivity implements MealPlanTestContract.View {

    private MealPlanTestContract.Presenter presenter;
    private TextView questionView;
    private TextView errorView;
    private RadioGroup answersView;
    private View progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meal_plan_test);
        questionView = (TextView) findViewById(R.id.meal_plan_test_question);
        errorView = (TextView) findViewById(R.id.meal_plan_test_error);
        answersView = (RadioGroup) findViewById(R.id.meal_plan_test_answers);
        progress = findViewById(R.id.meal_plan_test_progress);
        presenter = new MealPlanTestPresenter(this, this);
        presenter.onViewCreated();
    }

    @Override
    protected void onDestroy() {
        presenter.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // When the presenter returns false, the normal back handling runs and closes the screen.
        if (!presenter.onBack()) {
            super.onBackPressed();
        }
    }

    @Override
    public void showQuestions(List<Question> questions) {
        // An empty list changes nothing, so any question text already on screen stays.
        if (!questions.isEmpty()) {
            showQuestion(0, questions.get(0), null);
        }
    }

    @Override
    public void showQuestion(int index, Question question, @Nullable String previousAnswer) {
        questionView.setText(question.text);
        // The listener is detached before the buttons are rebuilt, so re-checking the previous
        // answer below is not reported as a new answer.
        answersView.setOnCheckedChangeListener(null);
        answersView.removeAllViews();
        if (question.answers == null) {
            return;
        }
        for (Question.Answer answer : question.answers) {
            RadioButton button = new RadioButton(this);
            // Each button gets a fresh id so the RadioGroup can track which one is checked; the
            // answer id goes into the tag and is read back in the listener.
            button.setId(View.generateViewId());
            button.setText(answer.text);
            button.setTag(answer.id);
            answersView.addView(button);
            // Restores the earlier choice when a question is shown again; an answer with a null id
            // is never pre-checked.
            if (answer.id != null && answer.id.equals(previousAnswer)) {
                button.setChecked(true);
            }
        }
        answersView.setOnCheckedChangeListener((group, checkedId) -> {
            View checked = group.findViewById(checkedId);
            // A cleared selection arrives with an id that finds no view, so only a real, checked
            // button is reported.
            if (checked != null && ((RadioButton) checked).isChecked()) {
                presenter.onQuestionAnswered(question, (String) checked.getTag());
            }
        });
    }

    @Override
    public void setProgressVisible(boolean visible) {
        progress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showOfflineError(Throwable error) {
        // Only makes the error view visible; the throwable's details are not shown.
        errorView.setVisibility(View.VISIBLE);
    }
}
