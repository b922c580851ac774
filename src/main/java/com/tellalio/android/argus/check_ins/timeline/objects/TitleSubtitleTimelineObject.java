/*
 * Adds a title and a subtitle to the single check-in tile, both kept as given.
 */
package com.tellalio.android.argus.check_ins.timeline.objects;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ICheckIn;

/**
 * A tile with a title (usually the value) over a subtitle (usually what it is).
 */
public class TitleSubtitleTimelineObject extends CheckInTimelineObject {
    /**
     * Protected and not final, so subclasses can set them later. DayTimelineObject passes null to
     * this constructor and fills both in afterwards.
     */
    protected CharSequence mTitle;
    protected CharSequence mSubtitle;

    public TitleSubtitleTimelineObject(String remoteIdPrefix, String remoteIdSuffix, ICheckIn checkIn, CharSequence title, CharSequence subtitle) {
        super(remoteIdPrefix, remoteIdSuffix, checkIn);
        mTitle = title;
        mSubtitle = subtitle;
    }

    public CharSequence getTitle() {
        return mTitle;
    }

    public CharSequence getSubtitle() {
        return mSubtitle;
    }

    @Override
    public int getFactoryId() {
        return R.id.title_subtitle_hexagon_view_factory;
    }
}
