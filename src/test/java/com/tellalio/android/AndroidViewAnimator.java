package com.tellalio.android;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part: ViewAnimator runs Android's own code (robolectric.properties registers this in place
 * of Robolectric's shadow, whose setDisplayedChild shows no child for an index past the last or first
 * instead of wrapping round as Android does; the heart-rate monitor's switcher steps past its last).
 */
@Implements(ViewAnimator.class)
public class AndroidViewAnimator extends ShadowViewGroup {
}
