// Stand-in for it.carlom.stikkyheader.core.animator.AnimatorBuilder of the StikkyHeader library (not served by any registry here).
package it.carlom.stikkyheader.core.animator;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The view animations tied to how far the header has collapsed (0 open .. 1 collapsed).
 */
public class AnimatorBuilder {
    private final List<View> fadeViews = new ArrayList<>();
    private final List<Float> fadeTargets = new ArrayList<>();

    public static AnimatorBuilder create() {
        return new AnimatorBuilder();
    }

    /** The view's alpha goes from 1 with the header open to {@code fade} with it collapsed. */
    public AnimatorBuilder applyFade(View view, float fade) {
        if (view != null) {
            fadeViews.add(view);
            fadeTargets.add(fade);
        }
        return this;
    }

    void animateOnScroll(float collapsedRatio) {
        for (int i = 0; i < fadeViews.size(); i++) {
            fadeViews.get(i).setAlpha(1f - (1f - fadeTargets.get(i)) * collapsedRatio);
        }
    }
}
