/*
 * Wraps a single message string, filled from the JSON key "message" through the creator
 * constructor and passed through a Parcel as one nullable string.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.tellalio.android.argus.utils.ParcelHelper;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ShareGetMessageResponse extends AbstractAPIObject{

    @JsonProperty("message")
    private String mMessage;

    @JsonCreator
    public ShareGetMessageResponse(@JsonProperty("message") String message){
        this.mMessage = message;
    }

    //region Parcelable implementation
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This is the only field written, so the Parcel constructor reads exactly one nullable
        // string back.
        ParcelHelper.writeNullable(dest, mMessage);
    }

    protected ShareGetMessageResponse(Parcel in) {
        mMessage = ParcelHelper.readNullableString(in);
    }

    public static final Parcelable.Creator<ShareGetMessageResponse> CREATOR = new Parcelable.Creator<ShareGetMessageResponse>() {
        @Override
        public ShareGetMessageResponse createFromParcel(Parcel source) {
            return new ShareGetMessageResponse(source);
        }

        @Override
        public ShareGetMessageResponse[] newArray(int size) {
            return new ShareGetMessageResponse[size];
        }
    };
    //endregion

    public String getMessage() {
        return mMessage;
    }

    /**
     * Debug text; a null message prints as the word null inside the quotes.
     */
    @Override
    public String toString() {
        return "ShareGetMessageResponse{" +
                "mMessage='" + mMessage + '\'' +
                '}';
    }
}
