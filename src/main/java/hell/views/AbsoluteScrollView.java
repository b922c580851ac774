package hell.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.FocusFinder;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.AnimationUtils;
import android.widget.EdgeEffect;
import android.widget.OverScroller;

import com.tellalio.android.argus.R;

import hell.views.save_states.AbsoluteScrollViewSavedState;

import java.lang.ref.WeakReference;

public class AbsoluteScrollView extends ViewGroup {



    // ------------------------------------------------------------------------------------------------------------------
    // interfaces
    // ------------------------------------------------------------------------------------------------------------------

    public static interface OnScrollChangeListener {
        void onScrollChanged(AbsoluteScrollView aScrollView, int aX, int aY);
    }



    // ------------------------------------------------------------------------------------------------------------------
    // classes
    // ------------------------------------------------------------------------------------------------------------------

    public static class LayoutParams extends ViewGroup.LayoutParams {
        /**
         * Position of the child inside the scroll content, in pixels, before scrolling;
         * onLayoutChildren uses it as the child's left/top inside this view.
         */
        public int x;
        public int y;

        public LayoutParams(Context aContext, AttributeSet aAttrs) {
            super(aContext, aAttrs);

            TypedArray theArray = aContext.obtainStyledAttributes(aAttrs, R.styleable.AbsoluteScrollViewLayout);
            // Styleable index 0 is x and index 1 is y; a missing attribute gives 0.
            x = theArray.getDimensionPixelOffset(0, 0);
            y = theArray.getDimensionPixelOffset(1, 0);
            theArray.recycle();
        }

        /**
         Creates a new set of layout parameters with the specified width, height, and location.

         @param aX      the X location of the child
         @param aY      the Y location of the child
         @param aWidth  the width, either MATCH_PARENT, WRAP_CONTENT or a fixed size in pixels
         @param aHeight the height, either MATCH_PARENT, WRAP_CONTENT or a fixed size in pixels
         */
        public LayoutParams(int aX, int aY, int aWidth, int aHeight) {
            super(aWidth, aHeight);

            this.x = aX;
            this.y = aY;
        }

        /**
         Copy constructor.

         @param aSource <code>LayoutParams</code> to copy from
         */
        public LayoutParams(ViewGroup.LayoutParams aSource) {
            super(aSource);

            if (aSource instanceof LayoutParams) {
                this.x = ((LayoutParams) aSource).x;
                this.y = ((LayoutParams) aSource).y;
            } else {
                this.x = 0;
                this.y = 0;
            }
        }
    }



    // ------------------------------------------------------------------------------------------------------------------
    // constants
    // ------------------------------------------------------------------------------------------------------------------

    private static final String LOG_TAG = "AbsoluteScrollView";

    protected static final int ANIMATED_SCROLL_GAP = 250;
    protected static final int ACTIVE_POINTER_INVALID_POINTER = -1;

    protected static final int GLOWS_COUNT = 4;
    protected static final int GLOW_INDEX_TOP = 0;
    protected static final int GLOW_INDEX_LEFT = 1;
    protected static final int GLOW_INDEX_RIGHT = 2;
    protected static final int GLOW_INDEX_BOTTOM = 3;



    // ------------------------------------------------------------------------------------------------------------------
    // attributes
    // ------------------------------------------------------------------------------------------------------------------

    protected int mActivePointerId = ACTIVE_POINTER_INVALID_POINTER;

    protected final Point mLastMotion = new Point();

    protected int mTouchSlop;
    protected int mMinimumVelocity;
    protected int mMaximumVelocity;
    protected int mOverScrollDistance;
    protected int mOverFlingDistance;

    private final Rect mTempRect = new Rect();

    private float mScrollFactor;

    protected Size mScrollSize;

    private boolean mVerticalScrollEnabled;
    private boolean mHorizontalScrollEnabled;

    // state
    protected boolean mIsLayoutDirty = true;
    protected boolean mIsBeingDragged = false;

    protected boolean mSmoothScrollingEnabled = true;
    protected boolean mNotifyOnScrollChangeListenerEnabled = true;

    // saved state
    protected BaseSavedState mSavedState;

    // helpers
    protected OverScroller       mScroller;
    protected VelocityTracker    mVelocityTracker;
    private EdgeEffect[]         mEdgeGlowEffect;
    protected long               mLastScroll;

    private WeakReference<OnScrollChangeListener> mWeakOnScrollChangeListener;



    // ------------------------------------------------------------------------------------------------------------------
    // construction, initialization and cleaning
    // ------------------------------------------------------------------------------------------------------------------

    /**
     * Constructor used in Java code.
     *
     * @param aContext the context in which it works
     */
    public AbsoluteScrollView(Context aContext) {
        this(aContext, null);
    }



    /**
     * Constructor used when inflating from xml.
     *
     * @param aContext      the context in which it works
     * @param aAttributeSet the attributes defined in the xml
     */
    public AbsoluteScrollView(Context aContext, AttributeSet aAttributeSet) {
        this(aContext, aAttributeSet, R.attr.scrollViewStyle);
    }



    /**
     * Constructor with a default style attribute.
     *
     * @param aContext      the context in which it works
     * @param aAttributeSet the attributes defined in the xml
     * @param aDefStyleAttr the style of the widget
     */
    public AbsoluteScrollView(Context aContext, AttributeSet aAttributeSet, int aDefStyleAttr) {
        super(aContext, aAttributeSet, aDefStyleAttr);

        // read xml attributes
        TypedArray theTypeArray = aContext.obtainStyledAttributes(aAttributeSet, R.styleable.AbsoluteScrollView);
        // Styleable index 1 holds the width and index 0 the height; a missing attribute gives 0,
        // which means no scroll range on that axis.
        int virtualWidth = theTypeArray.getDimensionPixelOffset(1, 0);
        int virtualHeight = theTypeArray.getDimensionPixelOffset(0, 0);
        theTypeArray.recycle();

        // initialization and configuration
        initScrollView();

        // set content virtual size
        setScrollSize(new Size(virtualWidth, virtualHeight));
    }



    // ------------------------------------------------------------------------------------------------------------------
    // methods
    // ------------------------------------------------------------------------------------------------------------------

    @Override
    public boolean shouldDelayChildPressedState() {
        // Press feedback on children is delayed because a touch in this view may turn into a
        // scroll.
        return true;
    }



    /**
     Enabled or disabled the horizontal scroll of the view. When disabled the view can't be scrolled horizontally.

     @param aHorizontalScrollEnabled whether the horizontal scroll is enabled or not
     */
    public void setHorizontalScrollEnabled(boolean aHorizontalScrollEnabled) {
        mHorizontalScrollEnabled = aHorizontalScrollEnabled;
    }



    /**
     Gets whether the horizontal scroll of the view is enabled or not.

     @return the state of the horizontal scroll <code>true</code> if it's enabled, <code>false</code> if not
     */
    public boolean isHorizontalScrollEnabled() {
        return mHorizontalScrollEnabled;
    }



    /**
     Enabled or disabled the vertical scroll of the view. When disabled the view can't be scrolled vertically.

     @param aVerticalScrollEnabled whether the vertical scroll is enabled or not
     */
    public void setVerticalScrollEnabled(boolean aVerticalScrollEnabled) {
        mVerticalScrollEnabled = aVerticalScrollEnabled;
    }



    /**
     Gets whether the vertical scroll of the view is enabled or not.

     @return the state of the vertical scroll <code>true</code> if it's enabled, <code>false</code> if not
     */
    public boolean isVerticalScrollEnabled() {
        return mVerticalScrollEnabled;
    }



    /**
     Gets the size of the infinite view represented by the scroll view.

     @return the size of the infinite view
     */
    public Size getScrollSize() {
        return mScrollSize;
    }



    /**
     Sets the size of the infinite view represented by the scroll view.

     @param aWidth  the width of the infinite view
     @param aHeight the height of the infinite view
     */
    public void setScrollSize(int aWidth, int aHeight) {
        mScrollSize = new Size(aWidth, aHeight);
    }



    /**
     Sets the size of the infinite view represented by the scroll view.

     @param aScrollSize the size of the infinite view
     */
    public void setScrollSize(Size aScrollSize) {
        // The size is copied, so later changes to the caller's object do not affect the range;
        // null means Size.EMPTY.
        mScrollSize = (aScrollSize != null) ? new Size(aScrollSize) : Size.EMPTY;
    }



    /**
     Returns the strength of the top fading edge, zero when the view can't be scrolled vertically.
     */
    @Override
    protected float getTopFadingEdgeStrength() {
        if (!canScrollVertically()) {
            return 0.0f;
        }

        int length = getVerticalFadingEdgeLength();

        return (getScrollY() < length) ? (getScrollY() / (float) length) : 1.0f;
    }



    /**
     Returns the strength of the bottom fading edge, zero when the view can't be scrolled vertically.
     */
    @Override
    protected float getBottomFadingEdgeStrength() {
        if (!canScrollVertically()) {
            return 0.0f;
        }

        int length = getVerticalFadingEdgeLength();

        int bottomEdge = getHeight() - getPaddingBottom();
        // The distance to the bottom uses only the last child's bottom, not the whole scroll size;
        // with no children it falls back to the view height.
        int bottomDistance = ((getChildCount() > 0) ? getChildAt(getChildCount() - 1).getBottom() : getHeight()) - getScrollY() - bottomEdge;

        return (bottomDistance < length) ? (bottomDistance / (float) length) : 1.0f;
    }



    /**
     Returns the strength of the left fading edge, zero when the view can't be scrolled horizontally.
     */
    @Override
    protected float getLeftFadingEdgeStrength() {
        if (!canScrollHorizontally()) {
            return 0.0f;
        }

        int length = getHorizontalFadingEdgeLength();

        return (getScrollX() < length) ? (getScrollX() / (float) length) : 1.0f;
    }



    /**
     Returns the strength of the right fading edge, zero when the view can't be scrolled horizontally.
     */
    @Override
    protected float getRightFadingEdgeStrength() {
        if (!canScrollHorizontally()) {
            return 0.0f;
        }

        int length = getHorizontalFadingEdgeLength();

        int rightEdge = getWidth() - getPaddingRight();
        int rightDistance = ((getChildCount() > 0) ? getChildAt(getChildCount() - 1).getRight() : getWidth()) - getScrollX() - rightEdge;

        return (rightDistance < length) ? (rightDistance / (float) length) : 1.0f;
    }



    /**
     Initializes the <code>ScrollView</code> to its defaults.
     */
    private void initScrollView() {
        // Set before any other setup so that the range methods, which the framework may call
        // during construction, never see a null size.
        mScrollSize = Size.EMPTY;
        mScroller = new OverScroller(getContext());
        setFocusable(true);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        setWillNotDraw(false);
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        mOverScrollDistance = configuration.getScaledOverscrollDistance();
        mOverFlingDistance = configuration.getScaledOverflingDistance();
    }



    /**
     Gets a scale factor that determines the distance the view should scroll vertically in response to
     {@link MotionEvent#ACTION_SCROLL}.

     @return the vertical scroll factor
     */
    @Override
    protected float getVerticalScrollFactor() {
        // The factor is resolved once from the theme's list item height and cached. A theme
        // without that attribute throws, and a dimension that resolves to 0 is resolved again on
        // every call.
        if (mScrollFactor == 0) {
            TypedValue outValue = new TypedValue();
            int resId = Resources.getSystem().getIdentifier("listPreferredItemHeight", "attr", "android");
            if (!getContext().getTheme().resolveAttribute(resId, outValue, true)) {
                throw new IllegalStateException("Expected theme to define listPreferredItemHeight.");
            }

            mScrollFactor = outValue.getDimension(getContext().getResources().getDisplayMetrics());
        }

        return mScrollFactor;
    }



    /**
     Gets a scale factor that determines the distance the view should scroll horizontally in response to
     {@link MotionEvent#ACTION_SCROLL}.

     @return the horizontal scroll factor
     */
    @Override
    protected float getHorizontalScrollFactor() {
        if (mScrollFactor == 0) {
            TypedValue outValue = new TypedValue();
            int resId = Resources.getSystem().getIdentifier("listPreferredItemHeight", "attr", "android");
            if (!getContext().getTheme().resolveAttribute(resId, outValue, true)) {
                throw new IllegalStateException("Expected theme to define listPreferredItemHeight.");
            }

            mScrollFactor = outValue.getDimension(getContext().getResources().getDisplayMetrics());
        }

        return mScrollFactor;
    }



    /**
     Returns whether this <code>View</code> can be scrolled vertically.

     @return <code>true</code> if this <code>View</code> can be scrolled vertically
     */
    protected boolean canScrollVertically() {
        return isVerticalScrollEnabled() && (computeVerticalScrollRange() > 0);
    }



    /**
     Returns whether this <code>View</code> can be scrolled horizontally.

     @return <code>true</code> if this <code>View</code> can be scrolled horizontally
     */
    protected boolean canScrollHorizontally() {
        return isHorizontalScrollEnabled() && (computeHorizontalScrollRange() > 0);
    }



    /**
     Returns whether the smooth scrolling is enabled or not.

     @return <code>true</code> if the smooth scrolling is enabled, <code>false</code> if not
     */
    public boolean isSmoothScrollingEnabled() {
        return mSmoothScrollingEnabled;
    }



    /**
     Enables and disables the smooth scrolling option.

     @param aSmoothScrollingEnabled <code>true</code> if the smooth scrolling to be enabled, <code>false</code> if not
     */
    public void setSmoothScrollingEnabled(boolean aSmoothScrollingEnabled) {
        mSmoothScrollingEnabled = aSmoothScrollingEnabled;
    }



    @Override
    protected void onMeasure(int aWidthMeasureSpec, int aHeightMeasureSpec) {
        super.onMeasure(aWidthMeasureSpec, aHeightMeasureSpec);

        onMeasureChildren(aWidthMeasureSpec, aHeightMeasureSpec);
    }



    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(0, 0, 0, 0);
    }



    @Override
    public LayoutParams generateLayoutParams(AttributeSet aAttrs) {
        return new LayoutParams(getContext(), aAttrs);
    }



    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams aLayoutParameters) {
        // Converted params keep only width and height; any position is reset to 0,0.
        return new LayoutParams(0, 0, aLayoutParameters.width, aLayoutParameters.height);
    }



    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams aLayoutParameters) {
        return aLayoutParameters instanceof LayoutParams;
    }



    /**
     * MATCH_PARENT follows the parent, minus padding, and a fixed size is measured exactly.
     * WRAP_CONTENT is measured UNSPECIFIED, so the child picks its own size.
     */
    protected int computeChildMeasureSpecs(int aChildSize, int aParentMeasureSpec, int aViewPadding) {
        return ((aChildSize == ViewGroup.LayoutParams.MATCH_PARENT) || (aChildSize >= 0))
                ? getChildMeasureSpec(aParentMeasureSpec, aViewPadding, aChildSize)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    }



    /**
     * Children are measured only when both parent specs are bounded. Under an UNSPECIFIED parent
     * they keep their previous measured sizes, or 0 if never measured.
     */
    protected void onMeasureChildren(int aWidthMeasureSpec, int aHeightMeasureSpec) {
        final int theHeightMode = MeasureSpec.getMode(aHeightMeasureSpec);
        final int theWidthMode = MeasureSpec.getMode(aWidthMeasureSpec);

        if ((theHeightMode == MeasureSpec.UNSPECIFIED) || (theWidthMode == MeasureSpec.UNSPECIFIED)) {
            // Skip measure if one of the parent's dimensions is unspecified
            return;
        }

        final int theChildCount = getChildCount();
        for (int i = 0; i < theChildCount; ++i) {
            final View theChild = getChildAt(i);
            // Assumes every child carries this class's LayoutParams, which the
            // generateLayoutParams overrides make sure of for added children.
            final AbsoluteScrollView.LayoutParams theLayoutParameters = (AbsoluteScrollView.LayoutParams) theChild.getLayoutParams();

            int theChildWidth = computeChildMeasureSpecs(theLayoutParameters.width, aWidthMeasureSpec, getPaddingLeft() + getPaddingRight());
            int theChildHeight = computeChildMeasureSpecs(theLayoutParameters.height, aHeightMeasureSpec, getPaddingTop() + getPaddingBottom());
            theChild.measure(theChildWidth, theChildHeight);
        }
    }



    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent aEvent) {
        // Keys go to the focused child first; only unhandled keys scroll this view.
        return super.dispatchKeyEvent(aEvent) || executeKeyEvent(aEvent);
    }



    /**
     * You can call this function yourself to have the scroll view perform scrolling from a key event, just as if the event had been
     * delivered first to it. The return value indicates whether the key event was used.
     *
     * @param aKeyEvent the key event to execute
     * @return true if the event was handled, false otherwise
     */
    public boolean executeKeyEvent(KeyEvent aKeyEvent) {
        boolean theResult = false;
        mTempRect.setEmpty();

        int theDirection = -1;
        switch (aKeyEvent.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                theDirection = View.FOCUS_LEFT;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                theDirection = View.FOCUS_RIGHT;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                theDirection = View.FOCUS_UP;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                theDirection = View.FOCUS_DOWN;
                break;
            default:
                break;
        }

        // With no scrollable axis, D-pad keys move focus to the next view in that direction. This
        // view is left out as a candidate, and the BACK key is ignored.
        if (!canScrollHorizontally() && !canScrollVertically()) {
            // disabled
            // if the scroller can't be scrolled horizontally or vertically the event will be send to next view in the focus control
            // view hierarchy
            if (isFocused() && (aKeyEvent.getKeyCode() != KeyEvent.KEYCODE_BACK) && (theDirection != -1)) {
                View theCurrentFocused = findFocus();
                if (theCurrentFocused == this) {
                    theCurrentFocused = null;
                }

                // find the next focusable view
                View theNextFocus = FocusFinder.getInstance().findNextFocus(this, theCurrentFocused, theDirection);

                // if a focusable view was found, request focus on it
                theResult = (theNextFocus != null) && (theNextFocus != this) && theNextFocus.requestFocus(theDirection);
            }
        } else if (aKeyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            // if the key is supported then the scroll is executed
            if (theDirection != -1) {
                if (!aKeyEvent.isAltPressed()) {
                    theResult = arrowScroll(theDirection);
                } else {
                    theResult = fullScroll(theDirection);
                }
            } else if (aKeyEvent.getKeyCode() == KeyEvent.KEYCODE_SPACE) {
                // page up and page down are not supported but space key has a similar effect
                pageScroll(aKeyEvent.isShiftPressed() ? View.FOCUS_UP : View.FOCUS_DOWN);
            }
        }

        return theResult;
    }



    /**
     * The velocity tracker is dropped when a child claims the gesture, since this view will no
     * longer see its moves.
     */
    @Override
    public void requestDisallowInterceptTouchEvent(boolean aDisallowIntercept) {
        if (aDisallowIntercept) {
            recycleVelocityTracker();
        }
        super.requestDisallowInterceptTouchEvent(aDisallowIntercept);
    }



    @Override
    public boolean onInterceptTouchEvent(MotionEvent aMotionEvent) {
        /*
         * This method JUST determines whether we want to intercept the motion. If we return
         * true, onMotionEvent will be called and we do the actual scrolling there.
         */

        /*
        * Shortcut the most recurring case: the user is in the dragging
        * state and he is moving his finger.  We want to intercept this
        * motion.
        */
        final int theAction = aMotionEvent.getAction();
        // While a drag is under way, moves are stolen at once without any bookkeeping.
        if ((theAction == MotionEvent.ACTION_MOVE) && (mIsBeingDragged)) {
            return true;
        }

        boolean theResult = false;

        // With both axes disabled, nothing is intercepted and the children get every event.
        if (isVerticalScrollEnabled() || isHorizontalScrollEnabled()) {
            /*
             * Always take care of the touch gesture being complete.
             */
            switch (theAction & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    /*
                     * Remember location of down touch.
                     * ACTION_DOWN always refers to pointer index 0.
                     */
                    final int x = (int) aMotionEvent.getX();
                    final int y = (int) aMotionEvent.getY();
                    mLastMotion.x = x;
                    mLastMotion.y = y;
                    mActivePointerId = aMotionEvent.getPointerId(0);

                    initOrResetVelocityTracker();
                    addMovementToVelocityTracker(aMotionEvent);

                    /*
                     * If being flinged and user touches the screen, initiate drag; otherwise don't.  mScroller.isFinished should be
                     * false when being flinged.
                     */
                    mIsBeingDragged = !mScroller.isFinished();
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    /*
                     * mIsBeingDragged == false, otherwise the shortcut would have caught it. Check whether the user has moved far
                     * enough from his original down touch.
                     */

                    /*
                    * Locally do absolute value.
                    * mLastMotion is set to x/y of the down event.
                    */
                    final int activePointerId = mActivePointerId;
                    // Stays invalid when the down was not seen here, and then the move is ignored.
                    if (activePointerId != ACTIVE_POINTER_INVALID_POINTER) {
                        final int pointerIndex = aMotionEvent.findPointerIndex(activePointerId);
                        if (pointerIndex == -1) {
                            final String errorMessage = "AbsoluteScrollView Invalid pointerId=" + activePointerId + " in onInterceptTouchEvent";
                            Log.e(LOG_TAG, errorMessage, new RuntimeException(errorMessage));
                            break;
                        }

                        final int x = (int) aMotionEvent.getX(pointerIndex);
                        final int y = (int) aMotionEvent.getY(pointerIndex);
                        final int xDiff = Math.abs(x - mLastMotion.x);
                        final int yDiff = Math.abs(y - mLastMotion.y);
                        // The slop is tested only on an axis that can scroll, so a sideways move
                        // on a vertical-only view is left to the children.
                        if (((canScrollHorizontally()) && (xDiff > mTouchSlop)) || ((canScrollVertically()) && (yDiff > mTouchSlop))) {
                            mIsBeingDragged = true;
                            mLastMotion.x = x;
                            mLastMotion.y = y;
                            initVelocityTrackerIfNotExists();
                            addMovementToVelocityTracker(aMotionEvent);
                            final ViewParent parent = getParent();
                            if (parent != null) {
                                // Once dragging, ancestors must not take the gesture back from
                                // this view.
                                parent.requestDisallowInterceptTouchEvent(true);
                            }
                        }
                    }
                    break;
                }

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    /* Release the drag */
                    mIsBeingDragged = false;
                    mActivePointerId = ACTIVE_POINTER_INVALID_POINTER;

                    recycleVelocityTracker();
                    // A release from an overscrolled position animates back into 0..range.
                    if (mScroller.springBack(getScrollX(), getScrollY(), 0, computeHorizontalScrollRange(), 0, computeVerticalScrollRange())) {
                        postInvalidateOnAnimation();
                    }
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    onSecondaryPointerUp(aMotionEvent);
                    break;

                default:
                    break;
            }

            /*
             * The only time we want to intercept motion events is if we are in the drag mode.
             */
            theResult = mIsBeingDragged;
        }

        return theResult;
    }



    /**
     * Removes the slop from the first movement so the content does not jump by the slop distance
     * once dragging starts. Example: slop 8 and delta 20 give 12; delta -5 gives 0 and leaves
     * dragging off.
     */
    private int onTouchEventFixDeltaWithTouchSlop(int aDelta) {
        int theReturn = 0;

        if (Math.abs(aDelta) > mTouchSlop) {
            mIsBeingDragged = true;
            theReturn = (aDelta > 0) ? (aDelta - mTouchSlop) : (aDelta + mTouchSlop);
        }

        return theReturn;
    }



    /**
     * The pulling effect takes a pull toward negative positions and the release effect one beyond
     * aVirtualRange; each pull relaxes the opposite glow. The pull amount is the delta as a
     * fraction of the visible size, so 100 px on a 1000 px view pulls 0.1.
     */
    private void handleTouchEventGlowEffect(int aOldValue, int aDelta, int aVirtualRange, int aRealRange, EdgeEffect aPullingEffect, EdgeEffect aReleaseEffect) {
        final int thePulledTo = aOldValue + aDelta;
        if (thePulledTo < 0) {
            // aDelta is negative here, so the pull passed to the leading-edge effect is negative
            // as well.
            aPullingEffect.onPull((float) aDelta / aRealRange);
            if (!aReleaseEffect.isFinished()) {
                aReleaseEffect.onRelease();
            }
        } else if (thePulledTo > aVirtualRange) {
            aReleaseEffect.onPull((float) aDelta / aRealRange);
            if (!aPullingEffect.isFinished()) {
                aPullingEffect.onRelease();
            }
        }

        // Keeps frames coming while either glow is still animating.
        if ((aPullingEffect != null) && (!aPullingEffect.isFinished() || !aReleaseEffect.isFinished())) {
            postInvalidateOnAnimation();
        }
    }



    @Override
    public boolean onTouchEvent(@NonNull MotionEvent aMotionEvent) {
        initVelocityTrackerIfNotExists();
        addMovementToVelocityTracker(aMotionEvent);

        final int theAction = aMotionEvent.getAction();

        switch (theAction & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                if (getChildCount() == 0) {
                    return false;
                }

                mIsBeingDragged = !mScroller.isFinished();
                if (mIsBeingDragged) {
                    final ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                }

                // If being flinged and user touches, stop the fling. isFinished will be false if being flinged.
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }

                // Remember where the motion event started
                mLastMotion.x = (int) aMotionEvent.getX();
                mLastMotion.y = (int) aMotionEvent.getY();
                mActivePointerId = aMotionEvent.getPointerId(0);
                break;
            }

            case MotionEvent.ACTION_MOVE:
                final int activePointerIndex = aMotionEvent.findPointerIndex(mActivePointerId);
                if (activePointerIndex == -1) {
                    final String errorMessage = "AbsoluteScrollView: Invalid pointerId=" + mActivePointerId + " in onTouchEvent";
                    Log.e(LOG_TAG, errorMessage, new RuntimeException(errorMessage));
                    break;
                }

                final int x = (int) aMotionEvent.getX(activePointerIndex);
                final int y = (int) aMotionEvent.getY(activePointerIndex);
                // Deltas are last minus current, so moving the finger up or left gives a positive
                // delta and increases the scroll position.
                int deltaX = mLastMotion.x - x;
                int deltaY = mLastMotion.y - y;

                // The first move past the slop starts the drag here too, because
                // onInterceptTouchEvent may never have seen the gesture, for example when no child
                // consumed ACTION_DOWN.
                if (!mIsBeingDragged) {
                    // make sure the parent doesn't intercept the gesture
                    final ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }

                    // Apply the touch slop to the deltas
                    deltaX = (canScrollHorizontally()) ? onTouchEventFixDeltaWithTouchSlop(deltaX) : 0;
                    deltaY = (canScrollVertically()) ? onTouchEventFixDeltaWithTouchSlop(deltaY) : 0;
                }

                if (mIsBeingDragged) {
                    // Scroll to follow the motion event
                    mLastMotion.x = x;
                    mLastMotion.y = y;

                    final int oldX = getScrollX();
                    final int oldY = getScrollY();
                    final int range = computeHorizontalScrollRange();
                    final int verticalRange = computeVerticalScrollRange();
                    final int overScrollX = canScrollHorizontally() ? mOverScrollDistance : 0;
                    final int overScrollY = canScrollVertically() ? mOverScrollDistance : 0;

                    final int overScrollMode = getOverScrollMode();
                    final boolean canOverScrollRight = (overScrollMode == OVER_SCROLL_ALWAYS) || ((overScrollMode == OVER_SCROLL_IF_CONTENT_SCROLLS) && (canScrollHorizontally()));

                    final boolean canOverScrollBottom = (overScrollMode == OVER_SCROLL_ALWAYS) || ((overScrollMode == OVER_SCROLL_IF_CONTENT_SCROLLS) && (canScrollVertically()));

                    // The range plus mOverScrollDistance is passed as the limit, so a drag can
                    // pull past the edges by at most that distance.
                    if (overScrollBy(deltaX, deltaY, getScrollX(), getScrollY(), range, verticalRange, overScrollX, overScrollY, true)) {
                        // Break our velocity if we hit a scroll barrier.
                        clearVelocityTracker();
                    }

                    // The glow effects array is used without a null check; it exists once
                    // setOverScrollMode has been called with a mode other than OVER_SCROLL_NEVER.
                    if (canOverScrollRight) {
                        handleTouchEventGlowEffect(oldX, deltaX, range, getWidth(), mEdgeGlowEffect[GLOW_INDEX_LEFT], mEdgeGlowEffect[GLOW_INDEX_RIGHT]);
                    }

                    if (canOverScrollBottom) {
                        handleTouchEventGlowEffect(oldY, deltaY, verticalRange, getHeight(), mEdgeGlowEffect[GLOW_INDEX_TOP], mEdgeGlowEffect[GLOW_INDEX_BOTTOM]);
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                if (mIsBeingDragged) {
                    final VelocityTracker velocityTracker = mVelocityTracker;
                    // Velocity is in pixels per second, capped at the system's maximum fling
                    // velocity.
                    velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);

                    final boolean canScrollHorizontally = canScrollHorizontally();
                    final boolean canScrollVertical = canScrollVertically();

                    int initialVelocityX = (canScrollHorizontally) ? (int) velocityTracker.getXVelocity(mActivePointerId) : 0;
                    int initialVelocityY = (canScrollVertical) ? (int) velocityTracker.getYVelocity(mActivePointerId) : 0;
                    // A fling starts when either axis passes the minimum velocity; otherwise the
                    // position springs back from any overscroll.
                    if (((Math.abs(initialVelocityX) > mMinimumVelocity) || (Math.abs(initialVelocityY) > mMinimumVelocity))) {
                        // Velocities are negated because a finger moving right or down scrolls the
                        // content toward smaller positions.
                        fling(-initialVelocityX, -initialVelocityY);
                    } else if (mScroller.springBack(getScrollX(), getScrollY(), 0, computeHorizontalScrollRange(), 0, computeVerticalScrollRange())) {
                        postInvalidateOnAnimation();
                    }

                    // The pointer is reset before endDrag, which recycles the tracker, so a later
                    // ACTION_UP without a drag does not read a stale id.
                    mActivePointerId = ACTIVE_POINTER_INVALID_POINTER;
                    endDrag();
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                // A cancel ends the drag only if some axis can still scroll; otherwise
                // mIsBeingDragged stays set until the next ACTION_DOWN recomputes it.
                if (mIsBeingDragged && ((canScrollVertically()) || (canScrollHorizontally()))) {
                    if (mScroller.springBack(getScrollX(), getScrollY(), 0, computeHorizontalScrollRange(), 0, computeVerticalScrollRange())) {
                        postInvalidateOnAnimation();
                    }
                    mActivePointerId = ACTIVE_POINTER_INVALID_POINTER;
                    endDrag();
                }
                break;

            // A new finger becomes the active pointer, and its position becomes the reference, so
            // the content does not jump by the gap between the fingers.
            case MotionEvent.ACTION_POINTER_DOWN: {
                final int index = aMotionEvent.getActionIndex();
                mLastMotion.x = (int) aMotionEvent.getX(index);
                mLastMotion.y = (int) aMotionEvent.getY(index);
                mActivePointerId = aMotionEvent.getPointerId(index);
                break;
            }

            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(aMotionEvent);
                // Re-reads the position of the pointer that is active after the switch, which may
                // differ from the one that went up.
                mLastMotion.x = (int) aMotionEvent.getX(aMotionEvent.findPointerIndex(mActivePointerId));
                mLastMotion.y = (int) aMotionEvent.getY(aMotionEvent.findPointerIndex(mActivePointerId));
                break;

            default:
                break;
        }

        // Every event is claimed, except ACTION_DOWN with no children, so the rest of the gesture
        // keeps arriving here.
        return true;
    }



    /**
     * Parameters are in pixels. Returns true if the scroll position was clamped.
     */
    @Override
    protected boolean overScrollBy(int aDeltaX, int aDeltaY, int aScrollX, int aScrollY, int aVirtualRangeX, int aVirtualRangeY, int aOverScrollDistanceX, int aOverScrollDistanceY, boolean aIsTouchEvent) {
        final int theOverScrollMode = getOverScrollMode();
        final int theMaxScrollX = computeHorizontalScrollRange();
        final int theMaxScrollY = computeVerticalScrollRange();
        final boolean canOverScrollHorizontally = canScrollHorizontally();
        final boolean canOverScrollVertically = canScrollVertically();
        final boolean theHandleOverScrollHorizontally = (theOverScrollMode == OVER_SCROLL_ALWAYS) || ((theOverScrollMode == OVER_SCROLL_IF_CONTENT_SCROLLS) && canOverScrollHorizontally);
        final boolean theHandleOverScrollVertically = (theOverScrollMode == OVER_SCROLL_ALWAYS) || ((theOverScrollMode == OVER_SCROLL_IF_CONTENT_SCROLLS) && canOverScrollVertically);

        // The passed ranges are used as the clamp limits, while the clamp flags depend on the
        // view's own current range; a clamp on an axis with no range never reports as clamped.
        int theNewScrollX = aScrollX + aDeltaX;
        // With overscroll disabled for an axis, the limits collapse to 0..range on that axis.
        if (!theHandleOverScrollHorizontally) {
            aOverScrollDistanceX = 0;
        }

        int newScrollY = aScrollY + aDeltaY;
        if (!theHandleOverScrollVertically) {
            aOverScrollDistanceY = 0;
        }

        // Clamp values if at the limits and record
        final int theMinLeft = -aOverScrollDistanceX;
        final int theRight = aVirtualRangeX + aOverScrollDistanceX;
        final int theTop = -aOverScrollDistanceY;
        final int theBottom = aVirtualRangeY + aOverScrollDistanceY;

        boolean theClampedX = false;
        if (theNewScrollX > theRight) {
            theNewScrollX = theRight;
            theClampedX = (theMaxScrollX > 0);
        } else if (theNewScrollX < theMinLeft) {
            theNewScrollX = theMinLeft;
            theClampedX = (theMaxScrollX > 0);
        }

        boolean theClampedY = false;
        if (newScrollY > theBottom) {
            newScrollY = theBottom;
            theClampedY = (theMaxScrollY > 0);
        } else if (newScrollY < theTop) {
            newScrollY = theTop;
            theClampedY = (theMaxScrollY > 0);
        }

        onOverScrolled(theNewScrollX, newScrollY, theClampedX, theClampedY);

        // Callers use a true result to drop drag velocity, so movement pressed against a barrier
        // does not turn into a fling.
        return theClampedX || theClampedY;
    }



    /**
     * Reads the index of the lifting pointer from the action bits. If it was the active one,
     * pointer 0 or 1 takes over, and velocity is cleared so the swap does not read as a jump.
     */
    private void onSecondaryPointerUp(MotionEvent aMotionEvent) {
        final int pointerIndex = (aMotionEvent.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = aMotionEvent.getPointerId(pointerIndex);
        if (pointerId == mActivePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = (pointerIndex == 0) ? 1 : 0;
            mLastMotion.x = (int) aMotionEvent.getX(newPointerIndex);
            mLastMotion.y = (int) aMotionEvent.getY(newPointerIndex);
            mActivePointerId = aMotionEvent.getPointerId(newPointerIndex);
            clearVelocityTracker();
        }
    }



    @Override
    public boolean onGenericMotionEvent(MotionEvent aMotionEvent) {
        if ((aMotionEvent.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
            switch (aMotionEvent.getAction()) {
                case MotionEvent.ACTION_SCROLL:
                    // Scroll-wheel input is ignored while a touch drag is under way.
                    if (!mIsBeingDragged) {
                        final float theVerticalScroll = aMotionEvent.getAxisValue(MotionEvent.AXIS_VSCROLL);
                        final float theHorizontalScroll = aMotionEvent.getAxisValue(MotionEvent.AXIS_HSCROLL);
                        if ((theVerticalScroll != 0) || (theHorizontalScroll != 0)) {
                            // Wheel and trackpad values are scaled by one list item height per
                            // unit. The result is clamped to 0..range with no overscroll, and the
                            // event falls through when nothing moved.
                            final int theDeltaX = (int) (getHorizontalScrollFactor() * theHorizontalScroll);
                            final int theDeltaY = (int) (getVerticalScrollFactor() * theVerticalScroll);
                            final int theMaxScrollX = computeHorizontalScrollRange();
                            final int theMaxScrollY = computeVerticalScrollRange();

                            int theOldScrollX = getScrollX();
                            int theNewScrollX = theOldScrollX - theDeltaX;
                            if (theNewScrollX < 0) {
                                theNewScrollX = 0;
                            } else if (theNewScrollX > theMaxScrollX) {
                                theNewScrollX = theMaxScrollX;
                            }

                            int theOldScrollY = getScrollY();
                            int theNewScrollY = theOldScrollY - theDeltaY;
                            if (theNewScrollY < 0) {
                                theNewScrollY = 0;
                            } else if (theNewScrollY > theMaxScrollY) {
                                theNewScrollY = theMaxScrollY;
                            }

                            if ((theNewScrollX != theOldScrollX) || (theNewScrollY != theOldScrollY)) {
                                // Calls the base scrollTo directly, since the value is already
                                // clamped above.
                                super.scrollTo(theNewScrollX, theNewScrollY);
                                return true;
                            }
                        }
                    }
            }
        }

        return super.onGenericMotionEvent(aMotionEvent);
    }



    @Override
    protected void onOverScrolled(int aScrollX, int aScrollY, boolean aClampedX, boolean aClampedY) {
        // With no animation running, the position goes through the clamping scrollTo; during a
        // fling or spring-back the raw, possibly out-of-range value is set so the scroller can
        // overshoot and settle.
        if (mScroller.isFinished()) {
            scrollTo(aScrollX, aScrollY);
        } else {
            int theOldScrollX = getScrollX();
            int theOldScrollY = getScrollY();
            setScrollX(aScrollX);
            setScrollY(aScrollY);
            internalInvalidateParentIfNeeded();
            onScrollChanged(getScrollX(), getScrollY(), theOldScrollX, theOldScrollY);

            // A clamped step during an animation hands control to springBack, which animates the
            // position back inside 0..range.
            if (aClampedY || aClampedX) {
                mScroller.springBack(getScrollX(), getScrollY(), 0, computeHorizontalScrollRange(), 0, computeVerticalScrollRange());
            }
        }
        awakenScrollBars();
    }



    /**
     * Called when the scroll position of this view changes. Subclasses should use this method to respond to scrolling.
     *
     * @param aLeft The current horizontal scroll origin.
     * @param aTop The current vertical scroll origin.
     * @param aOldLeft Previous horizontal scroll origin.
     * @param aOldTop Previous vertical scroll origin.
     */
    @Override
    protected void onScrollChanged(int aLeft, int aTop, int aOldLeft, int aOldTop) {
        super.onScrollChanged(aLeft, aTop, aOldLeft, aOldTop);

        notifyOnScrollChangeListener();
    }



    /**
     * Notifies a {@link AbsoluteScrollView.OnScrollChangeListener} listener, if there is one, on the new scroll location.
     */
    protected void notifyOnScrollChangeListener() {
        // mNotifyOnScrollChangeListenerEnabled lets subclasses move the view without the listener
        // hearing about it.
        if (mNotifyOnScrollChangeListenerEnabled) {
            OnScrollChangeListener l = getOnScrollChangeListener();
            if (l != null) {
                l.onScrollChanged(this, getScrollX(), getScrollY());
            }
        }
    }



    /**
     * If we scroll, we need to also invalidate our parent, because we don't want a parent with a background
     * from showing through when this view scrolls. Only done when hardware accelerated.
     */
    protected void internalInvalidateParentIfNeeded() {
        // Redraws the parent so its background does not show through stale areas while scrolling
        // under hardware acceleration.
        final ViewParent parent = getParent();
        if ((isHardwareAccelerated()) && (parent instanceof View)) {
            ((View) parent).invalidate();
        }
    }



    /**
     * Scrolls to the given position, clamped to the scroll range of the view.
     *
     * @param aX Current X scroll position in pixels
     * @param aY Current Y scroll position in pixels
     */
    @Override
    public void scrollTo(int aX, int aY) {
        // Every direct scroll is clamped to 0..range; overscrolled positions come only from
        // onOverScrolled while the scroller runs.
        aX = Math.max(0, Math.min(aX, computeHorizontalScrollRange()));
        aY = Math.max(0, Math.min(aY, computeVerticalScrollRange()));
        super.scrollTo(aX, aY);
    }



    @Override
    public boolean performAccessibilityAction(int aAction, Bundle aArguments) {
        return super.performAccessibilityAction(aAction, aArguments);
    }



    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
    }



    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent aEvent) {
        super.onInitializeAccessibilityEvent(aEvent);
    }



    private View findFocusableViewInBounds(boolean aTopFocus, int aLeft, int aTop, int aRight, int aBottom) {
        return null;
    }



    public boolean pageScroll(int aDirection) {
        boolean theResult = false;

        return theResult;
    }



    public boolean fullScroll(int aDirection) {
        boolean theResult = false;

        return theResult;
    }



    private boolean scrollAndFocus(int aDirection, int aLeft, int aTop, int aRight, int aBottom) {
        boolean theHandled = false;

        return theHandled;
    }



    public boolean arrowScroll(int aDirection) {
        boolean theHandled = false;

        return theHandled;
    }



    private void doScroll(int aDeltaX, int aDeltaY) {
        if ((aDeltaX != 0) || (aDeltaY != 0)) {
            if (mSmoothScrollingEnabled) {
                smoothScrollBy(aDeltaX, aDeltaY);
            } else {
                scrollBy(aDeltaX, aDeltaY);
            }
        }
    }



    /**
     Like {@link View#scrollBy}, but scroll smoothly instead of immediately.

     @param aDeltaX the number of pixels to scroll by on the X axis
     @param aDeltaY the number of pixels to scroll by on the Y axis
     */
    public final void smoothScrollBy(int aDeltaX, int aDeltaY) {
        // Calls closer together than ANIMATED_SCROLL_GAP ms jump at once instead of restarting the
        // animation, so quick repeated key scrolls do not stutter.
        if ((canScrollVertically()) || (canScrollHorizontally())) {
            long theDuration = AnimationUtils.currentAnimationTimeMillis() - mLastScroll;
            if (theDuration > ANIMATED_SCROLL_GAP) {
                final int theVirtualRangeX = computeHorizontalScrollRange();
                final int theRealRangeY = computeVerticalScrollRange();

                final int theScrollX = getScrollX();
                final int theScrollY = getScrollY();

                // The target is clamped to 0..range before animating. Example: position 450, delta
                // 100 and range 500 give a delta of 50.
                aDeltaX = Math.max(0, Math.min(theScrollX + aDeltaX, theVirtualRangeX)) - theScrollX;
                aDeltaY = Math.max(0, Math.min(theScrollY + aDeltaY, theRealRangeY)) - theScrollY;

                mScroller.startScroll(theScrollX, theScrollY, aDeltaX, aDeltaY);
                postInvalidateOnAnimation();
            } else {
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                // The jump here goes through scrollBy and so through the clamping scrollTo.
                scrollBy(aDeltaX, aDeltaY);
            }
            // The timestamp is updated on both paths, so a steady run of fast calls keeps jumping.
            mLastScroll = AnimationUtils.currentAnimationTimeMillis();
        }
    }



    /**
     Like {@link View#scrollTo}, but scroll smoothly instead of immediately.

     @param aX the position where to scroll on the X axis
     @param aY the position where to scroll on the Y axis
     */
    public final void smoothScrollTo(int aX, int aY) {
        smoothScrollBy(aX - getScrollX(), aY - getScrollY());
    }



    /**
     * <p> The vertical scroll range is the scroll size height plus the padding, minus the height of the view. </p>
     */
    @Override
    protected int computeVerticalScrollRange() {
        // A negative scroll size height means the content is exactly the view's height, which
        // gives a range of 0. Example: height 2000, padding 10 and 10, view height 800 give a
        // range of 1220.
        int theContentHeight = (mScrollSize.getHeight() < 0) ? getHeight() : (mScrollSize.getHeight() + getPaddingTop() + getPaddingBottom());

        // A disabled axis reports a range of 0, which also turns off canScrollVertically and the
        // edge glows for it under OVER_SCROLL_IF_CONTENT_SCROLLS.
        return (isVerticalScrollEnabled()) ? Math.max(theContentHeight - getHeight(), 0) : 0;
    }



    @Override
    protected int computeVerticalScrollOffset() {
        return Math.max(Math.min(computeVerticalScrollRange(), getScrollY()), 0);
    }



    @Override
    protected int computeVerticalScrollExtent() {
        // The extent is the whole view only when there is something to scroll; a 0 hides the
        // scroll bar.
        return (computeVerticalScrollRange() > 0) ? getHeight() : 0;
    }



    @Override
    protected int computeHorizontalScrollRange() {
        // Same rule as the vertical range: a negative width means no horizontal range, otherwise
        // width plus padding minus the view width, never below 0.
        int theContentWidth = (mScrollSize.getWidth() < 0) ? getWidth() : (mScrollSize.getWidth() + getPaddingLeft() + getPaddingRight());
        return (isHorizontalScrollEnabled()) ? Math.max(theContentWidth - getWidth(), 0) : 0;
    }



    @Override
    protected int computeHorizontalScrollOffset() {
        return Math.max(Math.min(computeHorizontalScrollRange(), getScrollX()), 0);
    }



    @Override
    protected int computeHorizontalScrollExtent() {
        return (computeHorizontalScrollRange() > 0) ? getWidth() : 0;
    }



    @Override
    protected void measureChild(View aChildView, int aParentWidthMeasureSpec, int aParentHeightMeasureSpec) {
        ViewGroup.LayoutParams lp = aChildView.getLayoutParams();

        final int theChildWidthMeasureSpec = getChildMeasureSpec(aParentWidthMeasureSpec, getPaddingLeft() + getPaddingRight(), lp.width);

        final int theChildHeightMeasureSpec = getChildMeasureSpec(aParentHeightMeasureSpec, getPaddingTop() + getPaddingBottom(), lp.height);

        aChildView.measure(theChildWidthMeasureSpec, theChildHeightMeasureSpec);
    }



    @Override
    protected void measureChildWithMargins(View aChildView, int aParentWidthMeasureSpec, int aWidthUsed, int aParentHeightMeasureSpec, int aHeightUsed) {
        final MarginLayoutParams theMarginLayoutParameters = (MarginLayoutParams) aChildView.getLayoutParams();

        final int theChildWidthMeasureSpec = getChildMeasureSpec(aParentWidthMeasureSpec, getPaddingLeft() + getPaddingRight() + theMarginLayoutParameters.leftMargin + theMarginLayoutParameters.rightMargin + aWidthUsed, theMarginLayoutParameters.width);

        final int theChildHeightMeasureSpec = getChildMeasureSpec(aParentHeightMeasureSpec, getPaddingTop() + getPaddingBottom() + theMarginLayoutParameters.topMargin + theMarginLayoutParameters.bottomMargin + aHeightUsed, theMarginLayoutParameters.height);

        aChildView.measure(theChildWidthMeasureSpec, theChildHeightMeasureSpec);
    }



    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            int theOldScrollX = getScrollX();
            int theOldScrollY = getScrollY();
            int theScrollX = mScroller.getCurrX();
            int theScrollY = mScroller.getCurrY();

            if ((theOldScrollX != theScrollX) || (theOldScrollY != theScrollY)) {
                final int theVirtualRangeX = computeHorizontalScrollRange();
                final int theVirtualRangeY = computeVerticalScrollRange();
                final int theOverScrollMode = getOverScrollMode();
                final boolean canOverScrollRight = (theOverScrollMode == OVER_SCROLL_ALWAYS) || ((theOverScrollMode == OVER_SCROLL_IF_CONTENT_SCROLLS) && (canScrollHorizontally()));
                final boolean canOverScrollBottom = (theOverScrollMode == OVER_SCROLL_ALWAYS) || ((theOverScrollMode == OVER_SCROLL_IF_CONTENT_SCROLLS) && (canScrollVertically()));
                // Fling overshoot is allowed only on an axis that has a scroll range; with a range
                // of 0 the axis stays pinned at 0 even while the other axis overshoots.
                final int theOverFlingDistanceX = (theVirtualRangeX > 0) ? mOverFlingDistance : 0;
                final int theOverFlingDistanceY = (theVirtualRangeY > 0) ? mOverFlingDistance : 0;

                // Feeds the scroller's step through overScrollBy so the position is clamped to the
                // range plus the overfling distance and a clamp triggers springBack in
                // onOverScrolled.
                overScrollBy(theScrollX - theOldScrollX, theScrollY - theOldScrollY, theOldScrollX, theOldScrollY, theVirtualRangeX, theVirtualRangeY, theOverFlingDistanceX, theOverFlingDistanceY, false);
                // onOverScrolled already reports the change while the scroller runs, so this
                // second call notifies the listener twice for one animation step.
                onScrollChanged(getScrollX(), getScrollY(), theOldScrollX, theOldScrollY);

                if (canOverScrollRight) {
                    // The glow absorbs the fling's velocity only on the frame where the position
                    // first crosses the edge; later frames beyond the edge see the old value
                    // already outside and skip it.
                    if ((theScrollX < 0) && (theOldScrollX >= 0)) {
                        mEdgeGlowEffect[GLOW_INDEX_LEFT].onAbsorb((int) mScroller.getCurrVelocity());
                    } else if ((theScrollX > theVirtualRangeX) && (theOldScrollX <= theVirtualRangeX)) {
                        mEdgeGlowEffect[GLOW_INDEX_RIGHT].onAbsorb((int) mScroller.getCurrVelocity());
                    }
                }

                if (canOverScrollBottom) {
                    if ((theScrollY < 0) && (theOldScrollY >= 0)) {
                        mEdgeGlowEffect[GLOW_INDEX_TOP].onAbsorb((int) mScroller.getCurrVelocity());
                    } else if ((theScrollY > theVirtualRangeY) && (theOldScrollY <= theVirtualRangeY)) {
                        mEdgeGlowEffect[GLOW_INDEX_BOTTOM].onAbsorb((int) mScroller.getCurrVelocity());
                    }
                }
            }

            // awakenScrollBars invalidates on its own when it returns true, so a further
            // invalidate is posted only when it did not.
            if (!awakenScrollBars()) {
                // Keep on drawing until the animation has finished.
                postInvalidateOnAnimation();
            }
        }
    }



    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
    }



    /**
     Focus is never given to descendants of this view through this call.
     */
    @Override
    protected boolean onRequestFocusInDescendants(int aDirection, Rect aPreviouslyFocusedRect) {
        boolean theResult = false;

        return theResult;
    }



    @Override
    public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) {
        return false;
    }



    @Override
    public void requestLayout() {
        mIsLayoutDirty = true;
        super.requestLayout();
    }



    /**
     * The layout is marked clean before any saved scroll is restored, and the restore happens only
     * on the first layout, while the view is not yet laid out.
     */
    @Override
    protected void onLayout(boolean aChanged, int aLeft, int aTop, int aRight, int aBottom) {
        onLayoutChildren(aChanged, aLeft, aTop, aRight, aBottom);
        mIsLayoutDirty = false;

        // Check if we have a pending scroll and handle it
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && !isLaidOut() && (mSavedState != null)) {
            restoreSavedState();
            mSavedState = null;
        }

        int scrollX = getScrollX();
        int scrollY = getScrollY();
        // Clamps the current position again in case the new size shrank the scroll range.
        scrollTo(scrollX, scrollY);
    }



    /**
     * Each child is placed at its LayoutParams x/y, in this view's own coordinates, and at its
     * measured size. Padding is not applied here.
     */
    protected void onLayoutChildren(boolean aChanged, int aLeft, int aTop, int aRight, int aBottom) {
        int theChildCount = getChildCount();
        for (int i = 0; i < theChildCount; i++) {
            final View theChild = getChildAt(i);
            LayoutParams theLayoutParameters = (LayoutParams) theChild.getLayoutParams();

            int theChildLeft = theLayoutParameters.x;
            int theChildTop = theLayoutParameters.y;
            int theChildRight = theChildLeft + theChild.getMeasuredWidth();
            int theChildBottom = theChildTop + theChild.getMeasuredHeight();

            theChild.layout(theChildLeft, theChildTop, theChildRight, theChildBottom);
        }
    }



    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        findFocus();
    }



    /**
     * Only a weak reference is kept, so the caller must hold the listener itself or it may be
     * collected and stop receiving calls.
     */
    public void setOnScrollChangeListener(OnScrollChangeListener aOnScrollChangeListener) {
        mWeakOnScrollChangeListener = new WeakReference<>(aOnScrollChangeListener);
    }



    protected OnScrollChangeListener getOnScrollChangeListener() {
        return (mWeakOnScrollChangeListener != null) ? mWeakOnScrollChangeListener.get() : null;
    }



    // ------------------- fling, scrolling helpers

    /**
     * Fling the scroll view
     *
     * @param aVelocityX The initial velocity in the X direction.
     * @param aVelocityY The initial velocity in the Y direction.
     */
    public void fling(int aVelocityX, int aVelocityY) {
        if ((canScrollHorizontally()) || (canScrollVertically())) {
            int theVirtualRangeX = computeHorizontalScrollRange();
            int theVirtualRangeY = computeVerticalScrollRange();

            int theScrollX = getScrollX();
            int theScrollY = getScrollY();

            // A fling may overshoot by half the padded view size on an axis that can scroll, then
            // spring back.
            int theOverScrollDistanceX = canScrollHorizontally() ? (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 : 0;
            int theOverScrollDistanceY = canScrollVertically() ? (getHeight() - getPaddingTop() - getPaddingBottom()) / 2 : 0;

            mScroller.fling(theScrollX, theScrollY, aVelocityX, aVelocityY, 0, theVirtualRangeX, 0, theVirtualRangeY, theOverScrollDistanceX, theOverScrollDistanceY);
            postInvalidateOnAnimation();
        }
    }



    /**
     * Finish a drag: releases the velocity tracker and the edge glow effects.
     */
    private void endDrag() {
        mIsBeingDragged = false;

        recycleVelocityTracker();

        if (mEdgeGlowEffect != null) {
            for (EdgeEffect edgeGlowEffect : mEdgeGlowEffect) {
                edgeGlowEffect.onRelease();
            }
        }
    }



    @Override
    public void setOverScrollMode(int aOverScrollMode) {
        // The four edge glow effects exist only while overscroll is allowed. Setting
        // OVER_SCROLL_NEVER drops them, and draw then skips the glows.
        if (aOverScrollMode != OVER_SCROLL_NEVER) {
            if (mEdgeGlowEffect == null) {
                mEdgeGlowEffect = new EdgeEffect[GLOWS_COUNT];
                Context theContext = getContext();

                for (int i = 0; i < mEdgeGlowEffect.length; i++) {
                    mEdgeGlowEffect[i] = new EdgeEffect(theContext);
                }
            }
        } else {
            mEdgeGlowEffect = null;
        }

        super.setOverScrollMode(aOverScrollMode);
    }



    @Override
    public void postInvalidateOnAnimation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            super.postInvalidateOnAnimation();
        } else {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }



    @Override
    public void draw(@NonNull Canvas aCanvas) {
        super.draw(aCanvas);

        if (mEdgeGlowEffect != null) {
            int theScrollX = getScrollX();
            int theScrollY = getScrollY();

            int theAvailableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            int theAvailableHeight = getHeight() - getPaddingTop() - getPaddingBottom();

            int theWidth = getWidth();
            int theHeight = getHeight();

            if (!mEdgeGlowEffect[GLOW_INDEX_TOP].isFinished()) {
                final int count = aCanvas.save();
                // The top glow is drawn at the top of the visible area; during a negative
                // overscroll it moves up with the content.
                aCanvas.translate(getPaddingLeft(), Math.min(0, theScrollY));
                mEdgeGlowEffect[GLOW_INDEX_TOP].setSize(theAvailableWidth, theHeight);

                if (mEdgeGlowEffect[GLOW_INDEX_TOP].draw(aCanvas)) {
                    postInvalidateOnAnimation();
                }

                aCanvas.restoreToCount(count);
            }

            if (!mEdgeGlowEffect[GLOW_INDEX_BOTTOM].isFinished()) {
                final int count = aCanvas.save();
                // The bottom glow is placed below the current bottom edge and turned 180 degrees
                // about its top-right, so it faces upward.
                aCanvas.translate(-theAvailableWidth + getPaddingLeft(), Math.max(computeVerticalScrollRange(), theScrollY) + theHeight);
                aCanvas.rotate(180, theAvailableWidth, 0);
                mEdgeGlowEffect[GLOW_INDEX_BOTTOM].setSize(theWidth, theHeight);

                if (mEdgeGlowEffect[GLOW_INDEX_BOTTOM].draw(aCanvas)) {
                    postInvalidateOnAnimation();
                }

                aCanvas.restoreToCount(count);
            }

            if (!mEdgeGlowEffect[GLOW_INDEX_LEFT].isFinished()) {
                final int count = aCanvas.save();
                // Left and right glows use the vertical glow drawing rotated 270 or 90 degrees,
                // with the sizes swapped to height by width.
                aCanvas.rotate(270);
                aCanvas.translate(-theAvailableHeight + getPaddingTop(), Math.min(0, getScrollX()));
                mEdgeGlowEffect[GLOW_INDEX_LEFT].setSize(theAvailableHeight, theWidth);

                if (mEdgeGlowEffect[GLOW_INDEX_LEFT].draw(aCanvas)) {
                    postInvalidateOnAnimation();
                }

                aCanvas.restoreToCount(count);
            }

            if (!mEdgeGlowEffect[GLOW_INDEX_RIGHT].isFinished()) {
                final int count = aCanvas.save();
                aCanvas.rotate(90);
                aCanvas.translate(-getPaddingTop(), -(Math.max(computeHorizontalScrollRange(), theScrollX) + theWidth));
                mEdgeGlowEffect[GLOW_INDEX_RIGHT].setSize(theAvailableHeight, theWidth);

                if (mEdgeGlowEffect[GLOW_INDEX_RIGHT].draw(aCanvas)) {
                    postInvalidateOnAnimation();
                }

                aCanvas.restoreToCount(count);
            }
        }
    }



    // ------------------- velocity tracker helpers
    private void initOrResetVelocityTracker() {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        } else {
            mVelocityTracker.clear();
        }
    }



    private void initVelocityTrackerIfNotExists() {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
    }



    private void addMovementToVelocityTracker(MotionEvent aMotionEvent) {
        if (mVelocityTracker != null) {
            mVelocityTracker.addMovement(aMotionEvent);
        }
    }



    private void clearVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.clear();
        }
    }



    private void recycleVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }



    // ------------------- save and restore state helpers
    @Override
    protected void onRestoreInstanceState(Parcelable aStoredState) {
        // The cast fails for a state that is not a BaseSavedState. A null state skips the super
        // restore, and the pending position is applied in onLayout.
        mSavedState = (BaseSavedState) aStoredState;

        if (mSavedState != null) {
            super.onRestoreInstanceState(mSavedState.getSuperState());
        }

        // The saved state is applied on the next layout
        requestLayout();
    }



    @Override
    protected Parcelable onSaveInstanceState() {
        // Force our ancestor class to save its state
        Parcelable theSuperState = super.onSaveInstanceState();
        return createSaveInstanceState(theSuperState);
    }



    /**
     * Create the state you would like to save. Subclasses can override it to save additional state.
     *
     * @param aSuperState the state saved by the ancestor class
     * @return the state holding the current scroll position
     */
    protected Parcelable createSaveInstanceState(Parcelable aSuperState) {
        AbsoluteScrollViewSavedState theSavedState = new AbsoluteScrollViewSavedState(aSuperState);
        theSavedState.scrollPosition.x = getScrollX();
        theSavedState.scrollPosition.y = getScrollY();
        return theSavedState;
    }



    /**
     * Restores the scroll position from the saved state.
     */
    protected void restoreSavedState() {
        // The saved position is clamped to the range at restore time, because the content or view
        // size may have changed since it was saved.
        AbsoluteScrollViewSavedState theSavedState = (AbsoluteScrollViewSavedState) mSavedState;

        final int correctRight = computeHorizontalScrollRange();
        final int correctBottom = computeVerticalScrollRange();

        // Clip the saved scroll position to the current scroll range
        theSavedState.clipScrollPositionToBounds(correctRight, correctBottom);

        // setScrollX/Y skip the clamping scrollTo, which is why the position is clipped just
        // above.
        setScrollX(theSavedState.scrollPosition.x);
        setScrollY(theSavedState.scrollPosition.y);
    }

}
