/*
 * Holds one newsfeed item that Jackson builds from JSON through the @JsonCreator constructor and
 * that Android passes between components as a Parcelable. Both constructors wrap each non-null
 * list in an unmodifiable view. They also always supply likes and comments headers, and
 * writeToParcel relies on this when it reads their counts. The parcel constructor must read values
 * in exactly the order writeToParcel writes them, because a Parcel carries no field names. After
 * construction only the two headers can be replaced, through their setters; the nested LikesHeader
 * adds the requesting user's like flag to a count.
 */
package com.tellalio.android.argus.api.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.model.serializers.UriDeserializer;
import com.tellalio.android.argus.api.model.serializers.UriSerializer;
import com.tellalio.android.argus.utils.ParcelHelper;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Newsfeed stream item
 */
public class NewsFeed extends AbstractAPIObject {
    /**
     * The {@link Parcelable.Creator} which generates instances of {@link NewsFeed} from a {@link Parcel}.
     */
    public static final Parcelable.Creator<NewsFeed> CREATOR = new Parcelable.Creator<NewsFeed>() {
        // The Android framework calls this when unparcelling; it hands the Parcel to the protected
        // constructor, which consumes the values in writeToParcel's order.
        @Override
        @NonNull
        public NewsFeed createFromParcel(@NonNull Parcel source) {
            return new NewsFeed(source);
        }

        @Override
        @NonNull
        public NewsFeed[] newArray(int size) {
            // Returns an array of nulls of the requested size, for the framework to fill.
            return new NewsFeed[size];
        }
    };
    @JsonProperty("id")
    private String mId;
    @JsonProperty("parentId")
    private String mParentId;
    @JsonProperty("from")
    private String mFromId;
    @JsonProperty("message")
    private String mMessage;
    @JsonProperty("timestamp")
    private long mTimestamp;
    @JsonProperty("modified")
    private long mModified;
    @JsonProperty("icon")
    private String mIcon;
    /**
     * Item image URL
     */
    @JsonProperty("url")
    @JsonDeserialize(using = UriDeserializer.class)
    @JsonSerialize(using = UriSerializer.class)
    private Uri mUrl;
    @JsonProperty("canFollow")
    private boolean mCanFollow;
    @JsonProperty("push")
    private boolean mPush;
    /**
     * Never null after either constructor; setLikesHeader can replace it.
     */
    @JsonProperty("likes")
    private LikesHeader mLikesHeader;
    @JsonProperty("comments")
    private CountingHeader mCommentsHeader;
    /**
     * Holds an unmodifiable view or null. getImages hands out the same view, so callers cannot add
     * or remove entries.
     */
    @JsonProperty("images")
    @JsonDeserialize(as = ArrayList.class, contentAs = String.class)
    private List<String> mImages;
    @JsonProperty("tags")
    @JsonDeserialize(as = ArrayList.class, contentAs = Tag.class)
    private List<Tag> mTags;
    /**
     * No getter exposes this list; writeToParcel, the parcel constructor and toString carry it.
     */
    @JsonProperty("cells")
    @JsonDeserialize(as = ArrayList.class, contentAs = TitleValuePair.class)
    private List<TitleValuePair> mCells;
    @JsonProperty("place")
    private Place mPlace;
    @JsonProperty("with")
    @JsonDeserialize(as = ArrayList.class, contentAs = UserPointer.class)
    private List<UserPointer> mWith;


    @SuppressWarnings("unused")
    @JsonCreator
    public NewsFeed(@JsonProperty("id") String id,
                    @JsonProperty("parentId") String parentId,
                    @JsonProperty("from") String fromId,
                    @JsonProperty("message") String message,
                    @JsonProperty("timestamp") long timestamp,
                    @JsonProperty("modified") long modified,
                    @JsonProperty("icon") String icon,
                    @JsonProperty("url") @JsonDeserialize(using = UriDeserializer.class) Uri url,
                    @JsonProperty("images") List<String> images,
                    @JsonProperty("tags") List<Tag> tags,
                    @JsonProperty("canFollow") boolean canFollow,
                    @JsonProperty("push") boolean push,
                    @JsonProperty("likes") LikesHeader likesHeader,
                    @JsonProperty("comments") CountingHeader commentsHeader,
                    @JsonProperty("cells") List<TitleValuePair> cells,
                    @JsonProperty("place") Place place,
                    @JsonProperty("with") List<UserPointer> with
    ) {
        super();
        this.mId = id;
        this.mParentId = parentId;
        this.mFromId = fromId;
        this.mMessage = message;
        this.mTimestamp = timestamp;
        this.mModified = modified;
        this.mIcon = icon;
        this.mUrl = url;
        // The unmodifiable view is read-only for callers, but it still reflects any later change
        // made to the list that was passed in. A null list stays null and is not turned into an
        // empty one.
        this.mImages = images != null ? Collections.unmodifiableList(images) : null;
        this.mTags = tags != null ? Collections.unmodifiableList(tags) : null;
        this.mCanFollow = canFollow;
        this.mPush = push;
        this.mLikesHeader = likesHeader != null ? likesHeader : new LikesHeader(0, false);
        this.mCommentsHeader = commentsHeader != null ? commentsHeader : new CountingHeader(0);
        this.mCells = cells != null ? Collections.unmodifiableList(cells) : null;
        this.mPlace = place;
        this.mWith = with != null ? Collections.unmodifiableList(with) : null;
    }

    /**
     * Restores instance of {@link NewsFeed} from the parcelable source.
     *
     * @param source Parcelable source.
     */
    @SuppressWarnings("unchecked")
    protected NewsFeed(@NonNull Parcel source) {
        super();

        // Each read here must match writeToParcel step for step. Adding, removing or reordering
        // one read shifts every later value.
        mId = ParcelHelper.readNullableString(source);
        mParentId = ParcelHelper.readNullableString(source);
        mFromId = ParcelHelper.readNullableString(source);
        mMessage = ParcelHelper.readNullableString(source);
        mTimestamp = source.readLong();
        mModified = source.readLong();
        mIcon = ParcelHelper.readNullableString(source);
        mUrl = (Uri) ParcelHelper.readNullableParcelable(source, Uri.class.getClassLoader());
        mCanFollow = ParcelHelper.readBoolean(source);
        mPush = ParcelHelper.readBoolean(source);

        // The parcel holds only the two counts and the like flag, not the header objects. These
        // three reads match the three writes that follow mPush, and the headers are rebuilt from
        // them.
        int likesCount = source.readInt();
        boolean userLiked = ParcelHelper.readBoolean(source);
        int commentsCount = source.readInt();

        mLikesHeader = new LikesHeader(likesCount, userLiked);
        mCommentsHeader = new CountingHeader(commentsCount);

        // As in the JSON constructor, a null result is kept as null and the list is wrapped
        // read-only only when present.
        final List<String> images = ParcelHelper.readStringList(source);
        mImages = images != null ? Collections.unmodifiableList(images) : null;
        final List<Tag> tags = ParcelHelper.readParcelableList(source, Tag.class.getClassLoader());
        mTags = tags != null ? Collections.unmodifiableList(tags) : null;
        final List<TitleValuePair> cells = ParcelHelper.readParcelableList(source,
                TitleValuePair.class.getClassLoader());
        mCells = cells != null ? Collections.unmodifiableList(cells) : null;
        mPlace = (Place) ParcelHelper.readNullableParcelable(source, Place.class.getClassLoader());
        final List<UserPointer> with = ParcelHelper.readParcelableList(source, UserPointer.class.getClassLoader());
        mWith = with != null ? Collections.unmodifiableList(with) : null;
    }

    /**
     * ID of this newsfeed item
     */
    public String getId() {
        return mId;
    }

    /**
     * ID of the parent item
     */
    public String getParentId() {
        return mParentId;
    }

    /**
     * User ID who created this item
     */
    public String getFromId() {
        return mFromId;
    }

    /**
     * Feed message
     */
    public String getMessage() {
        return mMessage;
    }

    /**
     * Timestamp when feed item was created
     */
    public long getTimestamp() {
        return mTimestamp;
    }

    /**
     * Returns the raw "modified" value exactly as it came from JSON or the parcel.
     */
    public long getModified() {
        return mModified;
    }

    /**
     * Icon
     */
    public String getIcon() {
        return mIcon;
    }

    /**
     * Item image URL
     */
    @JsonSerialize(using = UriSerializer.class)
    public Uri getUrl() {
        return mUrl;
    }

    /**
     * List of image URIs
     */
    public List<String> getImages() {
        return mImages;
    }

    /**
     * List of supplied tags to the said message
     */
    public List<Tag> getTags() {
        return mTags;
    }

    public boolean isCanFollow() {
        return mCanFollow;
    }

    /**
     * Report push yes(true) no(false))
     */
    public boolean isPush() {
        return mPush;
    }

    /**
     * User tagged with the posted story
     */
    public List<UserPointer> getWith() {
        return mWith;
    }

    /**
     * Header with likes for story
     */
    @NonNull
    public LikesHeader getLikesHeader() {
        // Returns the live header object, so a change made through setUserLiked is seen by this
        // item and by later parcels.
        return mLikesHeader;
    }

    /**
     * @param likesHeader header to set
     */
    public void setLikesHeader(LikesHeader likesHeader) {
        // The argument must not be null: writeToParcel calls getCount and isUserLiked on it
        // without a check, and getLikesHeader promises @NonNull.
        mLikesHeader = likesHeader;
    }

    /**
     * Comments header
     */
    @NonNull
    public CountingHeader getCommentsHeader() {
        return mCommentsHeader;
    }

    /**
     * @param commentsHeader header to set
     */
    public void setCommentsHeader(CountingHeader commentsHeader) {
        // The argument must not be null: writeToParcel reads its count without a check, and
        // getCommentsHeader promises @NonNull.
        mCommentsHeader = commentsHeader;
    }


    /**
     * Writes the scalar fields first, then the header values, then the lists, place and tagged
     * users. The parcel constructor reads in this same order, so the two methods must change
     * together.
     */
    @Override
    public void writeToParcel(@NonNull Parcel destination, int flags) {
        ParcelHelper.writeNullable(destination, mId);
        ParcelHelper.writeNullable(destination, mParentId);
        ParcelHelper.writeNullable(destination, mFromId);
        ParcelHelper.writeNullable(destination, mMessage);
        destination.writeLong(mTimestamp);
        destination.writeLong(mModified);
        ParcelHelper.writeNullable(destination, mIcon);
        ParcelHelper.writeNullable(destination, mUrl, flags);
        ParcelHelper.write(destination, mCanFollow);
        ParcelHelper.write(destination, mPush);
        // Each header is flattened to plain values: likes count, like flag, then comments count.
        // Only these values survive the parcel.
        destination.writeInt(mLikesHeader.getCount());
        ParcelHelper.write(destination, mLikesHeader.isUserLiked());
        destination.writeInt(mCommentsHeader.getCount());

        ParcelHelper.writeStringList(destination, mImages);
        ParcelHelper.writeParcelableList(destination, mTags, flags);
        ParcelHelper.writeParcelableList(destination, mCells, flags);
        ParcelHelper.writeNullable(destination, mPlace, flags);
        ParcelHelper.writeParcelableList(destination, mWith, flags);
    }

    @Override
    public String toString() {
        return "NewsFeed{" +
                "mId='" + mId + '\'' +
                ", mParentId='" + mParentId + '\'' +
                ", mFromId='" + mFromId + '\'' +
                ", mMessage='" + mMessage + '\'' +
                ", mTimestamp=" + mTimestamp +
                ", mModified=" + mModified +
                ", mIcon='" + mIcon + '\'' +
                ", mUrl='" + mUrl + '\'' +
                ", mImages=" + mImages +
                ", mTags=" + mTags +
                ", mCanFollow=" + mCanFollow +
                ", mPush=" + mPush +
                ", mLikesHeader=" + mLikesHeader +
                ", mCommentsHeader=" + mCommentsHeader +
                ", mCells=" + mCells +
                ", mPlace=" + mPlace +
                ", mWith=" + mWith +
                '}';
    }

    /**
     * A count header that also records whether the requesting user liked the item; JSON fields it
     * does not know are ignored.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class LikesHeader extends CountingHeader {
        @JsonProperty("userLiked")
        private boolean mUserLiked;

        /**
         * The count goes to CountingHeader; only the like flag is stored here.
         */
        public LikesHeader(@JsonProperty("count") int count,
                           @JsonProperty("userLiked") boolean userLiked) {

            super(count);
            this.mUserLiked = userLiked;
        }

        /**
         * Whether the requesting user liked this newsfeed item
         */
        public boolean isUserLiked() {
            return mUserLiked;
        }

        /**
         * Changes the flag in place. A NewsFeed holding this header sees the change without
         * setLikesHeader being called.
         */
        public void setUserLiked(boolean userLiked) {
            mUserLiked = userLiked;
        }
    }
}
