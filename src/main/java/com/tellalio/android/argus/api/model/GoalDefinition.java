/*
 * Describes a goal as it is offered to the user: a default number, a title, short and long
 * descriptions, a call to action and a unit. All six fields are final and set only by a
 * constructor. JSON fills them through the @JsonCreator constructor, and a Parcel fills them
 * through CREATOR and the protected constructor. The parcel layout is one int followed by five
 * nullable strings, read and written in the same sequence. equals and hashCode cover all six
 * fields.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.tellalio.android.argus.utils.ParcelHelper;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * JSON keys with no matching property are skipped instead of making deserialization fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GoalDefinition extends AbstractAPIObject {

    @JsonProperty("value")
    private final int mDefault;
    @JsonProperty("title")
    private final String mTitle;
    @JsonProperty("shortDescription")
    private final String mShortDescription;
    @JsonProperty("longDescription")
    private final String mLongDescription;
    @JsonProperty("callToAction")
    private final String mCallToAction;
    @JsonProperty("unit")
    private final String mUnit;

    /**
     * The default number is taken from the "default" key. Because it is an int, it cannot hold
     * null.
     */
    @JsonCreator
    public GoalDefinition(@JsonProperty("default") int aDefault,
                          @JsonProperty("title") String aTitle,
                          @JsonProperty("shortDescription") String aShortDescription,
                          @JsonProperty("longDescription") String aLongDescription,
                          @JsonProperty("callToAction") String aCallToAction,
                          @JsonProperty("unit") String aUnit) {
        mDefault = aDefault;
        mTitle = aTitle;
        mShortDescription = aShortDescription;
        mLongDescription = aLongDescription;
        mCallToAction = aCallToAction;
        mUnit = aUnit;
    }

    /**
     * Reads the int first, then title, short description, long description, call to action and
     * unit. This must stay in step with writeToParcel, or every later field shifts into the wrong
     * slot.
     */
    protected GoalDefinition(Parcel source) {
        mDefault = source.readInt();
        mTitle = ParcelHelper.readNullableString(source);
        mShortDescription = ParcelHelper.readNullableString(source);
        mLongDescription = ParcelHelper.readNullableString(source);
        mCallToAction = ParcelHelper.readNullableString(source);
        mUnit = ParcelHelper.readNullableString(source);
    }

    @Override
    public void writeToParcel(Parcel destination, int flags) {
        // The int is written directly rather than through ParcelHelper, because a primitive has no
        // null case to mark.
        destination.writeInt(mDefault);
        ParcelHelper.writeNullable(destination, mTitle);
        ParcelHelper.writeNullable(destination, mShortDescription);
        ParcelHelper.writeNullable(destination, mLongDescription);
        ParcelHelper.writeNullable(destination, mCallToAction);
        ParcelHelper.writeNullable(destination, mUnit);
    }

    public String getCallToAction() {
        return mCallToAction;
    }

    public int getDefault() {
        return mDefault;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getShortDescription() {
        return mShortDescription;
    }

    public String getLongDescription() {
        return mLongDescription;
    }

    public String getUnit() {
        return mUnit;
    }

    @Override
    public int hashCode() {
        // Starts from mDefault and folds in each string with the multiplier 31, with null strings
        // adding 0. For example, default 3 with all strings null gives 3 × 31^5 = 85887453.
        int result = mDefault;
        result = 31 * result + (mTitle != null ? mTitle.hashCode() : 0);
        result = 31 * result + (mShortDescription != null ? mShortDescription.hashCode() : 0);
        result = 31 * result + (mLongDescription != null ? mLongDescription.hashCode() : 0);
        result = 31 * result + (mCallToAction != null ? mCallToAction.hashCode() : 0);
        result = 31 * result + (mUnit != null ? mUnit.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GoalDefinition)) return false;

        GoalDefinition that = (GoalDefinition) o;

        // Each string check is null-safe and case-sensitive: two nulls match, and null against a
        // value does not. The int is compared last, only after all five strings have matched.
        if (mTitle != null ? !mTitle.equals(that.mTitle) : that.mTitle != null) return false;
        if (mShortDescription != null ? !mShortDescription.equals(that.mShortDescription) : that.mShortDescription != null)
            return false;
        if (mLongDescription != null ? !mLongDescription.equals(that.mLongDescription) : that.mLongDescription != null)
            return false;
        if (mCallToAction != null ? !mCallToAction.equals(that.mCallToAction) : that.mCallToAction != null)
            return false;
        if (mUnit != null ? !mUnit.equals(that.mUnit) : that.mUnit != null) return false;
        return mDefault == that.mDefault;
    }

    @Override
    public String toString() {
        // Builds a multi-line text with one field per line. The long description comes last, even
        // though it is stored third.
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("  mDefault = '").append(mDefault).append("'\n");
        sb.append("  mTitle = '").append(mTitle).append("'\n");
        sb.append("  mShortDescription = '").append(mShortDescription).append("'\n");
        sb.append("  mCallToAction = '").append(mCallToAction).append("'\n");
        sb.append("  mUnit = '").append(mUnit).append("'\n");
        sb.append("  mLongDescription = '").append(mLongDescription).append("'");
        sb.append(" }");
        return sb.toString();
    }

    public static final Parcelable.Creator<GoalDefinition> CREATOR = new Parcelable.Creator<GoalDefinition>() {
        @Override
        public GoalDefinition createFromParcel(Parcel source) {
            return new GoalDefinition(source);
        }

        @Override
        public GoalDefinition[] newArray(int size) {
            return new GoalDefinition[size];
        }
    };
}
