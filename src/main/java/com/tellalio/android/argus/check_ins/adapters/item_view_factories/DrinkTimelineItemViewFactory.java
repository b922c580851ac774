/*
 * Builds drink timeline items on top of the title and subtitle setup inherited from
 * TitleSubtitleTimelineItemViewFactory. It inflates the drink layout and supplies a drink holder.
 * It then stores the consumption image button and that button's container from the layout in the
 * holder, which exposes them through BaseTimelineCollectionAdapter.DrinkTimelineItemViewHolder.
 */
package com.tellalio.android.argus.check_ins.adapters.item_view_factories;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.check_ins.adapters.BaseTimelineCollectionAdapter;
import com.tellalio.android.argus.check_ins.adapters.HexagonDimension;

public class DrinkTimelineItemViewFactory extends TitleSubtitleTimelineItemViewFactory {

    public DrinkTimelineItemViewFactory(HexagonDimension hexagonDimension) {
        super(hexagonDimension);
    }

    @Override
    protected int getItemViewLayoutResourceId() {
        return R.layout.collection_item_view_drink;
    }

    @Override
    protected BasicTimelineItemViewHolder newViewHolder() {
        // The drink holder extends the title and subtitle holder, so the parent's casts and this
        // class's cast in setupViewHolder both succeed.
        return new DrinkTimelineItemViewHolder();
    }

    @Override
    protected void setupViewHolder(BasicTimelineItemViewHolder itemViewHolder, View inflatedView) {
        // Runs first, so that the view is measured and the container, title and subtitle are
        // already in the holder before the consumption views are added.
        super.setupViewHolder(itemViewHolder, inflatedView);

        final DrinkTimelineItemViewHolder drinkItemViewHolder = (DrinkTimelineItemViewHolder) itemViewHolder;

        // If the drink layout lacks either id, findViewById returns null and the holder stores
        // null.
        final ImageButton consumeImageButton = (ImageButton) inflatedView.findViewById(R.id.image_button_consumable);
        final ViewGroup consumeButtonContainer =
                (ViewGroup) inflatedView.findViewById(R.id.container_button_consumable);
        drinkItemViewHolder.setConsumptionButton(consumeImageButton);
        drinkItemViewHolder.setConsumptionButtonContainer(consumeButtonContainer);
    }

    @Override
    public int getId() {
        return R.id.drink_hexagon_view_factory;
    }

    /**
     * Adds the consumption button and its container to the title and subtitle fields inherited
     * from the parent holder.
     */
    protected static class DrinkTimelineItemViewHolder
            extends TitleSubtitleTimelineItemViewHolder
            implements BaseTimelineCollectionAdapter.DrinkTimelineItemViewHolder {

        private ImageButton mConsumptionButton;
        private ViewGroup mConsumptionButtonContainer;

        @Override
        public ImageButton getConsumptionButton() {
            return mConsumptionButton;
        }

        @Override
        public ViewGroup getConsumptionButtonContainer() {
            return mConsumptionButtonContainer;
        }

        public void setConsumptionButtonContainer(ViewGroup consumptionButtonContainer) {
            mConsumptionButtonContainer = consumptionButtonContainer;
        }

        public void setConsumptionButton(ImageButton consumptionButton) {
            mConsumptionButton = consumptionButton;
        }
    }
}
