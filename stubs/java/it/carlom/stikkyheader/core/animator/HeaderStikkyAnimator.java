// Stand-in for it.carlom.stikkyheader.core.animator.HeaderStikkyAnimator of the StikkyHeader library (not served by any registry here).
package it.carlom.stikkyheader.core.animator;

import android.view.View;

/**
 * Moves the header up with the list, down to its minimum height, and runs the animations of
 * {@link #getAnimatorBuilder()} by how far it has collapsed.
 */
public abstract class HeaderStikkyAnimator {
    private View header;
    private int maxTranslation;
    private AnimatorBuilder animatorBuilder;

    public abstract AnimatorBuilder getAnimatorBuilder();

    /** Called by the builder once the header has its height. */
    public void setupAnimator(View header, int minHeightHeader, int heightHeader) {
        this.header = header;
        maxTranslation = Math.min(0, minHeightHeader - heightHeader);
        onAnimatorReady();
    }

    protected void onAnimatorReady() {
        animatorBuilder = getAnimatorBuilder();
    }

    public View getHeader() {
        return header;
    }

    /** @param scrolledY how far the list has scrolled, 0 or less */
    public void onScroll(int scrolledY) {
        float translation = Math.max(scrolledY, maxTranslation);
        header.setTranslationY(translation);
        if (animatorBuilder != null) {
            float ratio = maxTranslation == 0 ? 0f : Math.min(1f, translation / maxTranslation);
            animatorBuilder.animateOnScroll(ratio);
        }
    }
}
