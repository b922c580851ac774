/*
 * Holds one page of check-ins from JSON along with a flag telling whether more pages exist.
 * Jackson builds the list with concrete CheckIn elements behind the ICheckIn interface, and the
 * constructor wraps it in a read-only view. Only the hasMore flag is written to and read from a
 * Parcel, so an instance rebuilt through CREATOR has a null check-in list.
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

/**
 * Only the count and _query keys are ignored here; any other unlisted key goes through the
 * mapper's normal unknown-property handling.
 */
@JsonIgnoreProperties({"count", "_query"})
public class CheckIns extends AbstractAPIObject {
    @JsonProperty("hasMore")
    private boolean mHasMore;

    @JsonProperty("checkins")
    @JsonDeserialize(as = ArrayList.class, contentAs = CheckIn.class)
    private List<ICheckIn> mCheckIns;

    @JsonCreator
    public CheckIns(
            @JsonProperty("checkins") List<ICheckIn> checkIns,
            @JsonProperty("hasMore") boolean hasMore) {
        // Wraps Jackson's list in a read-only view; a null list stays null.
        this.mCheckIns = checkIns != null ? Collections.unmodifiableList(checkIns) : null;
        this.mHasMore = hasMore;
    }

    protected CheckIns(Parcel source) {
        mHasMore = ParcelHelper.readBoolean(source);
    }

    public boolean hasMore() {
        return mHasMore;
    }

    public List<ICheckIn> getCheckIns() {
        return mCheckIns;
    }

    public static final Parcelable.Creator<CheckIns> CREATOR = new Parcelable.Creator<CheckIns>() {
        @NonNull
        @Override
        public CheckIns createFromParcel(@NonNull Parcel source) {
            return new CheckIns(source);
        }

        @NonNull
        @Override
        public CheckIns[] newArray(int size) {
            return new CheckIns[size];
        }
    };

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        ParcelHelper.write(dest, mHasMore);
    }
}
