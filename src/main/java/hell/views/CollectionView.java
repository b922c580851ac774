/*
 * Hosts a scrolling set of child views. A CollectionViewLayout decides where they go, and a
 * CollectionAdapter fills the item views; only children that intersect the visible rect are kept.
 * An adapter change, or a size or padding change that the layout reports as relevant, clears the
 * prepared flag and requests layout. The next onLayout then asks the layout for the content size,
 * parks every child in a per-factory reuse queue and calls layoutItemViews. layoutItemViews walks
 * the layout's params for the visible rect alongside the current children: it keeps children that
 * still match, dequeues or creates views for the rest and drops leftovers. Every scroll setter
 * refreshes mVisibleRect, onOverScrolled reruns layoutItemViews so children follow the scroll, and
 * each child carries the id of the factory that made it, which routes it back to the right queue.
 */
package hell.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.tellalio.android.argus.R;

import hell.views.save_states.AbsoluteScrollViewSavedState;
import hell.views.save_states.CollectionViewSavedState;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Children only enter or leave through the layout pass. The public add and remove methods all
 * throw, while the pass itself uses addViewInLayout, attachViewToParent, removeViewInLayout and
 * removeDetachedView, none of which are overridden here.
 */
public class CollectionView extends AbsoluteScrollView {

    /**
     * Item view factories keyed by factory id. Registering an id also creates its queue in
     * mReusableViewsQueues, and dequeueCollectionItemView reads that queue directly for any id it
     * is given.
     */
    protected final HashMap<Integer, CollectionItemViewFactory> mViewsFactories = new HashMap<Integer, CollectionItemViewFactory>();
    /**
     * Recycled item views per factory id. Views detached during a pass are pushed to the front,
     * views removed at the end of a pass are appended to the back, and dequeue always takes from
     * the front.
     */
    protected final HashMap<Integer, LinkedList<View>> mReusableViewsQueues = new HashMap<Integer, LinkedList<View>>();
    /**
     * Decorator factories keyed by id, filled by the layout through mDecoratorFactoriesRegistrant
     * and cleared whenever a layout is set.
     */
    protected final HashMap<Integer, CollectionDecoratorViewFactory> mDecoratorFactories = new HashMap<Integer, CollectionDecoratorViewFactory>();
    /**
     * Recycled decorator views per decorator factory id, with the same front and back order as the
     * item queues.
     */
    protected final HashMap<Integer, LinkedList<View>> mReusableDecoratorQueues = new HashMap<Integer, LinkedList<View>>();
    private static final String LOG_TAG = "CollectionView";
    /**
     * Visible area in content coordinates: the scroll offset extended by the view size. For
     * example, scroll (0, 300) on a 480x800 view gives Rect(0, 300, 480, 1100).
     */
    private final Rect mVisibleRect = new Rect();

    /**
     * False until onLayout has called prepareLayout and set the scroll size. setupAdapter clears
     * it, and so do size or padding changes the layout reports; while false, layoutItemViews
     * places nothing.
     */
    private boolean mDonePrepareLayout;
    private CollectionViewLayout mLayout;
    /**
     * Set while layoutItemViews or the relayout loop in onLayout adds, attaches or measures
     * children, so the requestLayout calls those steps trigger do not schedule another pass or set
     * mWaitForLayout.
     */
    private boolean mBlockRequestLayout;
    /**
     * Set by every unblocked requestLayout and cleared at the start of onLayout. While it is set,
     * layoutItemViews returns at once, so scroll callbacks never place children against a layout
     * that is about to be redone.
     */
    private boolean mWaitForLayout;
    /**
     * Frame, in content coordinates, where the scrolling background is drawn. It stays empty until
     * layoutItemViews copies it from the layout, and onDraw skips the background while its width
     * or height is zero.
     */
    private final Rect mScrollingBackgroundRect = new Rect();
    private Drawable mScrollingBackgroundDrawable;
    /**
     * Children detached with detachViewFromParent during the current pass. Each one must be
     * reattached or passed to removeDetachedView before the pass ends, and layoutItemViews does
     * both before clearing the set.
     */
    private Set<View> mTemporaryDetachedViews = new HashSet<View>();
    private CollectionAdapter mAdapter;

    /**
     * Handed to the layout in setLayout so the layout can add and remove decorator factories,
     * whose methods are protected on this view.
     */
    private CollectionViewLayout.DecoratorFactoriesRegistrant mDecoratorFactoriesRegistrant = new CollectionViewLayout.DecoratorFactoriesRegistrant() {
        @Override
        public void registerDecoratorViewFactory(int aFactoryId, CollectionDecoratorViewFactory aFactory) {
            CollectionView.this.registerDecoratorViewFactory(aFactoryId, aFactory);
        }

        @Override
        public void deregisterDecoratorViewFactory(int aFactoryId) {
            CollectionView.this.deregisterDecoratorViewFactory(aFactoryId);
        }
    };
    /**
     * Any data change goes through setupAdapter, which forces a fresh prepareLayout on the next
     * layout pass. Invalidation is ignored.
     */
    private DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            setupAdapter();
        }

        @Override
        public void onInvalidated() {

        }
    };

    public CollectionView(Context aContext, AttributeSet aAttributeSet, int aDefinedStyle) {
        super(aContext, aAttributeSet, aDefinedStyle);
        initialize();
    }

    public CollectionView(Context aContext) {
        this(aContext, null);
    }

    /**
     * Resolves the platform's scrollViewStyle attribute by name and uses it as the default style
     * for this view.
     */
    public CollectionView(Context aContext, AttributeSet aAttributeSet) {
        this(aContext, aAttributeSet, Resources.getSystem().getIdentifier("scrollViewStyle", "attr", "android"));
    }

    /**
     * Loads and initialises the scroll saved-state class through the view's context class loader.
     * A failure is only logged, and construction continues.
     */
    private void initialize() {
        try {
            Class.forName(AbsoluteScrollViewSavedState.class.getCanonicalName(), true, getContext().getClassLoader());
        } catch (Throwable t) {
            Log.e(LOG_TAG, "Could not load class " + AbsoluteScrollViewSavedState.class.getCanonicalName() + ". Somethings broken with this droid!", t);
        }
    }

    /**
     * A factory already registered under the same id has its visible views removed, and its queue
     * is replaced by an empty one, so views from the old factory are never handed out for the new
     * one. Returns the replaced factory, or null.
     */
    public CollectionItemViewFactory registerItemViewFactory(CollectionItemViewFactory aFactory) {
        CollectionItemViewFactory oldFactory = mViewsFactories.get(aFactory.getId());
        if (oldFactory != null) {
            removeVisibleViewsOfFactory(aFactory.getId());
        }

        mViewsFactories.put(aFactory.getId(), aFactory);
        mReusableViewsQueues.put(aFactory.getId(), new LinkedList<View>());

        return oldFactory;
    }

    /**
     * Removes visible children tagged with this id, then the factory and its queue. Children
     * tagged with the id that show up in later passes find no queue and are removed instead of
     * recycled. Returns the old factory, or null when none was registered.
     */
    public CollectionItemViewFactory deregisterItemViewFactory(int aFactoryId) {
        CollectionItemViewFactory oldFactory = mViewsFactories.get(aFactoryId);
        removeVisibleViewsOfFactory(aFactoryId);
        mViewsFactories.remove(aFactoryId);
        mReusableViewsQueues.remove(aFactoryId);
        return oldFactory;

    }

    /**
     * Decorator counterpart of registerItemViewFactory. A replaced factory's visible decorators
     * are removed and its queue starts empty.
     */
    protected CollectionDecoratorViewFactory registerDecoratorViewFactory(int aFactoryId, CollectionDecoratorViewFactory aFactory) {

        CollectionDecoratorViewFactory oldFactory = mDecoratorFactories.get(aFactoryId);
        if (oldFactory != null) {
            removeVisibleDecoratorOfFactory(aFactoryId);
        }

        mDecoratorFactories.put(aFactoryId, aFactory);
        mReusableDecoratorQueues.put(aFactoryId, new LinkedList<View>());

        return oldFactory;
    }

    /**
     * Drops visible decorators of the id, then the factory and its queue. Returns the old factory
     * or null.
     */
    protected CollectionDecoratorViewFactory deregisterDecoratorViewFactory(int aFactoryId) {
        CollectionDecoratorViewFactory oldFactory = mDecoratorFactories.get(aFactoryId);

        removeVisibleDecoratorOfFactory(aFactoryId);

        mDecoratorFactories.remove(aFactoryId);
        mReusableDecoratorQueues.remove(aFactoryId);
        return oldFactory;

    }

    /**
     * Removes every decorator factory along with its on-screen views and queued views. setLayout
     * calls it so a new layout starts with none.
     */
    protected void deregisterDecoratorViewFactories() {
        // Iterate over a copy since deregistering removes entries from the map
        Set<Integer> keys = new HashSet<Integer>(mDecoratorFactories.keySet());
        for (Integer key : keys) {
            deregisterDecoratorViewFactory(key);
        }
    }

    /**
     * The old drawable's callback is cleared and its scheduled runnables cancelled so it stops
     * invalidating this view. The new drawable gets this view as callback, which verifyDrawable
     * accepts, so its animations can invalidate.
     */
    public void setScrollingBackgroundDrawable(Drawable aDrawable) {
        Drawable previousDrawable = mScrollingBackgroundDrawable;
        if (previousDrawable != null) {
            previousDrawable.setCallback(null);
            unscheduleDrawable(previousDrawable);
        }
        mScrollingBackgroundDrawable = aDrawable;

        if (mScrollingBackgroundDrawable != null) {
            mScrollingBackgroundDrawable.setCallback(this);
        }

        postInvalidateOnAnimation();
    }

    /**
     * Accepting the scrolling background here lets its invalidateDrawable and scheduling calls
     * through to this view.
     */
    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == mScrollingBackgroundDrawable || super.verifyDrawable(who);
    }

    /**
     * Drawn before super.onDraw so it sits beneath the rest. Bounds are kept at the origin with
     * the frame's size, and the canvas is moved to the frame's corner instead. For example, frame
     * (0, 200, 480, 1200) gives bounds (0, 0, 480, 1000) drawn 200 pixels down. onDraw only runs
     * when setLayout turned drawing on.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (mScrollingBackgroundDrawable != null && mScrollingBackgroundRect.width() > 0 && mScrollingBackgroundRect.height() > 0) {
            Rect rect = new Rect(mScrollingBackgroundDrawable.getBounds());
            // Bounds are reset only when size or origin differ, so an unchanged frame does not
            // call setBounds on every draw.
            if (rect.height() != mScrollingBackgroundRect.height() || rect.width() != mScrollingBackgroundRect.width() || rect.left != 0 || rect.top != 0) {
                rect.top = 0;
                rect.left = 0;
                rect.bottom = mScrollingBackgroundRect.height();
                rect.right = mScrollingBackgroundRect.width();
                mScrollingBackgroundDrawable.setBounds(rect);
            }

            canvas.save();
            canvas.translate(mScrollingBackgroundRect.left, mScrollingBackgroundRect.top);
            mScrollingBackgroundDrawable.draw(canvas);
            canvas.restore();
        }

        super.onDraw(canvas);
    }

    /**
     * Layout params for children come only from the layout, never from the ViewGroup defaults.
     */
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        throw new UnsupportedOperationException("Do not use generate default layout params!");
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        throw new UnsupportedOperationException("Do not use generate layout params!");
    }

    /**
     * Here LayoutParams names the nested CollectionView.LayoutParams, so only item or decorator
     * params are accepted.
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams aLayoutParams) {
        return aLayoutParams instanceof LayoutParams;
    }

    /**
     * Takes the front view of the factory's queue. If the queue is empty it asks the factory for a
     * new view and tags it with the factory id, which later routes the view back to this queue.
     * Returns null when the queue is empty and no factory exists. A reused view keeps its recycled
     * tag, while a new one has none, which makes layoutChild measure it.
     */
    protected <T extends View> T dequeueCollectionItemView(int aFactoryId) {

        View rv = null;
        LinkedList<View> reusableViews = mReusableViewsQueues.get(aFactoryId);
        Iterator<View> iterator = reusableViews.iterator();
        if (iterator.hasNext()) {
            rv = iterator.next();
            iterator.remove();

        } else {
            CollectionItemViewFactory factory = mViewsFactories.get(aFactoryId);
            if (factory != null) {
                rv = factory.createCollectionItemView(this);
                rv.setTag(R.id.tag_collection_item_view_factory_id, aFactoryId);
            }
        }


        return (T) rv;
    }

    /**
     * Decorator counterpart of dequeueCollectionItemView; new views are tagged with the decorator
     * factory id.
     */
    protected <T extends View> T dequeueCollectionDecoratorView(int aFactoryId) {

        View rv = null;
        LinkedList<View> reusableViews = mReusableDecoratorQueues.get(aFactoryId);

        Iterator<View> iterator = reusableViews.iterator();
        if (iterator.hasNext()) {
            rv = iterator.next();
            iterator.remove();

        } else {
            CollectionDecoratorViewFactory factory = mDecoratorFactories.get(aFactoryId);
            if (factory != null) {
                rv = factory.createCollectionDecoratorView(this);
                rv.setTag(R.id.tag_collection_item_decorator_factory_id, aFactoryId);
            }
        }

        return (T) rv;
    }

    /**
     * The old layout is detached by passing it null, and every decorator factory is dropped so the
     * new layout can register its own through the registrant. Drawing is enabled only when the new
     * layout supports a scrollable background, which is what makes onDraw run at all.
     */
    public void setLayout(CollectionViewLayout aLayout) {
        if (mLayout != null) {
            mLayout.setCollectionView(null, mDecoratorFactoriesRegistrant);
        }


        deregisterDecoratorViewFactories();

        if (aLayout != null) {
            mLayout = aLayout;
            setWillNotDraw(!aLayout.supportsScrollableBackground());
            mLayout.setCollectionView(this, mDecoratorFactoriesRegistrant);
        } else {
            setWillNotDraw(true);
        }

    }

    public CollectionViewLayout getLayout() {
        return mLayout;
    }

    /**
     * The observer moves from the old adapter to the new one before setupAdapter runs, so only the
     * current adapter can trigger relayouts.
     */
    public void setAdapter(CollectionAdapter aAdapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mAdapter = aAdapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataSetObserver);
        }
        setupAdapter();
    }

    /**
     * Clearing the flag makes the next onLayout call prepareLayout again. With no adapter, or
     * before the view has a size, the scroll position and scroll size are also reset to zero.
     */
    private void setupAdapter() {
        mDonePrepareLayout = false;
        if (mAdapter == null || getWidth() == 0 || getHeight() == 0) {
            scrollTo(0, 0);
            setScrollSize(0, 0);
        }

        //Layout will be performed in onLayout method when the next layout pass occurs.
        requestLayout();
    }

    public CollectionAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Walks from the last child down because removeViewInLayout shifts later children left, so
     * indices not yet visited stay valid.
     */
    private void removeVisibleDecoratorOfFactory(int aFactoryId) {
        int count = getChildCount();
        for (int i = count - 1; i >= 0; --i) {
            View child = getChildAt(i);
            Integer subviewFactoryId = (Integer) child.getTag(R.id.tag_collection_item_decorator_factory_id);
            if (subviewFactoryId != null && subviewFactoryId == aFactoryId) {
                removeViewInLayout(child);
            }
        }
    }

    /**
     * Same backward walk as for decorators, matching the item factory tag instead.
     */
    private void removeVisibleViewsOfFactory(int aFactoryId) {
        int count = getChildCount();
        for (int i = count - 1; i >= 0; --i) {
            View child = getChildAt(i);
            Integer subviewFactoryId = (Integer) child.getTag(R.id.tag_collection_item_view_factory_id);
            if (subviewFactoryId != null && subviewFactoryId == aFactoryId) {
                removeViewInLayout(child);
            }
        }
    }

    /**
     * Always takes child 0, because each step detaches or removes that child, and runs once per
     * original child. Children with a queue are detached rather than removed, so they can be
     * reattached cheaply in the same pass. For example, A, B and C from one factory end up as
     * queue [C, B, A], so C is dequeued first. Untagged children, and children whose factory is
     * gone, are removed outright.
     */
    protected void temporaryDetachAllItemViews() {

        int count = getChildCount();
        for (int i = count; i > 0; --i) {
            View child = getChildAt(0);

            // The item tag is checked before the decorator tag, so a view carrying both is treated
            // as an item.
            Integer childFactoryId = (Integer) child.getTag(R.id.tag_collection_item_view_factory_id);
            Integer decoratorFactoryId = (Integer) child.getTag(R.id.tag_collection_item_decorator_factory_id);

            if (childFactoryId != null) {
                LinkedList<View> reuseQueue = mReusableViewsQueues.get(childFactoryId);
                if (reuseQueue == null) {
                    removeViewInLayout(child);
                    continue;
                }
                mTemporaryDetachedViews.add(child);
                detachViewFromParent(0);
                child.setTag(R.id.tag_collection_item_recycled, true);
                reuseQueue.add(0, child);
            } else if (decoratorFactoryId != null) {
                LinkedList<View> reuseQueue = mReusableDecoratorQueues.get(decoratorFactoryId);
                if (reuseQueue == null) {
                    removeViewInLayout(child);
                    continue;
                }
                mTemporaryDetachedViews.add(child);
                detachViewFromParent(0);
                child.setTag(R.id.tag_collection_item_recycled, true);
                reuseQueue.add(0, child);
            } else {
                removeViewInLayout(child);
            }

        }
    }

    /**
     * Returns how far the content extends past the viewport, or 0 when the layout is not vertical.
     * A negative scroll height counts as the view height, giving 0. Example: scroll height 2000,
     * padding 10 and 10, view height 800 gives 2020 - 800 = 1220.
     */
    @Override
    protected int computeVerticalScrollRange() {
        int i = mScrollSize.getHeight() < 0 ? getHeight() : mScrollSize.getHeight() + getPaddingTop() + getPaddingBottom();
        return mLayout != null && mLayout.getScrollDirection() == CollectionViewLayout.ScrollDirection.VERTICAL ? Math.max(i - getHeight(), 0) : 0;
    }

    /**
     * Horizontal counterpart: content width plus horizontal padding minus the view width, floored
     * at 0, and only for horizontal layouts.
     */
    @Override
    protected int computeHorizontalScrollRange() {
        int i = mScrollSize.getWidth() < 0 ? getWidth() : mScrollSize.getWidth() + getPaddingLeft() + getPaddingRight();
        return mLayout != null && mLayout.getScrollDirection() == CollectionViewLayout.ScrollDirection.HORIZONTAL ? Math.max(i - getWidth(), 0) : 0;
    }

    /**
     * Scrolling is enabled along the layout's direction only; with no layout, neither direction is
     * enabled.
     */
    @Override
    public boolean isVerticalScrollEnabled() {
        return mLayout != null && mLayout.getScrollDirection() == CollectionViewLayout.ScrollDirection.VERTICAL;
    }

    @Override
    public boolean isHorizontalScrollEnabled() {
        return mLayout != null && mLayout.getScrollDirection() == CollectionViewLayout.ScrollDirection.HORIZONTAL;
    }

    /**
     * Must run after every scroll change, which is why setScrollX, setScrollY, scrollBy and
     * scrollTo are overridden to call it.
     */
    protected void updateVisibleRect() {
        mVisibleRect.left = getScrollX();
        mVisibleRect.right = mVisibleRect.left + getWidth();

        mVisibleRect.top = getScrollY();
        mVisibleRect.bottom = mVisibleRect.top + getHeight();
    }

    /**
     * Returns the live field, not a copy, so callers that modify it change what the next layout
     * pass treats as visible.
     */
    public Rect getVisibleRect() {
        return mVisibleRect;
    }

    /**
     * Item and decorator views are created, placed and removed only by the layout pass.
     */
    @Override
    public void addView(@NonNull View aChildView) {
        throw new IllegalStateException("CollectionView can not have direct children - use Adapter instead!");
    }

    @Override
    public void addView(@NonNull View aChildView, int aIndex) {
        throw new IllegalStateException("CollectionView can not have direct children - use Adapter instead!");
    }

    @Override
    public void addView(@NonNull View aChildView, ViewGroup.LayoutParams aLayoutParams) {
        throw new IllegalStateException("CollectionView can not have direct children - use Adapter instead!");
    }

    @Override
    public void addView(@NonNull View aChildView, int aIndex, ViewGroup.LayoutParams aLayoutParams) {
        throw new IllegalStateException("CollectionView can not have direct children - use Adapter instead!");
    }

    @Override
    public void removeView(View view) {
        throw new IllegalStateException("CollectionView can not have direct children - use Adapter instead!");
    }

    @Override
    public void removeViewAt(int index) {
        throw new IllegalStateException("CollectionView can not have direct children - use Adapter instead!");
    }

    @Override
    public void removeAllViews() {
        throw new IllegalStateException("CollectionView can not have direct children - use Adapter instead!");
    }

    @Override
    public void removeViews(int start, int count) {
        throw new IllegalStateException("CollectionView can not have direct children - use Adapter instead!");
    }

    /**
     * Takes the spec sizes as they are, whatever the mode, and does not measure children; they are
     * measured at exact rect sizes in layoutChild.
     */
    @Override
    protected void onMeasure(int aWidthMeasureSpec, int aHeightMeasureSpec) {
        int width = MeasureSpec.getSize(aWidthMeasureSpec);
        int height = MeasureSpec.getSize(aHeightMeasureSpec);

        setMeasuredDimension(width, height);

    }

    /**
     * Each scroll setter refreshes mVisibleRect so the next layoutItemViews sees the new position.
     */
    @Override
    public void setScrollX(int aScrollX) {
        super.setScrollX(aScrollX);
        updateVisibleRect();
    }

    @Override
    public void setScrollY(int aScrollY) {
        super.setScrollY(aScrollY);
        updateVisibleRect();
    }

    @Override
    public void scrollBy(int aX, int aY) {
        super.scrollBy(aX, aY);
        updateVisibleRect();
    }

    @Override
    public boolean performAccessibilityAction(int aAction, Bundle aArguments) {
        return super.performAccessibilityAction(aAction, aArguments);
    }

    /**
     * Reports this class's name to accessibility services instead of the superclass name.
     */
    @Override
    public void onInitializeAccessibilityNodeInfo(@NonNull AccessibilityNodeInfo aAccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(aAccessibilityNodeInfo);
        aAccessibilityNodeInfo.setClassName(CollectionView.class.getName());
    }

    @Override
    public void onInitializeAccessibilityEvent(@NonNull AccessibilityEvent aAccessibilityEvent) {
        super.onInitializeAccessibilityEvent(aAccessibilityEvent);
        aAccessibilityEvent.setClassName(CollectionView.class.getName());
    }

    /**
     * Measures the child against the parent spec minus padding, using the child's own width and
     * height params.
     */
    @Override
    protected void measureChild(@NonNull View aChildView, int aParentWidthMeasureSpec, int aParentHeightMeasureSpec) {
        final ViewGroup.LayoutParams lp = aChildView.getLayoutParams();

        final int childWidthMeasureSpec = getChildMeasureSpec(aParentWidthMeasureSpec,
                getPaddingLeft() + getPaddingRight(), lp.width);
        final int childHeightMeasureSpec = getChildMeasureSpec(aParentHeightMeasureSpec,
                getPaddingTop() + getPaddingBottom(), lp.height);

        aChildView.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }

    /**
     * True when old and new params are both item params and the view's item factory tag equals the
     * adapter's factory id for the new path, or when both are decorator params and the tag equals
     * the decorator's factory id. && binds tighter than ||, so these are the only two accepted
     * cases, and the Integer tag is unboxed for each comparison.
     */
    private boolean isViewValidForItemParams(View view, CollectionView.LayoutParams oldParam, CollectionView.LayoutParams param,
                                             CollectionAdapter adapter) {
        Integer childFactoryId = (Integer) view.getTag(R.id.tag_collection_item_view_factory_id);
        Integer decoratorFactoryId = (Integer) view.getTag(R.id.tag_collection_item_decorator_factory_id);

        return (oldParam instanceof ItemLayoutParams)
                && (param instanceof ItemLayoutParams)
                && childFactoryId == adapter.getItemViewFactoryId(this, param.getItemPath())
                || (oldParam instanceof DecoratorLayoutParams)
                && (param instanceof DecoratorLayoutParams)
                && decoratorFactoryId == ((DecoratorLayoutParams) param).getDecoratorFactoryId();
    }

    /**
     * Casts the child's params to MarginLayoutParams and subtracts margins and used space, along
     * with padding, from the parent spec.
     */
    @Override
    protected void measureChildWithMargins(@NonNull View aChildView, int aParentWidthMeasureSpec, int aWidthUsed, int aParentHeightMeasureSpec, int aHeightUsed) {
        final MarginLayoutParams lp = (MarginLayoutParams) aChildView.getLayoutParams();

        final int childWidthMeasureSpec = getChildMeasureSpec(aParentWidthMeasureSpec,
                getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin
                        + aWidthUsed, lp.width);
        final int childHeightMeasureSpec = getChildMeasureSpec(aParentHeightMeasureSpec,
                getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin
                        + aHeightUsed, lp.height);

        aChildView.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }


    /**
     * Runs in three phases. First it recycles children that left the visible rect; then it matches
     * the layout's params against the remaining children in order; finally it removes children
     * left past the last match. It relies on children being kept in the same order as the params
     * list.
     */
    protected void layoutItemViews() {
        // A layout pass is pending; onLayout clears the flag and calls this method itself once the
        // layout is prepared.
        if (mWaitForLayout) {
            return;
        }

        CollectionAdapter adapter = getAdapter();
        // Detached children must not outlive the pass, so when nothing can be placed they are
        // dropped for good. They remain in their queues and are re-added with addViewInLayout when
        // dequeued later.
        if (isInEditMode() || !mDonePrepareLayout || adapter == null || !adapter.isDataValid()) {
            //Not ready for laying out items: drop the views that were only temporarily detached
            for (View detachedView : mTemporaryDetachedViews) {
                removeDetachedView(detachedView, false);
            }
            mTemporaryDetachedViews.clear();
            return;
        }

        // Adding, attaching and measuring children below would otherwise call requestLayout and
        // set mWaitForLayout.
        mBlockRequestLayout = true;

        //This forces to paint the background properly
        invalidate();

        int childrenCount = this.getChildCount();
        for (int i = 0; i < childrenCount; ++i) {
            View view = this.getChildAt(i);
            Integer childFactoryId = (Integer) view.getTag(R.id.tag_collection_item_view_factory_id);
            Integer decoratorFactoryId = (Integer) view.getTag(R.id.tag_collection_item_decorator_factory_id);
            LayoutParams params = (LayoutParams) view.getLayoutParams();
            // Both i and childrenCount go down after a child is taken out, because the next child
            // shifts into index i. For example, if child 1 of 4 is off screen, index 1 is
            // revisited and now holds the former child 2.
            if (!Rect.intersects(mVisibleRect, params.getRect())) {

                LinkedList<View> factoryQueue = null;

                if (childFactoryId != null) {
                    factoryQueue = mReusableViewsQueues.get(childFactoryId);
                } else if (decoratorFactoryId != null) {
                    factoryQueue = mReusableDecoratorQueues.get(decoratorFactoryId);
                }

                if (factoryQueue != null) {
                    mTemporaryDetachedViews.add(view);
                    detachViewFromParent(i);
                    view.setTag(R.id.tag_collection_item_recycled, true);
                    factoryQueue.add(0, view);
                } else {
                    removeViewInLayout(view);
                }

                --i;
                --childrenCount;
            }
        }

        // The params are filtered by intersection again below. paramsIndex walks the children in
        // step with the params: a child at that index is kept when it still matches, and otherwise
        // a new view is inserted there, pushing the unmatched child later.
        List<CollectionView.LayoutParams> params = this.getLayout().getLayoutParamsForVisibleRect(mVisibleRect);

        if (mScrollingBackgroundDrawable != null && getLayout().supportsScrollableBackground()) {
            Rect newMScrollingBackgroundRect = this.getLayout().getBackgroundFrameForVisibleRect(mVisibleRect);
            mScrollingBackgroundRect.set(newMScrollingBackgroundRect);
        }

        int paramsIndex = 0;
        for (CollectionView.LayoutParams param : params) {

            if (!Rect.intersects(mVisibleRect, param.getRect())) {
                continue;
            }

            View view = null;

            if (paramsIndex < childrenCount) {
                view = getChildAt(paramsIndex);
            }

            if (view != null) {
                CollectionView.LayoutParams oldParam = (CollectionView.LayoutParams) view.getLayoutParams();
                // The same params object counts as a match at once. Otherwise path, params class
                // and factory must all agree, or the child is left in place and a fresh view is
                // inserted before it.
                if (oldParam != param && (
                        !oldParam.getItemPath().equals(param.getItemPath())
                                || !oldParam.getClass().equals(param.getClass())
                                || !isViewValidForItemParams(view, oldParam, param, adapter)
                        )) {

                    //removed view will be reused again if necessary (will be added to views queue, assuming a lot of recycling has been done)
                    view = null;
                } else {
                    // Dirty means the rect differs from the one at the last layout. A size change
                    // or a pending layout request needs a full layoutChild; a pure move is applied
                    // as an offset. Example: last rect (0, 100, 480, 300), new rect (0, 150, 480,
                    // 350), so the size is unchanged and offsetY is 50.
                    if (param.isDirty() || view.isLayoutRequested()) {
                        if (param.didSizeChange() || view.isLayoutRequested()) {
                            layoutChild(view);
                        } else {
                            // If nothing but the layout position changed move the view with offsetTopAndBottom and offsetLeftAndRight.
                            // This is supposed to save a bit of processing
                            int offsetX = param.getXChangeOffset();
                            int offsetY = param.getYChangeOffset();

                            if (offsetX != 0) {
                                view.offsetLeftAndRight(offsetX);
                            }
                            if (offsetY != 0) {
                                view.offsetTopAndBottom(offsetY);
                            }
                            // cleanupLayoutState stops the offset child from being laid out again
                            // in the next layout pass, and clearDirtyState records the new rect as
                            // the last one.
                            cleanupLayoutState(view);
                            param.clearDirtyState();

                        }
                    }
                    ++paramsIndex;
                }
            }

            if (view == null) {


                // A view detached during this pass is reattached with attachViewToParent and
                // leaves the detached set; any other view is added with addViewInLayout, which
                // does not request layout. The adapter fills the view before layoutChild, so
                // measuring sees the new contents.
                if (param instanceof CollectionView.ItemLayoutParams) {
                    int factoryId = adapter.getItemViewFactoryId(this, param.getItemPath());
                    view = dequeueCollectionItemView(factoryId);
                    if (mTemporaryDetachedViews.contains(view)) {
                        mTemporaryDetachedViews.remove(view);
                        attachViewToParent(view, paramsIndex, param);
                        adapter.fillView(this, view, param.getItemPath());
                        layoutChild(view);
                    } else {
                        addViewInLayout(view, paramsIndex, param, true);
                        adapter.fillView(this, view, param.getItemPath());
                        layoutChild(view);
                    }
                } else if (param instanceof CollectionView.DecoratorLayoutParams) {
                    int factoryId = ((DecoratorLayoutParams) param).getDecoratorFactoryId();
                    view = dequeueCollectionDecoratorView(factoryId);

                    if (mTemporaryDetachedViews.contains(view)) {
                        mTemporaryDetachedViews.remove(view);
                        attachViewToParent(view, paramsIndex, param);
                        layoutChild(view);
                    } else {
                        addViewInLayout(view, paramsIndex, param, true);
                        layoutChild(view);
                    }
                }

                // When no view could be dequeued or created, nothing is inserted and paramsIndex
                // stays put. The recycled tag is set only after layoutChild, and layoutChild
                // checks only whether the tag is present, so once a view has been through a queue
                // it is measured only on a layout request.
                if (view != null) {
                    ++childrenCount;
                    view.setTag(R.id.tag_collection_item_recycled, false);
                    ++paramsIndex;
                }
            }
        }

        // Remove no longer visible children views
        while (paramsIndex < childrenCount) {
            View view = this.getChildAt(paramsIndex);
            removeViewInLayout(view);
            --childrenCount;
            Integer itemViewFactoryId = (Integer) view.getTag(R.id.tag_collection_item_view_factory_id);
            Integer decoratorViewFactoryId = (Integer) view.getTag(R.id.tag_collection_item_decorator_factory_id);
            LinkedList<View> list = null;
            // Views removed here are appended to the back of their queue, behind views detached
            // earlier in this pass. Views with no queue are just removed.
            if (itemViewFactoryId != null) {
                list = mReusableViewsQueues.get(itemViewFactoryId);
            } else if (decoratorViewFactoryId != null) {
                list = mReusableDecoratorQueues.get(decoratorViewFactoryId);
            }
            if (list != null) {
                view.setTag(R.id.tag_collection_item_recycled, true);
                list.add(view);
            }

        }

        // Detached views that no params claimed are removed now; they stay in their queues and are
        // re-added with addViewInLayout when dequeued.
        if (mTemporaryDetachedViews.size() > 0) {
            for (View toRemove : mTemporaryDetachedViews) {
                removeDetachedView(toRemove, false);
            }
        }

        mTemporaryDetachedViews.clear();


        mBlockRequestLayout = false;

    }

    /**
     * Ignored while a pass is blocking requests; otherwise it marks a pending layout so
     * layoutItemViews waits for onLayout.
     */
    @Override
    public void requestLayout() {
        if (!mBlockRequestLayout) {
            mWaitForLayout = true;
            super.requestLayout();
        }
    }

    /**
     * Views without a recycled tag, and views with a pending layout request, are measured EXACTLY
     * to the rect size; others just have their layout state cleared. Every view is then placed at
     * its rect, and the params record that rect as the last one, so the next dirty check compares
     * against it.
     */
    protected void layoutChild(@NonNull View aChild) {
        final LayoutParams param = (LayoutParams) aChild.getLayoutParams();
        final Rect rect = param.getRect();
        boolean needToMeasure = aChild.getTag(R.id.tag_collection_item_recycled) == null || aChild.isLayoutRequested();
        if (needToMeasure) {
            final int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(rect.width(), MeasureSpec.EXACTLY);
            final int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(rect.height(), MeasureSpec.EXACTLY);
            aChild.measure(childWidthMeasureSpec, childHeightMeasureSpec);
        } else {
            cleanupLayoutState(aChild);
        }
        aChild.layout(rect.left, rect.top, rect.right, rect.bottom);
        param.clearDirtyState();
    }

    /**
     * Climbs parents from any descendant until it reaches a direct child of this view. Returns
     * that child's item path, or null for decorators and for views not inside this collection.
     */
    @Nullable
    public ItemPath getItemPathOfView(View aView) {
        ItemPath rv = null;
        View view = aView;

        while (view != null) {
            ViewParent viewParent = view.getParent();
            if (viewParent != this) {
                if (viewParent instanceof View) {
                    view = (View) viewParent;
                } else {
                    view = null;
                }
                continue;
            }

            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if (layoutParams instanceof ItemLayoutParams) {
                rv = ((ItemLayoutParams) layoutParams).getItemPath();
            }

            break;
        }

        return rv;
    }

    /**
     * Linear search of the current children, so it returns null for items that are not on screen.
     */
    public View getItemViewAtPath(ItemPath aItemPath) {
        int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            View childAt = getChildAt(i);
            ViewGroup.LayoutParams layoutParams = childAt.getLayoutParams();
            if (layoutParams instanceof ItemLayoutParams) {
                ItemLayoutParams childParams = (ItemLayoutParams) layoutParams;
                if (childParams.getItemPath().equals(aItemPath)) {
                    return childAt;
                }
            }
        }
        return null;
    }

    /**
     * Returns -1 for null, for decorators and for views without an item factory tag.
     */
    public int getItemViewFactoryId(View view) {
        int id = -1;
        if (view != null) {
            Object factoryIdObject = view.getTag(R.id.tag_collection_item_view_factory_id);
            if (factoryIdObject instanceof Integer) {
                id = (Integer) factoryIdObject;
            }
        }
        return id;
    }

    /**
     * The TreeSet orders paths by their natural order and collapses duplicates; decorators are
     * skipped.
     */
    @NonNull
    public SortedSet<ItemPath> getVisibleItemViewsPaths() {
        SortedSet<ItemPath> set = new TreeSet<ItemPath>();
        int count = getChildCount();
        for (int i= 0; i < count; ++i) {
            View view = getChildAt(i);
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if (layoutParams instanceof ItemLayoutParams) {
                ItemLayoutParams childParams = (ItemLayoutParams)view.getLayoutParams();
                set.add(childParams.getItemPath());
            }
        }
        return set;
    }


    @Override
    protected void onLayoutChildren(boolean aChanged, int aLeft, int aTop, int aRight, int aBottom) {
        // Children are laid out by layoutItemViews instead
    }

    /**
     * Clearing mWaitForLayout first is what lets the layoutItemViews call below run. The order is:
     * prepare the layout, set the scroll size, park all children, let the superclass lay out, then
     * place children.
     */
    @Override
    protected void onLayout(boolean aChanged, int aLeft, int aTop, int aRight, int aBottom) {
        mWaitForLayout = false;

        if (isInEditMode()) {
            return;
        }

        int count = getChildCount();
        if (!mDonePrepareLayout) {
            Size size = getLayout().prepareLayout();
            setScrollSize(size);
            mDonePrepareLayout = true;

            // Detach all item views so they may be reused.
            // Detached views must be reattached or removed during the same layout pass, which layoutItemViews takes care of.
            temporaryDetachAllItemViews();

            super.onLayout(aChanged, aLeft, aTop, aRight, aBottom);

            layoutItemViews();
        } else {
            // Already prepared: every child is placed again at its params rect with layout
            // requests blocked, then the current scroll is reapplied through scrollTo, which
            // refreshes mVisibleRect.
            mBlockRequestLayout = true;
            for (int i = 0; i < count; ++i) {
                int childrenCount = getChildCount();
                for (int j = 0; j < childrenCount; ++j) {
                    View view = getChildAt(j);
                    layoutChild(view);
                }
            }

            mBlockRequestLayout = false;

            scrollTo(this.getScrollX(), this.getScrollY());
        }


    }


    /**
     * Clamps the requested offset to between 0 and the content size plus padding minus the
     * viewport. Example: content height 2000, no padding, view height 800, a request of 1500
     * becomes 1200. Content smaller than the viewport gives a negative maximum, which is then
     * raised to 0. Y is set before X, and the result tells whether either changed.
     */
    private boolean setScrollOffsetWithValidation(int aScrollX, int aScrollY) {
        int scrollOffsetX = this.getScrollX();
        int scrollOffsetY = this.getScrollY();
        int actualWidth = this.getWidth();
        int actualHeight = this.getHeight();
        int desiredWidth = this.getScrollSize().getWidth() + this.getPaddingRight() + this.getPaddingLeft();
        int desiredHeight = this.getScrollSize().getHeight() + this.getPaddingTop() + this.getPaddingBottom();

        if (aScrollX + actualWidth >= desiredWidth) {
            aScrollX = desiredWidth - actualWidth;
        }
        if (aScrollX < 0) {
            aScrollX = 0;
        }
        if (aScrollY + actualHeight >= desiredHeight) {
            aScrollY = desiredHeight - actualHeight;
        }
        if (aScrollY < 0) {
            aScrollY = 0;
        }

        boolean layoutItemViewsRequired = false;
        if (scrollOffsetY != aScrollY) {
            this.setScrollY(aScrollY);
            layoutItemViewsRequired = true;
        }
        if (scrollOffsetX != aScrollX) {
            this.setScrollX(aScrollX);
            layoutItemViewsRequired = true;
        }
        return layoutItemViewsRequired;
    }

    /**
     * The scroll is clamped to the new size, and the visible rect is built from the new width and
     * height passed in. When the layout reports that the size matters, the prepared flag is
     * cleared and layout requested. That sets mWaitForLayout, so the layoutItemViews call reached
     * through onOverScrolled returns early until onLayout runs.
     */
    @Override
    protected void onSizeChanged(int aWidth, int aHeight, int aOldWidth, int aOldHeight) {
        super.onSizeChanged(aWidth, aHeight, aOldWidth, aOldHeight);

        setScrollOffsetWithValidation(this.getScrollX(), this.getScrollY());
        mVisibleRect.left = this.getScrollX();
        mVisibleRect.top = this.getScrollY();
        mVisibleRect.right = mVisibleRect.left + aWidth;
        mVisibleRect.bottom = mVisibleRect.top + aHeight;

        if (mDonePrepareLayout && mLayout != null && mLayout.onCollectionViewSizeChanged()) {
            String msg = "CollectionView: Collection view size changed!";
            Log.i(LOG_TAG, msg, new Throwable(msg));
            mDonePrepareLayout = false;
            requestLayout();
        }

        this.onOverScrolled(this.getScrollX(), this.getScrollY(), false, false);
    }

    /**
     * Padding changes the scrollable extent, so the layout decides whether a fresh prepareLayout
     * is needed.
     */
    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
        if (mDonePrepareLayout && mLayout != null && mLayout.onCollectionViewSizeChanged()) {
            mDonePrepareLayout = false;
            requestLayout();
        }
    }

    /**
     * Each over-scroll callback reruns layoutItemViews so children are recycled and placed for the
     * new visible rect.
     */
    @Override
    protected void onOverScrolled(int aScrollX, int aScrollY, boolean aClampedX, boolean aClampedY) {
        super.onOverScrolled(aScrollX, aScrollY, aClampedX, aClampedY);
        layoutItemViews();
    }

    @Override
    public void scrollTo(int aX, int aY) {
        super.scrollTo(aX, aY);
        updateVisibleRect();
    }

    /**
     * Picks, among item children, the one with the smallest ItemPath by compareTo, not by screen
     * position. It records the visible rect's top-left offset inside that item. Example: item rect
     * (0, 1000, 480, 1200), visible (0, 1050, 480, 1850), intersection (0, 1050, 480, 1200),
     * offset (0, 50). With no item children, both path and offset are saved as null.
     */
    @Override
    protected Parcelable createSaveInstanceState(Parcelable superState) {

        ItemPath firstVisibleItemPath = null;
        Point scrollOffset = null;

        View firstVisibleItemView = null;

        int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            View v = getChildAt(i);

            ViewGroup.LayoutParams layoutParams = v.getLayoutParams();

            if (layoutParams instanceof ItemLayoutParams) {
                ItemPath vItemPath = ((ItemLayoutParams) v.getLayoutParams()).getItemPath();

                if (firstVisibleItemPath == null) {
                    firstVisibleItemPath = vItemPath;
                    firstVisibleItemView = v;
                } else {
                    //Decide which item view comes first
                    if (firstVisibleItemPath.compareTo(vItemPath) > 0) {
                        firstVisibleItemPath = vItemPath;
                        firstVisibleItemView = v;
                    }
                }
            } else if (layoutParams instanceof DecoratorLayoutParams) {
                //Skip decorations
            } else {
                String msg = "CollectionView ItemView at index " + i + " (" + v + ") should have correct layout params connected here, yet instead it has: " + layoutParams;
                Log.w(LOG_TAG, msg, new RuntimeException(msg));
            }
        }


        if (firstVisibleItemPath != null) {
            Rect visibleRect = this.getVisibleRect();
            ItemLayoutParams layoutParams = (ItemLayoutParams) firstVisibleItemView.getLayoutParams();

            Rect firstVisibleItemRect = layoutParams.getRect();

            // intersect overwrites the rect it is called on, and getVisibleRect returns the live
            // field, so a copy is intersected.
            Rect firstVisibleItemVisibleRect = new Rect(visibleRect);

            if (firstVisibleItemVisibleRect.intersect(firstVisibleItemRect)) {
                scrollOffset = new Point(firstVisibleItemVisibleRect.left - firstVisibleItemRect.left, firstVisibleItemVisibleRect.top
                        - firstVisibleItemRect.top);
            } else {
                //This would be incorrect state - still we can save it (if this happens something is wrong)
                scrollOffset = new Point(0, 0);
            }
        }

        CollectionViewSavedState ss = new CollectionViewSavedState(superState, firstVisibleItemPath, scrollOffset);

        return ss;
    }

    /**
     * Scrolls so the saved item sits at the saved offset. The section and item are capped at the
     * adapter's last section and item in case the data shrank. This only takes effect once the
     * adapter has valid data and the layout has been prepared; otherwise a warning is logged and
     * the scroll stays unchanged.
     */
    @Override
    protected void restoreSavedState() {

        CollectionViewSavedState savedState = (CollectionViewSavedState) mSavedState;
        if (savedState != null) {
            ItemPath itemPath = savedState.getFirstVisibleItemPath();

            if (itemPath != null) {
                Point scrollOffset = savedState.getScrollOffset();

                if (scrollOffset == null) {
                    scrollOffset = new Point();
                }

                CollectionAdapter adapter = this.getAdapter();
                CollectionViewLayout layout = this.getLayout();

                if (adapter == null || !adapter.isDataValid()) {

                    String msg = "CollectionView: Could not restore saved state because adapter is not connected!";
                    Log.w(LOG_TAG, msg, new RuntimeException(msg));

                    return;
                }

                // Caps the saved path to the adapter's current data. Example: saved (3, 10) with 2
                // sections, of which section 1 has 4 items, resolves to (1, 3).
                int section = Math.min(itemPath.getSection(), adapter.getSectionsCount() - 1);
                int item = Math.min(itemPath.getItem(), adapter.getItemsCount(section) - 1);

                ItemPath resolvedItemPath = new ItemPath(section, item);

                if (layout != null) {

                    try {
                        if (mDonePrepareLayout) {
                            ItemLayoutParams layoutParams = layout.getLayoutParamsForItemPath(resolvedItemPath);
                            if (layoutParams != null) {
                                // Subtracts the saved offset from the item's top-left; for
                                // example, item top 1000 with offset 50 gives y 950. The result is
                                // then clamped to the scroll range.
                                int y = layoutParams.getRect().top - scrollOffset.y;
                                int x = layoutParams.getRect().left - scrollOffset.x;

                                setScrollOffsetWithValidation(x, y);
                                updateVisibleRect();
                            } else {
                                String msg = "CollectionView: Could not restore saved state because layout params returned by layout were null!";
                                Log.w(LOG_TAG, msg, new RuntimeException(msg));
                            }
                        } else {
                            String msg = "CollectionView: Could not restore saved state because layout has not been prepared!";
                            Log.w(LOG_TAG, msg, new RuntimeException(msg));
                        }
                    } catch (Throwable t) {
                        //If this happens the layout misbehaved
                        Log.e(LOG_TAG, "Could not restore saved state because of some layout problems!", t);

                    }
                } else {
                    String msg = "CollectionView: Could not restore saved state because layout has not been set!";
                    Log.w(LOG_TAG, msg, new RuntimeException(msg));
                }


            }
        }
    }


    /**
     * Holds a child's target rect in content coordinates, the item path it belongs to and the rect
     * from its last layout, which layoutItemViews compares to choose between a full relayout, an
     * offset or nothing. The item path may never be null.
     */
    @SuppressWarnings("PackageVisibleField")
    static public abstract class LayoutParams extends AbsoluteScrollView.LayoutParams implements Cloneable {

        private Rect mLayoutRect;
        /**
         * Starts empty at the origin, so new params count as dirty unless their own rect is also
         * empty at the origin.
         */
        private Rect mLastLayoutRect;
        private ItemPath mItemPath;


        public LayoutParams(int aX, int aY, int aWidth, int aHeight, ItemPath aItemPath) {
            super(aX, aY, aWidth, aHeight);
            if (aItemPath == null) {
                throw new NullPointerException("ItemPath cannot be null!");
            }
            mLastLayoutRect = new Rect(0, 0, 0, 0);
            mLayoutRect = new Rect(aX, aY, aX + aWidth, aY + aHeight);
            mItemPath = aItemPath;
        }

        public LayoutParams(Rect aLayoutRect, ItemPath aItemPath) {
            super(aLayoutRect.left, aLayoutRect.top, aLayoutRect.width(), aLayoutRect.height());
            if (aItemPath == null) {
                throw new NullPointerException("ItemPath cannot be null!");
            }
            mLastLayoutRect = new Rect(0, 0, 0, 0);
            mLayoutRect = new Rect(aLayoutRect);
            mItemPath = aItemPath;
        }

        /**
         * The source must itself be CollectionView params. Its rect is copied and the last rect
         * starts empty, so the copy is dirty.
         */
        public LayoutParams(ViewGroup.LayoutParams aSource) {
            super(aSource);

            if (!(aSource instanceof LayoutParams)) {
                throw new IllegalStateException("Input param is not a CollectionView.LayoutParams subclass!");
            }

            ItemPath itemPath = ((LayoutParams) aSource).getItemPath();

            if (itemPath == null) {
                throw new NullPointerException("ItemPath cannot be null!");
            }
            mLastLayoutRect = new Rect(0, 0, 0, 0);
            mLayoutRect = new Rect(((LayoutParams) aSource).getRect());
            mItemPath = itemPath;
        }

        /**
         * The rect is copied so the clone and the original can change independently, while the
         * item path reference is shared. The last rect is reset, so the clone counts as dirty.
         */
        @Override
        protected Object clone() throws CloneNotSupportedException {
            LayoutParams clone = (LayoutParams) super.clone();

            clone.mLayoutRect = new Rect(clone.mLayoutRect);
            clone.mLastLayoutRect = new Rect(0, 0, 0, 0);

            return clone;
        }

        /**
         * Compares item path and rect only; the subclass and the last layout rect play no part.
         */
        @Override
        public boolean equals(Object o) {

            boolean rv = o == this;

            if (!rv && o instanceof LayoutParams) {

                LayoutParams other = (LayoutParams) o;

                if (mItemPath.equals(other.getItemPath()) && mLayoutRect.equals(other.getRect())) {
                    rv = true;
                }
            }
            return rv;
        }

        /**
         * Built from the same path and rect fields that equals compares.
         */
        @Override
        public int hashCode() {

            int hashCode = mItemPath.hashCode() * 31 + 17;
            hashCode = hashCode * 31 + mLayoutRect.left;
            hashCode = hashCode * 31 + mLayoutRect.top;
            hashCode = hashCode * 31 + mLayoutRect.right;
            hashCode = hashCode * 31 + mLayoutRect.bottom;

            return hashCode + 1;
        }

        /**
         * Returns the field itself, so changes made through it alter these params and show up as
         * dirty in the next pass.
         */
        public Rect getRect() {
            return mLayoutRect;
        }

        public ItemPath getItemPath() {
            return mItemPath;
        }

        private boolean isDirty() {
            return !mLayoutRect.equals(mLastLayoutRect);
        }

        /**
         * Example: last rect (0, 0, 0, 0) and new rect (0, 0, 480, 200) count as a size change,
         * which leads to a full layoutChild.
         */
        private boolean didSizeChange() {
            return mLastLayoutRect.width() != mLayoutRect.width() || mLastLayoutRect.height() != mLayoutRect.height();
        }

        /**
         * Horizontal move since the last layout. Example: left 40 after 10 gives 30, applied with
         * offsetLeftAndRight.
         */
        private int getXChangeOffset() {
            return mLayoutRect.left - mLastLayoutRect.left;
        }

        private int getYChangeOffset() {
            return mLayoutRect.top - mLastLayoutRect.top;
        }

        /**
         * Copies the values rather than the reference, so later edits to the layout rect are still
         * detected as dirty.
         */
        private void clearDirtyState() {
            mLastLayoutRect.set(mLayoutRect.left, mLayoutRect.top, mLayoutRect.right, mLayoutRect.bottom);
        }


    }

    /**
     * Params for a decorator view, carrying the id of the decorator factory that must supply its
     * view.
     */
    @SuppressWarnings("PackageVisibleField")
    static public class DecoratorLayoutParams extends CollectionView.LayoutParams {

        private int mDecoratorFactoryId;

        public DecoratorLayoutParams(int decoratorFactoryId, int aX, int aY, int aWidth, int aHeight, ItemPath aItemPath) {
            super(aX, aY, aWidth, aHeight, aItemPath);
            mDecoratorFactoryId = decoratorFactoryId;
        }

        public DecoratorLayoutParams(int decoratorFactoryId, Rect aLayoutRect, ItemPath aItemPath) {
            super(aLayoutRect, aItemPath);
            mDecoratorFactoryId = decoratorFactoryId;
        }

        /**
         * The superclass constructor checks for CollectionView params first; this one additionally
         * requires decorator params so the factory id can be copied.
         */
        public DecoratorLayoutParams(ViewGroup.LayoutParams aSource) {
            super(aSource);

            if (!(aSource instanceof DecoratorLayoutParams)) {
                throw new IllegalStateException("Input param is not a CollectionView.LayoutParams subclass!");
            }

            mDecoratorFactoryId = ((DecoratorLayoutParams) aSource).getDecoratorFactoryId();

        }

        public int getDecoratorFactoryId() {
            return mDecoratorFactoryId;
        }

        @Override
        protected Object clone() throws CloneNotSupportedException {
            DecoratorLayoutParams clone = (DecoratorLayoutParams) super.clone();

            clone.mDecoratorFactoryId = mDecoratorFactoryId;

            return clone;
        }

        /**
         * Compares item path and rect only; the decorator factory id is not compared.
         */
        @Override
        public boolean equals(Object o) {
            boolean rv = o == this;
            if (!rv && o instanceof DecoratorLayoutParams) {
                DecoratorLayoutParams other = (DecoratorLayoutParams) o;
                if (this.getItemPath().equals(other.getItemPath()) && this.getRect().equals(other.getRect())) {
                    rv = true;
                }
            }
            return rv;
        }

        /**
         * Adds the factory id times 31, plus 17, to the superclass hash.
         */
        @Override
        public int hashCode() {
            int hashCode = super.hashCode();
            hashCode = hashCode + mDecoratorFactoryId * 31;
            return hashCode + 17;
        }
    }


    /**
     * Params for item views. layoutItemViews asks the adapter for their factory id and has the
     * adapter fill their views.
     */
    @SuppressWarnings("UnusedDeclaration")
    static public class ItemLayoutParams extends CollectionView.LayoutParams {

        public ItemLayoutParams(int aX, int aY, int aWidth, int aHeight, ItemPath aItemPath) {
            super(aX, aY, aWidth, aHeight, aItemPath);
        }

        public ItemLayoutParams(Rect aLayoutRect, ItemPath aItemPath) {
            super(aLayoutRect, aItemPath);
        }

        public ItemLayoutParams(ViewGroup.LayoutParams aSource) {
            super(aSource);
        }
    }


}
