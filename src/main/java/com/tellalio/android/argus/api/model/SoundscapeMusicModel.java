/*
 * Holds the list of soundscape tracks found under the JSON key "soundscapes". Both the Jackson
 * creator and the Parcel constructor wrap the incoming list in an unmodifiable view, so callers of
 * getData cannot add or remove entries. A missing list stays null rather than becoming empty. Each
 * track is written and read through its own Parcelable support.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.utils.ParcelHelper;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SoundscapeMusicModel extends AbstractAPIObject {

    @JsonProperty("soundscapes")
    public List<SoundscapeMusicData> getData() {
        return mData;
    }

    //==============================================================================================
    // Fields
    //==============================================================================================
    @JsonProperty("soundscapes")
    @JsonDeserialize(as = ArrayList.class, contentAs = SoundscapeMusicData.class)
    private List<SoundscapeMusicData> mData;

    //==============================================================================================
    // Initializer
    //==============================================================================================
    @JsonCreator
    public SoundscapeMusicModel(
            @JsonProperty("soundscapes") @JsonDeserialize(as = ArrayList.class, contentAs = SoundscapeMusicData.class) List<SoundscapeMusicData> data) {
        mData = data != null ? Collections.unmodifiableList(data) : null;
    }

    //region Parcelable implementation
    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // The list, possibly null, and the flags go to ParcelHelper; the reader in the Parcel
        // constructor must mirror this format.
        ParcelHelper.writeParcelableList(dest, mData, flags);
    }

    protected SoundscapeMusicModel(@NonNull Parcel in) {
        // Passing the SoundscapeMusicData class loader lets the elements be rebuilt; a null result
        // keeps mData null.
        List<SoundscapeMusicData> data = ParcelHelper.readParcelableList(in, SoundscapeMusicData.class.getClassLoader());
        mData = data != null ? Collections.unmodifiableList(data) : null;
    }

    public static final Parcelable.Creator<SoundscapeMusicModel> CREATOR = new Parcelable.Creator<SoundscapeMusicModel>() {
        @Override
        public @NonNull SoundscapeMusicModel createFromParcel(@NonNull Parcel source) {
            return new SoundscapeMusicModel(source);
        }

        @Override
        public @NonNull SoundscapeMusicModel[] newArray(int size) {
            return new SoundscapeMusicModel[size];
        }
    };
    //endregion
}
