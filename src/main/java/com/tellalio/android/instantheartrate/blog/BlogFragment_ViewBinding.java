/*
 * Fills BlogFragment's four ButterKnife fields by resource id from a root view and clears them
 * again on unbind. Utils.findRequiredView fails when an id is absent from the layout, and its
 * message names the field that could not be bound. unbind may run only once per binding.
 */
package com.tellalio.android.instantheartrate.blog;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tellalio.android.argus.R;

public class BlogFragment_ViewBinding<T extends BlogFragment> implements Unbinder {
  protected T target;

  @UiThread
  public BlogFragment_ViewBinding(T target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.fragment_blog_rv_panel, "field 'recyclerView'", RecyclerView.class);
    target.showMoreButton = Utils.findRequiredView(source, R.id.fragment_blog_show_more, "field 'showMoreButton'");
    target.settings = Utils.findRequiredView(source, R.id.fragment_blog_setting, "field 'settings'");
    target.root = Utils.findRequiredView(source, R.id.fragment_blog_root, "field 'root'");
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    // Because target is nulled at the end, a second unbind fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.recyclerView = null;
    target.showMoreButton = null;
    target.settings = null;
    target.root = null;

    this.target = null;
  }
}
