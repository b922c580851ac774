/*
 * Runs the meal-plan questionnaire by loading the test on an IO scheduler, storing each answer by
 * position and showing the next question, while onBack steps back so an earlier answer can be
 * replaced. After the last answer, the answers are joined into one string and scored into a plan
 * id, which the service then saves. On success a data-changed broadcast is sent and the view
 * finishes. The test, answers and scorer fields are set only by a successful load, and one
 * CompositeDisposable holds both the load and the save so onDestroy can dispose them together.
 */
package com.tellalio.android.argus.mealplans;

import android.content.Context;
import android.widget.Toast;

import com.tellalio.android.SchedulersHelper;
import com.tellalio.android.argus.broadcast.BroadcastManager;
import com.tellalio.android.argus.mealplans.model.MealPlanTest;
import com.tellalio.android.argus.mealplans.model.Question;
import com.tellalio.android.argus.mealplans.service.MealPlanScorer;
import com.tellalio.android.argus.mealplans.service.MealPlansServiceImpl;
import com.tellalio.android.argus.utils.Log;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.observers.DisposableSingleObserver;

import java.util.Locale;

public class MealPlanTestPresenter implements MealPlanTestContract.Presenter {

    private CompositeDisposable composite = new CompositeDisposable();
    /**
     * Index of the question awaiting an answer; it equals test.questions.size() only once every
     * question has been answered.
     */
    private int questionIndex = 0;
    private Context context;
    private MealPlansServiceImpl service;
    private MealPlanTestContract.View view;

    /**
     * One slot per question, filled in order; a slot keeps its value after onBack, so it can be
     * shown again as the previous answer.
     */
    private String[] answers;
    private MealPlanTest test;
    private MealPlanScorer scorer;

    public MealPlanTestPresenter(MealPlanTestContract.View view, Context context) {
        this.view = view;
        this.context = context;
        service = MealPlansServiceImpl.getInstance(context);
    }

    @Override
    public void onViewCreated() {
        view.setProgressVisible(true);
        composite.add(
                service.getMealPlanTest()
                .compose(SchedulersHelper.<MealPlanTest>ioSingle())
                .subscribeWith(new DisposableSingleObserver<MealPlanTest>() {

                    @Override
                    public void onSuccess(MealPlanTest test) {
                        initializeAnswers(test);

                        view.setProgressVisible(false);
                        view.showQuestions(test.questions);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("Failed to fetch test", e);
                        view.setProgressVisible(false);
                        view.showOfflineError(e);
                    }
                }));
    }

    private void initializeAnswers(MealPlanTest test) {
        this.test = test;
        answers = new String[test.questions.size()];
        scorer = new MealPlanScorer(test.scoring);
    }

    @Override
    public void onQuestionAnswered(Question question, String answerId) {
        // The guard stops a write past the end if an answer arrives after completion; e.g. with 3
        // questions the third answer moves the index to 3, which triggers completion.
        if (questionIndex != test.questions.size()) {
            answers[questionIndex++] = answerId;
        }
        if (questionIndex == test.questions.size()) {
            onTestCompleted();
        } else {
            // answers[questionIndex] is non-null only if the user stepped back and is now moving
            // forward over an already answered question.
            view.showQuestion(questionIndex, test.questions.get(questionIndex), answers[questionIndex]);
        }
    }

    @Override
    public boolean onBack() {
        // Index 0 is reported as unhandled, so the caller keeps its default back behaviour.
        if (questionIndex == 0) {
            return false;
        } else {
            questionIndex--;
            view.showQuestion(questionIndex, test.questions.get(questionIndex), answers[questionIndex]);
            return true;
        }
    }

    private void onTestCompleted() {
        try {
            // assignPlan runs synchronously, so any exception it throws is caught below and shows
            // the same toast as a failed save.
            final String planId = scorer.assignPlan(createAnswersString());
            composite.add(
                    service.setSuggestedPlan(planId)
                    .compose(SchedulersHelper.ioCompletable())
                    .subscribeWith(new DisposableCompletableObserver() {
                        @Override
                        public void onComplete() {
                            BroadcastManager.sendMealPlanDataChangedEvent(context);
                            view.finish();
                        }

                        @Override
                        public void onError(Throwable e) {
                            // On a failed save the view is not finished and questionIndex stays at
                            // the end.
                            Toast.makeText(context, "Failed to assign plan", Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }));
        } catch (Exception e) {
            Toast.makeText(context, "Failed to assign plan", Toast.LENGTH_LONG).show();
        }
    }

    private String createAnswersString() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < answers.length; i++) {
            // Writes q1:a,q2:b,... with 1-based numbers; Locale.US keeps the digits ASCII, and an
            // empty slot is written as the text null.
            builder.append(String.format(Locale.US, "q%d:%s,", i + 1, answers[i]));
        }
        // Removes the trailing comma, e.g. answers x and y give q1:x,q2:y; with zero questions the
        // builder is empty and this would throw.
        builder.deleteCharAt(builder.length() - 1);
        return builder.toString();
    }

    @Override
    public void onDestroy() {
        // Nulling view and context drops the screen references; dispose stops pending callbacks
        // from reaching the nulled view.
        view = null;
        context = null;
        composite.dispose();
    }
}
