/*
 * Jackson builds these timeline tiles through fromJson, which turns the link strings into Uris and
 * the millisecond timestamp into a day count. A tile has no check-ins, its id comes from its link,
 * and it counts as enabled only when it has a link. getTimestamp multiplies the day count back up,
 * so it returns the start of that day rather than the original moment.
 */
package com.tellalio.android.argus.api.model;

import android.net.Uri;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.check_ins.timeline.objects.TimelineObject;
import com.tellalio.android.argus.utils.datetime.DateUtils;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.joda.time.DateTimeZone;

import java.util.Collections;
import java.util.List;

/**
 * A timeline tile the server sends (v2/notifications/tile): a text and an image that open a deep
 * link when tapped. JSON: {"type","subtype","url","text","image","timestamp" (ms)}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeepLinkTimelineObject implements TimelineObject {

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long MILLISECONDS_IN_DAY = 24L * 60 * 60 * 1000;

    private final String mType;
    private final String mSubtype;
    private final Uri mUrl;
    private final String mText;
    private final Uri mImage;
    /**
     * Stored as whole days, so any precision below a day is lost when the tile is built.
     */
    private final long mTimestampInDays;

    public DeepLinkTimelineObject(String type, String subtype, Uri url, String text, Uri image, long timestampInDays) {
        mType = type;
        mSubtype = subtype;
        mUrl = url;
        mText = text;
        mImage = image;
        mTimestampInDays = timestampInDays;
    }

    /**
     * @param timestamp when the tile is dated, in milliseconds (null: now).
     */
    @JsonCreator
    public static DeepLinkTimelineObject fromJson(@JsonProperty("type") String type,
                                                  @JsonProperty("subtype") String subtype,
                                                  @JsonProperty("url") String url,
                                                  @JsonProperty("text") String text,
                                                  @JsonProperty("image") String image,
                                                  @JsonProperty("timestamp") Long timestamp) {
        // A missing timestamp dates the tile to the moment it is parsed.
        final long milliseconds = timestamp != null ? timestamp : System.currentTimeMillis();
        return new DeepLinkTimelineObject(type, subtype, url != null ? Uri.parse(url) : null, text,
                image != null ? Uri.parse(image) : null,
                DateUtils.countTimestampInDaysFromTimestampInMilliseconds(milliseconds, (DateTimeZone) null));
    }

    public Uri getUrl() {
        return mUrl;
    }

    public String getText() {
        return mText;
    }

    public Uri getImage() {
        return mImage;
    }

    @Override
    public ICheckIn getAssociatedCheckIn() {
        return null;
    }

    @Override
    public List<ICheckIn> getAssociatedCheckIns() {
        return Collections.emptyList();
    }

    @Override
    public String getId() {
        // Tiles with the same link share an id; a tile without a link gets "deeplink-null".
        return "deeplink-" + mUrl;
    }

    @Override
    public String getType() {
        return mType;
    }

    @Override
    public String getSubtype() {
        return mSubtype;
    }

    @Override
    public long getTimestampInDays() {
        return mTimestampInDays;
    }

    @Override
    public int getFactoryId() {
        return R.id.deep_linked_hexagon_view_factory;
    }

    @Override
    public boolean isEnabled() {
        // A tile without a link is reported as disabled.
        return mUrl != null;
    }

    @Override
    public long getTimestamp() {
        // Example: day 19000 gives 19000 × 86,400,000 = 1,641,600,000,000 ms.
        return mTimestampInDays * MILLISECONDS_IN_DAY;
    }
}
