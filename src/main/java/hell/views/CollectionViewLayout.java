/*
 * Sets the contract between a collection view and the object that positions its items. The view
 * hands itself over together with a registrant for decorator factories keyed by id. It then asks
 * prepareLayout for the content size and queries layout params either for a visible rectangle or
 * for a single item path. The background methods report whether a scrolling background frame is
 * available and where it lies.
 */
package hell.views;

import android.graphics.Rect;

import java.util.List;

public interface CollectionViewLayout {
	public interface DecoratorFactoriesRegistrant {
		public void registerDecoratorViewFactory(int aDecoratorFactoryId,
				CollectionDecoratorViewFactory aDecoratorViewFactory);
		
		public void deregisterDecoratorViewFactory(int aDecoratorFactoryId);
	}
	
	public enum ScrollDirection{
		VERTICAL,
		HORIZONTAL
	}
	
	public void setCollectionView(CollectionView aCollectionView, DecoratorFactoriesRegistrant aDecoratorFactRegistrant);
	
	public CollectionView getCollectionView();
	
	/**
	 * 
	 * @return scroll direction supported by this layout
	 */
	public ScrollDirection getScrollDirection();
	
	/**
	 * Compute the size of the content
	 * @return
	 */
	public Size prepareLayout();
	
	public boolean onCollectionViewSizeChanged();

	public List<CollectionView.LayoutParams> getLayoutParamsForVisibleRect(Rect aVisibleRect);

	public CollectionView.ItemLayoutParams getLayoutParamsForItemPath(ItemPath aItemPath);

	public boolean supportsScrollableBackground();
	
	public Rect getBackgroundFrameForVisibleRect(Rect aVisibleBounds);
}
