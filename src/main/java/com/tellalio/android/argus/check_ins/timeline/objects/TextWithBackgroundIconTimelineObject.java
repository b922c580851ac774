/*
 * A check-in tile that carries a text and a drawable resource id. Its id, type and day come from
 * the check-in, as in the base class. It asks for a factory of its own.
 */
package com.tellalio.android.argus.check_ins.timeline.objects;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ICheckIn;

/**
 * A tile with a few lines of text (a status note, a workout title) over a background icon.
 */
public class TextWithBackgroundIconTimelineObject extends CheckInTimelineObject implements BackgroundIconTimelineObject {
    private final CharSequence mText;
    /**
     * Any int is kept as given; nothing checks that it names a drawable.
     */
    private final int mBackgroundIconResourceId;

    public TextWithBackgroundIconTimelineObject(String remoteIdPrefix, String remoteIdSuffix, ICheckIn checkIn, CharSequence text, int backgroundIconResourceId) {
        super(remoteIdPrefix, remoteIdSuffix, checkIn);
        mText = text;
        // Both values are set once, here, and are only read after that.
        mBackgroundIconResourceId = backgroundIconResourceId;
    }

    public CharSequence getText() {
        return mText;
    }

    @Override
    public int getBackgroundIconResourceId() {
        return mBackgroundIconResourceId;
    }

    @Override
    public int getFactoryId() {
        return R.id.text_with_background_icon_hexagon_view_factory;
    }
}
