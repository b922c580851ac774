/*
 * Pairs a remote user id with that user's login code. JSON fills it either through the
 * @JsonCreator constructor or through the annotated setters on an empty instance. A Parcel stores
 * the user id and then the code, both nullable, and the protected constructor reads them back in
 * that order.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.tellalio.android.argus.utils.ParcelHelper;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class LoginTokenCodeModel extends AbstractAPIObject {

    private static final String LOG_TAG = LoginTokenCodeModel.class.getSimpleName();

    private static Boolean ASSUME_PREMIUM_WHEN_DONT_KNOW = false;

    /**
     * Remote userId
     */
    @JsonProperty("user_id")
    private String mUserId;

    /**
     * Login code of the user.
     */
    @JsonProperty("code")
    private String mCode;

    /**
     * Login code of the user
     */
    @JsonProperty("code")
    public String getCode() {
        return mCode;
    }

    /**
     * Login code of the user
     */
    @JsonProperty("code")
    public void setCode(String aToken) {
        mCode = aToken;
    }

    /**
     * Remote userId
     */
    @JsonProperty("user_id")
    public String getUserId() {
        return mUserId;
    }

    /**
     * Remote userId
     */
    @JsonProperty("user_id")
    public void setUserId(String aUserId) {
        mUserId = aUserId;
    }

    /**
     * Leaves both fields null, to be filled later through the setters.
     */
    public LoginTokenCodeModel() {

    }

    @JsonCreator
    public LoginTokenCodeModel(@JsonProperty("user_id") String aUserId, @JsonProperty("code") String code) {
        mUserId = aUserId;
        mCode = code;
    }

    /**
     * Must read in the same order writeToParcel writes: user id first, then code.
     */
    protected LoginTokenCodeModel(Parcel source) {
        mUserId = ParcelHelper.readNullableString(source);
        mCode = ParcelHelper.readNullableString(source);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelHelper.writeNullable(dest, mUserId);
        ParcelHelper.writeNullable(dest, mCode);
    }



    public static final Parcelable.Creator<LoginTokenCodeModel> CREATOR = new Parcelable.Creator<LoginTokenCodeModel>() {
        @Override
        public LoginTokenCodeModel createFromParcel(Parcel source) {
            return new LoginTokenCodeModel(source);
        }

        @Override
        public LoginTokenCodeModel[] newArray(int size) {
            return new LoginTokenCodeModel[size];
        }
    };




}
