/*
 * Fills a FabMenuViewHolder's three view fields by looking up each required id in the source view
 * with its expected type. unbind nulls those fields again.
 */
package com.tellalio.android.argus.fab;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.view.FloatingActionButton;

public class FabMenuViewHolder_ViewBinding<T extends FabMenuViewHolder> implements Unbinder {
  protected T target;

  @UiThread
  public FabMenuViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    // findRequiredViewAsType fails if the id is absent or the view has another type. The quoted
    // field name is only used in that failure message.
    target.itemBackground = Utils.findRequiredViewAsType(source, R.id.fab_bg, "field 'itemBackground'", FloatingActionButton.class);
    target.fabText = Utils.findRequiredViewAsType(source, R.id.fab_text, "field 'fabText'", TextView.class);
    target.fabIcon = Utils.findRequiredViewAsType(source, R.id.fab_icon, "field 'fabIcon'", CenteredCustomFontView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // target is nulled below, so a second unbind call throws here instead of silently succeeding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.itemBackground = null;
    target.fabText = null;
    target.fabIcon = null;

    this.target = null;
  }
}
