/*
 * Represents one blog page with an id, a permalink list, a title list and a thumbnail. It is built
 * from JSON or from an Android Parcel. The JSON constructor stores the lists it receives without
 * copying. The Parcel path reads the two lists between the id and the thumbnail, matching
 * writeToParcel's order exactly. The title is a list of strings, not a single string.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.utils.ParcelHelper;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class BlogPage extends AbstractAPIObject {

    @JsonProperty("id")
    private String mId;

    @JsonProperty("permalinks")
    private List<String> mPermaLinks;

    @JsonProperty("title")
    private List<String> mTitle;

    @JsonProperty("thumbnailImage")
    private String mThumbnailImage;

    /**
     * The lists are kept as the same references Jackson passes in, so the getters return them
     * directly and changes made through them show up in this object.
     */
    @JsonCreator
    public BlogPage(@JsonProperty("id") String id,
                    @JsonProperty("permalinks") List<String> permaLinks,
                    @JsonProperty("title") List<String> title,
                    @JsonProperty("thumbnailImage") String thumbnailImage) {
        mId = id;
        mPermaLinks = permaLinks;
        mTitle = title;
        mThumbnailImage = thumbnailImage;
    }

    /**
     * The order is id, permalinks, title, thumbnail. Swapping the two list reads would put
     * permalinks into the title field and the reverse, with no error raised.
     */
    protected BlogPage(@NonNull Parcel source) {
        mId = ParcelHelper.readNullableString(source);
        mPermaLinks = ParcelHelper.readStringList(source);
        mTitle = ParcelHelper.readStringList(source);
        mThumbnailImage = ParcelHelper.readNullableString(source);
    }

    public String getId() {
        return mId;
    }

    public List<String> getPermaLinks() {
        return mPermaLinks;
    }

    public List<String> getTitle() {
        return mTitle;
    }

    public String getThumbnailImage() {
        return mThumbnailImage;
    }

    /**
     * Writes the fields in the sequence the Parcel constructor reads them, lists through the
     * string-list helper and strings through the nullable helper.
     */
    @Override
    public void writeToParcel(@NonNull Parcel destination, int flags) {
        ParcelHelper.writeNullable(destination, mId);
        ParcelHelper.writeStringList(destination, mPermaLinks);
        ParcelHelper.writeStringList(destination, mTitle);
        ParcelHelper.writeNullable(destination, mThumbnailImage);
    }

    public static final Parcelable.Creator<BlogPage> CREATOR = new Parcelable.Creator<BlogPage>() {

        @Override
        @NonNull
        public BlogPage createFromParcel(@NonNull Parcel source) {
            return new BlogPage(source);
        }

        @Override
        @NonNull
        public BlogPage[] newArray(int size) {
            return new BlogPage[size];
        }
    };

    @Override
    public String toString() {
        return "NewsFeed{" +
                "mId='" + mId + '\'' +
                "mId='" + mPermaLinks + '\'' +
                "mId='" + mTitle + '\'' +
                "mThumbnailImage='" + mThumbnailImage + '\'' +
                '}';
    }
}
