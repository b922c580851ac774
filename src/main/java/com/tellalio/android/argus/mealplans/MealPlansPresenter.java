/*
 * Loads meal plans from the service when the view is created and pushes each emitted list to the
 * view, hiding progress on each emission. Plan changes, test start and test results are passed
 * straight to the view, while learn-more does nothing. onDestroy drops the view and context and
 * clears the subscription.
 */
package com.tellalio.android.argus.mealplans;

import android.content.Context;

import com.tellalio.android.argus.mealplans.model.MealPlanData;
import com.tellalio.android.argus.mealplans.service.MealPlansServiceImpl;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;

import java.util.List;

public class MealPlansPresenter implements MealPlansContract.Presenter {

    private Context context;
    private MealPlansContract.View view;

    private final MealPlansServiceImpl planService;

    private final CompositeDisposable compositeSubscription;

    public MealPlansPresenter(Context context, MealPlansContract.View view) {
        this.context = context;
        this.view = view;
        planService = MealPlansServiceImpl.getInstance(context);
        compositeSubscription = new CompositeDisposable();
    }

    @Override
    public void onViewCreated() {
        view.setProgressVisible(true);

        // If the stream errors, progress stays visible, since onError only prints the trace.
        DisposableObserver<List<MealPlanData>> subs = new DisposableObserver<List<MealPlanData>>() {

            @Override
            public void onComplete() {
                // no-op
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }

            @Override
            public void onNext(List<MealPlanData> plans) {
                view.setProgressVisible(false);
                view.showMealPlans(plans);
            }
        };
        // Added before subscribing so clear() in onDestroy disposes it even while a load is
        // pending; no scheduler is applied here, unlike the questionnaire presenter.
        compositeSubscription.add(subs);
        planService.getMealPlans().subscribeWith(subs);
    }

    @Override
    public void onLearnMoreClicked(MealPlanData plan) {
    }

    @Override
    public void onPlanChanged(MealPlanData plan) {
        view.showCurrentMealPlan(plan);
    }

    @Override
    public void onTakeTest() {
        view.setTestTaken(true);
    }

    @Override
    public void onTestResult() {
        // This is the one callback that checks for a null view, so it alone is harmless after
        // onDestroy.
        if (view != null) {
            view.showTestResult();
        }
    }

    @Override
    public void onDestroy() {

        view = null;
        context = null;
        // clear() disposes the observer but, unlike dispose(), leaves the composite usable for
        // later additions.
        compositeSubscription.clear();
    }

}
