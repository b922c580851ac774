/*
 * An immutable description of a connectable service. Jackson reads it through the annotated
 * constructor and writes it back through the annotated fields, and it travels between components
 * as a Parcelable. Both Uri fields use custom converters in each direction. The parcel holds the
 * seven values in one fixed order, which writeToParcel and CREATOR must both keep.
 */
package com.tellalio.android.argus.api.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.tellalio.android.argus.api.model.serializers.UriDeserializer;
import com.tellalio.android.argus.api.model.serializers.UriSerializer;
import com.tellalio.android.argus.utils.ParcelHelper;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * A remote service (device or app) the user can connect to the account, from v2/connect.
 */
public class DeviceRemoteServiceDefinition extends AbstractAPIObject {

    /**
     * Reads in exactly the order writeToParcel writes: three strings, the boolean, the status,
     * then the icon and details-page Uris. Reordering one side without the other mixes up the
     * fields.
     */
    public static final Parcelable.Creator<DeviceRemoteServiceDefinition> CREATOR = new Parcelable.Creator<DeviceRemoteServiceDefinition>() {
        @Override
        public DeviceRemoteServiceDefinition createFromParcel(Parcel source) {
            return new DeviceRemoteServiceDefinition(
                    ParcelHelper.readNullableString(source),
                    ParcelHelper.readNullableString(source),
                    ParcelHelper.readNullableString(source),
                    ParcelHelper.readBoolean(source),
                    ParcelHelper.<DeviceRemoteServiceStatus>readNullableParcelable(source, DeviceRemoteServiceStatus.class.getClassLoader()),
                    ParcelHelper.<Uri>readNullableParcelable(source, Uri.class.getClassLoader()),
                    ParcelHelper.<Uri>readNullableParcelable(source, Uri.class.getClassLoader()));
        }

        @Override
        public DeviceRemoteServiceDefinition[] newArray(int size) {
            return new DeviceRemoteServiceDefinition[size];
        }
    };

    /**
     * The property-name constants are inherited. The same names sit on each field and each
     * constructor parameter, so writing and reading use matching JSON keys.
     */
    @JsonProperty(PROPERTY_TITLE)
    private final String mTitle;

    @JsonProperty(PROPERTY_DETAILS)
    private final String mDetails;

    @JsonProperty(PROPERTY_SERVICE)
    private final String mService;

    /**
     * A primitive boolean: an absent value becomes false under Jackson's defaults, so "not
     * connected" and "unknown" look the same.
     */
    @JsonProperty(PROPERTY_IS_CONNECTED)
    private final boolean mIsConnected;

    @JsonProperty(PROPERTY_STATUS)
    private final DeviceRemoteServiceStatus mStatus;

    /**
     * The serializer sits on the field, which is the write path; the matching deserializer sits on
     * the constructor parameter, which is the read path. Both are needed for a round trip.
     */
    @JsonProperty(PROPERTY_ICON_URL)
    @JsonSerialize(using = UriSerializer.class)
    private final Uri mIconUri;

    @JsonProperty(PROPERTY_DETAILS_PAGE_URL)
    @JsonSerialize(using = UriSerializer.class)
    private final Uri mDetailsPageUri;

    /**
     * Jackson's only way to build this type; every field is final and is set only here.
     */
    @JsonCreator
    public DeviceRemoteServiceDefinition(@JsonProperty(PROPERTY_TITLE) String title,
                                         @JsonProperty(PROPERTY_DETAILS) String details,
                                         @JsonProperty(PROPERTY_SERVICE) String service,
                                         @JsonProperty(PROPERTY_IS_CONNECTED) boolean isConnected,
                                         @JsonProperty(PROPERTY_STATUS) DeviceRemoteServiceStatus status,
                                         @JsonProperty(PROPERTY_ICON_URL) @JsonDeserialize(using = UriDeserializer.class) Uri iconUri,
                                         @JsonProperty(PROPERTY_DETAILS_PAGE_URL) @JsonDeserialize(using = UriDeserializer.class) Uri detailsPageUri) {
        mTitle = title;
        mDetails = details;
        mService = service;
        mIsConnected = isConnected;
        mStatus = status;
        mIconUri = iconUri;
        mDetailsPageUri = detailsPageUri;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDetails() {
        return mDetails;
    }

    public String getService() {
        return mService;
    }

    public boolean isConnected() {
        return mIsConnected;
    }

    public DeviceRemoteServiceStatus getStatus() {
        return mStatus;
    }

    public Uri getIconUri() {
        return mIconUri;
    }

    public Uri getDetailsPageUri() {
        return mDetailsPageUri;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelHelper.writeNullable(dest, mTitle);
        ParcelHelper.writeNullable(dest, mDetails);
        ParcelHelper.writeNullable(dest, mService);
        // Written with the helper that pairs with ParcelHelper.readBoolean in CREATOR.
        ParcelHelper.write(dest, mIsConnected);
        // Each nullable write pairs with a readNullable call at the same position in CREATOR;
        // flags are passed on to the nested Parcelables.
        ParcelHelper.writeNullable(dest, mStatus, flags);
        ParcelHelper.writeNullable(dest, mIconUri, flags);
        ParcelHelper.writeNullable(dest, mDetailsPageUri, flags);
    }
}
