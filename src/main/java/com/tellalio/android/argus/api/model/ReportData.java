/*
 * Describes a generated report: its id, covered period, creation time, share link and owner
 * details. It is read from JSON and passed between components as a Parcel. compareTo orders
 * reports by the month of their start date and then by creation time. The numeric status is stored
 * raw and converted to a ReportStatus on each getStatus call, and that getter is marked for
 * Jackson to ignore.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.settings.MonthAndYear;
import com.tellalio.android.argus.utils.ParcelHelper;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.Serializable;
import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ReportData implements Serializable, Parcelable, Comparable<ReportData> {
  @JsonProperty("id")
  private String id;
  @JsonProperty("fromDate")
  private Long from;
  @JsonProperty("toDate")
  private Long to;
  @JsonProperty("created")
  private Long created;
  /**
   * Parsed with UserProfile's birthday deserializer instead of Jackson's default date handling.
   */
  @JsonProperty("birthday")
  @JsonDeserialize(using = UserProfile.UserProfileBirthdayDateDeserializer.class)
  private Date birthday;
  @JsonProperty("name")
  private String name;
  @JsonProperty("shareLink")
  private String shareLink;
  @JsonProperty("gender")
  private Gender gender;
  @JsonProperty("email")
  private String email;
  @JsonProperty("status")
  private int status;

  public String getEmail() {
    return email;
  }

  /**
   * Unboxes the Long field, so from must be set before calling. The same holds for getTo and
   * getCreated.
   */
  public long getFrom() {
    return from;
  }

  public Gender getGender() {
    return gender;
  }

  public String getId() {
    return id;
  }

  public String getShareLink() {
    return shareLink;
  }

  /**
   * Converts on every call. Any stored number other than 0 or 1 yields UNKNOWN.
   */
  @JsonIgnore
  public ReportStatus getStatus() {
    return ReportStatus.fromInt(status);
  }

  public long getTo() {
    return to;
  }

  public long getCreated() {
    return created;
  }

  public ReportData() {
  }

  /**
   * Reads fields in the order writeToParcel writes them. name is neither written nor read, so it
   * does not survive a Parcel round trip.
   */
  public ReportData(Parcel source) {
    id = ParcelHelper.readNullableString(source);
    from = ParcelHelper.readNullableLong(source);
    to = ParcelHelper.readNullableLong(source);
    created = ParcelHelper.readNullableLong(source);
    birthday = ParcelHelper.readNullableDate(source);
    shareLink = ParcelHelper.readNullableString(source);
    email = ParcelHelper.readNullableString(source);
    status = ParcelHelper.readNullableInteger(source);
    gender = (Gender) ParcelHelper.readNullableSerializable(source);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    ParcelHelper.writeNullable(dest, id);
    ParcelHelper.writeNullable(dest, from);
    ParcelHelper.writeNullable(dest, to);
    ParcelHelper.writeNullable(dest, created);
    ParcelHelper.writeNullable(dest, birthday);
    ParcelHelper.writeNullable(dest, shareLink);
    ParcelHelper.writeNullable(dest, email);
    ParcelHelper.writeNullable(dest, status);
    ParcelHelper.writeNullable(dest, gender);
  }

  public static final Creator<ReportData> CREATOR = new Creator<ReportData>() {
    @Override
    public ReportData createFromParcel(Parcel source) {
      return new ReportData(source);
    }

    @Override
    public ReportData[] newArray(int size) {
      return new ReportData[size];
    }
  };

  /**
   * Reverses the usual order by comparing the other report's month against this one's, then,
   * within the same month, putting larger created values first. For example, with equal months and
   * created 200 here against 100 in another, Long.compare(100, 200) is negative, so this report
   * sorts ahead.
   */
  @Override
  public int compareTo(@NonNull ReportData another) {
    int byMonth = new MonthAndYear(another.getFrom())
        .compareTo((new MonthAndYear(getFrom())));
    if (byMonth == 0) {
      return Long.compare(another.getCreated(), getCreated());
    }
    return byMonth;
  }
}
