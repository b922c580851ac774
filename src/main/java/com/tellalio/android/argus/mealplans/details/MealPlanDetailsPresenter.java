/*
 * Drives the meal-plan detail screen: it loads one meal plan by tag from the MealPlansServiceImpl
 * singleton and hands it to the view. It also assigns a plan as the selected one when the user is
 * premium. Every subscription goes into one CompositeDisposable, so onDestroy can cancel them all
 * together. onDestroy also nulls the view and the context, so it has to be the last call. Load and
 * assignment failures are reported with a Toast on the stored context.
 */
package com.tellalio.android.argus.mealplans.details;

import android.content.Context;
import android.widget.Toast;

import com.tellalio.android.SchedulersHelper;
import com.tellalio.android.argus.api.model.PremiumStatus;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.mealplans.model.MealPlanData;
import com.tellalio.android.argus.mealplans.service.MealPlansServiceImpl;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.observers.DisposableSingleObserver;

public class MealPlanDetailsPresenter implements MealPlanDetailContract.Presenter {

  /**
   * Collects every running request. Once disposed, a CompositeDisposable disposes anything added
   * later right away.
   */
  private CompositeDisposable disposables = new CompositeDisposable();
  private MealPlanDetailContract.View view;
  private Context context;
  private final MealPlansServiceImpl service;


  public MealPlanDetailsPresenter(MealPlanDetailContract.View view, Context context) {
    this.view = view;
    this.context = context;
    service = MealPlansServiceImpl.getInstance(context);
  }

  @Override
  public void onViewCreated(String mealPlanTag) {
    // The spinner is shown before the request and hidden in both the success path and the error
    // path, so it does not stay up after a finished load.
    view.setProgressVisible(true);
    disposables.add(service.getMealPlanById(mealPlanTag)
        .subscribeWith(new DisposableSingleObserver<MealPlanData>() {
          @Override
          public void onSuccess(MealPlanData mealPlanData) {
            view.setProgressVisible(false);
            view.showMealPlan(mealPlanData);
          }

          @Override
          public void onError(Throwable e) {
            view.setProgressVisible(false);
            Toast.makeText(context, "Failed to get MealPlan", Toast.LENGTH_SHORT).show();

          }
        }));
  }

  @Override
  public void onDestroy() {
    disposables.dispose();
    context = null;
    view = null;
  }

  @Override
  public void changeMealPlans(String mealPlanTag) {

    // Premium status is read from UserProfile at call time. Non-premium users skip the service
    // call, and the view is told its premium status right away.
    if (PremiumStatus.isPremium(UserProfile.getPremiumStatus())) {
      // setSelectedMealPlan runs on the io scheduler through SchedulersHelper. The view hears the
      // premium status only after the assignment completes.
      disposables.add(service.setSelectedMealPlan(mealPlanTag)
          .compose(SchedulersHelper.ioCompletable())
          .subscribeWith(new DisposableCompletableObserver() {
            @Override
            public void onComplete() {
              view.isPremium(PremiumStatus.isPremium(UserProfile.getPremiumStatus()));
            }

            @Override
            public void onError(Throwable e) {
              // A failed assignment leaves the view unchanged. It shows a long Toast and prints
              // the stack trace.
              Toast.makeText(context, "Failed to assign plan", Toast.LENGTH_LONG).show();
              e.printStackTrace();
            }
          }));
    } else {
      view.isPremium(PremiumStatus.isPremium(UserProfile.getPremiumStatus()));
    }
  }

}
