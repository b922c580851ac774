/*
 * Extends title and subtitle items with a background image. The parent chain measures the view,
 * stores the title and subtitle views, sets their margins and calls ViewUtils.adjustTextSize on
 * them. This class then stores the ImageView from the layout in its holder. It also sets the
 * subtitle's text size in pixels to 90 percent of the subtitle view's measured height.
 * WeatherTimelineItemViewFactory builds on this setup.
 */
package com.tellalio.android.argus.check_ins.adapters.item_view_factories;

import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.check_ins.adapters.BaseTimelineCollectionAdapter;
import com.tellalio.android.argus.check_ins.adapters.HexagonDimension;

/**
 * A timeline item view factory, that consists of title text, subtitle text and
 * background image.
 */
public class TitleSubtitleBackgroundImageTimelineItemViewFactory
        extends TitleSubtitleTimelineItemViewFactory {

    public TitleSubtitleBackgroundImageTimelineItemViewFactory(HexagonDimension hexagonDimension) {
        super(hexagonDimension);
    }

    @Override
    protected int getItemViewLayoutResourceId() {
        return R.layout.collection_item_view_title_subtitle_and_background_icon;
    }

    @Override
    protected BasicTimelineItemViewHolder newViewHolder() {
        return new TitleSubtitleImageTimelineItemViewHolder();
    }

    @Override
    protected void setupViewHolder(BasicTimelineItemViewHolder itemViewHolder, View inflatedView) {
        // Must come first, because getSubtitleTextView below returns the view that the parent
        // stored, and its measured height comes from the base measure pass.
        super.setupViewHolder(itemViewHolder, inflatedView);

        final ImageView mImageView = (ImageView) inflatedView.findViewById(R.id.image_view);

        final TitleSubtitleImageTimelineItemViewHolder titleSubtitleHolder =
                (TitleSubtitleImageTimelineItemViewHolder) itemViewHolder;
        titleSubtitleHolder.setImageView(mImageView);
        // Replaces whatever size the parent's adjustTextSize call set. For example, a measured
        // height of 40 px gives 0.9 * 40 = 36 px after truncation.
        titleSubtitleHolder.getSubtitleTextView().setTextSize(TypedValue.COMPLEX_UNIT_PX,
                (int) (0.9F * titleSubtitleHolder.getSubtitleTextView().getMeasuredHeight()));
    }

    @Override
    public int getId() {
        return R.id.title_subtitle_background_icon_hexagon_view_factory;
    }

    public static class TitleSubtitleImageTimelineItemViewHolder
            extends TitleSubtitleTimelineItemViewHolder
            implements BaseTimelineCollectionAdapter.ImageTimelineItemViewHolder {

        private ImageView mImageView;

        /**
         * Protected, so outside this package only subclasses such as WeatherTimelineItemViewHolder
         * can create one.
         */
        protected TitleSubtitleImageTimelineItemViewHolder() {
        }

        @Override
        public ImageView getImageView() {
            return mImageView;
        }

        public void setImageView(ImageView imageView) {
            mImageView = imageView;
        }
    }
}
