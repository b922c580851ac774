/*
 * Fades a toolbar in or out over 200 ms with alpha view animations; when built with showToolbar
 * false, both show and hide do nothing. Each animation makes the toolbar visible when it starts so
 * the fade can be seen, then sets the final visibility when it ends: VISIBLE after show, GONE
 * after hide.
 */
package com.tellalio.android.argus.authentication;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class ToolbarAnimator {

    private final Toolbar toolbar;
    private final boolean showToolbar;

    public ToolbarAnimator(Toolbar toolbar, boolean showToolbar) {
        this.toolbar = toolbar;
        this.showToolbar = showToolbar;
    }

    public void show() {
        if (showToolbar) {
           toolbar.startAnimation(createShowAnimaton());
        }
    }

    private Animation createShowAnimaton() {
        return createAlphaAnimation(0.0, 1.0, View.VISIBLE);
    }

    private Animation createHidenimaton() {
        return createAlphaAnimation(1.0, 0.0, View.GONE);
    }

    /**
     * An alpha animation does not change visibility by itself, so the listener sets it at both
     * ends. For example, hide runs from 1.0 to 0.0 and leaves the toolbar GONE, so it no longer
     * takes up layout space.
     */
    private Animation createAlphaAnimation(double from, double to, int endVisibility) {
        final int onEndVisibility = endVisibility;
        AlphaAnimation outAnimation = new AlphaAnimation((float) from, (float) to);
        outAnimation.setDuration(200);

        outAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                toolbar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                toolbar.setVisibility(onEndVisibility);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        return  outAnimation;
    }

    public void hide() {
        if (showToolbar) {
            toolbar.startAnimation(createHidenimaton());
        }
    }
}
