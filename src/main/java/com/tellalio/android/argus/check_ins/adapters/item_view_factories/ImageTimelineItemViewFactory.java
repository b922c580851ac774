/*
 * Builds image-only timeline items. The base factory inflates the image layout, measures it to
 * hexagon size and stores the container. Then this class stores the ImageView with id image_view
 * in its holder, which exposes it through the adapter's image holder interface.
 */
package com.tellalio.android.argus.check_ins.adapters.item_view_factories;

import android.view.View;
import android.widget.ImageView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.check_ins.adapters.BaseTimelineCollectionAdapter;
import com.tellalio.android.argus.check_ins.adapters.HexagonDimension;

/**
 * A timeline item view factory, that consists only of image view.
 */
public class ImageTimelineItemViewFactory extends BaseTimelineItemViewFactory {

    public ImageTimelineItemViewFactory(HexagonDimension hexagonDimension) {
        super(hexagonDimension);
    }

    @Override
    protected int getItemViewLayoutResourceId() {
        return R.layout.collection_item_view_image;
    }

    @Override
    protected BasicTimelineItemViewHolder newViewHolder() {
        // Must be an ImageTimelineItemViewHolder, because setupViewHolder casts the holder to that
        // type.
        return new ImageTimelineItemViewHolder();
    }

    @Override
    protected void setupViewHolder(BasicTimelineItemViewHolder itemViewHolder, View inflatedView) {
        // Runs first, so that the view is measured and the container is set before the image view
        // is added.
        super.setupViewHolder(itemViewHolder, inflatedView);

        final ImageTimelineItemViewHolder titleSubtitleHolder = (ImageTimelineItemViewHolder) itemViewHolder;
        final ImageView imageView = (ImageView) inflatedView.findViewById(R.id.image_view);
        titleSubtitleHolder.setImageView(imageView);
    }

    @Override
    public int getId() {
        return R.id.image_hexagon_view_factory;
    }

    /**
     * Holder with the container and one image view.
     */
    protected static class ImageTimelineItemViewHolder extends BasicTimelineItemViewHolder
                                                       implements BaseTimelineCollectionAdapter.ImageTimelineItemViewHolder {

        private ImageView mImageView;

        @Override
        public ImageView getImageView() {
            return mImageView;
        }

        public void setImageView(ImageView imageView) {
            mImageView = imageView;
        }
    }
}
