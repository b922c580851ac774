/*
 * Gathers the social parts of a check-in (note, photo Uri, privacy level, tagged users, server
 * tags and place) so they can travel between components as a Parcelable and then be written onto a
 * MutableCheckIn. An instance can start empty, be seeded from an existing ICheckIn, or be rebuilt
 * from a Parcel, and the setters replace individual parts in between. addCheckInSocialData is the
 * step that copies every part onto the check-in being saved.
 */
package com.tellalio.android.argus.api.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.utils.ParcelHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class CheckInSocialDataBundle implements Parcelable {

    public static final String KEY = "CHECKIN_SOCIAL_DATA_KEY";

    private String note;
    private Uri imageUri;
    /**
     * Privacy starts as the int of Privacy.DEFAULT_VALUE and both lists start as immutable empty
     * lists, so the no-argument constructor yields usable defaults until a setter replaces them.
     */
    private int privacy = Privacy.DEFAULT_VALUE.getIntValue();
    private List<UserPointer> taggedUsers = Collections.emptyList();
    private List<String> serverTags = Collections.emptyList();
    private Place place;

    public CheckInSocialDataBundle() {
    }

    /**
     * Reads the six values in exactly the order writeToParcel writes them; the note uses plain
     * readString to match the plain writeString on the other side.
     */
    protected CheckInSocialDataBundle(@NonNull Parcel source) {
        note = source.readString();
        imageUri = (Uri) ParcelHelper.readNullableParcelable(source, Uri.class.getClassLoader());
        privacy = source.readInt();
        taggedUsers = ParcelHelper.readParcelableList(source, UserPointer.class.getClassLoader());
        serverTags = ParcelHelper.readStringList(source);
        place = (Place) ParcelHelper.readNullableParcelable(source, Place.class.getClassLoader());
    }

    /**
     * The photo string from APIObjectUtils becomes a Uri only when it is non-null, and a null
     * privacy falls back to the default int so the primitive field is never unboxed from null. The
     * tagged users and tags lists are taken by reference, not copied.
     */
    public CheckInSocialDataBundle(@NonNull ICheckIn checkIn) {
        this.note = checkIn.getNote();
        String stringUri = APIObjectUtils.getPhotoUri(checkIn);
        this.imageUri = stringUri == null? null : Uri.parse(stringUri);
        this.taggedUsers = checkIn.getWith();
        this.privacy = checkIn.getPrivacy() == null? Privacy.DEFAULT_VALUE.getIntValue() : checkIn.getPrivacy();
        this.serverTags = checkIn.getTags();
        this.place = checkIn.getPlace();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(note);
        ParcelHelper.writeNullable(dest, imageUri, flags);
        dest.writeInt(privacy);
        ParcelHelper.writeParcelableList(dest, taggedUsers, flags);
        ParcelHelper.writeStringList(dest, serverTags);
        ParcelHelper.writeNullable(dest, place, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CheckInSocialDataBundle> CREATOR = new Creator<CheckInSocialDataBundle>() {
        @Override
        public CheckInSocialDataBundle createFromParcel(Parcel source) {
            return new CheckInSocialDataBundle(source);
        }

        @Override
        public CheckInSocialDataBundle[] newArray(int size) {
            return new CheckInSocialDataBundle[size];
        }
    };

    /**
     * The note is trimmed, so "  Leg day  " is stored as "Leg day" and null stays null. When
     * createPhotoJsonObject returns null for the current Uri, the "photos" property is removed
     * from the check-in; otherwise it is replaced with the new photo objects.
     */
    public void addCheckInSocialData(MutableCheckIn checkIn) {
        String note = this.note == null ? null : this.note.trim();
        checkIn.setNote(note);
        List<HashMap<String, Object>> photoJsonObject = APIObjectUtils.createPhotoJsonObject(imageUri);
        if (photoJsonObject == null) {
            checkIn.removeProperty("photos");
        } else {
            checkIn.setProperty("photos", (Object) photoJsonObject);
        }
        // These four setters pass the bundle's own references, including nulls set through the
        // setters.
        checkIn.setWith(this.taggedUsers);
        checkIn.setTags(this.serverTags);
        checkIn.setPlace(this.place);
        checkIn.setPrivacy(this.privacy);
    }

    public void setImageUri(Uri imageUri) {
        this.imageUri = imageUri;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setPrivacy(int privacy) {
        this.privacy = privacy;
    }

    public void setServerTags(List<String> serverTags) {
        this.serverTags = serverTags;
    }

    public void setTaggedUsers(List<UserPointer> taggedUsers) {
        this.taggedUsers = taggedUsers;
    }

    public String getNote() {
        return note;
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public int getPrivacy() {
        return privacy;
    }

    @Nullable
    public Place getPlace() {
        return place;
    }

    public void setPlace(Place place) {
        this.place = place;
    }

    /**
     * Returns a fresh ArrayList on each call, empty when the field is null, so callers can modify
     * the result without touching this bundle.
     */
    @NonNull
    public ArrayList<String> getServerTags() {
        return serverTags == null ? new ArrayList<>() : new ArrayList<>(serverTags);
    }

    @NonNull
    public ArrayList<UserPointer> getTaggedUsers() {
        return taggedUsers == null ? new ArrayList<>() : new ArrayList<>(taggedUsers);
    }
}
