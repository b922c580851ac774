/*
 * Holds one checkin goal: a nullable scope string and a nullable target number. It is filled
 * either from JSON through the annotated two-argument constructor or from a Parcel through
 * CREATOR. The parcel constructor reads scope and then goal, the same order writeToParcel writes
 * them, so the two must change together.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.utils.ComparisonUtils;
import com.tellalio.android.argus.utils.ParcelHelper;
import com.tellalio.android.argus.utils.TextUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Api model representing checkin goals.
 */
public class Goal extends AbstractAPIObject {

    /**
     * Lets Android rebuild a Goal from a Parcel; it delegates to the parcel constructor.
     */
    public static final Parcelable.Creator<Goal> CREATOR = new Parcelable.Creator<Goal>() {
        @Override
        public Goal createFromParcel(Parcel source) {
            return new Goal(source);
        }

        @Override
        public Goal[] newArray(int size) {
            return new Goal[size];
        }
    };

    public Goal(@NonNull Parcel source) {
        mScope = ParcelHelper.readNullableString(source);
        mGoal = ParcelHelper.readNullableDouble(source);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelHelper.writeNullable(dest, mScope);
        ParcelHelper.writeNullable(dest, mGoal);
    }

    @JsonProperty("scope")
    private String mScope;

    @JsonProperty("goal")
    private Double mGoal;

    public Goal(@JsonProperty("scope") String scope,@JsonProperty("goal") Double goal) {
        mScope = scope;
        mGoal = goal;
    }

    @Override
    public String toString() {
        return "Goal{" +
                "mScope=" + mScope +
                ", mGoal=" + mGoal +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Goal)) return false;

        Goal goal = (Goal) o;

        // Scope is matched ignoring case, so Goal("Daily", 5.0) equals Goal("daily", 5.0). The
        // goal values are compared through ComparisonUtils.safeEquals.
        return TextUtils.stringCompareIgnoreCase(mScope, goal.mScope) == 0 &&
               ComparisonUtils.safeEquals(mGoal, goal.mGoal);
    }

    @Nullable
    public String getScope() {
        return mScope;
    }

    @Nullable
    public Double getGoal() {
        return mGoal;
    }

    @Override
    public int hashCode() {
        // Combines the two fields with the usual multiplier of 31, and a null field counts as 0.
        // Goal(null, null) therefore hashes to 0.
        int result = mScope != null ? mScope.hashCode() : 0;
        result = 31 * result + (mGoal != null ? mGoal.hashCode() : 0);
        return result;
    }
}
