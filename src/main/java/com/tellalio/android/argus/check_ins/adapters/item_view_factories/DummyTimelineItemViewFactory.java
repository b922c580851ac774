/*
 * Builds bare placeholder items from the dummy hexagon layout; the base factory measures them to
 * hexagon size and tags them with a basic holder that only knows the container.
 */
package com.tellalio.android.argus.check_ins.adapters.item_view_factories;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.check_ins.adapters.HexagonDimension;

public class DummyTimelineItemViewFactory extends BaseTimelineItemViewFactory {

    public DummyTimelineItemViewFactory(HexagonDimension hexagonDimension) {
        super(hexagonDimension);
    }

    @Override
    protected int getItemViewLayoutResourceId() {
        return R.layout.collection_item_view_dummy_hexagon;
    }

    @Override
    public int getId() {
        return R.id.dummy_hexagon_view_factory;
    }
}
