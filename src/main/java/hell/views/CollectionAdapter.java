/*
 * Supplies the sectioned items a collection view shows: counts per section, which item view
 * factory id to use for a path, how to fill a view, and which observers hear of data changes.
 */
package hell.views;

import android.view.View;

public interface CollectionAdapter {
	public boolean isDataValid();

	public int getSectionsCount();

	public int getItemsCount(int aSection);

	public int getItemViewFactoryId(CollectionView aCollectionView, ItemPath aItemPath);

	public void fillView(CollectionView aCollectionView, View aItem, ItemPath aItemPath);

	public void registerDataSetObserver(DataSetObserver aDataSetObserver);

	public void unregisterDataSetObserver(DataSetObserver aDataSetObserver);
}
