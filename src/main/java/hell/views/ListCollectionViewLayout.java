/*
 * Lays out a collection's items as one vertical column, each as wide as the view's content area
 * and as tall as the delegate reports. prepareLayout first refreshes padding and available size
 * from the attached view, then stacks every item of every section and stores the rectangles twice.
 * The first copy is a per-section list for lookup by path, and the second is a spatial tree for
 * visible-rectangle queries. Both queries read these caches, so prepareLayout must have run first.
 */
package hell.views;

import android.graphics.Rect;

import hell.collections.Rectangle;
import hell.collections.RectangleObjectHolder;
import hell.collections.SpatialTree;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ListCollectionViewLayout implements CollectionViewLayout {
	/**
	 * Capacity per tree node, also used to derive how many levels the tree gets.
	 */
	private static final int ITEMS_PER_LEVEL = 20;

	/**
	 * Only the reported height sets an item's rectangle, and the rectangle's width is always the
	 * available width.
	 */
	public interface ListCollectionViewLayoutDelegate {
		public Size getSizeForItemPath(CollectionView aCollectionView, ListCollectionViewLayout aLayout, ItemPath aItemPath);
	}

	/**
	 * Held weakly, so after the view is collected, or before setCollectionView, getCollectionView
	 * returns null and prepareLayout returns null.
	 */
	private WeakReference<CollectionView> mWeakCollectionView;
	private ListCollectionViewLayoutDelegate mDelegate;
	/**
	 * Content width and height inside the view's padding, refreshed by
	 * onCollectionViewSizeChanged.
	 */
	private int mMaxWidth;
	private int mMaxHeight;
	private Size mSize;
	private Rect mPadding = new Rect();
	/**
	 * Indexed as [section][item], matching the adapter, for direct lookup by ItemPath.
	 */
	private ArrayList<ArrayList<RectangleObjectHolder<CollectionView.ItemLayoutParams>>> mCachedParamsList;
	/**
	 * Holds the same holder objects as the list, arranged for rectangle queries.
	 */
	private SpatialTree<CollectionView.ItemLayoutParams> mCachedParamsTree;
	private int mOverallItemsCount;

	/**
	 * Every item gets the same size through the basic delegate.
	 */
	public ListCollectionViewLayout(int aStaticItemsWidth, int aStaticItemsHeight){
		this(new ListCollectionViewLayoutBasicDelegate(aStaticItemsWidth, aStaticItemsHeight));
	}
	
	public ListCollectionViewLayout(ListCollectionViewLayoutDelegate aListLayoutDelegate) {
		mDelegate = aListLayoutDelegate;
		mCachedParamsList = new ArrayList<ArrayList<RectangleObjectHolder<CollectionView.ItemLayoutParams>>>();
	}
	
	@Override
	public void setCollectionView(CollectionView aCollectionView, DecoratorFactoriesRegistrant aDecoratorFactRegistrant) {
		mWeakCollectionView = new WeakReference<CollectionView>(aCollectionView);
	}
	
	@Override
	public CollectionView getCollectionView() {
		return (null != mWeakCollectionView) ? mWeakCollectionView.get() : null;
	}
	
	@Override
	public ScrollDirection getScrollDirection() {
		return ScrollDirection.VERTICAL;
	}
	
	@Override
	public Size prepareLayout() {
		// The caches are cleared up front, so a missing view or adapter leaves them empty and the
		// method returns null.
		mCachedParamsList.clear();

		if (null != mCachedParamsTree) {
			mCachedParamsTree.clear();
			mCachedParamsTree = null;
		}

		Size size = null;
		
		CollectionView collectionView = getCollectionView();
		if (null != collectionView) {
			CollectionAdapter adapter = collectionView.getAdapter();
			
			if (null != adapter) {
				// Padding and available size must be current before any rectangle is computed from
				// them.
				onCollectionViewSizeChanged();
				
				int sectionsCount = adapter.getSectionsCount();
				int overallWidth = 0, overallHeight = 0, itemsCount, overallItemsCount = 0;

				ArrayList<RectangleObjectHolder<CollectionView.ItemLayoutParams>> paramsSectionList;
				// Items stack without gaps across sections: with top padding 10 and heights 40 and
				// 60, the rectangles span 10 to 50 and 50 to 110, and overallHeight ends at 100.
				for (int i = 0; i < sectionsCount; ++i) {
					itemsCount = adapter.getItemsCount(i);
					overallItemsCount += itemsCount;
					
					paramsSectionList = new ArrayList<RectangleObjectHolder<CollectionView.ItemLayoutParams>>(itemsCount);

					for (int j = 0; j < itemsCount; ++j) {
						ItemPath itemPath = new ItemPath(i, j);
						
						Size itemSize = mDelegate.getSizeForItemPath(collectionView, this, itemPath);
						Rect itemRect = new Rect();
							
						if (ScrollDirection.VERTICAL == getScrollDirection()) {
							itemRect.left = mPadding.left;
							itemRect.top = mPadding.top + overallHeight;
							itemRect.right = mPadding.left + mMaxWidth;
							itemRect.bottom = mPadding.top + overallHeight + itemSize.getHeight();
						} else{
							itemRect.left = mPadding.left;
							itemRect.top = mPadding.top + overallHeight;
							itemRect.right = mPadding.left + mMaxWidth;
							itemRect.bottom = mPadding.top + overallHeight + itemSize.getHeight();
						}

						CollectionView.ItemLayoutParams params = new CollectionView.ItemLayoutParams(itemRect, itemPath);

						RectangleObjectHolder<CollectionView.ItemLayoutParams> object = new RectangleObjectHolder<CollectionView.ItemLayoutParams>(new Rectangle(itemRect.left, itemRect.top, itemRect.right,
								itemRect.bottom), params);
						
						overallHeight += itemSize.getHeight();
						overallWidth += itemSize.getWidth();
						
						// j always equals the list's current size here, so this appends.
						paramsSectionList.add(j, object);
					}

					mCachedParamsList.add(i, paramsSectionList);
				}
				
				// The size excludes padding, so the example above gives a content height of 100.
				if (ScrollDirection.VERTICAL == getScrollDirection()) {
					size = new Size(mMaxWidth, overallHeight);
				} else{
					size = new Size(overallWidth, mMaxHeight);
				}
				
				mSize = size;
				mOverallItemsCount = overallItemsCount;
				
				// The tree reads mSize and mOverallItemsCount, so they are assigned before it is
				// built.
				createCachedParamsTree();
			}
		}
		
		return size;
	}
	
	@Override
	public boolean onCollectionViewSizeChanged() {
		// Returns true only when the cross-scroll dimension changed: for vertical scrolling, a 480
		// wide view with 16 padding on each side gives 448, and the result is false if 448 was
		// already stored.
		boolean result = false;
		
		CollectionView collectionView = getCollectionView();
		if (null != collectionView) {
			mPadding.left = collectionView.getPaddingLeft();
			mPadding.top = collectionView.getPaddingTop();
			mPadding.right = collectionView.getPaddingRight();
			mPadding.bottom = collectionView.getPaddingBottom();
			
			int oldWidth = mMaxWidth;
			int oldHeight = mMaxHeight;
			
			mMaxWidth = collectionView.getWidth() - mPadding.left - mPadding.right;
			mMaxHeight = collectionView.getHeight() - mPadding.top - mPadding.bottom;
			
			ScrollDirection direction = getScrollDirection();
			if((ScrollDirection.HORIZONTAL == direction && mMaxHeight != oldHeight)
			|| (ScrollDirection.VERTICAL == direction && mMaxWidth != oldWidth)){
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * The partitioner splits space along the scroll axis, and the root rectangle spans from the
	 * origin over the content plus padding, so it contains every item rectangle.
	 */
	private void createCachedParamsTree() {
		if (null != mCachedParamsTree) {
			mCachedParamsTree.clear();
		}

		SpatialTree.SpacePartitioner partitioner;
		if(ScrollDirection.VERTICAL == getScrollDirection()){
			partitioner = new SpatialTree.QuadTreeByYSpacePartitioner();
		} else{
			partitioner = new SpatialTree.QuadTreeByXSpacePartitioner();
		}
		
		Rectangle rect = new Rectangle(0, 0, mPadding.left + mPadding.right + mSize.getWidth(), mPadding.top + mPadding.bottom
				+ mSize.getHeight());
		
		// Levels are ceil(log(items / 20) / log(split length)); with a split length of 2, 400
		// items give ceil(log2 20) = 5 levels.
		int levelsCount = (int) Math.ceil(Math.log(mOverallItemsCount / (double) ITEMS_PER_LEVEL) / Math.log(partitioner.splitLength()));

		mCachedParamsTree = new SpatialTree<CollectionView.ItemLayoutParams>(rect, ITEMS_PER_LEVEL, levelsCount, partitioner);

		for (ArrayList<RectangleObjectHolder<CollectionView.ItemLayoutParams>> sectionParams : mCachedParamsList) {
			for (RectangleObjectHolder<CollectionView.ItemLayoutParams> itemParams : sectionParams) {
				mCachedParamsTree.add(itemParams);
			}
		}
	}
	
	@Override
	public List<CollectionView.LayoutParams> getLayoutParamsForVisibleRect(Rect aVisibleRect) {
		// The visible rectangle must use the same coordinates as the item rectangles, which
		// already include padding, and the tree exists only after prepareLayout.
		List<CollectionView.LayoutParams> paramsList = new LinkedList<CollectionView.LayoutParams>();

		List<RectangleObjectHolder<CollectionView.ItemLayoutParams>> list = mCachedParamsTree.getObjectsInRect(new Rectangle(aVisibleRect.left,
				aVisibleRect.top, aVisibleRect.right, aVisibleRect.bottom));

		CollectionView.ItemLayoutParams params;
		for (RectangleObjectHolder<CollectionView.ItemLayoutParams> holderObject : list) {
			params = holderObject.getObject();
			paramsList.add(params);
		}

		return paramsList;
	}

	@Override
	public CollectionView.ItemLayoutParams getLayoutParamsForItemPath(ItemPath aItemPath) {
		CollectionView.ItemLayoutParams result = null;
		
		// A null path, a section or an item beyond the cached range returns null; negative indices
		// cannot occur because ItemPath clamps them.
		if (null != aItemPath && aItemPath.getSection() < mCachedParamsList.size()) {
			List<RectangleObjectHolder<CollectionView.ItemLayoutParams>> params = mCachedParamsList.get(aItemPath.getSection());
			if (aItemPath.getItem() < params.size()) {
				result = params.get(aItemPath.getItem()).getObject();
			}
		}
		
		return result;
	}
	
	@Override
	public boolean supportsScrollableBackground() {
		return false;//FIXME : Consider adding a section background property to the collectionview...
	}

	@Override
	public Rect getBackgroundFrameForVisibleRect(Rect aVisibleBounds) {
		// Returns no frame, matching supportsScrollableBackground returning false.
		return null;
	}
	
	/**
	 * Returns the same Size instance for every item path.
	 */
	private static final class ListCollectionViewLayoutBasicDelegate implements ListCollectionViewLayoutDelegate{
		private Size mSize;
		
		public ListCollectionViewLayoutBasicDelegate(int aAllItemsWidth, int aAllItemsHeight){
			mSize = new Size(aAllItemsWidth, aAllItemsHeight);
		}
		
		@Override
		public Size getSizeForItemPath(CollectionView aColectionView, ListCollectionViewLayout aLayout, ItemPath aItemPath) {
			return mSize;
		}
	}
}
