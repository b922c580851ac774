/*
 * Produces placeholder hexagon views for a collection view's decorator slots. The constructor
 * builds one hexagon drawable with a transparent background, the given foreground color and the
 * corner radius taken from the hexagon dimension. Each call to createCollectionDecoratorView
 * inflates a fresh copy of the dummy hexagon layout and sets that same drawable as its background,
 * so all returned views share one drawable instance.
 */
package com.tellalio.android.argus.check_ins.adapters.decorator_factories;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.check_ins.adapters.HexagonDimension;
import com.tellalio.android.argus.drawable.HexagonDrawable;
import com.tellalio.android.argus.utils.ViewUtils;

import hell.views.CollectionDecoratorViewFactory;
import hell.views.CollectionView;

/**
 * {@link CollectionDecoratorViewFactory} that creates views of empty hexagons.
 */
public class EmptyHexagonFactory implements CollectionDecoratorViewFactory {

    /**
     * Built once in the constructor and reused as the background of every view this factory
     * creates.
     */
    private final Drawable mHexagonDrawable;

    public EmptyHexagonFactory(HexagonDimension hexagonDimension,
                               int hexagonColor) {
        final HexagonDrawable hexagonDrawable = new HexagonDrawable();
        hexagonDrawable.setBackgroundColor(Color.TRANSPARENT);
        hexagonDrawable.setForegroundColor(hexagonColor);
        hexagonDrawable.setCornersRadius(hexagonDimension.getHexagonCornersRadius());
        mHexagonDrawable = hexagonDrawable;
    }


    @Override
    public View createCollectionDecoratorView(@NonNull CollectionView collectionView) {
        final LayoutInflater layoutInflater = (LayoutInflater) collectionView.getContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View inflatedView = layoutInflater.inflate(R.layout.collection_item_view_dummy_hexagon,
            null, false);

        ViewUtils.setBackground(inflatedView, mHexagonDrawable);
        // Both flags are turned off so the placeholder hexagon does not take clicks.
        inflatedView.setClickable(false);
        inflatedView.setEnabled(false);
        return inflatedView;
    }
}
