/*
 * Extends ViewFlipper with separate incoming and outgoing animations for forward and backward
 * moves, and can switch children without any animation. The four animations come from the
 * ExtendedViewAnimator XML attributes or from the setters, and they are kept only in this class's
 * fields. They reach the superclass inside internalSetDisplayedChild, just before each change of
 * child, so the pair used always matches the direction of that move. Detaching from the window is
 * also guarded against the exception the superclass can throw.
 */
package hell.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.tellalio.android.argus.R;

/**
 * This class is same as ViewFlipper, but has been changed to support the
 * following functionality: - backward motion of views - fade out slide in
 * 
 */

public class ExtendedViewFlipper extends ViewFlipper {
	/**
	 * Null in any of these fields means moves in that direction run without that animation.
	 */
	protected Animation mAnimationNextForOutView;
	protected Animation mAnimationNextForInView;
	protected Animation mAnimationPrevForOutView;
	protected Animation mAnimationPrevForInView;

	public ExtendedViewFlipper(Context aContext) {
		super(aContext);
		mAnimationNextForOutView = null;
		mAnimationNextForInView = null;
		mAnimationPrevForOutView = null;
		mAnimationPrevForInView = null;
	}

	public ExtendedViewFlipper(Context aContext, AttributeSet aAttributes) {
		super(aContext, aAttributes);

		// Attributes are null when the view is built from code, leaving all animations null.
		if (null != aAttributes) {
            TypedArray ta = getContext().obtainStyledAttributes(aAttributes, R.styleable.ExtendedViewAnimator, 0, 0);
            
			// A resource id of 0 is the default for an absent attribute, so only the attributes
			// that are actually set load an animation.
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
			
			// TypedArray instances are pooled by the framework, so recycle is called once all four
			// ids are read.
			ta.recycle();
		}
	}

	/*
	 * FIX FOR A BUG INSIDE ANDROID: this method may throw exception because
	 * callbacks have a bug implemented (they don't check for cases when the
	 * view is detached from window and still have callback called) -> we should
	 * add try-catch block inside the override
	 */
	@Override
	protected void onDetachedFromWindow() {
		try {
			super.onDetachedFromWindow();
		} catch (IllegalArgumentException e) {
			/*
			 * Sometimes the receiver isn't registered when we try to stop it,
			 * so the flipping is stopped explicitly instead.
			 */
			try {
				// Any Throwable from this fallback is logged rather than rethrown, so detaching
				// from the window never propagates an error.
				super.stopFlipping();
			} catch (Throwable t2) {
				Log.w(getClass().getName(), "Android API bug", t2);
			}
		}
	}

	/**
	 * Stores the animation for both directions and does not pass it to the superclass; it takes
	 * effect at the next switch, and a later setOutNextAnimation or setOutPrevAnimation can still
	 * override one direction.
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
	 * ViewAnimator wraps an index past the last child back to 0, so from the last child this moves
	 * to the first while still using the forward animations.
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
	 * Picks the direction by comparing indices: at child 1, a target of 3 uses the next
	 * animations, while a target of 0 or 1 uses the prev animations, since an equal index also
	 * falls into the else branch.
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
	 * The animations must be set before super.setDisplayedChild, because the superclass plays its
	 * current in and out animations during the switch; passing null clears whatever a previous
	 * switch left behind.
	 */
	private void internalSetDisplayedChild(int aGoToChildIndex, Animation aInAnimation, Animation aOutAnimation){
		super.setOutAnimation(aOutAnimation);
		super.setInAnimation(aInAnimation);
		super.setDisplayedChild(aGoToChildIndex);
	}
}
