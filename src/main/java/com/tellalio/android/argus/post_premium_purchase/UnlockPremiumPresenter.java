/*
 * Loads premium-unlock settings and renders them into the view as up to two cards plus colors.
 * onCreate starts the load, which shows progress and fetches the map from AZB.getPremiumUnlock
 * inside a Maybe run through the SchedulersHelper transformer. On success it hides progress and
 * hands the "cardOne", "cardTwo" and "background" entries to the view. The single
 * CompositeDisposable holds the subscription so onDestroy can cancel it before the context and
 * view are dropped.
 */
package com.tellalio.android.argus.post_premium_purchase;

import android.content.Context;
import android.graphics.Color;

import com.tellalio.android.SchedulersHelper;
import com.tellalio.android.argus.utils.AZB;
import com.tellalio.android.argus.utils.AZBConstants;
import com.tellalio.android.argus.utils.Log;

import io.reactivex.Maybe;
import io.reactivex.MaybeEmitter;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UnlockPremiumPresenter implements UnlockPremiumContract.Presenter {

  private static final String TAG = UnlockPremiumPresenter.class.getSimpleName();

  private Context context;
  private UnlockPremiumContract.View view;
  private final CompositeDisposable disposable = new CompositeDisposable();

  public UnlockPremiumPresenter(Context context, UnlockPremiumContract.View view) {
    this.context = context;
    this.view = view;
  }

  @Override
  public void onCreate() {
    loadAzbPostPremiumData();
  }

  @Override
  public void onDestroy() {
    // Cancelling first means a load that finishes later cannot call into the view that is nulled
    // on the next lines.
    disposable.clear();
    context = null;
    view = null;
  }


  private void loadAzbPostPremiumData() {

    // show progress
    view.showProgress(true);

    disposable.add(
        Maybe.create((MaybeEmitter<Map<String, Object>> emitter) -> {
              Map<String, Object> appData = AZB.getPremiumUnlock();
              if (appData != null) {
                emitter.onSuccess(appData);
              }
              emitter.onComplete();
            })
            .compose(SchedulersHelper.ioMaybe())

            .subscribe(premiumData -> presentAzbData(premiumData),
                throwable -> Log.e(TAG, "Failed to get AZB settings", throwable)));
  }

  @SuppressWarnings("unchecked")
  private void presentAzbData(Map<String, Object> appData) {
    // Progress is hidden only here, after a successful load.
    view.showProgress(false);

    //Display Card One
    if (appData.containsKey("cardOne")) {
      // Each card is a nested HashMap whose cardTitle, cardButtonText, buttonColor and
      // buttonDeeplink values are passed on through toString, and whose "content" entry is cast to
      // an ArrayList of strings.
      HashMap<String, Object> hashMap1 = (HashMap<String, Object>) appData.get("cardOne");
      view.showCardOneData(hashMap1.get("cardTitle").toString(),
          hashMap1.get("cardButtonText").toString(),
          hashMap1.get("buttonColor").toString(),
          hashMap1.get("buttonDeeplink").toString());
      view.showCardOneContent((ArrayList<String>) hashMap1.get("content"));
    }

    //Display Card Two
    if (appData.containsKey("cardTwo")) {
      HashMap<String, Object> hashMap2 = (HashMap<String, Object>) appData.get("cardTwo");
      view.showCardTwoData(hashMap2.get("cardTitle").toString(),
          hashMap2.get("cardButtonText").toString(),
          hashMap2.get("buttonColor").toString(),
          hashMap2.get("buttonDeeplink").toString());
      view.showCardTwoContent((ArrayList<String>) hashMap2.get("content"));
    }

    //Display background color
    if (appData.containsKey("background")) {
      HashMap<String, Object> hashMapBgColor =
          (HashMap<String, Object>) appData.get("background");

      parseAZBColor(hashMapBgColor);

    }
  }

  /**
   * Reads up to three optional color strings (background, header, text) and applies each one that
   * parses. Each is handled on its own, so one bad value does not stop the others. A value without
   * "#" gets one prefixed, so "FF0000" becomes "#FF0000", while "#FF0000" is passed unchanged.
   */
  private void parseAZBColor(Map<String, Object> appData) {
    if (appData.containsKey(AZBConstants.BACKGROUND_COLOR)) {
      int color = 0;
      try {
        String bgColor = appData.get(AZBConstants.BACKGROUND_COLOR).toString();

        if (bgColor.contains("#")) {
          color = Color.parseColor(bgColor);
        } else {
          color = Color.parseColor(String.format("#%s", bgColor));
        }
        // Reached only when parseColor accepts the text; an invalid color leaves the view as is.
        view.setBackgroundColor(color);
      } catch (IllegalArgumentException e) {
        // parseColor throws IllegalArgumentException for text it cannot read, and the failure is
        // only logged.
        Log.e(TAG, "Invalid background color", e);
      }
    }

    if (appData.containsKey("headerColor")) {
      int color = 0;
      try {
        String headerColor = appData.get("headerColor").toString();

        if (headerColor.contains("#")) {
          color = Color.parseColor(headerColor);
        } else {
          color = Color.parseColor(String.format("#%s", headerColor));

        }
        view.setHeaderColor(color);
      } catch (IllegalArgumentException e) {
        Log.e(TAG, "Invalid header color", e);
      }
    }

    if (appData.containsKey("textColor")) {
      int color = 0;
      try {
        String textColor = appData.get("textColor").toString();

        if (textColor.contains("#")) {
          color = Color.parseColor(textColor);
        } else {
          color = Color.parseColor(String.format("#%s", textColor));

        }
        view.setTextColor(color);
      } catch (IllegalArgumentException e) {
        Log.e(TAG, "Invalid text color", e);
      }
    }

  }

}
