/*
 * Attaches UpgradeStarterKitActivity's list, header and button fields to views found in a source
 * view and routes three clicks to the activity's handler methods. unbind reverses this work: it
 * nulls the fields, removes the listeners and drops the target, and calling it a second time
 * throws.
 */
package com.tellalio.android.instantheartrate.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tellalio.android.argus.R;

public class UpgradeStarterKitActivity_ViewBinding<T extends UpgradeStarterKitActivity> implements Unbinder {
  /**
   * Becomes null in unbind, which is how a second unbind is detected.
   */
  protected T target;

  /**
   * The clickable views are kept so that unbind can remove their listeners after the target's
   * fields are cleared.
   */
  private View startFreeView;

  private View learnPremiumView;

  private View premiumBtnView;

  @UiThread
  public UpgradeStarterKitActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // A missing required view makes findRequiredViewAsType throw, and the quoted description names
    // the field in that error.
    target.mListView = Utils.findRequiredViewAsType(source, R.id.listview, "field 'mListView'", ListView.class);
    target.subTitle = Utils.findRequiredViewAsType(source, R.id.headerSubtitle, "field 'subTitle'", TextView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.headerTitle, "field 'title'", TextView.class);
    target.headerImage = Utils.findRequiredViewAsType(source, R.id.header_image, "field 'headerImage'", ImageView.class);
    // The view is looked up once, then cast for the field and given a debouncing listener that
    // drops a repeat click arriving before the previous one is handled.
    view = Utils.findRequiredView(source, R.id.startFree, "field 'startFree' and method 'startFreeClick'");
    target.startFree = Utils.castView(view, R.id.startFree, "field 'startFree'", TextView.class);
    startFreeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.startFreeClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.learnPremium, "field 'learnPremium' and method 'learnPremiumClick'");
    target.learnPremium = Utils.castView(view, R.id.learnPremium, "field 'learnPremium'", Button.class);
    learnPremiumView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.learnPremiumClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.premiumbtnView, "field 'premiumbtnView' and method 'premiumBtnViewClick'");
    target.premiumbtnView = Utils.castView(view, R.id.premiumbtnView, "field 'premiumbtnView'", LinearLayout.class);
    premiumBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.premiumBtnViewClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mListView = null;
    target.subTitle = null;
    target.title = null;
    target.headerImage = null;
    target.startFree = null;
    target.learnPremium = null;
    target.premiumbtnView = null;

    // Clearing the listeners ensures the views stop holding callbacks into the target after it is
    // released.
    startFreeView.setOnClickListener(null);
    startFreeView = null;
    learnPremiumView.setOnClickListener(null);
    learnPremiumView = null;
    premiumBtnView.setOnClickListener(null);
    premiumBtnView = null;

    this.target = null;
  }
}
