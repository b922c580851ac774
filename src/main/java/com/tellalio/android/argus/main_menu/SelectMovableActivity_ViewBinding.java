/*
 * View binding for SelectMovableActivity: the constructor looks up three required views in the
 * source view and writes them into the target's fields, and unbind sets those fields to null and
 * drops the target.
 */
package com.tellalio.android.argus.main_menu;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.view.ActivityDefinitionViewGroup;

/**
 * Binds the list, the toolbar and its title of a SelectMovableActivity and clears them on unbind.
 */
public class SelectMovableActivity_ViewBinding<T extends SelectMovableActivity> implements Unbinder {
  protected T target;

  @UiThread
  public SelectMovableActivity_ViewBinding(T target, View source) {
    this.target = target;

    // findRequiredViewAsType throws, naming the field, when the id is absent or the view has a
    // different type.
    target.content = Utils.findRequiredViewAsType(source, R.id.content, "field 'content'", ActivityDefinitionViewGroup.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.toolbarText = Utils.findRequiredViewAsType(source, R.id.toolbar_title, "field 'toolbarText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.content = null;
    target.toolbar = null;
    target.toolbarText = null;

    this.target = null;
  }
}
