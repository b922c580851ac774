/*
 * Wires the views of an AddFoodActivity layout into the activity's fields and releases them again.
 * The constructor looks up each view in source by its id, checks its type and stores it on target.
 * unbind() sets every one of those fields back to null and drops target, so it may run only once
 * per binding, and any later call throws.
 */
package com.tellalio.android.argus.calories.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.view.FillingView;
import com.tellalio.android.argus.view.ViewPagerTabView;

/**
 * Generic in T, so the same binding also fills the inherited fields of any subclass of
 * AddFoodActivity.
 */
public class AddFoodActivity_ViewBinding<T extends AddFoodActivity> implements Unbinder {
  /**
   * Holds the activity while bound; it becomes null after unbind(), which is how a repeated unbind
   * is detected.
   */
  protected T target;

  /**
   * Must run on the main thread once the activity's layout exists in source; every listed id is
   * required, and a missing or wrongly typed view fails with an error naming the quoted field.
   */
  @UiThread
  public AddFoodActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.mSearchView = Utils.findRequiredViewAsType(source, R.id.searchtext, "field 'mSearchView'", SearchView.class);
    target.mTextView = Utils.findRequiredViewAsType(source, R.id.activity_with_fragment_toolbar_textview, "field 'mTextView'", TextView.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.main_menu_toolbar, "field 'mToolbar'", Toolbar.class);
    // FillingView and ViewPagerTabView are the app's own view classes, so the layout must use
    // exactly those types at these ids or the lookup fails.
    target.mFillingView = Utils.findRequiredViewAsType(source, R.id.main_menu_fillingview_toolbars, "field 'mFillingView'", FillingView.class);
    target.mBottomLayout = Utils.findRequiredViewAsType(source, R.id.bottomLayout, "field 'mBottomLayout'", RelativeLayout.class);
    target.mAddLog = Utils.findRequiredViewAsType(source, R.id.activity_log, "field 'mAddLog'", TextView.class);
    target.mLoggedCount = Utils.findRequiredViewAsType(source, R.id.loggedCount, "field 'mLoggedCount'", TextView.class);
    target.mLblTotalItems = Utils.findRequiredViewAsType(source, R.id.lblTotalItems, "field 'mLblTotalItems'", TextView.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.activity_with_fragment_textview, "field 'mTitle'", TextView.class);
    target.mLblTotalCals = Utils.findRequiredViewAsType(source, R.id.lblTotalCals, "field 'mLblTotalCals'", TextView.class);
    target.mLogItemsView = Utils.findRequiredViewAsType(source, R.id.logItemsView, "field 'mLogItemsView'", RelativeLayout.class);
    target.mCountView = Utils.findRequiredViewAsType(source, R.id.countView, "field 'mCountView'", RelativeLayout.class);
    target.transparentView = Utils.findRequiredViewAsType(source, R.id.transparentLayout, "field 'transparentView'", RelativeLayout.class);
    target.closeBtn = Utils.findRequiredViewAsType(source, R.id.close_btn, "field 'closeBtn'", ImageView.class);
    target.mListView = Utils.findRequiredViewAsType(source, R.id.listview, "field 'mListView'", ExpandableListView.class);
    target.mBottomView = Utils.findRequiredViewAsType(source, R.id.bottomView, "field 'mBottomView'", LinearLayout.class);
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'mViewPager'", ViewPager.class);
    target.mViewPagerTabView = Utils.findRequiredViewAsType(source, R.id.view_pager_tab_view, "field 'mViewPagerTabView'", ViewPagerTabView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second call finds target already null and fails here instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Clearing the fields lets the detached views be garbage-collected even if the activity object
    // outlives its layout.
    target.mSearchView = null;
    target.mTextView = null;
    target.mToolbar = null;
    target.mFillingView = null;
    target.mBottomLayout = null;
    target.mAddLog = null;
    target.mLoggedCount = null;
    target.mLblTotalItems = null;
    target.mTitle = null;
    target.mLblTotalCals = null;
    target.mLogItemsView = null;
    target.mCountView = null;
    target.transparentView = null;
    target.closeBtn = null;
    target.mListView = null;
    target.mBottomView = null;
    target.mViewPager = null;
    target.mViewPagerTabView = null;

    // Marks the binding as spent; only a new binding created through the constructor can fill
    // target again.
    this.target = null;
  }
}
