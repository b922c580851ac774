/*
 * Builds items that show a title and a subtitle. After the base factory measures the inflated view
 * to hexagon size and stores the container, setupViewHolder finds both text views and keeps them
 * in the holder. It gives each of them margin values derived from the corner radius, then calls
 * ViewUtils.adjustTextSize on each. The drink and background-image factories extend this class and
 * read these two text views from the holder during their own setup.
 */
package com.tellalio.android.argus.check_ins.adapters.item_view_factories;

import android.view.View;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.check_ins.adapters.BaseTimelineCollectionAdapter;
import com.tellalio.android.argus.check_ins.adapters.HexagonDimension;
import com.tellalio.android.argus.utils.ViewUtils;

/**
 * A timeline item view factory, that consists only of title text and subtitle text.
 */
public class TitleSubtitleTimelineItemViewFactory extends BaseTimelineItemViewFactory {

    /**
     * Half the hexagon corner radius by integer division, so a radius of 25 gives 12. The field is
     * protected so subclasses can read it.
     */
    protected int mDefaultTextVerticalMargin;

    public TitleSubtitleTimelineItemViewFactory(HexagonDimension hexagonDimension) {
        super(hexagonDimension);
        mDefaultTextVerticalMargin = hexagonDimension.getHexagonCornersRadius() / 2;
    }

    @Override
    protected int getItemViewLayoutResourceId() {
        return R.layout.collection_item_view_title_and_subtitle;
    }


    @Override
    protected BasicTimelineItemViewHolder newViewHolder() {
        // Subclass holders extend this holder type, so the cast in setupViewHolder also succeeds
        // for them.
        return new TitleSubtitleTimelineItemViewHolder();
    }


    @Override
    protected void setupViewHolder(BasicTimelineItemViewHolder itemViewHolder, View inflatedView) {
        super.setupViewHolder(itemViewHolder, inflatedView);

        // Lookups by id return null when the layout lacks them; the holder then stores null.
        final TitleSubtitleTimelineItemViewHolder holder = (TitleSubtitleTimelineItemViewHolder) itemViewHolder;
        final TextView titleTextView = (TextView) inflatedView.findViewById(R.id.text_view_title);
        final TextView subtitleTextView = (TextView) inflatedView.findViewById(R.id.text_view_subtitle);

        holder.setTitleTextView(titleTextView);
        holder.setSubtitleTextView(subtitleTextView);

        // The same value is passed as the first and third margin values for both text views, with
        // the other two set to zero.
        ViewUtils.setMarginToView(titleTextView, mDefaultTextVerticalMargin, 0, mDefaultTextVerticalMargin, 0);
        ViewUtils.setMarginToView(subtitleTextView, mDefaultTextVerticalMargin, 0, mDefaultTextVerticalMargin, 0);

        // Called only after super.setupViewHolder has measured the view to hexagon size.
        ViewUtils.adjustTextSize(titleTextView);
        ViewUtils.adjustTextSize(subtitleTextView);
    }

    @Override
    public int getId() {
        return R.id.title_subtitle_hexagon_view_factory;
    }

    /**
     * Holds the title and subtitle text views on top of the container; subclass holders add their
     * own views to it.
     */
    protected static class TitleSubtitleTimelineItemViewHolder
            extends BasicTimelineItemViewHolder
            implements BaseTimelineCollectionAdapter.TitleSubtitleTimelineItemViewHolder {

        private TextView mTitleTextView;
        private TextView mSubtitleTextView;

        public void setTitleTextView(TextView titleTextView) {
            mTitleTextView = titleTextView;
        }


        public void setSubtitleTextView(TextView subtitleTextView) {
            mSubtitleTextView = subtitleTextView;
        }


        @Override
        public TextView getTitleTextView() {
            return mTitleTextView;
        }


        @Override
        public TextView getSubtitleTextView() {
            return mSubtitleTextView;
        }
    }
}
