package com.tellalio.android.argus.check_ins.adapters.item_view_factories;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.check_ins.adapters.BaseTimelineCollectionAdapter;
import com.tellalio.android.argus.check_ins.adapters.HexagonDimension;
import com.tellalio.android.argus.utils.ViewUtils;

/**
 * A timeline item view factory with text view and image view.
 */
public class MultilineTextTimelineItemViewFactory extends BaseTimelineItemViewFactory {

    protected int mDefaultTextVerticalMargin;

    public MultilineTextTimelineItemViewFactory(HexagonDimension hexagonDimension) {
        super(hexagonDimension);
        // Half the corner radius, for example radius 20 gives a 10 px inset on each side, keeping
        // text off the rounded corners.
        mDefaultTextVerticalMargin = hexagonDimension.getHexagonCornersRadius() / 2;
    }

    @Override
    protected int getItemViewLayoutResourceId() {
        return R.layout.collection_item_view_text_and_background_icon;
    }

    @Override
    protected BasicTimelineItemViewHolder newViewHolder() {
        return new MultilineTextImageTimelineItemViewHolder();
    }

    @Override
    protected void setupViewHolder(BasicTimelineItemViewHolder itemViewHolder, View inflatedView) {
        super.setupViewHolder(itemViewHolder, inflatedView);

        final MultilineTextImageTimelineItemViewHolder holder = (MultilineTextImageTimelineItemViewHolder) itemViewHolder;
        final ImageView imageView = (ImageView) inflatedView.findViewById(R.id.image_view);
        final TextView multilineTextView = (TextView) inflatedView.findViewById(R.id.text_view_multiline);
        holder.setImageView(imageView);
        holder.setMultilineTextView(multilineTextView);

        ViewUtils.setMarginToView(multilineTextView, mDefaultTextVerticalMargin, 0, mDefaultTextVerticalMargin, 0);

        // The text keeps its layout's size (as the other tiles' texts do) on up to three lines.
        multilineTextView.setMaxLines(3);
    }

    @Override
    public int getId() {
        return R.id.text_with_background_icon_hexagon_view_factory;
    }

    protected static class MultilineTextImageTimelineItemViewHolder
            extends BasicTimelineItemViewHolder
            implements BaseTimelineCollectionAdapter.ImageTimelineItemViewHolder,
            BaseTimelineCollectionAdapter.MultilineTextTimelineItemViewHolder {

        private ImageView mImageView;
        private TextView mMultilineTextView;

        @Override
        public TextView getMultilineTextView() {
            return mMultilineTextView;
        }

        public void setMultilineTextView(TextView multilineTextView) {
            mMultilineTextView = multilineTextView;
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
