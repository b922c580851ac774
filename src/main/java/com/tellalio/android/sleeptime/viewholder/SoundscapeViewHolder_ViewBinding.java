/*
 * Butter Knife binder for SoundscapeViewHolder. The constructor looks up each view of a row inside
 * a source view and stores it in the holder. unbind() nulls those fields so the holder no longer
 * keeps the row's views alive. The binder holds its target until unbind, and a second unbind
 * throws.
 */
package com.tellalio.android.sleeptime.viewholder;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.view.CenteredCustomFontView;

public class SoundscapeViewHolder_ViewBinding<T extends SoundscapeViewHolder> implements Unbinder {
  protected T target;

  @UiThread
  public SoundscapeViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    // Each findRequired call throws an exception naming the field if the id is absent from source.
    // For the typed lookups, it also throws if the view has another class.
    target.musicImg = Utils.findRequiredViewAsType(source, R.id.music_img, "field 'musicImg'", ImageView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.text_title, "field 'title'", TextView.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.text_descreption, "field 'description'", TextView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressBar'", ProgressBar.class);
    target.radioBtn = Utils.findRequiredViewAsType(source, R.id.rb_Choice, "field 'radioBtn'", RadioButton.class);
    target.playPauseDownload = Utils.findRequiredViewAsType(source, R.id.play_pause_download_btn, "field 'playPauseDownload'", CenteredCustomFontView.class);
    target.premiumCrown = Utils.findRequiredViewAsType(source, R.id.premium_crown, "field 'premiumCrown'", CenteredCustomFontView.class);
    target.downloadView = Utils.findRequiredViewAsType(source, R.id.downloadView, "field 'downloadView'", LinearLayout.class);
    // These three are only needed as View, so no type is checked.
    target.separater = Utils.findRequiredView(source, R.id.separater, "field 'separater'");
    target.separater1 = Utils.findRequiredView(source, R.id.separater1, "field 'separater1'");
    target.preview = Utils.findRequiredView(source, R.id.frame_layout, "field 'preview'");
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // target is cleared at the end of unbind, so this check rejects any second call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.musicImg = null;
    target.title = null;
    target.description = null;
    target.progressBar = null;
    target.radioBtn = null;
    target.playPauseDownload = null;
    target.premiumCrown = null;
    target.downloadView = null;
    target.separater = null;
    target.separater1 = null;
    target.preview = null;

    this.target = null;
  }
}
