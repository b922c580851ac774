/*
 * Carries one notification, either built by Jackson from JSON or restored from a Parcel, with its
 * tags and images kept as read-only string lists. writeToParcel and the parcel constructor handle
 * the same nine values in the same order. Tag objects are neither stored by the constructors nor
 * parcelled: getTags builds them lazily from the string tags and caches them in mTags.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.utils.ParcelHelper;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Object holding information about a notification(could be received by push or polled)
 */

public class Notification extends AbstractAPIObject {
    /**
     * The {@link Parcelable.Creator} which generates instances of {@link Notification} from a {@link Parcel}.
     */
    public static final Parcelable.Creator<Notification> CREATOR = new Parcelable.Creator<Notification>() {
        @Override
        @NonNull
        public Notification createFromParcel(@NonNull Parcel source) {
            return new Notification(source);
        }

        @Override
        @NonNull
        public Notification[] newArray(int size) {
            return new Notification[size];
        }
    };
    /**
     * A lazily filled cache of Tag objects. It stays null until getTags first runs and is never
     * written to the parcel.
     */
    private List<Tag> mTags;
    @JsonProperty("type")
    private String mType;
    @JsonProperty("subtype")
    private String mSubtype;
    @JsonProperty("from")
    private String mFrom;
    /**
     * Bound to the JSON key "ts", not "timestamp".
     */
    @JsonProperty("ts")
    private long mTimestamp;
    @JsonProperty("url")
    private String mURL;
    @JsonProperty("tags")
    @JsonDeserialize(as = ArrayList.class, contentAs = String.class)
    private List<String> mStringTags;
    @JsonProperty("timeout")
    private long mTimeout;
    @JsonProperty("aps")
    @JsonDeserialize(contentAs = Aps.class)
    private Aps mAps;
    @JsonProperty("images")
    @JsonDeserialize(as = ArrayList.class, contentAs = String.class)
    private List<String> mImages;

    /**
     * @param type          type of the notification
     * @param subtype       subtype of the notification
     * @param from          ID of the user who originated the notification
     * @param timestamp     timestamp for the date the notification was initiated
     * @param url           URL of the notification
     * @param tags          List of tags represented as strings
     * @param timeout       timeout of the notification
     * @param images        list of image URLs
     * @param aps           object containing notification bar data such as alert, badge, sound etc.
     */
    @JsonCreator
    public Notification(@JsonProperty("type") String type,
                        @JsonProperty("subtype") String subtype,
                        @JsonProperty("from") String from,
                        @JsonProperty("ts") long timestamp,
                        @JsonProperty("url") String url,
                        @JsonProperty("tags") List<String> tags,
                        @JsonProperty("timeout") long timeout,
                        @JsonProperty("images") List<String> images,
                        @JsonProperty("aps") Aps aps) {
        mType = type;
        mSubtype = subtype;
        mFrom = from;
        mTimestamp = timestamp;
        mURL = url;
        // Tags and images become unmodifiable views; a null list stays null, and getTags then
        // yields an empty list.
        mStringTags = (tags != null) ? Collections.unmodifiableList(tags) : null;
        mImages = (images != null) ? Collections.unmodifiableList(images) : null;
        mTimeout = timeout;
        mAps = aps;
    }

    /**
     * Restores instance of {@link Notification} from the parcelable source.
     *
     * @param source Parcelable source.
     */
    protected Notification(@NonNull Parcel source) {
        super();

        mType = ParcelHelper.readNullableString(source);
        mSubtype = ParcelHelper.readNullableString(source);
        mFrom = ParcelHelper.readNullableString(source);
        mTimestamp = source.readLong();
        mURL = ParcelHelper.readNullableString(source);
        // This local variable shadows the field of the same name, so the next line needs the
        // explicit this.
        final List<String> mStringTags = ParcelHelper.readStringList(source);
        this.mStringTags = mStringTags != null ? Collections.unmodifiableList(mStringTags) : null;
        mTimeout = source.readLong();
        // Aps is read with Parcel.readParcelable to pair with destination.writeParcelable in
        // writeToParcel. It does not use the ParcelHelper form used for the other fields, so the
        // two calls must stay matched.
        mAps = source.readParcelable(Aps.class.getClassLoader());
        final List<String> images = ParcelHelper.readStringList(source);
        mImages = images != null ? Collections.unmodifiableList(images) : null;
    }

    /**
     * Write order is type, subtype, from, ts, url, string tags, timeout, aps, images. mTags is
     * left out and is rebuilt by getTags after unparcelling.
     */
    @Override
    public void writeToParcel(@NonNull Parcel destination, int flags) {
        ParcelHelper.writeNullable(destination, mType);
        ParcelHelper.writeNullable(destination, mSubtype);
        ParcelHelper.writeNullable(destination, mFrom);
        destination.writeLong(mTimestamp);
        ParcelHelper.writeNullable(destination, mURL);
        ParcelHelper.writeStringList(destination, mStringTags);
        destination.writeLong(mTimeout);
        destination.writeParcelable(mAps, flags);
        ParcelHelper.writeStringList(destination, mImages);
    }

    public String getFrom() {
        return mFrom;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public String getURL() {
        return mURL;
    }

    public String getType() {
        return mType;
    }

    public String getSubtype() {
        return mSubtype;
    }

    @Nullable
    public List<String> getStringTags() {
        return mStringTags;
    }

    public long getTimeout() {
        return mTimeout;
    }

    @Nullable
    public List<String> getImages() {
        return mImages;
    }

    public Aps getAps() {
        return mAps;
    }

    /**
     * On the first call, each string tag becomes a Tag with an empty second argument, so ["a","b"]
     * gives two Tags. The result is cached in a mutable list, so a caller's edits persist across
     * later calls. With no string tags it returns an empty list, not null.
     */
    public List<Tag> getTags() {
        if (mTags == null) {
            mTags = new ArrayList<>();
            if (mStringTags != null) {
                for (String stringTag : mStringTags)
                    mTags.add(new Tag(stringTag, ""));
            }
        }

        return mTags;
    }

    @Override
    public String toString() {
        // mTags prints as null until getTags has been called once.
        return "Notification{" +
                "mFrom='" + mFrom + '\'' +
                ", mTimestamp=" + mTimestamp +
                ", mURL='" + mURL + '\'' +
                ", mStringTags=" + mStringTags +
                ", mTimeout=" + mTimeout +
                ", mAps=" + mAps +
                ", mTags=" + mTags +
                ", mImages=" + mImages +
                ", mType='" + mType + '\'' +
                ", mSubtype='" + mSubtype + '\'' +
                '}';
    }
}
