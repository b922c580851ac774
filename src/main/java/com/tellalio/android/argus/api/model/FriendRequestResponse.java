/*
 * Represents a friend request from the server, with id, sender, status, name and an optional
 * EMailTemplate. It acts as a user pointer by returning the id and name from getPointerId and
 * getPointerName. Jackson builds it through the annotated constructor and serializes it through
 * the matching annotated getters. The same five values are written to and read from a parcel in
 * one fixed order, with the template nested as its own parcelable.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.community.AbstractUserPointer;
import com.tellalio.android.argus.utils.ParcelHelper;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class FriendRequestResponse extends AbstractUserPointer {

    @JsonProperty("id")
    private String id;

    @JsonProperty("from")
    private String from;

    @JsonProperty("status")
    private String status;

    @JsonProperty("name")
    private String name;

    @JsonProperty("template")
    private EMailTemplate template;

    /**
     * NonNull on the id is only an annotation; nothing in this constructor checks it.
     */
    @JsonCreator
    public FriendRequestResponse(
            @NonNull @JsonProperty("id") String id,
            @JsonProperty("from") String from,
            @JsonProperty("status") String status,
            @JsonProperty("name") String name,
            @JsonProperty("template") EMailTemplate template) {
        this.id  = id;
        this.from  = from;
        this.status  = status;
        this.name  = name;
        this.template  = template;
    }

    private FriendRequestResponse(@NonNull Parcel in) {
        id = ParcelHelper.readNullableString(in);
        from = ParcelHelper.readNullableString(in);
        status = ParcelHelper.readNullableString(in);
        name = ParcelHelper.readNullableString(in);
        // Passes this class's class loader for the nested object and casts the result back to
        // EMailTemplate.
        template = (EMailTemplate) ParcelHelper.readNullableParcelable(in, FriendRequestResponse.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order here must match the parcel constructor: id, from, status, name, then template.
        ParcelHelper.writeNullable(out, id);
        ParcelHelper.writeNullable(out, from);
        ParcelHelper.writeNullable(out, status);
        ParcelHelper.writeNullable(out, name);
        ParcelHelper.writeNullable(out, template, flags);
    }

    @JsonProperty("id")
    public String getId() {
        return id;
    }

    @JsonProperty("from")
    public String getFrom() {
        return from;
    }

    @JsonProperty("status")
    public String getStatus() {
        return status;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("template")
    public EMailTemplate getTemplate() {
        return template;
    }

    @JsonIgnore
    @Override
    public String toString() {
        // Labels itself FriendResponse and leaves out the name and template.
        return "FriendResponse{" +
                "id='" + id + '\'' +
                ", from='" + from + '\'' +
                ", status='" + status + '\'' +
                '}';
    }

    /**
     * JsonIgnore keeps the pointer accessors out of the JSON, so the id and name appear only under
     * their own keys.
     */
    @JsonIgnore
    @Override
    public String getPointerId() {
        return getId();
    }

    @JsonIgnore
    @Override
    public String getPointerName() {
        return getName();
    }

    public static final Parcelable.Creator<FriendRequestResponse> CREATOR = new Parcelable.Creator<FriendRequestResponse>() {
        @NonNull
        @Override
        public FriendRequestResponse createFromParcel(@NonNull Parcel in) {
            return new FriendRequestResponse(in);
        }

        @NonNull
        @Override
        public FriendRequestResponse[] newArray(int size) {
            return new FriendRequestResponse[size];
        }
    };
}
