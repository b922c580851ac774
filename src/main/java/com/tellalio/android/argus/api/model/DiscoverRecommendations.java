/*
 * Wraps the user list found under "data". Parcelling writes and reads only that list.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.tellalio.android.argus.utils.ParcelHelper;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Users recommended to follow on the discover screen (v2/discover/recommendations).
 */
public class DiscoverRecommendations extends AbstractAPIObject {

    public static final Parcelable.Creator<DiscoverRecommendations> CREATOR = new Parcelable.Creator<DiscoverRecommendations>() {
        @Override
        public DiscoverRecommendations createFromParcel(Parcel source) {
            final DiscoverRecommendations recommendations = new DiscoverRecommendations();
            // Uses UserPointer's class loader to unmarshal the list items.
            recommendations.mUsers = ParcelHelper.readParcelableList(source, UserPointer.class.getClassLoader());
            return recommendations;
        }

        @Override
        public DiscoverRecommendations[] newArray(int size) {
            return new DiscoverRecommendations[size];
        }
    };

    /**
     * Jackson sets this field directly; there is no setter, so nothing else changes it after
     * parsing.
     */
    @JsonProperty("data")
    private List<UserPointer> mUsers;

    public List<UserPointer> getUsers() {
        return mUsers;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelHelper.writeParcelableList(dest, mUsers, flags);
    }
}
