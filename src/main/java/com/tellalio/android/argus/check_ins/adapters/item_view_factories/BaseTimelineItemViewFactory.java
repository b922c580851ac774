/*
 * Template for building timeline item views. createCollectionItemView inflates the layout that the
 * subclass names, asks newViewHolder for a holder, lets setupViewHolder fill that holder from the
 * inflated view, and stores the holder as the view's tag. Subclasses override these three hooks
 * and call super.setupViewHolder first, because it measures the view to the exact hexagon size;
 * their text sizing later reads those measured heights.
 */
package com.tellalio.android.argus.check_ins.adapters.item_view_factories;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.check_ins.adapters.BaseTimelineCollectionAdapter;
import com.tellalio.android.argus.check_ins.adapters.HexagonDimension;

import hell.views.CollectionItemViewFactory;
import hell.views.CollectionView;

/**
 * The abstract base class for timeline item views factories, that provides basic
 * view's sizes, proportions and construction.
 */
public abstract class BaseTimelineItemViewFactory implements CollectionItemViewFactory {

    private final HexagonDimension mHexagonDimension;

    protected BaseTimelineItemViewFactory(HexagonDimension hexagonDimension) {
        mHexagonDimension = hexagonDimension;
    }

    protected abstract int getItemViewLayoutResourceId();

    @Override
    public View createCollectionItemView(@NonNull CollectionView collectionView) {
        final LayoutInflater layoutInflater = (LayoutInflater) collectionView.getContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View inflatedView = layoutInflater.inflate(
                getItemViewLayoutResourceId(), null, false);

        // The holder that newViewHolder returns must be the type that the subclass's
        // setupViewHolder casts to, or that cast throws ClassCastException.
        final BasicTimelineItemViewHolder itemViewHolder = newViewHolder();
        setupViewHolder(itemViewHolder, inflatedView);
        inflatedView.setTag(itemViewHolder);

        return inflatedView;
    }

    protected BasicTimelineItemViewHolder newViewHolder() {
        return new BasicTimelineItemViewHolder();
    }

    /**
     * EXACTLY specs force the measured size to equal the hexagon size before the view is attached
     * anywhere. For example, a 200x230 px hexagon gives a measured width of 200 and a measured
     * height of 230.
     */
    protected void setupViewHolder(BasicTimelineItemViewHolder itemViewHolder, View inflatedView) {
        final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                mHexagonDimension.getHexagonSize().getWidth(), View.MeasureSpec.EXACTLY);
        final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                mHexagonDimension.getHexagonSize().getHeight(), View.MeasureSpec.EXACTLY);
        inflatedView.measure(widthMeasureSpec, heightMeasureSpec);

        final ViewGroup container = (ViewGroup) inflatedView.findViewById(R.id.container);
        itemViewHolder.setContainer(container);
    }

    /**
     * Base holder kept in the item view's tag; it holds only the view with id container.
     */
    public static class BasicTimelineItemViewHolder implements BaseTimelineCollectionAdapter.TimelineItemViewHolder {

        private ViewGroup mContainer;

        public void setContainer(ViewGroup container) {
            mContainer = container;
        }

        @Override
        public ViewGroup getContainer() {
            return mContainer;
        }
    }
}
