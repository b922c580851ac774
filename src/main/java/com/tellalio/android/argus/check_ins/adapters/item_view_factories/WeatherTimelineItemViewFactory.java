/*
 * Builds weather items on top of the title, subtitle and background image setup. It adds the
 * weather icon text view to the holder. It clears the margins that
 * TitleSubtitleTimelineItemViewFactory gave the title and subtitle. Last, it calls
 * ViewUtils.adjustTextSize on the subtitle and on the icon.
 */
package com.tellalio.android.argus.check_ins.adapters.item_view_factories;

import android.view.View;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.check_ins.adapters.BaseTimelineCollectionAdapter;
import com.tellalio.android.argus.check_ins.adapters.HexagonDimension;
import com.tellalio.android.argus.utils.ViewUtils;

/**
 * A timeline item view factory, that displays weather conditions.
 */
public class WeatherTimelineItemViewFactory
        extends TitleSubtitleBackgroundImageTimelineItemViewFactory {

    public WeatherTimelineItemViewFactory(HexagonDimension hexagonDimension) {
        super(hexagonDimension);
    }

    @Override
    protected int getItemViewLayoutResourceId() {
        return R.layout.collection_item_view_weather;
    }

    @Override
    protected BasicTimelineItemViewHolder newViewHolder() {
        return new WeatherTimelineItemViewHolder();
    }

    @Override
    protected void setupViewHolder(BasicTimelineItemViewHolder itemViewHolder, View inflatedView) {
        // The inherited chain runs first, so the title, subtitle and image views are already in
        // the holder when the getters below are called.
        super.setupViewHolder(itemViewHolder, inflatedView);

        final TextView weatherIconView = (TextView) inflatedView.findViewById(R.id.text_view_weather_icon);
        final WeatherTimelineItemViewHolder weatherViewHolder = (WeatherTimelineItemViewHolder) itemViewHolder;
        weatherViewHolder.setWeatherIconView(weatherIconView);

        // All four values are zero, which replaces the half-corner-radius margins that the
        // grandparent set.
        ViewUtils.setMarginToView(weatherViewHolder.getTitleTextView(), 0, 0, 0, 0);
        ViewUtils.setMarginToView(weatherViewHolder.getSubtitleTextView(), 0, 0, 0, 0);

        // Runs after the parent's 90 percent subtitle sizing, so any size set here supersedes that
        // value. The title is not resized again in this class.
        ViewUtils.adjustTextSize(weatherViewHolder.getSubtitleTextView());
        ViewUtils.adjustTextSize(weatherIconView);
    }

    @Override
    public int getId() {
        return R.id.weather_hexagon_view_factory;
    }

    /**
     * Adds the weather icon text view to the title, subtitle and image fields of the parent
     * holder.
     */
    protected static class WeatherTimelineItemViewHolder
            extends TitleSubtitleImageTimelineItemViewHolder
            implements BaseTimelineCollectionAdapter.WeatherTimelineItemViewHolder {

        private TextView mWeatherIconView;

        @Override
        public TextView getWeatherIconView() {
            return mWeatherIconView;
        }

        public void setWeatherIconView(TextView weatherIconView) {
            mWeatherIconView = weatherIconView;
        }
    }
}
