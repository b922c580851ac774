package com.tellalio.android.argus.check_ins.timeline.objects;

/**
 * A tile drawn over a background icon.
 */
public interface BackgroundIconTimelineObject extends TimelineObject {
    /**
     * Resource id of the icon drawn behind the tile's content.
     */
    int getBackgroundIconResourceId();
}
