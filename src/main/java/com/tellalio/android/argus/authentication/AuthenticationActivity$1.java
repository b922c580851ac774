/*
 * Animation listener for an AuthenticationActivity that makes its toolbar visible 500 ms after the
 * animation starts; the end and repeat callbacks do nothing.
 */
package com.tellalio.android.argus.authentication;

import android.os.Handler;
import android.view.animation.Animation;

class AuthenticationActivity$1 implements Animation.AnimationListener {
    final AuthenticationActivity this$0;

    AuthenticationActivity$1(AuthenticationActivity this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // Handler() binds to the calling thread's looper, and the 500 ms delay is counted from the
        // animation's start, not its end.
        new Handler().postDelayed(AuthenticationActivity$1$$Lambda$1.lambdaFactory$(this), 500);
    }

    final void showToolbar() {
        // 0 is View.VISIBLE.
        this.this$0.toolbar.setVisibility(0);
    }
}
