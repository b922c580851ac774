/*
 * Extends ViewSwitcher so that forward and backward moves each use their own incoming and outgoing
 * animations, and a switch can also run without animation. Animations come from the
 * ExtendedViewAnimator attributes or from the setters and are held in fields.
 * internalSetDisplayedChild pushes the chosen pair to the superclass right before changing the
 * child.
 */
package hell.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewSwitcher;

import com.tellalio.android.argus.R;

/**
 * This class is same as ViewSwitcher, but has been changed to support the
 * following functionality: - backward motion of views - fade out slide in
 * 
 */

public class ExtendedViewSwitcher extends ViewSwitcher {
	/**
	 * A null field means moves in that direction show no animation for that view.
	 */
	protected Animation mAnimationNextForOutView;
	protected Animation mAnimationNextForInView;
	protected Animation mAnimationPrevForOutView;
	protected Animation mAnimationPrevForInView;

	public ExtendedViewSwitcher(Context aContext) {
		super(aContext);
		mAnimationNextForOutView = null;
		mAnimationNextForInView = null;
		mAnimationPrevForOutView = null;
		mAnimationPrevForInView = null;
	}

	public ExtendedViewSwitcher(Context aContext, AttributeSet aAttributes) {
		super(aContext, aAttributes);

		// In the layout editor the attributes are skipped, so no animations load there and every
		// switch runs unanimated.
		if (null != aAttributes && !isInEditMode()) {
            TypedArray ta = getContext().obtainStyledAttributes(aAttributes, R.styleable.ExtendedViewAnimator, 0, 0);
            
			// getResourceId returns 0 for an attribute that is not set, and the checks below then
			// leave that field null.
			int inNextAnim = ta
					.getResourceId(
							0,
							0);
			int outNextAnim = ta.getResourceId(
					1, 0);
			int inPrevAnim = ta.getResourceId(
					2, 0);
			int outPrevAnim = ta.getResourceId(
					3, 0);

			if (0 != inNextAnim) {
				mAnimationNextForInView = AnimationUtils.loadAnimation(
						aContext, inNextAnim);
			}

			if (0 != outNextAnim) {
				mAnimationNextForOutView = AnimationUtils.loadAnimation(
						aContext, outNextAnim);
			}

			if (0 != inPrevAnim) {
				mAnimationPrevForInView = AnimationUtils.loadAnimation(
						aContext, inPrevAnim);
			}

			if (0 != outPrevAnim) {
				mAnimationPrevForOutView = AnimationUtils.loadAnimation(
						aContext, outPrevAnim);
			}
			
			// Recycled after the last read because the framework pools TypedArray objects.
			ta.recycle();
		}
	}

	/**
	 * Sets both directions at once without calling super; the value is applied only at the next
	 * switch.
	 */
	@Override
	public void setOutAnimation(Animation aAnimationForOutgoingView) {
		mAnimationPrevForOutView = aAnimationForOutgoingView;
		mAnimationNextForOutView = aAnimationForOutgoingView;
	}

	@Override
	public void setInAnimation(Animation aAnimationForIncomingView) {
		mAnimationPrevForInView = aAnimationForIncomingView;
		mAnimationNextForInView = aAnimationForIncomingView;
	}

	public void setInNextAnimation(
			Animation aAnimationForIncomingViewWhileGointToNextView) {
		mAnimationNextForInView = aAnimationForIncomingViewWhileGointToNextView;
	}

	public void setOutNextAnimation(
			Animation aAnimationForOutgoingViewWhileGointToNextView) {
		mAnimationNextForOutView = aAnimationForOutgoingViewWhileGointToNextView;
	}

	public void setInPrevAnimation(
			Animation aAnimationForIncomingViewWhileGointToPrevView) {
		mAnimationPrevForInView = aAnimationForIncomingViewWhileGointToPrevView;
	}

	public void setOutPrevAnimation(
			Animation aAnimationForOutgoingViewWhileGointToPrevView) {
		mAnimationPrevForOutView = aAnimationForOutgoingViewWhileGointToPrevView;
	}

	@Override
	public void showNext() {
		showNext(true);
	}

	/**
	 * Index one past the current child; ViewAnimator wraps an out-of-range index, so with two
	 * children, going next from child 1 lands on 0 with the forward animations.
	 */
	public void showNext(boolean aAnimated) {
		internalSetDisplayedChild(getDisplayedChild() + 1, aAnimated ? mAnimationNextForInView :  null,
				aAnimated ? mAnimationNextForOutView : null);
	}

	@Override
	public void showPrevious() {
		showPrevious(true);
	}

	public void showPrevious(boolean aAnimated) {
		internalSetDisplayedChild(getDisplayedChild() - 1, aAnimated ? mAnimationPrevForInView : null,
				aAnimated ? mAnimationPrevForOutView: null);
	}
	
	@Override
	public void setDisplayedChild(int aGoToChildIndex) {
		setDisplayedChild(aGoToChildIndex, true);
	}

	/**
	 * Direction comes from comparing indices: going from 0 to 1 uses next, while going from 1 to
	 * 0, or to the same index, uses prev.
	 */
	public void setDisplayedChild(int aGoToChildIndex, boolean aAnimated) {
		int disp = getDisplayedChild();
		
		Animation in = null;
		Animation out = null;

		if (aAnimated) {
			if (disp < aGoToChildIndex) {
				in = mAnimationNextForInView;
				out = mAnimationNextForOutView;
			} else {
				in = mAnimationPrevForInView;
				out = mAnimationPrevForOutView;
			}
		}

		internalSetDisplayedChild(aGoToChildIndex, in, out);
	}

	/**
	 * Setting the animations first matters because the superclass applies whatever in and out
	 * animations it holds when the displayed child changes.
	 */
	private void internalSetDisplayedChild(int aGoToChildIndex, Animation aInAnimation, Animation aOutAnimation){
		super.setOutAnimation(aOutAnimation);
		super.setInAnimation(aInAnimation);
		super.setDisplayedChild(aGoToChildIndex);
	}
}
