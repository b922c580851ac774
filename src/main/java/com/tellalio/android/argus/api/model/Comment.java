/*
 * Represents a comment with an id, an author pointer, text, a timestamp and optional tags. It can
 * be created locally for the current session's user, built by Jackson from JSON, or rebuilt from a
 * Parcel. Both public constructors route through initialize, which also wraps the tags in a
 * read-only view. The Parcel constructor and writeToParcel handle the five fields in the same
 * order.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.utils.ParcelHelper;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Comment extends AbstractAPIObject {

    /**
     * A null session falls back to the default session; if that is also null or has no user id,
     * the author is null. The id and tags start null, and the timestamp is the current time in
     * epoch milliseconds.
     */
    public Comment(Session session, @NonNull String comment) {
        session = session == null? SessionController.getDefaultSession() : session;
        String userid = session != null? session.getUserId() : null;
        initialize(null, userid != null? new UserPointer(userid, null) : null, comment, System.currentTimeMillis(), null);
    }

    @JsonCreator
    public Comment(
            @JsonProperty("id") String id,
            @JsonProperty("from") UserPointer from, @JsonProperty("comment") @NonNull String comment,
            @JsonProperty("timestamp") long timestamp,
            @JsonProperty("tags") List<Tag> tags
    ) {
        initialize(id, from, comment, timestamp, tags);
    }

    /**
     * Field order matches writeToParcel; a null tag list stays null, and any other list becomes
     * read-only.
     */
    protected Comment(@NonNull Parcel source) {
        mId = ParcelHelper.readNullableString(source);
        mFrom = (UserPointer) ParcelHelper.readNullableParcelable(source, UserPointer.class.getClassLoader());
        mComment = ParcelHelper.readNullableString(source);
        mTimestamp = source.readLong();
        List<Tag> tags = ParcelHelper.readParcelableList(source, Tag.class.getClassLoader());
        this.mTags = tags != null ? Collections.unmodifiableList(tags) : null;
    }

    /**
     * Public, so it can overwrite every field of an existing comment; tags are wrapped read-only
     * only when non-null.
     */
    public void initialize(String id, @NonNull UserPointer from, @NonNull String comment, long timestamp, List<Tag> tags) {
        mId = id;
        mFrom = from;
        mComment = comment;
        mTimestamp = timestamp;
        this.mTags = tags != null ? Collections.unmodifiableList(tags) : null;
    }

    public String getId() {
        return mId;
    }

    public UserPointer getFrom() {
        return mFrom;
    }

    public String getComment() {
        return mComment;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public List<Tag> getTags() {
        return mTags;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        ParcelHelper.writeNullable(dest, mId);
        ParcelHelper.writeNullable(dest, mFrom, flags);
        ParcelHelper.writeNullable(dest, mComment);
        dest.writeLong(mTimestamp);
        ParcelHelper.writeParcelableList(dest, mTags, flags);
    }

    public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
        @NonNull
        @Override
        public Comment createFromParcel(@NonNull Parcel source) {
            return new Comment(source);
        }

        @NonNull
        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };

    @JsonProperty("id")
    private String mId;

    @JsonProperty("from")
    private UserPointer mFrom;

    @JsonProperty("comment")
    private String mComment;

    /**
     * A primitive, so a timestamp missing from the JSON arrives as 0 instead of null.
     */
    @JsonProperty("timestamp")
    private long mTimestamp;

    @JsonProperty("tags")
    @JsonDeserialize(as = ArrayList.class, contentAs = Tag.class)
    private List<Tag> mTags;
}
