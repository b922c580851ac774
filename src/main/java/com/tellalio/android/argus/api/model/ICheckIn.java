/*
 * Declares the read side of a checkin as a Parcelable, with each getter bound by Jackson to a JSON
 * key. NON_NULL inclusion drops getters that return null from the output. Primitive getters such
 * as value, timezone, version and timestamp are therefore always written. Besides the fixed
 * fields, a checkin carries a keyed property bag, read through getProperty or one of the typed
 * getPropertyAs variants. Methods marked @JsonIgnore expose derived data that is never serialized.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTimeZone;

/**
 * Interface that defines access to CheckIn values and properties.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public interface ICheckIn extends Parcelable {

    @JsonProperty("remoteid")
    String getRemoteId();

    /**
     * May return null, and then NON_NULL leaves the "id" key out of the JSON.
     */
    @JsonProperty("id")
    @Nullable
    String getId();

    @JsonProperty("type")
    String getType();

    @JsonProperty("subtype")
    String getSubtype();

    @JsonProperty("value")
    double getValue();

    @JsonProperty("privacy")
    Integer getPrivacy();

    @JsonProperty("client_id")
    String getClientId();

    @JsonProperty("user_id")
    String getUserId();

    @JsonProperty("groupRemoteId")
    String getGroupRemoteId();

    /**
     * Whatever List the declared type allows, Jackson builds an ArrayList of String for the tags.
     */
    @JsonProperty("tags")
    @JsonDeserialize(as=ArrayList.class, contentAs=String.class)
    List<String> getTags();

    /**
     * The "with" entries are read into an ArrayList whose elements are deserialized as
     * UserPointer.
     */
    @JsonProperty("with")
    @JsonDeserialize(as=ArrayList.class, contentAs=UserPointer.class)
    List<UserPointer> getWith();


    @JsonProperty("start")
    Long getStart();

    @JsonProperty("place")
    Place getPlace();

    @JsonProperty("end")
    Long getEnd();

    /**
     * The offset is a primitive float, so it is written even when it is zero.
     */
    @JsonProperty("timezone")
    float getTimeZone();

    @JsonProperty("version")
    int getVersion();

    @JsonProperty("activeCalories")
    Float getActiveCalories();

    @JsonProperty("basalCalories")
    Float getBasalCalories();

    @JsonProperty("steps")
    Integer getSteps();

    @JsonProperty("duration")
    Double getDuration();

    @JsonProperty("activeDuration")
    Double getActiveDuration();

    @JsonProperty("distance")
    Float getDistance();

    @JsonProperty("live")
    Boolean getLive();

    @JsonProperty("met")
    Float getMet();

    @JsonProperty("note")
    String getNote();

    @JsonProperty("created")
    Long getCreated();

    @JsonProperty("modified")
    Long getModified();

    @JsonProperty("timestamp")
    long getTimeStamp();

    /**
     * Returns number of days since Epoch time taking into account the local timezone.
     * @return days since Epoch
     */
    @JsonIgnore
    long countTimestampInDays();


    /**
     * Returns a Joda time zone for the checkin. It is kept out of JSON.
     */
    @JsonIgnore
    DateTimeZone countDateTimeZone();

    @JsonProperty("calories")
    Float getCalories();

    @JsonProperty("weight")
    Float getWeight();

    @JsonProperty("walkCalories")
    Float getWalkCalories();

    /**
     * Deletion state is kept out of the JSON output.
     */
    @JsonIgnore
    boolean isDeleted();

    boolean isTypeOf(String ... checkinTypes);

    boolean isSubtypeOf(String ... checkinSubtypes);

    Object getProperty(String propertyKey);

    Boolean getPropertyAsBoolean(String propertyKey);

    Byte getPropertyAsByte(String propertyKey);

    Short getPropertyAsShort(String propertyKey);

    Integer getPropertyAsInteger(String propertyKey);

    Long getPropertyAsLong(String propertyKey);

    Float getPropertyAsFloat(String propertyKey);

    Double getPropertyAsDouble(String propertyKey);

    String getPropertyAsString(String propertyKey);

    byte[] getPropertyAsByteArray(String propertyKey);

    Number getPropertyAsNumber(String propertyKey);

    <T> List<T> getPropertyAsList(String propertyKey);

    Map<String, Object> getPropertyAsMap(String propertyKey);

    boolean containsProperty(String... properties);

    /**
     * The set of property keys is not emitted as a JSON field.
     */
    @JsonIgnore
    Set<String> propertiesList();

    @JsonIgnore
    Map<String, Object> getPrimaryValues();

    @JsonIgnore
    Map<String, Object> getSecondaryValues();
}
