/*
 * Builds a decorator view on request for the given collection view.
 */
package hell.views;

import android.view.View;

public interface CollectionDecoratorViewFactory {
	public View createCollectionDecoratorView(CollectionView aCollectionView);
}
