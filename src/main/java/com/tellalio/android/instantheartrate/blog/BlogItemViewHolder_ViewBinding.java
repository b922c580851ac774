/*
 * Sets BlogItemViewHolder's four public view fields from a cell's root view by resource id,
 * checking the types of the image and text views, and nulls them on unbind. Lookup uses the same
 * ids as the holder's @BindView annotations, so a renamed id must change in both.
 */
package com.tellalio.android.instantheartrate.blog;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tellalio.android.argus.R;

public class BlogItemViewHolder_ViewBinding<T extends BlogItemViewHolder> implements Unbinder {
  protected T target;

  @UiThread
  public BlogItemViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    target.articleImage = Utils.findRequiredViewAsType(source, R.id.item_blog_cell_photo, "field 'articleImage'", ImageView.class);
    target.articleTitle = Utils.findRequiredViewAsType(source, R.id.item_bloc_cell_text, "field 'articleTitle'", TextView.class);
    target.root = Utils.findRequiredView(source, R.id.item_blog_cell_root, "field 'root'");
    target.premium = Utils.findRequiredView(source, R.id.item_blog_cell_premium_crown, "field 'premium'");
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    // The target is nulled after the first unbind, so calling it again throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.articleImage = null;
    target.articleTitle = null;
    target.root = null;
    target.premium = null;

    this.target = null;
  }
}
