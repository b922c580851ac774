/*
 * Holds a user's per-category privacy choices as raw Privacy string codes, plus a forcePublic
 * value, and moves them between JSON, Parcels and copies. The JSON constructor and every setter
 * replace null with the Privacy default string; they do not check other values against Privacy.
 * The no-argument constructor sets every field to PRIVATE's string. equals compares all seven
 * fields ignoring case.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.tellalio.android.argus.utils.TextUtils;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PrivacySettings extends AbstractAPIObject {

  /**
   * Stored under the JSON key forcePublic. This class only holds and compares the string and gives
   * it no special meaning.
   */
  @JsonProperty("forcePublic")
  private String mPrivacyOverride;
  /**
   * The JSON keys for these fields contain hyphens, so the annotations, not the field names, set
   * the wire format.
   */
  @JsonProperty("drink-water")
  private String mDrinkWaterPrivacy;
  @JsonProperty("drink-wine")
  private String mDrinkWinePrivacy;
  @JsonProperty("calories")
  private String mCaloriesPrivacy;
  @JsonProperty("weather")
  private String mWeatherPrivacy;
  @JsonProperty("steps")
  private String mStepsPrivacy;
  @JsonProperty("activity-run")
  private String mActivityRunPrivacy;

  /**
   * Starting state in which every category, including the override, is private. PRIVATE is named
   * directly here rather than through DEFAULT_VALUE, so changing DEFAULT_VALUE would not change
   * this constructor.
   */
  public PrivacySettings() {
    mPrivacyOverride = Privacy.PRIVATE.getStringValue();
    mDrinkWaterPrivacy = Privacy.PRIVATE.getStringValue();
    mDrinkWinePrivacy = Privacy.PRIVATE.getStringValue();
    mCaloriesPrivacy = Privacy.PRIVATE.getStringValue();
    mWeatherPrivacy = Privacy.PRIVATE.getStringValue();
    mStepsPrivacy = Privacy.PRIVATE.getStringValue();
    mActivityRunPrivacy = Privacy.PRIVATE.getStringValue();
  }

  /**
   * A key that is missing or null in the JSON becomes the default string. For example,
   * {"steps":"public"} yields steps "public" and every other field "private".
   */
  @JsonCreator
  public PrivacySettings(@JsonProperty("forcePublic") String privacyOverride, @JsonProperty("drink-water") String drinkWaterPrivacy, @JsonProperty("drink-wine") String drinkWinePrivacy, @JsonProperty("calories") String caloriesPrivacy, @JsonProperty("weather") String weatherPrivacy, @JsonProperty("steps") String stepsPrivacy, @JsonProperty("activity-run") String activityRunPrivacy) {
    mPrivacyOverride = privacyOverride == null ? Privacy.DEFAULT_VALUE.getStringValue() : privacyOverride;
    mDrinkWaterPrivacy = drinkWaterPrivacy == null ? Privacy.DEFAULT_VALUE.getStringValue() : drinkWaterPrivacy;
    mDrinkWinePrivacy = drinkWinePrivacy == null ? Privacy.DEFAULT_VALUE.getStringValue() : drinkWinePrivacy;
    mCaloriesPrivacy = caloriesPrivacy == null ? Privacy.DEFAULT_VALUE.getStringValue() : caloriesPrivacy;
    mWeatherPrivacy = weatherPrivacy == null ? Privacy.DEFAULT_VALUE.getStringValue() : weatherPrivacy;
    mStepsPrivacy = stepsPrivacy == null ? Privacy.DEFAULT_VALUE.getStringValue() : stepsPrivacy;
    mActivityRunPrivacy = activityRunPrivacy == null ? Privacy.DEFAULT_VALUE.getStringValue() : activityRunPrivacy;
  }

  /**
   * Copies through the getters; strings are immutable, so the copy shares no changeable state with
   * source. A null source throws NullPointerException.
   */
  public PrivacySettings(PrivacySettings source) {
    mPrivacyOverride = source.getPrivacyOverride();
    mDrinkWaterPrivacy = source.getDrinkWaterPrivacy();
    mDrinkWinePrivacy = source.getDrinkWinePrivacy();
    mCaloriesPrivacy = source.getCaloriesPrivacy();
    mWeatherPrivacy = source.getWeatherPrivacy();
    mStepsPrivacy = source.getStepsPrivacy();
    mActivityRunPrivacy = source.getActivityRunPrivacy();
  }

  /**
   * Reads the six categories first and the override last. This matches writeToParcel rather than
   * the JSON constructor's argument order, so both Parcel methods must change together.
   */
  protected PrivacySettings(Parcel source) {
    mDrinkWaterPrivacy = source.readString();
    mDrinkWinePrivacy = source.readString();
    mCaloriesPrivacy = source.readString();
    mWeatherPrivacy = source.readString();
    mStepsPrivacy = source.readString();
    mActivityRunPrivacy = source.readString();
    mPrivacyOverride = source.readString();
  }

  public String getDrinkWaterPrivacy() {
    return mDrinkWaterPrivacy;
  }

  /**
   * Each setter stores the default string in place of null, so no setter can introduce a null
   * value.
   */
  public void setDrinkWaterPrivacy(String drinkWaterPrivacy) {
    mDrinkWaterPrivacy = drinkWaterPrivacy == null ? Privacy.DEFAULT_VALUE.getStringValue() : drinkWaterPrivacy;
  }

  public String getDrinkWinePrivacy() {
    return mDrinkWinePrivacy;
  }

  public void setDrinkWinePrivacy(String drinkWinePrivacy) {
    mDrinkWinePrivacy = drinkWinePrivacy == null ? Privacy.DEFAULT_VALUE.getStringValue() : drinkWinePrivacy;
  }

  public String getCaloriesPrivacy() {
    return mCaloriesPrivacy;
  }

  public void setCaloriesPrivacy(String caloriesPrivacy) {
    mCaloriesPrivacy = caloriesPrivacy == null ? Privacy.DEFAULT_VALUE.getStringValue() : caloriesPrivacy;
  }

  public String getWeatherPrivacy() {
    return mWeatherPrivacy;
  }

  public void setWeatherPrivacy(String weatherPrivacy) {
    mWeatherPrivacy = weatherPrivacy == null ? Privacy.DEFAULT_VALUE.getStringValue() : weatherPrivacy;
  }

  public String getStepsPrivacy() {
    return mStepsPrivacy;
  }

  public void setStepsPrivacy(String stepsPrivacy) {
    mStepsPrivacy = stepsPrivacy == null ? Privacy.DEFAULT_VALUE.getStringValue() : stepsPrivacy;
  }

  public String getActivityRunPrivacy() {
    return mActivityRunPrivacy;
  }

  public void setActivityRunPrivacy(String activityRunPrivacy) {
    mActivityRunPrivacy = activityRunPrivacy == null ? Privacy.DEFAULT_VALUE.getStringValue() : activityRunPrivacy;
  }

  public String getPrivacyOverride() {
    return mPrivacyOverride;
  }

  public void setPrivacyOverride(String privacyOverride) {
    mPrivacyOverride = privacyOverride == null ? Privacy.DEFAULT_VALUE.getStringValue() : privacyOverride;
  }

  /**
   * Writes the override after the six categories, the order in which the Parcel constructor reads
   * them back.
   */
  @Override
  public void writeToParcel(Parcel destination, int flags) {
    destination.writeString(mDrinkWaterPrivacy);
    destination.writeString(mDrinkWinePrivacy);
    destination.writeString(mCaloriesPrivacy);
    destination.writeString(mWeatherPrivacy);
    destination.writeString(mStepsPrivacy);
    destination.writeString(mActivityRunPrivacy);
    destination.writeString(mPrivacyOverride);
  }

  /**
   * No file descriptors are written, so no content flags are reported.
   */
  @Override
  public int describeContents() {
    return 0;
  }

  public static final Parcelable.Creator<PrivacySettings> CREATOR = new Parcelable.Creator<PrivacySettings>() {
    public PrivacySettings createFromParcel(Parcel source) {
      return new PrivacySettings(source);
    }

    public PrivacySettings[] newArray(int size) {
      return new PrivacySettings[size];
    }
  };

  /**
   * Compares fields one by one with TextUtils.stringEqualsIgnoreCase, so "Public" and "public"
   * count as equal, and stops at the first mismatch. A null argument or any other type gives
   * false.
   */
  @Override
  public boolean equals(Object o) {
    boolean result = true;
    if (this != o) {
      if (!(o instanceof PrivacySettings)) {
        result = false;
      } else {
        PrivacySettings that = (PrivacySettings) o;
        if (!TextUtils.stringEqualsIgnoreCase(mActivityRunPrivacy, that.mActivityRunPrivacy)) {
          result = false;
        } else if (!TextUtils.stringEqualsIgnoreCase(mCaloriesPrivacy, that.mCaloriesPrivacy)) {
          result = false;
        } else if (!TextUtils.stringEqualsIgnoreCase(mDrinkWaterPrivacy, that.mDrinkWaterPrivacy)) {
          result = false;
        } else if (!TextUtils.stringEqualsIgnoreCase(mDrinkWinePrivacy, that.mDrinkWinePrivacy)) {
          result = false;
        } else if (!TextUtils.stringEqualsIgnoreCase(mPrivacyOverride, that.mPrivacyOverride)) {
          result = false;
        } else if (!TextUtils.stringEqualsIgnoreCase(mStepsPrivacy, that.mStepsPrivacy)) {
          result = false;
        } else if (!TextUtils.stringEqualsIgnoreCase(mWeatherPrivacy, that.mWeatherPrivacy)) {
          result = false;
        }
      }
    }
    return result;
  }

  /**
   * Combines the seven fields with the multiply-by-31 scheme, using 0 for a null field.
   */
  @Override
  public int hashCode() {
    int result = mDrinkWaterPrivacy != null ? mDrinkWaterPrivacy.hashCode() : 0;
    result = 31 * result + (mDrinkWinePrivacy != null ? mDrinkWinePrivacy.hashCode() : 0);
    result = 31 * result + (mCaloriesPrivacy != null ? mCaloriesPrivacy.hashCode() : 0);
    result = 31 * result + (mWeatherPrivacy != null ? mWeatherPrivacy.hashCode() : 0);
    result = 31 * result + (mStepsPrivacy != null ? mStepsPrivacy.hashCode() : 0);
    result = 31 * result + (mActivityRunPrivacy != null ? mActivityRunPrivacy.hashCode() : 0);
    result = 31 * result + (mPrivacyOverride != null ? mPrivacyOverride.hashCode() : 0);
    return result;
  }
}
