/*
 * Keeps the title, subtitle and id rules of the title tile and adds a background icon resource id.
 * It overrides getFactoryId, so it is drawn by a different factory than the plain title tile.
 */
package com.tellalio.android.argus.check_ins.timeline.objects;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ICheckIn;

/**
 * A title and subtitle tile over a background icon.
 */
public class TitleSubtitleBackgroundIconTimelineObject extends TitleSubtitleTimelineObject implements BackgroundIconTimelineObject {
    private final int mBackgroundIconResourceId;

    public TitleSubtitleBackgroundIconTimelineObject(String remoteIdPrefix, String remoteIdSuffix, ICheckIn checkIn, CharSequence title, CharSequence subtitle, int backgroundIconResourceId) {
        super(remoteIdPrefix, remoteIdSuffix, checkIn, title, subtitle);
        // Kept as given, with no check that the id names a drawable.
        mBackgroundIconResourceId = backgroundIconResourceId;
    }

    @Override
    public int getBackgroundIconResourceId() {
        return mBackgroundIconResourceId;
    }

    @Override
    public int getFactoryId() {
        return R.id.title_subtitle_background_icon_hexagon_view_factory;
    }
}
