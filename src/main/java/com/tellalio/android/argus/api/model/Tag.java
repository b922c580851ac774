/*
 * Holds a text and url pair from JSON, and its static helper collects user references from a list
 * of tags into a map keyed by user id. Tags are parsed through the creator constructor and copied
 * across Parcels as two nullable strings, text then url.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.tellalio.android.argus.utils.ParcelHelper;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.List;

public class Tag extends AbstractAPIObject{

    /**
     * Only tag urls starting with this prefix are treated as user references.
     */
    public static final String USER_PREFIX = "/user/";
    @JsonProperty("text")
    private String mText;
    @JsonProperty("url")
    private String mUrl;

    @JsonCreator
    public Tag(
            @JsonProperty("text") String text,
            @JsonProperty("url") String url){
        this.mText = text;
        this.mUrl = url;
    }

    public static void extractUsersFromTags(List<Tag> tags, HashMap<String, UserPointer> attachTo){
        // A null list or a null map ends the call with no change.
        if(attachTo == null || tags == null) return;
        for(Tag t : tags){
            if(!TextUtils.isEmpty(t.getUrl()) && t.getUrl().startsWith(USER_PREFIX)){
                // Strips every occurrence of the prefix, so /user/abc123 gives abc123, which
                // becomes the map key.
                String userID = t.getUrl().replace(USER_PREFIX, "");
                // Keeps the first pointer seen for an id, including entries already in the map
                // before the call; later duplicates are skipped.
                if(!attachTo.containsKey(userID)){
                    attachTo.put(userID, new UserPointer(userID, t.getText()));
                }
            }
        }
    }

    public String getText() {
        return mText;
    }

    public String getUrl() {
        return mUrl;
    }



    //region Parcelable implementation
    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        ParcelHelper.writeNullable(dest, mText);
        ParcelHelper.writeNullable(dest, mUrl);
    }

    protected Tag(@NonNull Parcel in) {
        mText = ParcelHelper.readNullableString(in);
        mUrl = ParcelHelper.readNullableString(in);
    }

    public static final Parcelable.Creator<Tag> CREATOR = new Parcelable.Creator<Tag>() {
        @Override
        public @NonNull Tag createFromParcel(@NonNull Parcel source) {
            return new Tag(source);
        }

        @Override
        public @NonNull Tag[] newArray(int size) {
            return new Tag[size];
        }
    };
    //endregion

}
