/*
 * Builds item views for a collection view, identified by the id it reports.
 */
package hell.views;

import android.view.View;

public interface CollectionItemViewFactory {
	public int getId();

	public View createCollectionItemView(CollectionView aCollectionView);
}
