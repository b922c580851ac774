/*
 * Binds the authentication screen's views into the fields of an AuthenticationActivity (or
 * subclass) and clears them again. The constructor looks up each view by resource id in the given
 * source view and writes it straight into the target's field; `unbind` sets those same fields back
 * to null. Construct once per layout and call `unbind` at most once afterwards, since a second
 * call throws.
 */
package com.tellalio.android.argus.authentication;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ViewAnimator;
import android.widget.ViewSwitcher;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tellalio.android.argus.R;

import hell.layouts.CheckablesGroup;

public class AuthenticationActivity_ViewBinding<T extends AuthenticationActivity> implements Unbinder {
  /**
   * Kept so `unbind` knows which activity to clear; a null value marks the bindings as already
   * cleared.
   */
  protected T target;

  @UiThread
  public AuthenticationActivity_ViewBinding(T target, View source) {
    this.target = target;

    // The required lookup throws an exception that names the field if the id is missing from the
    // layout or the view is not of the given class. A layout without one of these ids therefore
    // fails here, during binding.
    target.checkbox = Utils.findRequiredViewAsType(source, R.id.checkbox, "field 'checkbox'", CheckBox.class);
    target.healthLineView = Utils.findRequiredViewAsType(source, R.id.healthlineView, "field 'healthLineView'", ViewGroup.class);
    target.healthlineText = Utils.findRequiredViewAsType(source, R.id.action_show_healthline_newsletter, "field 'healthlineText'", TextView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar_main, "field 'toolbar'", Toolbar.class);
    target.mRootView = Utils.findRequiredViewAsType(source, R.id.root_view_authentication, "field 'mRootView'", ViewGroup.class);
    target.containerWelcome = Utils.findRequiredViewAsType(source, R.id.container_welcome, "field 'containerWelcome'", ViewGroup.class);
    // Unlike the other fields, this is a plain lookup without the required check, so a layout
    // without this id leaves the field null instead of failing.
    target.mArgusTextview = source.findViewById(R.id.activity_authentication_app_textview);
    target.mSlideInContainer = Utils.findRequiredViewAsType(source, R.id.container_authentication, "field 'mSlideInContainer'", ViewGroup.class);
    target.mAuthenticationTabsController = Utils.findRequiredViewAsType(source, R.id.checkables_group_authentication_tabs, "field 'mAuthenticationTabsController'", CheckablesGroup.class);
    target.mAuthenticationTabsViewAnimator = Utils.findRequiredViewAsType(source, R.id.view_animator_authentication_tabs, "field 'mAuthenticationTabsViewAnimator'", ViewAnimator.class);
    target.mSignUpDummyViewSwitcher = Utils.findRequiredViewAsType(source, R.id.view_switcher_sign_up, "field 'mSignUpDummyViewSwitcher'", ViewSwitcher.class);
    target.mContainerSignInWithFacebook = Utils.findRequiredViewAsType(source, R.id.container_sign_in_with_facebook, "field 'mContainerSignInWithFacebook'", ViewGroup.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Guards against a double unbind, which would otherwise silently null the fields of an
    // activity that no longer owns this binding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Dropping every view reference keeps the activity from holding onto the old view hierarchy
    // after unbinding.
    target.checkbox = null;
    target.healthLineView = null;
    target.healthlineText = null;
    target.toolbar = null;
    target.mRootView = null;
    target.containerWelcome = null;
    target.mArgusTextview = null;
    target.mSlideInContainer = null;
    target.mAuthenticationTabsController = null;
    target.mAuthenticationTabsViewAnimator = null;
    target.mSignUpDummyViewSwitcher = null;
    target.mContainerSignInWithFacebook = null;

    // Clearing the target is what makes a later `unbind` call hit the exception above.
    this.target = null;
  }
}
