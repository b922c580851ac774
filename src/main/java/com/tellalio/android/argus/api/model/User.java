/*
 * Models a user profile received as JSON: identity, picture and background Uris, name fields,
 * gender, three counters, follow and friend flags, and pending friend-request values. Jackson
 * fills it through the annotated constructor, which replaces a missing gender or counter with a
 * default. The Parcel pair writes and reads every field in one fixed order. Sized image Uris are
 * derived on request from the stored ones, and friend-request state is read as present or absent
 * from the stored strings.
 */
package com.tellalio.android.argus.api.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.tellalio.android.argus.api.model.serializers.UriDeserializer;
import com.tellalio.android.argus.api.model.serializers.UriSerializer;
import com.tellalio.android.argus.utils.ParcelHelper;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

public class User extends AbstractAPIObject {
    @JsonProperty("id")
    private String id;
    @JsonProperty("picture")
    @JsonSerialize(using = UriSerializer.class)
    @JsonDeserialize(using = UriDeserializer.class)
    private Uri pictureUri;
    @JsonProperty("background")
    @JsonSerialize(using = UriSerializer.class)
    @JsonDeserialize(using = UriDeserializer.class)
    private Uri backgroundUri;
    @JsonProperty("first_name")
    private String firstName;
    @JsonProperty("name")
    private String name;
    @JsonProperty("about")
    private String about;
    @JsonProperty("gender")
    private Gender gender;
    @JsonProperty("following")
    private CountingHeader following;
    @JsonProperty("followers")
    private CountingHeader followers;
    @JsonProperty("friends")
    private CountingHeader friends;
    @JsonProperty("isFollowing")
    private boolean isFollowing;
    @JsonProperty("isFriend")
    private boolean isFriend;
    @JsonProperty("incomingFriendRequest")
    private String incomingFriendRequest;
    @JsonProperty("outgoingFriendRequest")
    private String outgoingFriendRequest;

    /**
     * Jackson calls this with each listed JSON property; absent properties arrive as null, or as
     * false for the two booleans.
     */
    @JsonCreator
    public User(@JsonProperty("id") String id,
                @JsonSerialize(using = UriSerializer.class)
                @JsonProperty("picture") Uri pictureUri,
                @JsonSerialize(using = UriSerializer.class)
                @JsonProperty("background") Uri backgroundUri,
                @JsonProperty("first_name") String firstName,
                @JsonProperty("name") String name,
                @JsonProperty("about") String about,
                @JsonProperty("gender") Gender gender,
                @JsonProperty("following") CountingHeader following,
                @JsonProperty("followers") CountingHeader followers,
                @JsonProperty("friends") CountingHeader friends,
                @JsonProperty("isFollowing") boolean isFollowing,
                @JsonProperty("isFriend") boolean isFriend,
                @JsonProperty("incomingFriendRequest") String incomingFriendRequest,
                @JsonProperty("outgoingFriendRequest") String outgoingFriendRequest) {
        this.id = id;
        this.pictureUri = pictureUri;
        this.backgroundUri = backgroundUri;
        this.firstName = firstName;
        this.name = name;
        this.about = about;
        // A null gender becomes Gender.UNKNOWN and a null counter becomes a CountingHeader of 0,
        // so the getters and writeToParcel never see null for these four fields.
        this.gender = gender == null ? Gender.UNKNOWN : gender;
        this.following = following == null ? new CountingHeader(0) : following;
        this.followers = followers == null ? new CountingHeader(0) : followers;
        this.friends = friends == null ? new CountingHeader(0) : friends;
        this.isFollowing = isFollowing;
        this.isFriend = isFriend;
        this.incomingFriendRequest = incomingFriendRequest;
        this.outgoingFriendRequest = outgoingFriendRequest;
    }

    //region *** Parcel logic ***

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor exactly, since a Parcel holds no
        // field names; a new field has to be added at the same place in both.
        ParcelHelper.writeNullable(dest, id);
        ParcelHelper.writeNullable(dest, pictureUri, flags);
        ParcelHelper.writeNullable(dest, backgroundUri, flags);
        ParcelHelper.writeNullable(dest, firstName);
        ParcelHelper.writeNullable(dest, name);
        ParcelHelper.writeNullable(dest, about);
        // Gender travels as its toString text and is read back with Gender.valueOf, so the two
        // must agree for each constant.
        dest.writeString(gender != null ? gender.toString() : Gender.UNKNOWN.toString());
        // Only each counter's count is sent; the reader builds a new CountingHeader from that
        // number alone.
        dest.writeInt(following.getCount());
        dest.writeInt(followers.getCount());
        dest.writeInt(friends.getCount());
        ParcelHelper.write(dest, isFollowing);
        ParcelHelper.write(dest, isFriend);
        ParcelHelper.writeNullable(dest, incomingFriendRequest);
        ParcelHelper.writeNullable(dest, outgoingFriendRequest);
    }

    private User(@NonNull Parcel in) {
        id = ParcelHelper.readNullableString(in);
        // Both Uris are unparcelled with this class's class loader and cast back to Uri.
        pictureUri = (Uri) ParcelHelper.readNullableParcelable(in, getClass().getClassLoader());
        backgroundUri = (Uri) ParcelHelper.readNullableParcelable(in, getClass().getClassLoader());
        firstName = ParcelHelper.readNullableString(in);
        name = ParcelHelper.readNullableString(in);
        about = ParcelHelper.readNullableString(in);
        // valueOf throws if the string names no Gender constant.
        gender = Gender.valueOf(in.readString());
        int followingCount = in.readInt();
        following = new CountingHeader(followingCount);
        int followersCount = in.readInt();
        followers = new CountingHeader(followersCount);
        int friendsCount = in.readInt();
        friends = new CountingHeader(friendsCount);
        isFollowing = ParcelHelper.readBoolean(in);
        isFriend = ParcelHelper.readBoolean(in);
        incomingFriendRequest = ParcelHelper.readNullableString(in);
        outgoingFriendRequest = ParcelHelper.readNullableString(in);
    }

    /**
     * Lets Android rebuild a User from a Parcel through the private constructor, which only this
     * class can call.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {

        @NonNull
        @Override
        public User createFromParcel(@NonNull Parcel in) {
            return new User(in);
        }

        @NonNull
        @Override
        public User[] newArray(int size) {
            return new User[size];
        }

    };

    //endregion

    public String getId() {
        return id;
    }

    public Uri getPictureUri() {
        return pictureUri;
    }

    public Uri getBackgroundUri() {
        return backgroundUri;
    }

    /**
     * Returns a Uri sized for desiredWidth when the stored URL ends in "=s0". The trailing 0 is
     * cut and the width appended, so ".../photo=s0" with 200 becomes ".../photo=s200". Without
     * that suffix, or with a width of 0 or less, the URL is parsed back unchanged, and a missing
     * picture gives null. JsonIgnore keeps this overload out of JSON.
     */
    @JsonIgnore
    public Uri getPictureUri(int desiredWidth) {
        Uri pictureUri = getPictureUri();
        Uri result = null;
        if (pictureUri != null) {
            String pictureUrl = pictureUri.toString();
            if (pictureUrl.endsWith("=s0") && desiredWidth > 0) {
                pictureUrl = pictureUrl.substring(0, pictureUrl.length() - 1) + String.valueOf(desiredWidth);
            }
            result = Uri.parse(pictureUrl);
        }
        return result;
    }

    /**
     * Applies the same resizing rule as getPictureUri(int) to the background Uri.
     */
    @JsonIgnore
    public Uri getBackgroundUri(int desiredWidth) {
        Uri backgroundUri = getBackgroundUri();
        Uri result = null;
        if (backgroundUri != null) {
            String backgroundUrl = backgroundUri.toString();
            if (backgroundUrl.endsWith("=s0") && desiredWidth > 0) {
                backgroundUrl = backgroundUrl.substring(0, backgroundUrl.length() - 1) + String.valueOf(desiredWidth);
            }
            result = Uri.parse(backgroundUrl);
        }
        return result;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getName() {
        return name;
    }

    public String getAbout() {
        return about;
    }

    public Gender getGender() {
        return gender;
    }

    public CountingHeader getFollowing() {
        return following;
    }

    public CountingHeader getFollowers() {
        return followers;
    }

    public CountingHeader getFriends() {
        return friends;
    }

    public boolean isFollowing() {
        return isFollowing;
    }

    public boolean isFriend() {
        return isFriend;
    }

    /**
     * True when the outgoing request string is neither null nor empty; the string itself stays
     * available through getOutgoingFriendRequest.
     */
    public boolean isOutgoingFriendRequest() {
        return !TextUtils.isEmpty(outgoingFriendRequest);
    }

    public String getOutgoingFriendRequest() {
        return outgoingFriendRequest;
    }

    /**
     * Applies the same presence test to the incoming request.
     */
    public boolean isIncomingFriendRequest() {
        return !TextUtils.isEmpty(incomingFriendRequest);
    }

    public String getIncomingFriendRequest() {
        return incomingFriendRequest;
    }

    /**
     * Lists profile and counter fields only; the follow and friend flags and the request strings
     * are left out.
     */
    @Override
    public String toString() {
        return "User{" +
                "id='" + id + '\'' +
                ", pictureUri='" + pictureUri + '\'' +
                ", backgroundUri='" + backgroundUri + '\'' +
                ", firstName='" + firstName + '\'' +
                ", name='" + name + '\'' +
                ", about='" + about + '\'' +
                ", gender='" + gender + '\'' +
                ", following=" + following +
                ", followers=" + followers +
                ", friends=" + friends +
                '}';
    }
}
